/*
 * Shows the second onboarding slide, where the user picks Bibles from a checklist dialog. Each
 * resume hides and disables the dropdown, drops the parent activity's media browser connection if
 * it is connected, and opens this fragment's own connection to AudioPlayerService. Once connected,
 * it subscribes to the root, reads the first child's media ID as a node ID, and getBibles lists
 * that node's sorted children names. The names build the dialog and the title label, both seeded
 * from the stored Bible preferences, and closing the dialog writes the checked titles back.
 */
package com.nortenex.audioscriptureministries;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortenex.audioscriptureministries.inner_media.BibleListAdapter;
import com.nortenex.audioscriptureministries.models.GlobalConfigValues;
import com.nortenex.audioscriptureministries.models.HUMNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment for the second viewpager slide. This screen
 * displays Bible iterations and contains the dropdown menu.
 */
public class OnboardingScreenTwoFragment extends Fragment {

    ProgressBar progressBar;
    TextView lblTitle, lblStep2;
    LinearLayout dropdownButton;
    ImageButton dropdownButtonB;
    /**
     * Titles of the node's children in sorted order, rebuilt by each getBibles call and used for
     * both the dialog rows and the keys of the checked map.
     */
    ArrayList<String> bibles;
    /**
     * Null until getBibles runs, which is why the buttons that show it stay disabled until then.
     */
    AlertDialog dialog;
    OnboardingActivity parentActivity;
    /**
     * This fragment's own browser: a new one is created in every onResume and disconnected in
     * onPause.
     */
    MediaBrowserCompat mMediaBrowser;
    View customLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.viewpager_second, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast assumes the host is OnboardingActivity and fails for any other activity.
        parentActivity = (OnboardingActivity) getActivity();

        progressBar = view.findViewById(R.id.progressBar_onboarding);

