/*
 * Robolectric tests of the Configs and utility helpers that other code relies on. They cover the
 * parameter store with its default and quoted values, the odometer sum, the location interval
 * chosen from the stored parameters, the Persian elapsed-time text, and the packet helpers. Each
 * test starts from Phone.freshInstall, and the test that replaces the shared
 * SocketService.locationRequest puts it back in finally.
 */
package ir.cybero.Tracker;

import static org.junit.Assert.*;


import com.google.android.gms.location.LocationRequest;

import ir.cybero.Tracker.Services.SocketService;
import ir.cybero.Tracker.utility.utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PhoneRunner.class)
public class ConfigsTest {
    @Before
    public void start() {
        Phone.freshInstall();
    }

    /** Parameter rows: a missing row reads "1"; inserted and updated values keep their quotes. */
    @Test
    public void getAndSet() {
        // Key 424242 is never written before this line, so it shows what a missing row reads as.
        assertEquals("1", Configs.get(424242));
        // Values holding single and double quotes must come back unchanged, both on first insert
        // and on update.
        Configs.set(424242, "it's \"x\"");
        assertEquals("it's \"x\"", Configs.get(424242));
        Configs.set(424242, "b'c");
        assertEquals("b'c", Configs.get(424242));
    }

    /** UpdateOdo adds to key 50160 (empty counts as 0); UpdateParams picks the location interval by key 1. */
    @Test
    public void odometerAndParams() {
        Configs.set(50160, "1200");
        Configs.UpdateOdo(35);
        // 1200 already stored plus 35 gives 1235.
        assertEquals("1235", Configs.get(50160));
        Configs.set(50160, "");
        // An empty stored value counts as 0, so adding 5 stores "5".
        Configs.UpdateOdo(5);
        assertEquals("5", Configs.get(50160));
        LocationRequest old = SocketService.locationRequest;
        // A fresh request replaces the shared one, so the assertions read only what UpdateParams
        // sets.
        SocketService.locationRequest = LocationRequest.create();
        try {
            Configs.set(10050, "30");
            Configs.set(10000, "300");
            Configs.UpdateParams();
            assertEquals(15000, SocketService.locationRequest.getInterval());
            assertEquals(15000, SocketService.locationRequest.getFastestInterval());
            Configs.set(1, "0");
            Configs.UpdateParams();
            // Changing key 1 from its default "1" to "0" moves both intervals from 15000 ms to
            // 150000 ms, with keys 10050 and 10000 unchanged.
            assertEquals(150000, SocketService.locationRequest.getInterval());
            assertEquals(150000, SocketService.locationRequest.getFastestInterval());
            assertEquals("0", Configs.Param1);
        } finally {
            SocketService.locationRequest = old;
        }
    }

    /** getDiffDate: the two largest units of each branch (strict thresholds), and "-" for zero or less. */
    @Test
    public void diffDate() {
        assertEquals("45 ثانیه", Configs.getDiffDate(45));
        assertEquals("2 دقیقه 5 ثانیه", Configs.getDiffDate(125));
        // Thresholds are strict: exactly 3600 s stays in the minutes branch and reads "60 دقیقه "
        // with a trailing space, while 3700 s reaches the hours branch.
        assertEquals("60 دقیقه ", Configs.getDiffDate(3600));
        assertEquals("1 ساعت 1 دقیقه", Configs.getDiffDate(3700));
        assertEquals("1 روز 1 ساعت", Configs.getDiffDate(90061));
        // The extra 5 seconds are dropped because only the two largest units are kept.
        assertEquals("2 ماه 3 روز", Configs.getDiffDate(2 * 2592000 + 3 * 86400 + 5));
        assertEquals("1 سال 2 ماه", Configs.getDiffDate(31536000 + 2 * 2592000 + 5));
        assertEquals("-", Configs.getDiffDate(0));
        assertEquals("-", Configs.getDiffDate(-3));
    }

    /** Helpers the packets rest on: Pack pads or cuts, getodo in metres, GetHdop, GetImei falls back to key 0. */
    @Test
    public void utilities() {
        assertEquals("00a1", utility.Pack("a1", 4));
        assertEquals("1234", utility.Pack("12345", 4));
        assertEquals("abcd", utility.Pack("abcd", 4));
        // A step of 0.001 degrees of latitude is about 111 metres.
        assertEquals(111, utility.getodo(35.0, 51.0, 35.001, 51.0));
        // A start latitude of 0 gives 0 metres.
        assertEquals(0, utility.getodo(0, 51.0, 35.001, 51.0));
        assertEquals(6, utility.GetHdop(10));
        assertEquals(2, utility.GetHdop(3));
        Configs.set(0, "123456789012345");
        assertEquals("123456789012345", utility.GetImei());
        // Once the device is set up, GetImei returns the device's IMEI instead of the value stored
        // under key 0.
        Phone.device(true);
        assertEquals(Phone.IMEI, utility.GetImei());
    }
}
