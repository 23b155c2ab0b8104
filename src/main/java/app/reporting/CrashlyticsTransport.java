/*
 * Sets up delivery of Crashlytics reports through the datatransport runtime. create initializes
 * the runtime and builds a factory for a CCT destination. The destination's two credentials are
 * assembled once by interleave when the class loads. From the factory it obtains a transport that
 * serializes each report to UTF-8 JSON bytes. It then wraps that transport in a ReportSender
 * together with the settings and the on-demand counter. send simply hands a report to that sender
 * and returns its Task.
 */
package app.reporting;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Transformer;
import com.google.android.datatransport.Transport;
import com.google.android.datatransport.TransportFactory;
import com.google.android.datatransport.runtime.TransportRuntime;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

import android.content.Context;

import com.google.firebase.crashlytics.internal.model.serialization.CrashlyticsReportJsonTransform;

import com.google.android.datatransport.cct.CCTDestination;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.internal.common.OnDemandCounter;
import com.google.firebase.crashlytics.internal.common.CrashlyticsReportWithSessionId;

import com.google.firebase.crashlytics.internal.settings.SettingsProvider;

import java.nio.charset.Charset;

public class CrashlyticsTransport {
  private static final CrashlyticsReportJsonTransform jsonTranslator = new CrashlyticsReportJsonTransform();
  private static final String transportId = interleave("", "");
  private static final String transportSecret = interleave("", "");
  /**
   * This one encoder serves both the transport and the instance's encoder field, so both serialize
   * reports the same way.
   */
  private static final Transformer<CrashlyticsReport, byte[]> bytesEncoder = input -> toBytes(input);
  private final Transformer<CrashlyticsReport, byte[]> encoder;

  private final ReportSender sender;

  CrashlyticsTransport(ReportSender sender, Transformer<CrashlyticsReport, byte[]> encoder) {
    this.sender = sender;
    this.encoder = encoder;
  }

  public static CrashlyticsTransport create(Context context, SettingsProvider settingsProvider, OnDemandCounter onDemandCounter) {
    Transport<CrashlyticsReport> transport;

    // The runtime must be initialized before getInstance is called, and create does this on every
    // call.
    TransportRuntime.initialize(context);

    TransportFactory factory = TransportRuntime.getInstance().newFactory(new CCTDestination(transportId, transportSecret));

    transport = factory.getTransport("FIREBASE_CRASHLYTICS_REPORT",
        CrashlyticsReport.class,
        Encoding.of("json"),
        bytesEncoder);

    // Settings are taken once, through getSettingsSync, at the moment the sender is built.
    ReportSender sender = new ReportSender(transport, settingsProvider.getSettingsSync(), onDemandCounter);

    return new CrashlyticsTransport(sender, bytesEncoder);
  }

  private static byte[] toBytes(CrashlyticsReport report) {
    String jsonReport = jsonTranslator.reportToJson(report);
    // UTF-8 is used whatever the platform's default charset is.
    return jsonReport.getBytes(Charset.forName("UTF-8"));
  }



  /**
   * Merges two strings character by character, starting with the first argument. The first must be
   * equal in length to the second or exactly one longer, otherwise IllegalArgumentException is
   * thrown. For example, ("ace", "bd") gives "abcde".
   */
  private static String interleave(String secondHalf, String firstHalf) {
    if (secondHalf.length() - firstHalf.length() < 0 || secondHalf.length() - firstHalf.length() > 1) {
      throw new IllegalArgumentException("Invalid input received");
    }
    StringBuilder returnValue = new StringBuilder(secondHalf.length() + firstHalf.length());
    for (int i = 0; i < secondHalf.length(); i++) {
      returnValue.append(secondHalf.charAt(i));
      if (firstHalf.length() > i) {
        returnValue.append(firstHalf.charAt(i));
      }
    }

    return returnValue.toString();
  }

  public Task<CrashlyticsReportWithSessionId> send(CrashlyticsReportWithSessionId report, boolean addCaptureTimestamp) {
    // The returned Task is ReportSender's own task for this report, and addCaptureTimestamp is
    // passed through unchanged.
    return sender.enqueueReport(report, addCaptureTimestamp).getTask();
  }
}
