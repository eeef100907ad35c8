/*
 * Publishes a browse tree of HUMNode items to clients from this app's own package, turns
 * media-session transport commands into calls on a Playback instance, and mirrors Playback's state
 * into the media session, a notification and the service's foreground status. Browsing runs from
 * onGetRoot through onLoadChildren to loadChildrenImpl. Playing runs from MediaSessionCallback
 * through handlePlayRequest and updateMetadata to Playback.play, and Playback's callback feeds
 * updatePlaybackState. mCurrentMedia, mServiceStarted and mDelayedStopHandler are shared by all of
 * these paths. A language-change broadcast can stop playback and always rebuilds the catalog and
 * announces the rebuild.
 */
package com.nortenex.audioscriptureministries;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.nortenex.audioscriptureministries.helpers.HumSettingsHelper;
import com.nortenex.audioscriptureministries.models.HUMNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_ID;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE;

public class AudioPlayerService extends MediaBrowserServiceCompat {


    /**
     * Plays the audio; its status changes and errors come back through the callback set in
     * onCreate and are republished by updatePlaybackState.
     */
    private Playback mPlayback;
    private MediaSessionCompat mSession;
    /**
     * Catalog source, used both through this instance and through its static getMedia and
     * getRealmMedia lookups by integer id.
     */
    private MediaHunterGatherer mMediaHunterGatherer;
    /**
     * Set when handlePlayRequest calls startService and cleared after stopSelf, so the service is
     * started at most once per playing stretch.
     */
    private boolean mServiceStarted;
    private NotificationManagerCompat mNotificationManager;
    private AudioBecomingNoisyReceiver mAudioBecomingNoisyReceiver;
    private AlbumArtCache.FetchListener fetchArtworkListner;
    /**
     * Item being played or last chosen, or null when nothing is selected; its media id string is
     * parsed with Integer.parseInt everywhere it is read, so ids must be numeric.
     */
    private MediaSessionCompat.QueueItem mCurrentMedia;
    private HUMNode currentMedia;
    private static final String TAG = "AudioPlayerService";
    /**
     * After a pause, the service stops itself if playback has not resumed within these 30 seconds.
     */
    private static final long STOP_DELAY = TimeUnit.SECONDS.toMillis(30);
    /**
     * Message code posted to mDelayedStopHandler; handleMessage ignores any other code.
     */
    private static final int STOP_CMD = 0x7c48;
    private static final int REQUEST_CODE = 99;
    /**
     * One id for notify, cancel and startForeground, so each call replaces or removes the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 412;


    @Override
    public void onCreate() {
        super.onCreate();

        mMediaHunterGatherer = new MediaHunterGatherer(getApplicationContext());

        // The token handed to the browser base class lets connecting MediaBrowser clients build a
        // controller for this session.
        mSession = new MediaSessionCompat(this, TAG);
        setSessionToken(mSession.getSessionToken());
        mSession.setCallback(new MediaSessionCallback());
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mPlayback = new Playback(this, mMediaHunterGatherer);

        // Status changes and errors republish the session state; completion marks the item played
        // and advances.
        mPlayback.setCallback(new Playback.Callback() {
            @Override
            public void onPlaybackStatusChanged(int state) {
                AudioPlayerService.this.updatePlaybackState(null);
            }

            @Override
            public void onCompletion() {
                Log.wtf("OnCompletion", "How many times is this getting called");
                // Skipping goes through the session controller, so
                // MediaSessionCallback.onSkipToNext picks the next track or stops when there is
                // none.
                MediaHunterGatherer.getRealmMedia(Integer.parseInt(mCurrentMedia.getDescription().getMediaId())).setPlayed(true);
                MediaControllerCompat.TransportControls controls = mSession.getController().getTransportControls();
                controls.skipToNext();
            }


            @Override
            public void onError(String error) {
                AudioPlayerService.this.updatePlaybackState(error);
            }
        });

        Context context = getApplicationContext();

        // If the current item's language is no longer active, or its record is gone, playback
        // stops, metadata is cleared and the service stops; either way the catalog is rebuilt and
        // "DataHasRebuiltToReflectLanguageChange" is sent, which BaseScreenFragment answers by
        // subscribing again.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (mCurrentMedia != null) {
                    HUMNode currentMedia = MediaHunterGatherer.getRealmMedia(Integer.parseInt(mCurrentMedia.getDescription().getMediaId()));
                    if (currentMedia != null) {
                        if (!HumSettingsHelper.checkIfLanguageIsActive(currentMedia.realmGet$language())) {
                            Log.w("LanguageChange", "We are Stopping after checking language");
                            // Cleared before handleStopRequest so the updatePlaybackState call
                            // inside it skips the neighbour lookup for this item.
                            mCurrentMedia = null;

                            handleStopRequest();

                            mSession.setMetadata(null);
                            stopSelf();
                            mServiceStarted = false;
                        }
                    } else {
                        // With mCurrentMedia still set, updatePlaybackState would call
                        // getPreviousTrack on the null record, so it is cleared first here as
                        // well.
                        mCurrentMedia = null;

                        handleStopRequest();

                        mSession.setMetadata(null);
                        stopSelf();
                        mServiceStarted = false;
                    }
                }
                mMediaHunterGatherer.rebuildDataForAlteredLanguages();
                getApplicationContext().sendBroadcast(new Intent("DataHasRebuiltToReflectLanguageChange"));
            }
        };
        registerReceiver(receiver, new IntentFilter("LanguagesWeWantChanged"));


        Intent intent = new Intent(context, MusicPlayerActivity.class);
        // Lets session UI such as the notification open MusicPlayerActivity; FLAG_UPDATE_CURRENT
        // reuses an existing PendingIntent with this request code and replaces its extras.
        PendingIntent pi = PendingIntent.getActivity(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mSession.setSessionActivity(pi);
        mNotificationManager = NotificationManagerCompat.from(this);
        mAudioBecomingNoisyReceiver = new AudioBecomingNoisyReceiver(this);

        // Publishes a first state before any client connects; with no current item only play and
        // play-from-id are offered.
        updatePlaybackState(null);

        Log.w("AudioPlayerService", "AudioPlayerService was created!");
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // Media-button start intents are dispatched into the session so they reach
        // MediaSessionCallback.
        MediaButtonReceiver.handleIntent(mSession, startIntent);
        return super.onStartCommand(startIntent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        handleStopRequest();
        // handleStopRequest has just posted STOP_CMD; clearing the queue afterwards keeps that
        // message from running after the session and player are released.
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mSession.release();
        mPlayback.release();

        unregisterReceiver(receiver);

    }

    private BroadcastReceiver receiver;

    /**
     * Only this app's own package gets the root "-1000"; any other caller still connects but gets
     * "-9", which loadChildrenImpl answers with an empty list.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        if (!clientPackageName.equals(getPackageName())) {
            Log.e("OnGetRoot", "Being denied");
            return new BrowserRoot(Integer.toString(-9), null);
        } else {
            Log.i("OnGetRoot", "Root is ok");
            return new BrowserRoot(Integer.toString(-1000), null);
        }
    }


    /**
     * Parent ids are integers: -9 gives no items, -1000 gives the live base-screen entries, and
     * any other id is taken as a node whose children are listed. The result is sent before the
     * method returns.
     */
    private void loadChildrenImpl(final Integer parentMediaId, final
    Result<List<MediaItem>> result) {

        List<MediaItem> mediaItems = new ArrayList<MediaItem>();

        switch (parentMediaId) {
            case -9:
                break;

            case -1000:
                List<HUMNode> currentList = mMediaHunterGatherer.getBaseScreenMedia();
                for (HUMNode media : currentList) {
                    if (media.realmGet$live()) {
                        MediaMetadataCompat metaData = media.getMediaMetadata();
                        Log.i("ChildrenImpl", metaData.getString(METADATA_KEY_TITLE) + metaData.getString(METADATA_KEY_MEDIA_ID));
                        // An item is browsable only when its "IsACollectionWithChildren" value is
                        // 1; any other value, including an absent key, which getLong reads as 0,
                        // makes it playable.
                        mediaItems.add(new MediaItem(metaData.getDescription(), metaData.getLong("IsACollectionWithChildren") == 1 ? MediaItem.FLAG_BROWSABLE: MediaItem.FLAG_PLAYABLE));
                    }
                }
                break;

            default:
                // Child lists come from DataController and, unlike the base screen, are not
                // filtered by the live flag.
                HUMNode humNode = new DataController().humNode(parentMediaId);
                for (HUMNode media : humNode.getChildren()) {

                    mediaItems.add(new MediaItem(media.getMediaMetadata().getDescription(), media.getIsACollection() ? MediaItem.FLAG_BROWSABLE : MediaItem.FLAG_PLAYABLE));

                }

        }
        result.sendResult(mediaItems);
    }


