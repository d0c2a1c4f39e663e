/*
 * Tests the tracker's protocol inside the Robolectric phone: Protocol.Init framing and its CRC,
 * the IO entries Protocol.IsSaved stores under the settings, Data's batch hand-off and
 * acknowledgement, and the reader, sender and saver threads against a loopback server. Stored rows
 * are hex strings that rec decodes back into Tracking.Rec for field checks. The tests share static
 * state in Configs, Data and SocketService, so each starts from Phone.freshInstall and the @After
 * hook tears threads and sockets down.
 */
package ir.cybero.Tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import ir.cybero.Tracker.Runnables.ClientRunnable;
import ir.cybero.Tracker.Runnables.SaveRunnable;
import ir.cybero.Tracker.Runnables.SendRunnable;
import ir.cybero.Tracker.Services.SocketService;
import ir.cybero.Tracker.utility.utility;

import java.io.DataInputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubservers.Tracking;

@RunWith(PhoneRunner.class)
public class ProtocolTest {
    /**
     * Runs even when a test fails, so loops left by one test never write into the next test's
     * table or socket.
     */
    @After
    public void end() throws Exception {
        Phone.shutdown();
    }

    /**
     * Bitwise CRC-16 with reflected polynomial 0xA001, start 0 and no final XOR; for 01, eight
     * shifts take 1 through 0xA001, 0xF001, ... to 0xC0C1, the value asserted below.
     */
    static int crc(String hex) {
        int c = 0;
        for (int i = 0; i < hex.length(); i += 2) {
            c ^= Integer.parseInt(hex.substring(i, i + 2), 16);
            for (int j = 0; j < 8; j++) c = (c & 1) != 0 ? (c >>> 1) ^ 0xA001 : c >>> 1;
        }
        return c;
    }

    static long hex(String s, int from, int len) {
        return Long.parseLong(s.substring(from, from + len), 16);
    }

    /** One record of table data decoded; its IO count and length must add up. */
    static Tracking.Rec rec(String r) {
        Map<Integer, Long> io = new LinkedHashMap<>();
        // Offsets count hex digits: 50 for the fixed part plus 2 for the total IO count, so IO
        // groups start at 52.
        int p = 52;
        // Four groups with 1, 2, 4 and 8-byte values (w = 2 to 16 digits), each opened by a count
        // byte; an entry is a one-byte id plus its value.
        for (int w = 2; w <= 16; w *= 2)
            for (long n = hex(r, (p += 2) - 2, 2); n > 0; n--, p += 2 + w) io.put((int) hex(r, p, 2), hex(r, p + 2, w));
        // Walking exactly to the string's end and matching the stored total reject missing or
        // trailing bytes; an id repeated across groups collapses in the map and fails the count.
        assertEquals(r.length(), p);
        assertEquals(io.size(), hex(r, 50, 2));
        // The int casts make the 8-digit coordinates signed before scaling by 1e7.
        return new Tracking.Rec(hex(r, 0, 16), (int) hex(r, 26, 8) / 1e7, (int) hex(r, 18, 8) / 1e7, 0,
                (int) hex(r, 38, 4), 0, (int) hex(r, 44, 4), 0, io);
    }

    static List<String> messages() {
        List<String> l = new ArrayList<>();
        try (Cursor c = Configs.DB.rawQuery("select message from data order by id", null)) {
            while (c.moveToNext()) l.add(c.getString(0));
        }
        return l;
    }

    static List<Tracking.Rec> rows() {
        List<Tracking.Rec> l = new ArrayList<>();
        for (String m : messages()) l.add(rec(m));
        return l;
    }

    private static Tracking.Rec last() {
        List<Tracking.Rec> l = rows();
        return l.get(l.size() - 1);
    }

    /**
     * Sets the point Protocol reads directly, without a location callback.
     */
    private static void at(double lat, double lng, float speed, float bearing) {
        Data.LastData = Phone.location(lat, lng, speed, bearing);
    }

