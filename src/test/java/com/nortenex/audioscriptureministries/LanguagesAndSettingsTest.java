/*
 * UI tests for the languages and settings screens, run against a catalog loaded through the app's
 * own tasks with English switched on. Each test opens activities with Robolectric, clicks views,
 * and drains the main looper with idle so posted work runs before asserting. TestHost.waitUntil
 * covers work that finishes off the main thread. Results are read back through DataController,
 * GlobalConfigValues and the "settings" shared preferences. Screen changes are read from the
 * intents and stopped services that Robolectric records. The helpers read the home list titles,
 * perform a pull-to-refresh gesture, and open and leave the languages screen.
 */
package com.nortenex.audioscriptureministries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortenex.audioscriptureministries.models.GlobalConfigValues;
import com.nortenex.audioscriptureministries.models.HUMLanguage;
import com.nortenex.audioscriptureministries.models.HUMNode;
import com.nortenex.audioscriptureministries.models.HumAppSettings;
import com.nortenex.audioscriptureministries.models.SortOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LanguagesAndSettingsTest {

    /**
     * Runs the tasks queued on the main looper, such as view updates posted after a click.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The catalog loaded through the app's own tasks, English switched on as after onboarding. */
    private static void loadCatalogInEnglish() {
        TestHost.start();
        Screens.loadCatalog();
        // 1001 is English, as the language list and home titles below show.
        new DataController().humLanguage(1001).setOn(true);
    }

    private static List<String> homeTitles(MainActivity main) {
        ListView list = main.findViewById(R.id.base_screen_listview);
        List<String> titles = new ArrayList<>();
        // Titles come from the adapter rather than child views, so items not yet laid out still
        // count. Each item is a MediaItem whose description holds the title.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((android.support.v4.media.MediaBrowserCompat.MediaItem) list.getAdapter().getItem(i))
                    .getDescription().getTitle().toString());
        }
        return titles;
    }

    /**
     * A pull-down gesture on the refresh layout. Robolectric never ends the spinner's view
     * animation (no draw pass), so the animation's end, which tells the refresh listener, is
     * delivered to the spinner view as the draw pass would.
     */
    private static void pullDown(ViewGroup layout) throws Exception {
        // All four events share downTime t. The drag runs from y 10 through 300 to 600 before
        // ACTION_UP, a long downward pull starting near the top of the layout.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 300, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, 10, 600, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, 10, 600, 0));
        View spinner = layout.getChildAt(1); // the spinner, beside the list
        // Invoked by reflection from outside the view, as a draw pass would. Ending the animation
        // this way lets the layout tell its refresh listener.
        Method animationEnd = spinner.getClass().getMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        animationEnd.invoke(spinner);
    }

    @Test
    public void switchingToAnotherLanguageResetsPlaybackChoicesAndTheHomeScreenFollows() throws Exception {
        loadCatalogInEnglish();
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home list fills asynchronously, so the test waits until its Bibles item appears.
        TestHost.waitUntil(() -> homeTitles(main).contains("Bibles"));
        // As if a Bible had been played and picked.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("lastmediakey", "1112").apply();
        new GlobalConfigValues(main).putBiblePreference(new ArrayList<>(Arrays.asList("King James Version")));

        main.findViewById(R.id.nav_languages).performClick();
        // The nav bar starts LanguageActivity by intent; the test builds that screen from the same
        // intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LanguageActivity.class.getName(), intent.getComponent().getClassName());
        LanguageActivity languages = Robolectric.buildActivity(LanguageActivity.class, intent).setup().get();
        idle();
        ListView list = languages.findViewById(R.id.languages_listview);
        // Rows are ordered English then Spanish, and English's checkbox shows it is switched on.
        assertEquals("English", ((TextView) list.getChildAt(0).findViewById(R.id.language_name)).getText().toString());
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.language_checkbox)).isChecked());
        assertEquals("Spanish", ((TextView) list.getChildAt(1).findViewById(R.id.language_name)).getText().toString());

        SwipeRefreshLayout refresh = languages.findViewById(R.id.swiperefreshLanguages);
        // The refresh reloads the languages in the background. Afterwards there are still two
        // rows, not duplicates.
        pullDown(refresh);
        assertTrue(refresh.isRefreshing());
        TestHost.waitUntil(() -> !refresh.isRefreshing());
        assertEquals(2, list.getChildCount());

        // Spanish is tapped on first and English off, so a different language is on when leaving.
        list.getChildAt(1).performClick();
        list.getChildAt(0).performClick();
        idle();
        assertTrue(new DataController().humLanguage(1002).getOn());
        assertFalse(new DataController().humLanguage(1001).getOn());

        // Back after the switch has several effects. It clears the Bible choice, blanks
        // lastmediakey to an empty string, stops AudioPlayerService and starts MainActivity.
        languages.onBackPressed();
        Intent home = shadowOf(languages).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(languages.isFinishing());
        assertTrue(new GlobalConfigValues(languages).getBiblePreferences().isEmpty());
        assertEquals("", app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("lastmediakey", null));
        assertEquals(AudioPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        MainActivity newHome = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        TestHost.waitUntil(() -> !homeTitles(newHome).isEmpty());
        // The new home shows only the Spanish section title.
        assertEquals(Arrays.asList("Biblias"), homeTitles(newHome));
    }

    @Test
    public void settingsRestoreAndSaveChoicesAndTheBiblesPageHonoursTheBibleChoice() {
        loadCatalogInEnglish();
        HumAppSettings settings = new DataController().settings();
        // Stored before the screen opens, so the checks below show the screen restoring them.
        settings.setOnlyDownloadContentWhenConnectedToWiFi(true);
        settings.setSortOrder(SortOrder.DATE);

        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        CheckBox wifiOnly = activity.findViewById(R.id.download_checkbox);
        assertTrue(wifiOnly.isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.dateRadioButton)).isChecked());
        // These clicks change only the screen's state; the settings object keeps the old values
        // until pause.
        wifiOnly.performClick();
        activity.findViewById(R.id.nameRadioButton).performClick();

        // With only English on, the home-section dropdown is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dropdown_home_screen_settings).getVisibility());
        activity.findViewById(R.id.podcasts_checkbox_settings).performClick();
        // Unlike Wi-Fi and sort order, a home-section click is stored immediately.
        assertEquals(Arrays.asList("Podcasts"), new GlobalConfigValues(activity).getHomeScreenPreferences());

        View bibleDropdown = activity.findViewById(R.id.dropdown_button__settings);
        // The Bible dropdown stays disabled until its list is ready, hence the wait.
        TestHost.waitUntil(bibleDropdown::isEnabled);
        bibleDropdown.performClick();
        idle();
        AlertDialog bibles = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView rows = bibles.findViewById(R.id.bible_listview);
        // Row 1 is the World English Bible. Tapping it and closing the dialog stores that single
        // choice.
        assertEquals("World English Bible", ((TextView) rows.getChildAt(1).findViewById(R.id.language_name)).getText().toString());
        rows.getChildAt(1).performClick();
        bibles.findViewById(R.id.close_dropdown_button_two).performClick();
        assertEquals(Arrays.asList("World English Bible"), new GlobalConfigValues(activity).getBiblePreferences());

        // Pausing saves the pending choices: Wi-Fi-only goes from true to false, and sort order
        // from DATE to NAME.
        controller.pause();
        assertFalse(settings.getOnlyDownloadContentWhenConnectedToWiFi());
        assertEquals(SortOrder.NAME, settings.getSortOrder());
        // Leaving the screen releases its service binding.
        controller.stop().destroy();
        assertFalse(activity.mMediaBrowser.isConnected());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.waitUntil(() -> homeTitles(main).contains("Bibles"));
        ListView home = main.findViewById(R.id.base_screen_listview);
        // The Bibles page honours the stored choice, so one row appears rather than both English
        // Bibles.
        shadowOf(home).performItemClick(homeTitles(main).indexOf("Bibles"));
        TestHost.waitUntil(() -> main.findViewById(R.id.medialist_listview) != null
                && ((ListView) main.findViewById(R.id.medialist_listview)).getAdapter().getCount() > 0);
        ListView bibleList = main.findViewById(R.id.medialist_listview);
        assertEquals(1, bibleList.getAdapter().getCount());
        assertEquals("World English Bible", ((HUMNode) bibleList.getAdapter().getItem(0)).realmGet$name());
    }

    /** Opens the languages screen, taps the given rows, leaves it by Back; the intent it starts. */
    private static Intent tapLanguagesAndLeave(int... rows) {
        // A fresh screen on each call, so every call starts from the languages stored at that
        // moment.
        LanguageActivity activity = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        idle();
        ListView list = activity.findViewById(R.id.languages_listview);
        for (int row : rows) list.getChildAt(row).performClick();
        // Lets the on and off changes posted by the clicks finish before Back reads them.
        idle();
        activity.onBackPressed();
        // Null when leaving started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static boolean clearsTask(Intent intent) {
        // When set, the home screen starts as a new task instead of being returned to.
        return (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
    }

    @Test
    public void leavingLanguagesResetsOnlyWhenNoPriorLanguageIsStillOnAndSomeIsOn() {
        loadCatalogInEnglish();
        Application app = RuntimeEnvironment.getApplication();
        // The activity is only built, not set up, and serves as a Context. The same config object
        // then reads the stored Bible choice after each leave.
        GlobalConfigValues config = new GlobalConfigValues(Robolectric.buildActivity(LanguageActivity.class).get());
        config.putBiblePreference(new ArrayList<>(Arrays.asList("King James Version")));

        // English switched off, none on: back to a fresh home, nothing reset.
        assertTrue(clearsTask(tapLanguagesAndLeave(0)));
        // Row 0 only switched English off, so no service was stopped and the Bible choice is kept.
        assertNull(shadowOf(app).getNextStoppedService());
        assertEquals(Arrays.asList("King James Version"), config.getBiblePreferences());

        // English added to Spanish, which was on before and still is: no reset, no fresh home.
        new DataController().humLanguage(1002).setOn(true);
        // Row 0 turns English back on while Spanish, already on before, stays on.
        assertFalse(clearsTask(tapLanguagesAndLeave(0)));
        assertNull(shadowOf(app).getNextStoppedService());
        assertEquals(Arrays.asList("King James Version"), config.getBiblePreferences());

        // Nothing on before, English on now: reset.
        new DataController().humLanguage(1001).setOn(false);
        // Both are switched off so that nothing was on before the tap turns English on.
        new DataController().humLanguage(1002).setOn(false);
        assertTrue(clearsTask(tapLanguagesAndLeave(0)));
        assertEquals(AudioPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(config.getBiblePreferences().isEmpty());
    }

    @Test
    public void homeSectionsShowForEnglishAloneOrNoneAndEverySortOrderRoundTrips() {
        loadCatalogInEnglish();
        HumAppSettings settings = new DataController().settings();
        HUMLanguage english = new DataController().humLanguage(1001);
        HUMLanguage spanish = new DataController().humLanguage(1002);
        // Each row is English on, Spanish on, home sections shown. Sections show with none on or
        // with English alone, and stay hidden whenever Spanish is on.
        boolean[][] onAndShown = {{false, false, true}, {false, true, false}, {true, true, false}, {true, false, true}, {true, false, true}};
        SortOrder[] orders = SortOrder.values();
        int[] buttons = {R.id.defaultRadioButton, R.id.nameRadioButton, R.id.dateRadioButton, R.id.playedRadioButton, R.id.lengthRadioButton};
        // onAndShown and buttons need one entry per SortOrder value, with buttons[k] being the
        // button for orders[k].
        for (int i = 0; i < orders.length; i++) {
            english.setOn(onAndShown[i][0]);
            spanish.setOn(onAndShown[i][1]);
            // The stored order is the next one, wrapping to the first after the last, and the
            // screen must show that button checked. After clicking buttons[i] and pausing, the
            // stored order must be orders[i]. Over the loop, every order is both restored once and
            // saved once.
            settings.setSortOrder(orders[(i + 1) % orders.length]);
            ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
            SettingsActivity activity = controller.get();
            assertEquals(onAndShown[i][2] ? View.VISIBLE : View.GONE,
                    activity.findViewById(R.id.dropdown_home_screen_settings).getVisibility());
            assertTrue(((RadioButton) activity.findViewById(buttons[(i + 1) % orders.length])).isChecked());
            activity.findViewById(buttons[i]).performClick();
            controller.pause();
            assertEquals(orders[i], settings.getSortOrder());
        }
    }
}
