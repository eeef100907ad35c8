/*
 * Checks the app's offer of a newer release against the test server. One test starts MainActivity,
 * expects the offer dialog, and follows its positive button to a view intent for the store page.
 * It then expects no dialog when MainActivity starts again with the settings left as they are. The
 * other test runs CheckVersionTask directly on a plain activity to check the text for each device
 * language, and that a version equal to the offered one yields no dialog.
 */
package com.nortenex.audioscriptureministries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * Expected text for English, and for a language the offer has no text in, as the French case
     * shows.
     */
    private static final String ENGLISH = "Version 1.92 adds listening plans and faster downloads. Update now to get them.";

    private static String message(Dialog dialog) {
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Runs the main loop until the background tasks queued so far have finished. */
    private static void finishBackgroundTasks() {
        // The serial executor runs this latch task only after every task queued before it;
        // waitUntil idles the main looper so their results are delivered.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        TestHost.waitUntil(() -> done.getCount() == 0);
    }

    @Test
    public void aNewerReleaseIsOfferedAtMostOnceADay() {
        TestHost.start();
        new DataController().settings().setAcceptedTerms(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        finishBackgroundTasks();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ENGLISH, message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=org.joinhum.hum", store.getDataString());

        // Clears the latest dialog, so the null below proves the second start showed none.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        finishBackgroundTasks();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theTextFollowsTheDeviceLanguageAndOnlyNewerReleasesCount() throws Exception {
        TestHost.server();
        Activity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Locale device = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("es", "ES"));
            assertEquals("La versión 1.92 añade planes de escucha y descargas más rápidas. Actualice ahora para obtenerlos.",
                    offered(host, BuildConfig.VERSION_NAME));
            Locale.setDefault(Locale.FRANCE);
            assertEquals(ENGLISH, offered(host, BuildConfig.VERSION_NAME));
        } finally {
            Locale.setDefault(device);
        }
        assertNull(offered(host, "1.92"));
    }

    private static String offered(Activity host, String versionName) throws Exception {
        // Sets the last check to the epoch before each call, so the earlier call's check cannot
        // hold back this one.
        new DataController().settings().setLastVersionCheck(new Date(0));
        ShadowDialog.reset();
        CheckVersionTask task = new CheckVersionTask();
        task.versionName = versionName;
        task.activity = host;
        // get() waits only for the background part; the idle below then runs what was posted to
        // the main looper, where the dialog appears.
        task.execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        return message(ShadowDialog.getLatestDialog());
    }
}
