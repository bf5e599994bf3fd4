/*
 * Runs one activity outside the regular test suite and reports what it shows. The activity class
 * is named by a system property and must be in this package and extend Activity; otherwise
 * Class.forName or asSubclass throws. Output goes to standard out and to a PNG drawn from the
 * window's decor view.
 */
package com.fenvara.live360;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: boots MyApp under Robolectric, starts the activity named by -Dactivity
 * (MainActivity by default), lets the main looper run, prints the texts the screen shows and
 * writes target/screen-NAME.png. Its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "MainActivity");
        Class<? extends Activity> type = Class.forName("com.fenvara.live360." + name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // Runs main-looper tasks that fall due within the next second, so work the activity posts
        // with short delays appears in the printout and the image.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " (app " + MyApp.getInstance() + ")");
        printTexts(root);
        System.out.println("latest toast: " + ShadowToast.getTextOfLatestToast());
        // Sized from the laid-out decor view; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; the target folder must already exist, or opening the
        // stream fails.
        File png = new File("target/screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window written to " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with its whole subtree, so text inside it
        // never prints.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses print too, under their own class name; empty texts
        // are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
