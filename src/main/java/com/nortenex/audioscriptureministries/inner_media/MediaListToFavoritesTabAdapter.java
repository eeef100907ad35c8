/*
 * Backs a two-page pager for one media id: page 0 is the collection's full list and page 1 its
 * favorites, each fragment made once in the constructor and returned on every request.
 */
package com.nortenex.audioscriptureministries.inner_media;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

class MediaListToFavoritesTabAdapter extends FragmentStatePagerAdapter {

    private final FavoritesListFragment favoriteItemsFragment;
    private final MediaListFragment collectionItemsFragment;


    public MediaListToFavoritesTabAdapter(@NonNull FragmentManager fm, Integer mediaID) {
        super(fm);
        this.collectionItemsFragment = MediaListFragment.newInstance(mediaID, false);
        this.favoriteItemsFragment = FavoritesListFragment.newInstance(mediaID, true);
    }

    @NonNull
    @Override
    public Fragment getItem(int tabNumber) {
        // Any index other than 0 yields the favorites page.
        if (tabNumber == 0) {
            return collectionItemsFragment;
        } else {
            return favoriteItemsFragment;
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

}
