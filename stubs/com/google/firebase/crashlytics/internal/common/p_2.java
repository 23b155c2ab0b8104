package com.google.firebase.crashlytics.internal.common;

import a8.a0_2;

/**
 * Stand-in for Firebase Crashlytics' internal CrashlyticsReportWithSessionId (firebase-crashlytics,
 * not served; shrunk to p_2 in the app's build): a report and the id of its session.
 */
public class p_2 {
    private final a0_2 report;
    private final String sessionId;

    public p_2(a0_2 report, String sessionId) {
        this.report = report;
        this.sessionId = sessionId;
    }

    public a0_2 getReport() {
        return report;
    }

    public String getSessionId() {
        return sessionId;
    }
}
