/*
 * Abstract base for screens that need a Wi-Fi access-point scan, reported through the overridable
 * onScanFinished. scanWifi checks permission, location services and Wi-Fi, then starts the first
 * scan request. Each successful request raises scanCount and posts a follow-up request one second
 * later on a main-looper handler, up to maxScanAttempts. The results broadcast is acted on only
 * once that count is reached. Then onScanFinished removes the receiver and pending messages and
 * resets the count and scanning flag.
 */
package com.galvoza.bratelor.wifi.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.device.PermissionActivity;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Base class for activities that need to be able to trigger a simple
 * Wifi AP scan.
 */

public abstract class WifiScanActivity extends PermissionActivity {

    /**
     * Holds the activity weakly so a pending delayed message does not keep it in memory; each
     * message triggers the next request while scanCount is below the limit.
     */
    private static class ScanHandler extends Handler {

        private WeakReference<WifiScanActivity> activityRef;

        ScanHandler(WifiScanActivity activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WifiScanActivity scanActivity = activityRef.get();
            if (scanActivity.scanCount < scanActivity.maxScanAttempts) {
                scanActivity.startScan();
            }
        }
    }

    private class ScanResultsReceiver extends BroadcastReceiver {

        /**
         * Prevents registering twice and unregistering when not registered.
         */
        private boolean registered;

        public void register() {
            if (!registered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                registerReceiver(this, filter);
                registered = true;
            }
        }

        public void unregister() {
            if (registered) {
                try {
                    // The exception is swallowed so unregistering stays harmless if the system has
                    // already dropped the receiver.
                    unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    // ignore
                }
                registered = false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts after only the first request are ignored: with scanCount 1 nothing
            // happens, at 2 the current results are reported as SUCCESS.
            if (scanCount >= maxScanAttempts) {
                onScanFinished(SUCCESS, wifiManager.getScanResults());
            }
        }
    }

    private WifiManager wifiManager;
    private ScanHandler scanHandler;
    private ScanResultsReceiver scanResultsReceiver;

    private final int maxScanAttempts = 2;
    private final int scanIntervalMs = 1000;
    private int scanCount = 0;
    /**
     * Set for the whole scan cycle so scanWifi ignores repeated calls until the cycle ends.
     */
    private boolean scanning = false;

    private void startScan() {
        scanning = true;
        scanResultsReceiver.register();

        // On failure the state is reset and reported; Android 8.0 and above pass the cached
        // results, older versions pass null.
        if (!wifiManager.startScan()) {
            scanCount = 0;
            scanning = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                onScanFinished(SCAN_FAILED_START_SCAN, wifiManager.getScanResults());
            } else {
                onScanFinished(SCAN_FAILED_START_SCAN, null);
            }
            return;
        }

        scanCount++;
        scanHandler.sendEmptyMessageDelayed(0, scanIntervalMs);
    }

    /**
     * Subclasses override this to receive results; an override that skips super leaves the
     * receiver registered and scanning true, so later scanWifi calls are ignored.
     */
    protected void onScanFinished(int errorCode, List<ScanResult> results) {
        scanResultsReceiver.unregister();
        scanHandler.removeCallbacksAndMessages(null);
        scanCount = 0;
        scanning = false;
    }

    /**
     * Each failed precondition is reported with null results and no scan starts.
     */
    public void scanWifi() {
        if (scanning) {
            return;
        }

        if (!hasFineLocationPermission()) {
            onScanFinished(SCAN_FAILED_NO_PERMISSION, null);
            return;
        }

        if (!isLocationEnabled()) {
            onScanFinished(SCAN_FAILED_NO_LOCATION_SERVICE, null);
            return;
        }

        if (!wifiManager.isWifiEnabled()) {
            onScanFinished(SCAN_FAILED_NO_WIFI, null);
            return;
        }

        startScan();
    }

    /** Asks the user to turn location on (the scan needs it). */
    protected void promptEnableLocation() {
        showLocationPermissionDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scanHandler = new ScanHandler(this);
        scanResultsReceiver = new ScanResultsReceiver();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    protected void onPause() {
        // Drops a pending follow-up request; the receiver and counters stay as they are until
        // onStop.
        scanHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Resets the same state as onScanFinished without calling it, so subclasses get no
        // callback for a scan cut short.
        scanResultsReceiver.unregister();
        scanHandler.removeCallbacksAndMessages(null);
        scanCount = 0;
        scanning = false;
        super.onStop();
    }

    /** Wifi scan successful. */
    public static final int SUCCESS = 0;

    /** Failed to request scan from Wifi Manager. */
    public static final int SCAN_FAILED_START_SCAN = -14;

    /** User has not granted required permissions. */
    public static final int SCAN_FAILED_NO_PERMISSION = -10;

    /** Location services on the device are disabled. */
    public static final int SCAN_FAILED_NO_LOCATION_SERVICE = -11;

    /** Wifi is disabled on the device. */
    public static final int SCAN_FAILED_NO_WIFI = -13;
}
