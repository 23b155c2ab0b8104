// Stand-in for TrueTime (com.instacart:truetime-android), which no registry here serves. This
// machine reaches no NTP host, so initialize() fails as it would offline and the app keeps to the
// device clock; a sync that did succeed would be kept until clearCachedInfo().
package com.instacart.library.truetime;

import java.io.IOException;
import java.util.Date;

public class TrueTime {

    private static final String TAG = "TrueTime";
    private static final TrueTime INSTANCE = new TrueTime();
    private static Long offsetMillis;
    private String ntpHost;

    public static TrueTime build() {
        return INSTANCE;
    }

    public static boolean isInitialized() {
        return offsetMillis != null;
    }

    public static Date now() {
        if (offsetMillis == null) {
            throw new IllegalStateException("You need to call init() on TrueTime at least once.");
        }
        return new Date(System.currentTimeMillis() + offsetMillis);
    }

    public static void clearCachedInfo() {
        offsetMillis = null;
    }

    public TrueTime withNtpHost(String host) {
        ntpHost = host;
        return this;
    }

    public TrueTime withLoggingEnabled(boolean enabled) {
        TrueTimeLog.setEnabled(enabled);
        return this;
    }

    public void initialize() throws IOException {
        TrueTimeLog.info(TAG, "sync with " + ntpHost + " failed: no NTP host is reachable");
        throw new IOException("NTP host " + ntpHost + " is not reachable");
    }
}
