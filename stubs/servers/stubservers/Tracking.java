// Stands in for the tracking server tracking-server.example:11422 (IMEI record, then codec 8 AVL batches).
package stubservers;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tracking {
    /** One AVL record; io maps IO id to value. */
    public record Rec(long time, double lat, double lng, int alt, int angle, int sats, int speed, int event,
                      Map<Integer, Long> io) {}

    private static final Map<String, List<Rec>> got = new ConcurrentHashMap<>();

    /** The records accepted from an IMEI so far, oldest first. */
    public static List<Rec> records(String imei) {
        return got.computeIfAbsent(imei, k -> new CopyOnWriteArrayList<>());
    }

    static void start() throws IOException {
        ServerSocket ss = new ServerSocket(11422, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (true) {
                try {
                    Socket c = ss.accept();
                    daemon(() -> serve(c));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private static void serve(Socket c) {
        String imei = null;
        try (c) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
            OutputStream out = c.getOutputStream();
            while (imei == null) {
                int n = in.readUnsignedShort();
                byte[] b = new byte[n];
                c.setSoTimeout(3000);
                try {
                    if (n > 0 && n <= 32) in.readFully(b);
                } catch (SocketTimeoutException e) {
                    b = new byte[0];
                }
                c.setSoTimeout(0);
                String s = new String(b, StandardCharsets.ISO_8859_1);
                boolean ok = s.matches("\\d{1,32}");
                System.out.println("IMEI record '" + s + "' " + (ok ? "accepted" : "rejected"));
                out.write(ok ? 1 : 0);
                if (ok) imei = s;
                else if (n > 32) return;
            }
            while (true) {
                int b = in.read();
                if (b < 0) return;
                if (b == 0xff) continue;
                if (b != 0 || (in.readUnsignedShort() | in.readUnsignedByte()) != 0) {
                    System.out.println("Unknown frame from " + imei + ", closing");
                    return;
                }
                int n = in.readInt();
                if (n < 3 || n > 1 << 20) {
                    out.write(new byte[4]);
                    return;
                }
                byte[] d = new byte[n];
                in.readFully(d);
                List<Rec> l = decode(d, in.readInt());
                if (l == null) System.out.println("Bad AVL batch from " + imei);
                else for (Rec r : l) {
                    records(imei).add(r);
                    System.out.println("AVL " + imei + " " + Instant.ofEpochMilli(r.time) + " lat=" + r.lat + " lng="
                            + r.lng + " speed=" + r.speed + " io=" + r.io);
                }
                out.write(ByteBuffer.allocate(4).putInt(l == null ? 0 : l.size()).array());
            }
        } catch (IOException e) {
            System.out.println("Tracking connection of " + imei + " ended: " + e);
        }
    }

    /** Null when the codec, counts, IO counts, length or CRC do not check out. */
    private static List<Rec> decode(byte[] d, int crc) {
        int c = 0;
        for (byte x : d) {
            c ^= x & 255;
            for (int j = 0; j < 8; j++) c = (c & 1) != 0 ? (c >>> 1) ^ 0xA001 : c >>> 1;
        }
        if (d[0] != 8 || d[1] != d[d.length - 1] || c != crc) return null;
        ByteBuffer b = ByteBuffer.wrap(d, 2, d.length - 3);
        List<Rec> l = new ArrayList<>();
        try {
            for (int i = 0; i < (d[1] & 255); i++) {
                long t = b.getLong();
                b.get();
                double lng = b.getInt() / 1e7, lat = b.getInt() / 1e7;
                int alt = b.getShort(), ang = b.getShort() & 0xffff, sats = b.get() & 255, speed = b.getShort() & 0xffff;
                int event = b.get() & 255, total = b.get() & 255;
                Map<Integer, Long> io = new LinkedHashMap<>();
                for (int w = 1; w <= 8; w *= 2)
                    for (int k = b.get() & 255; k > 0; k--, total--) {
                        int id = b.get() & 255;
                        io.put(id, w == 1 ? b.get() & 255L : w == 2 ? b.getShort() & 0xffffL : w == 4 ? b.getInt() & 0xffffffffL : b.getLong());
                    }
                if (total != 0) return null;
                l.add(new Rec(t, lat, lng, alt, ang, sats, speed, event, io));
            }
        } catch (BufferUnderflowException e) {
            return null;
        }
        return b.hasRemaining() ? null : l;
    }
}
