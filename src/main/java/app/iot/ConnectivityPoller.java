/*
 * Checks internet reachability every two seconds on a background thread and passes each result to
 * a listener until stopped. startPolling must run before stopPolling.
 */
package app.iot;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ConnectivityPoller {

    public interface ResultListener {
        void onResult(boolean status);
    }

    private final Context context;
    private ScheduledExecutorService scheduler;

    public ConnectivityPoller(Context context) {
        this.context = context;
    }

    private void reportConnectivity(ResultListener resultListener) {

        boolean connected = WifiHelper.isInternetReachable(context);
        resultListener.onResult(connected);
    }

    public void startPolling(ResultListener resultListener) {
        // Each call creates a new executor and overwrites this field, so stopPolling stops only
        // the latest one. The listener runs on the executor's thread, not the main thread.
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(() -> reportConnectivity(resultListener), 0, 2, TimeUnit.SECONDS);
    }

    public void stopPolling() {
        scheduler.shutdownNow();
    }
}
