package com.nortenex.audioscriptureministries.inner_media;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.nortenex.audioscriptureministries.models.HUMNode;

/**
 * Base of the fragments whose rows are built by MediaRowBuilder. It holds the host activity as
 * the listener that row clicks are handed to.
 */
public abstract class ASMListBaseFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so clicks reach the host only while attached.
     */
    private OnFragmentInteractionListener mListener;

    public OnFragmentInteractionListener getListener() {
        return mListener;
    }

    /**
     * Hands a row's click to the host: download asks for the item to be downloaded, select for it
     * to be played or opened.
     */
    public void tellListenerWeClicked(HUMNode node, Boolean download, Boolean select) {
        mListener.onMediaItemInFragmentSelected(node, download, select);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching fails immediately.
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
        void onMediaItemInFragmentSelected(HUMNode mediaItem, Boolean download, Boolean select);
    }
}
