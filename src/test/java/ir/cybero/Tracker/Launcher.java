/*
 * Launches the app as a phone would and drives it with a recorded route instead of asserting
 * anything. It clears the app's data, starts the activity named by the launch intent, grants any
 * permissions it asks for, then feeds GPS fixes from route.csv every half second while running
 * services and the main looper. At the end it prints the screen's texts and saves a PNG of the
 * window to target/screenshot.png.
 */
package ir.cybero.Tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start (README): launches the app as a phone would and runs it for a while. Not a test; run
 * with `mvn test -Dtest=Launcher -Dtest.redirect=false` (-Dlaunch.seconds=N to run longer).
 */
@RunWith(PhoneRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app's data directory is deleted first, so each run starts as a new install.
        Phone.delete(new java.io.File("/data/data/" + app.getPackageName()));
        Phone.device(false);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent names the main activity, so no activity class is hard-coded here.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();

        // The user grants what the app asks for.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            // Every permission in the last request is granted, and the activity gets a
            // PERMISSION_GRANTED result for each one.
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }

        List<String> route = Files.readAllLines(Paths.get("src/test/resources/route.csv"));
        long seconds = Long.getLong("launch.seconds", 60);
        // Each step is half a second, so the default 60 seconds gives 120 steps; -Dlaunch.seconds
        // changes the count.
        for (int step = 0; step < seconds * 2; step++) {
            // The route advances one row every 4 steps, which is every 2 s, and wraps at the end:
            // step 9 reads row 2.
            String[] p = route.get(step / 4 % route.size()).split(",");
            // The columns are parsed as two doubles and then two floats, in the order Phone.fix
            // takes them.
            Phone.fix(Double.parseDouble(p[0]), Double.parseDouble(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3]));
            Phone.runServices();
            // The main looper's clock moves 500 ms and the real thread also sleeps 500 ms, so both
            // posted tasks and real background threads get time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(500);
        }

        View screen = activity.getWindow().getDecorView();
        System.out.println("=== screen texts ===\n" + Phone.texts(screen));
        // The bitmap matches the window's size and is drawn through the view itself; this class
        // runs in native graphics mode.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: target/screenshot.png ===");
        Phone.shutdown();
    }
}
