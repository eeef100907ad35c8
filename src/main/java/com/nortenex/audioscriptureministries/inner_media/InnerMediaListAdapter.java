/*
 * Array-backed list of HUMNode items that starts empty, with media_item_row as its resource. For
 * each position it reloads the node from Realm by identifier through
 * MediaHunterGatherer.getRealmMedia. The reloaded node goes to MediaRowBuilder together with the
 * owning MediaListFragment.
 */
package com.nortenex.audioscriptureministries.inner_media;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.nortenex.audioscriptureministries.MediaHunterGatherer;
import com.nortenex.audioscriptureministries.R;
import com.nortenex.audioscriptureministries.models.HUMNode;

import java.util.Objects;

class InnerMediaListAdapter extends ArrayAdapter<HUMNode> {

    private final MediaListFragment parentFrag;
    private final Context context;

    public InnerMediaListAdapter(Context context, MediaListFragment parentFrag) {
        super(context, R.layout.media_item_row);
        this.parentFrag = parentFrag;
        this.context = context;
    }

    @Override
    public View getView(int position, View viewToConvert, ViewGroup parent) {
        // The stored node supplies only its identifier. The row shows whatever Realm returns for
        // that id, not the array's own copy.
        HUMNode media = getItem(position);
        return MediaRowBuilder.buildMediaRowForHUMNode(MediaHunterGatherer.getRealmMedia(Objects.requireNonNull(media).realmGet$identifier()),
                this.parentFrag, this.context, parent);
    }
}
