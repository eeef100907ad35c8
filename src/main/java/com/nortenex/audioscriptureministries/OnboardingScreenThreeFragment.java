/*
 * Third setup page, shown only in the English-only flow, where the user chooses which content
 * types appear on the home screen. initMap sets each of three keys to false, then sets true for
 * every name already stored in GlobalConfigValues. The checkboxes start from that map. Each click
 * updates the map and writes the full list of true keys back through GlobalConfigValues.
 */
package com.nortenex.audioscriptureministries;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.nortenex.audioscriptureministries.models.GlobalConfigValues;

import java.util.ArrayList;
import java.util.HashMap;

public class OnboardingScreenThreeFragment extends Fragment {

    private CheckBox biblePlanSelection, messagesSelection, podcastsSelection;
    /**
     * These strings serve both as map keys and as the values stored in the home screen
     * preferences, so they must match what GlobalConfigValues returns.
     */
    private String KEY_BIBLE_PLANS = "Bible Listening Plans";
    private String KEY_MESSAGES = "Messages";
    private String KEY_PODCASTS = "Podcasts";

    public OnboardingScreenThreeFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.viewpager_third, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // One map per view is shared by all three listeners, so each save reflects the state of
        // every box.
        HashMap<String, Boolean> mMap = initMap();
        biblePlanSelection = view.findViewById(R.id.bible_plans);
        messagesSelection = view.findViewById(R.id.messages_checkbox);
        podcastsSelection = view.findViewById(R.id.podcasts_checkbox);


        initCheckBoxes(mMap);

        biblePlanSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((CheckBox) view).isChecked()) {
                    mMap.put(KEY_BIBLE_PLANS, true);
                } else {
                    mMap.put(KEY_BIBLE_PLANS, false);
                }
                storeHomeScreenContent(mMap);
            }
        });

        messagesSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((CheckBox) view).isChecked()) {
                    mMap.put(KEY_MESSAGES, true);
                } else {
                    mMap.put(KEY_MESSAGES, false);
                }
                storeHomeScreenContent(mMap);
            }
        });

        podcastsSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((CheckBox) view).isChecked()) {
                    mMap.put(KEY_PODCASTS, true);
                } else {
                    mMap.put(KEY_PODCASTS, false);
                }
                storeHomeScreenContent(mMap);
            }
        });

    }

    private HashMap<String, Boolean> initMap() {
        HashMap<String, Boolean> map = new HashMap<>();
        map.put(KEY_BIBLE_PLANS, false);
        map.put(KEY_MESSAGES, false);
        map.put(KEY_PODCASTS, false);

        // A stored name outside the three keys is added too, and storeHomeScreenContent writes it
        // back because it walks every key.
        for (String item : new GlobalConfigValues(requireActivity()).getHomeScreenPreferences()) {
            map.put(item, true);
        }

        return map;
    }

    private void storeHomeScreenContent(HashMap<String, Boolean> mMap) {
        // The list follows HashMap iteration order, not the order of the checkboxes.
        ArrayList<String> toCache = new ArrayList<String>();
        for (String key : mMap.keySet()) {
            if (mMap.get(key)) {
                toCache.add(key);
            }
        }
        new GlobalConfigValues(requireActivity()).putHomeScreenPreferences(toCache);
    }

    private void initCheckBoxes(HashMap<String, Boolean> mMap) {
        // Boxes are only ever checked here; a false entry leaves the box as inflated.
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
}
