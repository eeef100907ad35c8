package com.nortenex.audioscriptureministries;

import android.os.AsyncTask;
import android.util.Log;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In the background, fetches the languages for the stored media version and ingests them in one
 * Realm transaction. It then tells the language screen, if any, on the main thread.
 */
class GetLanguagesTask extends AsyncTask<Void, Void, Void> {
    private final DataIngester ingester = new DataIngester();
    public LanguageActivity languageActivity;

    @Override
    protected Void doInBackground(Void... params) {
        final DataController dataController = new DataController();
        // The same baseline GetUpdatesTask sends.
        final Double mediaVersion = dataController.settings().mediaVersion();
        // The controller's Realm belongs to this background thread, so it is closed before the
        // thread goes back to the pool.
        Realm realm = dataController.realm;

        try {
            final JSONArray results = CommunicationManager.getInstance().getLanguages(mediaVersion);
            // A null response (no network, or a failed request) leaves the stored languages as
            // they are.
            if (results == null) {
                return null;
            }

            // A record that throws is logged and skipped without aborting the rest.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (int i = 0; i < results.length(); i++) {
                        try {
                            JSONObject result = results.getJSONObject(i);
                            ingester.ingestLanguage(result, dataController);
                        } catch (Exception e) {
                            Log.d("Get Languages", String.valueOf(e.getLocalizedMessage()));
                        }
                    }
                }
            });

            Log.d("GetLanguagesTask", String.format("Processed %d languages", results.length()));
        } finally {
            realm.close();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (languageActivity != null) {
            languageActivity.setLanguageTaskDone();
        }
    }
}
