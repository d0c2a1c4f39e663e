/*
 * End-to-end Robolectric tests of the main screen and the tracking service against the stub
 * servers: the start-up dashboard, permission re-requests, the power button, recording and
 * delivering fixes, and reporting GPS off. begin() resets the servers, ends mission 101 so that no
 * poll starts tracking, and notes how many Tracking records Phone.IMEI already has; delivered()
 * and saved() count only records after that mark. Time moves forward by idling the main looper,
 * while work on other threads is awaited with Phone.waitFor. end() shuts the phone down and resets
 * the servers again, so one test does not see another's state.
 */
package ir.cybero.Tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.sources.RasterSource;

import ir.cybero.Tracker.Activities.MainActivity;
import ir.cybero.Tracker.Services.SocketService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import stubservers.Api;
import stubservers.StubServers;
import stubservers.Tracking;

@RunWith(PhoneRunner.class)
public class TrackingTest {
    /**
     * Size of the Tracking record list for Phone.IMEI when the test began.
     */
    private int before;

    @Before
    public void begin() throws Exception {
        StubServers.reset();
        // Ends the data file's active mission, whose poll would start tracking (its JSON type is the host's: reflection).
        Object m = Api.class.getMethod("mission", String.class, int.class).invoke(null, Phone.IMEI, 101);
        m.getClass().getMethod("addProperty", String.class, Number.class).invoke(m, "status", 3);
        before = Tracking.records(Phone.IMEI).size();
    }

    @After
    public void end() throws Exception {
        Phone.shutdown();
        StubServers.reset();
    }

    /** Records the tracking stand-in got in this test. */
    private List<Tracking.Rec> delivered() {
        List<Tracking.Rec> l = Tracking.records(Phone.IMEI);
        // subList is a view from the mark to the current end; it throws if the list has become
        // shorter than the mark.
        return l.subList(before, l.size());
    }

    /** Records saved in this test: those still in table data, then those delivered. */
    private List<Tracking.Rec> saved() {
        List<Tracking.Rec> l = ProtocolTest.rows();
        // Appends to the list that rows() returned, which therefore must accept additions.
        l.addAll(delivered());
        return l;
    }

    private boolean savedMode(long mode) {
        // True when any saved record carries this mode in io entry 0x50. The tests look for 1
        // after power on, 2 after power off and 3 with GPS off.
        return saved().stream().anyMatch(r -> r.io().get(0x50) == mode);
    }

