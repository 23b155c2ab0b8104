/*
 * Sends crash reports through CrashlyticsTransport using three transports. One records events and
 * confirms scheduling at once, one is the data transport that create builds, and one never
 * confirms. Together they show a sent report's payload, the counters kept for on-demand reports,
 * and that a report sent while another is still pending gets dropped.
 */
package app.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;
import com.google.android.datatransport.Event;
import com.google.android.datatransport.Transport;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.internal.common.OnDemandCounter;
import com.google.firebase.crashlytics.internal.common.CrashlyticsReportWithSessionId;
import com.google.firebase.crashlytics.internal.settings.Settings;
import android.app.job.JobScheduler;
import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A crash report goes out through the transport; one over the pending limit is dropped. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CrashlyticsTransportTest {

    @Test
    public void sendsAReportThroughItsTransport() throws Exception {
        List<Event<CrashlyticsReport>> sent = new ArrayList<>();
        // Both send and schedule record the event. schedule also reports success at once by
        // passing a null error, so the returned task is already complete.
        Transport<CrashlyticsReport> transport = new Transport<CrashlyticsReport>() {
            @Override public void send(Event<CrashlyticsReport> event) { sent.add(event); }
            @Override public void schedule(Event<CrashlyticsReport> event, com.google.android.datatransport.TransportScheduleCallback callback) {
                sent.add(event);
                callback.onSchedule(null);
            }
        };
        OnDemandCounter counter = new OnDemandCounter();
        CrashlyticsTransport crashlytics = new CrashlyticsTransport(new ReportSender(transport, new Settings(1), counter), null);
        CrashlyticsReportWithSessionId report = new CrashlyticsReportWithSessionId(new CrashlyticsReport(new JSONObject().put("exception", "boom")), "session-1");

        Task<CrashlyticsReportWithSessionId> task = crashlytics.send(report, true);

        assertTrue(task.isSuccessful());
        // The task's result is the same report object that was passed in.
        assertSame(report, task.getResult());
        JSONObject payload = sent.get(0).getPayload().getFields();
        assertEquals("boom", payload.getString("exception"));
        // The sent payload carries the report's fields plus a captureTimestamp that is added on
        // the way.
        assertTrue(payload.has("captureTimestamp"));
        // The one on-demand report is counted as recorded.
        assertEquals(1, counter.getRecordedOnDemandExceptions());
    }

    @Test
    public void aReportGoesOutThroughTheDataTransportItCreates() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        CrashlyticsTransport crashlytics = CrashlyticsTransport.create(app, () -> new Settings(1), new OnDemandCounter());
        Task<CrashlyticsReportWithSessionId> task = crashlytics.send(
                new CrashlyticsReportWithSessionId(new CrashlyticsReport(new JSONObject().put("exception", "boom")), "s"), true);
        // Waits up to 500 × 20 ms, about 10 s, because this transport may complete the task later.
        for (int i = 0; i < 500 && !task.isComplete(); i++) Thread.sleep(20);
        assertTrue(String.valueOf(task.getException()), task.isSuccessful());
        // One upload job is expected to be pending with the platform job scheduler.
        assertEquals(1, ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().size());
    }

    @Test
    public void dropsAReportOverThePendingLimit() throws Exception {
        Transport<CrashlyticsReport> neverScheduled = new Transport<CrashlyticsReport>() {
            @Override public void send(Event<CrashlyticsReport> event) { }
            // schedule never calls back, so a scheduled report stays pending.
            @Override public void schedule(Event<CrashlyticsReport> event, com.google.android.datatransport.TransportScheduleCallback callback) { }
        };
        OnDemandCounter counter = new OnDemandCounter();
        CrashlyticsTransport crashlytics = new CrashlyticsTransport(new ReportSender(neverScheduled, new Settings(1), counter), null);
        CrashlyticsReportWithSessionId report = new CrashlyticsReportWithSessionId(new CrashlyticsReport(new JSONObject()), "s");
        // The first report stays pending because its schedule callback never comes.
        assertTrue(!crashlytics.send(report, false).isComplete());
        // Sent while the first is still pending, the second completes at once and is counted as
        // dropped.
        assertTrue(crashlytics.send(report, false).isComplete());
        assertEquals(1, counter.getDroppedOnDemandExceptions());
    }
}
