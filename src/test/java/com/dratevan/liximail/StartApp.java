/*
 * Launches whatever the merged manifest names as launcher, and follows at most one activity that
 * this launcher starts. It then walks the final window's view tree to print visible text, and
 * renders the decor view into a bitmap. Native graphics mode makes the drawing produce real pixels
 * instead of an empty image.
 */
package com.dratevan.liximail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric from the manifest's launcher, prints what the first screen shows
 * and saves it as target/start-screen.png. Not a test (the default test run leaves it out):
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Needs a launcher activity in the manifest; without one, the intent is null and the next
        // line fails.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launcher: " + intent.getComponent().getClassName());
        Activity screen = open(intent);
        // Only one hop is followed: a splash screen that starts the login screen yields the login
        // screen, but a third activity started from there is not opened.
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null) {
            screen = open(next);
        }

        View root = screen.getWindow().getDecorView();
        System.out.println("First screen: " + screen.getClass().getName() + " (" + screen.getTitle() + ")");
        print(root);

        // The qualifiers give a screen of 720x1280 pixels (360x640 dp at xhdpi's factor of 2), and
        // the bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the module root under Maven.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    private static Activity open(Intent intent) throws Exception {
        // Loads the component class by name; asSubclass throws if the class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and making its window visible,
        // so the views are laid out before they are read.
        Activity act = Robolectric.buildActivity(type, intent).setup().get();
        // Runs the tasks posted to the main looper, so an activity start made from posted work is
        // recorded before getNextStartedActivity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return act;
    }

    private static void print(View view) {
        // GONE and INVISIBLE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint, which prints as hint "null" when no hint is set.
            String shown = text.getText().length() > 0 ? "\"" + text.getText() + "\"" : "hint \"" + text.getHint() + "\"";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
