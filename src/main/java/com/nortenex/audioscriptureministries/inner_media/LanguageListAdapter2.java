/*
 * Realm-backed list of HUMLanguage rows, each showing the language's display name and a checkbox
 * set from getOn(). Only the checkbox reacts to clicks, and each click flips the language's on
 * flag. The CheckBox toggles itself, which keeps its state matching the flag.
 */
package com.nortenex.audioscriptureministries.inner_media;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.nortenex.audioscriptureministries.R;
import com.nortenex.audioscriptureministries.models.HUMLanguage;

import io.realm.OrderedRealmCollection;
import io.realm.RealmBaseAdapter;

public class LanguageListAdapter2 extends RealmBaseAdapter<HUMLanguage> implements ListAdapter {
    private Activity activity;
    LayoutInflater inflater;

    public LanguageListAdapter2(OrderedRealmCollection<HUMLanguage> languages, Activity activity) {
        super(languages);
        this.activity = activity;
        // The inflater is fetched once here and reused for every row.
        this.inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int postiton, View viewToConvert, ViewGroup viewGroup) {

        // A new row is inflated for every position with no parent, so the root's layout params
        // from the XML are dropped.
        View view = inflater.inflate(R.layout.language_row, null);
        final CheckBox checkbox = view.findViewById(R.id.language_checkbox);
        TextView languageName = view.findViewById(R.id.language_name);

        final HUMLanguage language = getItem(postiton);
        checkbox.setChecked(language.getOn());
        languageName.setText(language.getDisplayName());
        checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The CheckBox has already toggled itself by the time this runs, so flipping the
                // flag leaves both in the same state.
                language.setOn(!language.getOn());
            }
        });
        return view;
    }

}
