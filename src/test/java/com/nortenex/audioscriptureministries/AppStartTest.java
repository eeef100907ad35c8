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

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationSeedsDatabaseAndOnboardingShowsTheEula() {
        File db = new File(RuntimeEnvironment.getApplication().getFilesDir(), "humdb.realm");
        assertTrue(db.exists());
        // Migration ran on the seeded store: its settings start blank.
        assertFalse(new DataController().settings().getAcceptedTerms());

        TestHost.start();
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment eula = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EULADialog");
        AlertDialog dialog = (AlertDialog) eula.getDialog();
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.contains("you agree to these terms"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HumAppSettings settings = new DataController().settings();
        assertTrue(settings.getAcceptedTerms());
        assertEquals(false, dialog.isShowing());
    }
}
