package com.nortenex.audioscriptureministries;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.media.MediaBrowserServiceCompat;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import scriptureserver.ScriptureServer;

/**
 * The host's part that Robolectric lacks (what Android itself would do for the app): WorkManager's
 * start-up initializer, and starting AudioPlayerService when a MediaBrowser binds to it. It also
 * runs the scripture server stand-in on 127.0.0.1 and points the app's server settings at it.
 */
public final class TestHost {
    private static ScriptureServer server;

    private TestHost() {}

    /** One server for the whole run: the app reads its address once, into a static constant. */
    public static synchronized ScriptureServer server() {
        if (server == null) {
            try {
                server = ScriptureServer.start(0);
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
        Application app = RuntimeEnvironment.getApplication();
        // androidx.startup would initialize WorkManager from the manifest's provider; the singleton
        // outlives a test, so it is dropped first.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().build());

        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlayerService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return service;
    }
}
