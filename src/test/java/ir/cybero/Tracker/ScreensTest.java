/*
 * Robolectric tests, run by PhoneRunner, of the settings screen (ConfigActivity), of clipping a
 * view group's drawing with ViewClipHelper, and of the database that DBManager creates. The screen
 * reads Configs when it is built, so each screen test sets its values after Phone.freshInstall()
 * and before building the activity. Dialog and save handlers run on the main looper.
 * SocketService.locationRequest is shared static state: settingsScreen gives it a request before
 * saving and sets it back to null afterwards.
 */
package ir.cybero.Tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.widget.SwitchCompat;

import app.clip.ViewClipHelper;

import com.google.android.gms.location.LocationRequest;

import ir.cybero.Tracker.Activities.ConfigActivity;
import ir.cybero.Tracker.Services.SocketService;
import ir.cybero.Tracker.utility.DBManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(PhoneRunner.class)
public class ScreensTest {
    /**
     * setup() runs the activity through create, start and resume, so each call gives a new screen
     * that reads Configs as they are at that moment.
     */
    private static ConfigActivity settings() {
        return Robolectric.buildActivity(ConfigActivity.class).setup().get();
    }

    private static EditText field(ConfigActivity a, int id) {
        return a.findViewById(id);
    }

    private static SwitchCompat sw(ConfigActivity a, int id) {
        return a.findViewById(id);
    }

