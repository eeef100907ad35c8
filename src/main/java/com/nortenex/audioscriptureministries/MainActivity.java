/*
 * Runs the app's main screen: a toolbar with a search view, bottom navigation, a fragment content
 * area and a compact now-playing strip with a play/pause button. onCreate wires the views and
 * receivers and builds a MediaBrowserCompat for AudioPlayerService. onStart connects it, and
 * onConnected then attaches a MediaControllerCompat to the activity, registers the controller
 * callback and shows BaseScreenFragment. Fragment listener calls all funnel into realmItemClick,
 * which either opens a collection, starts or cancels DownloadManager downloads recorded on Realm
 * nodes, or starts playback through the transport controls. The controller callback writes the
 * playback state and last media id to the "settings" preferences, which onResume and the
 * play/pause button read back.
 */
package com.nortenex.audioscriptureministries;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nortenex.audioscriptureministries.dialogs.EULADialogFrament;
import com.nortenex.audioscriptureministries.inner_media.ASMListBaseFragment;
import com.nortenex.audioscriptureministries.inner_media.InnerMediaPageFragment;
import com.nortenex.audioscriptureministries.models.GlobalConfigValues;
import com.nortenex.audioscriptureministries.models.HUMNode;
import com.nortenex.audioscriptureministries.models.HumAppSettings;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.realm.Realm;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the three fragment listener interfaces, so fragments hosted in R.id.contentArea
 * report clicks, back presses and featured items here. Most of those calls end in realmItemClick.
 */
