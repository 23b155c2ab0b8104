/*
 * Resets a device by talking to it over its own Wi-Fi access point, then asks the cloud to confirm
 * the reset. On Android 10 and above, a NetworkRequest for the device's SSID binds the process to
 * that network once it is available, and an UnbindRequest is sent to an address taken from the
 * DHCP server. On older versions, an UnbindSession does the device side and reports its states to
 * onWifiStateChanged. State 3 leads to checkDeviceStatus, either at once or through
 * TimeoutHandler, which waits until ConnectivityPoller has set deviceReady. Cloud errors re-arm
 * that handler every 2 seconds, and onStop tears down the callback, session, poller, handler and
 * queued requests.
 */
package com.galvoza.bratelor.wifi.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.Device;
import com.galvoza.bratelor.R;

import app.device.AppStore;
import app.device.PermissionActivity;
import app.device.provision.UnbindRequest;
import app.device.provision.UnbindSession;
import app.rallelor.api.IaceApi;
import app.iot.ConnectivityPoller;
import app.iot.WifiHelper;
import logging.Logger;
import app.navigation.Navigator;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import android.widget.Toast;

/**
 * Resets a device over its own access point by sending the reset request directly to the
 * device's AP address (192.168.4.1 when the address can't be resolved), then confirms the
 * reset with the cloud.
 * */
public class ResetInDirectModeActivity extends PermissionActivity {

    /**
     * Tag under which onStop cancels queued app requests through IACEApp.cancelAll.
     */
    private static final String TAG = ResetInDirectModeActivity.class.getSimpleName();

    /**
     * Taken from the "udid" extra; onCreate finishes the activity when it is missing or empty.
     */
    private String deviceUdid;
    private TextView statusText;
    /**
     * Set by both cloud reply handlers; after that, onLost no longer shows the "Lost Connection"
     * dialog.
     */
    boolean resultReceived = false;
    /**
     * At most one error dialog is kept: showResetErrorDialog replaces it and onStop dismisses it.
     */
    private Dialog errorDialog;
    private TimeoutHandler timeoutHandler;

    /**
     * Written only by the ConnectivityPoller callback through setDeviceReady; TimeoutHandler reads
     * it to decide between calling the cloud and waiting another 2 seconds.
     */
    boolean deviceReady = false;
    private ConnectivityPoller networkMonitor;
    private WifiManager wifiManager;

    /**
     * Main-looper handler that drives the cloud retry loop. It holds the activity weakly, so a
     * pending delayed message does not keep a finished activity reachable.
     */
    private static class TimeoutHandler extends Handler {

        WeakReference<ResetInDirectModeActivity> activityRef;

        TimeoutHandler(ResetInDirectModeActivity activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }

        /**
         * A null token removes every pending message and callback, which ends the retry loop.
         */
        public void cancel() {
            removeCallbacksAndMessages(null);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            ResetInDirectModeActivity activity = activityRef.get();
            // Once the activity has been collected, the message is dropped without re-posting, so
            // the loop stops.
            if(activity == null) return;

            // Each message either calls the cloud or re-posts itself, so the loop checks readiness
            // every 2000 ms until deviceReady is true or cancel is called.
            if(activity.deviceReady) {
                activity.checkDeviceStatus();
            } else {
                sendEmptyMessageDelayed(0,2000);
            }
        }
    }


    private UnbindSession resetSession;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * OK always leaves the flow: it opens the user dashboard, dismisses the dialog and finishes,
     * but only while the dialog is still showing.
     */
    private void onErrorDialogOk(View view) {
        if(errorDialog == null) return;

        if(errorDialog.isShowing()) {
            Navigator.openUserDashboard(this);
            errorDialog.dismiss();
            finish();
        }
    }


