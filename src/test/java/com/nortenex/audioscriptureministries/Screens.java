package com.nortenex.audioscriptureministries;

import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.nortenex.audioscriptureministries.inner_media.FavoritesListFragment;
import com.nortenex.audioscriptureministries.models.DurationWorker;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** What several tests do on the app's screens: load the catalog, find rows, let row work end. */
final class Screens {
    private Screens() {}

    /** The catalog loaded from the server stand-in through the app's own tasks. */
    static void loadCatalog() {
        MediaHunterGatherer gatherer = new MediaHunterGatherer(RuntimeEnvironment.getApplication());
        gatherer.getTheWordOfTheLord(null);
        TestHost.waitUntil(gatherer::isInitialized);
    }

    /** Collection rows queue DurationWorker; let it finish on this test's store, not the next one's. */
    static void awaitDurationWork() {
        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        TestHost.waitUntil(() -> {
            try {
                for (WorkInfo info : workManager.getWorkInfosByTag(DurationWorker.class.getName()).get()) {
                    if (!info.getState().isFinished()) return false;
                }
                return true;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The All tab's list of the collection page shown in MainActivity. */
    static ListView allTab(MainActivity main) {
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.contentArea);
        for (Fragment fragment : page.getChildFragmentManager().getFragments()) {
            if (!(fragment instanceof FavoritesListFragment)) return fragment.getView().findViewById(R.id.medialist_listview);
        }
        throw new AssertionError("no All tab");
    }

    /** The list's row that shows this text. */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }
}
