/*
 * Robolectric tests of a delivery mission from dashboard to signature, and of forced app updates.
 * The stub server holds live mission 101: status() changes its status there and mission() reads a
 * copy of it, so tests can drive the dashboard's states and check what was sent. Long presses on
 * the progress buttons move the mission from status 0 to 1 to 2, the end button opens the
 * signature screen, and a valid signed submission sets status 3 with the receiver's details.
 * started() grabs the intent an action fires, and the dashboard's 10 s poll is reached by
 * advancing the main looper's clock.
 */
package ir.cybero.Tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import ir.cybero.Tracker.Activities.MainActivity;
import ir.cybero.Tracker.Activities.MissionDetailsActivity;
import ir.cybero.Tracker.Activities.getSignatureActivity;
import ir.cybero.Tracker.utility.BtnProgress;
import ir.cybero.Tracker.utility.DownloadProgressListener;
import ir.cybero.Tracker.utility.FileDownloader;

import okhttp3.OkHttpClient;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubservers.Api;
import stubservers.StubServers;

@RunWith(PhoneRunner.class)
public class MissionFlowTest {
    private static final String LOGIN = "لطفا وارد حساب کاربری خود شوید";

    @Before
    public void reset() throws Exception {
        StubServers.reset();
    }

    @After
    public void end() {
        Phone.shutdown();
    }

    /** The stand-in's live mission 101; its Gson is outside the sandbox, so it is reached reflectively. */
    private static Object live() throws Exception {
        return Api.class.getMethod("mission", String.class, int.class).invoke(null, Phone.IMEI, 101);
    }

    private static JsonObject mission() throws Exception {
        // The live object is turned into text and parsed again with this test's Gson, so the
        // assertions work on a copy.
        return new Gson().fromJson(live().toString(), JsonObject.class);
    }

    private static void status(int n) throws Exception {
        Object m = live();
        // The status is changed on the server's own object through reflection, so the next request
        // sees it.
        m.getClass().getMethod("addProperty", String.class, Number.class).invoke(m, "status", n);
    }

