package com.nortenex.audioscriptureministries;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.nortenex.audioscriptureministries.dialogs.BookmarksDialog;
import com.nortenex.audioscriptureministries.models.Bookmark;
import com.nortenex.audioscriptureministries.models.GlobalConfigValues;
import com.nortenex.audioscriptureministries.models.HUMNode;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.realm.Realm;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MusicPlayerActivity extends ActivityBase
        implements BookmarksDialog.BookmarkDialogListener {

    /**
     * Period in milliseconds between seekbar refreshes once the repeating task has started.
     */
    private static final long PROGRESS_UPDATE_INTERNAL = 1000;
    /**
     * Delay in milliseconds before the first refresh after scheduling, so the seekbar moves almost
     * at once after play or a drag ends.
     */
    private static final long PROGRESS_UPDATE_INITIAL_INTERVAL = 100;

    private ImageView mBackgroundImage;
    private ImageButton mSkipPrev;
    private ImageButton mSkipNext;
    private ImageButton mPlayPause;
    private TextView mStart;
    private TextView mEnd;
    private TextView mTrackTitle;
    private TextView mCollectionTitle;
    private TextView mAuthor;
    private Drawable mPauseDrawable;
    private Drawable mPlayDrawable;
    /**
     * Latest state from the session; updateProgress reads it on every tick, so it must be stored
     * before progress is recomputed.
     */
    private PlaybackStateCompat mLastPlaybackState;
    private MediaBrowserCompat mMediaBrowser;
    private ScheduledFuture<?> mScheduleFuture;
    private SeekBar mSeekbar;
    /**
     * Stays null until the first media description arrives; bookmarks, favorites and the bookmarks
     * dialog all look up the current record by this id.
     */
    private Integer mCurrentMediaID;
    /**
     * Position in milliseconds as last estimated by updateProgress; new bookmarks store it and the
     * 30-second jumps start from it.
     */
    private long mActivePosition = 0;


    //Timer to update progress so we can move the progress bar accordingly/
    private final Handler mHandler = new Handler();
    /**
     * Runs on the thread that built the activity, because the scheduler thread only posts this
     * task through mHandler and never touches views itself.
     */
    private final Runnable mUpdateProgressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    // An executor service is used to repeatedly update the seekbar
    private final ScheduledExecutorService mExecutorService =
            Executors.newSingleThreadScheduledExecutor();

    // Each activity can have its own controller
    private final MediaControllerCompat.Callback mCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // Logging state.toString() assumes the session never reports a null state here,
            // although updatePlaybackState itself tolerates null.
            Log.d("onPlaybackStateChanged", state.toString());
            // Stores the state first so that updateProgress below computes from this state and not
            // the previous one.
            updatePlaybackState(state);
            updateProgress();
        }

        //Fired when new media has been loaded
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // A null metadata leaves the current titles, duration and art on screen.
            if (metadata != null) {
                updateMediaDescription(metadata.getDescription());
                updateDuration(metadata);
            }
        }
    };

    // Connect the activity to the session via the MediaBrowser
    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    Log.d("connectionCallback", "onConnected");
                    try {
                        // The session token can only be read after the browser has connected,
                        // which is why the controller is built here and not in onCreate.
                        connectToSession(mMediaBrowser.getSessionToken());
                    } catch (RemoteException e) {
                        // On failure no controller is attached, so the transport buttons find none
                        // and the views keep their initial contents.
                        Log.e("error", "could not connect media controller");
                    }
                }
            };

    //Bookmark stuff
    @BindView(R.id.add_bookmark)
    ImageButton addBookmarkButton;
    @BindView(R.id.bookmarks_button)
    ImageButton bookmarksLauncher;
    @BindView(R.id.number_of_bookmarks)
    TextView numberOfBookmarks;

    //Button to favorite this current hymn
    @BindView(R.id.favorites_button)
    ImageButton favoritesButton;

    //Copyright
    @BindView(R.id.copyright)
    TextView copyrightLabel;

    /**
     * Saves a bookmark at the current estimated position for the current track, refreshes the
     * badge, and flashes the button in the accent color for one second.
     */
    @OnClick(R.id.add_bookmark)
    public void addBookmark() {
        //animate the button being clicked

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.bookmark_fly);
        addBookmarkButton.setAnimation(animation);

        // Creating the bookmark and adding it to the track's list happen inside one transaction,
        // so both are committed together before the instance is closed.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        Bookmark newMark = realm.createObject(Bookmark.class);
        newMark.setTimestampInMilliseconds(mActivePosition);
        MediaHunterGatherer.getRealmMedia(mCurrentMediaID).realmGet$bookmarks().add(newMark);
        realm.commitTransaction();
        realm.close();

        // Runs after the commit so the count it reads already includes the new bookmark.
        bookmarkUpdated();

        addBookmarkButton.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent),
                android.graphics.PorterDuff.Mode.SRC_IN);
        // Kept in a local because inside the Runnable, this would refer to the Runnable rather
        // than the activity.
        final Context currentContext = this;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                addBookmarkButton.setColorFilter(ContextCompat.getColor(currentContext, R.color.white),
                        android.graphics.PorterDuff.Mode.SRC_IN);
            }
        }, 1000);
    }

    @OnClick(R.id.rewind_30)
    public void jumpBackward30Seconds() {
        // Seeks 30 s back, or to the start when that would land at 1 ms or earlier. From 45000 it
        // seeks to 15000; from 20000 the target would be -10000, so it seeks to 0.
        if (mActivePosition - 30000 > 1) {
            MediaControllerCompat.getMediaController(this).getTransportControls()
                    .seekTo(mActivePosition - 30000);
        } else {
            MediaControllerCompat.getMediaController(this).getTransportControls()
                    .seekTo(0);
        }
    }

    @OnClick(R.id.fastforward_30)
    public void jumpForward30Seconds() {
        // The seekbar max holds the track duration in milliseconds, set by updateDuration. With
        // max 120000, position 100000 would give 130000, which is not below the max, so the seek
        // goes to 120000 instead.
        if (mActivePosition + 30000 < mSeekbar.getMax()) {
            MediaControllerCompat.getMediaController(this).getTransportControls()
                    .seekTo(mActivePosition + 30000);
        } else {
            MediaControllerCompat.getMediaController(this).getTransportControls()
                    .seekTo(mSeekbar.getMax());
        }
    }


    @OnClick(R.id.favorites_button)
    public void toggleFavorite() {
        // Flips the stored favorite flag and then reads it back, so the star icon always reflects
        // the value after the toggle.
        DataController dataController = new DataController();
        HUMNode hum = dataController.humNode(mCurrentMediaID);

        hum.setFavorite(!(hum.realmGet$favorite()));
        favoritesButton.setImageResource(hum.realmGet$favorite() ? R.drawable.gold_star_filled : R.drawable.unfilled_star_white);
    }

    /**
     * One dialog instance is reused for every showing; updateMediaDescription keeps its media id
     * in step with the playing track.
     */
    private final BookmarksDialog bookmarksDialog = new BookmarksDialog();

    @OnClick(R.id.bookmarks_button)
    public void launchBookmarksModal() {
        bookmarksDialog.show(getSupportFragmentManager(), "bk");
    }


    @Override
    public void bookmarkSelected(long bookmarkPosition) {
        // Bookmark positions are stored in milliseconds, the same unit the session seeks in.
        MediaControllerCompat.getMediaController(this).getTransportControls().seekTo(bookmarkPosition);
    }

    /**
     * Refreshes the bookmark button and count from the stored list: with no bookmarks the outline
     * icon and an empty count show; with three, the gold icon and "3".
     */
    @Override
    public void bookmarkUpdated() {
        HUMNode hum = MediaHunterGatherer.getRealmMedia(mCurrentMediaID);

        if (hum.realmGet$bookmarks().isEmpty()) {
            bookmarksLauncher.setImageResource(R.drawable.ic_bookmark_outline_white);
            numberOfBookmarks.setText("");
        } else {
            bookmarksLauncher.setImageResource(R.drawable.ic_bookmark_gold_24_px);
            numberOfBookmarks.setText("" + hum.realmGet$bookmarks().size());
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_player);

        // Must run before any bound field such as the bookmark or favorite buttons is used.
        ButterKnife.bind(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }
        mBackgroundImage = findViewById(R.id.album_art);
        mPauseDrawable = ContextCompat.getDrawable(this, R.drawable.pause_white_24_px);
        mPlayDrawable = ContextCompat.getDrawable(this, R.drawable.play_arrow);
        mPlayPause = findViewById(R.id.play_pause_arrow);
        mSkipNext = findViewById(R.id.skip_to_next);
        mSkipPrev = findViewById(R.id.skip_to_previous);
        mStart = findViewById(R.id.current_audio_position);
        mEnd = findViewById(R.id.total_audio_length);
        mSeekbar = findViewById(R.id.seekbar);
        mTrackTitle = findViewById(R.id.track_title);
        mCollectionTitle = findViewById(R.id.collection_title);

        ImageButton dismiss = findViewById(R.id.dismiss_player_button);
        // Closing only finishes this screen; onStop disconnects the browser but sends no stop
        // command, so playback is left as it is.
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Log.i("clicker", "hiding view");
            }
        });

        mSkipNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaControllerCompat.getMediaController(MusicPlayerActivity.this)
                        .getTransportControls()
                        .skipToNext();
            }
        });

        mSkipPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaControllerCompat.getMediaController(MusicPlayerActivity.this)
                        .getTransportControls()
                        .skipToPrevious();
            }
        });
        //what happens when you click the play/pause button in the player
        mPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //called by pressing the Play/Pause Button
                // Before the browser connects there is no controller, and nothing to toggle.
                if (MediaControllerCompat.getMediaController(MusicPlayerActivity.this) == null) {return;}

                PlaybackStateCompat stateObj = MediaControllerCompat
                        .getMediaController(MusicPlayerActivity.this)
                        .getPlaybackState();

                if (stateObj != null) {
                    MediaControllerCompat.TransportControls controls = MediaControllerCompat
                            .getMediaController(MusicPlayerActivity.this)
                            .getTransportControls();

                    // Buffering is treated like playing, so a tap pauses; paused or stopped plays.
                    // Any other state ignores the tap. Seekbar updates are switched here at once,
                    // before the session's state callback arrives.
                    switch (stateObj.getState()) {
                        case PlaybackStateCompat.STATE_PLAYING:
                        case PlaybackStateCompat.STATE_BUFFERING:
                            controls.pause();
                            stopSeekbarUpdate();
                            break;

                        case PlaybackStateCompat.STATE_PAUSED:
                        case PlaybackStateCompat.STATE_STOPPED:
                            controls.play();
                            scheduleSeekbarUpdate();
                            break;

                        default:
                    }
                }
            }
        });

        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Fires for programmatic setProgress as well as drags, so the elapsed label
                // follows both; progress is in ms, so 95000 shows as 1:35.
                mStart.setText(DateUtils.formatElapsedTime(progress / 1000));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops periodic updates during a drag so the ticks do not pull the thumb back to
                // the playing position.
                stopSeekbarUpdate();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek is sent only when the finger lifts, not on each intermediate drag
                // position.
                MediaControllerCompat.getMediaController(MusicPlayerActivity.this)
                        .getTransportControls()
                        .seekTo(seekBar.getProgress());
                // Scheduling resumes even if playback is paused; once a paused state is reported,
                // updatePlaybackState stops the updates again.
                scheduleSeekbarUpdate();
            }
        });

        //instantiate the MediaBrowserCompat; this activity is a client of AudioPlayerService,
        //which provides the session token of its MediaSessionCompat
        mMediaBrowser = new MediaBrowserCompat(this, new ComponentName(this,
                AudioPlayerService.class), mConnectionCallback, null);

        //Navigation bar buttons
        BottomNavigationView navigationBar = findViewById(R.id.bottom_navigation);
        // Marks the player tab as the current one before the listener is attached.
        navigationBar.setSelectedItemId(R.id.nav_player);
        navigationBar.setOnNavigationItemSelectedListener(this::onNavigationItemSelected);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its inflation interceptors apply to this
        // activity's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    //Called once the MediaBrowser is connected to the service:
    //creates a controller for the service's session and links
    //this activity's UI to the player.
    private void connectToSession(MediaSessionCompat.Token token) throws RemoteException {
        // Builds a controller for the service's session; the method throws RemoteException when
        // that fails.
        MediaControllerCompat controller = new MediaControllerCompat(this, token);

        if (controller.getMetadata() == null) {
            // With no metadata the service has nothing loaded, so the screen closes instead of
            // showing empty controls.
            finish(); //if nothing is playing, finish
            return;
        }

        //if something loaded, update UI
        MediaControllerCompat.setMediaController(this, controller);
        controller.registerCallback(mCallback);
        PlaybackStateCompat state = controller.getPlaybackState();

        Log.w("The state", state.getPosition() + "");
        // Initial sync: the callback only reports later changes, so the current state and metadata
        // are applied by hand here.
        updatePlaybackState(state);

        MediaMetadataCompat metadata = controller.getMetadata();
        if (metadata != null) {
            //if metadata uses the updateMediaDescription
            //and updateDuration
            updateMediaDescription(metadata.getDescription());
            updateDuration(metadata);
        }
        updateProgress();
        if (state.getState() == PlaybackStateCompat.STATE_PLAYING ||
                state.getState() == PlaybackStateCompat.STATE_BUFFERING) {
            // For a playing state updatePlaybackState has already scheduled updates; scheduling
            // again is harmless because scheduleSeekbarUpdate cancels any earlier task first.
            scheduleSeekbarUpdate();
        }
    }

    private void scheduleSeekbarUpdate() {
        // Cancelling first keeps at most one repeating task alive, however often playing states
        // arrive.
        stopSeekbarUpdate();
        // After onDestroy shuts the executor down, a new schedule would be rejected, so it is
        // skipped.
        if (!mExecutorService.isShutdown()) {
            mScheduleFuture = mExecutorService.scheduleAtFixedRate(
                    new Runnable() {
                        @Override
                        public void run() {
                            mHandler.post(mUpdateProgressTask);
                        }
                    }, PROGRESS_UPDATE_INITIAL_INTERVAL,
                    PROGRESS_UPDATE_INTERNAL, TimeUnit.MILLISECONDS);
        }
    }

    private void stopSeekbarUpdate() {
        if (mScheduleFuture != null) {
            // Passing false lets a tick that is already running finish instead of interrupting it.
            mScheduleFuture.cancel(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mMediaBrowser != null) {
            // Connecting in onStart and disconnecting in onStop bind the session only while the
            // activity is visible.
            mMediaBrowser.connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mMediaBrowser != null) {
            mMediaBrowser.disconnect();
        }
        // Unregisters only when a controller was attached, which connectToSession does only after
        // finding metadata.
        if (getMediaController() != null) {
            MediaControllerCompat.getMediaController(this).unregisterCallback(mCallback);
        }
    }

    @Override
    boolean shouldClearActivityStack() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the repeating task before the executor shuts down, so no more progress posts
        // reach the handler.
        stopSeekbarUpdate();
        mExecutorService.shutdown();
    }

    /**
     * Shows the track's art in the background: the big cached image first, then the bitmap carried
     * in the description, and otherwise an asynchronous fetch. Without an icon URI the current
     * background is left unchanged.
     */
    private void fetchImageAsync(MediaDescriptionCompat description) {
        if (description.getIconUri() == null) {
            return;
        }
        String artUrl = description.getIconUri().toString();
        // Recording the URL before any fetch lets the callback tell whether the track changed
        // while it was loading.
        mCurrentArtUrl = artUrl;
        AlbumArtCache cache = AlbumArtCache.getInstance();
        Bitmap art = cache.getBigImage(artUrl);
        if (art == null) {
            art = description.getIconBitmap();
        }
        if (art != null) {
            //Cache hit!
            mBackgroundImage.setImageBitmap(art);
        } else {
            //load the new bitmap in the background so playback is smooth
            cache.fetch(artUrl, new AlbumArtCache.FetchListener() {
                @Override
                public void onFetched(String artUrl, Bitmap bitmap, Bitmap icon) {
                    // A fetch for an earlier track that finishes late is dropped instead of
                    // replacing the current art.
                    if (artUrl.equals(mCurrentArtUrl)) {
                        //if the URL is still the same image update
                        mBackgroundImage.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }

    /**
     * URL of the art most recently requested; compared in the fetch callback to discard stale
     * results.
     */
    private String mCurrentArtUrl;

    private void updateMediaDescription(MediaDescriptionCompat description) {
        if (description == null) {
            return;
        } else {
            Log.d("MusicPlayerActivity", "updateMediaDescription called ");
        }
        mTrackTitle.setText(description.getTitle());
        //cast as int because we used an int base id
        mCurrentMediaID = Integer.parseInt(description.getMediaId());

        DataController dataController = new DataController();
        dataController.settings().setNowPlaying(mCurrentMediaID);

        if (!MediaHunterGatherer.getRealmMedia(mCurrentMediaID).realmGet$copyrightInfo().contains("null")) {
            String copyright = "\u00a9 " + MediaHunterGatherer.getRealmMedia(mCurrentMediaID).realmGet$copyrightInfo();
            copyrightLabel.setText(copyright);
            copyrightLabel.setVisibility(View.VISIBLE);
        } else {
            copyrightLabel.setVisibility(View.GONE);
        }


        // Updated before bookmarkUpdated so the dialog and the badge refer to the same track.
        bookmarksDialog.updateCurrentMediaID(mCurrentMediaID);
        favoritesButton.setImageResource(MediaHunterGatherer.getRealmMedia(mCurrentMediaID).realmGet$favorite() ? R.drawable.gold_star_filled : R.drawable.unfilled_star_white);
        bookmarkUpdated();


        MediaMetadataCompat currentMedia = MediaHunterGatherer.getMedia(mCurrentMediaID);
        mCollectionTitle.setText(currentMedia.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        Log.w("updating", "Song description: " + description.getDescription() + " and " + description.getSubtitle());

        // Runs last, after the title and other labels are set, so the text shows even while the
        // art is still loading.
        fetchImageAsync(description);
    }

    private void updateDuration(MediaMetadataCompat metadata) {
        if (metadata == null) {
            return;
        }
        Log.d("MusicPlayerActivity", "updateDuration called ");
        // The seekbar max becomes the duration in milliseconds, so progress, seeks and bookmarks
        // share one unit. A 245000 ms track shows as 4:05; a missing duration reads as 0 and
        // leaves the max at 0.
        int duration = (int) metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        mSeekbar.setMax(duration);
        Log.e("MyDurationInUpdate!", Integer.toString(duration));
        mEnd.setText(DateUtils.formatElapsedTime(duration / 1000));
        Log.e("mEnds Text after!", mEnd.getText().toString());
    }

    private void updatePlaybackState(PlaybackStateCompat state) {
        if (state == null) {
            return;
        }
        mLastPlaybackState = state;

        SharedPreferences sharedPref = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Saves the raw state constant under PLAYBACK_STATE in the "settings" preferences.
        sharedPref.edit().putInt(GlobalConfigValues.PLAYBACK_STATE, state.getState()).apply();
        // Only playing and the paused, stopped or none group change the button image; buffering
        // just halts updates and keeps the current icon, and all other states change nothing.
        switch (state.getState()) {
            case PlaybackStateCompat.STATE_PLAYING:
                mPlayPause.setVisibility(View.VISIBLE);
                mPlayPause.setImageDrawable(mPauseDrawable);
                scheduleSeekbarUpdate();
                break;
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_PAUSED:
            case PlaybackStateCompat.STATE_STOPPED:
                mPlayPause.setVisibility(View.VISIBLE);
                mPlayPause.setImageDrawable(mPlayDrawable);
                stopSeekbarUpdate();
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                stopSeekbarUpdate();
                break;
            case PlaybackStateCompat.STATE_CONNECTING:
                break;
            case PlaybackStateCompat.STATE_ERROR:
                break;
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
                break;
            case PlaybackStateCompat.STATE_REWINDING:
                break;
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
                break;
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
                break;
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                break;
            default:
                break;
        }
    }

    /**
     * Estimates the position as last position plus elapsed time times speed. With position 10000,
     * an update 1500 ms ago and speed 1.0, that gives 11500. In other states mActivePosition and
     * the seekbar take the reported position as it is.
     */
    private void updateProgress() {
        // Before any state has arrived there is nothing to show, so the seekbar stays where it is.
        if (mLastPlaybackState == null) {
            Log.w("updateProgress", "The Last progress was null");
            return;
        }

        long currentPosition = mLastPlaybackState.getPosition();
        mActivePosition = currentPosition;
        // Non-moving states stop here, with the position exactly as the session reported it.
        mSeekbar.setProgress((int) mActivePosition);

        // (How long it's been since the last update) x (The playback speed)
        if (mLastPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING ||
                mLastPlaybackState.getState() == PlaybackStateCompat.STATE_FAST_FORWARDING ||
                mLastPlaybackState.getState() == PlaybackStateCompat.STATE_REWINDING) {
            // Adds the time since the session's last position update, scaled by speed; the cast of
            // elapsed time to int applies before the multiplication.
            mActivePosition = (long) (currentPosition + (int) (SystemClock.elapsedRealtime() - mLastPlaybackState.getLastPositionUpdateTime())
                    * mLastPlaybackState.getPlaybackSpeed());
            mSeekbar.setProgress((int) mActivePosition);

            //Positioning the add bookmark on the seek bar....
            float scale = this.getResources().getDisplayMetrics().density; //These are scaling of pixels depending on screen size
            // Width of the track the thumb can travel, excluding the seekbar's side padding.
            int pixel = mSeekbar.getWidth() - mSeekbar.getPaddingLeft() - mSeekbar.getPaddingRight();

            //safety catch for when the max is 0
            int chosenMax;
            if (mSeekbar.getMax() > 0) {
                chosenMax = mSeekbar.getMax();
            } else {
                // A max of 0, before any duration is known, would otherwise make the division
                // below fail.
                chosenMax = 1;
            }

            // Maps progress to pixels across the track; the long cast keeps pixel times progress
            // from overflowing int, since 1000 px times a one-hour track of 3600000 ms already
            // exceeds the int range. With 800 px, progress 30000 and max 120000, the result is
            // left padding plus 200.
            float width = mSeekbar.getPaddingLeft() + ((long) pixel * mSeekbar.getProgress() / chosenMax);

            // Moves the add-bookmark button to follow the thumb, shifted left by 14 dp converted
            // to pixels through the screen density; a duration of 0 applies the move instantly.
            addBookmarkButton.animate().x(width - (14 * scale)).setDuration(0);
        }
    }
}
