package app.reporting;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Transformer;
import com.google.android.datatransport.Transport;
import com.google.android.datatransport.TransportFactory;
import com.google.android.datatransport.runtime.TransportRuntime;

import a8.a0_2;

import android.content.Context;

import b8.g_2;

import com.google.android.datatransport.cct.CCTDestination;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.internal.common.b0_2;
import com.google.firebase.crashlytics.internal.common.p_2;

import f8.i_2;

import java.nio.charset.Charset;

public class CrashlyticsTransport {
  private static final g_2 jsonTranslator = new g_2();
  private static final String transportId = interleave("", "");
  private static final String transportSecret = interleave("", "");
  private static final Transformer<a0_2, byte[]> bytesEncoder = input -> toBytes(input);
  private final Transformer<a0_2, byte[]> encoder;

  private final ReportSender sender;

  CrashlyticsTransport(ReportSender sender, Transformer<a0_2, byte[]> encoder) {
    this.sender = sender;
    this.encoder = encoder;
  }

  public static CrashlyticsTransport create(Context context, i_2 fileStore, b0_2 logFileManager) {
    Transport<a0_2> transport;

    TransportRuntime.initialize(context);

    TransportFactory factory = TransportRuntime.getInstance().newFactory(new CCTDestination(transportId, transportSecret));

    transport = factory.getTransport("FIREBASE_CRASHLYTICS_REPORT",
        a0_2.class,
        Encoding.of("json"),
        bytesEncoder);

    ReportSender sender = new ReportSender(transport, fileStore.b(), logFileManager);

    return new CrashlyticsTransport(sender, bytesEncoder);
  }

  private static byte[] toBytes(a0_2 report) {
    String jsonReport = jsonTranslator.E(report);
    return jsonReport.getBytes(Charset.forName("UTF-8"));
  }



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

  public Task<p_2> send(p_2 report, boolean addCaptureTimestamp) {
    return sender.enqueueReport(report, addCaptureTimestamp).getTask();
  }
}
