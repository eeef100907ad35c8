/*
 * Contact screen with two tabs, audio message and written message, whose pages come from
 * AudioToWrittenContactTabAdapter in a ViewPager. Two listeners keep tabs and pager in step: page
 * changes move the tab selection, and tab selection moves the pager. Each tab uses a custom view
 * with a label and an accessibility button, and the bottom navigation marks the contact item and
 * sends selections to the inherited onNavigationItemSelected.
 */
package com.nortenex.audioscriptureministries;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.nortenex.audioscriptureministries.contact.AudioToWrittenContactTabAdapter;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Objects;

public class ContactUsActivity extends ActivityBase {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contactus);
        this.setTitle(getString(R.string.contact_us));

        // Use the toolbar as the action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Throws if setting the toolbar left no action bar; the next line's call relies on this
        // check.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        // Zero elevation removes the shadow between the toolbar and the tab strip below it.
        getSupportActionBar().setElevation(0);

        ViewPager tabViewPager = findViewById(R.id.tabViewPager);
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        AudioToWrittenContactTabAdapter fsPagerAdapter =
                new AudioToWrittenContactTabAdapter(supportFragmentManager);
        tabViewPager.setAdapter(fsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.contentTabs);

        // Tabs are added in the adapter's page order, because onTabSelected passes the tab
        // position straight to the pager.
        TabLayout.Tab firstTab = tabLayout.newTab();
        TabLayout.Tab firstTabView = firstTab.setCustomView(buildTabLayoutFor(getString(R.string.audio_message), tabViewPager));
        tabLayout.addTab(firstTabView);

        TabLayout.Tab secondTab =
                tabLayout.newTab().setCustomView(buildTabLayoutFor(getString(R.string.written_message), tabViewPager));
        tabLayout.addTab(secondTab);
        // Pager-to-tab direction: swiping updates the selected tab and indicator.
        tabViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Tab-to-pager direction; reselecting or leaving a tab needs no action.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                tabViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });

        BottomNavigationView navigation = findViewById(R.id.bottom_navigation_contact_us);
        // Set before the listener is attached, so marking the contact item does not trigger
        // navigation.
        navigation.setSelectedItemId(R.id.nav_contact);
        navigation.setOnNavigationItemSelectedListener(this::onNavigationItemSelected);
    }

    @Override
    boolean shouldClearActivityStack() {
        // Answers false to the base class's stack-clearing query for this screen.
        return false;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes this activity's view inflation through ViewPump's
        // interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private View buildTabLayoutFor(final String tabText, ViewGroup viewPager) {
        LayoutInflater mInflater = getLayoutInflater();
        // Inflated with no parent because the TabLayout attaches the custom view itself; the lint
        // warning about ignored root layout params is suppressed.
        @SuppressLint("InflateParams")
        View tabView = mInflater.inflate(R.layout.contact_tab_view, null);
        TextView textView = tabView.findViewById(R.id.text1);
        textView.setText(tabText);
        textView = tabView.findViewById(R.id.text1);
        // getDimension already returns pixels, so the size is set in PX to avoid scaling it a
        // second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                this.getResources().getDimension(R.dimen.trackDurationSize));
        ImageButton accBtn = tabView.findViewById(R.id.accessibility_tab);
        accBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells the tabs apart by comparing the label with the string resource; both
                // branches only log.
                if (tabText.equals(getString(R.string.audio_message))) {
                    Log.w("accessible", "Audio Message!");
                } else {
                    Log.w("accessible", "Written Message!");
                }
            }
        });
        return tabView;
    }
}
