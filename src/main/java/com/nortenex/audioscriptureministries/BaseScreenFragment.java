/*
 * Lists the top level of the media browser tree on the home screen. It subscribes to the browser
 * root through the host MainActivity's MediaBrowserCompat, and every delivery refills the adapter,
 * hiding three optional sections unless they are chosen in home-screen preferences. A
 * download-state broadcast redraws the list, and the service's language-rebuild broadcast
 * subscribes again. A repeating animator shows a spinner until the first children arrive. Taps go
 * to the host, which must implement OnFragmentInteractionListener.
 */
package com.nortenex.audioscriptureministries;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.nortenex.audioscriptureministries.models.GlobalConfigValues;
import com.nortenex.audioscriptureministries.models.HUMNode;

import java.util.ArrayList;
import java.util.List;

public class BaseScreenFragment extends Fragment {



    /**
     * Set in onAttach and cleared in onDetach; item taps are forwarded to it.
     */
    private OnFragmentInteractionListener mListener;
    private ProgressBar spinner;
    public BaseScreenListAdapter mBaseScreenListAdapter;
    private MediaBrowserCompat mMediaBrowser;
    private ValueAnimator mValueAnimator;
    private Animator.AnimatorListener mAnimationListener;
    /**
     * Set when the first children arrive and never reset, so later subscriptions do not bring the
     * spinner back.
     */
    private Boolean childrenHaveLoaded = false;
    private MainActivity parentActivity;
    private GlobalConfigValues config;
    private ArrayList<String> homeScreenOptions;
    /**
     * Only these three exact titles can be hidden by checkHomeScreenSettings.
     */
    private String KEY_BIBLE_PLANS = "Bible Listening Plans";
    private String KEY_MESSAGES = "Messages";
    private String KEY_PODCASTS = "Podcasts";
    private BroadcastReceiver receiver;
    private BroadcastReceiver secondReceiver;

    public BaseScreenFragment() {
        super();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("zzenbrowse", "bsfrag onStart");
        // The cast throws a ClassCastException if the host is not MainActivity.
        parentActivity = (MainActivity) getActivity();
        // When the browser is not yet connected, no subscription is made here.
        if (parentActivity.getMediaBrowser().isConnected()) {
            onConnected();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("zzenbrowsey", "bsfrag oncreate");
        // Registered on the activity here and unregistered in onDestroy, so both receivers are
        // active for the whole fragment life, even while it is stopped.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Redraws the existing rows without fetching children again.
                mBaseScreenListAdapter.notifyDataSetChanged();
                Log.d("zzenbrowsey", "bsfrag receiver notifydatasetchanged");
            }
        };
        getActivity().registerReceiver(receiver, new IntentFilter("DownloadStateUpdated"));
        secondReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Subscribing again makes the browser send fresh children after the service
                // rebuilt its catalog.
                onConnected();
            }
        };
        getActivity().registerReceiver(secondReceiver, new IntentFilter("DataHasRebuiltToReflectLanguageChange"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The subscription ends with the screen; onStart subscribes again.
        if (parentActivity.getMediaBrowser().isConnected()) {
            parentActivity.getMediaBrowser().unsubscribe(parentActivity.getMediaBrowser().getRoot(), mSubscriptionCallback);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registrations made in onCreate.
        getActivity().unregisterReceiver(receiver);
        getActivity().unregisterReceiver(secondReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_base_screen, container, false);
        spinner = rootView.findViewById(R.id.base_screen_progress_spinner);
        spinner.setVisibility(View.GONE);
        ListView baseScreenListView = rootView.findViewById(R.id.base_screen_listview);

        mBaseScreenListAdapter = new BaseScreenListAdapter(getActivity());
        baseScreenListView.setItemsCanFocus(false);

        baseScreenListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mListener.onMediaItemInFragmentSelected(mBaseScreenListAdapter.getItem(position));
            }
        });
        baseScreenListView.setAdapter(mBaseScreenListAdapter);

        float density = getResources().getDisplayMetrics().density;
        // The update listener ignores the animated value and only checks childrenHaveLoaded on
        // each frame, so the 180 dp range, 360 px at density 2.0, only sets the run.
        int pixelWidth = (int) (180*density);
        mValueAnimator = ValueAnimator.ofInt(0, pixelWidth);
        mValueAnimator.setDuration(1500);
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if ( !childrenHaveLoaded) {
                    spinner.setVisibility(View.VISIBLE);
                } else {
                    spinner.setVisibility(View.GONE);
                    mValueAnimator.cancel();
                }
            }
        });
        // The infinite repeats end only through the cancel in the update listener once children
        // have loaded.
        mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mValueAnimator.start();

        return rootView;


    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.config = new GlobalConfigValues(requireActivity());
        homeScreenOptions = config.getHomeScreenPreferences();
    }

    //Media browser stuff
    private void onConnected(){

        // The earlier subscription to the root is dropped first, so each call makes the browser
        // deliver the root's children anew.
        String mRoot = parentActivity.getMediaBrowser().getRoot();
        parentActivity.getMediaBrowser().unsubscribe(mRoot);
        Log.d("zzenbrowse", "basescreenfragment onconnected (subscribe)");
        parentActivity.getMediaBrowser().subscribe(mRoot, mSubscriptionCallback);
    }

    /**
     * With empty preferences every item shows; the three section titles show only if listed, and
     * any other title always shows. Example: preferences ["Podcasts"] hide "Messages" and "Bible
     * Listening Plans" but keep "Podcasts" and any other title.
     */
    private boolean checkHomeScreenSettings(String title) {


        //If there is no preferences then we are good to display everything
        if (config.getHomeScreenPreferences().isEmpty()) {
            return true;
        }

        //We only care if we are actually looking at potential results
        if (title.equals(KEY_BIBLE_PLANS) || title.equals(KEY_MESSAGES) || title.equals(KEY_PODCASTS)) {
            return config.getHomeScreenPreferences().contains(title);
        }

        return true;
    }

    /**
     * Each delivery clears and refills the adapter, so every new subscription replaces the whole
     * list; each item must have a non-null title.
     */
    private final MediaBrowserCompat.SubscriptionCallback mSubscriptionCallback =
            new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(@NonNull String parentId, @NonNull
                            List<MediaBrowserCompat.MediaItem> children) {
                    Log.d("zzenbrowse", "basescreenfragment subscriptioncallback");
                    mBaseScreenListAdapter.clear();
                    mBaseScreenListAdapter.notifyDataSetInvalidated();
                    for (MediaBrowserCompat.MediaItem item : children) {
                        if (checkHomeScreenSettings(item.getDescription().getTitle().toString())) {
                            mBaseScreenListAdapter.add(item);
                            Log.d("zzenbrowse", "basescreenfragment subscriptioncallback " + item.getDescription().getTitle().toString());
                        }
                    }
                    mBaseScreenListAdapter.notifyDataSetChanged();
                    // Set after the rows are in place, so the spinner is hidden only once there is
                    // something to show.
                    childrenHaveLoaded = true;
                }

                @Override
                public void onError(@NonNull String id) {
                    // No handling beyond the base class; the list and spinner stay as they were.
                    super.onError(id);
                }


            };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host does not implement the listener, rather than later on
        // the first tap.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }



    public interface OnFragmentInteractionListener {

        void onMediaItemInFragmentSelected(MediaBrowserCompat.MediaItem item);

        void playFeaturedItem(HUMNode humNode);

    }

}
