package app.reporting;

import a8.a0_2;

import com.google.android.datatransport.Event;
import com.google.android.datatransport.Transport;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.crashlytics.internal.common.b0_2;
import com.google.firebase.crashlytics.internal.common.p_2;

/**
 * Sends crash reports through the data transport. At most maxPending reports wait to be sent at
 * once; a report over that limit is dropped (and counted), its task completing at once.
 */
final class ReportSender {
  private final Transport<a0_2> transport;
  private final int maxPending;
  private final b0_2 counter;
  private int pending;

  ReportSender(Transport<a0_2> transport, int maxPending, b0_2 counter) {
    this.transport = transport;
    this.maxPending = maxPending;
    this.counter = counter;
  }

  TaskCompletionSource<p_2> enqueueReport(p_2 report, boolean addCaptureTimestamp) {
    TaskCompletionSource<p_2> result = new TaskCompletionSource<>();
    synchronized (this) {
      if (pending >= maxPending) {
        counter.incrementDropped();
        result.trySetResult(report);
        return result;
      }
      pending++;
    }
    counter.incrementRecorded();
    a0_2 payload = addCaptureTimestamp
        ? report.getReport().with("captureTimestamp", System.currentTimeMillis()) : report.getReport();
    transport.schedule(Event.ofUrgent(payload), error -> {
      synchronized (this) {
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