    private static void run(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Port 0 picks a free loopback port; the 15 s accept timeout fails a test instead of hanging
     * it.
     */
    private static ServerSocket server() throws Exception {
        ServerSocket s = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        s.setSoTimeout(15000);
        return s;
    }

    private static String read(Socket c, int n) throws Exception {
        c.setSoTimeout(15000);
        byte[] b = new byte[n];
        new DataInputStream(c.getInputStream()).readFully(b);
        return utility.byteArrayToHexString(b).toLowerCase();
    }

    /** The next connection that sends the IMEI: Armed may close a new reader's first socket, and the reader connects again. */
    private static Socket imeiConnection(ServerSocket ss, String imei) throws Exception {
        // 17 bytes: the length 000f and the 15 IMEI digits as ASCII; a socket closed before that
        // is dropped and the reconnect accepted.
        while (true) {
            Socket c = ss.accept();
            try {
                assertEquals(imei, read(c, 17));
                return c;
            } catch (EOFException e) {
                c.close();
            }
        }
    }

    /** utility.CRC16 is CRC-16/ARC; Init frames records as codec 8 with the CRC over codec..second count. */
    @Test
    public void initFramesRecordsWithCrc16() {
        // The CRC-16/ARC check value for the ASCII digits 1 to 9.
        assertEquals("0000bb3d", utility.CRC16("313233343536373839"));
        assertEquals("0000c0c1", utility.CRC16("01"));
        assertEquals(String.format("%08x", crc("80ff7f")), utility.CRC16("80ff7f"));
        ArrayList<String> recs = new ArrayList<>();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            recs.add(String.format("%02x%02x", i, 255 - i));
            all.append(recs.get(i));
        }
        // Codec 08, record count 0x14 = 20, the records, then the count again.
        String body = "0814" + all + "14";
        // Four zero bytes, the body's byte length (86 digits give 0000002b), the body, then the
        // CRC padded to eight digits.
        assertEquals("00000000" + String.format("%08x", body.length() / 2) + body + String.format("%08x", crc(body)),
                Protocol.Init(recs));
    }

    /** IO entries follow keys 50130/50030/50120/50070/11500; no fix repeats the last point; c7 is the step. */
    @Test
    public void recordsCarIoByTheSettings() {
        Phone.freshInstall();
        Phone.device(true);
        shadowOf(Configs.context.getSystemService(TelephonyManager.class)).setSignalStrength(new SignalStrength());
        at(35.7, 51.4, 0, 30);
        // The argument comes back as IO 80; 113=80 and 67=4100 are the battery level and voltage
        // from Phone.device.
        Protocol.IsSaved(4);
        Tracking.Rec r = last();
        assertEquals("{239=0, 80=4, 113=80, 21=0, 252=1, 69=0, 67=4100, 182=6, 199=0}", r.io().toString());
        // A 0,0 point counts as no fix: the record keeps 35.7, 51.4, speed 0 and angle 30.
        at(0, 0, 10, 60);
        Protocol.IsSaved(3);
        r = last();
        assertEquals("{239=0, 80=3, 113=80, 21=0, 252=1, 69=0, 67=4100, 182=6, 199=0}", r.io().toString());
        assertEquals("35.7 51.4 0 30", r.lat() + " " + r.lng() + " " + r.speed() + " " + r.angle());
        for (int k : new int[]{50130, 50030, 50120, 50070, 11500}) Configs.set(k, "0");
        Configs.UpdateParams();
        at(35.7, 51.4014, 10, 45);
        Protocol.IsSaved(0);
        r = last();
        // IO 199 is the step: 0.0014° of longitude at latitude 35.7 spans about 126 m, and key
        // 50160 keeps the running total; 10 m/s comes back as 36, times 3.6.
        assertEquals("{239=1, 80=0, 69=0, 199=126}", r.io().toString());
        assertEquals(36, r.speed());
        assertEquals(51.4014, r.lng(), 1e-9);
        assertEquals("126", Configs.get(50160));
    }

