package com.nortenex.audioscriptureministries;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media.MediaBrowserServiceCompat;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import scriptureserver.ScriptureServer;

/**
 * The host's part that Robolectric lacks (what Android itself would do for the app): WorkManager's
 * start-up initializer, starting AudioPlayerService when a MediaBrowser binds to it, the media
 * session service that joins MediaControllers to the MediaSession with the same token, the
 * registrant's context for broadcast receivers (the shadows below, registered for every test in
 * robolectric.properties), the download service (completeDownloads) and the media player's
 * knowledge of its sources. It also runs the scripture server stand-in on 127.0.0.1, trusts its
 * certificate for the run and points the app's server settings at it.
 */
public final class TestHost {
    private static ScriptureServer server;

    private TestHost() {}

    /** One server for the whole run: the app reads its address once, into a static constant. */
    public static synchronized ScriptureServer server() {
        if (server == null) {
            try {
                server = ScriptureServer.start(0);
                SSLContext trustsServer = ScriptureServer.sslContext();
                SSLContext.setDefault(trustsServer);
                HttpsURLConnection.setDefaultSSLSocketFactory(trustsServer.getSocketFactory());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("hum.server", server.baseUrl());
            System.setProperty("hum.contact.url", server.baseUrl() + "umbraco/api/Request/PostRequest");
        }
        return server;
    }

    /** Runs the main looper until the condition holds, while the app's background tasks work. */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static AudioPlayerService start() {
        server();
        // Tasks that an earlier test left running or queued post to this test's main looper and
        // would write into this test's store: let them end, then drop what they posted. The serial
        // executor runs this latch's task only after every task queued before it.
        CountDownLatch earlierTasks = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(earlierTasks::countDown);
        try {
            earlierTasks.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 1000 && tasks.getActiveCount() > 0; i++) {
            SystemClock.sleep(20);
        }
        ShadowPausedMessageQueue mainQueue = Shadow.extract(Looper.getMainLooper().getQueue());
        mainQueue.reset();
        Application app = RuntimeEnvironment.getApplication();
        // androidx.startup would initialize WorkManager from the manifest's provider; the singleton
        // outlives a test, so it is dropped first.
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManager.initialize(app, new Configuration.Builder().build());
        ShadowMediaPlayer.setMediaInfoProvider(TestHost::mediaInfo);

        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlayerService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return service;
    }

    /**
     * Android's download service: fetches each unfinished DownloadManager request from the server
     * stand-in into the request's destination, then broadcasts ACTION_DOWNLOAD_COMPLETE with its
     * id (the status is FAILED when the fetch or the write fails).
     */
    public static void completeDownloads() {
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
                if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL
                        || request.getStatus() == DownloadManager.STATUS_FAILED) continue;
                File destination = new File(request.getDestination().getPath());
                try (InputStream in = fromServer(request.getUri().toString()).getInputStream()) {
                    destination.getParentFile().mkdirs();
                    Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                    request.setTotalSize(destination.length());
                    request.setBytesSoFar(destination.length());
                } catch (IOException e) {
                    request.setStatus(DownloadManager.STATUS_FAILED);
                }
                app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static URLConnection fromServer(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection;
    }

    /**
     * What a media player learns from its source: the stand-in's audio is 8 kHz 8-bit mono WAV
     * (a 44-byte header, then 8 bytes a millisecond), read from the file or, for a URL, the
     * length the server announces.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String where = ReflectionHelpers.getField(source, "dataSource");
        long bytes;
        try {
            bytes = where.startsWith("https:") ? fromServer(where).getContentLengthLong() : new File(where).length();
        } catch (IOException e) {
            bytes = 0;
        }
        return new ShadowMediaPlayer.MediaInfo((int) Math.max(0, (bytes - 44) / 8), 0);
    }

    /**
     * Android hands a registered receiver the context it was registered on (an activity's
     * receiver gets the activity); Robolectric hands it the sender's.
     */
    @Implements(BroadcastReceiver.class)
    public static class RegistrantsReceiver extends ShadowBroadcastReceiver {
        @RealObject private BroadcastReceiver real;

        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            Application app = RuntimeEnvironment.getApplication();
            for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
                if (registered.broadcastReceiver == real) {
                    context = ReflectionHelpers.callInstanceMethod(registered.context, "getOuterContext");
                }
            }
            super.onReceive(context, intent, abort);
        }
    }

    /** What Android's media session service keeps for one session token. */
    private static final class Session {
        MediaSession.Callback callback;
        Handler handler;
        MediaMetadata metadata;
        PlaybackState state;
        PendingIntent activity;
        final Map<MediaController.Callback, Handler> controllers = new LinkedHashMap<>();

        void toControllers(Consumer<MediaController.Callback> change) {
            for (Map.Entry<MediaController.Callback, Handler> controller : controllers.entrySet()) {
                controller.getValue().post(() -> change.accept(controller.getKey()));
            }
        }

        void toSession(Consumer<MediaSession.Callback> command) {
            if (callback != null) {
                MediaSession.Callback target = callback;
                handler.post(() -> command.accept(target));
            }
        }
    }

    private static final Map<MediaSession.Token, Session> sessions = new HashMap<>();

    private static synchronized Session session(MediaSession.Token token) {
        return sessions.computeIfAbsent(token, t -> new Session());
    }

    /** A MediaSession that hands its callback, metadata and state to the session service. */
    @Implements(MediaSession.class)
    public static class RoutedSession extends ShadowMediaSession {
        @RealObject private MediaSession real;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            Session session = session(real.getSessionToken());
            session.callback = callback;
            session.handler = handler != null ? handler : new Handler();
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            Session session = session(real.getSessionToken());
            session.metadata = metadata;
            session.toControllers(c -> c.onMetadataChanged(metadata));
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            Session session = session(real.getSessionToken());
            session.state = state;
            session.toControllers(c -> c.onPlaybackStateChanged(state));
        }

        @Implementation
        protected void setSessionActivity(PendingIntent activity) {
            session(real.getSessionToken()).activity = activity;
        }
    }

    /** A MediaController that reads and follows the session with its token. */
    @Implements(MediaController.class)
    public static class RoutedController extends ShadowMediaController {
        @RealObject private MediaController real;

        @Implementation
        protected MediaMetadata getMetadata() {
            return session(real.getSessionToken()).metadata;
        }

        @Implementation
        protected PlaybackState getPlaybackState() {
            return session(real.getSessionToken()).state;
        }

        @Implementation
        protected PendingIntent getSessionActivity() {
            return session(real.getSessionToken()).activity;
        }

        @Implementation
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            session(real.getSessionToken()).controllers.put(callback, handler != null ? handler : new Handler());
        }

        @Implementation
        protected void unregisterCallback(MediaController.Callback callback) {
            session(real.getSessionToken()).controllers.remove(callback);
        }
    }

    /** Transport controls delivered to the session's callback on its handler. */
    @Implements(MediaController.TransportControls.class)
    public static class RoutedControls {
        @RealObject private MediaController.TransportControls real;

        private void send(Consumer<MediaSession.Callback> command) {
            MediaController controller = ReflectionHelpers.getField(real, "this$0");
            session(controller.getSessionToken()).toSession(command);
        }

        @Implementation protected void play() { send(MediaSession.Callback::onPlay); }
        @Implementation protected void pause() { send(MediaSession.Callback::onPause); }
        @Implementation protected void stop() { send(MediaSession.Callback::onStop); }
        @Implementation protected void skipToNext() { send(MediaSession.Callback::onSkipToNext); }
        @Implementation protected void skipToPrevious() { send(MediaSession.Callback::onSkipToPrevious); }
        @Implementation protected void seekTo(long position) { send(c -> c.onSeekTo(position)); }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            send(c -> c.onPlayFromMediaId(mediaId, extras));
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            send(c -> c.onCustomAction(action, args));
        }
    }
}
