/*
 * Drives playback end to end under Robolectric: each test starts the audio service through
 * TestHost, opens MainActivity with openHome, then acts through the media session's transport
 * controls or by tapping views on MainActivity and MusicPlayerActivity. Checks read the session's
 * playback state, metadata and position, the notification, and the Realm nodes fetched by node().
 * Most steps idle the main looper so posted callbacks run before asserting, and
 * TestHost.completeDownloads finishes queued downloads so a track waiting for its file can start.
 * controller() reads the session from main, so openHome (or a recreate) must come first; the
 * fields and Playback's static current media and state are cleared in endProcess.
 */
package com.nortenex.audioscriptureministries;

import static android.os.Looper.getMainLooper;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_BUFFERING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nortenex.audioscriptureministries.models.Bookmark;
import com.nortenex.audioscriptureministries.models.HUMNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Kept so endProcess can destroy the service; stays null when a test never stores it, and is
     * set back to null by a test that destroys it itself, so it is not destroyed twice.
     */
    private AudioPlayerService service;
    /**
     * The activity whose MediaControllerCompat every controller() call uses; replaced by the
     * recreated activity in the recreate test.
     */
    private MainActivity main;

    /** The process ends with the test: the service stops, and Playback's and the catalog's statics go with it. */
    @After
    public void endProcess() {
        // Null when the test only called TestHost.start without keeping the service, as the empty
        // player screen test does.
        if (service != null) service.onDestroy();
        // Reset so the next test starts with no current media id or state.
        Playback.CurrentMediaId = 0;
        Playback.CurrentState = 0;
        new MediaHunterGatherer(RuntimeEnvironment.getApplication()).rebuildDataForAlteredLanguages();
    }

    @Test
    public void tappingATracksPlayButtonDownloadsAndPlaysItFromItsProgress() {
        openHome();
        // Saved progress of 60 s; playback is expected to resume there rather than at 0.
        node(1301).getRealm().executeTransaction(r -> node(1301).setProgress(60000L));
        // Collects every state the session reports, so both the first one (buffering while the
        // file downloads) and the last one can be checked.
        List<Integer> states = new ArrayList<>();
        controller().registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                states.add(state.getState());
            }
        });
        ListView home = main.findViewById(R.id.base_screen_listview);
        home.performItemClick(Screens.row(home, "Messages"), home.getPositionForView(Screens.row(home, "Messages")), 0);
        // The collection page builds its rows asynchronously, so the test waits for at least one
        // child before looking for a title.
        TestHost.waitUntil(() -> main.findViewById(R.id.medialist_listview) != null
                && ((ListView) main.findViewById(R.id.medialist_listview)).getChildCount() > 0);
        Screens.row(main.findViewById(R.id.medialist_listview), "Grace Upon Grace").findViewById(R.id.play_arrow_row).performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals("Grace Upon Grace", controller().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        // Downloads are named by id and slug; the file must not exist until completeDownloads
        // runs, which proves the tap queued a download.
        File file = new File(main.getExternalFilesDir(null), "1301-msg-grace-upon-grace.wav");
        assertFalse(file.exists());
        TestHost.completeDownloads();
        assertTrue(file.exists());
        assertEquals(STATE_BUFFERING, (int) states.get(0));
        assertEquals(STATE_PLAYING, (int) states.get(states.size() - 1));
        // Resumes at the saved 60000 ms progress, within assertPosition's 500 ms tolerance.
        assertPosition(60000);
        assertEquals(Integer.valueOf(1301), Playback.CurrentMediaId);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's notification with id 412 offers Pause as its first action while playing.
        assertEquals("Pause", shadowOf(notifications).getNotification(412).actions[0].title);

        // Five seconds of looper time while playing: the saved progress should reach 60000 + 5000
        // = 65000, showing the position is written back to the node.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        TestHost.waitUntil(() -> node(1301).getRawProgress() >= 65000);
    }

    @Test
    public void miniPlayerShowsTheTrackTogglesPlaybackAndOpensThePlayer() {
        openHome();
        // A featured card's play button on a collection starts its first track.
        main.playFeaturedItem(node(1120));
        shadowOf(getMainLooper()).idle();
        TestHost.completeDownloads();
        // The mini player appears once the collection's first track, Psalm 1, has its file and
        // starts.
        assertEquals(View.VISIBLE, main.findViewById(R.id.new_player).getVisibility());
        assertEquals("Psalm 1", text(main, R.id.new_track_title));

        View toggle = main.findViewById(R.id.play_pause);
        toggle.performClick();
        shadowOf(getMainLooper()).idle();
        // Each toggle flips the state, and the button's background follows it: paused shows
        // play_button, playing shows pause_button.
        assertEquals(STATE_PAUSED, controller().getPlaybackState().getState());
        assertEquals(R.drawable.play_button, shadowOf(toggle.getBackground()).getCreatedFromResId());
        toggle.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(STATE_PLAYING, controller().getPlaybackState().getState());
        assertEquals(R.drawable.pause_button, shadowOf(toggle.getBackground()).getCreatedFromResId());

        main.findViewById(R.id.track_art_background).performClick();
        assertEquals(MusicPlayerActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playerScreenShowsTheTrackAndDrivesTheSession() {
        openHome();
        play(1301);
        node(1302).getRealm().executeTransaction(r -> {
            node(1302).realmSet$copyrightInfo("null");
            node(1302).setProgress(node(1302).getDurationValue() - 500);
        });
        MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // The art is the collection's image (Id 9004, one colour, c72c1d) kept by AlbumArtCache.
        String artUrl = TestHost.server().baseUrl() + "files/images/messages.png";
        ImageView art = player.findViewById(R.id.album_art);
        // The art loads asynchronously; the test waits until the view shows the very bitmap object
        // that AlbumArtCache holds.
        TestHost.waitUntil(() -> ((BitmapDrawable) art.getDrawable()).getBitmap()
                == AlbumArtCache.getInstance().getBigImage(artUrl));
        assertEquals(0xffc72c1d, AlbumArtCache.getInstance().getBigImage(artUrl).getPixel(1, 1));
        assertEquals("Grace Upon Grace", text(player, R.id.track_title));
        assertEquals("Messages", text(player, R.id.collection_title));
        // 04:40 is 280000 ms, the end position the +30 s step near the end clamps to.
        assertEquals("04:40", text(player, R.id.total_audio_length));
        assertEquals(View.VISIBLE, player.findViewById(R.id.copyright).getVisibility());
        // Playing the first track: no skip-to-previous action, because no track comes before it.
        assertEquals(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT, state().getActions());

        tap(player, R.id.favorites_button);
        assertTrue(node(1301).realmGet$favorite());

        // +30 s twice, then -30 s; -30 s near the start seeks to 0.
        tap(player, R.id.fastforward_30);
        tap(player, R.id.fastforward_30);
        assertPosition(60000);
        tap(player, R.id.rewind_30);
        assertPosition(30000);
        tap(player, R.id.rewind_30);
        assertPosition(0);
        SeekBar seekBar = player.findViewById(R.id.seekbar);
        // The seek is sent from the stop-tracking callback, which setProgress does not fire, so
        // the test calls it directly.
        seekBar.setProgress(270000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(getMainLooper()).idle();
        assertPosition(270000);
        tap(player, R.id.play_pause_arrow);
        assertEquals(STATE_PAUSED, state().getState());
        // Once paused, ACTION_PAUSE is dropped from the offered actions.
        assertEquals(0, state().getActions() & PlaybackStateCompat.ACTION_PAUSE);
        // Near the end, +30 s seeks to the end.
        tap(player, R.id.fastforward_30);
        // 270000 + 30000 = 300000 is past the 280000 ms length, so the position lands on the end.
        assertPosition(280000);

        // Next: the neighbour in sortOrder; its progress within 900 ms of the end reads 0.
        tap(player, R.id.skip_to_next);
        // The next track has no file yet; it plays only after its download completes.
        TestHost.completeDownloads();
        assertEquals("Abiding in the Vine", text(player, R.id.track_title));
        assertEquals(View.GONE, player.findViewById(R.id.copyright).getVisibility());
        assertEquals(STATE_PLAYING, state().getState());
        // Its saved progress of duration − 500 falls within 900 ms of the end, so it starts at 0.
        assertPosition(0);
        // The middle track offers both skips.
        assertEquals(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT,
                state().getActions() & (PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
        // Two taps are needed before the first track's title shows again.
        tap(player, R.id.skip_to_previous);
        tap(player, R.id.skip_to_previous);
        assertEquals("Grace Upon Grace", text(player, R.id.track_title));
        // None before the first track: playback stops.
        tap(player, R.id.skip_to_previous);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state().getState());
    }

    @Test
    public void bookmarksKeepThePositionListByTimeSeekAndDelete() {
        openHome();
        play(1301);
        MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // Bookmarks are added at 60000 ms and then at 60000 − 30000 = 30000 ms, in that order.
        tap(player, R.id.fastforward_30);
        tap(player, R.id.fastforward_30);
        tap(player, R.id.add_bookmark);
        tap(player, R.id.rewind_30);
        tap(player, R.id.add_bookmark);
        assertEquals("2", text(player, R.id.number_of_bookmarks));

        tap(player, R.id.bookmarks_button);
        ListView marks = bookmarks(player);
        // Listed by time, so 00:30 comes first although it was added second.
        assertEquals("00:30", ((TextView) marks.getChildAt(0).findViewById(R.id.timestamp)).getText().toString());
        assertEquals("01:00", ((TextView) marks.getChildAt(1).findViewById(R.id.timestamp)).getText().toString());
        // Picking the 01:00 bookmark seeks to it and dismisses the dialog tagged "bk".
        marks.performItemClick(marks.getChildAt(1), 1, 1);
        shadowOf(getMainLooper()).idle();
        assertPosition(60000);
        assertEquals(null, player.getSupportFragmentManager().findFragmentByTag("bk"));

        tap(player, R.id.bookmarks_button);
        // Deletes the 00:30 bookmark, leaving only the 60000 ms one in the node's list.
        bookmarks(player).getChildAt(0).findViewById(R.id.bookmarkTrash).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("1", text(player, R.id.number_of_bookmarks));
        assertEquals(1, bookmarks(player).getChildCount());
        assertEquals(60000, ((Bookmark) node(1301).realmGet$bookmarks().get(0)).getTimestampInMilliseconds(), 500);

        // Opened on a paused track, the screen starts from the paused place.
        controller().getTransportControls().pause();
        shadowOf(getMainLooper()).idle();
        MusicPlayerActivity paused = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // The new screen's seekbar starts at the paused 60000 ms position, and a bookmark added
        // there keeps that time.
        assertEquals(60000, ((SeekBar) paused.findViewById(R.id.seekbar)).getProgress(), 500);
        tap(paused, R.id.add_bookmark);
        assertEquals(60000, ((Bookmark) node(1301).realmGet$bookmarks().get(1)).getTimestampInMilliseconds(), 500);
        tap(paused, R.id.fastforward_30);
        // 60000 + 30000 from the paused place.
        assertPosition(90000);
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void onAnHourLongTrackTheBookmarkButtonFollowsTheSeekbar() {
        openHome();
        // The stand-in's files are short; this track and its file are said to last an hour.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // The node is given an hour too, and the catalog data is rebuilt after the edit.
        node(1301).getRealm().executeTransaction(r -> node(1301).realmSet$duration(3600000L));
        new MediaHunterGatherer(main).rebuildDataForAlteredLanguages();
        play(1301);
        // 3000000 ms is 50 of 60 minutes, about 83% of the bar.
        controller().getTransportControls().seekTo(3000000);
        MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        SeekBar seekBar = player.findViewById(R.id.seekbar);
        assertEquals(3000000, seekBar.getProgress(), 500);
        float x = player.findViewById(R.id.add_bookmark).getX();
        // The bookmark button's x must lie between 70% of the seekbar's width and its end,
        // matching the 83% position; the message shows x on failure.
        assertTrue(x + "", x > seekBar.getWidth() * 0.7f && x < seekBar.getWidth());
    }

    @Test
    public void aPauseWhileTheTrackIsPreparedOrADuckWhileItDownloadsKeepsItQuietAndTheScheduleEndsWithTheService() {
        // Counted before anything starts, so the end can check that no scheduler threads are left
        // over.
        long schedulers = schedulers();
        openHome();
        play(1301);
        // Stop, then play again: pause arrives while the track is still being prepared and must
        // leave it paused, not playing.
        controller().getTransportControls().stop();
        controller().getTransportControls().playFromMediaId("1301", null);
        controller().getTransportControls().pause();
        shadowOf(getMainLooper()).idle();
        assertEquals(STATE_PAUSED, state().getState());

        // Still downloading after a stop, the track has no player yet to duck.
        controller().getTransportControls().stop();
        controller().getTransportControls().playFromMediaId("1302", null);
        shadowOf(getMainLooper()).idle();
        AudioManager audio = (AudioManager) main.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // The duck focus loss is delivered to the listener of the last focus request, while no
        // player exists yet.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Once its file arrives, it still starts, quietly.
        TestHost.completeDownloads();
        shadowOf(getMainLooper()).idle();
        assertEquals(STATE_PLAYING, state().getState());

        // The field is nulled so endProcess does not destroy the service a second time; the
        // scheduler thread count must drop back to the starting number.
        service.onDestroy();
        service = null;
        TestHost.waitUntil(() -> schedulers() <= schedulers);
    }

    @Test
    public void theMainScreenIgnoresTapsBeforeItConnectsAndLetsGoOfAllWhenRecreated() {
        // The service is started directly so the activity's lifecycle can be stepped by hand.
        service = TestHost.start();
        new DataController().settings().setAcceptedTerms(true);
        // Only created: its media browser is not connected yet.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity old = screen.get();
        // Before the browsers connect, the play buttons have no controller to use.
        old.findViewById(R.id.play_pause).performClick();
        // The player screen's button is tapped before connection too; the test passes only if
        // neither tap throws.
        Robolectric.buildActivity(MusicPlayerActivity.class).create().get().findViewById(R.id.play_pause_arrow).performClick();
        // After the remaining lifecycle steps the home list fills.
        screen.start().postCreate(null).resume().visible();
        TestHost.waitUntil(() -> ((ListView) old.findViewById(R.id.base_screen_listview)).getChildCount() > 0);

        // Recreation builds a new activity; the old one's browser must disconnect.
        main = screen.recreate().get();
        TestHost.waitUntil(() -> ((ListView) main.findViewById(R.id.base_screen_listview)).getChildCount() > 0);
        assertFalse(old.getMediaBrowser().isConnected());
        // Exactly one receiver each for download completion and "PauseAudio" means the old
        // activity's receivers were unregistered.
        for (String action : new String[] {DownloadManager.ACTION_DOWNLOAD_COMPLETE, "PauseAudio"}) {
            assertEquals(1, shadowOf(main.getApplication()).getReceiversForIntent(new Intent(action)).size());
        }
        play(1301);
        assertEquals("Grace Upon Grace", text(main, R.id.new_track_title));
        assertNotEquals("Grace Upon Grace", text(old, R.id.new_track_title));
        // Only the dialogs shown after this count are examined.
        int dialogs = ShadowDialog.getShownDialogs().size();
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("org.joinhum.alert")
                .putExtra("title", R.string.delete).putExtra("message", R.string.delete_message));
        shadowOf(getMainLooper()).idle();
        List<Context> shownOn = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(dialogs, ShadowDialog.getShownDialogs().size())) {
            // A dialog's context wraps the activity that showed it; the base context tells which
            // one.
            shownOn.add(((ContextWrapper) dialog.getContext()).getBaseContext());
        }
        assertTrue(shownOn.contains(main) && !shownOn.contains(old));
    }

    @Test
    public void aTrackEndsPlayedAndGoesOnPauseKeepsThePlaceAndHelperAudioPausesIt() {
        openHome();
        play(1303);
        // 329000 ms is near the track's end; within two seconds it finishes, is marked played, and
        // the next track is loaded.
        controller().getTransportControls().seekTo(329000);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(node(1303).realmGet$played());
        TestHost.completeDownloads();
        assertEquals("Called to Serve", controller().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(STATE_PLAYING, state().getState());

        // Ten seconds of playing, then a pause: five more seconds paused leave the position at
        // 10000 ms, and play resumes from there.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        controller().getTransportControls().pause();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(STATE_PAUSED, state().getState());
        assertPosition(10000);
        controller().getTransportControls().play();
        shadowOf(getMainLooper()).idle();
        assertEquals(STATE_PLAYING, state().getState());
        assertPosition(10000);

        // A global "PauseAudio" broadcast pauses the session.
        main.sendBroadcast(new Intent("PauseAudio"));
        shadowOf(getMainLooper()).idle();
        assertEquals(STATE_PAUSED, state().getState());

        controller().getTransportControls().play();
        shadowOf(getMainLooper()).idle();
        assertEquals(STATE_PLAYING, state().getState());
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created from here on, so the helper audio's player can be
        // checked.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(mediaPlayer));
        ListView home = main.findViewById(R.id.base_screen_listview);
        // The row's accessibility button plays helper audio: the session pauses while the first
        // player created after this point is playing.
        Screens.row(home, "Messages").findViewById(R.id.accessibility_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(STATE_PAUSED, state().getState());
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void playerScreenWithNothingLoadedClosesItself() {
        TestHost.start();
        MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // With nothing loaded, the player screen finishes itself.
        assertTrue(player.isFinishing());
    }

    /** Live threads of scheduled executors, Playback's progress schedule among them. */
    private static long schedulers() {
        // Counts threads with any frame whose class name starts with the executor's name; the
        // prefix also matches its inner classes.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith("java.util.concurrent.ScheduledThreadPoolExecutor"))).count();
    }

    private static ListView bookmarks(MusicPlayerActivity player) {
        // Idles first so the dialog fragment is shown; the cast then fails with a null fragment if
        // no dialog tagged "bk" is shown.
        shadowOf(getMainLooper()).idle();
        return ((DialogFragment) player.getSupportFragmentManager().findFragmentByTag("bk")).getDialog()
                .findViewById(R.id.dialog_listview);
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling lets the click's posted work run before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Robolectric's clock moves a few frames while the looper idles. */
    private void assertPosition(long expected) {
        assertEquals(expected, state().getPosition(), 500);
    }

    private PlaybackStateCompat state() {
        return controller().getPlaybackState();
    }

    private void play(int id) {
        // Requests the track, lets the service handle it, then finishes its download so it can
        // start.
        controller().getTransportControls().playFromMediaId(String.valueOf(id), null);
        shadowOf(getMainLooper()).idle();
        TestHost.completeDownloads();
    }

    private void openHome() {
        service = TestHost.start();
        new DataController().settings().setAcceptedTerms(true);
        // Terms are marked accepted before MainActivity is built; the wait covers the home list
        // filling asynchronously.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.waitUntil(() -> ((ListView) main.findViewById(R.id.base_screen_listview)).getChildCount() > 0);
    }

    private MediaControllerCompat controller() {
        // Null until main's browser has connected and set the controller.
        return MediaControllerCompat.getMediaController(main);
    }

    private static HUMNode node(int id) {
        return MediaHunterGatherer.getRealmMedia(id);
    }

}
