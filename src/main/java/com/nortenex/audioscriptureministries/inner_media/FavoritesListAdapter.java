/*
 * Lists favourite HUMNode items from a Realm collection. Each row is built by MediaRowBuilder from
 * the node, the owning FavoritesListFragment and the context.
 */
package com.nortenex.audioscriptureministries.inner_media;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.nortenex.audioscriptureministries.models.HUMNode;

import io.realm.OrderedRealmCollection;
import io.realm.RealmBaseAdapter;

import java.util.Objects;

class FavoritesListAdapter extends RealmBaseAdapter<HUMNode> implements ListAdapter {

    private final Context context;
    private final FavoritesListFragment parentFrag;

    FavoritesListAdapter(OrderedRealmCollection<HUMNode> results, Context context,
                         FavoritesListFragment parentFrag) {
        super(results);
        this.context = context;
        this.parentFrag = parentFrag;
    }
    @Override
    public View getView(int position, View viewToConvert, ViewGroup parent) {
        // A null item fails fast through requireNonNull. viewToConvert is not passed on, so the
        // builder is not given a view to recycle.
        HUMNode media = getItem(position);
        return MediaRowBuilder.buildMediaRowForHUMNode(Objects.requireNonNull(media),
                this.parentFrag, this.context, parent);
    }
}
