/*
 * Shared base for screens that routes navigation-drawer selections and back or up presses. Each
 * selection picks a target screen, skipping the one already shown, and the subclass's
 * shouldClearActivityStack() decides whether the launch wipes the task so the target starts alone.
 * Non-main screens finish after launching, while MainActivity is never finished here.
 */
package com.nortenex.audioscriptureministries;

import android.content.Intent;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;

public abstract class ActivityBase extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Read anew on every selection and back press, so a subclass may answer differently over time.
     */
    abstract boolean shouldClearActivityStack();

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        final String className = getClass().getSimpleName();
        Intent intent = null;
        boolean shouldClearActivityStack = shouldClearActivityStack();
        Log.d("**gp",  "shouldClearActivityStack " + shouldClearActivityStack);
        if (id == R.id.nav_languages) {
            // Compares simple class names, so choosing the entry for the current screen leaves
            // intent null and nothing starts or finishes.
            if (!className.equals(LanguageActivity.class.getSimpleName())) {
                intent = new Intent(this, LanguageActivity.class);
            }
        } else if (id == R.id.nav_donate) {
            if (!className.equals(DonateActivity.class.getSimpleName())) {
                intent = new Intent(this, DonateActivity.class);
            }
        } else if (id == R.id.nav_settings) {
            if (!className.equals(SettingsActivity.class.getSimpleName())) {
                intent = new Intent(this, SettingsActivity.class);
            }
        } else if (id == R.id.nav_contact) {
            if (!className.equals(ContactUsActivity.class.getSimpleName())) {
                intent = new Intent(this, ContactUsActivity.class);
            }
        } else if (id == R.id.nav_player) {

            if (shouldClearActivityStack) {
                intent = new Intent(this, MainActivity.class);
            } else {
                if (!(this instanceof MainActivity)){
                    // A secondary screen that is task root has nothing beneath it, so MainActivity
                    // is launched first; otherwise finishing it reveals the screen below.
                    if (isTaskRoot()) {
                        intent = new Intent(this, MainActivity.class);
                    }

                }

                // The player entry finishes non-main screens here even when no intent was built.
                finishIfNotMain();
            }
        }

        if (intent != null) {
            if (shouldClearActivityStack) {
                // NEW_TASK with CLEAR_TASK removes every existing activity in the task before the
                // target starts.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }

            startActivity(intent);
        }

        // Every selection that starts a screen closes the current one unless it is MainActivity,
        // so secondary screens never pile up. Picking the screen already shown keeps it open.
        if (intent != null) {
            finishIfNotMain();
        }
        return true;
    }

    private void finishIfNotMain() {
        if (!(this instanceof MainActivity)) {
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        boolean shouldClearActivityStack = shouldClearActivityStack();
        if (shouldClearActivityStack) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else{
            // Without this check, finishing the last screen would leave the task empty.
            if (isTaskRoot()) {
                Log.d("**gp", "new main");
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }
        }

        finishIfNotMain();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item acts as back, and returning true marks it handled.
        onBackPressed();
        return true;
    }
}
