package com.nortenex.audioscriptureministries;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.media.MediaBrowserServiceCompat;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part that Robolectric lacks (what Android itself would do for the app): WorkManager's
 * start-up initializer, and starting AudioPlayerService when a MediaBrowser binds to it.
 */
public final class TestHost {
    private TestHost() {}

    public static AudioPlayerService start() {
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
