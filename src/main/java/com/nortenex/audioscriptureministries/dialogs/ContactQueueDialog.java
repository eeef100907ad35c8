package com.nortenex.audioscriptureministries.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.nortenex.audioscriptureministries.R;
import com.nortenex.audioscriptureministries.models.ContactSubmission;

import io.realm.Realm;

/**
 * Lists every queued contact submission, written and audio. Each row deletes its own submission.
 */
public class ContactQueueDialog extends DialogFragment {

    /**
     * Held open while the view shows the results, and closed with the view.
     */
    private Realm mRealm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_list, container, false);
        ListView queueList = view.findViewById(R.id.dialog_listview);
        mRealm = Realm.getDefaultInstance();
        queueList.setAdapter(new ContactQueueAdapter(mRealm.where(ContactSubmission.class).findAll(), getActivity()));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRealm.close();
        mRealm = null;
    }
}
