/*
 * Hands crash reports to the data transport while capping how many are in flight at once. The
 * in-flight count is guarded by this object's lock: enqueueReport raises it and the transport's
 * completion callback lowers it. The returned task completes with the report when the report is
 * sent or dropped, and with the transport's exception when sending fails.
 */
package app.reporting;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

import com.google.android.datatransport.Event;
import com.google.android.datatransport.Transport;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.crashlytics.internal.common.OnDemandCounter;
import com.google.firebase.crashlytics.internal.common.CrashlyticsReportWithSessionId;
import com.google.firebase.crashlytics.internal.settings.Settings;

/**
 * Sends crash reports through the data transport. At most maxPending reports (the settings'
 * on-demand upload rate a minute) wait to be sent at once; a report over that limit is dropped (and
 * counted), its task completing at once.
 */
final class ReportSender {
  private final Transport<CrashlyticsReport> transport;
  private final int maxPending;
  private final OnDemandCounter counter;
  private int pending;

  ReportSender(Transport<CrashlyticsReport> transport, Settings settings, OnDemandCounter counter) {
    this.transport = transport;
    // The cast truncates, so a rate of 10.0 gives 10 slots and a rate below 1 gives 0, which drops
    // every report.
    this.maxPending = (int) settings.onDemandUploadRatePerMinute;
    this.counter = counter;
  }

  TaskCompletionSource<CrashlyticsReportWithSessionId> enqueueReport(CrashlyticsReportWithSessionId report, boolean addCaptureTimestamp) {
    TaskCompletionSource<CrashlyticsReportWithSessionId> result = new TaskCompletionSource<>();
    synchronized (this) {
      // The check and the increment happen under one lock, so two threads cannot both take the
      // last slot; e.g. with 10 slots full, the 11th report is dropped until a callback frees one.
      if (pending >= maxPending) {
        counter.incrementDroppedOnDemandExceptions();
        result.trySetResult(report);
        return result;
      }
      pending++;
    }
    counter.incrementRecordedOnDemandExceptions();
    CrashlyticsReport payload = addCaptureTimestamp
        ? report.getReport().with("captureTimestamp", System.currentTimeMillis()) : report.getReport();
    transport.schedule(Event.ofUrgent(payload), error -> {
      synchronized (this) {
        // Freed on failure as well as on success, so an error never keeps a slot taken.
        pending--;
      }
      if (error == null) {
        result.trySetResult(report);
      } else {
        result.trySetException(error);
      }
    });
    return result;
  }
}
