package com.nortenex.audioscriptureministries;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import java.util.Objects;

/**
 * Builds the single media-style notification for the playback session, with one play or pause
 * action and a fallback large icon.
 */
class MediaNotificationHelper {

    private static final String CHANNEL_ID = "media_playback_channel";

    private MediaNotificationHelper() {
    }

    /**
     * Returns null until the session has both metadata and a playback state, so callers must
     * handle a null notification.
     */
    public static Notification createNotification(final Context context, MediaSessionCompat mediaSession) {

        //The controller gives access to the session's metadata and playback state
        //so the notification stays in sync with the player
        MediaControllerCompat ctrl = mediaSession.getController();

        MediaMetadataCompat metadata = ctrl.getMetadata();
        PlaybackStateCompat playbackState = ctrl.getPlaybackState();

        if (metadata == null || playbackState == null) {
            return null;
        }

        // The action shown in the notification toggles between pause and play
        // depending on the current playback state
        NotificationCompat.Action action;
        // Only STATE_PLAYING shows Pause; buffering, paused, stopped and every other state show
        // Play.
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            action = new NotificationCompat.Action(
                    R.drawable.pause_white_24_px, "Pause",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(context,
                            PlaybackStateCompat.ACTION_PAUSE));
        } else {
            action = new NotificationCompat.Action(
                    R.drawable.play_arrow, "Play",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY));
        }

        MediaDescriptionCompat description = metadata.getDescription();

        Bitmap art = description.getIconBitmap();

        if (art == null) {
            // use a placeholder art when the description has no icon
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the image size into options and decodes no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), R.drawable.img_bibles,options);

            //downsample so the decoded height is roughly 128 pixels
            int size = (options.outHeight / 128);
            Log.w("optionValue", "Height is: " + options.outHeight);
            Log.w("optionValue", "Width is: " + options.outWidth);
            //now that we have a size, get the bitmap
            options.inJustDecodeBounds = false;
            // inSampleSize is outHeight / 128 with integer division, so a 600 px tall image gives
            // 4 and decodes about 150 px tall. BitmapFactory treats a value below 1 as 1, so
            // images under 128 px stay full size.
            options.inSampleSize = size;
            art = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_bibles,options);
        }

        // Notification channels are only supported on Android O+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs each time a notification is built. Creating a channel whose ID already exists
            // does not reset the user's settings for it.
            createChannel(context);
        }

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID);
        // Compact view index 0 refers to the first action added. It is the only one now, so adding
        // actions before it changes which button shows.
        notificationBuilder
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0)
                        .setMediaSession(mediaSession.getSessionToken()))
               .addAction(action)
                .setSmallIcon(R.drawable.humnotificationicon)
                .setShowWhen(false)
                .setContentIntent(ctrl.getSessionActivity())
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(art)
                // Make the transport controls visible on the lockscreen
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        return notificationBuilder.build();
    }

    /**
     * Needs API 26 or later because NotificationChannel does not exist below that level. The
     * caller checks the version first.
     */
    private static void createChannel(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        CharSequence name = "Media Playback";
        String description = "Media playback controls";
        // Low importance posts the notification without sound.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel =
                new NotificationChannel(CHANNEL_ID, name, importance);
        mChannel.setDescription(description);
        mChannel.setShowBadge(false);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // Throws NullPointerException here if the notification service is unavailable, rather than
        // failing inside the next call.
        Objects.requireNonNull(notificationManager);
        notificationManager.createNotificationChannel(mChannel);
    }
}
