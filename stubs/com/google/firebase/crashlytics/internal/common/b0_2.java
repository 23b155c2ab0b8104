package com.google.firebase.crashlytics.internal.common;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Firebase Crashlytics' internal report counter OnDemandCounter (firebase-crashlytics,
 * not served; shrunk to b0_2 in the app's build; CrashlyticsTransport names the parameter
 * logFileManager): counts the reports queued to be sent and those dropped.
 */
public class b0_2 {
    private final AtomicInteger recorded = new AtomicInteger();
    private final AtomicInteger dropped = new AtomicInteger();

    public void incrementRecorded() {
        recorded.incrementAndGet();
    }

    public void incrementDropped() {
        dropped.incrementAndGet();
    }

    public int getRecorded() {
        return recorded.get();
    }

    public int getDropped() {
        return dropped.get();
    }
}
