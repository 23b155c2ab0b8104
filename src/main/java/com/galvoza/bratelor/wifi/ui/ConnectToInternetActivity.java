/*
 * Drives one provisioning run as a chain of callbacks. The base class's connection result starts
 * the bind request. A bind state of 3 leads to sending the time, the uat and the Wi-Fi credentials
 * to the device. Success there stores the uat and SSID on the thing and asks the cloud to verify
 * it, and a verified thing opens the next screen. Every failure shows a Wi-Fi error dialog whose
 * button reopens Wi-Fi selection with the same udid and attemptId.
 */
package com.galvoza.bratelor.wifi.ui;

import android.os.Bundle;

import com.galvoza.IACEApp;

import app.device.AppStore;
import app.device.ConnectConfigureActivity;
import app.device.provision.BindRequest;
import app.device.provision.ServerApi;
import app.navigation.Navigator;
import app.rallelor.api.IaceApi;

/**
 * Connects to the device given by its udid, binds it (/bu), hands it the home Wi-Fi (/cnt), checks
 * it with the cloud and opens the naming and room screen. A device that does not answer, or a cloud
 * refusal, ends in the configure error.
 */
public class ConnectToInternetActivity extends ConnectConfigureActivity {

    private String deviceUdid, ssid, password, attemptId, uat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        deviceUdid = bundle.getString("udid");
        ssid = bundle.getString("ssid");
        password = bundle.getString("password");
        // attemptId defaults to "", so a non-null value is always passed on to Navigator.
        attemptId = bundle.getString("attemptId", "");

        if(!startConnection(deviceUdid, true)) {
            showWifiErrorDialog("E001", view -> Navigator.openWiFiSelectForAdd(this, deviceUdid, attemptId));
        }
    }

    @Override
    protected void onStop() {
        // The connection check is cancelled whenever the screen stops, so its callbacks do not
        // arrive while the screen is not shown.
        cancelConnectionCheck();
        super.onStop();
    }

    @Override
    protected void onConnectionFailed() {
        super.onConnectionFailed();
        showWifiErrorDialog("E002", view -> Navigator.openWiFiSelectForAdd(this, deviceUdid, attemptId));
    }

    @Override
    protected void onConnectionSucceeded() {
        super.onConnectionSucceeded();
        new BindRequest(getInstance()).send(getDeviceIp(), this::onBindStatus);
    }

    // State 3 carries "uat::device answer"; the device keeps the uat and is then given the network.
    private void onBindStatus(int state, String result) {
        if(state != 3) {
            onConfigureFailed();
            return;
        }
        // Only the part before the first "::" is kept, e.g. "abc123::ok" gives "abc123"; a result
        // without "::" is used whole.
        uat = result.split("::")[0];
        // The current time is sent in whole seconds: the millisecond clock divided by 1000.
        ServerApi.reportCount(getDeviceIp(), deviceUdid, IACEApp.getInstance().getCurrentTimeMillis() / 1000, uat,
                ssid, password, response -> onConfigured(), error -> onConfigureFailed());
    }

    private void onConfigured() {
        getThing().setUat(uat);
        getThing().setInternetSsid(ssid);
        // The thing is saved before the cloud check, so the uat and SSID stay stored even if that
        // check fails.
        AppStore.updateThing(this, getThing());
        showConfigureStep();
        unbindFromNetwork();
        IaceApi.verifyScannedThing(getInstance(), deviceUdid, response -> onChecked(), error -> onConfigureFailed());
    }

    private void onChecked() {
        showCheckStep();
        Navigator.openBindUser(this, deviceUdid, uat, null, attemptId);
        finish();
    }

    private void onConfigureFailed() {
        // The network binding is released on every failure, just as on the success path before the
        // cloud call.
        unbindFromNetwork();
        showWifiErrorDialog("E005", view -> Navigator.openWiFiSelectForAdd(this, deviceUdid, attemptId));
    }
}
