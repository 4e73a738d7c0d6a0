/*
 * A single test that starts the program as a device would: it resolves the HOME intent through the
 * package manager, builds and sets up the activity the manifest names through reflection, prints
 * the shown texts of its window and the first activity it started, then lays the window out at
 * 480×800 and writes it to a PNG. NATIVE graphics mode makes drawing produce real pixels.
 */
package com.android.MiEasyMode;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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

import java.io.FileOutputStream;

/**
 * Starts the program as a phone does: the host's part (HostApplication), LauncherApplication, then
 * the HOME activity the manifest enables. Prints what the screen shows and writes
 * target/home.png. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(home, 0);
        System.out.println("HOME: " + info.activityInfo.name);
        // asSubclass throws ClassCastException if the resolved class is not an Activity; setup()
        // takes it to resumed before the window is read.
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), home)
                .setup().get();
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // peek leaves the intent in the queue and shows only the first activity started, not any
        // later ones.
        Intent over = org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity();
        if (over != null) {
            System.out.println("over it: " + over.getComponent().getClassName());
        }

        // Measure and layout with exact 480×800 bounds come first; without them the tree has zero
        // size and draws nothing.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target/ must already exist there; PNG
        // is lossless, so the quality argument makes no difference.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/home.png");
    }

    private static void printTexts(View view) {
        // isShown holds only when the view and all its ancestors are visible and attached, so
        // hidden branches print nothing; texts appear in depth-first tree order.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
