package b8;

import a8.a0_2;

/**
 * Stand-in for Firebase Crashlytics' internal CrashlyticsReportJsonTransform (firebase-crashlytics,
 * not served; shrunk to b8.g_2 in the app's build). E = reportToJson.
 */
public class g_2 {
    public String E(a0_2 report) {
        return report.getFields().toString();
    }
}