    @Override
    public void onLoadChildren(@NonNull final String parentMediaId, @NonNull final Result<List<MediaItem>> result) {

        Log.w(TAG, "OnLoadChildren: parentMediaId=" + parentMediaId);
        // A non-numeric parent id makes parseInt throw a NumberFormatException here.
        final Integer parentMediaIdentifier = Integer.parseInt(parentMediaId);


        if (!mMediaHunterGatherer.isInitialized()) {
            // Detaching lets the result be sent later from the catalog callback instead of when
            // this method returns.
            result.detach();

            mMediaHunterGatherer.getTheWordOfTheLord(new MediaHunterGatherer.Callback() {
                @Override
                public void onMusicCatalogReady(boolean success) {
                    if (success) {
                        loadChildrenImpl(parentMediaIdentifier, result);
                    } else {
                        // On a failed catalog load the session shows an error state with "No
                        // metadata", and the client gets an empty list.
                        updatePlaybackState("No metadata");
                        result.sendResult(Collections.<MediaItem>emptyList());
                    }
                }
            });

        } else {
            loadChildrenImpl(parentMediaIdentifier, result);
        }
    }


    /**
     * Maps transport commands from controllers, the notification and media buttons onto the
     * handle*Request methods and Playback.
     */
    private final class MediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {


