package com.google.android.gms.internal.measurement;

import android.os.Bundle;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import analytics.events.MeasurementEventListener;

/**
 * Stand-in for the internal measurement client of Google Analytics for Firebase
 * (play-services-measurement, not served; shrunk to v2_2 in the app's build) that
 * analytics.wrapper.MeasurementWrapper wraps. Only the calls the wrapper makes: H = logEvent,
 * b = registerOnMeasurementEventListener, e = setMeasurementEnabled, f = setUserProperty. Events
 * are handed to the registered listeners while measurement is enabled; nothing is uploaded.
 */
public class v2_2 {
    private final List<MeasurementEventListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Object> userProperties = new ConcurrentHashMap<>();
    private volatile boolean enabled = true;

    public void H(String origin, String name, Bundle params) {
        if (!enabled) {
            return;
        }
        long now = System.currentTimeMillis();
        for (MeasurementEventListener listener : listeners) {
            listener.onEvent(origin, name, params, now);
        }
    }

    public void b(MeasurementEventListener listener) {
        listeners.add(listener);
    }

    public void e(boolean enabled) {
        this.enabled = enabled;
    }

    public void f(String origin, String name, Object value, boolean setByUser) {
        userProperties.put(name, value);
    }
}
