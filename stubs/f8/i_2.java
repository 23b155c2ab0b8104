package f8;

/**
 * Stand-in for Firebase Crashlytics' internal settings provider (firebase-crashlytics, not served;
 * shrunk to f8.i_2 in the app's build; CrashlyticsTransport names the parameter fileStore).
 * b = the current limit of crash reports that may wait to be sent at once.
 */
public class i_2 {
    private final int maxPendingReports;

    public i_2(int maxPendingReports) {
        this.maxPendingReports = maxPendingReports;
    }

    public int b() {
        return maxPendingReports;
    }
}
