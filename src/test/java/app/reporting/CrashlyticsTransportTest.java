package app.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import a8.a0_2;
import com.google.android.datatransport.Event;
import com.google.android.datatransport.Transport;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.internal.common.b0_2;
import com.google.firebase.crashlytics.internal.common.p_2;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A crash report goes out through the transport; one over the pending limit is dropped. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CrashlyticsTransportTest {

    @Test
    public void sendsAReportThroughItsTransport() throws Exception {
        List<Event<a0_2>> sent = new ArrayList<>();
        Transport<a0_2> transport = new Transport<a0_2>() {
            @Override public void send(Event<a0_2> event) { sent.add(event); }
            @Override public void schedule(Event<a0_2> event, com.google.android.datatransport.TransportScheduleCallback callback) {
                sent.add(event);
                callback.onSchedule(null);
            }
        };
        b0_2 counter = new b0_2();
        CrashlyticsTransport crashlytics = new CrashlyticsTransport(new ReportSender(transport, 1, counter), null);
        p_2 report = new p_2(new a0_2(new JSONObject().put("exception", "boom")), "session-1");

        Task<p_2> task = crashlytics.send(report, true);

        assertTrue(task.isSuccessful());
        assertSame(report, task.getResult());
        JSONObject payload = sent.get(0).getPayload().getFields();
        assertEquals("boom", payload.getString("exception"));
        assertTrue(payload.has("captureTimestamp"));
        assertEquals(1, counter.getRecorded());
    }

    @Test
    public void dropsAReportOverThePendingLimit() throws Exception {
        Transport<a0_2> neverScheduled = new Transport<a0_2>() {
            @Override public void send(Event<a0_2> event) { }
            @Override public void schedule(Event<a0_2> event, com.google.android.datatransport.TransportScheduleCallback callback) { }
        };
        b0_2 counter = new b0_2();
        CrashlyticsTransport crashlytics = new CrashlyticsTransport(new ReportSender(neverScheduled, 1, counter), null);
        p_2 report = new p_2(new a0_2(new JSONObject()), "s");
        assertTrue(!crashlytics.send(report, false).isComplete());
        assertTrue(crashlytics.send(report, false).isComplete());
        assertEquals(1, counter.getDropped());
    }
}
