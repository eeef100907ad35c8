/*
 * Connects a WrittenMessageContactFragment to its inflated view. The constructor looks up each
 * required view by id, casts it into the fragment's matching field and attaches debounced click
 * listeners that call queueClicked and sendButtonClick. A missing or wrongly typed view makes the
 * constructor fail when binding, not later inside a click handler. unbind undoes this by clearing
 * the fields and removing both listeners, and a second call throws IllegalStateException.
 */
package com.nortenex.audioscriptureministries.contact;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.nortenex.audioscriptureministries.R;

public class WrittenMessageContactFragment_ViewBinding implements Unbinder {
  /**
   * Kept until unbind; null means the bindings have already been cleared.
   */
  private WrittenMessageContactFragment target;

  /**
   * Both clickable views are kept so that unbind can detach their listeners.
   */
  private View view7f0901da;

  private View view7f090205;

  public WrittenMessageContactFragment_ViewBinding(final WrittenMessageContactFragment target,
      View source) {
    this.target = target;

    View view;
    // The description string names the field and method that depend on this view and appears in
    // the error raised if the id is not found.
    view = Utils.findRequiredView(source, R.id.queue_notification_container, "field 'queueNotificationContainer' and method 'queueClicked'");
    target.queueNotificationContainer = Utils.castView(view, R.id.queue_notification_container, "field 'queueNotificationContainer'", RelativeLayout.class);
    view7f0901da = view;
    // The debouncing listener ignores clicks that arrive while a previous click is still being
    // handled, which also limits repeated taps on the send button.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.queueClicked();
      }
    });
    target.messagesInQueueText = Utils.findRequiredViewAsType(source, R.id.number_of_messages_in_queue, "field 'messagesInQueueText'", TextView.class);
    target.phoneNumberInput = Utils.findRequiredViewAsType(source, R.id.phone_number_input, "field 'phoneNumberInput'", EditText.class);
    target.locationInput = Utils.findRequiredViewAsType(source, R.id.location_input, "field 'locationInput'", EditText.class);
    target.messageInput = Utils.findRequiredViewAsType(source, R.id.message_input, "field 'messageInput'", EditText.class);
    target.nameInput = Utils.findRequiredViewAsType(source, R.id.name_input, "field 'nameInput'", EditText.class);
    target.submitMessageText = Utils.findRequiredViewAsType(source, R.id.submit_message_text, "field 'submitMessageText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.send_contact_button, "field 'sendButton' and method 'sendButtonClick'");
    target.sendButton = Utils.castView(view, R.id.send_contact_button, "field 'sendButton'", Button.class);
    view7f090205 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendButtonClick();
      }
    });
  }

  @Override
  public void unbind() {
    WrittenMessageContactFragment target = this.target;
    // Guards against unbinding twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.queueNotificationContainer = null;
    target.messagesInQueueText = null;
    target.phoneNumberInput = null;
    target.locationInput = null;
    target.messageInput = null;
    target.nameInput = null;
    target.submitMessageText = null;
    target.sendButton = null;

    // Removing the listeners drops their references to the fragment, so the views no longer reach
    // it after unbinding.
    view7f0901da.setOnClickListener(null);
    view7f0901da = null;
    view7f090205.setOnClickListener(null);
    view7f090205 = null;
  }
}
