package com.nortenex.audioscriptureministries.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.nortenex.audioscriptureministries.MediaHunterGatherer;
import com.nortenex.audioscriptureministries.R;
import com.nortenex.audioscriptureministries.models.Bookmark;

import io.realm.RealmResults;

import java.util.Objects;

/**
 * Lists the bookmarks of the current media, earliest first. Tapping one hands its time to the
 * host and closes the dialog.
 */
public class BookmarksDialog extends DialogFragment {

    /**
     * Set by the host before the dialog is shown; the list is read from this node.
     */
    private Integer mCurrentMediaID;
    private BookmarkDialogListener mListener;
    private ListView mBookmarkList;

    /**
     * Records which node's bookmarks to list. If the list is already on screen it is rebuilt for
     * the new node.
     */
    public void updateCurrentMediaID(Integer mediaID) {
        mCurrentMediaID = mediaID;
        if (mBookmarkList != null) {
            mBookmarkList.setAdapter(buildAdapter());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching fails immediately.
        if (context instanceof BookmarkDialogListener) {
            mListener = (BookmarkDialogListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement BookmarkDialogListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_list, container, false);
        mBookmarkList = view.findViewById(R.id.dialog_listview);
        mBookmarkList.setAdapter(buildAdapter());
        mBookmarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bookmark bookmark = (Bookmark) parent.getItemAtPosition(position);
                // The stored time is already in milliseconds, the unit the host seeks with.
                mListener.bookmarkSelected(Objects.requireNonNull(bookmark).getTimestampInMilliseconds());
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mBookmarkList = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The adapter's context is the host activity, because its delete button calls back into
     * MusicPlayerActivity.
     */
    private BookmarkAdapter buildAdapter() {
        RealmResults<Bookmark> bookmarks = MediaHunterGatherer.getRealmMedia(mCurrentMediaID)
                .realmGet$bookmarks().sort("timestampInMilliseconds");
        return new BookmarkAdapter(bookmarks, requireActivity());
    }

    public interface BookmarkDialogListener {
        void bookmarkSelected(long bookmarkPosition);
        void bookmarkUpdated();
    }
}
