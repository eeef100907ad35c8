/*
 * Checks at most once a day whether the server lists a newer Android release and, if so, offers to
 * open the store listing. doInBackground skips the work when the last-check date in the settings
 * is under a day old, fetches the release list through CommunicationManager, and builds a
 * localized message for each Android entry whose number sorts after versionName. onPostExecute
 * then shows the dialog on the main thread, using the flag and message set in the background.
 * Callers must set versionName and activity before execute.
 */
package com.nortenex.audioscriptureministries;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.nortenex.audioscriptureministries.models.HumAppSettings;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckVersionTask extends AsyncTask<Void, Void, Void> {

    /**
     * Compared as a string against the server's "Number" field.
     */
    String versionName;

    Activity activity;
    private boolean showDialog = false;
    private String message;

    @Override

    protected Void doInBackground(Void... voids) {

        // The date stamp is written here before the fetch, so a failed or empty fetch still waits
        // a full day before retrying.
        if (!waitedLongEnough()) return null;

        JSONArray arrayOfAppVersions;
        arrayOfAppVersions = CommunicationManager.getInstance().getAppVersion();

        if (arrayOfAppVersions == null) return null;

        for (int index = 0; index < arrayOfAppVersions.length(); index++) {
            JSONObject appVersion = arrayOfAppVersions.optJSONObject(index);
            // Scanning stops at the first entry that is not a JSON object, so later entries are
            // not examined.
            if (appVersion == null) break;
            String os = appVersion.optString("OS", "");
            if (os.equals("Android")) {
                String number = appVersion.optString("Number", "");
                // Plain string comparison: "1.89" against "1.9" gives a negative result ('8' <
                // '9'), so 1.9 counts as newer, while against "1.100" it is positive ('8' > '1'),
                // so 1.100 does not count as newer.
                int cResult = versionName.compareTo(number);
                if (cResult < 0) {
                    JSONArray details = appVersion.optJSONArray("Details");
                    if (details != null) {
                        // When several entries are newer, each call overwrites message, so the
                        // last one wins.
                        notifyUser(details);
                    }

                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void nothing) {
        super.onPostExecute(nothing);
        // showDialog and message were set on the background thread; this runs on the main thread
        // after doInBackground returns.
        if (showDialog)
            new AlertDialog.Builder(activity)
                    .setTitle("Newer Version")
                    .setMessage(message)
                    .setPositiveButton("Update now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.joinhum.hum"));
                            activity.startActivity(browserIntent);
                        }
                    })
                    .setNegativeButton("Not now", null)
                    .show();
    }

    // Return true only if it's been long enough since the last check.

    private Boolean waitedLongEnough() {

        // Uses a 24-hour window in milliseconds; a last check exactly 24 hours ago or earlier lets
        // the check proceed.
        DataController dataController = new DataController();
        HumAppSettings settings = dataController.settings();
        // If the last check was less than a day ago, don't check again.

        if (settings.getLastVersionCheck().after(new Date(System.currentTimeMillis() - (1000L * 60 * 60 * 24))))
            return false;

        settings.setLastVersionCheck(new Date());

        return true;
    }

    private void notifyUser(JSONArray details) {

        String currentLanguage = Locale.getDefault().getLanguage();
        // The default locale gives a bare language such as "en", which find matches by prefix
        // against tags like "en-US"; then "en-US" is tried, then the first entry.
        JSONObject message = find(currentLanguage, details);
        if (message == null) {
            message = find("en-US", details);
        }
        if (message == null) {
            message = details.optJSONObject(0);
        }
        if (message == null) {
            return;
        }
        // Uses a generic English text when the chosen detail has no "Text" field.
        this.message = message.optString("Text", "A newer version of this app is available.");
        showDialog = true;
    }

    private JSONObject find(String lang, JSONArray details) {
        for (int i = 0; i < details.length(); i++) {
            JSONObject detail;
            detail = details.optJSONObject(i);
            // Stops at the first non-object entry, the same way doInBackground does.
            if (detail == null) break;
            String check = detail.optString("Language");
            if (check==null) break;
            // The match is a prefix test, so "en" accepts "en-US" and "en-GB" and returns
            // whichever comes first.
            if (check.startsWith(lang)) return detail;
        }

        return null;
    }
}