            // An id without metadata returns null here, and the request is dropped without
            // changing the current item.
            MediaMetadataCompat mediaMetadata = MediaHunterGatherer.getMedia(Integer.parseInt(mediaId));
            if (mediaMetadata != null) {
                // The queue id is the metadata's hashCode; updatePlaybackState publishes it as the
                // active queue item.
                mCurrentMedia = new MediaSessionCompat.QueueItem(mediaMetadata.getDescription(), mediaMetadata.hashCode());
                //This is where we would log an action
                Log.w("Answers Logged", "A user action was logged");
                handlePlayRequest();
            }
        }


        @Override
        public void onCustomAction(@NonNull String action, Bundle extras) {
            // Each custom action, whatever its name or extras, runs Playback.catchup and
            // republishes the state.
            mPlayback.catchup();
            updatePlaybackState(null);

        }

        @Override
        public void onPlay() {


            Log.d(TAG, "play");

            if (mCurrentMedia != null) {
                handlePlayRequest();
            }
        }

        @Override
        public void onSeekTo(long position) {
            Log.d(TAG, "onSeekTo:" + position);
            // The position is cast from long to int before seeking.
            mPlayback.seekTo((int) position);
        }

        @Override
        public void onSkipToNext() {
            // Neighbours come from the HUMNode ordering; at the end of the list playback stops
            // instead of wrapping.
            HUMNode current = MediaHunterGatherer.getRealmMedia(Integer.parseInt(mCurrentMedia.getDescription().getMediaId()));
            HUMNode next = current.getNextTrack();
            if (next != null) {
                this.onPlayFromMediaId(next.realmGet$identifier().toString(), null);
            } else { handleStopRequest(); }
        }

        @Override
        public void onSkipToPrevious() {
            HUMNode current = MediaHunterGatherer.getRealmMedia(Integer.parseInt(mCurrentMedia.getDescription().getMediaId()));
            HUMNode prev = current.getPreviousTrack();
            if (prev != null) {
                this.onPlayFromMediaId(prev.realmGet$identifier().toString(), null);
            } else { handleStopRequest(); }
        }

        @Override
        public void onPause() {
            Log.d(TAG, "pause. current state=" + mPlayback.getState());
            handlePauseRequest();
        }

