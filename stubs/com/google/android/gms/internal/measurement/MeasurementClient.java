package com.google.android.gms.internal.measurement;

import android.os.Bundle;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import analytics.events.MeasurementEventListener;

/**
 * Stand-in for the internal measurement client of Google Analytics for Firebase
 * (play-services-measurement, not served) that AppMeasurementSdk, and here
 * analytics.wrapper.MeasurementWrapper, wraps. Google ships this class under an obfuscated name of
 * its own that changes from release to release (zzag, zzee, zzef, zzez...), so it has no lasting
 * real name: it is named here for what it is, and its members after the AppMeasurementSdk calls
 * they serve. Events are handed to the registered listeners while measurement is enabled; nothing
 * is uploaded.
 */
public class MeasurementClient {
    private final List<MeasurementEventListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Object> userProperties = new ConcurrentHashMap<>();
    private volatile boolean enabled = true;

    public void logEvent(String origin, String name, Bundle params) {
        if (!enabled) {
            return;
        }
        long now = System.currentTimeMillis();
        for (MeasurementEventListener listener : listeners) {
            listener.onEvent(origin, name, params, now);
        }
    }

    public void registerOnMeasurementEventListener(MeasurementEventListener listener) {
        listeners.add(listener);
    }

    public void setMeasurementEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setUserProperty(String origin, String name, Object value, boolean setByUser) {
        userProperties.put(name, value);
    }
}