    private static MainActivity dashboard() {
        // The app data is cleared and the device set up before the dashboard is built; the token
        // is stored after setup.
        Phone.delete(new File("/data/data/ir.cybero.Tracker"));
        Phone.device(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Configs.set(Configs.TokenID, Api.login("989121234567"));
        return a;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int vis(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    /** Runs the action and gives "action data" of the activity it started. */
    private static String started(Runnable action) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (app.getNextStartedActivity() != null) ;
        action.run();
        Intent i = app.getNextStartedActivity();
        // Implicit intents are reported as action and data, for example
        // "android.intent.action.CALL tel:…", and explicit ones as class name and mission_id.
        return i.getAction() != null ? i.getAction() + " " + i.getData() : i.getComponent().getClassName() + " " + i.getStringExtra("mission_id");
    }

    /** Holds a BtnProgress pressed for 2 s. */
    private static void press(View b) {
        b.setPressed(true);
        b.performLongClick();
        // 2100 ms is just over the 2 s hold, so the press is sure to complete.
        idle(2100);
    }

    private static List<View> rows(Activity a) {
        RecyclerView rv = a.findViewById(R.id.destinationsRecyclerView);
        // The list is laid out at 1080 by 1920 so the destination rows exist as children.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        List<View> l = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) l.add(rv.getChildAt(i));
        return l;
    }

    private static Point point(Style s, String id) {
        // Source markers must use the "start" icon and destination markers the "end" icon before
        // the point is returned.
        assertEquals(id.startsWith("source") ? "start" : "end", ((SymbolLayer) s.getLayer(id)).getIconImage().value);
        return (Point) ((GeoJsonSource) s.getSource(id)).getFeature().geometry();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // The active mission's header, markers and rows; start and reach by long press; no mission.
    @Test
    public void activeMissionOnDashboard() throws Exception {
        MainActivity a = dashboard();
        View info = a.findViewById(R.id.ll_mission_info);
        assertTrue(Phone.waitFor(() -> info.getVisibility() == View.VISIBLE, 5000));
        assertEquals("تهران، میدان آزادی", text(info, R.id.txt_source_address));
        assertEquals("15 دقیقه توقف ", text(info, R.id.txt_wait));
        assertEquals("2 مقصد ", text(info, R.id.txt_total_destination));
        assertEquals("1,500,000 ریال ", text(info, R.id.txt_price));
        MapboxMap[] m = new MapboxMap[1];
        ((MapView) a.findViewById(R.id.mapView)).getMapAsync(x -> m[0] = x);
        // idle(0) runs the queued main-looper tasks, which delivers the getMapAsync callback
        // before m[0] is read.
        idle(0);
        Style s = m[0].getStyle();
        assertEquals(35.6997, point(s, "source_marker").latitude(), 1e-9);
        assertEquals(51.41, point(s, "destination_marker0").longitude(), 1e-9);
        assertEquals(35.8045, point(s, "destination_marker1").latitude(), 1e-9);
        assertNotNull(s.getImage("end"));
        View r = rows(a).get(1);
        assertEquals("سارا نوری", text(r, R.id.txt_destination_fullname));
        assertEquals("تهران، میدان تجریش", text(r, R.id.txt_destination_address));
        assertEquals("android.intent.action.CALL tel:09122223344", started(() -> r.findViewById(R.id.destination_call).performClick()));
        assertEquals("android.intent.action.VIEW geo:0,0?q=35.8045,51.433 (تهران، میدان تجریش)",
                started(() -> r.findViewById(R.id.destination_share).performClick()));
        // Tapping a destination centres the camera on it.
        r.findViewById(R.id.destination_content).performClick();
        assertEquals(35.8045, m[0].getCameraPosition().target.getLatitude(), 1e-9);
        assertEquals("android.intent.action.CALL tel:09120001111", started(() -> a.findViewById(R.id.source_call).performClick()));
        assertEquals("android.intent.action.VIEW geo:0,0?q=35.6997,51.338 (تهران، میدان آزادی)",
                started(() -> a.findViewById(R.id.source_share).performClick()));
        a.findViewById(R.id.source_content).performClick();
        assertEquals(51.338, m[0].getCameraPosition().target.getLongitude(), 1e-9);
        assertEquals(15, m[0].getCameraPosition().zoom, 0);

        // Each long press moves the server status one step, 0 to 1 and then 1 to 2, and swaps the
        // button shown.
        press(a.findViewById(R.id.btn_start));
        assertTrue(Phone.waitFor(() -> shown(a, R.id.btn_reached), 5000));
        assertEquals(1, mission().get("status").getAsInt());
        assertFalse(shown(a, R.id.btn_start));
        press(a.findViewById(R.id.btn_reached));
        assertTrue(Phone.waitFor(() -> shown(a, R.id.btn_end), 5000));
        assertEquals(2, mission().get("status").getAsInt());
        assertEquals(getSignatureActivity.class.getName() + " 101", started(() -> press(a.findViewById(R.id.btn_end))));
        ((BtnProgress) a.findViewById(R.id.btn_end)).setText("پایان");
        assertEquals("پایان", text(a.findViewById(R.id.btn_end), R.id.textView));

        // Setting status 3 on the server and then advancing 10 s of looper time lets the dashboard
        // poll, so it leaves mission mode and removes the markers.
        status(3);
        idle(10000);
        assertTrue(Phone.waitFor(() -> info.getVisibility() == View.GONE, 5000));
        assertTrue(shown(a, R.id.ll_state));
        assertNull(s.getLayer("source_marker"));
    }

    // Rule: a closed dashboard ends its 10 s poll, so a mission that comes later starts no tracking from it.
    @Test
    public void closedDashboardStopsPolling() throws Exception {
        // Status 3 means no active mission while the dashboard starts.
        status(3);
        Phone.delete(new File("/data/data/ir.cybero.Tracker"));
        Phone.device(true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        OkHttpClient http = (OkHttpClient) Configs.retrofit.callFactory();
        // Waiting until no HTTP call is running means no startup response can start a service
        // after the drain below.
        assertTrue(Phone.waitFor(() -> http.dispatcher().runningCallsCount() == 0, 5000));
        while (app.getNextStartedService() != null) ;
        c.pause().stop().destroy();
        // The mission becomes active only after the dashboard is destroyed; 10 s of looper time
        // would reach a poll if one were still scheduled.
        status(0);
        idle(10000);
        assertFalse(Phone.waitFor(() -> app.getNextStartedService() != null, 3000));
    }

    // Rules: which button each status shows; destination rows numbered only when several, divider, call button.
    @Test
    public void missionStatesAndDestinationRows() throws Exception {
        MainActivity a = dashboard();
        assertTrue(Phone.waitFor(() -> shown(a, R.id.ll_mission_info), 5000));
        List<View> rows = rows(a);
        assertEquals("مقصد 1", text(rows.get(0), R.id.txt_destination_title));
        assertEquals("مقصد 2", text(rows.get(1), R.id.txt_destination_title));
        assertEquals(View.GONE, vis(rows.get(0), R.id.destination_divider));
        // The divider is hidden on the first row and shown from the second row on.
        assertEquals(View.VISIBLE, vis(rows.get(1), R.id.destination_divider));
        assertEquals(View.VISIBLE, vis(rows.get(0), R.id.destination_call));
        a.GotoNormalState();
        for (int st : new int[]{1, 2, 0}) {
            // Gson in its default lenient mode takes the unquoted names and single-quoted strings
            // here.
            a.GotoMissionState(new Gson().fromJson("{id: 101, status: " + st
                    + ", destinations: [{address: 'x', fullname: 'y', mobile: '', lat: 35.7, lng: 51.4}]}", Map.class));
            // Builds a digit for each visible button; it must equal the status alone, so status 1
            // needs btn_reached shown and the other two hidden.
            assertEquals("status " + st, "" + st, (shown(a, R.id.btn_start) ? "0" : "") + (shown(a, R.id.btn_reached) ? "1" : "")
                    + (shown(a, R.id.btn_end) ? "2" : ""));
        }
        rows = rows(a);
        assertEquals(1, rows.size());
        // With one destination the title carries no number, there is no divider, and the empty
        // mobile hides the call button.
        assertEquals("مقصد", text(rows.get(0), R.id.txt_destination_title));
        assertEquals(View.GONE, vis(rows.get(0), R.id.destination_divider));
        assertEquals(View.GONE, vis(rows.get(0), R.id.destination_call));
        assertFalse(shown(a, R.id.ll_total_destination) || shown(a, R.id.ll_wait) || shown(a, R.id.ll_price) || shown(a, R.id.source_call));
    }

    private static getSignatureActivity signature() throws Exception {
        Phone.freshInstall();
        Phone.device(true);
        // Status 2, reached, is what the signature screen expects before ending a mission.
        status(2);
        Configs.set(Configs.TokenID, Api.login("989121234567"));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), getSignatureActivity.class).putExtra("mission_id", "101");
        getSignatureActivity s = Robolectric.buildActivity(getSignatureActivity.class, i).setup().get();
        idle(0);
        return s;
    }

    /** Fills the receiver's fields and confirms: save, permission answer, confirmation dialog. */
    private static void submit(getSignatureActivity s, String name, String code, String mobile) {
        ((EditText) s.findViewById(R.id.edt_fullname)).setText(name);
        ((EditText) s.findViewById(R.id.edt_national_code)).setText(code);
        ((EditText) s.findViewById(R.id.edt_mobile)).setText(mobile);
        s.findViewById(R.id.btn_save_sig).performClick();
        ShadowActivity.PermissionsRequest r = shadowOf(s).getLastRequestedPermission();
        // Saving asks for permissions with request code 1, and a result of 0 is
        // PERMISSION_GRANTED.
        assertEquals(1, r.requestCode);
        s.onRequestPermissionsResult(1, r.requestedPermissions, new int[]{0});
        // The positive button of the confirmation dialog is what sends the submission.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private static void draw(View pad) {
        for (int i = 0; i < 3; i++) {
            // Three events: down at 10% of the width and half the height, then moves to 50% of the
            // width at a quarter of the height, then to 90% at half the height, which makes one
            // V-shaped stroke.
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    pad.getWidth() * (0.1f + 0.4f * i), pad.getHeight() * (i == 1 ? 0.25f : 0.5f), 0));
        }
    }

