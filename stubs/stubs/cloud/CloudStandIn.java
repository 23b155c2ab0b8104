// Stand-in for the product's cloud API (the server behind app.rallelor.api.IaceApi and the
// cloud.example checkUser URL). Not the real service: a small in-memory HTTP server on 127.0.0.1,
// started from the seed resource stubs/cloud/seed.json, for runs and tests on this machine.
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CloudStandIn {
    /** Header SessionApiRequest puts the session id in. */
    static final String SESSION_HEADER = "X-GALVOZA-SESSION";
    /** Last one-time code sent to each email address or phone number. */
    private static final Map<String, String> LAST_CODES = new ConcurrentHashMap<>();
    private static volatile CloudStandIn current;

    private final HttpServer server;
    private final Cloud cloud;

    private CloudStandIn(HttpServer server, Cloud cloud) {
        this.server = server;
        this.cloud = cloud;
    }

    /** Starts a fresh cloud from the seed on 127.0.0.1:port (0 picks a free port). */
    public static synchronized CloudStandIn start(int port) throws IOException {
        if (current != null) current.stop();
        Cloud cloud;
        try {
            cloud = new Cloud(readSeed());
        } catch (org.json.JSONException e) {
            throw new IOException("bad seed", e);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        CloudStandIn standIn = new CloudStandIn(server, cloud);
        cloud.base = standIn.url();
        server.createContext("/", standIn::serve);
        server.start();
        current = standIn;
        log("listening on " + standIn.url());
        return standIn;
    }

    public synchronized void stop() {
        server.stop(0);
        if (current == this) current = null;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Base URL to hand to the app (system property iace.cloud.url). */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** The one-time code last sent to this email or phone (null if none). */
    public static String lastCode(String to) {
        return LAST_CODES.get(to);
    }

    /** Sets the reported state of a thing: {"settings":{..},"data":{..}} (ts is added if absent). */
    public static void setThingState(String udid, String stateJson) {
        running().setThingState(udid, stateJson);
    }

    /** The stored state of a thing as the app reads it: {"state":{..},"connection":{..}}. */
    public static String thingState(String udid) {
        return running().thingStatus(udid).toString();
    }

    /** The callback requests kept: [{"uid","name","email","phone","query"}, ..]. */
    public static String callbackRequests() {
        return running().callbacks().toString();
    }

    /** Records a thing's energy use of one day (yyyy-MM-dd, kWh), as energyStats answers it. */
    public static void setEnergy(String udid, String day, double kwh) {
        running().setEnergy(udid, day, kwh);
    }

    /** Marks a thing online or offline. */
    public static void setConnected(String udid, boolean connected) {
        running().setConnected(udid, connected);
    }

    /** A device that joined a home network reports to the cloud (if one runs) with the key it was bound with. */
    public static void deviceOnline(String udid, String uat, String ssid) {
        if (current != null) running().deviceOnline(udid, uat, ssid);
    }

    /** Adds a factory-made thing (Device JSON) that no account owns yet, so the app can bind it. */
    public static void registerThing(String thingJson) {
        running().registerThing(thingJson);
    }

    /** Adds a notification about a thing for an account (type as Cloud.notify reads it). */
    public static void notify(String uid, String udid, int type, String dataJson) throws org.json.JSONException {
        running().notify(uid, udid, type, new JSONObject(dataJson));
    }

    /** Ends a session on the cloud side, as an expiry would. */
    public static void expireSession(String session) {
        running().expireSession(session);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8480);
    }

    static void sendCode(String to, String action, String code) {
        LAST_CODES.put(to, code);
        log("one-time code for " + to + " (" + action + "): " + code);
    }

    static void log(String line) {
        System.out.println("[cloud stand-in] " + line);
    }

    private static Cloud running() {
        CloudStandIn standIn = current;
        if (standIn == null) throw new IllegalStateException("cloud stand-in not started");
        return standIn.cloud;
    }

    private static JSONObject readSeed() throws IOException {
        try (InputStream in = CloudStandIn.class.getClassLoader().getResourceAsStream("stubs/cloud/seed.json")) {
            if (in == null) throw new IOException("stubs/cloud/seed.json not on the class path");
            return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException("bad seed", e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Query and body (a JSON object, or form params as Volley sends them) become one JSON object. */
    private static JSONObject input(HttpExchange ex) throws Exception {
        JSONObject in = new JSONObject();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) putForm(in, query);
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            JSONObject json = new JSONObject(body);
            for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                String k = it.next();
                in.put(k, json.get(k));
            }
        } else if (!body.isEmpty()) {
            putForm(in, body);
        }
        return in;
    }

    private static void putForm(JSONObject in, String form) throws Exception {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            in.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        int status;
        JSONObject out;
        String path = ex.getRequestURI().getPath();
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        try {
            JSONObject in = input(ex);
            synchronized (cloud) {
                out = cloud.handle(ex.getRequestMethod(), path, ex.getRequestHeaders().getFirst(SESSION_HEADER), in);
            }
            status = 200;
        } catch (Cloud.Fail f) {
            status = f.status;
            out = f.body();
        } catch (Exception e) {
            status = 400;
            out = Cloud.Fail.of(400, "BAD_REQUEST", String.valueOf(e)).body();
        }
        // A "location" answer is a page that redirects, as the voice service's authorization page does.
        if (out.has("location")) {
            status = 302;
            ex.getResponseHeaders().set("Location", out.optString("location"));
        }
        log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
