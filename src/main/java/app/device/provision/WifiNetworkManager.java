/*
 * Joins a device's own Wi-Fi access point, routes this process's traffic over it, and tells one
 * WifiStateCallback how the connection is progressing. connect or connectSecured clears stale
 * configurations, adds a new one and enables it. enableAndConnect then registers a network
 * callback that binds the process to the network, and starts WifiStateMonitor, which polls the
 * supplicant state every 500 ms on the main looper. Once the link is complete, the process is
 * bound and DHCP has given usable addresses, the monitor stores gatewayAddress and reports state
 * 2. disconnect reverses all of this and records any network id it could not remove, so the next
 * connection can retry.
 */
package app.device.provision;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galvoza.db.dbModels.Device;

import app.device.AppStore;
import app.iot.WifiHelper;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;

import logging.Logger;

import org.json.JSONException;

public class WifiNetworkManager {
    private final Context context;
    /**
     * Matched by containment against the SSID reported by WifiInfo, which Android wraps in quotes;
     * also used as the AppStore device id.
     */
    private final String ssid;
    private final ConnectivityManager connectivityManager;
    private final WifiManager wifiManager;
    /**
     * Id of the network this manager added, or -1 when there is none.
     */
    private int networkId;
    /**
     * True while bindProcessToNetwork routes this process's traffic over the device network; the
     * monitor waits for it before reporting state 2.
     */
    private boolean boundToNetwork;
    private WifiStateCallback callback;
    private String gatewayAddress;
    private ConnectivityManager.NetworkCallback networkCallback;
    private WifiNetworkManager.WifiStateMonitor monitor;

    public WifiNetworkManager(Context context, String ssid) {
        this.context = context;
        this.ssid = ssid;
        connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        networkId = -1;
        boundToNetwork = false;
    }

