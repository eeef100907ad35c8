/*
 * Exercises ContactUsActivity against TestHost's server: the tabs and pager stay in step, a
 * written message is posted with its fields, the send button's success and failure branches,
 * offline messages queued in Realm as ContactSubmission records, and an audio message recorded,
 * queued and deleted with its file. Each test builds the screen with open, which first obtains the
 * server and then idles the main looper so the fragments are in place. page finds a fragment by
 * type, and tap clicks and then runs the main loop so the click's effects are visible before the
 * next assert.
 */
package com.nortenex.audioscriptureministries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.nortenex.audioscriptureministries.contact.AudioMessageContactFragment;
import com.nortenex.audioscriptureministries.contact.WrittenMessageContactFragment;
import com.nortenex.audioscriptureministries.models.ContactSubmission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class ContactUsTest {

    private static ActivityController<ContactUsActivity> open() {
        // Obtained before the activity is built, so the server is ready before any send.
        TestHost.server();
        ActivityController<ContactUsActivity> controller = Robolectric.buildActivity(ContactUsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static <T extends Fragment> T page(ContactUsActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // type.cast returns the fragment as the requested class, so callers need no cast.
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** A tap, then the main loop runs (ButterKnife re-enables clicks from the main loop). */
    private static void tap(View view) {
        // performClick returns true only when a click listener ran, so a view that ignores the tap
        // fails here.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void tabsAndPagerMoveTogether() {
        ContactUsActivity activity = open().get();
        TabLayout tabs = activity.findViewById(R.id.contentTabs);
        ViewPager pager = activity.findViewById(R.id.tabViewPager);
        assertEquals("Audio Message", text(tabs.getTabAt(0).getCustomView(), R.id.text1));
        assertEquals("Written Message", text(tabs.getTabAt(1).getCustomView(), R.id.text1));
        assertEquals(0, pager.getCurrentItem());

        // Checks both directions: a tab tap moves the pager, and moving the pager selects the tab.
        tap(tabs.getTabAt(1).view);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(0, tabs.getSelectedTabPosition());
    }

    @Test
    public void writtenMessageIsPostedAndTheDetailsAreKept() {
        ActivityController<ContactUsActivity> controller = open();
        View form = page(controller.get(), WrittenMessageContactFragment.class).getView();
        ((EditText) form.findViewById(R.id.name_input)).setText("Ruth");
        ((EditText) form.findViewById(R.id.location_input)).setText("Moab");
        ((EditText) form.findViewById(R.id.phone_number_input)).setText("555");
        ((EditText) form.findViewById(R.id.message_input)).setText("Please pray for us");
        // The request this send makes is found at index before in the received list.
        int before = TestHost.server().receivedRequests().size();
        tap(form.findViewById(R.id.send_contact_button));
        // The button reads "Sent" only after the post succeeds, so this also waits for the
        // request.
        TestHost.waitUntil(() -> "Sent".equals(text(form, R.id.send_contact_button)));

        Map<String, String> received = TestHost.server().receivedRequests().get(before);
        assertEquals("Ruth", received.get("Name"));
        assertEquals("Moab", received.get("Location"));
        assertEquals("555", received.get("Phone"));
        assertEquals("Please pray for us", received.get("Message"));
        assertEquals("Sent", text(form, R.id.send_contact_button));
        assertEquals(controller.get().getString(R.string.submit_message_sucess), text(form, R.id.submit_message_text));

        controller.pause().stop().destroy();
        // A new screen after destroy keeps name, location and phone but clears the message.
        View next = page(open().get(), WrittenMessageContactFragment.class).getView();
        assertEquals("Ruth", text(next, R.id.name_input));
        assertEquals("Moab", text(next, R.id.location_input));
        assertEquals("555", text(next, R.id.phone_number_input));
        assertEquals("", text(next, R.id.message_input));
    }

    @Test
    public void sendBranches() throws Exception {
        View form = page(open().get(), WrittenMessageContactFragment.class).getView();
        View send = form.findViewById(R.id.send_contact_button);
        String error = RuntimeEnvironment.getApplication().getString(R.string.submit_message_error);
        int before = TestHost.server().receivedRequests().size();

        // Empty message: a toast, nothing posted.
        tap(send);
        // Tapping with an empty message shows the no-message toast and posts nothing.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_message_dialog), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.message_input)).setText("Hello");

        // 400: retry label, error text and toast. Until the server answers, the screen is free.
        CountDownLatch answer = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        refusing.createContext("/", exchange -> {
            try {
                answer.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // A 400 reply with a 3-byte body, matching "Bad".
            exchange.sendResponseHeaders(400, 3);
            exchange.getResponseBody().write("Bad".getBytes());
            exchange.close();
        });
        refusing.start();
        // The current URL is saved so the finally block can restore it for later tests.
        String contactUrl = System.getProperty("hum.contact.url");
        try {
            System.setProperty("hum.contact.url", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/");
            ShadowToast.reset();
            tap(send);
            // No toast appears while the reply is held, so the tap does not block the screen.
            assertNull(ShadowToast.getTextOfLatestToast());
            answer.countDown();
            // The reply is released and the test waits for the Retry label, with the error in the
            // text view and in the toast.
            TestHost.waitUntil(() -> "Retry".equals(text(form, R.id.send_contact_button)));
            assertEquals(error, text(form, R.id.submit_message_text));
            assertEquals(error, ShadowToast.getTextOfLatestToast());

            // Any other failure (here a 405 from another address) ends in the error toast alone.
            System.setProperty("hum.contact.url", TestHost.server().baseUrl() + "nowhere");
            ShadowToast.reset();
            tap(send);
            TestHost.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(error, ShadowToast.getTextOfLatestToast());
        } finally {
            answer.countDown();
            System.setProperty("hum.contact.url", contactUrl);
            refusing.stop(0);
        }
        // The count is unchanged: the empty tap posted nothing, the refusing server is a separate
        // one, and the nowhere request is not among the recorded requests.
        assertEquals(before, TestHost.server().receivedRequests().size());
    }

    @Test
    public void offlineMessagesAreQueuedAndTheQueueDeletesThem() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ContactUsActivity activity = open().get();
        View form = page(activity, WrittenMessageContactFragment.class).getView();
        View banner = form.findViewById(R.id.queue_notification_container);
        assertEquals(View.GONE, banner.getVisibility());
        ((EditText) form.findViewById(R.id.message_input)).setText("Offline hello");
        int before = TestHost.server().receivedRequests().size();
        tap(form.findViewById(R.id.send_contact_button));
        // Sending while offline reveals the queue banner instead of posting.
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("1", text(form, R.id.number_of_messages_in_queue));
        tap(form.findViewById(R.id.send_contact_button));
        // Each offline tap queues another message: 1, then 2, and the server still received
        // nothing.
        assertEquals("2", text(form, R.id.number_of_messages_in_queue));
        assertEquals(before, TestHost.server().receivedRequests().size());
        ContactSubmission queued = Realm.getDefaultInstance().where(ContactSubmission.class).findFirst();
        assertEquals("Offline hello", queued.getTheMessage());
        assertFalse(queued.getAnAudioSubmission());

        // Tapping the banner opens the queue dialog, found by the tag "queue".
        tap(banner);
        ListView rows = queueList(activity);
        assertEquals(2, rows.getAdapter().getCount());
        // The row is built straight from the adapter, so no layout pass is needed.
        View row = rows.getAdapter().getView(0, null, rows);
        // The row date is today's date in the dd/MM/yyyy format.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), text(row, R.id.date_text));
        assertEquals(R.drawable.text_message_icon, iconOf(row));
        // Deleting a row removes one message, so the count goes from 2 to 1.
        tap(row.findViewById(R.id.delete_contact_submission_button));
        assertEquals(1, rows.getAdapter().getCount());
    }

    @Test
    public void audioMessageIsRecordedQueuedAndDeletedWithItsFile() throws Exception {
        ContactUsActivity activity = open().get();
        View tab = page(activity, AudioMessageContactFragment.class).getView();
        View record = tab.findViewById(R.id.record_button);
        tap(record);
        // The first tap, made without the permission, only requests RECORD_AUDIO.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission granted, one tap starts recording and the next stops it and queues
        // it.
        tap(record);
        assertEquals(activity.getString(R.string.record_recording), text(tab, R.id.record_status));
        tap(record);
        assertEquals(activity.getString(R.string.record_queued), text(tab, R.id.record_status));
        ContactSubmission queued = Realm.getDefaultInstance().where(ContactSubmission.class).findFirst();
        assertTrue(queued.getAnAudioSubmission());
        File audio = new File(queued.getAudioLocation());
        // The recording path lies directly in the app's files directory.
        assertEquals(activity.getFilesDir(), audio.getParentFile());
        // ShadowMediaRecorder writes no output: the recorder's file is the host's part.
        assertTrue(audio.createNewFile());

        // The written tab counted the queue when it was made; a new contact screen shows it.
        activity.finish();
        ContactUsActivity next = open().get();
        View form = page(next, WrittenMessageContactFragment.class).getView();
        // The new screen counts the queue when its written tab is made, so the audio message shows
        // as 1.
        assertEquals("1", text(form, R.id.number_of_messages_in_queue));
        tap(form.findViewById(R.id.queue_notification_container));
        ListView rows = queueList(next);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(R.drawable.microphone_black, iconOf(row));
        tap(row.findViewById(R.id.delete_contact_submission_button));
        // Deleting an audio submission removes its file as well as its Realm record.
        assertFalse(audio.exists());
        assertEquals(0, Realm.getDefaultInstance().where(ContactSubmission.class).findAll().size());
    }

    private static ListView queueList(ContactUsActivity activity) {
        // The dialog's list is read from its own view, not from the activity.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("queue");
        return dialog.getView().findViewById(R.id.dialog_listview);
    }

    private static int iconOf(View row) {
        // getCreatedFromResId gives the drawable resource the row's type icon came from.
        return shadowOf(((ImageView) row.findViewById(R.id.contact_queue_item_type)).getDrawable()).getCreatedFromResId();
    }
}
