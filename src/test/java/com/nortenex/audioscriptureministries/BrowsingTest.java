/*
 * Drives MainActivity through the home list, collection pages and their ALL and FAVORITES tabs,
 * and compares row texts with the catalog that TestHost and Screens load. It also runs
 * DurationWorker through WorkManager, calls MediaHunterGatherer's search directly, and checks
 * getSortedChildren under each SortOrder. Every test begins with the static Playback fields reset
 * and ends by waiting for duration work. The helpers chain together: home waits for rows, open
 * taps a row by its title and waits for the new page, back taps the page's back arrow, and texts,
 * text, ids and names read values out as lists for comparison.
 */
package com.nortenex.audioscriptureministries;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.tabs.TabLayout;
import com.nortenex.audioscriptureministries.inner_media.FavoritesListFragment;
import com.nortenex.audioscriptureministries.inner_media.InnerMediaPageFragment;
import com.nortenex.audioscriptureministries.models.DurationWorker;
import com.nortenex.audioscriptureministries.models.GlobalConfigValues;
import com.nortenex.audioscriptureministries.models.HUMLanguage;
import com.nortenex.audioscriptureministries.models.HUMNode;
import com.nortenex.audioscriptureministries.models.SortOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;


/** Home screen, collection pages, rows with their durations, favourites and search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // tall enough to lay out every row of a page
public class BrowsingTest {

    /**
     * Runs before every test, so rows never start out marked as playing, whatever the test order.
     */
    @Before
    public void nothingPlays() {
        // Playback's mirrors are static and outlive other tests; rows read them.
        Playback.CurrentMediaId = 0;
        Playback.CurrentState = 0;
    }

    @After
    public void durationWorkIsDone() {
        // Work enqueued while a test opens pages is allowed to finish before the next test starts.
        Screens.awaitDurationWork();
    }

    @Test
    public void homeListsTheSectionsWithAFeaturedCardAndTheEula() {
        TestHost.start();
        Screens.loadCatalog();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Rows arrive asynchronously, so home waits until the list has children before it returns.
        ListView home = home(activity);
        // The featured card has no mediaSectionTitle, and texts skips rows without that view, so
        // only the three section titles are listed.
        assertEquals(asList("Bibles", "Bible Listening Plans", "Messages"), texts(home, R.id.mediaSectionTitle));
        // Children 0 to 2 are the three sections, so child 3 is the featured card.
        View card = home.getChildAt(3);
        assertEquals("English", text(card, R.id.category));
        assertEquals("Podcasts", text(card, R.id.featuretitle));
        assertEquals("Pastor James Carter", text(card, R.id.author));
        assertEquals(View.VISIBLE, card.findViewById(R.id.interaction_button).getVisibility());
        // Glide shows the stand-in's PNG for the featured image (Id 9101): one colour, ba3139.
        ImageView image = card.findViewById(R.id.background_image);
        // The image loads asynchronously, so a pixel is read only once a BitmapDrawable is set.
        TestHost.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(0xffba3139, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1));
        DialogFragment eula = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EULADialog");
        assertTrue(((AlertDialog) eula.getDialog()).isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.searchView).getVisibility());
    }

    @Test
    public void homeShowsTheLanguagesOnAndOnlyTheChosenSectionsAndNoEulaOnceAccepted() {
        TestHost.start();
        Screens.loadCatalog();
        for (HUMLanguage language : new DataController().languages()) {
            language.setOn(true);
        }
        new DataController().settings().setAcceptedTerms(true);
        // Only create() runs here, so the home-screen preference is stored before start and resume
        // build the home list.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        new GlobalConfigValues(controller.get()).putHomeScreenPreferences(new ArrayList<>(asList("Messages")));
        controller.start().resume().visible();

        // Bibles appears although it was not chosen, Bible Listening Plans is dropped, Messages
        // stays as the one chosen section, and Biblias follows from the other language that was
        // switched on.
        assertEquals(asList("Bibles", "Messages", "Biblias"), texts(home(controller.get()), R.id.mediaSectionTitle));
        // Terms were accepted before the activity was created, so the EULA fragment is never
        // added.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("EULADialog"));
    }

    @Test
    public void aCollectionPageListsItsLiveChildrenAndBackReturnsHome() {
        TestHost.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The order is set before Messages is opened, so that page sorts by NAME.
        new DataController().settings().setSortOrder(SortOrder.NAME);

        open(activity, home(activity), "Messages");
        View page = page(activity).getView();
        assertEquals("Messages", text(page, R.id.collection_title));
        TabLayout tabs = page.findViewById(R.id.contentTabs);
        assertEquals("ALL", ((TextView) tabs.getTabAt(0).getCustomView()).getText().toString());
        assertEquals("FAVORITES", ((TextView) tabs.getTabAt(1).getCustomView()).getText().toString());
        // The logo is hidden while a collection page is shown and comes back after back.
        assertEquals(View.GONE, activity.findViewById(R.id.logo_hum).getVisibility());
        // Messages allows the sort order chosen in Settings.
        assertEquals(asList("Abiding in the Vine", "Called to Serve", "Grace Upon Grace", "The Good Shepherd"),
                texts(Screens.allTab(activity), R.id.mediaTitle));

        page.findViewById(R.id.back_arrow).performClick();
        ListView home = home(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logo_hum).getVisibility());
        // No PlaybackStateChanged receiver is left once the page is gone, so the page's lists
        // unregister when they leave.
        assertEquals(0, receivers("PlaybackStateChanged"));
        open(activity, home, "Podcasts");
        assertEquals(asList("Episode 1: Why Listen?"), texts(Screens.allTab(activity), R.id.mediaTitle));

        // The lists' receivers go with the screen.
        controller.pause().stop().destroy();
        for (String action : asList("DownloadStateUpdated", "PlaybackStateChanged", "DataHasRebuiltToReflectLanguageChange")) {
            // The action is the failure message, so a failing case names the receiver that is
            // still registered.
            assertEquals(action, 0, receivers(action));
        }
    }

    @Test
    public void chosenBiblesFilterTheBiblesAndOtherPagesFallBackToAllChildren() {
        TestHost.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // The Bible preference is stored between create and start, so the home list reads it when
        // it is built.
        new GlobalConfigValues(controller.get()).putBiblePreference(new ArrayList<>(asList("World English Bible")));
        MainActivity activity = controller.start().resume().visible().get();

        open(activity, home(activity), "Bibles");
        assertEquals(asList("World English Bible"), texts(Screens.allTab(activity), R.id.mediaTitle));
        open(activity, Screens.allTab(activity), "World English Bible");
        // The preference filters only the Bibles page; inside World English Bible its one child,
        // Psalms, is listed unfiltered.
        assertEquals(asList("Psalms"), texts(Screens.allTab(activity), R.id.mediaTitle));
    }

    @Test
    public void rowsShowLengthsLabelsRemainingTimeAndCollectionTotals() {
        TestHost.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView home = home(activity);
        DataController dc = new DataController();
        // 60 s of progress on node 1113; with its 170 s length, the row shows 170 − 60 = 110 s,
        // that is "1m 50s remaining".
        dc.realm.executeTransaction(r -> dc.humNode(1113).setProgress(60000L));
        dc.humNode(1114).setPlayed(true);

        open(activity, home, "Bibles");
        open(activity, Screens.allTab(activity), "King James Version");
        // Genesis (1111) and John (1115) have no summed duration yet, so both collection rows show
        // "---".
        assertEquals(asList("---", "---"), texts(Screens.allTab(activity), R.id.length_or_position_text));
        // Waits until both collections hold a positive duration; back and open then rebuild the
        // rows so they read the new totals.
        TestHost.waitUntil(() -> summed(dc.humNode(1111)) && summed(dc.humNode(1115)));
        back(activity);
        open(activity, Screens.allTab(activity), "King James Version");
        // Genesis 205 + 170 + 185 = 560 s gives 9m 20s, and John 250 + 155 = 405 s gives 6m 45s.
        assertEquals(asList("9m 20s", "6m 45s"), texts(Screens.allTab(activity), R.id.length_or_position_text));

        open(activity, Screens.allTab(activity), "Genesis");
        ListView genesis = Screens.allTab(activity);
        assertEquals(asList("3m 25s", "1m 50s remaining", "3m 5s"), texts(genesis, R.id.length_or_position_text));
        int played = ((TextView) genesis.getChildAt(2).findViewById(R.id.mediaTitle)).getCurrentTextColor();
        int unplayed = ((TextView) genesis.getChildAt(0).findViewById(R.id.mediaTitle)).getCurrentTextColor();
        // The played row (1114) has its title drawn at alpha 67, while an unplayed one stays fully
        // opaque.
        assertEquals(67, Color.alpha(played));
        assertEquals(255, Color.alpha(unplayed));

        // Three backs step from Genesis to King James Version, to Bibles, and then to home.
        back(activity);
        back(activity);
        back(activity);
        open(activity, home(activity), "Bible Listening Plans");
        open(activity, Screens.allTab(activity), "Gospel Starter Plan");
        // Plan rows show day labels in place of a length.
        assertEquals(asList("Day 1", "Day 2"), texts(Screens.allTab(activity), R.id.length_or_position_text));
    }

    @Test
    public void durationWorkerSumsTheTracksBelowANestedCollection() throws Exception {
        TestHost.start();
        Screens.loadCatalog();
        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        OneTimeWorkRequest bibles = new OneTimeWorkRequest.Builder(DurationWorker.class)
                .setInputData(new Data.Builder().putInt("Identifier", 1100).build()).build();
        // Built without input data, so it has no Identifier, and the worker is expected to fail
        // it.
        OneTimeWorkRequest noIdentifier = new OneTimeWorkRequest.Builder(DurationWorker.class).build();
        workManager.enqueue(asList(bibles, noIdentifier));
        // Both requests have to reach a finished state before their outcomes are read.
        TestHost.waitUntil(() -> finished(workManager, bibles.getId()) && finished(workManager, noIdentifier.getId()));

        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(bibles.getId()).get().getState());
        // KJV: Genesis 205+170+185 s, John 250+155 s; WEB: Psalms 80+105 s.
        assertEquals(Long.valueOf(1150000), new DataController().humNode(1100).getDurationValue());
        assertEquals(WorkInfo.State.FAILED, workManager.getWorkInfoById(noIdentifier.getId()).get().getState());
    }

    @Test
    public void starringARowListsItInTheFavoritesTab() {
        TestHost.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView home = home(activity);
        new DataController().humNode(1402).setFavorite(true); // unpublished: never listed

        open(activity, home, "Bibles");
        ListView favorites = (ListView) tab(activity, FavoritesListFragment.class).getView().findViewById(R.id.medialist_listview);
        // Nothing is starred yet; node 1402 is a favourite but is not listed.
        assertEquals(0, favorites.getAdapter().getCount());
        View kjv = Screens.allTab(activity).getChildAt(0);
        // The options button comes first, to reveal the favourite button in the row.
        kjv.findViewById(R.id.media_options).performClick();
        kjv.findViewById(R.id.favorite_button).performClick();

        TabLayout tabs = page(activity).getView().findViewById(R.id.contentTabs);
        tabs.getTabAt(1).view.performClick();
        // The favourites list is built from results that update live, so the row appears later;
        // the test waits for it.
        TestHost.waitUntil(() -> favorites.getChildCount() == 1);
        // Tapping the second tab also moves the view pager to page 1.
        assertEquals(1, ((ViewPager) page(activity).getView().findViewById(R.id.tabViewPager)).getCurrentItem());
        assertEquals(asList("King James Version"), texts(favorites, R.id.mediaTitle));
    }

    @Test
    public void searchActivityTitlesItsQuery() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("query", "Genesis");
        // No TestHost.start here: the title comes from the intent's query extra alone.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        assertEquals("Search results for Genesis:", text(activity.getWindow().getDecorView(), R.id.search_title));
    }

    @Test
    public void searchFindsLiveNodesByNameIgnoringCase() {
        TestHost.start();
        Screens.loadCatalog();
        // The collection 1111 and its three children all match "Genesis" despite the mixed case.
        assertEquals(asList(1111, 1112, 1113, 1114), ids(MediaHunterGatherer.getAllMediaItemsMatchingSearchQuery("gEnEsIs")));
        // Only 1401 comes back; 1402 is not live, so it is left out.
        assertEquals(asList(1401), ids(MediaHunterGatherer.getAllMediaItemsMatchingSearchQuery("EPISODE")));
        assertEquals(asList(), ids(MediaHunterGatherer.getAllMediaItemsMatchingSearchQuery("Revelation")));
    }

    @Test
    public void alternateSortOrdersApplyOnlyWhereAllowed() {
        TestHost.start();
        Screens.loadCatalog();
        DataController dc = new DataController();
        dc.humNode(1301).setPlayed(true);
        String[][] expected = {
                {"DEFAULT", "Grace Upon Grace", "Abiding in the Vine", "The Good Shepherd", "Called to Serve"},
                {"DATE", "The Good Shepherd", "Grace Upon Grace", "Called to Serve", "Abiding in the Vine"},
                {"PLAYED", "Abiding in the Vine", "The Good Shepherd", "Called to Serve", "Grace Upon Grace"},
                {"LENGTH", "Called to Serve", "Abiding in the Vine", "Grace Upon Grace", "The Good Shepherd"}};
        for (String[] order : expected) {
            dc.settings().setSortOrder(SortOrder.valueOf(order[0]));
            // order[0] is the failure message; subList(1, 5) holds the four expected names.
            assertEquals(order[0], asList(order).subList(1, 5), names(dc.humNode(1300).getSortedChildren()));
        }
        // The English node does not allow it: sortOrder, not length.
        assertEquals(asList("Bibles", "Bible Listening Plans", "Messages", "Podcasts"), names(dc.humNode(1001).getSortedChildren()));
    }

    private static int receivers(String action) {
        int count = 0;
        // Counts across the whole application, so receivers left by any screen are included.
        for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (registered.intentFilter.hasAction(action)) count++;
        }
        return count;
    }

    /** The home list once the media browser has delivered its rows. */
    private static ListView home(MainActivity activity) {
        TestHost.waitUntil(() -> {
            ListView list = activity.findViewById(R.id.base_screen_listview);
            // The list may not exist yet, so null is treated as not ready.
            return list != null && list.getChildCount() > 0;
        });
        return activity.findViewById(R.id.base_screen_listview);
    }

    private static InnerMediaPageFragment page(MainActivity activity) {
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.contentArea);
        // Null unless the content area currently holds a collection page.
        return shown instanceof InnerMediaPageFragment ? (InnerMediaPageFragment) shown : null;
    }

    private static Fragment tab(MainActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : page(activity).getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment;
        }
        // Fails with the class name when the page has no such tab.
        throw new AssertionError(type.getSimpleName());
    }

    /** Taps the row with this title and waits for the collection page's rows. */
    private static void open(MainActivity activity, ListView list, String title) {
        int position = 0;
        ArrayList<View> found = new ArrayList<>();
        while (found.isEmpty()) list.getChildAt(position++).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        // The loop increments once more after the match, so this steps back to the matching child.
        position--;
        list.performItemClick(list.getChildAt(position), position, position);
        // Waits until the new page shows this title and its ALL tab has rows.
        TestHost.waitUntil(() -> page(activity) != null && page(activity).getView() != null
                && title.equals(text(page(activity).getView(), R.id.collection_title)) && Screens.allTab(activity).getChildCount() > 0);
    }

    private static void back(MainActivity activity) {
        page(activity).getView().findViewById(R.id.back_arrow).performClick();
        TestHost.waitUntil(() -> true);
    }

    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            // Rows without the view are skipped, not counted as empty strings.
            if (view != null) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean summed(HUMNode node) {
        Long duration = node.getDurationValue();
        // A null or zero duration counts as not yet summed.
        return duration != null && duration > 0;
    }

    private static boolean finished(WorkManager workManager, UUID id) {
        try {
            return workManager.getWorkInfoById(id).get().getState().isFinished();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Integer> ids(List<HUMNode> nodes) {
        List<Integer> ids = new ArrayList<>();
        for (HUMNode node : nodes) ids.add(node.realmGet$identifier());
        return ids;
    }

    private static List<String> names(List<HUMNode> nodes) {
        List<String> names = new ArrayList<>();
        for (HUMNode node : nodes) names.add(node.realmGet$name());
        return names;
    }
}
