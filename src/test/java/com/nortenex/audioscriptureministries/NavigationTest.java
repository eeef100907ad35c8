/*
 * Checks the bottom navigation bar shared by the app's screens, and the donate screen's own
 * buttons. open builds a screen and runs its queued main-thread work. tap finds the bar anywhere
 * in the window's view tree, clicks one item and reports which activity that click started, if
 * any. The tests then check whether the tapped screen finished.
 */
package com.nortenex.audioscriptureministries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * setup takes the activity through create, start and resume; the idle afterwards runs whatever
     * those steps posted.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Depth-first search of the view tree, returning the first bar found, or null when there is
     * none.
     */
    private static BottomNavigationView bar(View view) {
        if (view instanceof BottomNavigationView) return (BottomNavigationView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BottomNavigationView found = bar(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the bar's item and returns the screen it started, or null. */
    private static String tap(Activity activity, int item) {
        // performClick returns true only when a click listener ran, so this also asserts that the
        // item is wired.
        assertTrue(bar(activity.getWindow().getDecorView()).findViewById(item).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The short class name is relative to the package, hence ".MainActivity" in the tests.
        return started == null ? null : started.getComponent().getShortClassName();
    }

    @Test
    public void donateLinksContactAndBack() {
        DonateActivity donate = open(DonateActivity.class);
        // Each donate button opens an https link with ACTION_VIEW.
        for (int button : new int[]{R.id.donate_button, R.id.donate_button_international}) {
            donate.findViewById(button).performClick();
            Intent link = shadowOf(donate).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals("https", link.getData().getScheme());
        }
        donate.findViewById(R.id.contact_us_text).performClick();
        assertEquals(ContactUsActivity.class.getName(), shadowOf(donate).getNextStartedActivity().getComponent().getClassName());
        // Opening the contact screen leaves the donate screen running.
        assertFalse(donate.isFinishing());

        // Back from the task root starts the main screen under it.
        donate.findViewById(R.id.back_arrow).performClick();
        // Here the donate screen is the task root, so the back arrow starts MainActivity and then
        // finishes.
        assertEquals(MainActivity.class.getName(), shadowOf(donate).getNextStartedActivity().getComponent().getClassName());
        assertTrue(donate.isFinishing());
    }

    @Test
    public void everyBarOpensTheScreensAndSecondaryScreensFinish() {
        TestHost.start();
        assertEquals(".MainActivity", tap(open(ContactUsActivity.class), R.id.nav_player));
        assertEquals(".LanguageActivity", tap(open(ContactUsActivity.class), R.id.nav_languages));
        assertEquals(".SettingsActivity", tap(open(ContactUsActivity.class), R.id.nav_settings));
        assertEquals(".DonateActivity", tap(open(ContactUsActivity.class), R.id.nav_donate));
        assertEquals(".ContactUsActivity", tap(open(DonateActivity.class), R.id.nav_contact));
        for (Class<? extends Activity> screen : new Class[]{MainActivity.class, MusicPlayerActivity.class,
                LanguageActivity.class, SettingsActivity.class, ContactUsActivity.class, DonateActivity.class}) {
            Activity activity = open(screen);
            // On the donate screen its own item would start nothing, so the contact item is tapped
            // there instead.
            int item = screen == DonateActivity.class ? R.id.nav_contact : R.id.nav_donate;
            String expected = screen == DonateActivity.class ? ".ContactUsActivity" : ".DonateActivity";
            assertEquals(screen.getSimpleName(), expected, tap(activity, item));
            // Every screen except MainActivity finishes after starting another, so secondary
            // screens do not pile up.
            assertEquals(screen.getSimpleName(), screen != MainActivity.class, activity.isFinishing());
        }
    }

    @Test
    public void theScreenShownStartsNothingAndPlayerReturnsBelow() {
        // Tapping the item of the screen already shown starts nothing.
        assertNull(tap(open(ContactUsActivity.class), R.id.nav_contact));
        assertNull(tap(open(DonateActivity.class), R.id.nav_donate));

        // Not the task root: the player is the main screen below, so the screen only finishes.
        DonateActivity donate = open(DonateActivity.class);
        // Marked as not the task root, unlike the donate screen in donateLinksContactAndBack.
        shadowOf(donate).setIsTaskRoot(false);
        assertNull(tap(donate, R.id.nav_player));
        assertTrue(donate.isFinishing());
    }
}
