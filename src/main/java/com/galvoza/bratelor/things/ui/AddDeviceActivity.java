/*
 * Runs the add-device flow. Picking a device type opens the Wi-Fi scan with request code 1, and
 * the scan's result supplies the udid that IaceApi.verifyScannedThing sends for checking. A
 * successful reply is parsed into a Device, saved through AppStore and followed by Wi-Fi
 * selection. A parse or network error shows a dialog and keeps this screen open for another try.
 */
package com.galvoza.bratelor.things.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.galvoza.bratelor.R;
import com.galvoza.db.dbModels.Device;

import app.device.AppStore;
import app.device.SessionActivity;
import app.navigation.Navigator;
import app.rallelor.api.IaceApi;

import java.nio.charset.StandardCharsets;

import logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adding a device: pick its kind, scan for its access point, have the cloud verify the scanned
 * device and keep its record, then enter the home Wi-Fi; or start the quick connect.
 */
public class AddDeviceActivity extends SessionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);

        RecyclerView types = findViewById(R.id.activity_add_device_types_rv);
        types.setLayoutManager(new LinearLayoutManager(this));
        // The chosen type and sub-type are ignored; every choice opens the same scan.
        types.setAdapter(new DeviceTypeAdapter(this, Device.getSupportedTypes(),
                (type, subType) -> Navigator.openScanWiFiForResult(this)));
        findViewById(R.id.activity_add_device_quick_connect_button).setOnClickListener(view -> {
            Navigator.openWiFiSelectForQuickConnect(this);
            // Finished, so this screen is not left on the back stack behind the Wi-Fi selection.
            finish();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the scan's request code 1 with RESULT_OK is handled, and data is read only then,
        // since a cancelled result may carry no intent.
        if(requestCode != 1 || resultCode != RESULT_OK) return;

        String udid = data.getStringExtra("udid");
        IaceApi.verifyScannedThing(getInstance(), udid, response -> onVerified(udid, response), this::onVerifyError);
    }

    private void onVerified(String udid, String response) {
        try {
            AppStore.saveThing(this, new Device(new JSONObject(response)));
        } catch(JSONException e) {
            Logger.error(e);
            showSimpleErrorDialog(getString(R.string.app_server_error));
            return;
        }
        // attemptId is null on this path.
        Navigator.openWiFiSelectForAdd(this, udid, null);
        finish();
    }

    private void onVerifyError(VolleyError error) {
        String message = getString(R.string.app_server_error);
        try {
            // A missing networkResponse (no reply at all) throws NullPointerException, and a body
            // that is not JSON or has no "message" throws JSONException; in both cases the generic
            // server-error text stays.
            message = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8)).getString("message");
        } catch(JSONException | NullPointerException e) {
            Logger.error(e);
        }
        showSimpleErrorDialog(message);
    }
}
