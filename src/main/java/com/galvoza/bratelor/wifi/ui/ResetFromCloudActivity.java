/*
 * Starts the cloud reset as soon as the screen is created and then waits for one of two callbacks.
 * Success removes the udid from both AppStore and the connection manager, opens the dashboard and
 * closes this screen. An error only shows a dialog and leaves the screen open.
 */
package com.galvoza.bratelor.wifi.ui;

import android.os.Bundle;

import com.android.volley.VolleyError;
import com.galvoza.IACEApp;
import com.galvoza.bratelor.R;

import app.device.AppStore;
import app.device.SessionActivity;
import app.navigation.Navigator;
import app.rallelor.api.IaceApi;

import java.nio.charset.StandardCharsets;

import logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resets a cloud-connected device through the cloud ("force" also drops it when it is offline);
 * success forgets it here and opens the user dashboard, a refusal shows the cloud's message.
 */
public class ResetFromCloudActivity extends SessionActivity {

    private String deviceUdid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_thing);

        deviceUdid = getIntent().getStringExtra("udid");
        // force defaults to false when the extra is missing.
        IaceApi.resetThing(getInstance(), deviceUdid, getIntent().getBooleanExtra("force", false),
                response -> onResetSuccess(), this::onResetError);
    }

    private void onResetSuccess() {
        try {
            // A JSON failure while removing the stored thing is only logged; the connection
            // manager is still cleared and navigation still happens.
            AppStore.removeThing(this, deviceUdid);
        } catch(JSONException e) {
            Logger.error(e);
        }
        IACEApp.getInstance().getConnectionManager().removeThing(deviceUdid);
        Navigator.openUserDashboard(this);
        finish();
    }

    private void onResetError(VolleyError error) {
        String message = getString(R.string.app_server_error);
        try {
            // Reads a body like {"message":"..."}. With no network response, for example after a
            // timeout, the NullPointerException is caught and the generic server error text stays.
            message = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8)).getString("message");
        } catch(JSONException | NullPointerException e) {
            Logger.error(e);
        }
        showSimpleErrorDialog(message);
    }
}
