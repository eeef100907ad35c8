/*
 * Page for one media collection, chosen by an integer id passed in the fragment arguments. It
 * shows the collection's image and title from Realm, a back button and an optional accessibility
 * audio button. It also holds a pager with two tabs, all media and favourites, backed by
 * MediaListToFavoritesTabAdapter. The host activity must implement
 * InnerMediaPageFragmentInteractionListener. onAttach stores the host as the listener, and
 * onCreateView uses it for back presses and for one Uri.EMPTY notice. onDetach clears it.
 */
package com.nortenex.audioscriptureministries.inner_media;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.nortenex.audioscriptureministries.AccessibilityPlayer;
import com.nortenex.audioscriptureministries.CustomFontApplication;
import com.nortenex.audioscriptureministries.MediaHunterGatherer;
import com.nortenex.audioscriptureministries.R;
import com.nortenex.audioscriptureministries.models.HUMImage;
import com.nortenex.audioscriptureministries.models.HUMNode;
import com.google.android.material.tabs.TabLayout;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link InnerMediaPageFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InnerMediaPageFragment extends Fragment {

    /**
     * Holds the host activity between onAttach and onDetach; onCreateView relies on it being set.
     */
    private InnerMediaPageFragmentInteractionListener mListener;

    /**
     * Read from the arguments in onCreate; it stays null only if no arguments were given.
     */
    private Integer mMediaID;

    public InnerMediaPageFragment() {
        // Required empty public constructor
    }

    /**
     * putInt unboxes mediaID, so passing null throws a NullPointerException here.
     */
    public static InnerMediaPageFragment newInstance(Integer mediaID) {
        InnerMediaPageFragment fragment = new InnerMediaPageFragment();
        Bundle args = new Bundle();
        args.putInt("MEDIAID", mediaID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt returns 0 when the "MEDIAID" key is absent.
            mMediaID = getArguments().getInt("MEDIAID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v  = inflater.inflate(R.layout.fragment_inner_media_page, container, false);
        ImageButton backArrow = v.findViewById(R.id.back_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("view being clicked","clicking back button");
                // Back presses are passed to the host with a fixed message.
                mListener.myBackPressed("test");
            }
        });

        ViewPager viewPager = v.findViewById(R.id.tabViewPager);
        // The child fragment manager makes the pager's pages belong to this fragment rather than
        // to the activity.
        MediaListToFavoritesTabAdapter adapterTabbyGoober = new MediaListToFavoritesTabAdapter(getChildFragmentManager(),mMediaID);
        viewPager.setAdapter(adapterTabbyGoober);

        TabLayout tabLayout = v.findViewById(R.id.contentTabs);

        TextView t = new TextView(getActivity());
        t.setText("Tabby");
        t.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.media_list_icon, 0, 0);


        // The order of addTab sets the tab positions: media is 0 and favourites is 1. The tab
        // listener below uses these positions as pager page indexes.
        tabLayout.addTab(tabLayout.newTab().setCustomView(getTabLayoutFor("media")));
        tabLayout.addTab(tabLayout.newTab().setCustomView(getTabLayoutFor("favorites")));
        // The two listeners keep the tabs and pager in step in both directions. A swipe selects
        // the matching tab, and a tab tap moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });

        ImageView collectionImage = v.findViewById(R.id.collection_image);
        // The lookup may return null. In that case the layout's image and title stay untouched and
        // the accessibility button is hidden below.
        HUMNode meta = MediaHunterGatherer.getRealmMedia(mMediaID);
        if(meta != null){
            HUMImage image = meta.getImage(null);
            // Glide loads the image only when both the image and its URI exist.
            if(image != null && image.getUri() !=null){
                Glide.with(getActivity()).load(image.getUri()).into(collectionImage);
            }

            TextView collectionTitle = v.findViewById(R.id.collection_title);
            collectionTitle.setText(meta.realmGet$name());
            collectionTitle.setElegantTextHeight(true);
        }
        ImageButton accessibilityButton =v.findViewById(R.id.accessibility_button);
        // The button appears only for a non-null, non-empty audioHelper that is not the literal
        // text "null". A value of "null" hides it.
        if(meta != null && meta.realmGet$audioHelper() != null && !(meta.realmGet$audioHelper().isEmpty()) && !(meta.realmGet$audioHelper().equals("null"))){
            accessibilityButton.setVisibility(View.VISIBLE);
            accessibilityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The press animation runs first, then the helper URI is played through the
                    // shared AccessibilityPlayer using the application context.
                    Animation anim = AnimationUtils.loadAnimation(CustomFontApplication.getAppContext(), R.anim.activate_button);
                    accessibilityButton.startAnimation(anim);
                    AccessibilityPlayer.getInstance().play(CustomFontApplication.getAppContext(), Uri.parse(meta.realmGet$audioHelper()));
                }
            });
        } else {
            // INVISIBLE keeps the button's space in the layout, so the neighbouring views do not
            // shift.
            accessibilityButton.setVisibility(View.INVISIBLE);
            accessibilityButton.setClickable(false);
        }




        // The host is notified with Uri.EMPTY each time the view is built.
        mListener.onFragmentInteraction(Uri.EMPTY);



        return v;
    }

    /**
     * Builds the custom view for one tab. The name "media" or "favorites" picks the upper-cased
     * label and the top icon. Any other name gives a blank view with no icon.
     */
    private TextView getTabLayoutFor(String tab){
        TextView v = new TextView(getActivity());
        v.setTextColor(Color.WHITE);
        v.setGravity(Gravity.CENTER);

        // getDimension already returns pixels, so COMPLEX_UNIT_PX keeps the size from being scaled
        // a second time.
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX,getActivity().getResources().getDimension(R.dimen.trackDurationSize));
        v.setCompoundDrawablePadding(10);

        switch(tab){
            case "media":
                v.setText(getResources().getString(R.string.all).toUpperCase());
                v.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.media_list_icon,0,0);
                break;
            case "favorites":
                v.setText(getResources().getString(R.string.favorites).toUpperCase());
                v.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.favorites_tab_icon,0,0);
                break;
        }

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof InnerMediaPageFragmentInteractionListener) {
            mListener = (InnerMediaPageFragmentInteractionListener) context;
        } else {
            // A host that does not implement the listener fails at attach time, before any view is
            // created.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

    }

    /**
     * The host activity implements this to receive back presses and view-creation notices.
     */
    public interface InnerMediaPageFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
        void myBackPressed(String message);
    }
}
