/*
 * Makes each log call block until handle signals or the timeout passes, using a fresh one-shot
 * latch per call. Because log is synchronized, concurrent callers queue up and at most one latch
 * is open at a time.
 */
package events;

import android.os.Bundle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Logs one event at a time: after handing an event to the logger it waits until the event comes
 * back through {@link #handle} (the connector reports the Crashlytics-origin event), or until the
 * timeout has passed.
 */
public class ThrottledEventLogger implements EventLogger, EventHandler {
    private final EventLogger logger;
    private final int timeout;
    private final TimeUnit timeUnit;
    private volatile CountDownLatch pending;

    public ThrottledEventLogger(EventLogger logger, int timeout, TimeUnit timeUnit) {
        this.logger = logger;
        this.timeout = timeout;
        this.timeUnit = timeUnit;
    }

    @Override
    public synchronized void log(String name, Bundle params) {
        pending = new CountDownLatch(1);
        logger.log(name, params);
        try {
            pending.await(timeout, timeUnit);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers still see the interruption after log returns.
            Thread.currentThread().interrupt();
        }
        pending = null;
    }

    @Override
    public void handle(String name, Bundle params) {
        // Reads the volatile field once, so the null check and countDown act on the same latch
        // even if log clears it meanwhile.
        CountDownLatch latch = pending;
        if (latch != null) {
            latch.countDown();
        }
    }
}