    private boolean enableAndConnect() {
        // There is nothing to enable before addNetwork has supplied an id.
        if (networkId == -1) {
            return false;
        }

        // Passing true to enableNetwork disables the other configured networks, so the device
        // network is the one the system tries.
        boolean connected = wifiManager.enableNetwork(networkId, true);
        if (connected) {
            // The earlier callback is unregistered first so that only one callback can bind the
            // process.
            if (networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
            networkCallback = createNetworkCallback();
            NetworkRequest request = createNetworkRequest();
            connectivityManager.registerNetworkCallback(request, networkCallback);
            monitor = new WifiNetworkManager.WifiStateMonitor(this);
            monitor.start();
        }

        return connected;
    }

    private ConnectivityManager.NetworkCallback createNetworkCallback() {
        return new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                WifiInfo info = wifiManager.getConnectionInfo();
                String iot = info.getSSID();
                // Another Wi-Fi network may satisfy the request, so the process binds only when
                // the current SSID contains the device's.
                if (iot.contains(ssid)) {
                    super.onAvailable(network);
                    boundToNetwork = connectivityManager.bindProcessToNetwork(network);
                }
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                Logger.warn("Network Lost");
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                Logger.warn("Network is unavailable");
            }
        };
    }

    private NetworkRequest createNetworkRequest() {
        // Drops the default internet requirement, so a Wi-Fi network without internet access still
        // matches.
        return new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
                .build();

    }

    private boolean removeExistingNetworks() {
        try {
            // First removes the network id saved in AppStore for this ssid, for example by
            // disconnect when a removal failed; a lookup failure counts as no saved id.
            networkId = AppStore.getNetworkInfo(context, ssid);
        } catch (RuntimeException je) {
            Logger.warn(je.toString());
            networkId = -1;
        }

        if (networkId != -1) {
            wifiManager.removeNetwork(networkId);
            try {
                AppStore.removeNetworkInfo(context, ssid);
            } catch (RuntimeException je) {
                Logger.debug(je.toString());
            }
        }

        List<WifiConfiguration> networkConfigList = null;
        try {
            networkConfigList = wifiManager.getConfiguredNetworks();
        } catch (SecurityException se) {
            // Without permission to list configurations, only the saved id is removed.
            Logger.debug(se.toString());
        }

        // Then removes the first configured network whose SSID ends with "-" plus ssid; the result
        // of that removal becomes the return value, and true means nothing blocked a new
        // connection.
        if ((networkConfigList != null) && (networkConfigList.size() != 0)) {
            Iterator<WifiConfiguration> iterator = networkConfigList.iterator();
            WifiConfiguration config;
            while (iterator.hasNext()) {
                config = iterator.next();
                if (config.SSID.endsWith("-" + ssid)) {
                    Logger.debug("Found network for = " + ssid + " / Network ID = " + config.networkId);
                    return wifiManager.removeNetwork(config.networkId);
                }
            }
        }

        return true;
    }

    private void unbindNetwork() {
        // Undoes the process binding before unregistering, so later requests use default routing.
        if (boundToNetwork) {
            connectivityManager.bindProcessToNetwork(null);
            boundToNetwork = false;
        }
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    public String getGatewayAddress() {
        return gatewayAddress;
    }

    public boolean connect(WifiStateCallback loginSession) {
        // An active VPN on any network makes the connection fail at once.
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return false;
            }
        }

        boolean isRemoved = removeExistingNetworks();
        if (!isRemoved) {
            return false;
        }

        // Before Android 10 an open configuration is added and enabled here; on 10 and later this
        // returns true without adding a network, starting the monitor or setting callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            boolean isConnected = false;
            Device device = AppStore.getThingById(context, ssid);
            if (device == null) {
                return false;
            }
            WifiConfiguration config = WifiHelper.buildOpenConfig(device.getSsid());
            networkId = wifiManager.addNetwork(config);
            if (networkId == -1) {
                return false;
            }

            // Drops the current Wi-Fi association before enabling the new network.
            wifiManager.disconnect();
            isConnected = enableAndConnect();
            if (isConnected) {
                // callback is set only after enableAndConnect returns; the monitor's first poll is
                // queued on the main looper, so a caller on that thread sets callback before any
                // poll reads it.
                callback = loginSession;
            }

            return isConnected;
        } else {
            return true;
        }
    }

    public boolean connectSecured(WifiStateCallback unbindSession) {
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return false;
            }
        }

        boolean isRemoved = removeExistingNetworks();
        if (!isRemoved) {
            return false;
        }

        Device device = AppStore.getThingById(context, ssid);
        if (device == null) {
            return false;
        }

        // Same steps as connect, but with a WPA configuration built from the device's ssid and
        // password, and on every Android version.
        WifiConfiguration config = WifiHelper.buildWifiConfig(device.getSsid(), device.getPassword(), "WPA", true);
        networkId = wifiManager.addNetwork(config);
        if (networkId == -1) {
            return false;
        }

        wifiManager.disconnect();
        boolean isConnected = enableAndConnect();
        if (isConnected) {
            callback = unbindSession;
        }

        return isConnected;
    }

    public void disconnect() {
        // Stops polling first so that no state callbacks arrive during teardown.
        if (monitor != null) {
            monitor.stop();
        }

        unbindNetwork();
        if ((networkId != -1) && (wifiManager != null)) {
            try {
                // If the system refuses to remove the network, its id is saved in AppStore so
                // removeExistingNetworks can remove it next time; on success the saved entry is
                // cleared.
                boolean removed = wifiManager.removeNetwork(networkId);
                if (removed) {
                    AppStore.removeNetworkInfo(context, ssid);
                } else {
                    AppStore.setNetworkInfo(context, ssid, networkId);
                }
            } catch (RuntimeException je) {
                Logger.debug(je.toString());
            }
        }
    }

    // state: 0 scanning, 1 associating, 2 connected with gateway known, 3 disconnected
    protected interface WifiStateCallback {
        void onWifiState(int state);
    }

    /**
     * Polls every 500 ms on the main looper and reports each supplicant state change once to
     * owner.callback; the weak reference lets the manager be collected while messages are pending.
     */
    private static class WifiStateMonitor extends Handler {
        private final WeakReference<WifiNetworkManager> ownerRef;
        private boolean running;
        /**
         * Last state reported, -1 at first; a repeat of the same state is suppressed.
         */
        private int lastState;

        WifiStateMonitor(WifiNetworkManager owner) {
            super(Looper.getMainLooper());
            ownerRef = new WeakReference<>(owner);
            running = false;
            lastState = -1;
        }

        void start() {
            running = true;
            sendEmptyMessage(0);
        }

        void stop() {
            running = false;
            // Clearing all queued messages ends the poll loop even when a poll is already
            // scheduled.
            removeCallbacksAndMessages(null);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            WifiNetworkManager owner = ownerRef.get();
            // A stopped monitor or a collected owner ends the loop, because no new message is
            // posted.
            if (running && owner != null) {
                WifiInfo info = owner.wifiManager.getConnectionInfo();
                switch (info.getSupplicantState()) {
                    case SCANNING:
                        if (lastState != 0) {
                            owner.callback.onWifiState(0);
                            lastState = 0;
                        }

                        break;

                    case ASSOCIATED:
                    case ASSOCIATING:
                    case AUTHENTICATING:
                    case FOUR_WAY_HANDSHAKE:
                        String ssid = info.getSSID();
                        // Association steps count only for the device's SSID, so another network's
                        // handshake is ignored.
                        if (ssid.contains(owner.ssid)) {
                            if (lastState != 1) {
                                owner.callback.onWifiState(1);
                                lastState = 1;
                            }
                        }

                        break;

                    case COMPLETED: {
                        ssid = info.getSSID();
                        if (ssid.contains(owner.ssid)) {
                            // Link completion is reported only after the network callback has
                            // bound the process; until then polling continues and repeats this
                            // check.
                            if (owner.boundToNetwork) {
                                if (lastState != 2) {
                                    DhcpInfo dhcpInfo = owner.wifiManager.getDhcpInfo();
                                    byte[] ba = WifiHelper.intToBytes(dhcpInfo.ipAddress);
                                    String localIp = "";
                                    try {
                                        localIp = InetAddress.getByAddress(ba).toString();
                                    } catch (UnknownHostException e) {
                                    }

                                    ba = WifiHelper.intToBytes(dhcpInfo.serverAddress);
                                    String gatewayAddress = "";
                                    try {
                                        gatewayAddress = WifiHelper.deviceAddress(InetAddress.getByAddress(ba).getHostAddress());
                                    } catch (UnknownHostException e) {
                                        Logger.debug(e.getMessage());
                                    }

                                    if ((gatewayAddress != null) && (gatewayAddress.length() != 0)) {
                                        if (localIp.length() != 0) {
                                            if (!localIp.equals("/0.0.0.0")) {
                                                // The gateway is recorded before state 2 is
                                                // reported, so the callback can read it through
                                                // getGatewayAddress.
                                                owner.gatewayAddress = gatewayAddress;
                                                owner.callback.onWifiState(2);
                                                lastState = 2;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }

                    case DISCONNECTED: {
                        ssid = info.getSSID();
                        if (ssid.contains(owner.ssid)) {
                            if (lastState != 3) {
                                owner.callback.onWifiState(3);
                                lastState = 3;
                                // When the device network is lost, the monitor stops and the same
                                // network id is enabled again, which registers a fresh callback
                                // and starts a new monitor.
                                stop();
                                owner.enableAndConnect();
                            }
                        }
                        break;
                    }

                    default: {
                        ;
                    }
                }

                // Reschedules itself every 500 ms for as long as the monitor runs.
                sendEmptyMessageDelayed(0, 500);
            }
        }
    }
}