    /**
     * Show error dialog with a title, a subtitle and an OK button.
     */
    public void showResetErrorDialog(String message, String subtitle) {

        // This can be reached from network callbacks after the activity has started to go away, so
        // no dialog is attached to a closing window.
        if(isFinishing() || isDestroyed()) return;

        // Dismisses the previous dialog first so the new one does not stack on top of it.
        if(errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        errorDialog = new Dialog(this);
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorDialog.setContentView(R.layout.error_custom_dialog);

        Window window = errorDialog.getWindow();
        if(window == null) return;

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Button btn_ok = errorDialog.findViewById(R.id.error_custom_dialog_ok_button);
        TextView tv_title = errorDialog.findViewById(R.id.error_custom_dialog_title);
        TextView tv_subtitle = errorDialog.findViewById(R.id.error_custom_dialog_subtitle);

        tv_title.setText(message);
        tv_subtitle.setText(subtitle);

        // Because the dialog is not cancelable, the OK button is the only way to close it.
        errorDialog.setCancelable(false);
        btn_ok.setOnClickListener(this::onErrorDialogOk);

        errorDialog.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset_thing);
        Bundle bundle = getIntent().getExtras();

        // Without extras there is no udid to reset, so a toast is shown, the thing dashboard is
        // opened and the activity finishes; the return skips the rest of setup.
        if(bundle == null) {
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            Navigator.openThingDashboardFragment(this, deviceUdid, 2);
            finish();
            return;
        }

        deviceUdid = bundle.getString("udid");
        // A null or empty udid is handled the same way as missing extras.
        if(deviceUdid == null || deviceUdid.isEmpty()) {
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            Navigator.openThingDashboardFragment(this, deviceUdid, 2);
            finish();
            return;
        }

        statusText = findViewById(R.id.activity_reset_from_cloud_progress_textView);

        timeoutHandler = new TimeoutHandler(this);
        networkMonitor = new ConnectivityPoller(getApplicationContext());
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    }



    @Override
    protected void onStart() {
        super.onStart();

        Device device;
        // Android 10 and above use a NetworkRequest with a callback; older versions hand the whole
        // exchange to UnbindSession.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // If Android 10 or more.
            // The stored Device supplies the SSID, password and hidden flag for the request, and
            // the same object is given to UnbindRequest.
            device = AppStore.getThingById(this, deviceUdid);
            networkCallback = new ConnectivityManager.NetworkCallback() {

                @Override
                public void onAvailable(@NonNull Network network) {
                    // Binding the process sends its sockets through the device network, which is
                    // why every exit path below rebinds to null.
                    getConnectivityManager().bindProcessToNetwork(network);

                    DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                    // serverAddress is the DHCP server as an int; it is turned into bytes and a
                    // dotted address before WifiHelper.deviceAddress derives the target.
                    byte[] ipBytes = WifiHelper.intToBytes(dhcpInfo.serverAddress);
                    String deviceIp;
                    try {
                        deviceIp = WifiHelper.deviceAddress(InetAddress.getByAddress(ipBytes).getHostAddress());
                    } catch (UnknownHostException e) {
                        deviceIp = WifiHelper.DEVICE_AP;
                        Logger.warning(e);
                    }

                    // The subtitle argument is ignored on this path; only the state is acted on.
                    new UnbindRequest(device).send(deviceIp,
                            (state, sub) -> onProvisionStatus(state, sub)
                    );

                }

                // Only states 3 and 4 are handled here, and both release the process binding first
                // so later traffic uses the default network.
                private void onProvisionStatus(int state, String sub) {
                    switch(state) {
                        case 3:
                            getConnectivityManager().bindProcessToNetwork(null);
                            // The first cloud call is made directly, without waiting for
                            // deviceReady; only retries after errors go through TimeoutHandler.
                            checkDeviceStatus();
                            break;

                        case 4:
                            getConnectivityManager().bindProcessToNetwork(null);
                            showSimpleErrorDialog("Reset failed");
                            break;
                    }
                }

                @Override
                public void onLost(@NonNull Network network) {
                    super.onLost(network);

                    // After any cloud reply, losing the device network is not reported; the
                    // process binding is released either way.
                    if(!resultReceived) {
                        showResetErrorDialog("Lost Connection",
                                "We have lost connection with the device WiFi. Please confirm if the device is nearby and turned ON and then try again."
                        );
                    }
                    getConnectivityManager().bindProcessToNetwork(null);
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();

                    // Called when the request for the device network cannot be met.
                    showResetErrorDialog("Unable to connect","We are unable to connect with the device WiFi. It does not seem to be nearby.");
                    getConnectivityManager().bindProcessToNetwork(null);
                }
            };

            NetworkRequest requestWifi = WifiHelper.buildSecureRequest(device.getSsid(), null,
                    device.getPassword(), device.isApHidden()
            );
            // The same callback object is unregistered in onStop.
            getConnectivityManager().requestNetwork(requestWifi, networkCallback);

        } else { // If Android 9 or lower.

            resetSession = new UnbindSession(getApplicationContext(), deviceUdid);

            resetSession.start((state, subtitle) -> onWifiStateChanged(state, subtitle));
        }

