package com.nortenex.audioscriptureministries.inner_media;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nortenex.audioscriptureministries.DataController;
import com.nortenex.audioscriptureministries.MediaHunterGatherer;
import com.nortenex.audioscriptureministries.R;
import com.nortenex.audioscriptureministries.models.HUMNode;

import java.util.Objects;

/**
 * The favorites tab of a collection page: every live node marked favorite, as Realm results that
 * keep the list current when a star is toggled.
 */
public class FavoritesListFragment extends ASMListBaseFragment {

    private FavoritesListAdapter mFavoritesListAdapter;

    /**
     * Takes the same arguments as MediaListFragment.newInstance. mediaID is unboxed by putInt, so
     * it must not be null.
     */
    public static FavoritesListFragment newInstance(Integer mediaID, Boolean justFavorites) {
        Bundle args = new Bundle();
        FavoritesListFragment fragment = new FavoritesListFragment();
        args.putInt("MEDIAID", mediaID);
        args.putBoolean("JUST_FAVORITES", justFavorites);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_medialist, container, false);
        ListView listView = view.findViewById(R.id.medialist_listview);
        mFavoritesListAdapter = new FavoritesListAdapter(new DataController().favorites(), getActivity(), this);
        listView.setItemsCanFocus(false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HUMNode item = mFavoritesListAdapter.getItem(position);
                Objects.requireNonNull(item);
                // As in MediaListFragment: the node is re-fetched by identifier, and only
                // non-collections are selected for playback.
                HUMNode innerHumNode = MediaHunterGatherer.getRealmMedia(item.realmGet$identifier());
                tellListenerWeClicked(innerHumNode, false, !innerHumNode.getIsACollection());
            }
        });
        listView.setAdapter(mFavoritesListAdapter);
        return view;
    }
}
