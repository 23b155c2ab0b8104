package com.google.firebase.crashlytics.internal.common;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Firebase Crashlytics' internal OnDemandCounter (firebase-crashlytics, not served):
 * counts the on-demand reports queued to be sent and those dropped.
 */
public class OnDemandCounter {
    private final AtomicInteger recorded = new AtomicInteger();
    private final AtomicInteger dropped = new AtomicInteger();

    public void incrementRecordedOnDemandExceptions() {
        recorded.incrementAndGet();
    }

    public void incrementDroppedOnDemandExceptions() {
        dropped.incrementAndGet();
    }

    public int getRecordedOnDemandExceptions() {
        return recorded.get();
    }

    public int getDroppedOnDemandExceptions() {
        return dropped.get();
    }
}