    /**
     * Clicks a button of the most recently shown AlertDialog, so a dialog must be open. Idling the
     * main looper afterwards lets the click's posted work finish before the caller asserts.
     */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Stored values shown, IMEI field only without a device id, car mode confirmed, save stores and applies.
    @Test
    public void settingsScreen() {
        Phone.freshInstall();
        Configs.set(1, "0");
        Configs.set(10050, "45");
        Configs.set(50030, "0");
        Configs.UpdateParams();
        // Saving applies the stored values to this shared request (its interval is checked below),
        // so one must exist before the screen is saved.
        SocketService.locationRequest = LocationRequest.create();
        ConfigActivity a = settings();
        // Move, stop and angle come from keys 10050, 10000 and 10052, the same keys saved() reads
        // back. Only 10050 is set here, so 300 and 20 are what a fresh install shows for the other
        // two.
        assertEquals("45 300 20", field(a, R.id.edt_move).getText() + " " + field(a, R.id.edt_stop).getText() + " "
                + field(a, R.id.edt_angle).getText());
        assertTrue(sw(a, R.id.sw_gps).isChecked() && sw(a, R.id.sw_plug).isChecked());
        assertFalse(sw(a, R.id.sw_gsm).isChecked() || sw(a, R.id.sw_car).isChecked());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_imei).getVisibility());
        View stop = a.findViewById(R.id.stop_cont);
        assertEquals(View.GONE, stop.getVisibility());
        sw(a, R.id.sw_car).performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(sw(a, R.id.sw_car).isChecked());
        assertEquals(View.GONE, stop.getVisibility());
        sw(a, R.id.sw_car).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(sw(a, R.id.sw_car).isChecked());
        // View.VISIBLE is 0 while INVISIBLE and GONE are non-zero, so the OR of both visibilities
        // equals VISIBLE only when both containers are visible.
        assertEquals(View.VISIBLE, stop.getVisibility() | a.findViewById(R.id.ang_cont).getVisibility());

        field(a, R.id.edt_move).setText("40");
        field(a, R.id.edt_imei).setText("358240051111110");
        sw(a, R.id.sw_gsm).setChecked(true);
        sw(a, R.id.sw_gps).setChecked(false);
        a.findViewById(R.id.btn_save).performClick();
        assertEquals("ذخیره شد", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // Keys are read in the order 1, 10050, 50030, 50070, 0: the typed move value 40 ends up in
        // 10050 and the typed IMEI in key 0.
        assertEquals("1 40 1 0 358240051111110", Configs.get(1) + " " + Configs.get(10050) + " " + Configs.get(50030)
                + " " + Configs.get(50070) + " " + Configs.get(0));
        assertEquals("1 40 0", Configs.Param1 + " " + Configs.Param10050 + " " + Configs.Param50070);
        // With move 40 saved, the shared request's interval becomes 20000 ms. The field is then
        // cleared so later tests do not find this request.
        assertEquals(20000, SocketService.locationRequest.getInterval());
        SocketService.locationRequest = null;

        Phone.device(true);
        assertEquals(View.GONE, settings().findViewById(R.id.ll_imei).getVisibility());
    }

    /**
     * Types the three values and saves without any focus change, so only the save-time rules
     * apply. Returns keys 10050, 10000 and 10052, that is move, stop and angle.
     */
    private static String saved(String move, String stop, String angle) {
        ConfigActivity a = settings();
        field(a, R.id.edt_move).setText(move);
        field(a, R.id.edt_stop).setText(stop);
        field(a, R.id.edt_angle).setText(angle);
        a.findViewById(R.id.btn_save).performClick();
        return Configs.get(10050) + " " + Configs.get(10000) + " " + Configs.get(10052);
    }

    // Rules: fields corrected on focus loss (move/stop >= 30, angle 10..360) and on save (bounds 10, unparsable reset).
    @Test
    public void settingsCorrections() {
        Phone.freshInstall();
        ConfigActivity a = settings();
        String low = "زمان ارسال نمیتواند کمتر از 30 ثانیه باشد", stopLow = "زمان توقف نمیتواند کمتر از 30 ثانیه باشد";
        String angle = "زاویه کمتر از 20 درجه نمیتواند باشد .";
        // Each row holds the field id, the typed text, the text expected after focus loss, and the
        // toast expected (null for none).
        Object[][] cases = {{R.id.edt_move, "", "30", "زمان ارسال نمیتواند خالی باشد"}, {R.id.edt_move, "29", "30", low},
                {R.id.edt_move, "abc", "30", low}, {R.id.edt_move, "45", "45", null},
                {R.id.edt_stop, "", "30", "زمان توقف نمیتواند خالی باشد"}, {R.id.edt_stop, "12", "30", stopLow},
                {R.id.edt_stop, "abc", "30", stopLow}, {R.id.edt_stop, "31", "31", null},
                {R.id.edt_angle, "", "20", angle}, {R.id.edt_angle, "9", "20", "زاویه کمتر از 10 درجه نمیتواند باشد ."},
                {R.id.edt_angle, "361", "360", "زاویه بیشتر از 360 درجه نمیتواند باشد ."}, {R.id.edt_angle, "abc", "20", angle},
                {R.id.edt_angle, "10", "10", null}};
        for (Object[] c : cases) {
            EditText e = field(a, (int) c[0]);
            // Cleared for each row, so a row expecting no toast is not judged by a toast left over
            // from the row before.
            ShadowToast.reset();
            e.setText((String) c[1]);
            e.getOnFocusChangeListener().onFocusChange(e, false);
            assertEquals("" + c[1], c[2], e.getText().toString());
            assertEquals("" + c[1], c[3], ShadowToast.getTextOfLatestToast());
        }
        // Move 15 is kept because the save bound is 10, not 30. The empty stop is reset to 30 and
        // angle 400 is clamped to 360.
        assertEquals("15 30 360", saved("15", "", "400"));
        // Move 9 is under 10 and reset to 30, stop 12 passes the save bound of 10, and angle 5
        // falls back to 20.
        assertEquals("30 12 20", saved("9", "12", "5"));
        assertEquals("30 300 20", saved("", "300", ""));
        // The angle ends at 20 rather than being clamped to 360, so 99999999999, which is beyond
        // Integer.MAX_VALUE (2147483647), is handled as unparsable, like abc for stop.
        assertEquals("30 30 20", saved("99999999999", "abc", "99999999999"));
    }

    // A ViewGroup drawn through ViewClipHelper keeps only the pixels inside the provider's path.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void viewClipHelper() {
        // NATIVE graphics mode makes the canvas really rasterize, so getPixel below reads the
        // drawn colours.
        ViewClipHelper helper = new ViewClipHelper();
        FrameLayout group = new FrameLayout(RuntimeEnvironment.getApplication()) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                helper.draw(canvas);
            }
        };
        group.setBackgroundColor(Color.RED);
        // The 100 x 100 group gets a circle centred at (50, 50) with radius 25, spanning x 25 to
        // 75 on the middle row. So (50, 50) and (30, 50) are inside, while (20, 50) and the corner
        // (5, 5) must come out fully transparent.
        helper.attach(group, true, (w, h) -> {
            Path p = new Path();
            p.addCircle(w / 2f, h / 2f, w / 4f, Path.Direction.CW);
            return p;
        });
        group.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        group.layout(0, 0, 100, 100);
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        group.draw(new Canvas(b));
        assertEquals(Color.RED, b.getPixel(50, 50));
        assertEquals(Color.RED, b.getPixel(30, 50));
        assertEquals(0, Color.alpha(b.getPixel(5, 5)));
        assertEquals(0, Color.alpha(b.getPixel(20, 50)));
    }

    // DBManager.open() creates config.db with its tables.
    @Test
    public void configDatabase() {
        new DBManager().open();
        String path = Configs.context.getDatabasePath("config.db").getPath();
        // The file is opened a second time, read-only and apart from DBManager, and its table
        // names are listed from sqlite_master.
        Cursor c = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)
                .rawQuery("select name from sqlite_master where type = 'table'", null);
        List<String> tables = new ArrayList<>();
        while (c.moveToNext()) tables.add(c.getString(0));
        // containsAll allows further tables; the list that was found serves as the failure
        // message.
        assertTrue(tables.toString(), tables.containsAll(List.of("parameters", "sms", "data")));
    }
}
