/*
 * Launches one activity under Robolectric with the package's launch intent and lets the main
 * looper run for a second. It then prints the title and every visible non-empty text, lays the
 * window out at 1080 by 1920 and saves it as a PNG. The system property "screen" picks the
 * activity: "main" points the launch intent at MainActivity, and any other value or no value keeps
 * DrawerActivity. printTexts walks the decor view recursively before layout, so it sees the views
 * as setup and the idle period left them.
 */
package com.brivenor.mp3_website_scanner_alarm;

import android.app.Activity;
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

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric the way a launcher does, prints the texts the screen shows
 * and writes a picture of it to target/screen-<name>.png.
 * Run: mvn -q test -Dtest=AppStart            (the launcher, DrawerActivity)
 *      mvn -q test -Dtest=AppStart -Dscreen=main  (the menu screens' launcher, MainActivity)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        Class<? extends Activity> screen = DrawerActivity.class;
        if ("main".equals(System.getProperty("screen"))) {
            // Only the component is changed, so the intent keeps the action and categories the
            // package manager gave it, and the printed component name matches the class handed to
            // buildActivity.
            launch.setClassName(packageName, MainActivity.class.getName());
            screen = MainActivity.class;
        }
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        // Advancing the paused main looper by one second runs posted and delayed work before any
        // text is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // The action bar title is appended only for AppCompat activities that have a support
        // action bar, so other activities print just the window title.
        System.out.println("Started " + launch.getComponent().getClassName() + ", title: " + activity.getTitle()
                + (activity instanceof android.support.v7.app.AppCompatActivity
                && ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar() != null
                ? " / action bar: " + ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getTitle() : ""));
        View root = activity.getWindow().getDecorView();
        printTexts(root, "  ");
        // Exact measure specs of the bitmap's size make the drawn view fill all 1080 by 1920
        // pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The simple class name gives, for example, target/screen-DrawerActivity.png, relative to
        // the process's working directory.
        File out = new File("target/screen-" + screen.getSimpleName() + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Picture: " + out.getAbsolutePath());
    }

    /**
     * A view that is not VISIBLE stops the walk for its whole subtree, so children of hidden
     * containers print nothing; the indent is passed on unchanged, so every line gets the same
     * prefix.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
