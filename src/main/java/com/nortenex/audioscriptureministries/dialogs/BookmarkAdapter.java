/*
 * Lists bookmarks from a Realm query, one inflated row per bookmark showing its position as an
 * elapsed time, plus a trash button that deletes that bookmark. ButterKnife binds each new row's
 * views into the adapter's two fields, so those fields always point at the row built last. After a
 * delete, the hosting MusicPlayerActivity is told through bookmarkUpdated().
 */
package com.nortenex.audioscriptureministries.dialogs;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.nortenex.audioscriptureministries.MusicPlayerActivity;
import com.nortenex.audioscriptureministries.R;
import com.nortenex.audioscriptureministries.models.Bookmark;

import io.realm.Realm;
import io.realm.RealmBaseAdapter;
import io.realm.RealmResults;

import java.util.Objects;

public class BookmarkAdapter extends RealmBaseAdapter<Bookmark> implements ListAdapter {

    private final Context context;



    /**
     * These fields are shared by all rows and are overwritten on every bind, so a click handler
     * must capture its own locals, as currentBookmark is captured below.
     */
    @BindView(R.id.timestamp) TextView timestamp;
    @BindView(R.id.bookmarkTrash) ImageButton bookmarkTrashButton;

    public BookmarkAdapter(RealmResults<Bookmark> queue, Context context) {
        super(queue);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call; convertView is not reused.
        View rowView = Objects.requireNonNull(inflater).inflate(R.layout.bookmark_item_row, parent, false);

        final Bookmark currentBookmark = getItem(position);

        ButterKnife.bind(this, rowView);

        // Milliseconds are divided by 1000 before formatting, so 3723000 ms becomes 3723 s and is
        // shown as "1:02:03".
        timestamp.setText(""+ DateUtils.formatElapsedTime(Objects.requireNonNull(currentBookmark).getTimestampInMilliseconds()/1000));

        bookmarkTrashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // deleteFromRealm needs a write transaction, so the default Realm is opened,
                // written and closed around it. Afterwards the context is cast to
                // MusicPlayerActivity, so the adapter must be created with that activity.
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                currentBookmark.deleteFromRealm();
                realm.commitTransaction();
                realm.close();
                ((MusicPlayerActivity)context).bookmarkUpdated();
            }
        });

        Log.wtf("Getting view","We are getting a view");

        return rowView;
    }
}