        lblStep2 = view.findViewById(R.id.step_two);
        lblTitle = view.findViewById(R.id.dropdown_title_two);
        dropdownButton = view.findViewById(R.id.dropdown_title_layout);
        dropdownButtonB = view.findViewById(R.id.dropdown_button_two);
    }

    @Override
    public void onResume() {
        // Hide the dropdown and connect to the audio service to load the Bibles
        dropdownButton.setVisibility(View.GONE);
        if (OnboardingActivity.checkEnglishOnly()) {
            lblStep2.setText(R.string.step_2of3);
        } else {
            lblStep2.setText(R.string.step_2of2);
        }

        Log.d("vp2", String.valueOf(parentActivity.getMediaBrowser().isConnected()));
        dropdownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });

        dropdownButtonB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });
        // Disabled until getBibles has built the dialog, since a click before that would call show
        // on a null dialog.
        dropdownButton.setEnabled(false);
        dropdownButtonB.setEnabled(false);

        // The activity's browser gives up its root subscription and disconnects before this
        // fragment connects its own, so only one of the two stays in use.
        if (parentActivity.getMediaBrowser().isConnected()) {
            onConnected();
        }
        mMediaBrowser = new MediaBrowserCompat(getActivity(),
                new ComponentName(getActivity(), AudioPlayerService.class),
                mConnectionCallback,
                null); // optional Bundle
        mMediaBrowser.connect();

        super.onResume();
    }

    // Calls out to the Audio Player Service to get our Bible items
    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    Log.e("OnConnected", "onboarding We're in onConnected at least");

                    mMediaBrowser.getSessionToken();
                    String root = mMediaBrowser.getRoot();

                    // The progress bar stays visible until getBibles hides it after the list
                    // loads.
                    progressBar.setVisibility(View.VISIBLE);
                    // Unsubscribing first clears any earlier subscription to the root, so the
                    // subscription callback is registered only once per connection.
                    mMediaBrowser.unsubscribe(root);
                    mMediaBrowser.subscribe(root, mSubscriptionCallback);
                }
            };
    private final MediaBrowserCompat.SubscriptionCallback mSubscriptionCallback =
            new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                    // Expects at least one child, because get(0) throws on an empty list, and only
                    // the first child is read.
                    String currentData = children.get(0).getMediaId();
                    Log.d("viewpager2", currentData + " " + String.valueOf(children.size()));

                    // Load the Bibles under the first child
                    if (currentData != null) {
                        // The media ID must be a decimal integer, since parseInt throws otherwise;
                        // for example "12" loads the Bibles under node 12.
                        int pqId = Integer.parseInt(children.get(0).getMediaId());
                        getBibles(pqId);
                    }
                }

                @Override
                public void onError(@NonNull String parentId) {
                    super.onError(parentId);
                }
            };

    // Queries our local db for the Bible.
    private void getBibles(int parentId) {
        // Called from the subscription callback. It collects the names, builds the dialog, reveals
        // and enables the dropdown, then sets the title from the stored preferences.
        bibles = new ArrayList<>();
        DataController dataControl = new DataController();

        HUMNode biblePlayQueue = dataControl.humNode(parentId);
        for (HUMNode bible : biblePlayQueue.getSortedChildren()) {
            String bibleTitle = bible.realmGet$name();
            bibles.add(bibleTitle);
            Log.d("viewpager2", bibleTitle);
        }
        dialog = getBibleDialog(bibles);
        // Touches outside the dialog do not dismiss it, which keeps the close button as the way to
        // leave it and save.
        dialog.setCanceledOnTouchOutside(false);

        progressBar.setVisibility(View.GONE);
        dropdownButton.setEnabled(true);
        dropdownButtonB.setEnabled(true);
        dropdownButton.setVisibility(View.VISIBLE);

        HashMap<String, Boolean> isBibleChecked = getStoredMap(bibles);
        setSelectedBiblesTitle(isBibleChecked);
    }

    /**
     * Releases the activity's browser. Its root is read only after isConnected has been checked,
     * because getRoot needs a finished connection.
     */
    private void onConnected() {
        String root = parentActivity.getMediaBrowser().getRoot();
        parentActivity.getMediaBrowser().unsubscribe(root);
        parentActivity.getMediaBrowser().disconnect();
    }

    // Sets up the dropdown menu dialog
    private AlertDialog getBibleDialog(ArrayList<String> bibles) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getContext());
        // The close handler reads adapter.map, so whatever state the adapter keeps in that map is
        // what gets stored.
        customLayout = getLayoutInflater().inflate(R.layout.bible_dropdown, null);

        ImageButton closeDialog = customLayout.findViewById(R.id.close_dropdown_button_two);
        RecyclerView listview = customLayout.findViewById(R.id.bible_listview);

        BibleListAdapter adapter = new BibleListAdapter(bibles);
        HashMap<String, Boolean> isBibleChecked = getStoredMap(bibles);
        adapter.map = isBibleChecked;

        listview.setAdapter(adapter);
        listview.setLayoutManager(new LinearLayoutManager(getActivity()));

        closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selections are saved first and the title is then rebuilt from the stored map, so
                // the label shows what was saved.
                storeBibleSelections(adapter.map);
                setSelectedBiblesTitle(getStoredMap(bibles));
                dialog.dismiss();
            }
        });
        mBuilder.setView(customLayout);
        return mBuilder.create();
    }

    /**
     * Counts the entries set to true. For example, {A: true, B: false} gives the title "A", and
     * two true entries give "2 Bibles Selected". Which title counts as "first" follows HashMap
     * iteration order, not list order.
     */
    private void setSelectedBiblesTitle(HashMap<String, Boolean> isBibleChecked) {
        int selectedBiblesCount = 0;
        String firstSelectedBible = null;
        for (String bible : isBibleChecked.keySet()) {
            if (isBibleChecked.get(bible)) {
                if (firstSelectedBible == null) {
                    firstSelectedBible = bible;
                }
                selectedBiblesCount++;
            }
        }

        // No selected bible
        if (selectedBiblesCount == 0) {
            lblTitle.setText(R.string.choose_bible);

        // 1 selected bible
        } else if (selectedBiblesCount == 1) {
            lblTitle.setText(firstSelectedBible);

        // Multiple selected bibles
        } else {
            lblTitle.setText(String.format("%d Bibles Selected", selectedBiblesCount));
        }
    }

    /**
     * Every listed title starts false, then each stored title is set true. A stored title that is
     * not in mBibles is added as a new true key: bibles [A, B] with stored [B, C] gives {A: false,
     * B: true, C: true}, so the title reads "2 Bibles Selected".
     */
    private HashMap<String, Boolean> getStoredMap(ArrayList<String> mBibles) {
        HashMap<String, Boolean> map = new HashMap<>();
        for(String s : mBibles) {
            map.put(s, false);
        }

        GlobalConfigValues configValues = new GlobalConfigValues(requireActivity());
        ArrayList<String> selectedChecks = configValues.getBiblePreferences();
        if (!selectedChecks.isEmpty()) {
            for (String title : selectedChecks) {
                map.put(title, true);
            }
        }
        return map;
    }

    /**
     * Saves only the keys whose value is true, in HashMap iteration order, replacing the stored
     * list through putBiblePreference.
     */
    private void storeBibleSelections(HashMap<String, Boolean> map) {
        ArrayList<String> selectedBibles = new ArrayList<>();
        for(String key : map.keySet()) {
            if(map.get(key)) {
                selectedBibles.add(key);
            }
        }
        GlobalConfigValues configValues = new GlobalConfigValues(requireActivity());
        configValues.putBiblePreference(selectedBibles);

        GlobalConfigValues storedValues = new GlobalConfigValues(requireActivity());
        storedValues.getBiblePreferences();

        Log.d("const", "const");

    }

    /**
     * getRoot throws IllegalStateException if the browser has not finished connecting. The catch
     * swallows that, and disconnect still runs, so a connection still under way is dropped too.
     */
    @Override
    public void onPause() {
        // The dropdown stays hidden until getBibles shows it again after the next load.
        dropdownButton.setVisibility(View.GONE);
        super.onPause();
        try {
            String root = mMediaBrowser.getRoot();
            mMediaBrowser.unsubscribe(root);
        } catch (Exception npe) {
        }
        mMediaBrowser.disconnect();
    }
}
