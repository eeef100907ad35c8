/*
 * Tapping the record button checks whether mRecorder is set: if so, stopAndQueue ends the
 * recording, otherwise recording starts at once when the microphone permission is held, or after
 * the permission prompt returns through onRequestPermissionsResult. mRecorder and mAudioFile are
 * the shared state between startRecording and stopAndQueue, and both paths reset mRecorder to null
 * so the next tap starts afresh. A successful recording becomes a ContactSubmission row in the
 * default Realm, which ContactQueueDialog lists with the other queued submissions.
 */
package com.nortenex.audioscriptureministries.contact;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.nortenex.audioscriptureministries.DataController;
import com.nortenex.audioscriptureministries.R;
import com.nortenex.audioscriptureministries.models.ContactSubmission;
import com.nortenex.audioscriptureministries.models.HumAppSettings;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Records a spoken message into the app's files dir and queues it as an audio ContactSubmission.
 * One button toggles between recording and stopping; the status text says what happened.
 */
public class AudioMessageContactFragment extends Fragment {

    private static final String TAG = "AudioMessageContactFragment";
    /**
     * onRequestPermissionsResult ignores results carrying any other request code.
     */
    private static final int REQUEST_RECORD_AUDIO = 1;

    /**
     * Used only to read the saved contact details when a recording is queued.
     */
    private final DataController dataController = new DataController();

    private Button recordButton;
    private TextView statusText;

    /**
     * Non-null only while recording.
     */
    private MediaRecorder mRecorder;
    /**
     * Set by each startRecording; deleted when recording fails, otherwise its path is stored in
     * the submission and the file is kept.
     */
    private File mAudioFile;

    public AudioMessageContactFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audiomessage_contact, container, false);
        recordButton = view.findViewById(R.id.record_button);
        statusText = view.findViewById(R.id.record_status);
        recordButton.setText(getString(R.string.record_start));
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null recorder means a recording is in progress, so this tap stops it.
                if (mRecorder != null) {
                    stopAndQueue();
                } else if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    startRecording();
                } else {
                    // Recording starts from onRequestPermissionsResult once the user allows it.
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
                }
            }
        });
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_RECORD_AUDIO) {
            return;
        }
        // An empty result array, as when the prompt is dismissed, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecording();
        } else {
            statusText.setText(getString(R.string.record_permission_denied));
        }
    }

    private void startRecording() {
        // The current time in milliseconds in the name gives each recording its own file.
        mAudioFile = new File(requireContext().getFilesDir(), "audio_message_" + System.currentTimeMillis() + ".3gp");
        mRecorder = new MediaRecorder();
        // MediaRecorder needs this order: source, then output format, then encoder and output
        // file, then prepare; calling them out of order throws IllegalStateException.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setOutputFile(mAudioFile.getAbsolutePath());
        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not start recording", e);
            mRecorder.release();
            mRecorder = null;
            mAudioFile.delete();
            statusText.setText(getString(R.string.record_error));
            return;
        }
        // The button switches to stop only after start succeeded, keeping its label in step with
        // mRecorder.
        recordButton.setText(getString(R.string.record_stop));
        statusText.setText(getString(R.string.record_recording));
    }

    private void stopAndQueue() {
        boolean recorded = true;
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no audio was captured, for example after an immediate second tap.
            Log.e(TAG, "Nothing was recorded", e);
            recorded = false;
        }
        // Release runs whether or not stop succeeded, and nulling the recorder returns the button
        // to start mode.
        mRecorder.release();
        mRecorder = null;
        recordButton.setText(getString(R.string.record_start));

        if (!recorded) {
            mAudioFile.delete();
            statusText.setText(getString(R.string.record_error));
            return;
        }

        // The contact details are the ones the written message tab saves in the settings.
        HumAppSettings settings = dataController.settings();
        // A Realm is opened and closed within this method, and the write runs on the main thread.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The new row carries no message text; the audio file path stands in for it.
        ContactSubmission newSubmission = realm.createObject(ContactSubmission.class);
        newSubmission.setAnAudioSubmission(true);
        newSubmission.setAudioLocation(mAudioFile.getAbsolutePath());
        newSubmission.setSubmittersName(settings.getName());
        newSubmission.setPhoneNumber(settings.getPhoneNumber());
        newSubmission.setLocation(settings.getLocation());
        // Same date format as the written message queue.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        // Only the day is recorded, for example the 5th of March in 2024 gives "05/03/2024".
        newSubmission.setDateString(sdf.format(Calendar.getInstance().getTime()));
        realm.commitTransaction();
        realm.close();

        // Reached only after the submission has been committed.
        statusText.setText(getString(R.string.record_queued));
    }
}
