/*
 * Shows the list of languages stored in Realm and reloads it by swipe-to-refresh. The languages
 * that are on when the screen opens are saved in priorSelections. That snapshot is compared with
 * the current ones when the activity finishes or is asked whether to clear the activity stack. A
 * refresh starts two background tasks, and the list is reloaded only after both report done.
 */
package com.nortenex.audioscriptureministries;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import com.nortenex.audioscriptureministries.inner_media.LanguageListAdaptor;
import com.nortenex.audioscriptureministries.models.GlobalConfigValues;
import com.nortenex.audioscriptureministries.models.HUMLanguage;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.realm.RealmResults;

import java.util.ArrayList;

public class LanguageActivity extends ActivityBase {

  private ListView         lView;
  private LanguageListAdaptor languageListAdaptor;
  private SwipeRefreshLayout srl;
  /**
   * One flag per background task, so the list reload and spinner stop wait until both tasks have
   * reported done.
   */
  private Boolean            languageTaskRunning = false, updatesTaskRunning = false;
  /**
   * Snapshot of the languages that were on when the screen opened, used by compareToPrior.
   */
  private ArrayList<HUMLanguage> priorSelections = new ArrayList<>();

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_languages);
    setTitle(getString(R.string.languages));
    Toolbar tb = findViewById(R.id.toolbar);
    lView = findViewById(R.id.languages_listview);
    setSupportActionBar(tb);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setElevation(0);
    ButterKnife.bind(this);
    // Taken before the adapter is built, so it holds the state before the user can toggle anything
    // in the list.
    this.priorSelections = setPriorActiveLanguages(this.languages());
    this.languageListAdaptor = new LanguageListAdaptor(this.languages(), this);
    this.lView.setItemsCanFocus(false);
    this.lView.setAdapter(languageListAdaptor);
    final LanguageActivity thisLA = this;
    this.srl = findViewById(
        R.id.swiperefreshLanguages); srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      // Both flags are set before either task starts, so a task that reports done early cannot end
      // the refresh while the other is still running.
      @Override public void onRefresh() {
        Log.d("Swipe Refresh", "Listener called");
        GetLanguagesTask glt = new GetLanguagesTask();
        glt.languageActivity = thisLA;
        languageTaskRunning = true;
        glt.execute();
        GetUpdatesTask gst = new GetUpdatesTask();
        gst.languageActivity = thisLA;
        updatesTaskRunning = true;
        gst.execute();
      }
    });
    BottomNavigationView bnv = findViewById(R.id.bottom_navigation_language);
    bnv.setSelectedItemId(R.id.nav_languages);
    bnv.setOnNavigationItemSelectedListener(this::onNavigationItemSelected);
  }

  /**
   * Collects the languages that are on, keeping their order from the Realm results.
   */
  private ArrayList<HUMLanguage> setPriorActiveLanguages(RealmResults<HUMLanguage> totalLanguages) {
    ArrayList<HUMLanguage> list = new ArrayList<>();
    for (HUMLanguage lang : totalLanguages) {
      if (lang.getOn()) {
        list.add(lang);
      }
    }
    return list;
  }

  // Resets the stored Bible preference and stops playback when none of the
  // previously active languages is still on.
  private boolean compareToPrior(ArrayList<HUMLanguage> list) {
    RealmResults<HUMLanguage> totalLanguages = languages();
    boolean shouldClearActivityStack = true;
    ArrayList<HUMLanguage> languages = new ArrayList<>();
    for (HUMLanguage lang : totalLanguages) {
      if (lang.getOn()) {
        languages.add(lang);
      }
    }
    // If no language is on, returns true at once; the preference reset and service stop below are
    // skipped.
    if (languages.size() == 0) {
      return true;
    }
    // Any one prior language that is still on is enough to keep the stack. An empty prior list
    // leaves the flag true, so the reset runs whenever at least one language is now on.
    for (HUMLanguage item : list) {
      if (languages.contains(item)) {
        shouldClearActivityStack = false;
      }
    }
    if (shouldClearActivityStack) {
      GlobalConfigValues config = new GlobalConfigValues(this);
      ArrayList<String> biblePreferences = new ArrayList<>();
      config.putBiblePreference(biblePreferences);
      SharedPreferences preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
      preferences.edit().putString(GlobalConfigValues.KEY_LAST_MEDIA, "").apply();
      stopService(new Intent(this, AudioPlayerService.class));
    }
    return shouldClearActivityStack;
  }

  /**
   * Runs the comparison for its side effects and ignores the result.
   */
  @Override public void finish() {
    this.compareToPrior(this.priorSelections);
    super.finish();
  }

  /**
   * Side effects happen here too, so the reset and service stop can run again on a later finish.
   */
  @Override boolean shouldClearActivityStack() {
    return compareToPrior(this.priorSelections);
  }

  /**
   * Only the second of the two done calls reloads the adapter and stops the refresh spinner.
   */
  public void setLanguageTaskDone() {
    languageTaskRunning = false;
    if (!languageTaskRunning && !updatesTaskRunning) {
      this.languageListAdaptor.updateData(languages());
      srl.setRefreshing(false);
    }
  }

  public void setUpdatesTaskDone() {
    updatesTaskRunning = false;
    if (!languageTaskRunning && !updatesTaskRunning) {
      this.languageListAdaptor.updateData(languages());
      srl.setRefreshing(false);
    }
  }

  /**
   * Builds a new DataController on each call, so every caller reads a fresh query result.
   */
  private RealmResults<HUMLanguage> languages() {
    DataController dc = new DataController();
    return dc.languages();
  }
}
