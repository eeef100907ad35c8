/*
 * Downloads catalogue changes in the background: it reads the stored mediaVersion, requests pages
 * of 100 updated nodes from page 0 upward, and ingests each page in one Realm write transaction
 * until a page comes back empty, the response is null, or the task is cancelled. Afterwards, on
 * the UI thread, it notifies the optional callback and LanguageActivity. The DataController is
 * built inside doInBackground, so all its Realm access stays on that worker thread.
 */
package com.nortenex.audioscriptureministries;

import android.os.AsyncTask;
import android.util.Log;

import com.nortenex.audioscriptureministries.models.HUMNode;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONObject;

class GetUpdatesTask extends AsyncTask<Void, Void, Void> {
    private final DataIngester ingester = new DataIngester();
    /**
     * Set by whoever starts the task; either may be left null.
     */
    MediaHunterGatherer.Callback callback;
    public LanguageActivity languageActivity;

    @Override
    protected Void doInBackground(Void... params) {
        Integer currentPage = 0;
        Integer pagSize = 100;
        Integer recordCount;
        final DataController dataController = new DataController();
        // Read once before the loop, so nodes that raise mediaVersion while ingesting do not
        // change the version sent for later pages.
        final Double mediaVersion = dataController.settings().mediaVersion();

        while(true) {
            final JSONArray results = CommunicationManager.getInstance().getUpdates(mediaVersion, currentPage, pagSize);
            // A null response ends the loop without finalizeVersionInfo being called.
            if(results == null) {
                break;
            }

            recordCount = results.length();

            // An empty page means all updates have arrived; the version is finalized here, and the
            // loop ends below after an empty transaction.
            if (recordCount == 0) {
                // We've reached the bottom
                finalizeVersionInfo();
            }

            // One transaction per page lets ingestNode's lookups create objects inside it; a
            // record that throws is logged and the rest of the page is still written.
            dataController.realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject result;
                        try {
                            result = results.getJSONObject(i);
                            ingester.ingestNode(result, dataController);
                        } catch (Exception e) {
                            Log.d("Get Content", String.valueOf(e.getLocalizedMessage()));
                        }
                    }
                }
            });

            // Update page.
            Log.d("GetUpdatesTask", String.format("Processed page: %d", currentPage));
            currentPage++;
            // Example: pages 0 and 1 return 100 records and page 2 returns none, so
            // finalizeVersionInfo runs and the loop ends with currentPage at 3.
            if(!(recordCount > 0) || isCancelled()) {
                // We've reached the end of the results.
                break;
            }
        }

        // Report if there were results found.
        Log.d("GetUpdatesTask", String.format("Found %d", currentPage));

        HUMNode dbRoot = dataController.rootCollection();
        Log.d("GetUpdatesTask", String.format("Count of children in root node: %d", dbRoot.getChildren().size()));
        // The controller's Realm belongs to this background thread, so it is closed before the
        // thread goes back to the pool.
        dataController.realm.close();


        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if(callback != null) {
            callback.onMusicCatalogReady(true);
        }
        if (languageActivity != null) {
            languageActivity.setUpdatesTaskDone();
        }
    }

    /**
     * Uses its own controller on the calling thread and closes it; Realm counts instances per
     * thread, so this close releases only that controller's reference.
     */
    protected void finalizeVersionInfo() {
        final DataController theController = new DataController();
        theController.settings().finializeMediaVersion();
        theController.realm.close();
    }

}
