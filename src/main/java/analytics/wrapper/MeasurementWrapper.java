package analytics.wrapper;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.v2_2;

import analytics.events.MeasurementEventListener;

/**
 * Each method hands its arguments straight to the wrapped v2_2 instance.
 */
public class MeasurementWrapper {
    private final v2_2 analytics;

    public interface OnEventListener extends MeasurementEventListener {
    }

    public void logEvent(String origin, String name, Bundle param) {
        analytics.H(origin, name, param);
    }

    public void registerOnEventListener(OnEventListener listener) {
        analytics.b(listener);
    }

    public void setUserProperty(String origin, String name, Object value) {
        // Every call passes a fixed true as the fourth argument.
        analytics.f(origin, name, value, true);
    }

    public final void setMeasurementEnabled(boolean enabled) {
        analytics.e(enabled);
    }

    public MeasurementWrapper(v2_2 analytics) {
        this.analytics = analytics;
    }
}