    private static int dark(File jpeg) throws Exception {
        byte[] f = Files.readAllBytes(jpeg.toPath());
        Bitmap b = BitmapFactory.decodeByteArray(f, 0, f.length);
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        int n = 0;
        // A pixel counts as dark when red, green and blue sum to under 300, so black stroke pixels
        // (0) count and white background pixels (765) do not.
        for (int p : px) if (Color.red(p) + Color.green(p) + Color.blue(p) < 300) n++;
        return n;
    }

    // Signature drawn and cleared, an error code's message, then the upload ends the mission.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void endMissionWithSignature() throws Exception {
        getSignatureActivity s = signature();
        View pad = s.findViewById(R.id.singleTouchEventView);
        draw(pad);
        // The pad is cleared after drawing, so the first upload must carry a blank signature.
        s.findViewById(R.id.btn_clear_sig).performClick();
        // A token the server refuses makes the submission fail with the login toast while the
        // activity stays open.
        Configs.set(Configs.TokenID, "expired-session-token");
        submit(s, "رضا کریمی", "0012345679", "09121112233");
        assertTrue(Phone.waitFor(() -> LOGIN.equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Zero dark pixels in the cached sig.jpg show the cleared pad is what was saved.
        assertEquals(0, dark(new File(Configs.context.getCacheDir(), "sig.jpg")));
        assertFalse(s.isFinishing());

        draw(pad);
        Configs.set(Configs.TokenID, Api.login("989121234567"));
        // The last known position set here is what the server must record as the end point.
        Data.LastData.setLatitude(35.7575);
        Data.LastData.setLongitude(51.41);
        assertEquals(MissionDetailsActivity.class.getName() + " 101", started(() -> {
            submit(s, "رضا کریمی", "0012345679", "09121112233");
            assertTrue(Phone.waitFor(s::isFinishing, 5000));
        }));
        JsonObject m = mission();
        assertEquals(3, m.get("status").getAsInt());
        assertEquals("رضا کریمی 0012345679 09121112233", m.get("delivered_by").getAsString() + " "
                + m.get("delivered_national_code").getAsString() + " " + m.get("delivered_mobile").getAsString());
        assertEquals(35.7575, m.get("end_lat").getAsDouble(), 1e-9);
        assertEquals(51.41, m.get("end_lng").getAsDouble(), 1e-9);
        // More than 20 dark pixels in the uploaded file show the second drawing was sent.
        assertTrue(dark(new File(m.get("sig").getAsString())) > 20);
    }

    // Rules: short name, bad or repeated national code, bad mobile each stop with their toast; an empty code passes.
    @Test
    public void signatureChecks() throws Exception {
        getSignatureActivity s = signature();
        String name = "نام و نام خانوادگی تحویل گیرنده را به صورت کامل وارد کنید";
        String code = "کد ملی دریافت کننده را به صورت صحیح وارد کنید.";
        String mobile = "تلفن همراه دریافت کننده را به صورت صحیح وارد کنید.";
        // Cases in order: a 2-letter name; a code that differs from the accepted 0012345679 only
        // in its last digit; one digit repeated; 9 digits; a 10-digit mobile; and an 08 mobile
        // with an empty code, so only the mobile can fail.
        String[][] cases = {{"رض", "0012345679", "09121112233", name}, {"رضا", "0012345678", "09121112233", code},
                {"رضا", "1111111111", "09121112233", code}, {"رضا", "001234567", "09121112233", code},
                {"رضا", "0012345679", "0912111223", mobile}, {"رضا", "", "08121112233", mobile}};
        for (String[] c : cases) {
            ShadowToast.reset();
            submit(s, c[0], c[1], c[2]);
            assertEquals(String.join(" ", c), c[3], ShadowToast.getTextOfLatestToast());
        }
        // An empty national code passes and is stored as an empty string.
        submit(s, "سارا نوری", "", "09122223344");
        assertTrue(Phone.waitFor(s::isFinishing, 5000));
        assertEquals("سارا نوری", mission().get("delivered_by").getAsString());
        assertEquals("", mission().get("delivered_national_code").getAsString());
    }

    private static Dialog newDialog(Dialog previous) {
        // Waits until a dialog other than the one given is the latest, up to 5 s.
        assertTrue(Phone.waitFor(() -> ShadowDialog.getLatestDialog() != previous, 5000));
        return ShadowDialog.getLatestDialog();
    }

    // Rule: a file already there with the download's size is handed on as complete without a new download.
    @Test
    public void downloadOfAFileAlreadyThere() throws Exception {
        File f = new File(Configs.SD_CARD, "same.apk");
        f.getParentFile().mkdirs();
        // The file gets the bytes of the stub server's update.apk, so its size matches the
        // download.
        Files.write(f.toPath(), Files.readAllBytes(new File("stubs/servers/update.apk").toPath()));
        String[] done = new String[1];
        FileDownloader.download(Configs.BASE_URL_APP, f.getPath(), new DownloadProgressListener() {
            public void SetPercent(int percent) {}

            public void OnComplete(String dir) {
                done[0] = dir;
            }
        });
        // Completion must report the existing file's own path.
        assertTrue(Phone.waitFor(() -> f.getPath().equals(done[0]), 5000));
    }

    // Forced update dialog; cancel closes, OK downloads and deletes a foreign file; no dialog when current.
    @Test
    public void forcedUpdate() throws Exception {
        // The server is set to report version 2, which must force the update dialog.
        StubServers.setLatestVersion(2);
        MainActivity a = dashboard();
        Dialog d = newDialog(null);
        assertEquals("برنامه نیاز به بروزرسانی دارد.", text(d.getWindow().getDecorView(), R.id.messagedialog));
        d.findViewById(R.id.btncanceldialog).performClick();
        // Cancel closes the app rather than letting it run without the update.
        assertTrue(a.isFinishing());

        Robolectric.buildActivity(MainActivity.class).setup();
        // A second launch shows the dialog again, and OK opens the download progress dialog.
        newDialog(d).findViewById(R.id.btnokdialog).performClick();
        Dialog dl = ShadowDialog.getLatestDialog();
        View v = dl.getWindow().getDecorView();
        assertEquals("درحال بارگذاری ...", text(v, R.id.download_status_txt));
        assertTrue(Phone.waitFor(() -> !dl.isShowing(), 5000));
        assertEquals("100 %", text(v, R.id.downloaded_txt));
        File apk = new File(Configs.SD_CARD + "mobotrack.apk");
        // The file named mobotrack.apk must not be left in place after the download.
        assertFalse(apk.exists());
        Uri u = FileProvider.getUriForFile(Configs.context, "ir.cybero.Tracker.provider", apk);
        // The FileProvider authority must map the apk path to a content URI.
        assertEquals("content", u.getScheme());

        StubServers.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        // After a reset the version is current again, so no new dialog may appear within 1.5 s.
        assertFalse(Phone.waitFor(() -> ShadowDialog.getLatestDialog() != dl, 1500));
    }
}
