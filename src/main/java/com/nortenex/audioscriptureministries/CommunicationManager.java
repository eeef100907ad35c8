/*
 * Process-wide singleton that talks to the content server and to Android's DownloadManager. The
 * three JSON fetchers follow one pattern: they first call networkApproved, which applies the
 * Wi-Fi-only setting and broadcasts an alert when the device is not on a Wi-Fi network, then read
 * the whole response body as UTF-8 into a JSONArray and return null on any failure. getFile
 * enqueues a download and files its callback under the download id in downloadCompletions;
 * onDownloadComplete removes and runs it when that id finishes. Callbacks only fire once this
 * receiver is registered for download-complete broadcasts.
 */
package com.nortenex.audioscriptureministries;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nortenex.audioscriptureministries.models.HumAppSettings;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;

public class CommunicationManager {
    /**
     * The base can be overridden through the "hum.server" system property; endpoints are appended
     * directly, so the base needs a trailing slash.
     */
    private static final String HUM_SERVER_PATH = System.getProperty("hum.server", "https://scripture-server.example/");
    private static final String HUM_CHECK_UPDATES = "umbraco/api/Bibles/CheckUpdates";
    private static final String HUM_AUTH_ENDPOINT = "/umbraco/oauth/token";
    private static final String HUM_POST_MESSAGE_ENDPOINT = "umbraco/api/Request/PostRequest";
    private static final String HUM_GET_LANGUAGES_ENDPOINT = "umbraco/api/Bibles/GetLanguages";
    private static final String HUM_GET_BIBLES_ENDPOINT = "umbraco/api/Bibles/GetBibles";
    private static final String HUM_GET_UPDATES_ENDPOINT = "umbraco/api/Bibles/GetUpdates";
    private static final String HUM_GET_APP_VERSION_ENDPOINT = "umbraco/api/Bibles/GetReleaseDetails";
    private static final String HUM_BOUNDARY = "*****----391419571508772773247039----*****";
    private static final String HUM_TWO_HYPHENS = "--";
    private static final String HUM_LINE_END = "\r\n";

