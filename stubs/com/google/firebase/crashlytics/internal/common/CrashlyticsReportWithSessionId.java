package com.google.firebase.crashlytics.internal.common;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

/**
 * Stand-in for Firebase Crashlytics' internal CrashlyticsReportWithSessionId (firebase-crashlytics,
 * not served): a report and the id of its session.
 */
public class CrashlyticsReportWithSessionId {
    private final CrashlyticsReport report;
    private final String sessionId;

    public CrashlyticsReportWithSessionId(CrashlyticsReport report, String sessionId) {
        this.report = report;
        this.sessionId = sessionId;
    }

    public CrashlyticsReport getReport() {
        return report;
    }

    public String getSessionId() {
        return sessionId;
    }
}