public class MainActivity extends ActivityBase implements
        InnerMediaPageFragment.InnerMediaPageFragmentInteractionListener,
        BaseScreenFragment.OnFragmentInteractionListener,
        ASMListBaseFragment.OnFragmentInteractionListener {

    private Toolbar toolbar;
    private String currentViewLanguage;
    private String versionName = BuildConfig.VERSION_NAME;
    private ImageView mLogoHum;
    private Drawable mPauseDrawable;
    private Drawable mPlayDrawable;
    private SearchView searchView;
    private ImageButton mWidgetPlayButton;
    private RelativeLayout mPlayingItemWidget;
    private LinearLayout newPlayer;
    private TextView mTrackTitle;
    private TextView mCollectionTitle;
    private TextView newTrackTitle;
    private TextView mContinueListening;
    private FrameLayout trackArtBackground;
    private ImageView playPause;
    private ImageView albumArtMain;
    /**
     * Only key ever used with memoryCache; the task and the controller callback both write under
     * it, so the cache holds at most one track bitmap at a time.
     */
    private static final String CACHEKEY_TRACKBITMAP = "trackBitmap";
    /**
     * Static, so it outlives a single activity instance; onCreate builds it only while it is still
     * null, and later instances reuse it.
     */
    private static LruCache<String, Bitmap> memoryCache;

    /**
     * Built in onCreate, connected in onStart when not already connected, and disconnected in
     * onDestroy.
     */
    private MediaBrowserCompat mMediaBrowser;
    private IntentFilter downloadCompleteFilter;
    private BroadcastReceiver downloadCompleteReceiver;
    private BroadcastReceiver pauseAudioReceiver;
    private BroadcastReceiver alertReceiver;

    /**
     * Returns the browser built in onCreate; before onCreate has run this is null.
     */
    public MediaBrowserCompat getMediaBrowser() {
        return mMediaBrowser;
    }

    /**
     * Replaced with a fresh BaseScreenFragment each time the browser connects.
     */
    BaseScreenFragment startingFrag;

    @Override
    boolean shouldClearActivityStack() {return false; }

    public interface OnItemDownloadedListener {
        void respondToDownloadedItem (String selectedItem);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up before setIconTints and the click listeners run, because those use
        // searchView and the player views.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main2);
        setSupportActionBar(
                toolbar = findViewById(R.id.toolbar)
        );
        // Cleared so the action bar shows no title text next to the logo.
        getSupportActionBar().setTitle("");
        mLogoHum = findViewById(R.id.logo_hum);
        mPauseDrawable = ContextCompat.getDrawable(this, R.drawable.pause_white_24_px);
        mPlayDrawable = ContextCompat.getDrawable(this, R.drawable.play_arrow);
        mContinueListening = findViewById(R.id.continue_listening);
        mWidgetPlayButton = findViewById(R.id.nowplaying_play_pause_button);
        searchView = findViewById(R.id.searchView);
        // The search view is hidden and disabled, yet setIconTints still restyles its inner views
        // on every call.
        searchView.setEnabled(false);
        searchView.setVisibility(View.GONE);
        TextView versionText = findViewById(R.id.version_number_string);
        mPlayingItemWidget = findViewById(R.id.playing_item_widget);
        newTrackTitle = findViewById(R.id.new_track_title);
        trackArtBackground = findViewById(R.id.track_art_background);
        playPause = findViewById(R.id.play_pause);
        // Tapping the track art opens the full player only when Playback.CurrentMediaId holds a
        // non-zero id; null or 0 means nothing has been played.
        trackArtBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Playback.CurrentMediaId == null || Playback.CurrentMediaId == 0) {
                    return;
                }

                Intent launch = new Intent(MainActivity.this, MusicPlayerActivity.class);
                startActivity(launch);

            }
        });
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There is no return after backToHome, so a click with no current item clears the
                // back stack and still goes on to the toggle below.
                if (Playback.CurrentMediaId == null || Playback.CurrentMediaId == 0) {
                    // No previous current media item; treat like a cold start of home view
                    backToHome();
                }
                // The controller is only installed in onConnected. A missing controller or playback
                // state means there is nothing to toggle.
                if (MediaControllerCompat.getMediaController(MainActivity.this) == null) {return;}
                PlaybackStateCompat state = MediaControllerCompat.getMediaController(MainActivity.this).getPlaybackState();
                if (state == null) {return;}
                MediaControllerCompat.TransportControls controls = MediaControllerCompat.getMediaController(MainActivity.this).getTransportControls();
                // Even though we're only paying attention to a subset of these, there are harmless
                // commands like "skip to queue item" we're not interested in but should be able to
                // handle if we had to.
                Log.d("mediacontrollerclick", String.valueOf(state.getState()));
                // Same preferences file the controller callback writes to, so this reads the last
                // media id it stored.
                SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
                int stateType = state.getState();
                switch (stateType) {
                    // getString defaults to "", so an empty key means nothing has ever been played
                    // and the click does nothing here. Otherwise the stored id goes straight to
                    // playFromMediaId.
                    case PlaybackStateCompat.STATE_NONE:
                        // Nothing loaded yet; resume the last played item, if any
                        String mediaKey = settings.getString(GlobalConfigValues.KEY_LAST_MEDIA, "");
                        if (mediaKey != null && mediaKey.length() > 0) {
                            MediaControllerCompat.getMediaController(MainActivity.this).getTransportControls().playFromMediaId(mediaKey, null);
                            mContinueListening.setVisibility(View.GONE);
                        }
                        break;
                    case PlaybackStateCompat.STATE_STOPPED:
                    case PlaybackStateCompat.STATE_PAUSED:
                        // If paused or stopped, we simply want to play the player
                        controls.play();
                        // The icon is switched right away; onPlaybackStateChanged sets it again
                        // once the service reports the new state.
                        playPause.setBackground(getDrawable(R.drawable.pause_button));
                        mContinueListening.setVisibility(View.GONE);
                        break;
                    case PlaybackStateCompat.STATE_PLAYING:
                    case PlaybackStateCompat.STATE_BUFFERING:
                        // Buffering is treated like playing, so a tap during buffering pauses and
                        // shows the play icon and the "continue listening" label.
                        controls.pause();
                        playPause.setBackground(getDrawable(R.drawable.play_button));
                        mContinueListening.setVisibility(View.VISIBLE);
                        break;
                    // Every remaining state leaves playback and the icons untouched.
                    case PlaybackStateCompat.STATE_REWINDING:
                        break;
                    case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
                        break;
                    case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
                        break;
                    case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                        break;
                    case PlaybackStateCompat.STATE_ERROR:
                        break;
                    case PlaybackStateCompat.STATE_FAST_FORWARDING:
                        break;
                    default:
                        break;
                }
            }
        });
        newPlayer = findViewById(R.id.new_player);
        albumArtMain = findViewById(R.id.album_art_main);
        albumArtMain.setClipToOutline(true);
        BottomNavigationView navigation = findViewById(R.id.bottom_navigation);
        // Bottom navigation selections are routed to onNavigationItemSelected.
        navigation.setOnNavigationItemSelectedListener(this::onNavigationItemSelected);
        ImageButton playerExpandUpButton = findViewById(R.id.expand_up_button);
        // One listener is shared by the expand-up button and the whole now-playing widget. Unlike
        // the track-art click, it opens the player even with no current item.
        View.OnClickListener launchPlayerWindow = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent launch = new Intent(MainActivity.this, MusicPlayerActivity.class);
                startActivity(launch);
                Log.i("clicker", "launching view");
            }
        };
        playerExpandUpButton.setOnClickListener(launchPlayerWindow);
        // Same view as mPlayingItemWidget, looked up again by the same id.
        RelativeLayout widget = findViewById(R.id.playing_item_widget);
        widget.setOnClickListener(launchPlayerWindow);


        // Dark tint is the home-screen look; backToHome and both back handlers restore it, and
        // onFragmentInteraction switches it to white.
        setIconTints(R.color.colorPrimaryDark);

        // Passes no root hints (null). Building the browser does not connect it; onStart does, and
        // mConnectionCallback runs once the connection is made.
        mMediaBrowser = new MediaBrowserCompat(MainActivity.this, new ComponentName(this, AudioPlayerService.class), mConnectionCallback, null);

        mCollectionTitle = findViewById(R.id.collection_title);
        mTrackTitle = findViewById(R.id.track_title);

        // Listen for finished downloads
        downloadCompleteFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        // Registers the CommunicationManager singleton's receiver against this activity for
        // DownloadManager completion broadcasts. onDestroy unregisters the same object, so the two
        // calls must stay paired.
        registerReceiver(CommunicationManager.getInstance().onDownloadComplete, downloadCompleteFilter);

        // Pause the player when a "PauseAudio" broadcast arrives
        registerReceiver(pauseAudioReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MediaControllerCompat.getMediaController((Activity) context).getTransportControls().pause();
            }
        }, new IntentFilter("PauseAudio"));

        // With no current media id, both the old widget and the new player strip start hidden;
        // onMetadataChanged and onResume show the strip again.
        if (Playback.CurrentMediaId == null || Playback.CurrentMediaId == 0) {
            mPlayingItemWidget.setVisibility(View.GONE);
            newPlayer.setVisibility(View.GONE);
        }
        // Sizes the cache at a quarter of the heap limit, in kilobytes. For example, a 256 MB
        // limit gives 262144 KB, so cacheSize is 65536 KB.
        if (memoryCache == null) {
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 4;

            memoryCache = new LruCache<String, Bitmap>(cacheSize) {
                // Reports each bitmap's weight in KB so it matches the KB budget. For example, a
                // 512x512 ARGB_8888 bitmap is 1048576 bytes and counts as 1024.
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        // Local broadcasts on this action carry "title" and "message" string resource ids, and the
        // receiver shows them in a dialog through tellUser.
        alertReceiver = createBroadcastReceiver();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(alertReceiver,
                        new IntentFilter("org.joinhum.alert"));

    }

    @Override
    public void onResume() {
        super.onResume();
        BottomNavigationView navigation = findViewById(R.id.bottom_navigation);
        // Every resume reselects the player tab in the bottom navigation.
        navigation.setSelectedItemId(R.id.nav_player);
        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The stored key is a numeric media id written by onMetadataChanged, which is why
        // Integer.parseInt can read it. An empty key skips restoring the strip.
        String mediaKey = settings.getString(GlobalConfigValues.KEY_LAST_MEDIA, "");
        if (mediaKey != null && mediaKey.length() > 0) {
            MediaMetadataCompat currentPlaying = MediaHunterGatherer.getMedia(Integer.parseInt(mediaKey));
            newPlayer.setVisibility(View.VISIBLE);
            Log.w("songChanged", "This is the collection title! :" + currentPlaying.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
            newTrackTitle.setText(currentPlaying.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            // The task shows any cached bitmap at once, from its constructor, and fetches the
            // album-art URI in the background only when the cache is empty.
            new DownloadImageTask(CACHEKEY_TRACKBITMAP, albumArtMain).execute(currentPlaying.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));
        }
        // onPlaybackStateChanged stores the state; the default 0 applies before any state was ever
        // saved. Only a stored playing state switches the button to pause; other states leave its
        // background as it is.
        int playbackState = settings.getInt(GlobalConfigValues.PLAYBACK_STATE, 0);
        if (playbackState == PlaybackStateCompat.STATE_PLAYING) {
            playPause.setBackground(getDrawable(R.drawable.pause_button));
            mContinueListening.setVisibility(View.GONE);
        }
        Log.d("zzenbrowse", "mainactivity onresume");
    }


    // A fragment calls this method to communicate with the activity
    @Override
    public void onFragmentInteraction(Uri uri) {

        Log.i("interaction", "onFragmentInteraction");
        setIconTints(R.color.white);

    }

    /**
     * Pops one fragment and restores the dark tint.
     */
    @Override
    public void myBackPressed(String message) {

        Log.i("Back was pressed", "");
        Log.i("interaction", "myBackPressed");

        getSupportFragmentManager().popBackStack();

        setIconTints(R.color.colorPrimaryDark);

        // popBackStack is asynchronous, so the count read here still includes the entry being
        // popped. A count of 1 therefore means the stack is about to be empty, and the logo hidden
        // by realmItemClick is shown again.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            mLogoHum.setVisibility(View.VISIBLE);
        }
    }

    private void backToHome() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving the fragment that
        // onConnected put in place without a back stack entry.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        setIconTints(R.color.colorPrimaryDark);
    }

    /**
     * Restyles the platform SearchView's inner views, found by their android: id names through
     * getIdentifier. The call needs those views to exist in the search view's layout. White
     * selects the white-edged search plate; any other color selects the blue one.
     */
    private void setIconTints(int myColor) {
        int searchEditTextId = getResources().getIdentifier("android:id/search_src_text", null, null);
        EditText searchEditText = searchView.findViewById(searchEditTextId);
        searchEditText.setTextColor(getResources().getColor(myColor));
        searchEditText.setHintTextColor(getResources().getColor(myColor));
        searchEditText.setHint("Search media...");

        int searchIconIdEditText = getResources().getIdentifier("android:id/search_plate", null, null);
        View ll = searchView.findViewById(searchIconIdEditText);
        ll.getBackground().setColorFilter(getResources().getColor(R.color.transparent), PorterDuff.Mode.MULTIPLY);
        if (myColor == R.color.white) {
            ll.setBackground(getDrawable(R.drawable.edittest_transparet_white));
        } else {
            ll.setBackground(getDrawable(R.drawable.edittext_blue));
        }

        // Set the color for search close image
        int closeButtonId = getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView closeButtonImage = searchView.findViewById(closeButtonId);
        // Select drawable
        Drawable closeButtonDrawable = closeButtonImage.getDrawable();
        // Set color filter
        closeButtonDrawable.setColorFilter(getResources().getColor(myColor), PorterDuff.Mode.SRC_IN);
        // Apply the drawable on image view
        closeButtonImage.setImageDrawable(closeButtonDrawable);

        // Set the color for search icon image
        int searchButtonId = getResources().getIdentifier("android:id/search_button", null, null);
        ImageView searchButtonImage = searchView.findViewById(searchButtonId);
        // Select drawable
        Drawable imgDrawable = this.getResources().getDrawable(R.drawable.search_icon);
        // Set color filter
        imgDrawable.setColorFilter(getResources().getColor(myColor), PorterDuff.Mode.SRC_IN);
        // Apply the drawable on image view
        searchButtonImage.setImageDrawable(imgDrawable);
    }

    private void handleMediaItemClick () {

    }

    /**
     * The order of the checks decides the branch. A collection with both flags false is opened as
     * a new page; downloadThis toggles a download; everything else plays. For example, a
     * collection with selectMediaItem true skips the first branch and is played from its first
     * playable child.
     */
    private void realmItemClick(HUMNode mediaItem, Boolean downloadThis, Boolean selectMediaItem) {

        if (mediaItem.getIsACollection() && !downloadThis && !selectMediaItem) {
            /**
             * If it's a collection (and not just a simple media item),
             * launch that same page again (recursively),
             * and display the children
             */
            currentViewLanguage = mediaItem.realmGet$language();

            // The fragment is tagged with the node's identifier as a string and pushed under the
            // back stack name "", which the back handlers and backToHome pop.
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_right_exit, R.anim.slide_right_enter, R.anim.slide_left_exit)

                    .replace(R.id.contentArea, InnerMediaPageFragment.newInstance(mediaItem.realmGet$identifier()), mediaItem.realmGet$identifier().toString())

                    .addToBackStack("")
                    .commit();
            mLogoHum.setVisibility(View.GONE);
        } else if (downloadThis) {
            // Items already downloaded fall through, and the click does nothing.
            if (!mediaItem.isDownloaded()) {
                // refresh brings the default Realm up to date before the write transaction; every
                // realmSet$ call below happens inside it until commitTransaction.
                Realm defaultRealm = Realm.getDefaultInstance();
                defaultRealm.refresh();
                defaultRealm.beginTransaction();
                Log.wtf("RealmClick", "We're downloading");
                if (mediaItem.getIsACollection()) {
                    mediaItem.realmGet$identifier();
                    Log.wtf("RealmClick", "I'm a collection");
                    Log.wtf("RealmClick", "Set it to downloading");
                    // For a collection, the playlist is every track below the clicked collection.
                    List<HUMNode> playlist = MediaHunterGatherer.recursivelyBuildPlaylistForCollection(mediaItem.realmGet$identifier());
                    Log.wtf("RealmClick", "Built the playlist");
                    File where = getExternalFilesDir(null);

                    final List<DownloadManager.Request> requests = new ArrayList<>();
                    final List<Integer> itemIDs = new ArrayList<>();
                    final List<Long> requestIDs = new ArrayList<>();
                    //Download or cancel all items in the playlist
                    if (!mediaItem.realmGet$downloading()) {
                        mediaItem.realmSet$downloading(true);
                        for (HUMNode media : playlist) {
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(media.realmGet$uri()));
                            request.setDescription(media.realmGet$identifier().toString());
                            request.setTitle(media.realmGet$name());
                            // Each track gets its own file in the app's external files directory,
                            // where playback looks for it.
                            request.setDestinationUri(Uri.fromFile(new File(where, media.downloadFileName())));
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                            Log.wtf("RealmClick", "I'm enqueued");
                            requests.add(request);
                            itemIDs.add(media.realmGet$identifier());
                        }
                        // Runs on a background Realm, so nodes are found again by identifier.
                        // requests and itemIDs were filled in the same loop order, so itemById
                        // pairs each request with its node. For example, with playlist [A, B],
                        // index 0 pairs A's request with A's id. Each enqueue id is saved so the
                        // cancel branch can remove it.
                        defaultRealm.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                                int itemById = 0;
                                for (DownloadManager.Request request: requests) {
                                    // Looks the node up again inside the background Realm rather
                                    // than using playlist, whose objects belong to defaultRealm's
                                    // thread.
                                    HUMNode mediaNodeToTweak = realm.where(HUMNode.class).equalTo("identifier", itemIDs.get(itemById)).findFirst();
                                    mediaNodeToTweak.realmSet$downloading(true);
                                    Long requestID = manager.enqueue(request);
                                    mediaNodeToTweak.realmSet$downloadEnqueueID(requestID);
                                    itemById++;
                                }
                            }
                        });
                    } else {
                        // The cancel path gathers each track's saved enqueue id and clears the
                        // flags inside the open transaction. It then runs the DownloadManager
                        // removals on a separate thread, off the main thread.
                        mediaItem.realmSet$downloading(false);
                        for (HUMNode media : playlist) {
                            requestIDs.add(media.realmGet$downloadEnqueueID());
                            media.realmSet$downloading(false);
                        }
                        new Thread(new Runnable() {
                            public void run() {
                                DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                                for (long requestID: requestIDs) {
                                    Log.w("Cancel", "RequestID to cancel is: " + requestID);
                                    manager.remove(requestID);
                                }
                            }
                        }).start();
                    }

                } else {
                    // This is not a collection
                    if (!mediaItem.realmGet$downloading()) {
                        Log.wtf("RealmClick", "I'm a single track");
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mediaItem.realmGet$uri()));
                        request.setDescription(mediaItem.realmGet$identifier().toString());
                        request.setTitle(mediaItem.realmGet$name());
                        request.setDestinationUri(Uri.fromFile(new File(getExternalFilesDir(null), mediaItem.downloadFileName())));
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        mediaItem.realmSet$downloadEnqueueID(manager.enqueue(request));
                        mediaItem.realmSet$downloading(true);
                    } else {
                        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        manager.remove(mediaItem.realmGet$downloadEnqueueID());
                        mediaItem.realmSet$downloading(false);
                    }
                }
                // The commit makes the flag and enqueue-id changes visible to other Realm
                // instances. The app-wide "DownloadStateUpdated" broadcast then tells receivers
                // that download state changed.
                defaultRealm.commitTransaction();
                defaultRealm.close();
                Log.w("DownloadDone", "About to broadcast download state updated in RealmClick");
                getApplicationContext().sendBroadcast(new Intent("DownloadStateUpdated"));
            }
        } else {

            // The play queue is replaced before the first-playable-child lookup, so it changes
            // even when that lookup returns null and nothing plays.
            Playback.CurrentPlayQueue = MediaHunterGatherer.getPlaylistBasedOnStartingMediaItem(mediaItem);
            HUMNode toPlayMetadata;

            if (mediaItem.getIsACollection()) {
                // If this is still a collection, then that means there
                // was no "series" parent, and this needs to start playing
                // from the first track (which we can assume is at the c 0 element position
                // So let's update playMetadata to the first playable child
                toPlayMetadata = MediaHunterGatherer.getFirstPlayableChildOf(mediaItem.realmGet$identifier());

                if (toPlayMetadata == null) {
                    //TODO handle errors
                    return;
                }
                // Media ids go to the service as the node identifier in string form. This needs
                // onConnected to have installed the controller.
                MediaControllerCompat.getMediaController(MainActivity.this).getTransportControls().playFromMediaId(toPlayMetadata.realmGet$identifier().toString(), null);
            } else {
                // This isn't a collection, so let's play it.
                MediaControllerCompat.getMediaController(MainActivity.this).getTransportControls().playFromMediaId(mediaItem.realmGet$identifier().toString(), null);
            }
        }
    }

    @Override
    public void onMediaItemInFragmentSelected(MediaBrowserCompat.MediaItem mediaItem) {
        // The browser item's media id is parsed back into the integer identifier to fetch the
        // Realm node.
        HUMNode realmMedia = MediaHunterGatherer.getRealmMedia(Integer.parseInt(mediaItem.getMediaId()));

        /*
         * Is this one we want to actually select
         * (and not download, etc.)
         * Let's do so if it's just one media item and one we want to play
         */
        boolean selectMediaItem = !(realmMedia.getIsACollection());

        /* mediaItem: the item just clicked on
        * selectMediaItem: whether this item is one we want to play (for defaults, this is !isACollection)
        * */
        realmItemClick(realmMedia, false, selectMediaItem);
    }

    @Override
    public void onMediaItemInFragmentSelected(HUMNode mediaItem, Boolean downloadMediaItem, Boolean userSelectedMediaItem) {
        // Passes the fragment's flags through unchanged; downloadMediaItem true reaches the
        // download toggle whatever the other flag is.
        realmItemClick(mediaItem, downloadMediaItem, userSelectedMediaItem);
    }

    @Override
    public void playFeaturedItem(HUMNode featuredItem) {
        // selectMediaItem is true, so a featured collection is played from its first playable
        // child instead of being opened.
        realmItemClick(featuredItem, false, true);
    }

    /**
     * Registered in onConnected and unregistered in onDestroy. It keeps the strip and the
     * preferences in step with the service.
     */
    private final MediaControllerCompat.Callback mMediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            Log.d("mediacontrollercallback", "playbackstatechanged");
            // Each change is announced app-wide as "PlaybackStateChanged". The raw state is saved
            // so onResume can restore the button after the activity is recreated.
            getApplicationContext().sendBroadcast(new Intent("PlaybackStateChanged"));
            SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(GlobalConfigValues.PLAYBACK_STATE, state.getState());
            editor.apply();
            int stateType = state.getState();
            // Only none, stopped, paused and playing change the icon; buffering and the other
            // states keep the current one.
            switch (stateType) {
                case PlaybackStateCompat.STATE_NONE:
                case PlaybackStateCompat.STATE_STOPPED:
                case PlaybackStateCompat.STATE_PAUSED:
                    playPause.setBackground(getDrawable(R.drawable.play_button));
                    break;
                case PlaybackStateCompat.STATE_PLAYING:
                    playPause.setBackground(getDrawable(R.drawable.pause_button));
                    break;
            }
        }
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            Log.d("mediacontrollercallback", "metadatachanged");
            // Null metadata means no current item, so the strip is hidden and the last media id is
            // left as it was.
            if (metadata == null) {
                newPlayer.setVisibility(View.GONE);
                return;
            }
            SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Saving the media id here is what lets STATE_NONE in the play/pause click and
            // onResume bring back the last track.
            editor.putString(GlobalConfigValues.KEY_LAST_MEDIA, metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
            editor.apply();
            newPlayer.setVisibility(View.VISIBLE);
            Log.w("songChanged", "This is the collection title! :" + metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
            newTrackTitle.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            // The album-art bitmap may be absent. It is cached only when present, while the
            // drawable built from a null bitmap clears the art view.
            Bitmap albumBitmap = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
            if (albumBitmap != null) {
                memoryCache.put(CACHEKEY_TRACKBITMAP, albumBitmap);
            }
            BitmapDrawable background = new BitmapDrawable(getResources(), albumBitmap);
            albumArtMain.setImageDrawable(background);
        }
    };

    /**
     * Loads album art into an ImageView. The constructor runs on the caller's thread and shows a
     * cached bitmap at once; doInBackground fetches the URL only on a cache miss, and
     * onPostExecute sets whatever it returned.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        String cacheKey;
        Bitmap bitmap;

        public DownloadImageTask (String cacheKey, ImageView bmImage) {
            this.cacheKey = cacheKey;
            this.bmImage = bmImage;
            bitmap = memoryCache.get(cacheKey);
            if (bitmap != null) {
                bmImage.setImageBitmap(bitmap);
            }
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // A cache hit from the constructor skips the network, and the cached bitmap is
            // returned again.
            if (bitmap == null) {
                String imageURL = urls[0];
                try {
                    InputStream in = new URL(imageURL).openStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // Caches under the shared track key regardless of cacheKey, replacing the
                    // single cached bitmap.
                    memoryCache.put(CACHEKEY_TRACKBITMAP, bitmap);
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            }
            // Stays null if the fetch or decode failed, so onPostExecute clears the image in that
            // case.
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            Log.d("zzenbrowse", "main connection callback");
            // The session token comes from the connected browser and ties the controller to the
            // service's media session.
            MediaSessionCompat.Token token = mMediaBrowser.getSessionToken();
            try {
                MediaControllerCompat mediaController = new MediaControllerCompat(MainActivity.this, token);

                // Attaching the controller to the activity is what makes every
                // MediaControllerCompat.getMediaController(this) lookup elsewhere return non-null.
                MediaControllerCompat.setMediaController(MainActivity.this, mediaController);
                // Then register the controller callback
                mediaController.registerCallback(mMediaControllerCallback);

                // The home fragment is shown only after the connection exists, so its first clicks
                // already have a controller to use.
                startingFrag = new BaseScreenFragment();

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
                transaction.replace(R.id.contentArea, startingFrag);
                transaction.commit();
                Log.d("zzenbrowse", "main basescreenfragment commit");

            } catch (RemoteException e) {
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Routes this activity's view inflation through ViewPump by wrapping its base context.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Check the app version in the background
        CheckVersionTask checkVersionTask = new CheckVersionTask();
        // The task gets the build's version name and this activity, and it runs each time the
        // window is attached.
        checkVersionTask.versionName = versionName;
        checkVersionTask.activity = MainActivity.this;
        checkVersionTask.execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("zzenbrowse", "main onstart");

        // MediaBrowserCompat.connect throws IllegalStateException unless the browser is
        // disconnected, so it is called only when not connected.
        if (!mMediaBrowser.isConnected()) {
            Log.d("zzenbrowse", "main onstart not connected");
            mMediaBrowser.connect();
        }
        DataController dataController = new DataController();
        HumAppSettings settings = dataController.settings();
        // The EULA dialog is shown on every start until the terms are accepted, unless one is
        // still kept from before this start.
        if (!settings.getAcceptedTerms() && getSupportFragmentManager().findFragmentByTag(EULADialogFrament.EULA_DIALOG_TAG) == null) {
            EULADialogFrament.newInstance().show(getSupportFragmentManager(), EULADialogFrament.EULA_DIALOG_TAG);
        }
        settings.getNowPlaying();
    }

    @Override
    protected void onDestroy () {
        isFinishing();
        // Lets go of what onCreate registered and onStart connected.
        unregisterReceiver(CommunicationManager.getInstance().onDownloadComplete);
        unregisterReceiver(pauseAudioReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
        // The controller exists only if onConnected ran, so the callback is removed only when it
        // was registered.
        if (MediaControllerCompat.getMediaController(this) != null) {
            MediaControllerCompat.getMediaController(this).unregisterCallback(mMediaControllerCallback);
        }
        // Disconnecting ends this activity's link to AudioPlayerService.
        mMediaBrowser.disconnect();
        super.onDestroy();
    }

    /**
     * title and message are string resource ids; the neutral "Okay" button has no listener and
     * just closes the dialog.
     */
    private void tellUser(int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNeutralButton("Okay", null);
        builder.show();
    }

    private BroadcastReceiver createBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras default to 0, which is passed to tellUser as the resource id.
                int title = intent.getIntExtra("title", 0);
                int message = intent.getIntExtra("message", 0);
                tellUser(title, message);
            }
        };
    }

    @Override
    public void onBackPressed () {
        // Back always pops the fragment stack and never calls super, so back does not finish the
        // activity; on an empty stack the pop has no effect.
        getSupportFragmentManager().popBackStack();

        setIconTints(R.color.colorPrimaryDark);

        // As in myBackPressed, the asynchronous pop means a count of 1 marks the last entry going,
        // so the logo reappears.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            mLogoHum.setVisibility(View.VISIBLE);
        }
    }
}
