/*
 * Shows queued contact submissions from a Realm collection. Each row shows the submission's date
 * string, an icon chosen by whether it is an audio or a text submission, and a delete button.
 * Deleting an audio submission first removes its recorded file at getAudioLocation(), then removes
 * the Realm object in a write transaction. No host callback is made after a delete.
 */
package com.nortenex.audioscriptureministries.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nortenex.audioscriptureministries.R;
import com.nortenex.audioscriptureministries.models.ContactSubmission;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmBaseAdapter;

import java.io.File;
import java.util.Objects;

class ContactQueueAdapter extends RealmBaseAdapter<ContactSubmission> implements ListAdapter {

    private final Context context;

    ContactQueueAdapter(OrderedRealmCollection<ContactSubmission> queue, Context context) {
        super(queue);
        this.context = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated for every position; convertView is ignored.
        View rowView = Objects.requireNonNull(inflater).inflate(R.layout.contactqueue_item_row, parent, false);

        final ContactSubmission queueItem = getItem(position);

        TextView date = rowView.findViewById(R.id.date_text);
        date.setText(Objects.requireNonNull(queueItem).getDateString());

        ImageView typeImage = rowView.findViewById(R.id.contact_queue_item_type);
        // Audio submissions get the microphone icon; all others get the text-message icon.
        if(queueItem.getAnAudioSubmission()){
            typeImage.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.microphone_black));

        } else {

            typeImage.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.text_message_icon));

        }

        ImageButton deleteButton = rowView.findViewById(R.id.delete_contact_submission_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result of File.delete() is ignored, so a file that is already gone does not
                // stop the record from being removed.
                if(queueItem.getAnAudioSubmission()){
                    File file = new File(queueItem.getAudioLocation());
                    file.delete();
                }
                // deleteFromRealm must run inside a write transaction on an open Realm. The
                // instance is closed right after the commit.
                Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();
                queueItem.deleteFromRealm();
                realm.commitTransaction();
                realm.close();
            }
        });

        return rowView;
    }
}
