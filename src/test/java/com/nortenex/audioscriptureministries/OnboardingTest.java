/*
 * Checks the onboarding flow: the terms dialog, the paged setup, and the checks onResume makes
 * before choosing what to show. startAndLoad accepts the terms and waits for the catalog from the
 * test server. The tests then open the language and Bible dialogs, tick rows, page with Next, and
 * read labels and stored choices. Stored state is read through DataController and
 * GlobalConfigValues, and the final hand-off through the intent Robolectric recorded. Clicks are
 * followed by idle so posted work runs before asserting.
 */
package com.nortenex.audioscriptureministries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.nortenex.audioscriptureministries.models.GlobalConfigValues;
import com.nortenex.audioscriptureministries.models.HUMNode;
import com.nortenex.audioscriptureministries.models.HumAppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Accepts the terms and waits until the catalog came from the server and the pager shows. */
    private static OnboardingActivity startAndLoad() {
        TestHost.start();
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        // The terms dialog is a fragment found by its tag; pressing its positive button accepts
        // the terms, after which content loads.
        DialogFragment eula = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EULADialog");
        ((AlertDialog) eula.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Loading finishes off the main thread, so the test polls until the flag is set.
        TestHost.waitUntil(() -> new DataController().settings().getContentLoaded());
        return activity;
    }

    private static String text(OnboardingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void newUserPicksLanguageBiblesAndSectionsThenReachesMain() {
        OnboardingActivity activity = startAndLoad();
        // Once content is loaded, the pager replaces the welcome text.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewpager).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.welcome_text_onea).getVisibility());

        // Page 1: the language dialog lists the languages; tapping English switches it on.
        activity.findViewById(R.id.dropdown_title).performClick();
        // Opening the language dialog posts work, so the looper is drained before the dialog is
        // read.
        idle();
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = languages.findViewById(R.id.languages_listview);
        // Two languages, English first.
        assertEquals(2, list.getChildCount());
        assertEquals("Spanish", ((TextView) list.getChildAt(1).findViewById(R.id.language_name)).getText().toString());
        list.getChildAt(0).performClick();
        idle();
        // first() of the language results is English, now switched on.
        assertTrue(new DataController().languages().first().getOn());
        assertEquals("English", text(activity, R.id.dropdown_title));
        // English alone gives three pages; the third holds the home-section checkboxes.
        assertEquals(activity.getString(R.string.step_1of3), text(activity, R.id.step_one));
        languages.findViewById(R.id.close_dropdown_button).performClick();
        idle();

        // Page 2: the Bibles of the first home item; checking both stores both.
        activity.findViewById(R.id.next_button).performClick();
        // Page two shows its Bible dropdown only after loading, so the test waits for the layout
        // to exist and be visible.
        TestHost.waitUntil(() -> activity.findViewById(R.id.dropdown_title_layout) != null
                && activity.findViewById(R.id.dropdown_title_layout).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.step_2of3), text(activity, R.id.step_two));
        activity.findViewById(R.id.dropdown_button_two).performClick();
        idle();
        AlertDialog bibles = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView rows = bibles.findViewById(R.id.bible_listview);
        // English has two Bibles; tapping both rows selects both.
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(0).performClick();
        rows.getChildAt(1).performClick();
        bibles.findViewById(R.id.close_dropdown_button_two).performClick();
        idle();
        assertEquals(new HashSet<>(Arrays.asList("King James Version", "World English Bible")),
                new HashSet<>(new GlobalConfigValues(activity).getBiblePreferences()));
        // The title counts the chosen Bibles.
        assertEquals("2 Bibles Selected", text(activity, R.id.dropdown_title_two));

        // Page 3: each home-section click is stored at once.
        activity.findViewById(R.id.next_button).performClick();
        idle();
        // On page three, the Messages checkbox is stored as the only home section at once.
        activity.findViewById(R.id.messages_checkbox).performClick();
        assertEquals(Arrays.asList("Messages"), new GlobalConfigValues(activity).getHomeScreenPreferences());
        // On the last page, the button reads Done.
        assertEquals(activity.getString(R.string.done), text(activity, R.id.next_button));

        // Done starts MainActivity, finishes onboarding and marks the user onboarded.
        activity.findViewById(R.id.next_button).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(new DataController().settings().getOnboarded());

        // A later start goes straight to MainActivity.
        OnboardingActivity again = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        // With onboarded set, a new start goes straight to MainActivity and never adds the terms
        // dialog.
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertNull(again.getSupportFragmentManager().findFragmentByTag("EULADialog"));
    }

    @Test
    public void onResumeChecksTermsThenOnboardedThenContentLoaded() {
        TestHost.start();
        HumAppSettings settings = new DataController().settings();
        settings.setAcceptedTerms(true);
        // Accepted, neither onboarded nor loaded: the welcome views stay while the content loads,
        // then the pager shows.
        OnboardingActivity waiting = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.welcome_text_onea).getVisibility());
        assertEquals(View.GONE, waiting.findViewById(R.id.viewpager).getVisibility());
        TestHost.waitUntil(settings::getContentLoaded);
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.viewpager).getVisibility());
        // Content loaded shows the pager.
        settings.setContentLoaded(true);
        OnboardingActivity loaded = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        assertEquals(View.VISIBLE, loaded.findViewById(R.id.viewpager).getVisibility());
        // Content loaded but not onboarded stays in onboarding and starts nothing.
        assertNull(shadowOf(loaded).getNextStartedActivity());
        // Onboarded goes to MainActivity, even before content is loaded.
        settings.setOnboarded(true);
        settings.setContentLoaded(false);
        // Onboarded takes precedence over unloaded content.
        OnboardingActivity onboarded = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(onboarded).getNextStartedActivity().getComponent().getClassName());

        // Terms come first: not accepted shows the EULA even when onboarded, until accepted.
        settings.setAcceptedTerms(false);
        ActivityController<OnboardingActivity> eulaShown = Robolectric.buildActivity(OnboardingActivity.class).setup();
        // Terms not accepted: nothing is started, although onboarded is still set.
        assertNull(shadowOf(eulaShown.get()).getNextStartedActivity());
        DialogFragment eula = (DialogFragment) eulaShown.get().getSupportFragmentManager().findFragmentByTag("EULADialog");
        ((AlertDialog) eula.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(settings.getAcceptedTerms());
        // Pausing and resuming reruns the checks; with the terms now accepted, the dialog is not
        // added again.
        eulaShown.pause().resume();
        assertNull(eulaShown.get().getSupportFragmentManager().findFragmentByTag("EULADialog"));
        // This branch connects the browser too, and its root subscription loads the content.
        TestHost.waitUntil(settings::getContentLoaded);
    }

    @Test
    public void labelStepAndPageCountFollowTheLanguageChoice() {
        OnboardingActivity activity = startAndLoad();
        activity.findViewById(R.id.dropdown_title).performClick();
        idle();
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = languages.findViewById(R.id.languages_listview);
        // Tapping both rows turns English and Spanish on, and the label joins their names with a
        // comma.
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        idle();
        assertEquals("English, Spanish", text(activity, R.id.dropdown_title));
        // Two languages give a two-page flow, and checkEnglishOnly is false.
        assertEquals(activity.getString(R.string.step_1of2), text(activity, R.id.step_one));
        assertFalse(OnboardingActivity.checkEnglishOnly());
        // Tapping both again turns both off. With none on, the label falls back to its prompt, the
        // step shows no total, and checkEnglishOnly counts as true.
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        idle();
        assertEquals(activity.getString(R.string.choose_language), text(activity, R.id.dropdown_title));
        assertEquals(activity.getString(R.string.step_1), text(activity, R.id.step_one));
        assertTrue(OnboardingActivity.checkEnglishOnly());
        // Spanish alone is on now, and the label shows just its name.
        list.getChildAt(1).performClick();
        idle();
        assertEquals("Spanish", text(activity, R.id.dropdown_title));
        languages.findViewById(R.id.close_dropdown_button).performClick();
        idle();

        // Spanish alone: two pages when its Bibles carry no "testament" helper.
        DataController dc = new DataController();
        // The helper is saved so it can be restored later; clearing it makes the Spanish flow two
        // pages long.
        HUMNode reinaValera = dc.humNode(2110);
        String helper = reinaValera.realmGet$audioHelper();
        dc.realm.executeTransaction(r -> reinaValera.realmSet$audioHelper(null));
        activity.findViewById(R.id.next_button).performClick();
        idle();
        assertEquals(activity.getString(R.string.step_2of2), text(activity, R.id.step_two));
        assertEquals(activity.getString(R.string.done), text(activity, R.id.next_button));
        // Paused again before its new browser has connected (a quick move away): that browser is
        // dropped too.
        OnboardingScreenTwoFragment two = (OnboardingScreenTwoFragment) activity.getSupportFragmentManager().findFragmentByTag("f1");
        // Page two is the fragment the pager added under tag "f1". Stepping it through STARTED,
        // RESUMED and back to STARTED resumes and then pauses it straight away, before its new
        // media browser can connect.
        for (Lifecycle.State state : new Lifecycle.State[]{Lifecycle.State.STARTED, Lifecycle.State.RESUMED, Lifecycle.State.STARTED}) {
            activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(two, state).commitNow();
        }
        idle();
        // The pause disconnected the browser even though it had not finished connecting.
        assertFalse(two.mMediaBrowser.isConnected());
        // Back returns to page 1, whose button reads Next again.
        activity.onBackPressed();
        idle();
        assertEquals(activity.getString(R.string.next), text(activity, R.id.next_button));

        // With the helper, Next on page 1 ends onboarding.
        dc.realm.executeTransaction(r -> reinaValera.realmSet$audioHelper(helper));
        // With the helper restored, page 1 is the last page, so Next starts MainActivity and marks
        // the user onboarded.
        activity.findViewById(R.id.next_button).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dc.settings().getOnboarded());
    }
}
