/*
 * Connects a SearchActivity to its layout. The constructor looks up the title TextView and the
 * results ListView into the activity's fields and wires the back arrow to dismissSearch. unbind
 * later reverses every one of those assignments. The views must exist before construction, and
 * unbind may run only once.
 */
package com.nortenex.audioscriptureministries;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SearchActivity_ViewBinding implements Unbinder {
    private SearchActivity target;

    /**
     * Kept only so unbind can detach the back arrow's click listener.
     */
    private View view7f09006f;

    @UiThread
    public SearchActivity_ViewBinding(SearchActivity target) {
        // Searches from the window's decor view, so the activity's content view must already be
        // set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public SearchActivity_ViewBinding(final SearchActivity target, View source) {
        this.target = target;

        View view;
        target.searchTitle = Utils.findRequiredViewAsType(source, R.id.search_title, "field 'searchTitle'", TextView.class);
        target.searchResultsListView = Utils.findRequiredViewAsType(source, R.id.searchview_listview, "field 'searchResultsListView'", ListView.class);
        view = Utils.findRequiredView(source, R.id.back_arrow, "method 'dismissSearch'");
        view7f09006f = view;
        // ButterKnife's debouncing listener ignores a repeat click delivered before its re-enable
        // task runs on the main thread, so a fast double tap calls dismissSearch once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.dismissSearch();
            }
        });
    }

    @Override
    public void unbind() {
        SearchActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.searchTitle = null;
        target.searchResultsListView = null;

        view7f09006f.setOnClickListener(null);
        view7f09006f = null;
    }
}
