/*
 * Fills SettingsActivity's @BindView fields from its layout and clears them again on unbind. Each
 * construction looks up seven required views by id and fails at once if any is missing or has
 * another type. unbind may run only once per binding and throws IllegalStateException on a second
 * call.
 */
package com.nortenex.audioscriptureministries;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SettingsActivity_ViewBinding implements Unbinder {
    private SettingsActivity target;

    @UiThread
    public SettingsActivity_ViewBinding(SettingsActivity target) {
        // Searches the window's decor view, so the activity's content view must be set before this
        // runs.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public SettingsActivity_ViewBinding(SettingsActivity target, View source) {
        this.target = target;

        target.download = Utils.findRequiredViewAsType(source, R.id.download_checkbox, "field 'download'", CheckBox.class);
        target.defaultSortOrderRadioButton = Utils.findRequiredViewAsType(source, R.id.defaultRadioButton, "field 'defaultSortOrderRadioButton'", RadioButton.class);
        target.nameSortOrderRadioButton = Utils.findRequiredViewAsType(source, R.id.nameRadioButton, "field 'nameSortOrderRadioButton'", RadioButton.class);
        target.dateSortOrderRadioButton = Utils.findRequiredViewAsType(source, R.id.dateRadioButton, "field 'dateSortOrderRadioButton'", RadioButton.class);
        target.playedSortOrderRadioButton = Utils.findRequiredViewAsType(source, R.id.playedRadioButton, "field 'playedSortOrderRadioButton'", RadioButton.class);
        target.lengthSortOrderRadioButton = Utils.findRequiredViewAsType(source, R.id.lengthRadioButton, "field 'lengthSortOrderRadioButton'", RadioButton.class);
        target.homeScreenSettings = Utils.findRequiredViewAsType(source, R.id.dropdown_home_screen_settings, "field 'homeScreenSettings'", LinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SettingsActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target first makes a repeat call hit the null check above.
        this.target = null;

        // Nulling the fields drops the activity's references to the views once the binding is
        // released.
        target.download = null;
        target.defaultSortOrderRadioButton = null;
        target.nameSortOrderRadioButton = null;
        target.dateSortOrderRadioButton = null;
        target.playedSortOrderRadioButton = null;
        target.lengthSortOrderRadioButton = null;
        target.homeScreenSettings = null;
    }
}
