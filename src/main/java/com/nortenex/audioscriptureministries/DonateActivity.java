/*
 * Shows the donation screen: two buttons open external donation pages through ACTION_VIEW, a third
 * opens ContactUsActivity, and arrow images hint at more content above or below a ScrollView. A
 * one-shot layout listener shows the down arrow once the content is measured taller than the
 * viewport, and a scroll listener then sets both arrows on every scroll. attachBaseContext wraps
 * the context with ViewPump so the default font configured in CustomFontApplication applies to
 * this screen's views. The bottom navigation marks the donate tab and hands selections to
 * ActivityBase's onNavigationItemSelected.
 */
package com.nortenex.audioscriptureministries;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class DonateActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ImageButton imageButton = findViewById(R.id.back_arrow);

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        AppCompatButton donate = findViewById(R.id.donate_button);
        donate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iDonate = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://payments.example/donate")
                );
                startActivity(iDonate);
            }
        });

        AppCompatButton donateInternational = findViewById(R.id.donate_button_international);
        donateInternational.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iDonateInternational = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://giving.example/international")
                );
                startActivity(iDonateInternational);
            }
        });

        AppCompatButton contact = findViewById(R.id.contact_us_text);
        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iContact = new Intent(DonateActivity.this, ContactUsActivity.class);
                startActivity(iContact);
            }
        });

        final ScrollView scrollView = findViewById(R.id.scrollView);
        final ImageView imgScrollUp = findViewById(R.id.imgScrollUp);
        final ImageView imgScrollDown = findViewById(R.id.imgScrollDown);

        ViewTreeObserver vto = scrollView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Global layout fires on every layout pass; removing the listener makes the check
                // run once, after the first measurement.
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int scrollHeight = scrollView.getHeight();
                LinearLayout linearLayout = scrollView.findViewById(R.id.scrollContent);
                int contentHeight = linearLayout.getHeight();
                // Example: viewport 800, content 900, padding 16 and 16 gives 800 < 932, so the
                // down arrow is shown.
                boolean showScrollIndicators = scrollHeight < (contentHeight + scrollView.getPaddingTop() + scrollView.getPaddingBottom());
                if(showScrollIndicators) {
                    imgScrollDown.setVisibility(View.VISIBLE);
                }
            }
        });

        vto.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Hide/show indicator arrows as needed.
                int scrollDist = scrollView.getScrollY();
                // The first child's bottom is the full content height. With height 800 and bottom
                // 1200, scrollY 0 hides the up arrow and shows the down one; at scrollY 400, 1200
                // > 1200 is false, so the down arrow hides.
                int scrollHeight = scrollView.getChildAt(0).getBottom();
                int scrollVisibleHeight = scrollView.getHeight() + scrollDist;

                imgScrollUp.setVisibility((scrollDist > 0 ? View.VISIBLE : View.GONE));
                imgScrollDown.setVisibility((scrollHeight > scrollVisibleHeight ? View.VISIBLE : View.GONE));
            }
        });

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_donate);
        // The tab is selected before the listener is attached, so this call is not handled as a
        // navigation.
        bottomNavigationView.setSelectedItemId(R.id.nav_donate);
        bottomNavigationView.setOnNavigationItemSelectedListener(this::onNavigationItemSelected);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    boolean shouldClearActivityStack() {
        return false;
    }
}
