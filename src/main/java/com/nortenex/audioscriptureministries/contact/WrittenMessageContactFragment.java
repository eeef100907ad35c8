/*
 * Collects a written contact message (name, phone, location, message, language) and either posts
 * it to a web endpoint on a background thread or, when no network is active, stores it as a
 * ContactSubmission in Realm. onCreateView inflates the layout, binds the annotated views through
 * ButterKnife, fills the language spinner, shows how many submissions are queued and pre-fills the
 * contact fields from the app settings. onPause writes those fields back to the same settings
 * object from the DataController. The click handlers are wired by the view binding, so the views
 * must be bound before either can run. Tapping the queue banner opens a ContactQueueDialog.
 */
package com.nortenex.audioscriptureministries.contact;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.nortenex.audioscriptureministries.DataController;
import com.nortenex.audioscriptureministries.R;
import com.nortenex.audioscriptureministries.dialogs.ContactQueueDialog;
import com.nortenex.audioscriptureministries.models.ContactSubmission;
import com.nortenex.audioscriptureministries.models.HumAppSettings;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * use the {@link WrittenMessageContactFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class WrittenMessageContactFragment extends Fragment {
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Log tag for the request body, response code, response text and exception messages below.
     */
    private static final String TAG = "WrittenMessageContactFragment";

    /**
     * Banner holding the queue count; onCreateView hides it when Realm holds no submissions, and
     * the first offline send shows it again.
     */
    @BindView(R.id.queue_notification_container)
    RelativeLayout queueNotificationContainer;

    /**
     * Shows the queued count as plain digits; the offline branch parses this text back to an int
     * to increment it, so it must stay numeric.
     */
    @BindView(R.id.number_of_messages_in_queue)
    TextView messagesInQueueText;

    @BindView(R.id.phone_number_input)
    EditText phoneNumberInput;

    @BindView(R.id.location_input)
    EditText locationInput;

    @BindView(R.id.message_input)
    EditText messageInput;

    @BindView(R.id.name_input)
    EditText nameInput;

    @BindView(R.id.submit_message_text)
    TextView submitMessageText;

    @BindView(R.id.send_contact_button)
    Button sendButton;

    DataController dataController = new DataController();
    ContactSubmission activeContactSubmission;

    /**
     * These spinners are not ButterKnife-bound; languageSpinner is assigned with findViewById in
     * onCreateView and read only by the offline branch of sendButtonClick.
     */
    private Spinner contactReasonSpinner;
    private Spinner languageSpinner;


    public WrittenMessageContactFragment() {
        // Required empty public constructor
    }

    /**
     * Runs as the queue banner's click listener; the dialog is shown through the activity's
     * fragment manager under the tag "queue", so the fragment must be attached to an activity.
     */
    @OnClick(R.id.queue_notification_container)
    public void queueClicked() {
        ContactQueueDialog queueDialog = new ContactQueueDialog();
        // Show the Dialog.
        queueDialog.show(getActivity().getSupportFragmentManager(), "queue");
    }

    /**
     * Validates, then either posts the message at once or queues it in Realm. An empty message
     * only shows a toast. When online, the post runs on its own thread; a 200 or 400 reply updates
     * the button and status text, any other reply that reaches the end changes nothing on screen,
     * and any exception shows the error toast. The screen is updated on the main thread.
     */
    @OnClick(R.id.send_contact_button)
    public void sendButtonClick() {
        // An empty message box stops here, and nothing is sent or queued.
        if (messageInput.getText().length() < 1) {
            Toast.makeText(getActivity(), getString(R.string.no_message_dialog), Toast.LENGTH_LONG).show();
        } else {

            // requireNonNull throws if no ConnectivityManager comes back; a null active network
            // counts as offline, so the message is queued instead of sent.
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = Objects.requireNonNull(connectivityManager).getActiveNetworkInfo();
            boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();

            if (isConnected) {
                // The form is read here, on the main thread, for the post's own thread.
                final String nameText = nameInput.getText().toString();
                final String phoneText = phoneNumberInput.getText().toString();
                final String locationText = locationInput.getText().toString();
                final String messageText = messageInput.getText().toString();
                // The Handler is created on the click thread, so everything posted to it below
                // runs on the main thread, where views may be touched.
                final Handler mainThread = new Handler();
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The request below runs on this thread, not the click thread, and lifting
                            // only this thread's policy keeps StrictMode off the network calls that follow.
                            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                            StrictMode.setThreadPolicy(policy);

                            // The hum.contact.url system property overrides the endpoint; without
                            // it the built-in address is used.
                            String httpsUrl = System.getProperty("hum.contact.url", "https://ministry.example/umbraco/api/Request/PostRequest");
                            URL url = new URL(httpsUrl);
                            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                            // Timeouts are in milliseconds, 15 s to connect and 10 s per read;
                            // exceeding either throws and ends in the catch block below.
                            urlConnection.setReadTimeout(10000);
                            urlConnection.setConnectTimeout(15000);
                            urlConnection.setRequestMethod("POST");
                            urlConnection.setDoInput(true);

                            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            urlConnection.setRequestProperty("charset", "utf-8");

                            // Create the data
                            Uri.Builder builder = new Uri.Builder();
                            // The four form fields go into one JSON object, which is then
                            // form-encoded as the value of a single parameter, so the body is
                            // json= followed by the percent-encoded JSON text.
                            JSONObject postDataParams = new JSONObject();
                            postDataParams.put("Name", nameText);
                            postDataParams.put("Phone", phoneText);
                            postDataParams.put("Location", locationText);
                            postDataParams.put("Message", messageText);

                            builder.appendQueryParameter("json", postDataParams.toString());
                            String query = builder.build().getEncodedQuery();
                            Log.d(TAG, query);
                            // Send the post data
                            urlConnection.setDoOutput(true);
                            // writeBytes keeps only the low byte of each char; the encoded query
                            // is percent-encoded ASCII, so no characters are lost.
                            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream ());
                            wr.writeBytes(query);
                            wr.flush();
                            wr.close();

                            // Reading the response code completes the request, and its value picks
                            // the stream read below.
                            int responseCode = urlConnection.getResponseCode();

                            Log.d(TAG, "\nSending 'POST' request to URL : " + url);
                            Log.d(TAG, "Response Code : " + responseCode);
                            // A 400 response has its body on the error stream
                            BufferedReader in = new BufferedReader(
                                    new InputStreamReader(responseCode == 400
                                            ? urlConnection.getErrorStream()
                                            : urlConnection.getInputStream()));
                            String inputLine;
                            StringBuilder response = new StringBuilder();

                            while ((inputLine = in.readLine()) != null) {
                                response.append(inputLine);
                            }
                            in.close();

                            Log.d(TAG, response.toString());

                            // The outcome goes back to the main thread; isAdded guards against the
                            // fragment having been detached while the request ran, because
                            // getString and getActivity need it attached.
                            mainThread.post(new Runnable() {
                                public void run() {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    if (responseCode == 200) {
                                        sendButton.setText(getString(R.string.send_button_sent));
                                        submitMessageText.setText(getString(R.string.submit_message_sucess));
                                        // After 5 s the status text is cleared and the button
                                        // label restored, again only if the fragment is still
                                        // attached.
                                        new Handler().postDelayed(new Runnable() {
                                            public void run() {
                                                if (isAdded()) {
                                                    submitMessageText.setText("");
                                                    sendButton.setText(getString(R.string.send_button_send));
                                                }
                                            }
                                        }, 5000);
                                    } else if (responseCode == 400) {
                                        sendButton.setText(getString(R.string.send_button_retry));
                                        submitMessageText.setText(getString(R.string.submit_message_error));
                                        new Handler().postDelayed(new Runnable() {
                                            public void run() {
                                                if (isAdded()) {
                                                    submitMessageText.setText("");
                                                    sendButton.setText(getString(R.string.send_button_send));
                                                }
                                            }
                                        }, 5000);
                                        Toast.makeText(getActivity(), getString(R.string.submit_message_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });

                        } catch (Exception ex) {
                            // String.valueOf turns a null exception message into "null", so Log.d
                            // is never handed a null string.
                            Log.d(TAG, String.valueOf(ex.getLocalizedMessage()));
                            mainThread.post(new Runnable() {
                                public void run() {
                                    if (isAdded()) {
                                        Toast.makeText(getActivity(), getString(R.string.submit_message_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }
                }).start();
            } else {
                // Offline: queue the submission locally
                Realm realm = Realm.getDefaultInstance();
                // Realm objects can only be created and changed inside a write transaction; every
                // field is set before the single commit, so the submission is stored whole.
                realm.beginTransaction();
                ContactSubmission newSubmission = realm.createObject(ContactSubmission.class);
                newSubmission.phoneNumber = phoneNumberInput.getText().toString();
                newSubmission.location = locationInput.getText().toString();
                // onCreateView fills the adapter with three entries and a spinner selects its
                // first one by default, so getSelectedItem has a value here.
                newSubmission.primaryLanguage = languageSpinner.getSelectedItem().toString();
                newSubmission.isAnAudioSubmission = false;
                // The date is kept as text: two-digit day, two-digit month and four-digit year
                // separated by slashes, in the device's default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                newSubmission.submittersName = nameInput.getText().toString();
                newSubmission.theMessage = messageInput.getText().toString();
                newSubmission.dateString = sdf.format(Calendar.getInstance().getTime());
                realm.commitTransaction();
                realm.close();
                // The banner is hidden only when the queue was empty, so the first queued message
                // sets the count to 1; otherwise the shown number is parsed and incremented, for
                // example "3" becomes "4", without querying Realm again.
                if (queueNotificationContainer.getVisibility() == View.GONE) {
                    queueNotificationContainer.setVisibility(View.VISIBLE);
                    messagesInQueueText.setText("1");
                } else {
                    messagesInQueueText.setText(Integer.toString(Integer.parseInt(messagesInQueueText.getText().toString()) + 1));
                }
            }
        }
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment WrittenMessageContactFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static WrittenMessageContactFragment newInstance(String param1, String param2) {
        // Both strings go into the argument bundle, which the framework keeps when it re-creates
        // the fragment.
        WrittenMessageContactFragment fragment = new WrittenMessageContactFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_writtenmessage_contact, container, false);
        ButterKnife.bind(this, view);

        // The spinner is filled from string resources in a fixed order, English, Tamil, then
        // another language, so English is the default choice.
        languageSpinner = view.findViewById(R.id.primarylanguage);
        List<String> languages = new ArrayList<>();
        languages.add(getString(R.string.english));
        languages.add(getString(R.string.tamil));
        languages.add(getString(R.string.another_language));

        ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(getActivity(), R.layout.support_simple_spinner_dropdown_item);
        languageAdapter.addAll(languages);
        languageSpinner.setAdapter(languageAdapter);


        // The queue count is read once for each view creation: zero hides the banner, anything
        // else shows the number, so two stored submissions show "2". The Realm instance is closed
        // straight after because only the size is needed.
        Realm realm = Realm.getDefaultInstance();
        RealmResults<ContactSubmission> contactResults = realm.where(ContactSubmission.class).findAll();
        if (contactResults.size() == 0) {
            queueNotificationContainer.setVisibility(View.GONE);
        } else {
            messagesInQueueText.setText(Integer.toString(contactResults.size()));
        }
        realm.close();

        // Pre-fills the three contact fields from the stored settings, pairing with onPause below;
        // the message box always starts empty.
        HumAppSettings settings = dataController.settings();
        nameInput.setText(settings.getName());
        locationInput.setText(settings.getLocation());
        phoneNumberInput.setText(settings.getPhoneNumber());

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hands the three contact fields back to the settings on every pause, so the next
        // onCreateView shows them again; the message text and the language choice are not kept.
        HumAppSettings settings = dataController.settings();
        settings.setName(nameInput.getText().toString());
        settings.setLocation(locationInput.getText().toString());
        settings.setPhoneNumber(phoneNumberInput.getText().toString());
    }
}
