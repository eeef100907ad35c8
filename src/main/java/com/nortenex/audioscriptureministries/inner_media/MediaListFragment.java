/*
 * Lists the children of one media collection and keeps that list in step with the host activity's
 * media browser and with app broadcasts. onCreate takes the collection id from the arguments and
 * registers two redraw receivers. onCreateView builds the list and its adapter, and onStart
 * subscribes to the browser under the id's string form when the browser is already connected. Each
 * subscription result becomes rows: the node is looked up locally and its sorted children are
 * filtered through the saved Bible preferences. onStop unsubscribes, onDestroy unregisters the
 * receivers, and a tapped row's node is handed to the fragment listener.
 */
package com.nortenex.audioscriptureministries.inner_media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nortenex.audioscriptureministries.DataController;
import com.nortenex.audioscriptureministries.MainActivity;
import com.nortenex.audioscriptureministries.MediaHunterGatherer;
import com.nortenex.audioscriptureministries.R;
import com.nortenex.audioscriptureministries.models.GlobalConfigValues;
import com.nortenex.audioscriptureministries.models.HUMNode;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public class MediaListFragment extends ASMListBaseFragment {

    private ListView listView;
    private InnerMediaListAdapter mInnerMediaListAdapter;
    private MainActivity parentActivity;
    private GlobalConfigValues config;
    private PlaybackStateCompat mLastPlaybackState;
    private BroadcastReceiver downloadReceiver;
    private BroadcastReceiver playbackReceiver;

    /**
     * Id of the listed collection, set only from the arguments; its string form is the
     * subscription id, which onChildrenLoaded parses back into an int to find the node.
     */
    private Integer mCollectionId;

    private final MediaBrowserCompat.SubscriptionCallback mSubscriptionCallback = new MediaBrowserCompat.SubscriptionCallback() {

        @Override
        public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children) {
            mInnerMediaListAdapter.notifyDataSetInvalidated();

            // The rows come from the stored node's sorted children, not from the children passed
            // in, so parentId must be the decimal form of a node id, as mCollectionId.toString()
            // gives.
            DataController dataController = new DataController();
            HUMNode humNode = dataController.humNode(Integer.parseInt(parentId));
            RealmList<HUMNode> sortedChildren = humNode.getSortedChildren();

            // First pass: if no child matches the preferences, the filter is dropped and every
            // child is shown, so a preference list naming nothing here never leaves the collection
            // empty.
            boolean shouldShowAtLeastSomeItems = false;
            for ( HUMNode child: sortedChildren) {
                if (checkHomeScreenSettings(child)){
                    shouldShowAtLeastSomeItems = true;
                }
            }

            // With preferences [A] and children A and B, only A is added; with preferences [C],
            // neither matches, so both A and B are added.
            for ( HUMNode child: sortedChildren) {

                boolean shouldAdd = false;
                // Children already in the adapter are skipped, so a repeated load adds only new
                // ones and never duplicates rows; nothing already listed is removed here.
                if (mInnerMediaListAdapter.getPosition(child) < 0) {
                    if (!shouldShowAtLeastSomeItems) {
                        shouldAdd = true;
                    } else {
                        if (checkHomeScreenSettings(child)){
                            shouldAdd = true;
                        }
                    }
                }

                if (shouldAdd) {
                    mInnerMediaListAdapter.add(child);
                }
            }
            mInnerMediaListAdapter.notifyDataSetChanged();


        }

        @Override
        public void onError(@NonNull String id) {
            super.onError(id);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // The host must be MainActivity, because the media browser comes from it; when the browser
        // is not yet connected, nothing subscribes here.
        parentActivity = (MainActivity) getActivity();
        MediaBrowserCompat mediaBrowserCompat = parentActivity.getMediaBrowser();
        if (mediaBrowserCompat.isConnected()) {
            onConnected();
        }
    }

    /**
     * Only MEDIAID is read back by this class; JUST_FAVORITES is stored for whoever else reads
     * these arguments.
     */
    public static MediaListFragment newInstance(Integer mediaID, Boolean justFavorites) {
        Bundle args = new Bundle();
        MediaListFragment fragment = new MediaListFragment();
        args.putInt("MEDIAID", mediaID);
        args.putBoolean("JUST_FAVORITES", justFavorites);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            mCollectionId = getArguments().getInt("MEDIAID");
        }
        // Both receivers only redraw the rows, so download and playback icons refresh. They use
        // the adapter created in onCreateView, and onDestroy unregisters them.
        getActivity().registerReceiver(downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mInnerMediaListAdapter.notifyDataSetChanged();
                Log.wtf("Download", "A file was downloaded!");
            }
        }, new IntentFilter("DownloadStateUpdated"));

        getActivity().registerReceiver(playbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mInnerMediaListAdapter.notifyDataSetChanged();
            }
        }, new IntentFilter("PlaybackStateChanged"));

    }

    @Override
    public void onStop() {
        super.onStop();
        // The subscription ends with the screen; onStart subscribes again.
        if (parentActivity.getMediaBrowser().isConnected()) {
            parentActivity.getMediaBrowser().unsubscribe(mCollectionId.toString(), mSubscriptionCallback);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(downloadReceiver);
        getActivity().unregisterReceiver(playbackReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_medialist, container, false);
        listView = view.findViewById(R.id.medialist_listview);
        mInnerMediaListAdapter = new InnerMediaListAdapter(getActivity(), MediaListFragment.this);
        listView.setItemsCanFocus(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The node is fetched again by its identifier rather than used from the adapter,
                // and the last argument is true only for non-collection nodes.
                HUMNode item = mInnerMediaListAdapter.getItem(position);
                Objects.requireNonNull(item);
                HUMNode innerHumNode = MediaHunterGatherer.getRealmMedia(item.realmGet$identifier());
                MediaListFragment.this.getListener().onMediaItemInFragmentSelected(innerHumNode, false, !innerHumNode.getIsACollection());
            }
        });
        listView.setAdapter(mInnerMediaListAdapter);

        // onChildrenLoaded depends on this config and on the adapter, both made here; onStart,
        // which subscribes, runs after onCreateView in the fragment lifecycle.
        config = new GlobalConfigValues(requireActivity());

        return view;
    }

    private void onConnected() {
        Log.e("OnConnected", "My collection ID is: " + mCollectionId);
        // Dropping every callback for this id before subscribing keeps a repeated onStart from
        // stacking a second subscription with the same callback.
        parentActivity.getMediaBrowser().unsubscribe(mCollectionId.toString());
        parentActivity.getMediaBrowser().subscribe(mCollectionId.toString(), mSubscriptionCallback);
    }

    /**
     * Returns true for every child when the preference list is empty; otherwise the child's name
     * must match an entry exactly, case included.
     */
    private boolean checkHomeScreenSettings(HUMNode child) {
        ArrayList<String> biblePrefs = config.getBiblePreferences();
        if (biblePrefs.size() == 0) {
            return true;
        } else if (new HashSet<>(biblePrefs).contains(child.realmGet$name())) {
                return true;
        }
        return false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
