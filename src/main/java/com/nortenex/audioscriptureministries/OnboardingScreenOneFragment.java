/*
 * Shows the first setup page, where the user opens a dialog to turn languages on and off. The
 * dialog is built once when the view is created, and both the arrow button and the title label
 * open that same dialog. The title and step text are refreshed on each resume and whenever the
 * dialog's list adapter reports a change. Closing the dialog through its button asks
 * MediaHunterGatherer to rebuild data for the changed languages.
 */
package com.nortenex.audioscriptureministries;

import android.app.AlertDialog;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.nortenex.audioscriptureministries.inner_media.LanguageListAdaptor;
import com.nortenex.audioscriptureministries.models.HUMLanguage;

import io.realm.RealmResults;

public class OnboardingScreenOneFragment extends Fragment {

    private MediaHunterGatherer mMediaHunterGatherer;
    /**
     * Built once per view in onViewCreated, and shown again on each tap.
     */
    AlertDialog dialog;
    View customLayout;
    private TextView lblDropdownTitle, lblStep;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.viewpager_first, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageButton dropdownButton = view.findViewById(R.id.dropdown_button);
        lblDropdownTitle = view.findViewById(R.id.dropdown_title);
        lblStep = view.findViewById(R.id.step_one);

        final FragmentActivity activity = this.getActivity();
        // Must exist before the dialog's close button can be pressed, since that handler uses it.
        mMediaHunterGatherer = new MediaHunterGatherer(activity);

        dialog = getLanguageDialog();

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.show();
            }
        };

        dropdownButton.setOnClickListener(onClickListener);
        lblDropdownTitle.setOnClickListener(onClickListener);

    }

    @Override
    public void onResume() {
        // Refreshing here picks up any language changes made while the page was away.
        showLanguageSelection();

        super.onResume();
    }


    private RealmResults<HUMLanguage> languages() {
        return (new DataController()).languages();
    }

    private AlertDialog getLanguageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        customLayout = getLayoutInflater().inflate(R.layout.language_dropdown, null);
        ImageButton closeButton = customLayout.findViewById(R.id.close_dropdown_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The rebuild runs after the dialog is dismissed by this button, so it sees the
                // final set of selections.
                dialog.dismiss();
                mMediaHunterGatherer.rebuildDataForAlteredLanguages();
            }
        });

        ListView listView = customLayout.findViewById(R.id.languages_listview);

        final LanguageListAdaptor adaptor = new LanguageListAdaptor(languages(), getContext());
        listView.setAdapter(adaptor);

        builder.setView(customLayout);

        // Each adapter change notification refreshes the title and step text while the dialog is
        // still open.
        adaptor.registerDataSetObserver(new DataSetObserver() {
                                            @Override
                                            public void onChanged() {
                                                super.onChanged();
                                                showLanguageSelection();
                                            }
                                        }
        );

        return builder.create();
    }

    /**
     * Joins the display names of enabled languages with ", ". For example, English and French on
     * gives "English, French" with step 1 of 2, only English gives step 1 of 3, and none on gives
     * the choose-language prompt with plain step 1.
     */
    private void showLanguageSelection(){
        RealmResults<HUMLanguage> languages = languages();
        StringBuffer languageLabelString = new StringBuffer();

        for(int i = 0; i < languages.size(); i++){
            HUMLanguage language = languages.get(i);
            if( language.getOn()){
                if( languageLabelString.length() > 0 ){
                    languageLabelString.append(", ");
                }
                languageLabelString.append(language.getDisplayName());
            }
        }
        if( languageLabelString.length() > 0 ){
            lblDropdownTitle.setText( languageLabelString);
            // Compares the whole joined label, so only an English-only selection gets the
            // three-step text, the same case that checkEnglishOnly treats as three pages.
            if( languageLabelString.toString().equals("English") ){
                lblStep.setText( R.string.step_1of3);
            }else{
                lblStep.setText( R.string.step_1of2);
            }
        }else{
            lblDropdownTitle.setText( R.string.choose_language);
            lblStep.setText( R.string.step_1);
        }
    }



}
