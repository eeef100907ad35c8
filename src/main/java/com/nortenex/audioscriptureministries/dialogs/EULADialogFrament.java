package com.nortenex.audioscriptureministries.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.nortenex.audioscriptureministries.DataController;
import com.nortenex.audioscriptureministries.R;

import java.io.InputStream;

/**
 * Dialog showing the EULA; accepting it is stored in the settings.
 */
public class EULADialogFrament extends DialogFragment{
    private final static String KEY_HAS_ACCEPTED = "hasAccepted";
    private static final String HUM_URL = "eula-link.example";

    public static final String EULA_DIALOG_TAG = "EULADialog";

    public static EULADialogFrament newInstance() {
        EULADialogFrament fragment = new EULADialogFrament();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Web URLs become clickable spans, but they only react to taps once onStart sets a
        // movement method on the message view.
        SpannableString spannableText = new SpannableString(getEULAText());
        Linkify.addLinks(spannableText,Linkify.WEB_URLS);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(spannableText)
                .setTitle(R.string.eula_title);

        // Accepting is the only path that records the terms as accepted. No other button is
        // offered.
        builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                new DataController().settings().setAcceptedTerms(true);
            }
        });

        AlertDialog dialog = builder.create();
        // Touches outside the dialog do not dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Must call show() prior to fetching text view
        TextView messageText = getDialog().findViewById(android.R.id.message);
        // Without LinkMovementMethod, the spans added by Linkify would not open on tap.
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
        messageText.setTextAppearance(getActivity(), R.style.TextAppearance_AppCompat_Small);
    }

    private Spanned getEULAText() {
        String eulaText = "Error: can't show eula.";
        try (InputStream inputStream = getResources().openRawResource(R.raw.eula)) {
            // Reads the whole raw resource in one call, sized by available(), and decodes it with
            // the platform default charset. Any exception leaves the fallback message in place, and
            // the stream is closed either way.
            byte[] b = new byte[inputStream.available()];
            inputStream.read(b);
            eulaText = new String(b);
        } catch (Exception e) {}
        // The EULA file is treated as HTML, so its markup is rendered rather than shown.
        return Html.fromHtml(eulaText);
    }
}
