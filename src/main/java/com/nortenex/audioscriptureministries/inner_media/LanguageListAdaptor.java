/*
 * Realm-backed list of HUMLanguage rows, each showing the language's display name and a checkbox
 * set from getOn(). A single listener on both the row and the checkbox flips the language's on
 * flag and sets the checkbox to match. This lets a tap anywhere on the row toggle the language.
 */
package com.nortenex.audioscriptureministries.inner_media;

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

public class LanguageListAdaptor extends RealmBaseAdapter<HUMLanguage> implements ListAdapter {
    private final Context context;
    LayoutInflater inflater;

    public LanguageListAdaptor(OrderedRealmCollection<HUMLanguage> languages, Context context) {
        super(languages);
        this.context = context;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int postiton, View viewToConvert, ViewGroup viewGroup) {

        // A new row is inflated for every position with no parent, so convertView is never reused.
        View view = inflater.inflate(R.layout.language_row, null);
        final CheckBox checkbox = view.findViewById(R.id.language_checkbox);
        TextView languageName = view.findViewById(R.id.language_name);

        final HUMLanguage language = getItem(postiton);
        checkbox.setChecked(language.getOn());
        languageName.setText(language.getDisplayName());

        // The same listener serves the row and the checkbox so both kinds of tap take one path.
        View.OnClickListener o = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new state comes from the stored flag, not from the checkbox. If the flag is
                // false, a row tap sets it true and checks the box. A tap on the box itself has
                // already checked it, so setChecked(true) changes nothing.
                boolean isChecked = language.getOn();
                language.setOn(!isChecked);
                checkbox.setChecked(!isChecked);
            }
        };
        view.setOnClickListener(o);
        checkbox.setOnClickListener(o);
        return view;
    }
}
