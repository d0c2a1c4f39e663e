/*
 * Robolectric tests of the list and detail screens: messages, missions, mission details with their
 * map, the log and help. Each test starts with UTC as the default zone, reset stub servers, a
 * fresh install, a device set up and a logged-in token, and the zone is put back afterwards. The
 * helpers lay out a RecyclerView at a fixed size so its rows exist, bind single rows straight
 * through an adapter, and fire SwipeRefreshLayout's listener to act as a pull. Server failures are
 * produced by storing a 32-character token that the stub server rejects.
 */
package ir.cybero.Tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import ir.cybero.Tracker.Activities.HelpActivity;
import ir.cybero.Tracker.Activities.LogActivity;
import ir.cybero.Tracker.Activities.MessagesActivity;
import ir.cybero.Tracker.Activities.MissionDetailsActivity;
import ir.cybero.Tracker.Activities.MissionsActivity;
import ir.cybero.Tracker.Adapters.MessageAdapter;
import ir.cybero.Tracker.Adapters.MissionAdapter;
import ir.cybero.Tracker.Models.Message;
import ir.cybero.Tracker.Models.Mission;

import java.io.InputStream;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubservers.Api;
import stubservers.StubServers;

@RunWith(PhoneRunner.class)
public class ListsTest {
    /**
     * The zone in force before the test, kept so end() can put it back.
     */
    final TimeZone zone = TimeZone.getDefault();

    @Before
    public void start() throws Exception {
        // With UTC the dates shown are fixed; the row test turns the same time into a date in
        // whatever zone is the default.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        StubServers.reset();
        Phone.freshInstall();
        Phone.device(true);
        Configs.set(Configs.TokenID, Api.login("989121234567"));
    }

    @After
    public void end() {
        TimeZone.setDefault(zone);
    }

