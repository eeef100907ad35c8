/*
 * Shows the results for one search query inside a host activity. newInstance stores the query in
 * the arguments, onCreate reads it back, and onCreateView fills a list with the matching HUMNode
 * items fetched synchronously. onAttach must run first, because the view code calls the host
 * through the two listener interfaces captured there. Row clicks and the back arrow both report
 * back to the host.
 */
package com.nortenex.audioscriptureministries;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.nortenex.audioscriptureministries.inner_media.ASMListBaseFragment;
import com.nortenex.audioscriptureministries.inner_media.InnerMediaPageFragment;
import com.nortenex.audioscriptureministries.models.HUMNode;

import java.util.List;

/**
 * Fragment that shows the media items matching a search query.
 */
public class SearchFragment extends ASMListBaseFragment {


    private SearchListAdapter mSearchAdapter;
    private RealmItemInteractionListener mListener;
    private InnerMediaPageFragment.InnerMediaPageFragmentInteractionListener mBaseListener;
    private String mSearchQuery;

    /**
     * The query travels in the fragment's arguments under "SEARCHQUERY", so it is still there when
     * the framework re-creates the fragment, and onCreate reads it from there.
     */
    public static SearchFragment newInstance(String searchTerm) {
        SearchFragment mFragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("SEARCHQUERY", searchTerm);

        mFragment.setArguments(args);
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments mSearchQuery stays null, and the title then reads "Search results for:
        // null".
        if (getArguments() != null) {
            Bundle args = getArguments();
            mSearchQuery = args.getString("SEARCHQUERY");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_search, container, false);

        ImageButton btn = rootView.findViewById(R.id.back_arrow);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("view being clicked", "clicking back button");
                // mBaseListener was set in onAttach, and the host receives the literal "test".
                mBaseListener.myBackPressed("test");
            }
        });

        TextView searchTitle = rootView.findViewById(R.id.search_title);
        searchTitle.setText("Search results for: " + mSearchQuery);

        mBaseListener.onFragmentInteraction(Uri.EMPTY);

        ListView foundItems = rootView.findViewById(R.id.searchview_listview);
        mSearchAdapter = new SearchListAdapter(getActivity(), this);
        foundItems.setItemsCanFocus(false);
        foundItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looks the item up by position in the adapter, so the listener gets the same
                // HUMNode the row was built from.
                mListener.realmItemClick(mSearchAdapter.getItem(position));
            }
        });
        foundItems.setAdapter(mSearchAdapter);

        // The search runs here, on the thread creating the view. Its results are added after the
        // adapter is attached, so ArrayAdapter's change notification refreshes the ListView.
        List<HUMNode> theList = MediaHunterGatherer.getAllMediaItemsMatchingSearchQuery(mSearchQuery);
        mSearchAdapter.addAll(theList);

        return rootView;
    }

    /**
     * Gives code that holds this fragment a route to the host's click handler. mListener is
     * non-null only between onAttach and onDetach.
     */
    public void tellListenerWeClicked(HUMNode node) {
        mListener.realmItemClick(node);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement both interfaces, and any other context fails attachment with a
        // RuntimeException.
        if (context instanceof InnerMediaPageFragment.InnerMediaPageFragmentInteractionListener &&
                context instanceof RealmItemInteractionListener) {
            mBaseListener = (InnerMediaPageFragment.InnerMediaPageFragmentInteractionListener) context;
            mListener = (RealmItemInteractionListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Must be implemented by the hosting activity to handle clicks on result items.
     */
    public interface RealmItemInteractionListener {
        void realmItemClick(HUMNode node);
    }
}
