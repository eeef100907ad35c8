/*
 * Shows a search results screen titled with the search_results_for string, the launching intent's
 * "query" extra, and a colon. ButterKnife binds the views and an @OnClick on the back arrow. The
 * listener set in onCreate then replaces that click binding, and either way a tap finishes the
 * activity.
 */
package com.nortenex.audioscriptureministries;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.Objects;

public class SearchActivity extends AppCompatActivity {

    @BindView(R.id.searchview_listview) ListView searchResultsListView;
    @BindView(R.id.search_title) TextView searchTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search);
        ButterKnife.bind(this);

        ImageButton backArrow = findViewById(R.id.back_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Bundle extras = getIntent().getExtras();
        // A missing extras bundle makes requireNonNull throw, while a missing "query" key yields
        // null, which the title shows as the text null.
        String query = Objects.requireNonNull(extras).getString("query");
        prepareForSearchQuery(query);
    }

    @OnClick(R.id.back_arrow)
    public void dismissSearch() {
        finish();
    }

    private void prepareForSearchQuery(String query) {
        this.searchTitle.setText(getString(R.string.search_results_for) + " " + query + ":");
    }


}
