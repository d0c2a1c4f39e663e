// Stands in for the update service https://tracker-server.example/mobile/service/mobotrack_service.php and
// the APK download https://tracker-server.example/mobile/mobotrackupdate.apk; starts all stand-in servers.
package stubservers;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;

/**
 * Loads a JSON data file (path from the stubs.data system property) and starts the API and
 * tracking servers on a daemon thread, joining it so start-up errors surface as
 * IllegalStateException; start succeeds at most once. The update check answers force when the
 * posted version is below latest, which reset reloads from the file and setLatestVersion
 * overrides.
 */
public class StubServers {
    static JsonObject data;
    static File dir, file;
    static volatile int latest;
    private static boolean started;

    /** Starts the API with the update service (443) and tracking (11422) servers on 127.0.0.1 once. */
    public static synchronized void start() {
        if (started) return;
        File f = new File(System.getProperty("stubs.data", "stubs/servers/data.json")).getAbsoluteFile();
        dir = f.getParentFile();
        file = f;
        Exception[] err = new Exception[1];
        // Threads the servers create inherit daemon status from this thread.
        Thread t = new Thread(() -> {
            try {
                reset();
                Api.start();
                Tracking.start();
            } catch (Exception e) {
                err[0] = e;
            }
        });
        t.setDaemon(true);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (err[0] != null) throw new IllegalStateException("stub servers failed to start", err[0]);
        started = true;
    }

    /** (Re)loads the data file: missions and the latest version as the file gives them. */
    public static void reset() throws IOException {
        try (Reader r = new FileReader(file, java.nio.charset.StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(r, JsonObject.class);
            latest = data.getAsJsonObject("update").get("version").getAsInt();
        }
    }

    public static void setLatestVersion(int version) {
        latest = version;
    }

    /** Answers the update check and the APK download; false for any other path. */
    static boolean update(HttpExchange x, String p, byte[] body) throws IOException {
        if (p.equals("/mobile/service/mobotrack_service.php") && x.getRequestMethod().equals("POST")) {
            java.util.Map<String, String> f = Api.form(body);
            String r;
            try {
                r = !"version_check".equals(f.get("action")) ? "error"
                        : Integer.parseInt(f.get("version").trim()) < latest ? "force" : "ok";
            } catch (RuntimeException e) {
                r = "error";
            }
            send(x, 200, r.getBytes(), "text/plain");
        } else if (p.equals("/mobile/mobotrackupdate.apk")) {
            String apk = data.getAsJsonObject("update").get("apk").getAsString();
            send(x, 200, Files.readAllBytes(new File(dir, apk).toPath()), "application/vnd.android.package-archive");
        } else {
            return false;
        }
        return true;
    }

    static void send(HttpExchange x, int code, byte[] body, String type) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stub servers running on 127.0.0.1: https 443, tracking 11422");
        Thread.currentThread().join();
    }
}
