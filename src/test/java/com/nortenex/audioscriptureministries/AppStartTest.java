/*
 * Checks a first start under Robolectric, in a fixed order: the seeded humdb.realm file already
 * exists and its settings have not accepted the terms; a private seed-copy step that fails partway
 * leaves no file behind; then OnboardingActivity shows the EULA dialog, and its positive button
 * stores the acceptance and closes the dialog.
 */
package com.nortenex.audioscriptureministries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.nortenex.audioscriptureministries.models.HumAppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationSeedsDatabaseAndOnboardingShowsTheEula() throws Exception {
        // This is read before any activity is built, so the file must come from application
        // start-up.
        File db = new File(RuntimeEnvironment.getApplication().getFilesDir(), "humdb.realm");
        assertTrue(db.exists());
        // Migration ran on the seeded store: its settings start blank.
        assertFalse(new DataController().settings().getAcceptedTerms());
        // A seed copy that fails partway leaves no file, so the next start copies it again.
        Method copy = CustomFontApplication.class.getDeclaredMethod("copyBundledDB", InputStream.class, String.class);
        // copyBundledDB is private, so access is opened before invoke.
        copy.setAccessible(true);
        copy.invoke(RuntimeEnvironment.getApplication(), new InputStream() {
            int served;
            @Override
            public int read() throws IOException {
                // The first 100 reads (served 0 to 99) each return the byte 1, and the 101st
                // throws, so the copy fails after 100 bytes have been read.
                if (served++ < 100) return 1;
                throw new IOException("read failed");
            }
        }, "seed-copy.realm");
        assertFalse(new File(db.getParentFile(), "seed-copy.realm").exists());

        TestHost.start();
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        // Runs the work posted to the main looper, so the dialog fragment is added and its dialog
        // is shown before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment eula = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EULADialog");
        AlertDialog dialog = (AlertDialog) eula.getDialog();
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The dialog text is passed as the failure message, so a mismatch shows what was
        // displayed.
        assertTrue(text, text.contains("you agree to these terms"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idled again so the click's work has run; a new DataController then reads the stored
        // settings rather than any earlier copy.
        shadowOf(Looper.getMainLooper()).idle();
        HumAppSettings settings = new DataController().settings();
        assertTrue(settings.getAcceptedTerms());
        assertEquals(false, dialog.isShowing());
    }
}