    /**
     * A RecyclerView creates no child rows until it is measured and laid out; 4000 px of height
     * leaves room for every row these tests use.
     */
    static RecyclerView rows(Activity a, int id) {
        RecyclerView rv = a.findViewById(id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    /** The rows the list shows after the next frames, without forcing a layout. */
    static int drawnRows(Activity a, int id) {
        // Unlike rows(), this only lets 100 ms of frames run, so it counts the rows the list
        // itself has drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((RecyclerView) a.findViewById(id)).getChildCount();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static boolean shown(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static boolean shown(Activity a, int id) {
        return shown(a.getWindow().getDecorView(), id);
    }

    /** A pull on the list, as the user's swipe gesture ends. */
    static void pull(Activity a, int id) throws Exception {
        // mListener is a private field of SwipeRefreshLayout, so reflection is the only way to
        // reach it; calling onRefresh is what the view does when a swipe ends, with no touch
        // gestures needed.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(a.findViewById(id))).onRefresh();
    }

    /** Binds one list row for a Message or Mission through the adapter, in a throwaway parent. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static View bind(RecyclerView.Adapter ad, RecyclerView.ViewHolder h, int position) {
        // With no holder given, a new one of view type 0 is made in a FrameLayout on
        // Configs.current_activity, which must be set first.
        if (h == null) h = ad.createViewHolder(new FrameLayout(Configs.current_activity), 0);
        ad.bindViewHolder(h, position);
        return h.itemView;
    }

    /** Messages listed with Jalali dates, opened and closed by tap, refreshed; empty text on none or failure. */
    @Test
    public void messagesListed() throws Exception {
        // The 989351112233 account has no messages, so the empty text shows first.
        Configs.set(Configs.TokenID, Api.login("989351112233"));
        MessagesActivity a = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        assertTrue(Phone.waitFor(() -> shown(a, R.id.txt_no_message), 5000));
        Configs.set(Configs.TokenID, Api.login("989121234567"));
        // The account is switched before the pull, so the refreshed list belongs to the new
        // account.
        pull(a, R.id.swip_messages);
        assertTrue(Phone.waitFor(() -> !shown(a, R.id.txt_no_message), 5000));
        RecyclerView rv = rows(a, R.id.rv_messages);
        assertEquals(3, rv.getChildCount());
        View row = rv.getChildAt(0);
        assertEquals("سرویس جدید", text(row, R.id.txt_message_item_title));
        assertEquals("1403-02-12 09:40:00", text(row, R.id.txt_message_item_date));
        assertFalse(shown(row, R.id.ll_another_container));
        // A tap on the title opens a row and a tap on the card closes it.
        row.findViewById(R.id.txt_message_item_title).performClick();
        assertTrue(shown(row, R.id.ll_another_container));
        row.findViewById(R.id.card_message_container).performClick();
        assertFalse(shown(row, R.id.ll_another_container));
        // A 32-character token the server does not know turns the refresh into a failure, which
        // must show the empty text and leave no drawn rows.
        Configs.set(Configs.TokenID, "0123456789abcdef0123456789abcdef");
        pull(a, R.id.swip_messages);
        assertTrue(Phone.waitFor(() -> shown(a, R.id.txt_no_message), 5000));
        assertEquals(0, drawnRows(a, R.id.rv_messages));
    }

    /** Message rows: the Jalali date in the phone's zone, and the open state kept per message when a row is rebound. */
    @Test
    public void messageRowDateAndState() {
        // The adapter builds its rows on Configs.current_activity, so a plain activity is set
        // here.
        Configs.current_activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<Message> list = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Message m = new Message();
            m.title = "t" + i;
            m.body = "line\nline";
            // Epoch second 1700000000 is 14 November 2023 at 22:13:20 UTC, which is 1402-08-23 in
            // the Jalali calendar.
            m.time_send = 1700000000;
            list.add(m);
        }
        MessageAdapter ad = new MessageAdapter(list);
        View row = bind(ad, null, 0);
        assertEquals("1402-08-23 22:13:20", text(row, R.id.txt_message_item_date));
        row.findViewById(R.id.card_message_container).performClick();
        // The open state is stored on the Message, not on the view.
        assertTrue(list.get(0).open);
        RecyclerView.ViewHolder h = ad.createViewHolder(new FrameLayout(Configs.current_activity), 0);
        // Rebinding one holder to message 0 and then message 1 shows the state follows the
        // message: open, then closed.
        assertTrue(shown(bind(ad, h, 0), R.id.ll_another_container));
        assertFalse(shown(bind(ad, h, 1), R.id.ll_another_container));
        assertEquals("t1", text(h.itemView, R.id.txt_message_item_title));
    }

    /** Missions of this IMEI with their optional rows; a tap opens details; refreshed; empty text on failure. */
    @Test
    public void missionsListed() throws Exception {
        MissionsActivity a = Robolectric.buildActivity(MissionsActivity.class).setup().get();
        // The adapter is created only once the missions arrive.
        assertTrue(Phone.waitFor(() -> a.adapter != null, 5000));
        RecyclerView rv = rows(a, R.id.rv_missions);
        assertEquals(3, rv.getChildCount());
        View r0 = rv.getChildAt(0), r1 = rv.getChildAt(1), r2 = rv.getChildAt(2);
        assertEquals("فروشگاه آزادی", text(r0, R.id.txt_source_fullname_mission_item));
        assertEquals("تهران، میدان آزادی", text(r0, R.id.txt_source_address_mission_item));
        // The first mission has no price, so its price row is hidden.
        assertFalse(shown(r0, R.id.ll_price));
        assertEquals("15 دقیقه توقف ", text(r0, R.id.txt_wait));
        assertEquals("2 مقصد ", text(r0, R.id.txt_total_destination));
        assertEquals("900,000 ریال ", text(r1, R.id.txt_price));
        assertFalse(shown(r1, R.id.ll_wait));
        assertFalse(shown(r1, R.id.ll_total_destination));
        assertTrue(shown(r2, R.id.ll_price) && shown(r2, R.id.ll_wait) && shown(r2, R.id.ll_total_destination));
        r1.findViewById(R.id.ll_mission_info_mission_item).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(MissionDetailsActivity.class.getName(), i.getComponent().getClassName());
        // The second row is mission 102, and the detail screen gets its id as a string extra.
        assertEquals("102", i.getStringExtra("mission_id"));
        Configs.set(Configs.TokenID, "0123456789abcdef0123456789abcdef");
        pull(a, R.id.swip_missions);
        assertTrue(Phone.waitFor(() -> shown(a, R.id.txt_no_missions), 5000));
        assertEquals(0, drawnRows(a, R.id.rv_missions));
    }

    /** Mission rows: unparsable destinations, zero and negative values hide rows; prices grouped by thousands. */
    @Test
    public void missionRowEdges() {
        Configs.current_activity = Robolectric.buildActivity(Activity.class).setup().get();
        Mission m = new Mission();
        // Destinations that are not JSON, a negative price and a negative wait must each hide
        // their row rather than fail.
        m.destinations = "not json";
        m.price_end = -5;
        m.park_suggested = -1;
        ArrayList<Mission> list = new ArrayList<>(List.of(m));
        View row = bind(new MissionAdapter(list), null, 0);
        assertFalse(shown(row, R.id.ll_total_destination) || shown(row, R.id.ll_price) || shown(row, R.id.ll_wait));
        // A JSON array of three empty objects counts as 3 destinations, whatever the objects hold.
        m.destinations = "[{},{},{}]";
        // 1234567 is grouped in thousands as 1,234,567.
        m.price_end = 1234567;
        row = bind(new MissionAdapter(list), null, 0);
        assertEquals("3 مقصد ", text(row, R.id.txt_total_destination));
        assertEquals("1,234,567 ریال ", text(row, R.id.txt_price));
    }

    static Activity details(Intent i) {
        return Robolectric.buildActivity(MissionDetailsActivity.class, i).setup().get();
    }

    /** Details filled, empty rows hidden, markers placed and camera fitted; no id or unknown id closes. */
    @Test
    public void missionDetailsShown() {
        Activity a = details(new Intent().putExtra("mission_id", "103"));
        // The loading view being hidden marks the details as filled.
        assertTrue(Phone.waitFor(() -> !shown(a, R.id.loading), 5000));
        assertEquals("پیک شهر", text(a, R.id.txt_company_name));
        assertEquals("103", text(a, R.id.txt_mission_id));
        assertEquals("1 ساعت 15 دقیقه", text(a, R.id.txt_total_time));
        assertEquals("2,100,000 ریال ", text(a, R.id.txt_price_service));
        assertEquals("2,130,000 ریال ", text(a, R.id.txt_price_final));
        assertEquals("3,000,000,000 ریال ", text(a, R.id.txt_cargo_price));
        assertEquals("امیر حسینی", text(a, R.id.txt_delivered_by));
        assertTrue(shown(a, R.id.ll_cargo_type));
        assertFalse(shown(a, R.id.ll_cargo_weight));
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) a.findViewById(R.id.mapViewMission)).getMapAsync(m -> map[0] = m);
        // The map is given up to 1 s to hand over its MapboxMap before the style is read.
        Phone.waitFor(() -> map[0] != null, 1000);
        Style s = map[0].getStyle();
        for (String id : new String[]{"source_marker", "destination_marker0", "destination_marker1"}) {
            assertNotNull(id, s.getSource(id));
            assertNotNull(id, s.getLayer(id));
        }
        assertNotNull(s.getImage("start"));
        assertNotNull(s.getImage("end"));
        // The camera is expected to centre at 35.7292, 51.4088, which is where fitting the markers
        // puts it.
        assertEquals(35.7292, map[0].getCameraPosition().target.getLatitude(), 1e-6);
        assertEquals(51.4088, map[0].getCameraPosition().target.getLongitude(), 1e-6);
        // Two failing cases: no mission_id extra, and id 999, which the server does not know.
        for (Intent i : new Intent[]{new Intent(), new Intent().putExtra("mission_id", "999")}) {
            // Toasts are reset so the toast read belongs to this case only.
            ShadowToast.reset();
            Activity b = details(i);
            assertTrue(Phone.waitFor(b::isFinishing, 5000));
            assertEquals("مشکل در بارگذاری اطلاعات", ShadowToast.getTextOfLatestToast());
        }
    }

    /** Log lines newest first, refreshed by a pull, emptied by the clear button. */
    @Test
    public void logShown() throws Exception {
        // The apostrophe in "second's" checks that quoted text goes into the log store unchanged.
        Configs.addLog("first");
        Configs.addLog("second's");
        LogActivity a = Robolectric.buildActivity(LogActivity.class).setup().get();
        assertEquals("second's", text(rows(a, R.id.rv_log).getChildAt(0), R.id.txt_log_text));
        Configs.addLog("third");
        pull(a, R.id.swipeContainer);
        RecyclerView rv = rows(a, R.id.rv_log);
        // Newest first: after a third line, index 0 is "third" and index 2 is "first".
        assertEquals("third", text(rv.getChildAt(0), R.id.txt_log_text));
        assertEquals("first", text(rv.getChildAt(2), R.id.txt_log_text));
        a.findViewById(R.id.btn_clear_log).performClick();
        // The item count is read from the adapter, so the clear must reach the data and not only
        // the screen.
        assertEquals(0, rows(a, R.id.rv_log).getAdapter().getItemCount());
    }

    /** The bundled help page is loaded. */
    @Test
    public void helpShown() throws Exception {
        HelpActivity a = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView wv = a.findViewById(R.id.webview);
        // The page must load from the bundled asset URL, and the asset must exist with a body.
        assertEquals("file:///android_asset/html/help.html", shadowOf(wv).getLastLoadedUrl());
        try (InputStream in = a.getAssets().open("html/help.html")) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<body>"));
        }
    }
}
