package com.galvoza.base.services.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galvoza.db.AppDatabase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import pending.store.PendingRequest;
import stubs.cloud.CloudStandIn;

/** The offline rename that the dashboard stores reaches the cloud when the job runs. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobServiceTest {

    private static final String UDID = "100502";
    private CloudStandIn cloud;
    private AppDatabase db;

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandIn.start(URI.create(System.getProperty("iace.cloud.url")).getPort());
        db = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The database is a process-wide singleton: start each test with no stored request.
        for (PendingRequest request : db.getPendingRequestDao().getAll()) {
            db.getPendingRequestDao().delete(request);
        }
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void storedRenameIsSentAndRemoved() throws Exception {
        String session = new JSONObject(http("POST", "/iua/app/login", null,
                "{\"auth_type\":\"email\",\"auth_id\":\"demo@example.com\",\"bundle\":"
                        + "{\"password_type\":\"password\",\"password\":\"Demo1234\"}}")).getString("session");
        store(session);
        runJob();
        waitFor(() -> db.getPendingRequestDao().getAll().isEmpty());
        assertTrue(http("GET", "/app/things/", session, null).contains("Desk Lamp"));
    }

    @Test
    public void refusedRenameIsKept() throws Exception {
        store("no-such-session");
        runJob();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, db.getPendingRequestDao().getAll().size());
    }

    private void store(String session) throws Exception {
        JSONObject data = new JSONObject().put("sessionId", session).put("udid", UDID).put("name", "Desk Lamp");
        db.getPendingRequestDao().insert(new PendingRequest("update_thing_name", data.toString(), "thing"));
    }

    private void runJob() {
        Robolectric.buildService(BackgroundJobService.class).create().get().onStartJob(null);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String http(String method, String path, String session, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("iace.cloud.url") + path).openConnection();
        c.setRequestMethod(method);
        if (session != null) {
            c.setRequestProperty("X-GALVOZA-SESSION", session);
        }
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }
}
