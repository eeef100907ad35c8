/*
 * Connects the music player screen's views to its activity fields and click handlers, and undoes
 * that connection on unbind. The constructor looks up each view by id under a root view. Where the
 * activity has a field for the view, it stores the view there. It also keeps its own reference and
 * attaches a listener that calls the matching activity method. Only the constructor sets the
 * target, and unbind throws if the target is already cleared, so unbind can succeed only once per
 * binding.
 */
package com.nortenex.audioscriptureministries;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MusicPlayerActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a null value means the bindings are already gone.
   */
  private MusicPlayerActivity target;

  /**
   * Each clickable view is kept here so unbind can remove its listener. This includes the two
   * 30-second seek buttons, which have no field on the activity.
   */
  private View boundAddBookmark;
  private View boundBookmarks;
  private View boundFavorites;
  private View boundRewind30;
  private View boundFastForward30;

  public MusicPlayerActivity_ViewBinding(MusicPlayerActivity target) {
    // Uses the window's decor view as the root, so every id below is searched across the whole
    // activity layout.
    this(target, target.getWindow().getDecorView());
  }

  public MusicPlayerActivity_ViewBinding(final MusicPlayerActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails when the id is absent from the layout, and the description string
    // names the field and method in that failure.
    view = Utils.findRequiredView(source, R.id.add_bookmark, "field 'addBookmarkButton' and method 'addBookmark'");
    target.addBookmarkButton = Utils.castView(view, R.id.add_bookmark, "field 'addBookmarkButton'", ImageButton.class);
    boundAddBookmark = view;
    // Butter Knife's debouncing listener ignores further clicks until the current one has been
    // handled, so a quick double tap does not run addBookmark twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addBookmark();
      }
    });
    view = Utils.findRequiredView(source, R.id.bookmarks_button, "field 'bookmarksLauncher' and method 'launchBookmarksModal'");
    target.bookmarksLauncher = Utils.castView(view, R.id.bookmarks_button, "field 'bookmarksLauncher'", ImageButton.class);
    boundBookmarks = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.launchBookmarksModal();
      }
    });
    // This view only displays a value, so it gets a typed lookup with no listener and no kept
    // reference.
    target.numberOfBookmarks = Utils.findRequiredViewAsType(source, R.id.number_of_bookmarks, "field 'numberOfBookmarks'", TextView.class);
    view = Utils.findRequiredView(source, R.id.favorites_button, "field 'favoritesButton' and method 'toggleFavorite'");
    target.favoritesButton = Utils.castView(view, R.id.favorites_button, "field 'favoritesButton'", ImageButton.class);
    boundFavorites = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleFavorite();
      }
    });
    target.copyrightLabel = Utils.findRequiredViewAsType(source, R.id.copyright, "field 'copyrightLabel'", TextView.class);
    // The seek buttons bind only a click method; no activity field is set for them.
    view = Utils.findRequiredView(source, R.id.rewind_30, "method 'jumpBackward30Seconds'");
    boundRewind30 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.jumpBackward30Seconds();
      }
    });
    view = Utils.findRequiredView(source, R.id.fastforward_30, "method 'jumpForward30Seconds'");
    boundFastForward30 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.jumpForward30Seconds();
      }
    });
  }

  @Override
  public void unbind() {
    MusicPlayerActivity target = this.target;
    // A second unbind throws instead of quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.addBookmarkButton = null;
    target.bookmarksLauncher = null;
    target.numberOfBookmarks = null;
    target.favoritesButton = null;
    target.copyrightLabel = null;

    // Removing the listeners drops the anonymous classes' reference to the activity.
    boundAddBookmark.setOnClickListener(null);
    boundAddBookmark = null;
    boundBookmarks.setOnClickListener(null);
    boundBookmarks = null;
    boundFavorites.setOnClickListener(null);
    boundFavorites = null;
    boundRewind30.setOnClickListener(null);
    boundRewind30 = null;
    boundFastForward30.setOnClickListener(null);
    boundFastForward30 = null;
  }
}
