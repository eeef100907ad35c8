/*
 * Accepts the EULA on OnboardingActivity, waits until the settings report the content as loaded,
 * then checks that the screen switched to the pager and that the server catalog reached Realm: two
 * languages with English first, node 1001 under the root collection, Genesis 1 (1112) linked both
 * ways with its parent 1111, node 1402 stored but not live, and media version 3.
 */
package com.nortenex.audioscriptureministries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.nortenex.audioscriptureministries.models.HUMLanguage;
import com.nortenex.audioscriptureministries.models.HUMNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogLoadTest {

    @Test
    public void acceptedTermsLetTheServerCatalogReachTheDatabaseAndThePager() {
        TestHost.start();
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        DialogFragment eula = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EULADialog");
        ((AlertDialog) eula.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Everything below depends on the load finishing, so nothing is asserted before this wait.
        TestHost.waitUntil(() -> new DataController().settings().getContentLoaded());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewpager).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.welcome_text_onea).getVisibility());

        DataController dc = new DataController();
        assertEquals(2, dc.languages().size());
        HUMLanguage english = dc.languages().first();
        assertEquals("English", english.getName());

        HUMNode english_node = dc.humNode(1001);
        // Each link is checked from both ends: the child's parent field and the parent's hasChild.
        assertEquals(dc.rootCollection(), english_node.realmGet$parent());
        assertTrue(dc.rootCollection().hasChild(1001));
        HUMNode genesis1 = dc.humNode(1112);
        assertEquals("Genesis 1", genesis1.realmGet$name());
        assertEquals(Integer.valueOf(1111), genesis1.realmGet$parent().realmGet$identifier());
        assertTrue(dc.humNode(1111).hasChild(1112));
        assertFalse(dc.humNode(1402).realmGet$live());
        // The staged media version became the baseline: the newest record is version 3.
        assertEquals(3.0, dc.settings().mediaVersion(), 0.001);
    }
}