    /** Car mode (key 1 = "1") repeats the last point while the ignition stays off; otherwise the new point counts. */
    @Test
    public void carModeRepeatsTheParkedPoint() {
        Phone.freshInstall();
        Phone.device(true);
        at(35.7, 51.4, 10, 0);
        Protocol.IsSaved(0);
        at(35.701, 51.4, 0, 0);
        Protocol.IsSaved(0);
        // In car mode a stopped point repeats the last one, so this row keeps 35.701 with step 0.
        at(35.702, 51.4, 0, 0);
        Protocol.IsSaved(0);
        // Out of car mode the 35.702 point counts: 0.001° of latitude is about 111 m, so 50160
        // totals 111 + 0 + 111.
        Configs.set(1, "0");
        Configs.UpdateParams();
        Protocol.IsSaved(0);
        List<Tracking.Rec> l = rows();
        assertEquals(Arrays.asList(35.701, 35.701, 35.702), Arrays.asList(l.get(1).lat(), l.get(2).lat(), l.get(3).lat()));
        assertEquals(Arrays.asList(111L, 0L, 111L), Arrays.asList(l.get(1).io().get(199), l.get(2).io().get(199), l.get(3).io().get(199)));
        assertEquals("222", Configs.get(50160));
    }

    /** SendData takes the 32 newest rows once; only the matching count deletes them, 00000000 releases them. */
    @Test
    public void batchesWaitForTheirCount() {
        Phone.freshInstall();
        ArrayList<String> newest = new ArrayList<>();
        for (int i = 0; i < 40; i++) Data.SaveData(String.format("%04x", i), i);
        // The 32 newest rows, newest first, are what SendData frames.
        for (int i = 39; i >= 8; i--) newest.add(String.format("%04x", i));
        assertEquals(Protocol.Init(newest), Data.SendData());
        assertEquals("", Data.SendData());
        // 0x1f = 31 does not match the 32 sent, so the batch stays stored and pending.
        Data.ReciveData("0000001f");
        assertEquals("", Data.SendData());
        assertEquals(40, DatabaseUtils.queryNumEntries(Configs.DB, "data"));
        // 0x20 = 32 deletes exactly that batch, leaving the eight oldest rows.
        Data.ReciveData("00000020");
        assertEquals(Arrays.asList("0000", "0001", "0002", "0003", "0004", "0005", "0006", "0007"), messages());
        String batch = Data.SendData();
        // Length 0x13 = 19 bytes: codec, count 8, eight two-byte records, count again.
        assertTrue(batch.startsWith("00000000000000130808"));
        // A zero count frees the batch without deleting rows, so the same frame is sent again.
        Data.ReciveData("00000000");
        assertEquals(8, messages().size());
        assertEquals(batch, Data.SendData());
    }

    /** The reader: 00 waits 10 s and resends the IMEI, 01 accepts, a count deletes the batch, a close re-arms. */
    @Test
    public void readerFollowsTheServerReplies() throws Exception {
        Phone.freshInstall();
        Phone.device(true);
        String imei = "000f" + utility.byteArrayToHexString(Phone.IMEI.getBytes());
        try (ServerSocket ss = server()) {
            Configs.Param2004 = "127.0.0.1";
            Configs.Param2005 = "" + ss.getLocalPort();
            Configs.IsOnline = true;
            SocketService.Armed();
            Socket c = imeiConnection(ss, imei);
            // A reply byte 00 makes the reader wait at least 10 s and resend the IMEI; 01 accepts
            // it.
            c.getOutputStream().write(0);
            long t = System.currentTimeMillis();
            assertEquals(imei, read(c, 17));
            assertTrue(System.currentTimeMillis() - t >= 10000);
            c.getOutputStream().write(1);
            assertTrue(Phone.waitFor(() -> SocketService.IsImeiSend, 3000));
            for (int i = 0; i < 12; i++) Data.SaveData(String.format("%04x", i), i);
            String batch = Data.SendData();
            SocketService.clientRunnable.sendMessage(utility.hexStringToByteArray(batch));
            assertEquals(batch, read(c, batch.length() / 2));
            // The 4-byte count 12 matches the batch, so its rows go and LastDataSendID is cleared.
            c.getOutputStream().write(new byte[]{0, 0, 0, 12});
            assertTrue(Phone.waitFor(() -> messages().isEmpty() && Data.LastDataSendID.isEmpty(), 3000));
            Data.SaveData("abcd", 99);
            assertEquals(Protocol.Init(new ArrayList<>(List.of("abcd"))), Data.SendData());
            // Closing the server side makes the reader connect again and resend the IMEI with
            // IsImeiSend reset.
            c.close();
            try (Socket c2 = imeiConnection(ss, imei)) {
                assertFalse(SocketService.IsImeiSend);
                Configs.IsOnline = false;
            }
        }
    }

