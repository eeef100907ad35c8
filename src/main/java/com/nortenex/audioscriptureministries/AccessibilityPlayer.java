package com.nortenex.audioscriptureministries;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

/**
 * Single shared player for a node's helper audio (its audioHelper URL). It runs beside the main
 * Playback with a MediaPlayer of its own, and only one helper clip plays at a time.
 */
public class AccessibilityPlayer {
    private static final String TAG = "AccessibilityPlayer";

    /**
     * MainActivity registers on its context for this action and pauses the main player.
     */
    private static final String ACTION_PAUSE_AUDIO = "PauseAudio";

    private static volatile AccessibilityPlayer soleInstance;

    private MediaPlayer mMediaPlayer;

    private AccessibilityPlayer() {
    }

    public static AccessibilityPlayer getInstance() {
        if (soleInstance == null) {
            synchronized (AccessibilityPlayer.class) {
                if (soleInstance == null) soleInstance = new AccessibilityPlayer();
            }
        }
        return soleInstance;
    }

    /**
     * Pauses the main player, stops any helper clip still playing, then streams this one. The
     * clip starts once prepared and its player is released when it completes.
     */
    public void play(Context context, Uri uri) {
        context.sendBroadcast(new Intent(ACTION_PAUSE_AUDIO));

        releasePlayer();

        final MediaPlayer player = new MediaPlayer();
        mMediaPlayer = player;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        // Also reached after an error, since no error listener is set.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mMediaPlayer == mp) {
                    mMediaPlayer = null;
                }
                mp.release();
            }
        });

        try {
            player.setDataSource(context, uri);
            player.prepareAsync();
        } catch (IOException e) {
            Log.e(TAG, "Could not play helper audio " + uri, e);
            releasePlayer();
        }
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
