// Stand-in for a device's own HTTP API on its access point (app.device.provision.ServerApi: /bu, /cnt,
// /gds, /sds, /ub), served on 127.0.0.1 with the JDK's HTTP server; it keeps the device's state.
package stubs.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class DeviceStandIn {
    private final HttpServer server;
    public final String udid;
    /** The bound account key (uat), null while unbound. */
    public volatile String uat;
    /** The home network the device was given (/cnt), and its state (/sds). */
    public volatile String ssid;
    public volatile String password;
    public final JSONObject state = new JSONObject();

    private DeviceStandIn(int port, String udid) throws IOException {
        this.udid = udid;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/bu", ex -> answer(ex, form(ex), p -> { uat = p.get("uat"); return "OK"; }));
        server.createContext("/cnt", ex -> answer(ex, form(ex), p -> {
            ssid = p.getOrDefault("n", p.get("a"));
            password = p.get("p");
            uat = p.getOrDefault("uat", p.getOrDefault("u", uat));
            return "OK";
        }));
        server.createContext("/gds", ex -> answer(ex, query(ex), p -> owns(p.get("uat")) ? state.toString() : null));
        server.createContext("/sds", ex -> answer(ex, body(ex), p -> {
            if (!owns(p.get("uat"))) return null;
            for (Map.Entry<String, String> e : p.entrySet()) {
                if (!e.getKey().equals("uat") && !e.getKey().equals("src")) state.put(e.getKey(), e.getValue());
            }
            return state.toString();
        }));
        server.createContext("/ub", ex -> answer(ex, form(ex), p -> {
            if (!owns(p.get("uat"))) return null;
            uat = null;
            ssid = null;
            password = null;
            return "OK";
        }));
        server.start();
    }

    public static DeviceStandIn start(int port, String udid) throws IOException {
        return new DeviceStandIn(port, udid);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private boolean owns(String key) {
        return uat != null && uat.equals(key);
    }

    private interface Handler {
        String handle(Map<String, String> params) throws Exception;
    }

    private static void answer(HttpExchange ex, Map<String, String> params, Handler handler) throws IOException {
        String body;
        int status;
        try {
            body = handler.handle(params);
            status = body == null ? 403 : 200;
        } catch (Exception e) {
            body = null;
            status = 400;
        }
        byte[] bytes = (body == null ? "{\"code\":\"DENIED\"}" : body).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String read(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        return decode(read(ex));
    }

    private static Map<String, String> query(HttpExchange ex) {
        return decode(ex.getRequestURI().getRawQuery());
    }

    private static Map<String, String> body(HttpExchange ex) throws IOException {
        String text = read(ex);
        if (!text.trim().startsWith("{")) return decode(text);
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject json = new JSONObject(text);
            for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, String.valueOf(json.get(key)));
            }
        } catch (org.json.JSONException e) {
            map.clear();
        }
        return map;
    }

    private static Map<String, String> decode(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
