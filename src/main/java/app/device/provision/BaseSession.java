/*
 * Base for sessions that receive Wi-Fi state callbacks; StatusListener carries their progress to
 * callers.
 */
package app.device.provision;

public abstract class BaseSession implements WifiNetworkManager.WifiStateCallback {
    // state: 0 connecting, 1 connected, 2 request sent, 3 done, 4 failed
    public interface StatusListener {
        void onStatus(int state, String msg);
    }
}