        // Polling runs in both branches; its result matters only through deviceReady.
        networkMonitor.startPolling(this::setDeviceReady);
    }

    @Override
    protected void onStop() {

        if(resetSession != null) resetSession.stop();
        if(timeoutHandler != null) timeoutHandler.cancel();

        if(errorDialog != null && errorDialog.isShowing()) errorDialog.dismiss();

        // Releases the process binding before unregistering, so the process is not left routed
        // through the device network.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && networkCallback != null) {
            getConnectivityManager().bindProcessToNetwork(null);
            getConnectivityManager().unregisterNetworkCallback(networkCallback);
        }
        if(networkMonitor != null) networkMonitor.stopPolling();

        IACEApp.getInstance().cancelAll(TAG);
        super.onStop();
    }

    private void onResetSuccess(String response) {
        // Marking the result first keeps a later onLost from showing a dialog while the activity
        // is leaving.
        resultReceived = true;
        Logger.message(response);
        
        try {

            // A storage failure is only logged; navigation and finish happen anyway.
            AppStore.removeThing(this, deviceUdid);
            
        } catch(JSONException e) {
            Logger.error(e);
        }

        Navigator.openUserDashboard(this);
        finish();
    }

    /**
     * Handles errors from the cloud reset call without showing an error dialog. A missing user
     * mapping counts as removed; connection errors and all other errors are retried after a delay.
     */
    private void onResetError(VolleyError error) {
        // Set even though a retry may follow, so onLost stays quiet from the first reply on.
        resultReceived = true;

        if(error instanceof NoConnectionError) {
            // Retries go through TimeoutHandler, which holds off the call until deviceReady is
            // true. Nothing limits the number of retries; the loop ends only on success, a missing
            // mapping, or cancel in onStop.
            timeoutHandler.sendEmptyMessageDelayed(0, 2000);
        }

        else if(error instanceof ClientError) {

            // The body of a 4xx reply is read as UTF-8 JSON, and its "code" field decides the
            // outcome.
            String jsonString = new String(error.networkResponse.data, StandardCharsets.UTF_8);

            String code = "UNKNOWN_CODE";
            try {
                JSONObject json = new JSONObject(jsonString);
                code = json.getString("code");

                // Compared without case; the thing is dropped from the local store and the
                // connection manager before returning to the dashboard.
                if(code.equalsIgnoreCase("THING_USER_MAPPING_MISSING")) {
                    // The thing is no longer mapped to the user, so treat it as removed.
                    try {
                        AppStore.removeThing(this, deviceUdid);
                        IACEApp.getInstance().getConnectionManager().removeThing(deviceUdid);
                    }  catch(JSONException e) {
                        Logger.error(e);
                    }

                    Navigator.openUserDashboard(this);
                    finish();
                    return;
                }

            } catch(JSONException e) {
                Logger.error(e);
            }

            // Reached for any other code or a body that does not parse.
            timeoutHandler.sendEmptyMessageDelayed(0, 2000);
        }

        else {
            timeoutHandler.sendEmptyMessageDelayed(0, 2000);
        }
    }

    /**
     * Calls the cloud reset for this udid with the flag false; the reply goes to onResetSuccess or
     * onResetError.
     */
    private void checkDeviceStatus() {

        IaceApi.resetThing(getInstance(), deviceUdid, false,
                response -> onResetSuccess(response),
                error -> onResetError(error)
        );
    }


    /**
     * States from UnbindSession on Android 9 and below: 0 shows connecting, 1 and 2 show
     * "Resetting", 3 schedules the cloud check after 2000 ms, 4 reports failure, and other values
     * are ignored.
     */
    private void onWifiStateChanged(int state, String subtitle) {

        switch(state) {
            case 0:
                statusText.setText(R.string.app_device_wifi_state_connecting);
                break;

            case 1:
            case 2:
                statusText.setText("Resetting");
                break;

            case 3:
                timeoutHandler.sendEmptyMessageDelayed(0, 2000);
                break;

            case 4:
                statusText.setText("Failed");
                showSimpleErrorDialog("Reset failed");
                break;
        }
    }

    /**
     * ConnectivityPoller callback; the latest value replaces the previous one.
     */
    private void setDeviceReady(boolean isReady) {
        this.deviceReady = isReady;
    }
}
