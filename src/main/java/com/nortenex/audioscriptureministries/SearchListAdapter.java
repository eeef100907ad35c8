/*
 * Supplies the search list's rows. It stores HUMNode items through ArrayAdapter and builds each
 * row view with MediaRowBuilder, passing along the owning SearchFragment.
 */
package com.nortenex.audioscriptureministries;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.nortenex.audioscriptureministries.inner_media.MediaRowBuilder;
import com.nortenex.audioscriptureministries.models.HUMNode;

import java.util.Objects;

class SearchListAdapter extends ArrayAdapter<HUMNode> {
    private final Context context;
    private final SearchFragment parentFrag;

    public SearchListAdapter(Context context, SearchFragment fragment) {
        super(context, R.layout.media_item_row);
        parentFrag = fragment;
        this.context = context;
    }

    @Override
    public View getView(int position, View viewToConvert, ViewGroup parent) {
        // viewToConvert is not reused, so every call builds a fresh row; a null item throws
        // NullPointerException through requireNonNull.
        HUMNode node = getItem(position);

        return MediaRowBuilder.buildMediaRowForHUMNode(Objects.requireNonNull(node), parentFrag, context, parent);
    }
}