    /** MainActivity after a fresh install with tracking off and a 1 s send period. */
    private static MainActivity main() {
        Phone.freshInstall();
        Configs.set(2000, "0");
        Configs.set(10050, "2");
        Phone.device(true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void service() throws Exception {
        Phone.freshInstall();
        Configs.set(10050, "2");
        Phone.device(true);
        // No activity is built here; the service is started directly.
        Configs.context.startForegroundService(new Intent(Configs.context, SocketService.class));
        Phone.runServices();
    }

    private static void tick() {
        // 1.5 s of main-looper time, longer than the 1 s send period, so each tick gives the
        // periodic work at least one turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /** The location-settings screens asked for with request code 400 since the last call. */
    private static List<Intent> asks(ShadowActivity sa) {
        List<Intent> l = new ArrayList<>();
        // Drains every started-for-result intent, dropping those with another request code or
        // action; this is why each call sees only intents since the previous call.
        for (ShadowActivity.IntentForResult i; (i = sa.getNextStartedActivityForResult()) != null; )
            if (i.requestCode == 400 && Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(i.intent.getAction())) l.add(i.intent);
        return l;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean drawn(Activity a, int id, int drawable) {
        // Two getDrawable calls give different objects, so their constant states are compared to
        // tell whether the same resource is shown.
        return a.findViewById(id).getBackground().getConstantState() == a.getDrawable(drawable).getConstantState();
    }

    /** A fresh start sets up the database, shows the IMEI, power state, dashboard refresh, map and drawer. */
    @Test
    public void startShowsTheDashboard() {
        SocketService.socket = null;
        // With the app's data directory removed, the start is a first run, so the database and
        // default settings are created anew.
        Phone.delete(new File("/data/data/ir.cybero.Tracker"));
        Phone.device(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(4, DatabaseUtils.queryNumEntries(Configs.DB, "sqlite_master",
                "type='table' and name in ('parameters','sms','data','logs')"));
        // First-run defaults: stop 300, move 30, angle 20, odometer 0, then the tracking server's
        // host and port.
        assertEquals("300 30 20 0 tracking-server.example 11422", Configs.get(10000) + " " + Configs.get(10050) + " "
                + Configs.get(10052) + " " + Configs.get(50160) + " " + Configs.get(2004) + " " + Configs.get(2005));
        assertEquals(Phone.IMEI, text(a, R.id.txt_imei));
        assertEquals("غیرفعال کردن", text(a, R.id.btn_power));
        assertTrue(drawn(a, R.id.btn_power, R.drawable.btn_disable));
        assertEquals("0", text(a, R.id.txt_speed));
        // Speed 10 shows as 36, that is 10 × 3.6 (metres per second to km/h). An odometer of 12345
        // shows as 12, the whole thousands. The tick lets the dashboard refresh.
        Data.LastData.setSpeed(10);
        Configs.set(50160, "12345");
        tick();
        assertEquals("36", text(a, R.id.txt_speed));
        assertEquals("12", text(a, R.id.txt_odometer));
        assertTrue(drawn(a, R.id.img_gps, R.drawable.green) && drawn(a, R.id.img_gsm, R.drawable.green));
        assertTrue(drawn(a, R.id.img_server, R.drawable.red));
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) a.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        assertTrue(Phone.waitFor(() -> map[0] != null, 1000));
        Style style = map[0].getStyle();
        assertTrue(style.getSource("tile_source") instanceof RasterSource);
        assertEquals("tile_source", style.getLayer("tile_layer").getSourceId());
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        a.findViewById(R.id.drawer_btn).performClick();
        View decor = a.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Each pass idles 16 ms and draws the window so the drawer animation advances, for at most
        // 100 frames (1.6 s).
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(Gravity.RIGHT); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        assertNotNull(((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_login));
        // With tracking off, a newly built screen offers to enable tracking, with the enable
        // background.
        Configs.set(2000, "0");
        MainActivity off = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("فعال کردن", text(off, R.id.btn_power));
        assertTrue(drawn(off, R.id.btn_power, R.drawable.btn_enable));
    }

    /** A denied phone permission is asked for again only while the system still lets the app ask. */
    @Test
    public void deniedPhonePermissionAskedAgainOnlyWhileAllowed() {
        Phone.delete(new File("/data/data/ir.cybero.Tracker"));
        Phone.device(false);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] phone = {Manifest.permission.READ_PHONE_STATE};
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // The permission request made while the screen started.
        ShadowActivity.PermissionsRequest first = shadowOf(a).getLastRequestedPermission();
        // Rationale true means the system still lets the app ask, so a denial with request code 6
        // must bring a new request for the same permission.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(phone[0], true);
        a.onRequestPermissionsResult(6, phone, denied);
        ShadowActivity.PermissionsRequest again = shadowOf(a).getLastRequestedPermission();
        assertNotSame(first, again);
        assertArrayEquals(phone, again.requestedPermissions);
        // Rationale false: the same denial must leave the last request unchanged, so no new
        // request was made.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(phone[0], false);
        a.onRequestPermissionsResult(6, phone, denied);
        assertSame(again, shadowOf(a).getLastRequestedPermission());
    }

    /** The power button saves mode 1 / 2 packets and starts / stops the foreground service that takes fixes. */
    @Test
    public void powerButtonTurnsTrackingOnAndOff() throws Exception {
        MainActivity a = main();
        View power = a.findViewById(R.id.btn_power);
        // Turning tracking on stores 1 in key 2000 and saves a mode 1 record before the service
        // has run.
        power.performClick();
        assertEquals("1", Configs.get(2000));
        assertTrue(savedMode(1));
        Phone.runServices();
        Service s = Phone.services.get(0).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("موبوترک درحال اجرا است", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A fix is fed in; the test then waits for it to reach Data.LastData and for the IMEI to
        // be sent.
        Phone.fix(35.71, 51.41, 5, 90);
        assertTrue(Phone.waitFor(() -> Data.LastData.getLatitude() == 35.71, 2000));
        assertTrue(Phone.waitFor(() -> SocketService.IsImeiSend, 5000));
        // A second start command to the running service must not start a second sender: exactly
        // one live thread has a frame of a class ending in SendRunnable.
        Phone.services.get(0).startCommand(0, 2);
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(e -> e.getClassName().endsWith("SendRunnable"))).count());
        // Removing the task schedules an alarm whose intent restarts SocketService.
        s.onTaskRemoved(new Intent());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(s.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(SocketService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Turning tracking off saves mode 2, stops the service, removes the GPS listeners and
        // clears key 2000.
        power.performClick();
        assertTrue(Phone.waitFor(() -> savedMode(2), 3000));
        Phone.runServices();
        assertTrue(Phone.services.isEmpty());
        assertTrue(shadowOf(Phone.locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertFalse(Configs.SERVICEISRUN);
        assertEquals("0", Configs.get(2000));
    }

    /** The running service records the fixes and adds the distance between them to the odometer. */
    @Test
    public void serviceRecordsPositionsAndOdometer() throws Exception {
        service();
        // First fix at longitude 51.4; the wait lasts until it is stored or delivered.
        Phone.fix(35.7, 51.4, 12.5f, 90);
        assertTrue(Phone.waitFor(() -> saved().stream().anyMatch(r -> r.lng() == 51.4), 5000));
        // Fresh fixes until the next save, since a fix older than the save period is dropped as stale.
        assertTrue(Phone.waitFor(() -> {
            tick();
            Phone.fix(35.7, 51.4014, 12.5f, 90);
            return saved().stream().anyMatch(r -> r.lng() == 51.4014);
        }, 8000));
        // The second fix lies 0.0014° of longitude east at latitude 35.7°, about 126.7 m, which
        // the odometer holds as 126.
        assertEquals("126", Configs.get(50160));
    }

    /** The service delivers the records to the tracking server and deletes them once counted. */
    @Test
    public void serviceDeliversRecords() throws Exception {
        service();
        Phone.fix(35.701, 51.404, 11, 45);
        assertTrue(Phone.waitFor(() -> delivered().stream().anyMatch(r -> r.lat() == 35.701 && r.lng() == 51.404), 8000));
        // Delivery is not the end: the wait goes on until the local messages and
        // Data.LastDataSendID are both empty.
        assertTrue(Phone.waitFor(() -> ProtocolTest.messages().isEmpty() && Data.LastDataSendID.isEmpty(), 5000));
    }

    /** With GPS off each tick saves and sends a mode 3 packet; the settings are asked once until result 400. */
    @Test
    public void gpsOffIsReportedAndResolutionAskedOnce() throws Exception {
        MainActivity a = main();
        ShadowActivity sa = shadowOf(a);
        a.findViewById(R.id.btn_power).performClick();
        Phone.runServices();
        // Waits for the IMEI to be sent so the service is fully running before GPS is touched.
        assertTrue(Phone.waitFor(() -> SocketService.IsImeiSend, 5000));
        tick();
        assertEquals(0, asks(sa).size());
        Phone.gps(false);
        tick();
        tick();
        tick();
        // Three ticks with GPS off, yet only one ask: no new ask is made while the first is
        // pending.
        List<Intent> asked = asks(sa);
        assertEquals(1, asked.size());
        assertTrue(Phone.waitFor(() -> delivered().stream().anyMatch(r -> r.io().get(0x50) == 3), 3000));
        // A cancelled result for the ask clears Configs.GPSIsRequest, so the next tick, with GPS
        // still off, asks exactly once again.
        sa.receiveResult(asked.get(0), Activity.RESULT_CANCELED, null);
        assertFalse(Configs.GPSIsRequest);
        tick();
        assertEquals(1, asks(sa).size());
    }
}
