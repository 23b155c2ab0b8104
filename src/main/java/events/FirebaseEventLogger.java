/*
 * Adapts EventLogger to an AnalyticsConnector supplied at construction, passing each event's name
 * and Bundle through unchanged with the fixed origin "clx".
 */
package events;

import android.os.Bundle;

import connector.AnalyticsConnector;

/**
 * Logs events to the analytics connector under the Crashlytics origin.
 */
public class FirebaseEventLogger implements EventLogger {
    private final AnalyticsConnector analyticsConnector;

    public FirebaseEventLogger(AnalyticsConnector analyticsConnector) {
        this.analyticsConnector = analyticsConnector;
    }

    @Override
    public void log(String name, Bundle params) {
        analyticsConnector.logEvent("clx", name, params);
    }
}
