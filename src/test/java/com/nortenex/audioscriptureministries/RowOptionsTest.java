/*
 * Tests the options that slide open on a catalog row (favourite star, download or cancel, trash)
 * and the Wi-Fi-only download setting. Tests start the host, open MainActivity with openHome,
 * navigate with open() into collection pages, and tap row buttons with tap(), which advances the
 * looper one second so the row's slide animation ends. Checks read Realm nodes, drawable resource
 * ids, files under the app's external files directory and ShadowDownloadManager's queued requests,
 * which TestHost.completeDownloads finishes. durationWorkIsDone waits on Screens after each test.
 */
package com.nortenex.audioscriptureministries;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nortenex.audioscriptureministries.inner_media.InnerMediaPageFragment;
import com.nortenex.audioscriptureministries.models.HUMNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.time.Duration;

/** A row's options: favourite, download, cancel and delete audio; the Wi-Fi-only setting. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class RowOptionsTest {
    /**
     * Set by openHome; open() reads its fragment manager to find the shown page.
     */
    private MainActivity main;

    @After
    public void durationWorkIsDone() {
        Screens.awaitDurationWork();
    }

    @Test
    public void theStarTogglesTheFavouriteAndItsIcon() {
        TestHost.start();
        openHome();
        View row = Screens.row(open("Messages"), "Grace Upon Grace");
        // The options must be opened before the star can be tapped.
        tap(row, R.id.media_options);
        ImageButton star = row.findViewById(R.id.favorite_button);
        tap(row, R.id.favorite_button);
        assertTrue(node(1301).realmGet$favorite());
        // Filled star when favourite, outlined star when not.
        assertEquals(R.drawable.star_white_filled, shadowOf(star.getDrawable()).getCreatedFromResId());
        tap(row, R.id.favorite_button);
        assertFalse(node(1301).realmGet$favorite());
        assertEquals(R.drawable.ic_star_border_white_24_px_54opacity, shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void downloadingATrackSavesItByIdAndNameThenHidesTheButton() {
        TestHost.start();
        openHome();
        View row = Screens.row(open("Messages"), "Grace Upon Grace");
        tap(row, R.id.media_options);
        View download = row.findViewById(R.id.download_button);
        assertEquals(View.VISIBLE, download.getVisibility());
        tap(row, R.id.download_button);
        // The node is marked downloading, and exactly one request is queued to the file named by
        // id and slug.
        assertTrue(node(1301).realmGet$downloading());
        ShadowDownloadManager.ShadowRequest request = onlyRequest();
        File file = new File(main.getExternalFilesDir(null), "1301-msg-grace-upon-grace.wav");
        assertEquals(file.getPath(), request.getDestination().getPath());
        // With Wi-Fi-only off, both mobile and Wi-Fi networks are allowed.
        assertEquals(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());

        TestHost.completeDownloads();
        assertTrue(file.exists());
        assertFalse(node(1301).realmGet$downloading());
        assertEquals(View.GONE, download.getVisibility());
    }

    @Test
    public void downloadingACollectionFetchesItsTracksAndTappingAgainCancels() {
        TestHost.start();
        openHome();
        HUMNode genesis = node(1111);
        // Genesis is made downloadable for this test before its row is shown.
        genesis.getRealm().executeTransaction(r -> genesis.realmSet$isDownloadable(true));
        open("Bibles");
        View row = Screens.row(open("King James Version"), "Genesis");
        ImageButton download = row.findViewById(R.id.download_button);
        tap(row, R.id.media_options);
        tap(row, R.id.download_button);
        assertEquals(R.drawable.cancel_download, shadowOf(download.getDrawable()).getCreatedFromResId());
        // One request for each of Genesis's three tracks, and every node involved is marked
        // downloading; the button turns into cancel.
        assertEquals(3, downloads().getRequestCount());
        assertTrue(genesis.realmGet$downloading() && node(1112).realmGet$downloading() && node(1114).realmGet$downloading());

        tap(row, R.id.media_options);
        // A second tap removes all three requests, clears every flag and restores the cloud icon.
        tap(row, R.id.download_button);
        assertEquals(R.drawable.download_cloud_black, shadowOf(download.getDrawable()).getCreatedFromResId());
        assertEquals(0, downloads().getRequestCount());
        assertFalse(genesis.realmGet$downloading() || node(1112).realmGet$downloading() || node(1114).realmGet$downloading());

        tap(row, R.id.media_options);
        tap(row, R.id.download_button);
        TestHost.completeDownloads();
        assertTrue(genesis.isDownloaded());
        // Completed tracks clear their own downloading flag.
        assertFalse(node(1113).realmGet$downloading());
        // The last track's completion ends the collection's download too, and its row drops the button.
        assertFalse(genesis.realmGet$downloading());
        assertEquals(View.GONE, download.getVisibility());
        // Downloaded: the options offer the trash, no download.
        tap(row, R.id.media_options);
        assertEquals(View.GONE, download.getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.trash_button).getVisibility());
    }

    @Test
    public void theHostDownloadsTheClickedCollectionOrTrackIntoTheirOwnFilesAndASecondClickCancels() {
        TestHost.start();
        openHome();
        // Called directly with Genesis, the host queues its three track downloads; a second call
        // cancels all of them.
        main.onMediaItemInFragmentSelected(node(1111), true, false);
        TestHost.waitUntil(() -> downloads().getRequestCount() == 3);
        assertTrue(node(1111).realmGet$downloading() && node(1112).realmGet$downloading());
        main.onMediaItemInFragmentSelected(node(1111), true, false);
        TestHost.waitUntil(() -> downloads().getRequestCount() == 0);
        assertFalse(node(1111).realmGet$downloading() || node(1114).realmGet$downloading());

        // Collection 1300 queues four requests, and track 1402 adds one more, giving five.
        main.onMediaItemInFragmentSelected(node(1300), true, false);
        TestHost.waitUntil(() -> downloads().getRequestCount() == 4);
        main.onMediaItemInFragmentSelected(node(1402), true, false);
        assertEquals(5, downloads().getRequestCount());
        TestHost.completeDownloads();
        assertTrue(node(1300).isDownloaded() && node(1402).isDownloaded());
    }

    @Test
    public void theTrashAsksThenDeletesADownloadedTracksFile() throws Exception {
        TestHost.start();
        openHome();
        View row = Screens.row(open("Messages"), "Grace Upon Grace");
        tap(row, R.id.media_options);
        // Without the file the trash stays hidden; the second tap closes the options again.
        assertEquals(View.GONE, row.findViewById(R.id.trash_button).getVisibility());
        tap(row, R.id.media_options);
        File file = new File(main.getExternalFilesDir(null), "1301-msg-grace-upon-grace.wav");
        // A file created by hand is enough to make the track count as downloaded.
        assertTrue(file.createNewFile());

        tap(row, R.id.media_options);
        assertEquals(View.VISIBLE, row.findViewById(R.id.trash_button).getVisibility());
        tap(row, R.id.trash_button);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete", shadowOf(confirm).getTitle().toString());
        // The negative button keeps the file; only the positive one deletes it.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(file.exists());
        tap(row, R.id.trash_button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(node(1301).isDownloaded());
    }

    @Test
    public void withWiFiOnlyAndNoWiFiTheAppWarnsAndDownloadsWaitForWiFi() {
        TestHost.start();
        Screens.loadCatalog();
        // Wi-Fi-only is on and Wi-Fi is off before the home screen opens, which then shows the
        // warning.
        new DataController().settings().setOnlyDownloadContentWhenConnectedToWiFi(true);
        wifi().setWifiEnabled(false);
        openHome();
        TestHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Wi-Fi only", shadowOf(alert).getTitle().toString());

        View row = Screens.row(open("Messages"), "Grace Upon Grace");
        tap(row, R.id.media_options);
        tap(row, R.id.download_button);
        // The request is queued anyway, restricted to Wi-Fi.
        assertEquals(DownloadManager.Request.NETWORK_WIFI, onlyRequest().getAllowedNetworkTypes());
    }

    @Test
    public void aCollectionIsWholeOnlyWhenEveryTrackBelowHasItsFile() throws Exception {
        TestHost.start();
        Screens.loadCatalog();
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        HUMNode kjv = node(1110), genesis = node(1111);
        // A collection has no file name of its own, so nothing is downloaded yet.
        assertNull(genesis.downloadFileName());
        assertFalse(genesis.isAtLeastPartiallyDownloaded() || genesis.isDownloaded());
        // One track's file makes both Genesis and the version above it partly downloaded.
        new File(dir, node(1112).downloadFileName()).createNewFile();
        assertTrue(genesis.isAtLeastPartiallyDownloaded() && kjv.isAtLeastPartiallyDownloaded());
        assertFalse(genesis.isDownloaded() || node(1113).isDownloaded());
        new File(dir, node(1113).downloadFileName()).createNewFile();
        new File(dir, node(1114).downloadFileName()).createNewFile();
        assertTrue(genesis.isDownloaded());
        assertFalse(kjv.isDownloaded()); // John has none

        // Deleting audio from the version removes files for the tracks below it too.
        kjv.deleteAudio();
        assertFalse(kjv.isAtLeastPartiallyDownloaded() || node(1112).isDownloaded());
    }

    @Test
    public void wiFiOnlyApprovesServerRequestsOnlyOnAJoinedWiFi() {
        TestHost.start();
        CommunicationManager communication = CommunicationManager.getInstance();
        // An array so the anonymous receiver can increment the count.
        int[] alerts = {0};
        BroadcastReceiver counter = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                alerts[0]++;
            }
        };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(counter, new IntentFilter("org.joinhum.alert"));
        wifi().setWifiEnabled(false);
        // With the setting off, requests are approved even with Wi-Fi off.
        assertTrue(communication.networkApproved());

        new DataController().settings().setOnlyDownloadContentWhenConnectedToWiFi(true);
        // Three refused checks (networkApproved, getAppVersion and networkApproved again) each
        // send an alert, giving the count of 3.
        assertFalse(communication.networkApproved());
        assertNull(communication.getAppVersion());
        wifi().setWifiEnabled(true); // on, joined to no network
        assertFalse(communication.networkApproved());
        shadowOf(getMainLooper()).idle();
        assertEquals(3, alerts[0]);

        // A connection info with network id 4 counts as joined, so requests are approved.
        android.net.wifi.WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setNetworkId(4);
        shadowOf(wifi()).setConnectionInfo(joined);
        assertTrue(communication.networkApproved());
        assertEquals(3, communication.getAppVersion().length());
        // The file request is restricted to Wi-Fi, and no further alert is sent once approved.
        communication.getFile(Uri.parse(TestHost.server().baseUrl() + "files/audio/x.wav"), "x.wav", () -> {});
        assertEquals(DownloadManager.Request.NETWORK_WIFI, onlyRequest().getAllowedNetworkTypes());
        shadowOf(getMainLooper()).idle();
        assertEquals(3, alerts[0]);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(counter);
    }

    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static ShadowDownloadManager.ShadowRequest onlyRequest() {
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // Asserts exactly one request, then reads its id through a query cursor to fetch the
        // shadow request.
        assertEquals(1, downloads().getRequestCount());
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            cursor.moveToNext();
            return shadowOf(shadowOf(manager).getRequest(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID))));
        }
    }

    private void openHome() {
        new DataController().settings().setAcceptedTerms(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.waitUntil(() -> ((ListView) main.findViewById(R.id.base_screen_listview)).getChildCount() > 0);
    }

    /** Taps the row with this title on the shown list and waits for the collection page's rows. */
    private ListView open(String title) {
        // On a collection page the rows come from its All tab; otherwise from the home list.
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.contentArea);
        ListView list = shown instanceof InnerMediaPageFragment ? Screens.allTab(main) : main.findViewById(R.id.base_screen_listview);
        View row = Screens.row(list, title);
        list.performItemClick(row, list.getPositionForView(row), 0);
        // Fragment changes are asynchronous: waits until the shown page has this title and its All
        // tab has rows.
        TestHost.waitUntil(() -> {
            Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.contentArea);
            return page instanceof InnerMediaPageFragment && page.getView() != null
                    && title.equals(((TextView) page.getView().findViewById(R.id.collection_title)).getText().toString())
                    && Screens.allTab(main).getChildCount() > 0;
        });
        return Screens.allTab(main);
    }

    /** Taps, then lets the row's slide animation end. */
    private static void tap(View row, int id) {
        row.findViewById(id).performClick();
        // One second of looper time lets the slide animation end before the caller checks
        // visibility.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static HUMNode node(int id) {
        return MediaHunterGatherer.getRealmMedia(id);
    }

}
