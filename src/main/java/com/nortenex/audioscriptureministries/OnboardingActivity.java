/*
 * Runs the first-launch flow. It shows the terms dialog until the terms are accepted, then
 * connects to AudioPlayerService's media browser so content loads. After that it walks the user
 * through paged setup screens before opening MainActivity. onResume reads the stored settings and
 * picks one branch. When the browser connects, its callback subscribes to the root, and the
 * subscription callback marks content as loaded and builds the pager. The page count and the
 * Next/Done labels follow checkEnglishOnly. Settings are read and written through a new
 * DataController on each use.
 */
package com.nortenex.audioscriptureministries;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.nortenex.audioscriptureministries.dialogs.EULADialogFrament;
import com.nortenex.audioscriptureministries.models.HUMLanguage;
import com.nortenex.audioscriptureministries.models.HUMNode;
import com.nortenex.audioscriptureministries.models.HumAppSettings;

import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class OnboardingActivity extends FragmentActivity {

    /**
     * Created in onCreate and disconnected in onDestroy. connect is called only when not already
     * connected, because onResume can run many times.
     */
    MediaBrowserCompat mMediaBrowser;
    Context context;
    TextView welcome, wait;
    ProgressBar progressBar;
    ImageView logo;
    Button nextButton;
    MediaHunterGatherer mMediaHunterGatherer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        context = this;
        progressBar = findViewById(R.id.progressBar_onboarding_zero);
        welcome = findViewById(R.id.welcome_text_onea);
        wait = findViewById(R.id.customize_text_onea);
        logo = findViewById(R.id.logo_onea);
        nextButton = findViewById(R.id.next_button);

        mMediaHunterGatherer = new MediaHunterGatherer(context);
        // Connect a media browser just to get the media session token. There are other ways
        // this can be done, for example by sharing the session token directly.
        mMediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, AudioPlayerService.class),
                mConnectionCallback, null);

    }

    @Override
    protected void onResume() {
        super.onResume();

        DataController dataController = new DataController();
        HumAppSettings settings = dataController.settings();

        // These boxed values are unboxed by the checks below, so a null setting would throw
        // NullPointerException.
        Boolean acceptedTerms = settings.getAcceptedTerms();
        Boolean hasOnboarded = settings.getOnboarded();
        Boolean contentLoaded = settings.getContentLoaded();

        // The order of checks matters: terms first, then onboarded, then content loaded. With
        // terms accepted but content neither loaded nor onboarded, the browser connects so that
        // the content loads, while the welcome and wait views stay on screen.
        if (!acceptedTerms) {
            // A dialog still kept from before this resume is not shown a second time.
            if (getSupportFragmentManager().findFragmentByTag(EULADialogFrament.EULA_DIALOG_TAG) == null) {
                EULADialogFrament.newInstance().show(getSupportFragmentManager(), EULADialogFrament.EULA_DIALOG_TAG);
            }
            // Connecting while the dialog is open lets content load in the background as the terms
            // are read.
            if (!mMediaBrowser.isConnected()) {
                mMediaBrowser.connect();
            }
        } else if (hasOnboarded) {
            startMainActivity();
        } else if (contentLoaded) {
            // Content from an earlier connection is already stored, so the pager is built without
            // connecting again.
            setupViewPager();
        } else if (!mMediaBrowser.isConnected()) {
            mMediaBrowser.connect();
        }

    }

    @Override
    protected void onDestroy() {
        // Releases the service binding however the activity ends.
        mMediaBrowser.disconnect();
        super.onDestroy();
    }

    private void startMainActivity() {
        DataController dataController = new DataController();
        HumAppSettings settings = dataController.settings();
        // The flag is saved before leaving. A later onResume with the terms accepted then goes
        // straight to MainActivity.
        settings.setOnboarded(true);

        startActivity(new Intent(context, MainActivity.class));
        OnboardingActivity.this.finish();
    }

    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    Log.e("OnConnected", "onboarding We're in onConnected at least");
                    mMediaBrowser.getSessionToken();

                    // getRoot is valid only while connected, which is why it is read here inside
                    // onConnected.
                    String mediaId = mMediaBrowser.getRoot();

                    // The bar stays up while the root's children load.
                    progressBar.setVisibility(View.VISIBLE);
                    // Unsubscribing before subscribing is required if this mediaId already has a subscriber
                    // on this MediaBrowser instance. Subscribing to an already subscribed mediaId will replace
                    // the callback, but won't trigger the initial callback.onChildrenLoaded.
                    mMediaBrowser.unsubscribe(mediaId);

                    mMediaBrowser.subscribe(mediaId, mSubscriptionCallback);

                }

            };

    public MediaBrowserCompat getMediaBrowser() {
        return mMediaBrowser;
    }

    private final MediaBrowserCompat.SubscriptionCallback mSubscriptionCallback =
            new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(@NonNull String parentId,
                                             @NonNull List<MediaBrowserCompat.MediaItem> children) {

                    (new DataController()).settings().setContentLoaded(true);
                    // The children list is not read. The callback only signals that content is
                    // available, and the saved flag lets later resumes skip the connection.
                    setupViewPager();


                }

                @Override
                public void onError(@NonNull String id) {
                    // Errors are passed only to the base callback; neither the content flag nor
                    // the pager changes here.
                    super.onError(id);
                }
            };

    /**
     * Replaces the logo and welcome text with the pager and the Next button. Called from onResume
     * when content is already loaded, or from onChildrenLoaded.
     */
    private void setupViewPager() {

        logo.setVisibility(View.GONE);
        welcome.setVisibility(View.GONE);
        wait.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);

        final ViewPager2 viewPager = findViewById(R.id.viewpager);
        // Swiping is off, so pages change only through the Next button and back press, where the
        // flow may skip pages.
        viewPager.setUserInputEnabled(false);
        viewPager.setVisibility(View.VISIBLE);

        FragmentStateAdapter pagerAdapter = new ScreenSlidePagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        /**
         * Adjusting text based on how many screen descriptions we show
         */
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {
                super.onPageScrolled(position, positionOffset, positionOffsetPx);

                // With only English on, Done shows on position 2 of pages 0–2. With any other
                // selection it shows on position 1. For example, with English and Spanish on, page
                // 1 reads Done.
                if (checkEnglishOnly()) {
                    if (position == 2) {
                        nextButton.setText(getString(R.string.done));
                    } else {
                        nextButton.setText(getString(R.string.next));
                    }
                } else {
                    if (position == 1) {
                        nextButton.setText(getString(R.string.done));
                    } else {
                        nextButton.setText(getString(R.string.next));
                    }
                }
            }
        });

        /**
         * Advancing the viewpager when next button is hit - Adjusting based on how many screens we show
         */
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The English-only flow walks through all three pages, and Next on the last one
                // ends onboarding.
                if (checkEnglishOnly()) {
                    switch (viewPager.getCurrentItem()) {
                        case 0:
                            viewPager.setCurrentItem(1);
                            break;
                        case 1:
                            viewPager.setCurrentItem(2);
                            break;
                        case 2:
                            mMediaBrowser.disconnect();
                            startMainActivity();
                            OnboardingActivity.this.finish();
                            break;
                    }
                } else {
                    switch (viewPager.getCurrentItem()) {
                        case 0:
                            // Page 1 is shown only when checkIfChildrenAreBibles returns true.
                            // Otherwise onboarding ends straight from page 0.
                            if (checkIfChildrenAreBibles()) {
                                viewPager.setCurrentItem(1);
                            } else {
                                mMediaBrowser.disconnect();
                                startMainActivity();
                                OnboardingActivity.this.finish();
                            }

                            break;
                        case 1:
                            mMediaBrowser.disconnect();
                            startMainActivity();
                            OnboardingActivity.this.finish();
                            break;
                    }
                }

            }
        });

        // Every setup run starts on the first page.
        viewPager.setCurrentItem(0);

    }

    /**
     * Serves three positions. The fragment at each position depends on the language selection when
     * the fragment is created.
     */
    private class ScreenSlidePagerAdapter extends FragmentStateAdapter {

        public ScreenSlidePagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @NonNull
        @Override
        public Fragment createFragment(int i) {
            if (i == 0) {
                return new OnboardingScreenOneFragment();
            } else if (i == 1) {
                return new OnboardingScreenTwoFragment();
            } else if (i == 2 && checkEnglishOnly()) {
                return new OnboardingScreenThreeFragment();
            } else {
                return new OnboardingScreenOneFragment();
            }
        }

        @Override
        public int getItemCount() {
            // The count is 3 in every case, but the Next handler ends the non-English flow at
            // position 1.
            return 3;
        }
    }

    @Override
    public void onBackPressed() {
        ViewPager2 pager = findViewById(R.id.viewpager);
        // Back steps through the pager pages first. When the pager is hidden or on page 0, the
        // default back handling applies.
        if (pager.getVisibility() == View.VISIBLE && pager.getCurrentItem() > 0)
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        else
            super.onBackPressed();
    }

    /**
     * Returns true when no language is on, or when exactly one is on and its display name is
     * "English". For example, English and French on gives false, and nothing on gives true. It is
     * static so the adapter and both listeners share one rule.
     */
    static boolean checkEnglishOnly() {
        ArrayList<String> temp = new ArrayList<>();

        for (HUMLanguage language : languages()) {
            if (language.getOn()) {
                temp.add(language.getDisplayName());
            }
        }

        if (temp.isEmpty()) {
            return true;
        } else if (temp.size() > 1) {
            return false;
        } else if (temp.get(0).equals("English")) {
            return true;
        }
        return false;
    }

    /**
     * Returns false as soon as any book under a selected language has a first child whose
     * audioHelper contains "testament". Otherwise it returns true, including when no language is
     * selected or no root child matches.
     */
    private boolean checkIfChildrenAreBibles() {

        ArrayList<Integer> selectedLangs = new ArrayList<>();
        for (HUMLanguage language : languages()) {
            if (language.getOn()) {
                selectedLangs.add(language.getIdentifier());
            }
        }

        // Get our initial node collection and its children if they match our selected languages
        DataController dataController = new DataController();
        RealmList<HUMNode> children = dataController.rootCollection().getSortedChildren();
        for (int i = 0; i < children.size(); i++) {
            HUMNode langNode = children.get(i);
            // If the individual lang matches what we've selected move forward
            if (selectedLangs.contains(langNode.realmGet$identifier())) {
                // Get book contents
                List<HUMNode> bookNodes = langNode.getSortedChildren();
                // iterate over book contents and check the first item for Testament
                for (int ii = 0; ii < bookNodes.size(); ii++) {
                    // Get our book
                    HUMNode book = bookNodes.get(ii);

                    // Book children has one object
                    HUMNode bookContent = book.getChildren().get(0);

                    // Does this have a testament tag?
                    if (bookContent.realmGet$audioHelper() != null &&
                            bookContent.realmGet$audioHelper().indexOf("testament") > -1) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Each call queries through a new DataController.
     */
    private static RealmResults<HUMLanguage> languages() {
        return new DataController().languages();
    }

}
