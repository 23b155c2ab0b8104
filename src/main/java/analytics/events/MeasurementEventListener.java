/*
 * Callback that receives each logged event's origin, name, parameters and time in milliseconds.
 */
package analytics.events;

import android.os.Bundle;

/**
 * Told of each event the measurement client logs.
 */
public interface MeasurementEventListener {
    void onEvent(String origin, String name, Bundle params, long timestampInMillis);
}
