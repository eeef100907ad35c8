/*
 * Starts the app as a device would and records its first screen. The host is prepared, the
 * activity named by the package's launch intent is built and brought up, and the main looper is
 * run once. Then every visible text under the activity window is printed in depth-first order. The
 * window, with any showing dialog centered over it, is drawn into a PNG under target/screens.
 */
package com.nortenex.audioscriptureministries;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): Robolectric creates the application from the manifest, the host starts as
 * Android would, and the launcher activity opens. It prints the texts the first screen shows and
 * writes target/screens/start.png. Run it with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestHost.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the manifest's launcher entry; asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The condition already holds, so the loop is skipped and only the final idle runs,
        // delivering what startup posted to the main looper.
        TestHost.waitUntil(() -> true);

        View screen = activity.getWindow().getDecorView();
        // Null when no dialog was ever shown, and a dialog may have been dismissed since, hence
        // the isShowing check below.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Started " + launcher.getSimpleName() + ". The screen shows:");
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            System.out.println("Over it, a dialog shows:");
            printTexts(window);
            // Centers the dialog: a 480×800 screen and a 400×200 dialog window shift the canvas by
            // (40, 300) before drawing.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File out = new File("target/screens/start.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden or gone view skips its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
