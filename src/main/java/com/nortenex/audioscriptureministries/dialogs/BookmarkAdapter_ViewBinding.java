/*
 * Fills BookmarkAdapter's timestamp and trash-button fields by looking up the required views in a
 * row view. unbind() nulls those fields and may run only once.
 */
package com.nortenex.audioscriptureministries.dialogs;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.nortenex.audioscriptureministries.R;

public class BookmarkAdapter_ViewBinding implements Unbinder {
  private BookmarkAdapter target;

  public BookmarkAdapter_ViewBinding(BookmarkAdapter target, View source) {
    this.target = target;

    // Each lookup fails with an exception naming the field if the id is missing from the row or
    // the view has another type.
    target.timestamp = Utils.findRequiredViewAsType(source, R.id.timestamp, "field 'timestamp'", TextView.class);
    target.bookmarkTrashButton = Utils.findRequiredViewAsType(source, R.id.bookmarkTrash, "field 'bookmarkTrashButton'", ImageButton.class);
  }

  @Override
  public void unbind() {
    BookmarkAdapter target = this.target;
    // The target is cleared before its fields are nulled, so a second unbind() throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.timestamp = null;
    target.bookmarkTrashButton = null;
  }
}