    /** A reader that fails on something else than I/O, here a non-numeric port, rearms and connects once the port is right. */
    @Test
    public void readerRearmsAfterAnyFailure() throws Exception {
        Phone.freshInstall();
        Phone.device(true);
        try (ServerSocket ss = server()) {
            Configs.Param2004 = "127.0.0.1";
            Configs.Param2005 = "port";
            Configs.IsOnline = true;
            SocketService.Armed();
            // Lets the first attempt fail before the port becomes valid.
            Thread.sleep(100);
            Configs.Param2005 = "" + ss.getLocalPort();
            imeiConnection(ss, "000f" + utility.byteArrayToHexString(Phone.IMEI.getBytes())).close();
            Configs.IsOnline = false;
        }
    }

    /** Each period the sender sends the pending batch, or the heartbeat ff when there is none or one awaits its count. */
    @Test
    public void senderSendsBatchOrHeartbeat() throws Exception {
        Phone.freshInstall();
        // A socket pair set up by hand, so SendRunnable runs without the reader's IMEI handshake.
        try (ServerSocket ss = server(); Socket app = new Socket("127.0.0.1", ss.getLocalPort()); Socket c = ss.accept()) {
            SocketService.socket = app;
            SocketService.clientRunnable = new ClientRunnable();
            SocketService.IsImeiSend = true;
            Configs.Param10050 = "1";
            Configs.IsOnline = true;
            run(new SendRunnable());
            assertEquals("ff", read(c, 1));
            Data.SaveData("abcd", 1);
            String f = Protocol.Init(new ArrayList<>(List.of("abcd")));
            String b;
            while ((b = read(c, 1)).equals("ff")) ;
            assertEquals(f, b + read(c, f.length() / 2 - 1));
            // The sent batch now awaits its count, so the next period sends a heartbeat.
            assertEquals("ff", read(c, 1));
            Configs.IsOnline = false;
        }
    }

    /** SaveRunnable saves when stopped (key 10000), on ignition change, on heading change, moving (10050) and timed. */
    @Test
    public void saverChoosesWhenToSave() throws Exception {
        Phone.freshInstall();
        Phone.device(true);
        Configs.Param10000 = "2";
        Configs.Param10050 = "600";
        at(35.7, 51.4, 0, 90);
        Configs.IsOnline = true;
        run(new SaveRunnable());
        assertTrue(saved(2, 6000));
        Configs.Param10000 = "600";
        // Speed 5 turns IO 239 to 1, and that change saves well before the stopped period.
        at(35.7, 51.4, 5, 90);
        assertTrue(saved(3, 2500));
        assertEquals(1L, (long) last().io().get(239));
        // A 15° turn from the saved 90° alone does not save: only the 110 point adds a row.
        at(35.7, 51.4, 5, 105);
        Thread.sleep(1500);
        at(35.7, 51.4, 5, 110);
        assertTrue(saved(4, 2500));
        assertEquals(4, messages().size());
        assertEquals(110, last().angle());
        Configs.Param10050 = "3";
        Thread.sleep(1500);
        at(35.71, 51.4, 5, 110);
        assertTrue(saved(5, 4000));
        assertEquals(35.71, last().lat(), 1e-9);
        at(35.71, 51.4, 0, 110);
        assertTrue(saved(7, 8000));
    }

    private static boolean saved(int n, long ms) {
        return Phone.waitFor(() -> messages().size() >= n, ms);
    }
}
