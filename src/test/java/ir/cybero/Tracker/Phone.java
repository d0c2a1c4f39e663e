package ir.cybero.Tracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.cybero.Tracker.Services.SocketService;

import okhttp3.OkHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part for the tests and the start: a fresh install, the device (IMEI, battery, GPS
 * fixes, granted permissions), the main looper run while the app waits for its servers, and the
 * services the app asks Android to start or stop.
 */
public final class Phone {
    public static final String IMEI = "358240051111110";
    public static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.QUERY_ALL_PACKAGES};
    static final List<ServiceController<? extends Service>> services = new ArrayList<>();

    /** Clears the app's data folder (Configs keeps it under the real /data) and arms the app again. */
    public static void freshInstall() {
        delete(new File("/data/data/" + BuildConfig.APPLICATION_ID));
        Configs.Armed();
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    /** A phone with an IMEI, a battery, GPS on and, when asked, the app's permissions granted. */
    public static void device(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei(IMEI);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        gps(true);
    }

    public static LocationManager locationManager() {
        return RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    }

    public static void gps(boolean on) {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** One GPS fix, speed in m/s. */
    public static void fix(double lat, double lng, float speed, float bearing) {
        shadowOf(locationManager()).simulateLocation(location(lat, lng, speed, bearing));
    }

    public static Location location(double lat, double lng, float speed, float bearing) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setSpeed(speed);
        l.setBearing(bearing);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** Runs the main looper until the condition holds or ms pass; true when it holds. */
    public static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Starts the services the app asked for and destroys the ones it asked to stop. */
    @SuppressWarnings("unchecked")
    public static void runServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> c = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
            services.add(Robolectric.buildService(c, i).create().startCommand(0, services.size() + 1));
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            for (ServiceController<? extends Service> s : new ArrayList<>(services)) {
                if (s.get().getClass().getName().equals(i.getComponent().getClassName())) {
                    s.destroy();
                    services.remove(s);
                }
            }
        }
    }

    /** Ends what a test left running (services, worker loops, socket, server calls), so none runs into the next test. */
    public static void shutdown() {
        Configs.IsOnline = false;
        SocketService.DisArme();
        for (ServiceController<? extends Service> s : services) s.destroy();
        services.clear();
        try {
            // Twice: a loop that ends may have started another reader (SocketService.Armed) meanwhile.
            for (int round = 0; round < 2; round++) {
                for (Thread t : Thread.getAllStackTraces().keySet())
                    if (Arrays.stream(t.getStackTrace()).anyMatch(e -> e.getClassName().contains(".Runnables."))) t.join(20000);
            }
            if (SocketService.socket != null) SocketService.socket.close();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        SocketService.socket = null;
        SocketService.IsImeiSend = false;
        OkHttpClient http = (OkHttpClient) Configs.retrofit.callFactory();
        waitFor(() -> http.dispatcher().runningCallsCount() == 0, 5000);
    }

    /** The texts a user sees on the screen, one per line. */
    public static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
