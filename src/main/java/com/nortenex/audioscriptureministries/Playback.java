package com.nortenex.audioscriptureministries;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.nortenex.audioscriptureministries.models.HUMNode;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Manage the interactions among the container service, the queues and
 * the actual media playback. Playback is a simple wrapper that encapsulates the
 * MediaPlayer and makes it easier to deal with audio focus.
 */
public class Playback implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    private static final String TAG = Playback.class.getSimpleName();

    /**
     * These are static mirrors that can be read without an instance. Every state change in this
     * class writes both mState and CurrentState.
     */
    public static Integer CurrentMediaId = 0;
    public static int CurrentState = 0;
    public static List<HUMNode> CurrentPlayQueue = new ArrayList<>();

    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;
    private static final int AUDIO_FOCUSED = 2;
    /**
     * Ducked volume is 0.2, which is 20% of full.
     */
    private static final float VOLUME_DUCK = 0.2f;
    private static final float VOLUME_NORMAL = 1.0f;

    /**
     * The player is static, so it is shared by every Playback instance. relaxResources(true) sets
     * it back to null.
     */
    private static MediaPlayer mMediaPlayer; // the Android media player class we use

    /**
     * The ID of the media currently loaded
     */
    private volatile Integer mCurrentMediaId;

    private HUMNode curItem;
    private MediaBrowserCompat mMediaBrowser;
    private volatile int mCurrentPosition;

    /**
     * Indicates whether we should start playing immediately after we gain audio
     * focus.
     */
    private boolean mPlayOnFocusGain;

    private Callback mCallback;

    /**
     * The Handler binds to the looper of the thread that constructs Playback. The progress task
     * runs there, which matters because Realm objects are confined to their thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * While playing, this saves the player position in milliseconds on the current Realm item.
     * Realm does not allow nested transactions, so the write joins a transaction that is already
     * open instead of starting one.
     */
    private final Runnable mUpdateProgressTask = new Runnable() {
        @Override
        public void run() {
            if (mState == PlaybackState.STATE_PLAYING) {
                curItem = MediaHunterGatherer.getRealmMedia(mCurrentMediaId);
                if (curItem != null) {
                    Realm innerRealm = curItem.getRealm();
                    if (!innerRealm.isInTransaction()) {
                        innerRealm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(@NonNull Realm realm) {
                                curItem.setProgress((long) mMediaPlayer.getCurrentPosition());
                            }
                        });
                    } else {
                        curItem.setProgress((long) mMediaPlayer.getCurrentPosition());
                    }
                }
            }
        }
    };

    private int mState = PlaybackState.STATE_NONE;
    private int mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;

    private final AudioManager mAudioManager;
    private final WifiManager.WifiLock mWifiLock;
    private final AudioPlayerService mAudioService;
    private final ScheduledExecutorService mExecutorService =
            Executors.newSingleThreadScheduledExecutor();

    public Playback(@NonNull AudioPlayerService service, @NonNull MediaHunterGatherer musicProvider) {
        Context context = service.getApplicationContext();
        this.mAudioService = service;
        this.mAudioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        // The lock is acquired in playImplementation and released in stop and relaxResources.
        this.mWifiLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "sample_lock");
        Log.w(TAG, "Playback was recreated!");
        // This posts the progress task after 100 ms and then every 1000 ms, so progress is saved
        // about once a second, until release shuts the executor down.
        if(!mExecutorService.isShutdown()) {
            mExecutorService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    mHandler.post(mUpdateProgressTask);
                }
            },100L, 1000L, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Ends the progress schedule. The service calls it when it is destroyed.
     */
    public void release() {
        mExecutorService.shutdown();
    }

    public boolean isConnected() {
        return true;
    }

    /**
     * The callback is told about STOPPED before anything is released. The position is captured
     * while the player still exists; after release, getCurrentStreamPosition returns that saved
     * value.
     */
    public void stop() {
        mState = PlaybackState.STATE_STOPPED;
        CurrentState = PlaybackState.STATE_STOPPED;
        if (mCallback != null) {
            mCallback.onPlaybackStatusChanged(PlaybackState.STATE_STOPPED);
        }
        mCurrentPosition = getCurrentStreamPosition();
        // Give up Audio focus
        giveUpAudioFocus();

        // relax all resources
        relaxResources(true);

        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    public int getState() {
        return mState;
    }

    public boolean isPlaying() {
        // A pending resume on focus gain counts as playing.
        return mPlayOnFocusGain || (mMediaPlayer != null && mMediaPlayer.isPlaying());
    }

    public int getCurrentStreamPosition() {
        return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : mCurrentPosition;
    }

    /**
     * mPlayOnFocusGain is set before focus is requested. If focus is denied, this returns and the
     * flag stays true.
     */
    public void play(MediaSessionCompat.QueueItem item) {
        mPlayOnFocusGain = true;
        tryToGetAudioFocus();
        if (mAudioFocus != AUDIO_FOCUSED) {
            return;
        }
        String mediaId = item.getDescription().getMediaId();

        int currentID = Integer.parseInt(mediaId);
        boolean mediaHasChanged = !Objects.equals(currentID, mCurrentMediaId);
        HUMNode track = MediaHunterGatherer.getRealmMedia(currentID);

        //Determine if the incoming media is the same as the current media that exists
        if (mediaHasChanged) {
            Log.w(TAG, "The media has changed!");
            // getRealmMedia must return a track for this id. The stored progress must fit in an
            // int, at most about 24.8 days in ms, or toIntExact throws ArithmeticException.
            mCurrentPosition = Math.toIntExact(track.getProgress());
            mCurrentMediaId = currentID;
            CurrentMediaId = currentID;
        }

        //This scans the current playback state to determine what to do next
        if (mState == PlaybackState.STATE_PAUSED && !mediaHasChanged && mMediaPlayer != null) {
            configMediaPlayerState();
        } else {
            mState = PlaybackState.STATE_STOPPED;
            CurrentState = PlaybackState.STATE_STOPPED;
            relaxResources(false);

            MediaHunterGatherer.getMedia(currentID);
            if (track.isDownloaded()) {
                playImplementation(track);

            } else {
                track.downloadTrack(new CommunicationManager.DownloadCompletion() {
                    @Override
                    public void onDownloadComplete() {
                        playImplementation(track);
                    }
                });
            }
        }
    }

    // A last minute check
    private boolean fileExists(HUMNode currentItem) {
        Context mContext = CustomFontApplication.getAppContext();
        File directory = mContext.getExternalFilesDir(null);
        File[] files = directory.listFiles();
        boolean fileExists = false;

        if (files != null) {
            for (File file : files) {
                if (!file.isDirectory()) {
                    if (currentItem.downloadFileName().equalsIgnoreCase(file.getName())) {
                        fileExists = true;
                        break;
                    }
                }
            }
        }
        return fileExists;
    }

    /**
     * State stays BUFFERING until onPrepared calls configMediaPlayerState. Example: stored
     * progress 30000 means prepare, then seekTo(30000), then onSeekComplete starts playback at 30
     * s.
     */
    private void playImplementation(HUMNode track) {
        Context mContext = CustomFontApplication.getAppContext();
        String source = new File(mContext.getExternalFilesDir(null),
                track.downloadFileName()).getAbsoluteFile().toString();
        try {
            createMediaPlayerIfNeeded();
            mState = PlaybackState.STATE_BUFFERING;
            CurrentState = PlaybackState.STATE_BUFFERING;
            // After reset the player is idle, where setDataSource is allowed. Stream type and
            // source must both be set before prepareAsync.
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(source);

            // Starts preparing the media player in the background. When it's done, it will call
            // our OnPreparedListener (that is, the onPrepared() method on this class, since we set
            // the listener to 'this').
            //
            // Until the media player is prepared, we *cannot* call start() on it!
            mMediaPlayer.prepareAsync();

            // Hold a Wifi lock while the track is playing.
            mWifiLock.acquire();

            if (mCallback != null) {
                mCallback.onPlaybackStatusChanged(mState);
            }

        } catch (IOException ex) {
            Log.e(TAG, "Exception playing song", ex);
            if (mCallback != null) {
                mCallback.onError(ex.getMessage());
            }
        }
    }

    /**
     * This requires a non-null player.
     */
    public void catchup() {
        mCurrentPosition = mMediaPlayer.getCurrentPosition();
        mMediaPlayer.isPlaying();
        Log.w("Catchup", "We just called catchup!");
    }

    /**
     * State becomes PAUSED even when nothing was playing. The player is kept so that play() can
     * resume the same media.
     */
    public void pause() {
        if (mState == PlaybackState.STATE_PLAYING) {
            // Pause media player and cancel the 'foreground service' state.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mCurrentPosition = mMediaPlayer.getCurrentPosition();
            }
            // while paused, retain the MediaPlayer
            relaxResources(false);
        } else if (mState == PlaybackState.STATE_BUFFERING) {
            // A pause while the track is preparing also cancels the start that onPrepared makes.
            mPlayOnFocusGain = false;
        }
        mState = PlaybackState.STATE_PAUSED;
        CurrentState = PlaybackState.STATE_PAUSED;
        if (mCallback != null) {
            mCallback.onPlaybackStatusChanged(PlaybackState.STATE_PAUSED);
        }
    }

    public void seekTo(int pos) {
        Log.d(TAG, "seekTo called with " + pos);

        if (mMediaPlayer == null) {
            // If we do not have a current media player, simply update the current position
            mCurrentPosition = pos;
        } else {
            // BUFFERING is set only while playing, so onSeekComplete restarts playback. A paused
            // player stays paused after the seek.
            if (mMediaPlayer.isPlaying()) {
                mState = PlaybackState.STATE_BUFFERING;
                CurrentState = PlaybackState.STATE_BUFFERING;
            }
            mMediaPlayer.seekTo(pos);

            // Set the state (to the same state we were in before seeking) and issue an update to
            // the UI
            if (mCallback != null) {
                mCallback.onPlaybackStatusChanged(mState);
            }
        }
    }

    public void skipToNext() {
    }

    public void skipToPrevious() {
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    /**
     * Try to get the system audio focus.
     */
    private void tryToGetAudioFocus() {
        Log.d(TAG, "tryToGetAudioFocus");
        // Any result other than granted counts as no focus.
        int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        mAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ?
                AUDIO_FOCUSED : AUDIO_NO_FOCUS_NO_DUCK;
    }

    /**
     * Give up the audio focus.
     */
    private void giveUpAudioFocus() {
        Log.d(TAG, "giveUpAudioFocus");
        // The focus level resets only if abandoning succeeds.
        if (mAudioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocus = AUDIO_NO_FOCUS_NO_DUCK;
        }
    }

    /**
     * Reconfigures MediaPlayer according to audio focus settings and starts/restarts it. This
     * method starts/restarts the MediaPlayer respecting the current audio focus state. So if
     * we have focus, it will play normally; if we don't have focus, it will either leave the
     * MediaPlayer paused or set it to a low volume, depending on what is allowed by the
     * current focus settings. This method assumes mMediaPlayer != null, so if you are calling it,
     * you have to do so from a context where you are sure this is the case.
     */
    private void configMediaPlayerState() {
        Log.d(TAG, "configMediaPlayerState. mAudioFocus=" + mAudioFocus);
        if (mAudioFocus == AUDIO_NO_FOCUS_NO_DUCK) {
            if (mState == PlaybackState.STATE_PLAYING) {
                // If we don't have audio focus and can't duck, pause playback.
                pause();
            }
        } else { // we have audio focus:
            if (mAudioFocus == AUDIO_NO_FOCUS_CAN_DUCK) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.setVolume(VOLUME_DUCK, VOLUME_DUCK); // we'll be relatively quiet
                }
            } else {
                if (mMediaPlayer != null) {
                    mMediaPlayer.setVolume(VOLUME_NORMAL, VOLUME_NORMAL); // we can be loud again
                }
            }
            // If we were playing when we lost focus, we need to resume playing. With no player yet
            // (the track is still downloading), the flag is kept for onPrepared.
            if (mPlayOnFocusGain && mMediaPlayer != null) {
                if (!mMediaPlayer.isPlaying()) {
                    Log.d(TAG, "configMediaPlayerState startMediaPlayer. seeking to " +
                            mCurrentPosition);
                    if (mCurrentPosition == mMediaPlayer.getCurrentPosition()) {
                        mMediaPlayer.start();
                        mState = PlaybackState.STATE_PLAYING;
                        CurrentState = PlaybackState.STATE_PLAYING;
                    } else {
                        mMediaPlayer.seekTo(mCurrentPosition);
                        mState = PlaybackState.STATE_BUFFERING;
                        CurrentState = PlaybackState.STATE_BUFFERING;
                    }
                }
                // The flag is cleared even when nothing was started, so a later focus gain will
                // not restart playback.
                mPlayOnFocusGain = false;
            }
        }
        if (mCallback != null) {
            mCallback.onPlaybackStatusChanged(mState);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "onAudioFocusChange. focusChange=" + focusChange);
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // We have gained focus:
            mAudioFocus = AUDIO_FOCUSED;

        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // We have lost focus. If we can duck (low playback volume), we can keep playing.
            // Otherwise, we need to pause the playback.
            boolean canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
            mAudioFocus = canDuck ? AUDIO_NO_FOCUS_CAN_DUCK : AUDIO_NO_FOCUS_NO_DUCK;

            // If we are playing, we need to reset media player by calling configMediaPlayerState
            // with mAudioFocus properly set.
            if (mState == PlaybackState.STATE_PLAYING && !canDuck) {
                // If we don't have audio focus and can't duck, we save the information that
                // we were playing, so that we can resume playback once we get the focus back.
                mPlayOnFocusGain = true;
            }
        } else {
            // Unsupported changes still fall through to configMediaPlayerState.
            Log.e(TAG, "onAudioFocusChange: Ignoring unsupported focusChange: " + focusChange);
        }
        configMediaPlayerState();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.d(TAG, "onSeekComplete from MediaPlayer:" + mp.getCurrentPosition());
        mCurrentPosition = mp.getCurrentPosition();
        // Playback starts only after a seek made while BUFFERING, from seekTo during playback or
        // from a resume in configMediaPlayerState.
        if (mState == PlaybackState.STATE_BUFFERING) {
            mMediaPlayer.start();
            mState = PlaybackState.STATE_PLAYING;
            CurrentState = PlaybackState.STATE_PLAYING;
        }
        if (mCallback != null) {
            mCallback.onPlaybackStatusChanged(mState);
            CurrentState = mState;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion from MediaPlayer");
        // The media player finished playing the current song, so we notify the callback.
        if (mCallback != null) {
            mCallback.onCompletion();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared from MediaPlayer");
        // The media player is done preparing. That means we can start playing if we
        // have audio focus.
        configMediaPlayerState();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "Media player error: what=" + what + ", extra=" + extra);
        if (mCallback != null) {
            mCallback.onError("MediaPlayer error " + what + " (" + extra + ")");
        }
        Context mContext = CustomFontApplication.getAppContext();
        String errorMessage = mContext.getString(R.string.audio_retrieve_error_message);
        Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();

        // Returning true keeps MediaPlayer from also calling onCompletion after this error.
        return true; // true indicates we handled the error
    }

    /**
     * Makes sure the media player exists and has been reset. This will create the media player
     * if needed, or reset the existing media player if one already exists.
     */
    private void createMediaPlayerIfNeeded() {
        Log.d(TAG, "createMediaPlayerIfNeeded. needed? " + (mMediaPlayer == null));
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();

            // Make sure the media player will acquire a wake-lock while playing. If we don't do
            // that, the CPU might go to sleep while the song is playing, causing playback to stop.
            //
            // Remember that to use this, we have to declare the android.permission.WAKE_LOCK
            // permission in AndroidManifest.xml.
            mMediaPlayer.setWakeMode(mAudioService.getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);

            // we want the media player to notify us when it's ready preparing, and when it's done
            // playing:
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnSeekCompleteListener(this);
        } else {
            mMediaPlayer.reset();
        }
    }

    /**
     * Releases resources used by the service for playback. This includes the "foreground service"
     * status, the Wifi lock and possibly the MediaPlayer.
     *
     * @param releaseMediaPlayer Indicates whether the Media Player should also be released or not
     */
    private void relaxResources(boolean releaseMediaPlayer) {
        Log.d(TAG, "relaxResources. releaseMediaPlayer=" + releaseMediaPlayer);
        // stop being a foreground service
        mAudioService.stopForeground(true);

        // stop and release the Media Player, if it's available
        if (releaseMediaPlayer && mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // we can also release the Wifi lock, if we're holding it
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    interface Callback {
        /**
         * On current music completed.
         */
        void onCompletion();

        /**
         * on Playback status changed Implementations can use this callback to update
         * playback state on the media sessions.
         */
        void onPlaybackStatusChanged(int state);

        /**
         * @param error to be added to the PlaybackState
         */
        void onError(String error);
    }
}
