// Stands in for the REST API server https://tracker-server.example/api/v2/, the account pictures and the update service it serves.
package stubservers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Api {
    private record Code(String id, String code, long time) {}

    private static final Gson gson = new Gson();
    private static final SecureRandom rnd = new SecureRandom();
    private static final Map<String, Code> sms = new ConcurrentHashMap<>();
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static final Set<String> dropped = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> fcm = new ConcurrentHashMap<>();
    // Started mission -> {start ms, index of its first tracking record}
    private static final Map<JsonObject, long[]> began = new IdentityHashMap<>();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final String LOGIN = "لطفا وارد حساب کاربری خود شوید";

    /** Mobile in "98..." or "09..." form. */
    public static String lastCode(String mobile) {
        Code c = sms.get(intl(mobile));
        return c == null ? null : c.code;
    }

    /** A session for a known mobile, as a verified login gives it (tests that start logged in). */
    public static String login(String mobile) {
        String t = random(32);
        tokens.put(t, intl(mobile));
        return t;
    }

    public static String fcmToken(String mobile) {
        return fcm.get(intl(mobile));
    }

    /** The live mission; once ended it holds delivered_*, end_lat, end_lng, time, odo and sig (saved file). */
    public static synchronized JsonObject mission(String imei, int id) {
        return find(imei, "" + id);
    }

    static void start() throws Exception {
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl()));
        s.createContext("/", Api::handle);
        s.start();
    }

    private static SSLContext ssl() throws Exception {
        char[] pass = System.getProperty("stubs.storepass", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs-key.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory k = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        k.init(ks, pass);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(k.getKeyManagers(), null, null);
        return c;
    }

    private static synchronized void handle(HttpExchange x) throws IOException {
        String p = x.getRequestURI().getPath();
        byte[] body = x.getRequestBody().readAllBytes();
        if (!p.startsWith("/api/v2/")) {
            if (StubServers.update(x, p, body)) return;
            for (JsonElement a : StubServers.data.getAsJsonArray("accounts"))
                if (a.getAsJsonObject().get("pic").getAsString().equals(p.substring(1))) {
                    StubServers.send(x, 200, Files.readAllBytes(new File(StubServers.dir, p.substring(1)).toPath()), "image/png");
                    return;
                }
            StubServers.send(x, 404, "not found".getBytes(), "text/plain");
            return;
        }
        JsonObject r;
        try {
            r = route(x.getRequestMethod() + " " + p.substring(8).replaceAll("/$", ""),
                    x.getRequestHeaders().getFirst("Authorization"), x.getRequestHeaders().getFirst("Content-Type"), body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = res(5, "اطلاعات ارسالی نامعتبر است", null);
        }
        StubServers.send(x, r == null ? 404 : 200, (r == null ? "not found" : gson.toJson(r)).getBytes(UTF_8),
                "application/json; charset=utf-8");
    }

    private static JsonObject route(String q, String auth, String type, byte[] body) throws IOException {
        String[] s = q.split("[ /]");
        Map<String, String> f = new HashMap<>();
        Map<String, byte[]> parts = q.startsWith("POST mission/end/") ? parts(type, body) : Map.of();
        parts.forEach((k, v) -> f.put(k, new String(v, UTF_8)));
        if (parts.isEmpty()) f.putAll(form(body));
        String mob = auth == null ? null : tokens.get(auth);
        JsonObject acc = account(mob);
        JsonObject unauth = res(1, LOGIN, null);
        long now = System.currentTimeMillis();
        if (q.equals("POST user/login")) {
            String m = f.getOrDefault("mobile", "");
            JsonObject a = account(m);
            if (a == null) return res(2, "حساب کاربری یافت نشد", null);
            if (a.has("blocked") && a.get("blocked").getAsBoolean()) return res(3, "حساب کاربری شما مسدود شده است", null);
            Code c = sms.get(m);
            if (c != null && now - c.time < 60000) return res(1, "لطفا صبر کنید", (60999 - now + c.time) / 1000);
            c = new Code(random(8), String.format("%04d", rnd.nextInt(10000)), now);
            sms.put(m, c);
            System.out.println("SMS to " + m + ": " + c.code);
            return res(0, "", Map.of("code_id", c.id));
        }
        if (q.equals("POST user/verify")) {
            for (Map.Entry<String, Code> e : sms.entrySet()) {
                Code c = e.getValue();
                if (!String.valueOf(f.get("code_id")).equals(c.id) || !c.code.equals(f.get("code"))) continue;
                if (now - c.time > 120000) return res(2, "کد منقضی شده است", null);
                sms.put(e.getKey(), new Code(null, c.code, c.time));
                String t = random(32);
                tokens.put(t, e.getKey());
                return res(0, "", Map.of("token", t));
            }
            return res(1, "کد وارد شده صحیح نیست", null);
        }
        if (q.equals("GET user/login_check")) {
            if (acc == null) return res(dropped.contains(String.valueOf(auth)) ? 2 : 1, LOGIN, null);
            return res(0, "", Map.of("fullname", acc.get("fullname").getAsString(), "mobile", "0" + mob.substring(2),
                    "pic", acc.get("pic").getAsString()));
        }
        if (q.startsWith("GET mission/") && s.length == 3) {
            for (JsonElement e : missions(s[2]))
                if (e.getAsJsonObject().get("status").getAsInt() < 3) return res(0, "", e);
            return res(1, "سرویس فعالی وجود ندارد", null);
        }
        if (acc == null) return q.matches("(GET|POST) (user|mission)/.*") ? unauth : null;
        if (q.equals("POST user/fcm_token")) {
            fcm.put(mob, f.getOrDefault("fcm_token", ""));
            return res(0, "", null);
        }
        if (q.equals("POST user/logout")) {
            String t = f.getOrDefault("token", "");
            if (!mob.equals(tokens.get(t))) return unauth;
            tokens.remove(t);
            dropped.add(t);
            return res(0, "", null);
        }
        if (q.equals("GET user/message")) return res(0, "", acc.has("messages") ? acc.get("messages") : new JsonArray());
        if (q.matches("GET mission/list/[^/]+/all")) return res(0, "", missions(s[3]));
        JsonObject ms = s.length == 4 || s.length == 5 ? find(s[s.length - 2], s[s.length - 1]) : null;
        if (q.matches("GET mission/[^/]+/[^/]+")) {
            if (ms == null) return res(3, "این سرویس پیدا نشد", null);
            JsonObject o = ms.deepCopy();
            o.addProperty("mission_id", s[3]);
            return res(0, "", o);
        }
        if (!q.matches("POST mission/(start|reach|end)/[^/]+/[^/]+")) return null;
        String act = s[2], imei = s[3];
        int st = ms == null ? 3 : ms.get("status").getAsInt();
        if (st >= 3) return res(3, "این سرویس پیدا نشد یا به اتمام رسیده است", null);
        if (st != (act.equals("start") ? 0 : act.equals("reach") ? 1 : 2))
            return res(4, "این کار در وضعیت فعلی سرویس ممکن نیست", null);
        double lat = Double.parseDouble(f.get("lat")), lng = Double.parseDouble(f.get("lng"));
        if (act.equals("start")) {
            ms.addProperty("started_at", LocalDateTime.now().format(TIME));
            began.put(ms, new long[]{now, Tracking.records(imei).size()});
        } else if (act.equals("end")) {
            byte[] sig = parts.get("sig");
            if (sig == null) return res(4, "امضای تحویل گیرنده دریافت نشد", null);
            for (String k : new String[]{"delivered_by", "delivered_national_code", "delivered_mobile"})
                ms.addProperty(k, f.getOrDefault(k, ""));
            File file = new File(System.getProperty("java.io.tmpdir"), "stub-sig-" + imei + "-" + s[4] + ".jpg");
            Files.write(file.toPath(), sig);
            ms.addProperty("sig", file.getPath());
            ms.addProperty("ended_at", LocalDateTime.now().format(TIME));
            long[] b = began.remove(ms);
            if (b != null) {
                var recs = Tracking.records(imei);
                long m = 0;
                for (Tracking.Rec r : recs.subList((int) b[1], recs.size())) m += r.io().getOrDefault(199, 0L);
                ms.addProperty("time", (now - b[0]) / 1000);
                ms.addProperty("odo", Math.round(m / 1000.0));
            }
            System.out.println("Signature of mission " + s[4] + " saved: " + file + " (" + sig.length + " bytes)");
        }
        ms.addProperty(act + "_lat", lat);
        ms.addProperty(act + "_lng", lng);
        ms.addProperty("status", st + 1);
        System.out.println("Mission " + s[4] + " of " + imei + ": " + act + " at " + lat + "," + lng);
        return res(0, "", act.equals("end") ? s[4] : null);
    }

    private static JsonObject res(int code, String msg, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("error_code", code);
        o.addProperty("error_message", msg);
        o.add("data", gson.toJsonTree(data));
        return o;
    }

    private static JsonObject account(String mobile) {
        for (JsonElement a : StubServers.data.getAsJsonArray("accounts"))
            if (a.getAsJsonObject().get("mobile").getAsString().equals(mobile)) return a.getAsJsonObject();
        return null;
    }

    private static JsonArray missions(String imei) {
        JsonArray a = StubServers.data.getAsJsonObject("missions").getAsJsonArray(imei);
        return a == null ? new JsonArray() : a;
    }

    private static JsonObject find(String imei, String id) {
        for (JsonElement e : missions(imei))
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    static Map<String, String> form(byte[] body) {
        Map<String, String> m = new HashMap<>();
        for (String kv : new String(body, UTF_8).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    private static Map<String, byte[]> parts(String type, byte[] body) {
        Map<String, byte[]> m = new HashMap<>();
        if (type == null || !type.contains("boundary=")) return m;
        String b = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        for (String p : new String(body, ISO_8859_1).split(Pattern.quote(b))) {
            int h = p.indexOf("\r\n\r\n");
            Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(h < 0 ? "" : p.substring(0, h));
            if (n.find() && p.endsWith("\r\n")) m.put(n.group(1), p.substring(h + 4, p.length() - 2).getBytes(ISO_8859_1));
        }
        return m;
    }

    private static String random(int n) {
        StringBuilder b = new StringBuilder();
        while (b.length() < n) b.append(Integer.toHexString(rnd.nextInt(16)));
        return b.toString();
    }

    private static String intl(String mobile) {
        return mobile.startsWith("0") ? "98" + mobile.substring(1) : mobile;
    }
}
