/*
 * Connects to a device given by the "udid" extra through the ConnectConfigureActivity base, using
 * startConnection and its connection callbacks. Failure at start (E001) or later (E002) shows an
 * error dialog that leads back to Wi-Fi selection for adding. Success opens the thing dashboard on
 * the direct network with the base's network id and device IP.
 */
package com.galvoza.bratelor.wifi.ui;

import android.os.Bundle;

import com.galvoza.bratelor.R;

import app.device.ConnectConfigureActivity;

import app.navigation.Navigator;
import android.widget.Toast;

/**
 * Connects to the device given by its udid and, once connected, opens its dashboard over the
 * direct network.
 *
 */
public class SkipConnectActivity extends ConnectConfigureActivity {

    private String deviceUdid, attemptId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // Missing extras or a null or empty udid show a toast, go back to Wi-Fi selection and
        // finish.
        if(bundle == null) {
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            Navigator.openWiFiSelectForAdd(this, deviceUdid, null);
            finish();
            return;
        }

        deviceUdid = bundle.getString("udid");
        if(deviceUdid == null || deviceUdid.isEmpty()) {
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            Navigator.openWiFiSelectForAdd(this, deviceUdid, null);
            finish();
            return;
        }

        // Defaults to empty; it is passed on only from the E002 path, while E001 passes null.
        attemptId = bundle.getString("attemptId", "");

        if(!startConnection(deviceUdid, false)) {
            showWifiErrorDialog("E001", view-> Navigator.openWiFiSelectForAdd(this, deviceUdid, null));
        }

    }

    @Override
    protected void onStop() {
        // Stops the base's connection check before the activity leaves the screen.
        cancelConnectionCheck();
        super.onStop();
    }

    @Override
    protected void onConnectionFailed() {
        super.onConnectionFailed();
        showWifiErrorDialog("E002", v2->Navigator.openWiFiSelectForAdd(this, deviceUdid, attemptId));
    }

    @Override
    protected void onConnectionSucceeded() {
        super.onConnectionSucceeded();
        showToast(R.string.app_device_wifi_dc_success, Toast.LENGTH_LONG);
        Navigator.openThingDashboardDirectNetwork(this, getThing().getUdid(), getNetworkId(), getDeviceIp());
        finish();
    }
}
