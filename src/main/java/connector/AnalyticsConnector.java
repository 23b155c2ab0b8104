/*
 * Declares the calls for logging events and registering listeners; a Listener gets an int message
 * code and a Bundle, and ListenerRegistration has no methods of its own.
 */
package connector;

import android.os.Bundle;

/**
 * Connects to the analytics SDK: logs events under an origin and registers a listener that is
 * told of logged events.
 */
public interface AnalyticsConnector {
    void logEvent(String origin, String name, Bundle params);

    /** Returns null when no listener could be registered for the origin. */
    ListenerRegistration registerListener(String origin, Listener listener);

    interface Listener {
        void onMessage(int messageCode, Bundle params);
    }

    interface ListenerRegistration {
    }
}
