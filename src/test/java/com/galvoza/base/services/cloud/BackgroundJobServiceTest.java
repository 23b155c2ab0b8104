package com.galvoza.base.services.cloud;

import static com.galvoza.bratelor.TestSupport.cloudSession;
import static com.galvoza.bratelor.TestSupport.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galvoza.bratelor.TestSupport;
import com.galvoza.db.AppDatabase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pending.store.PendingRequest;
import stubs.cloud.CloudStandIn;

/** The offline rename that the dashboard stores reaches the cloud when the job runs. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobServiceTest {

    /**
     * The thing the stored rename targets; the success case reads the new name back from the
     * cloud's thing list.
     */
    private static final String UDID = "100502";
    private CloudStandIn cloud;
    private AppDatabase db;

    @Before
    public void setUp() throws Exception {
        cloud = TestSupport.startCloud();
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
        String session = cloudSession("demo@example.com", "Demo1234");
        store(session);
        runJob();
        // 250 rounds of the main looper without advancing its clock; the table only empties once
        // the job has sent the request and deleted it.
        TestSupport.await(250, 0, () -> db.getPendingRequestDao().getAll().isEmpty());
        assertTrue(http("GET", "/app/things/", session, null).contains("Desk Lamp"));
    }

    @Test
    public void refusedRenameIsKept() throws Exception {
        store("no-such-session");
        runJob();
        // The expected outcome is that nothing changes, so there is no condition to wait on: about
        // a second of looper rounds gives the job time to try and be refused before the count is
        // checked.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, db.getPendingRequestDao().getAll().size());
    }

    private void store(String session) throws Exception {
        JSONObject data = new JSONObject().put("sessionId", session).put("udid", UDID).put("name", "Desk Lamp");
        // The payload holds the session the job presents, so the session alone decides between the
        // two cases.
        db.getPendingRequestDao().insert(new PendingRequest("update_thing_name", data.toString(), "thing"));
    }

    private void runJob() {
        // Builds and creates the service, then calls onStartJob directly with null parameters
        // instead of going through a job scheduler.
        Robolectric.buildService(BackgroundJobService.class).create().get().onStartJob(null);
    }
}