        @Override
        public void onStop() {
            Log.d(TAG, "stop. current state=" + mPlayback.getState());
            handleStopRequest();
        }

    }

    private void handlePlayRequest() {
        Log.d(TAG, "handlePlayRequest: mState=" + mPlayback.getState());

        // Also guards direct calls such as the one from onPlay, so a missing selection does
        // nothing.
        if (mCurrentMedia == null) { return; }

        // Cancels a delayed stop left by an earlier pause, which would otherwise stop the service
        // mid-play.
        mDelayedStopHandler.removeCallbacksAndMessages(null);

        if (!mServiceStarted) {
            Log.v(TAG, "Starting service");
            // This service needs to keep running even after the calling MediaBrowser
            // is disconnected. Call startService(Intent) and then stopSelf(..) when we no longer
            // need to play media.
            startService(new Intent(getApplicationContext(), AudioPlayerService.class));
            mServiceStarted = true;
        }
        if (!mSession.isActive()) {
            mSession.setActive(true);
        }

        // Metadata is set before play starts, so controllers see the new item by the time Playback
        // reports its state change.
        updateMetadata();

        mPlayback.play(mCurrentMedia);


    }

    private void handlePauseRequest() {
        Log.d(TAG, "handlePauseRequest: mState=" + mPlayback.getState());
        mPlayback.pause();
        // reset the delayed stop handler, so after STOP_DELAY it will be executed again,
        // potentially stopping the service.
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mDelayedStopHandler.sendEmptyMessageDelayed(STOP_CMD, STOP_DELAY);
    }

    private void handleStopRequest() {


        Log.d(TAG, "handleStopRequest: mState=" + mPlayback.getState());
        mPlayback.stop();
        // reset the delayed stop handler and send the stop command right away,
        // potentially stopping the service.
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        // Posted rather than run inline, so stopSelf happens on the next handler turn and only if
        // Playback then reports it is not playing.
        mDelayedStopHandler.sendEmptyMessage(STOP_CMD);

        updatePlaybackState(null);


    }

    /**
     * Created without a Looper, so it runs on the thread that builds the service. Because the stop
     * is skipped while playing, a pause followed by a resume inside the delay keeps the service
     * alive. Returning false only lets the Handler's own empty handleMessage run too.
     */
    private final Handler mDelayedStopHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null && msg.what == STOP_CMD && !mPlayback.isPlaying()) {
                Log.d(TAG, "Stopping service");
                stopSelf();
                mServiceStarted = false;
            }
            return false;
        }
    });

    private void updateMetadata() {
        // Reads the catalog's metadata for the current id rather than the queue item's
        // description.
        MediaMetadataCompat meta = MediaHunterGatherer.getMedia(Integer.parseInt(mCurrentMedia.getDescription().getMediaId()));
        final Integer trackId = Integer.parseInt(meta.getString(METADATA_KEY_MEDIA_ID));
        mSession.setMetadata(meta);
        // Artwork is fetched only when there is an icon URI but no bitmap; the notification posted
        // here shows the item without art until the fetch listener posts again.
        if (meta.getDescription().getIconBitmap() == null && meta.getDescription().getIconUri() != null) {
            fetchArtwork(trackId, meta.getDescription().getIconUri());
            postNotification();
        }

    }


    /**
     * The listener keeps trackId, so a late fetch still stores art for its own track. Example: art
     * for 12 is requested, the user moves to 13, onFetched compares 12 with 13, saves the art with
     * updateMusic but leaves the session and notification alone.
     */
    private void fetchArtwork(final Integer trackId, final Uri uri) {
        fetchArtworkListner = new AlbumArtCache.FetchListener() {
            @Override
            public void onFetched(String artUrl, Bitmap bitmap, Bitmap icon) {
                // Current item read when the art arrives; if it is null, currentMetadataId is null
                // and equals returns false.
                MediaSessionCompat.QueueItem current = mCurrentMedia;

                MediaMetadataCompat meta = MediaHunterGatherer.getMedia(trackId);

                MediaMetadataCompat newMetaData = new MediaMetadataCompat.Builder(meta)
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, icon)
                        .build();

                mMediaHunterGatherer.updateMusic(trackId, newMetaData);
                Integer currentMetadataId = current == null ? null : Integer.parseInt(current.getDescription().getMediaId());
                if (trackId.equals(currentMetadataId)) {
                    mSession.setMetadata(newMetaData);
                    postNotification();
                }

                }
        };

        AlbumArtCache.getInstance().fetch(uri.toString(), fetchArtworkListner);
    }

    /**
     * Builds the state controllers see. Play and play-from-id are always offered, pause only while
     * playing, and skip previous or next only when the current node has that neighbour; a non-null
     * error overrides the state with STATE_ERROR.
     */
    private void updatePlaybackState(String error) {


        Log.d(TAG, "updatePlaybackState, playback state=" + mPlayback.getState());

        long position = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;

        // The position stays PLAYBACK_POSITION_UNKNOWN unless Playback reports a connection.
        if (mPlayback != null && mPlayback.isConnected()) {
            position = mPlayback.getCurrentStreamPosition();
            Log.wtf("UpdatePlaybackState", "The position: " + position);

        }

        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY;

        if (mPlayback != null && mPlayback.isPlaying()) {
            actions |= PlaybackStateCompat.ACTION_PAUSE;
        }

        if (mCurrentMedia != null) {

            Log.w("HocusPocusID!", mCurrentMedia.getDescription().getMediaId());

            HUMNode current = MediaHunterGatherer.getRealmMedia(Integer.parseInt(mCurrentMedia.getDescription().getMediaId()));

            HUMNode prev = current.getPreviousTrack();
            HUMNode next = current.getNextTrack();


            if (prev != null) {
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
            }


            if (next != null) {
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
            }

        }
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(actions);

        int state = mPlayback.getState();

        if (error != null) {
            stateBuilder.setErrorMessage(error);
            state = PlaybackStateCompat.STATE_ERROR;
        }

        // A speed of 1.0 with an elapsedRealtime timestamp lets controllers extrapolate the
        // position while playing.
        stateBuilder.setState(state, position, 1.0f, SystemClock.elapsedRealtime());


        if (mCurrentMedia != null) {
            // Matches the queue id set from the metadata hashCode in onPlayFromMediaId.
            stateBuilder.setActiveQueueItemId(mCurrentMedia.getQueueId());
        }

        mSession.setPlaybackState(stateBuilder.build());

        // Playing posts the notification, goes to the foreground and listens for noisy audio.
        // Paused keeps the notification, and any other state cancels it; neither keeps foreground
        // status.
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            Notification notification = postNotification();
            startForeground(NOTIFICATION_ID, notification);
            mAudioBecomingNoisyReceiver.register();
        } else {

            if (state == PlaybackStateCompat.STATE_PAUSED) {
                postNotification();
            } else {
                mNotificationManager.cancel(NOTIFICATION_ID);
            }
            // With false the notification stays visible, so a paused item can still be resumed
            // from it; in other states it was cancelled just above.
            stopForeground(false);
            mAudioBecomingNoisyReceiver.unregister();

        }


    }

    /**
     * Returns null and posts nothing when the helper builds no notification; otherwise it replaces
     * the earlier one with this id.
     */
    private Notification postNotification() {
        Notification notification = MediaNotificationHelper.createNotification(this, mSession);
        if (notification == null) {
            return null;
        }
        mNotificationManager.notify(NOTIFICATION_ID, notification);
        return notification;
    }

    /**
     * Pauses when audio is about to become noisy. mIsRegistered makes register and unregister
     * repeatable, since updatePlaybackState calls one of them on every state change and
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private class AudioBecomingNoisyReceiver extends BroadcastReceiver {
        private boolean mIsRegistered = false;
        private final IntentFilter mAudioNoisyIntentFilter =
            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        private final Context mContext;

        protected AudioBecomingNoisyReceiver(@NonNull Context context) {
            // Registration and unregistration both use this one application context, as the
            // pairing requires.
            mContext = context.getApplicationContext();
        }

        void register() {
            if (!mIsRegistered) {
                mContext.registerReceiver(this, mAudioNoisyIntentFilter);
                mIsRegistered = true;
            }
        }

        void unregister() {
            if (mIsRegistered) {
                mContext.unregisterReceiver(this);
                mIsRegistered = false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                handlePauseRequest();
            }
        }
    }

}
