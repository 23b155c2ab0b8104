/*
 * Thin wrapper over the MeasurementClient given to its constructor. Event logging, user
 * properties, the enabled switch and listener registration all go to that one client, so whoever
 * builds this wrapper controls that client's setup and lifetime.
 */
package analytics.wrapper;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.MeasurementClient;

import analytics.events.MeasurementEventListener;

/**
 * Each method hands its arguments straight to the wrapped MeasurementClient instance.
 */
public class MeasurementWrapper {
    private final MeasurementClient analytics;

    /**
     * Declares no methods of its own; an implementation is passed unchanged to
     * registerOnMeasurementEventListener.
     */
    public interface OnEventListener extends MeasurementEventListener {
    }

    public void logEvent(String origin, String name, Bundle param) {
        analytics.logEvent(origin, name, param);
    }

    public void registerOnEventListener(OnEventListener listener) {
        analytics.registerOnMeasurementEventListener(listener);
    }

    public void setUserProperty(String origin, String name, Object value) {
        // The fourth argument is fixed at true here, so callers of this wrapper cannot choose it.
        analytics.setUserProperty(origin, name, value, true);
    }

    public final void setMeasurementEnabled(boolean enabled) {
        analytics.setMeasurementEnabled(enabled);
    }

    public MeasurementWrapper(MeasurementClient analytics) {
        this.analytics = analytics;
    }
}
