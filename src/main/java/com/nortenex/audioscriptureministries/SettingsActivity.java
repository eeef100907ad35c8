/*
 * Lets the user view and change app settings. onCreate copies the stored Wi-Fi download flag and
 * sort order into the widgets, and onPause writes the widgets back. Home-screen content checkboxes
 * are saved on every click, but are shown only when English alone or no language is enabled. A
 * MediaBrowserCompat connection to AudioPlayerService reads the root's first child, whose
 * children's names fill a Bible picker dialog that saves its choices when closed.
 */
package com.nortenex.audioscriptureministries;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.nortenex.audioscriptureministries.inner_media.BibleListAdapter;
import com.nortenex.audioscriptureministries.models.GlobalConfigValues;
import com.nortenex.audioscriptureministries.models.HUMLanguage;
import com.nortenex.audioscriptureministries.models.HUMNode;
import com.nortenex.audioscriptureministries.models.HumAppSettings;
import com.nortenex.audioscriptureministries.models.SortOrder;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class SettingsActivity extends ActivityBase {


    @BindView(R.id.download_checkbox)
    CheckBox download;

    @BindView(R.id.defaultRadioButton) RadioButton defaultSortOrderRadioButton;
    @BindView(R.id.nameRadioButton) RadioButton nameSortOrderRadioButton;
    @BindView(R.id.dateRadioButton) RadioButton dateSortOrderRadioButton;
    @BindView(R.id.playedRadioButton) RadioButton playedSortOrderRadioButton;
    @BindView(R.id.lengthRadioButton) RadioButton lengthSortOrderRadioButton;

    @BindView(R.id.dropdown_home_screen_settings) LinearLayout homeScreenSettings;

    /**
     * Looked up by id only when the home-screen section is shown, so they stay null otherwise.
     */
    private CheckBox biblePlanSelection;
    private CheckBox messagesSelection;
    private CheckBox podcastsSelection;

    /**
     * These strings are both the map keys and the values saved as home-screen preferences, so
     * changing one leaves earlier saved choices unmatched.
     */
    private String KEY_BIBLE_PLANS = "Bible Listening Plans";
    private String KEY_MESSAGES = "Messages";
    private String KEY_PODCASTS = "Podcasts";


    DataController dataController = new DataController();
    /**
     * Becomes false once onCreate has applied the stored values.
     */
    private Boolean inSetup = true;
    ImageButton bibleDropdown;
    MediaBrowserCompat mMediaBrowser;
    ArrayList<String> bibles;
    Context context;
    /**
     * Null until getBibles builds it, and the dropdown button stays disabled until then.
     */
    AlertDialog dialog;

    private void handleLanguageSwap() {
        // Skipped while inSetup is true, so restoring stored values in onCreate never triggers the
        // broadcast.
        if (!inSetup) {
            dataController.settings();
            this.getApplicationContext().sendBroadcast(new Intent("LanguagesWeWantChanged"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        setTitle(getString(R.string.settings));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0);
        // Binding must follow setContentView because it searches the window's decor view; the
        // bound fields below are null before it.
        ButterKnife.bind(this);

        context = this;

        HumAppSettings settings = dataController.settings();
        download.setChecked(settings.getOnlyDownloadContentWhenConnectedToWiFi());

        SortOrder sortOrder = settings.getSortOrder();
        // Checks the button matching the stored order and unchecks the other four; for example,
        // NAME checks only nameSortOrderRadioButton.
        defaultSortOrderRadioButton.setChecked(SortOrder.DEFAULT == sortOrder);
        nameSortOrderRadioButton.setChecked(SortOrder.NAME == sortOrder);
        dateSortOrderRadioButton.setChecked(SortOrder.DATE == sortOrder);
        playedSortOrderRadioButton.setChecked(SortOrder.PLAYED == sortOrder);
        lengthSortOrderRadioButton.setChecked(SortOrder.LENGTH == sortOrder);
        inSetup = false;

        // Set up bottom nav view
        BottomNavigationView navigation = findViewById(R.id.bottom_navigation_settings);
        navigation.setSelectedItemId(R.id.nav_settings);
        navigation.setOnNavigationItemSelectedListener(this::onNavigationItemSelected);

        bibleDropdown = findViewById(R.id.dropdown_button__settings);
        bibleDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialog is assigned only in getBibles, which also enables this button, so a click
                // can't reach show on a null dialog.
                dialog.show();
            }
        });
        // Enabled once the bible list has been loaded
        bibleDropdown.setEnabled(false);

        // The connection completes asynchronously, and mConnectionCallback then starts loading the
        // Bible list.
        mMediaBrowser = new MediaBrowserCompat(
                this,
                new ComponentName(this, AudioPlayerService.class),
                mConnectionCallback,
                null);
            if(!mMediaBrowser.isConnected()) { mMediaBrowser.connect(); };

        setupContentsSelection();

    }

    /**
     * Builds the current home-screen choices, then either hides the section or restores the
     * checkboxes and saves the whole map after every toggle. The three listeners share one map, so
     * each save also includes the other two boxes' latest states.
     */
    private void setupContentsSelection() {
        HashMap<String, Boolean> map = initMap();
        // let's just default to this only if there is only one language as english
        if (!checkEnglishOnly()) {
            homeScreenSettings.setVisibility(View.GONE);
        } else {
            biblePlanSelection = findViewById(R.id.bible_plans_settings);
            messagesSelection = findViewById(R.id.messages_checkbox_settings);
            podcastsSelection = findViewById(R.id.podcasts_checkbox_settings);
            initCheckBoxes(map);
            biblePlanSelection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A checkbox toggles itself before onClick runs, so isChecked already reports
                    // the new state.
                    if (((CheckBox) v).isChecked()) {
                        map.put(KEY_BIBLE_PLANS, true);
                    } else {
                        map.put(KEY_BIBLE_PLANS, false);
                    }
                    storeHomeScreenContent(map);
                }
            });
            messagesSelection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((CheckBox) v).isChecked()) {
                        map.put(KEY_MESSAGES, true);
                    } else {
                        map.put(KEY_MESSAGES, false);
                    }
                    storeHomeScreenContent(map);
                }
            });
            podcastsSelection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((CheckBox) v).isChecked()) {
                        map.put(KEY_PODCASTS, true);
                    } else {
                        map.put(KEY_PODCASTS, false);
                    }
                    storeHomeScreenContent(map);
                }
            });
        }
    }

    /**
     * Starts all three keys at false, then marks each stored preference true. A stored key outside
     * the three is added too and is saved again on the next toggle. Example: stored ["Messages"]
     * gives Bible plans false, Messages true, Podcasts false.
     */
    private HashMap<String, Boolean> initMap() {
        HashMap<String, Boolean> mMap = new HashMap<>();
        mMap.put(KEY_BIBLE_PLANS, false);
        mMap.put(KEY_MESSAGES, false);
        mMap.put(KEY_PODCASTS, false);

        GlobalConfigValues mConfig = new GlobalConfigValues(this);
        ArrayList<String> homeScreenSettings = mConfig.getHomeScreenPreferences();
        for (String key : homeScreenSettings) {
            mMap.put(key, true);
        }
        return  mMap;
    }

    private void initCheckBoxes(HashMap<String,Boolean> mMap) {
        // Unboxing can't meet null because initMap always puts all three keys; a false value
        // leaves the box as the layout set it.
        if (mMap.get(KEY_BIBLE_PLANS)) {
            biblePlanSelection.setChecked(true);
        }
        if (mMap.get(KEY_PODCASTS)) {
            podcastsSelection.setChecked(true);
        }
        if (mMap.get(KEY_MESSAGES)) {
            messagesSelection.setChecked(true);
        }
    }


    /**
     * Saves the keys whose value is true, in HashMap iteration order rather than insertion order;
     * an all-false map saves an empty list.
     */
    private void storeHomeScreenContent(HashMap<String, Boolean> mMap ) {
        ArrayList<String> homeScreenContent = new ArrayList<>();
        for (String key : mMap.keySet()) {
            if (mMap.get(key)) {
                homeScreenContent.add(key);
            }
        }
        GlobalConfigValues mConfig = new GlobalConfigValues(this);
        mConfig.putHomeScreenPreferences(homeScreenContent);
    }


    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    Log.e("OnConnected", "onboarding We're in onConnected at least");
                    // Unsubscribes the root before subscribing, so mSubscriptionCallback is the
                    // only callback registered for it.
                    mMediaBrowser.getSessionToken();
                    String mediaId = mMediaBrowser.getRoot();
                    mMediaBrowser.unsubscribe(mediaId);
                    //Subscribe to media
                    mMediaBrowser.subscribe(mediaId, mSubscriptionCallback);
                }
            };

    private final MediaBrowserCompat.SubscriptionCallback mSubscriptionCallback =
           new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                Log.d("onConnected", "2frag kids");
                // Only the first child is used. Its media id must parse as a decimal integer,
                // which getBibles treats as a HUMNode id.
                if(children.get(0).getMediaId() != null) {
                    int mediaId = Integer.parseInt(children.get(0).getMediaId());
                    getBibles(mediaId);

                }
            }

            @Override
            public void onError(String id) {
                super.onError(id);
            }
    };


    /**
     * Reads the names of that node's sorted children in order, builds the picker dialog from them,
     * and only then enables the dropdown button. Each call replaces both bibles and dialog.
     */
    private void getBibles(int mediaId) {
        bibles= new ArrayList<>();
        List<HUMNode> bibleChildren = new DataController().humNode(mediaId).getSortedChildren();
        for (HUMNode bibleMenu : bibleChildren) {
            String bible = bibleMenu.realmGet$name();
            bibles.add(bible);
            Log.d("onConnected", bible);

        }
        dialog = getBibleDialog(bibles);
        // Touching outside can't dismiss the dialog, so by touch the close button, which also
        // saves, is the way out.
        dialog.setCanceledOnTouchOutside(false);
        bibleDropdown.setEnabled(true);
    }


    /**
     * Builds the picker around a RecyclerView whose adapter holds a map of Bible name to selected
     * state. The close button saves whatever that map holds when it is pressed.
     */
    private AlertDialog getBibleDialog(ArrayList<String> mbibles) {
        AlertDialog.Builder AlertBuilder = new AlertDialog.Builder(context);

        View bibleListLayout = getLayoutInflater().inflate(R.layout.bible_dropdown, null);

        ImageButton closeBibleDialog = bibleListLayout.findViewById(R.id.close_dropdown_button_two);
        RecyclerView bibleListView = bibleListLayout.findViewById(R.id.bible_listview);

        BibleListAdapter adapter = new BibleListAdapter(mbibles);
        // Replaces adapter.map with the stored selection, so the close handler below saves this
        // same map object.
        adapter.map = getStoredMap(mbibles);
        bibleListView.setAdapter(adapter);
        bibleListView.setLayoutManager(new LinearLayoutManager(this));


        closeBibleDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity field, which getBibles sets from this method's result.
                dialog.dismiss();
                storeBibleSelections(adapter.map);
            }
        });
        AlertBuilder.setView(bibleListLayout);
        return AlertBuilder.create();
    }

    /**
     * Every listed Bible starts false and each stored preference is then set true. A stored name
     * no longer in the list still enters the map as true, so storeBibleSelections saves it again.
     * Example: list [A, B] with stored [B, C] gives A false, B true, C true.
     */
    private HashMap<String, Boolean> getStoredMap(ArrayList<String> mbibles) {
        HashMap<String, Boolean> mMap = new HashMap<>();
        for (String bible : mbibles) {
            mMap.put(bible, false);
        }
        GlobalConfigValues mConfig = new GlobalConfigValues(this);
        ArrayList<String> bibles = mConfig.getBiblePreferences();
        if (!bibles.isEmpty()) {
            for (String bible : bibles) {
                mMap.put(bible, true);
            }
        }
        return mMap;
    }

    /**
     * Replaces the stored Bible preferences with the keys mapped to true, in HashMap order;
     * unchecking everything stores an empty list.
     */
    private void storeBibleSelections(HashMap<String, Boolean> mMap ) {
        ArrayList<String> bibles = new ArrayList<>();
        for (String key : mMap.keySet()) {
            if (mMap.get(key)) {
                bibles.add(key);
            }
        }
        GlobalConfigValues mConfig = new GlobalConfigValues(this);
        mConfig.putBiblePreference(bibles);
        new GlobalConfigValues(this).getBiblePreferences();
        Log.d("const", "const");
    }


    @Override
    boolean shouldClearActivityStack() {
        return false;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // ViewPump wraps the base context, so view inflation in this activity passes through
        // ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override

    public void onPause() {
        super.onPause();
        HumAppSettings settings = dataController.settings();
        settings.setOnlyDownloadContentWhenConnectedToWiFi(download.isChecked());

        // Later checks win: with both date and played checked the order would be PLAYED, and with
        // none checked it stays DEFAULT. The default button therefore needs no check of its own.
        SortOrder sortOrder = SortOrder.DEFAULT;
        sortOrder = nameSortOrderRadioButton.isChecked() ? SortOrder.NAME : sortOrder;
        sortOrder = dateSortOrderRadioButton.isChecked() ? SortOrder.DATE : sortOrder;
        sortOrder = playedSortOrderRadioButton.isChecked() ? SortOrder.PLAYED : sortOrder;
        sortOrder = lengthSortOrderRadioButton.isChecked() ? SortOrder.LENGTH : sortOrder;
        settings.setSortOrder(sortOrder);
    }

    @Override
    protected void onDestroy() {
        // Releases the service binding that onCreate opened.
        mMediaBrowser.disconnect();
        super.onDestroy();
    }

    /**
     * Returns true when no language is on, or when the only one on has the display name exactly
     * "English" (case-sensitive equals). Two or more enabled languages give false; for example,
     * English and Spanish together give false.
     */
    private boolean checkEnglishOnly() {
        ArrayList<String> checkedLanguages= new ArrayList<String>();
        for (HUMLanguage language : languages()) {
            if (language.getOn()) {
                checkedLanguages.add(language.getDisplayName());
            }
        }
        if (checkedLanguages.isEmpty()) {
            return true;
        } else if (checkedLanguages.size() > 1){
            return false;
        } else if (checkedLanguages.get(0).equals("English")) {
            return true;
        } else {
            return false;
        }
    }

    private RealmResults<HUMLanguage> languages() {
        DataController mControl = new DataController();
        return mControl.languages();
    }
}
