/*
 * Calls IaceApi.getUser against a local HTTP server that answers the user path according to the
 * session header. It then waits on the main looper for either callback. The application class only
 * registers itself as IACEApp's instance, and the server runs for the whole class.
 */
package app.rallelor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.VolleyError;
import com.galvoza.IACEApp;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** IaceApi against a local stand-in: a 401 reaches the error listener, a 200 the listener. */
@RunWith(RobolectricTestRunner.class)
@Config(application = IaceApiTest.QueueOnlyApp.class)
public class IaceApiTest {

    // Listens where iace.cloud.url points, so IaceApi (loaded once per sandbox) keeps the URL the
    // other tests' cloud stand-in serves.
    private static final HttpServer server = startServer();

    private static HttpServer startServer() {
        try {
            // Takes the port of the configured cloud URL, which must name a port. A missing
            // property makes URI.create throw.
            int port = URI.create(System.getProperty("iace.cloud.url")).getPort();
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.createContext("/iua/app/user", ex -> {
                // Only the session value "good" is accepted; any other value, or none at all, gets
                // the 401 body.
                boolean ok = "good".equals(ex.getRequestHeaders().getFirst("X-GALVOZA-SESSION"));
                byte[] body = (ok ? "{\"name\":\"Ann\"}" : "{\"message\":\"session expired\"}")
                        .getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                // Passing the body length sends a fixed-length response, which close completes
                // after the write.
                ex.sendResponseHeaders(ok ? 200 : 401, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            s.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** Only what IaceApi needs: getInstance() and the (lazily made) request queue. */
    public static class QueueOnlyApp extends IACEApp {
        @Override
        public void onCreate() {
            try {
                // Sets the private static instance field by reflection, so getInstance returns
                // this app.
                Field f = IACEApp.class.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, this);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void await(AtomicReference<?> a, AtomicReference<?> b) throws InterruptedException {
        // Polls at most 200 times with 50 ms sleeps, about 10 s in all, idling the main looper so
        // the response callback can run. It stops once either reference is set; on timeout both
        // stay null and the assertions fail.
        for (int i = 0; i < 200 && a.get() == null && b.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void errorStatusReachesErrorListener() throws Exception {
        AtomicReference<String> ok = new AtomicReference<>();
        AtomicReference<VolleyError> err = new AtomicReference<>();
        // A session value that is not accepted takes the 401 path.
        IaceApi.getUser("expired", ok::set, err::set);
        await(ok, err);
        assertNull(ok.get());
        assertNotNull(err.get());
        // The error keeps the response status and the raw body.
        assertEquals(401, err.get().networkResponse.statusCode);
        assertEquals("{\"message\":\"session expired\"}",
                new String(err.get().networkResponse.data, StandardCharsets.UTF_8));
    }

    @Test
    public void okStatusReachesListener() throws Exception {
        AtomicReference<String> ok = new AtomicReference<>();
        AtomicReference<VolleyError> err = new AtomicReference<>();
        // The 200 body reaches the listener unparsed, as a string.
        IaceApi.getUser("good", ok::set, err::set);
        await(ok, err);
        assertNull(err.get());
        assertEquals("{\"name\":\"Ann\"}", ok.get());
    }
}
