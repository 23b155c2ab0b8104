package com.google.firebase.crashlytics.internal.model.serialization;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

/**
 * Stand-in for Firebase Crashlytics' internal CrashlyticsReportJsonTransform (firebase-crashlytics,
 * not served).
 */
public class CrashlyticsReportJsonTransform {
    public String reportToJson(CrashlyticsReport report) {
        return report.getFields().toString();
    }
}
