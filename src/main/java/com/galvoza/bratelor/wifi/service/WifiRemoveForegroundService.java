/*
 * Runs the network cleanup on a worker thread after posting a foreground notification, then leaves
 * the foreground and stops itself for this start id. Every saved network is compared with every
 * device in AppStore. Each removal's outcome is written back to AppStore under the device's udid:
 * a success clears the stored network id and a failure saves it.
 */
package com.galvoza.bratelor.wifi.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.galvoza.bratelor.R;
import com.galvoza.db.dbModels.Device;

import java.util.List;

import app.device.AppStore;
import logging.Logger;

/**
 * Finishes, in the foreground, the saved Wi-Fi cleanup the dashboard could not end before it went
 * away: removes saved networks whose SSID contains a stored device's SSID, storing the network id
 * of a failed removal for a later attempt, then stops.
 */
public class WifiRemoveForegroundService extends Service {

    private static final int NOTIFICATION_ID = 7301;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification is posted on the "GENERAL" channel before any work begins.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "GENERAL")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.wifi_remove_service_title_txt)).build());
        // onStartCommand runs on the main thread, so the Wi-Fi calls go to their own thread.
        new Thread(() -> {
            removeDeviceNetworks();
            stopForeground(true);
            // stopSelf with the start id stops the service only if no later start has arrived in
            // the meantime.
            stopSelf(startId);
        }).start();
        // If the process is killed, the system does not recreate the service.
        return START_NOT_STICKY;
    }

    private void removeDeviceNetworks() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> networks;
        try {
            networks = wifiManager.getConfiguredNetworks();
        } catch (SecurityException ex) {
            return;
        }
        if (networks == null) return;
        for (Device device : AppStore.getAllThings(this)) {
            for (WifiConfiguration config : networks) {
                // WifiConfiguration.SSID normally carries surrounding double quotes, and a
                // substring test matches through them: a device SSID of X-Fan-01 matches the
                // quoted "X-Fan-01".
                if (config.SSID.contains(device.getSsid())) {
                    if (wifiManager.removeNetwork(config.networkId)) {
                        AppStore.removeNetworkInfo(this, device.getUdid());
                    } else {
                        Logger.info("Unable to remove network " + config.networkId + ". Saving in prefs");
                        // A failure does not stop the loops; the remaining networks and devices
                        // are still tried.
                        AppStore.setNetworkInfo(this, device.getUdid(), config.networkId);
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