    /**
     * Takes out the callback stored for the finished download id; ids with no callback are ignored.
     */
    BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to 0 when the extra is missing. The id is boxed as a Long, and Hashtable
            // compares keys with equals, so it matches the Long stored by getFile by value.
            Long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            // Removing rather than reading means each callback runs at most once, and the table
            // does not keep finished entries.
            CommunicationManager.DownloadCompletion doWhatYouOnlyKnowHowToDo =
                    downloadCompletions.remove(downloadId);
            if (doWhatYouOnlyKnowHowToDo != null)
                doWhatYouOnlyKnowHowToDo.onDownloadComplete();
        }
    };

    private CommunicationManager() {
        // Refuses a second construction once the singleton exists.
        if (soleInstance != null) {
            throw new RuntimeException("Use getInstance() method to ge the sole instance of this class.");
        }
    }

    public static CommunicationManager getInstance() {
        // Double-checked locking: the volatile field makes a fully constructed instance visible to
        // threads that skip the synchronized block.
        if (soleInstance == null) { //if there is no instance available... create new one
            synchronized (CommunicationManager.class) {
                if (soleInstance == null) soleInstance = new CommunicationManager();
            }
        }
        return soleInstance;
    }

    private static volatile CommunicationManager soleInstance;

    public Boolean networkApproved() {
        DataController dataController = new DataController();
        HumAppSettings bibleAppSettings = dataController.settings();

        // When mobile data is allowed, the Wi-Fi state is not checked and no alert is sent.
        if (!bibleAppSettings.getOnlyDownloadContentWhenConnectedToWiFi()) return true;

        Context context = CustomFontApplication.getAppContext();
        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean isWiFiApproved = true;
        Objects.requireNonNull(wifiMgr);
        if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            // A network id of -1 means the adapter is on but not associated with any network; a
            // null connection info leaves approval true.
            if (wifiInfo != null) if ((wifiInfo.getNetworkId() == -1)) isWiFiApproved = false;
        } else {
            isWiFiApproved = false;
        }
        // Every refusal broadcasts an alert, so each blocked fetch can produce its own alert.
        if (!isWiFiApproved) {
            tellUser();
        }
        return isWiFiApproved;
    }

    /**
     * Same setting as networkApproved but with no Wi-Fi check and no alert; getFile uses it to
     * choose allowed network types.
     */
    public Boolean canUseMobile() {
        DataController dataController = new DataController();
        HumAppSettings bibleAppSettings = dataController.settings();
        return !bibleAppSettings.getOnlyDownloadContentWhenConnectedToWiFi();
    }

    private void tellUser() {
        Context context = CustomFontApplication.getAppContext();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context.getApplicationContext());
        Intent intent = new Intent("org.joinhum.alert");
        // The extras are string resource ids (ints), so the receiver must resolve them with
        // getString.
        intent.putExtra("title", R.string.dialog_WiFi_only_title);
        intent.putExtra("message", R.string.dialog_WiFi_only_message);
        lbm.sendBroadcast(intent);
    }

    public JSONArray getUpdates(Double baseVersion, Integer page, Integer numItems) {
        if (!networkApproved()) return null;
        // Formatted in Locale.US, so the decimal separator is always a dot. Example:
        // 1.5, 2, 20 gives "?version=1.50&page=2&numItems=20".
        String parameters = String.format(Locale.US, "?version=%.2f&page=%d&numItems=%d", baseVersion, page, numItems);
        // Logged before the network request, so it shows the query even when the request fails.
        Log.d("Get Updates", parameters);

        InputStream in = null;
        JSONArray result;

        try {
            URL url = new URL(HUM_SERVER_PATH + HUM_GET_UPDATES_ENDPOINT + parameters);
            URLConnection connection = url.openConnection();
            in = new BufferedInputStream(connection.getInputStream());

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            // Lines are joined without separators, which is harmless because newlines in JSON are
            // only whitespace.
            for (String line = null; (line = reader.readLine()) != null; ) {
                builder.append(line);
            }

            // A body that is not a JSON array throws JSONException, which the catch turns into a
            // null result.
            result = new JSONArray(builder.toString());
        } catch (Exception e) {
            String reason = e.getLocalizedMessage();
            // getLocalizedMessage can return null, so a placeholder keeps the log text non-null.
            if (reason == null) reason = "message missing.";
            Log.d("Get Updates", reason);
            result = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.d("Get Updates", e.getLocalizedMessage());
                }
            }
        }

        return result;
    }

    public JSONArray getLanguages(Double baseVersion) {
        if (!networkApproved()) return null;

        // Same request pattern as getUpdates with only a version parameter; result stays null on
        // failure because of its initial value.
        String parameters = String.format(Locale.US, "?version=%.2f", baseVersion);
        InputStream in = null;
        JSONArray result = null;
        try {
            URL url = new URL(HUM_SERVER_PATH + HUM_GET_LANGUAGES_ENDPOINT + parameters);
            URLConnection connection = url.openConnection();

            in = new BufferedInputStream(connection.getInputStream());

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8));

            StringBuilder builder = new StringBuilder();
            for (String line = null; (line = reader.readLine()) != null; ) {
                builder.append(line);
            }
            result = new JSONArray(builder.toString());
        } catch (Exception e) {
            String reason = e.getLocalizedMessage();
            if (reason == null) reason = "message missing.";
            Log.d("Get Languages", reason);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.d("Get Languages", e.getLocalizedMessage());
                }
            }
        }
        return result;
    }

    public JSONArray getAppVersion() {
        if (!networkApproved()) return null;

        InputStream in = null;
        JSONArray result;

        try {

            // No query parameters; the whole release list is returned and CheckVersionTask filters
            // it.
            URL url = new URL(HUM_SERVER_PATH + HUM_GET_APP_VERSION_ENDPOINT);
            URLConnection connection = url.openConnection();
            in = new BufferedInputStream(connection.getInputStream());

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (String line = null; (line = reader.readLine()) != null; ) {
                builder.append(line);
            }

            result = new JSONArray(builder.toString());
        } catch (Exception e) {
            String reason = e.getLocalizedMessage();
            if (reason == null) reason = "message missing.";
            Log.d("GetAppVersion", reason);
            result = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.d("GetAppVersion", e.getLocalizedMessage());
                }
            }
        }

        return result;
    }

    public interface DownloadCompletion {
        void onDownloadComplete();
    }

    /**
     * Hashtable is synchronized, so puts from getFile callers and removes from the receiver do not
     * corrupt the table.
     */
    Dictionary<Long, DownloadCompletion> downloadCompletions = new Hashtable<>();

    public void getFile(Uri url, String destination, DownloadCompletion completion) {
        Context context = CustomFontApplication.getAppContext();
        DownloadManager downloadManager =
                (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Request request = new DownloadManager.Request(url);
        // Hidden from the system Downloads UI, so the user cannot see or remove these files there.
        request.setVisibleInDownloadsUi(false);
        // With Wi-Fi-only on, the download manager holds the request until Wi-Fi is available
        // instead of failing it.
        int allowedNetworkTypes =
                canUseMobile() ?
                        DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI :
                        DownloadManager.Request.NETWORK_WIFI;
        request.setAllowedNetworkTypes(allowedNetworkTypes);
        // destination is a path relative to the root of the app's external files directory, since
        // the type argument is null.
        request.setDestinationInExternalFilesDir(context, null, destination);
        // The id is stored only after enqueue returns, so a download that finished before this put
        // would find no callback.
        Long downloadId = downloadManager.enqueue(request);
        downloadCompletions.put(downloadId, completion);
    }

    /**
     * Matches the exact original URI string, only among pending, running or paused downloads, and
     * removes every match; callbacks in downloadCompletions stay registered.
     */
    public void cancelDownload(String url) {
        DownloadManager downloadManager =
                (DownloadManager) CustomFontApplication.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Query query = new DownloadManager.Query();
        // Status constants are bit flags, so OR-ing them selects all three states in one query.
        query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
        Cursor cursor = downloadManager.query(query);
        int uriColumn = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
        int idColumn = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
        try {
            while (cursor.moveToNext()) {
                String uriString = cursor.getString(uriColumn);
                boolean match = (uriString.equals(url));
                if (match) {
                    downloadManager.remove(cursor.getLong(idColumn));
                }

            }
        } finally {
            // Closed in finally so the cursor is released even if a row read throws.
            cursor.close();
        }
    }
}
