/*
 * Common contract behind the connector, fallback and throttled event loggers.
 */
package events;

import android.os.Bundle;

/**
 * Logs an analytics event.
 */
public interface EventLogger {
    void log(String name, Bundle params);
}
