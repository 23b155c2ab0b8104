/*
 * Collects the SSID and password a device should join, in one of three modes read from the intent
 * extras: adding Wi-Fi to a device, updating it, or quick connect. onCreate checks the extras and
 * fills the screen. A CountDownTimer started in each onResume polls the phone's own Wi-Fi
 * connection, then fills the SSID field and any saved password for it. The connect button checks
 * the input, permissions and Wi-Fi state, hands the credentials and attemptId to the next screen,
 * and finishes.
 */
package com.galvoza.bratelor.wifi.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.Device;
import com.galvoza.bratelor.R;

import app.device.AppStore;
import app.device.PermissionActivity;

import app.iot.AesCipher;
import app.iot.WifiHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;

import app.navigation.Navigator;

import org.json.JSONException;

import logging.Logger;
import android.widget.Toast;

public class WiFiSelectActivity extends PermissionActivity {

    private final static String TAG = WiFiSelectActivity.class.getSimpleName();

    /**
     * Holds "WIFI_ADD_REASON", "WIFI_UPDATE_REASON" or "QUICK_CONNECT"; onCreate finishes the
     * activity on any other value, so later code assumes one of these three.
     */
    private String intentReason;
    /**
     * Required for the add and update modes; stays null in quick connect.
     */
    private String deviceUdid;
    /**
     * Taken from the extras if present, otherwise generated in onStart, and passed on to whichever
     * screen handles the connection.
     */
    private String attemptId;
    private WifiManager wifiManager;

    private Dialog errorDialog;
    private TextInputEditText ssidInput;
    private TextInputEditText passwordInput;
    private TextInputLayout passwordLayout;
    private ProgressBar scanProgressBar;
    private ImageView changeWifiImage;

    private CountDownTimer wifiCheckTimer;
    /**
     * Set by the timer's onFinish to the current SSID without quotes; cleared to "" when the user
     * chooses to change network.
     */
    private String connectedSsid;

    /**
     * Returns true when it has just shown a prompt, so callers stop and wait for the user;
     * fine-location permission is checked before the system location setting.
     */
    private boolean requestPermissionsIfNeeded() {
        if (!hasFineLocationPermission()) {
            requestLocationPermission();
            return true;
        } else if (!isLocationEnabled()) {
            showLocationPermissionDialog();
            return true;
        }
        return false;
    }

    /**
     * Listener for the error dialog's only button; it opens the system Wi-Fi settings before
     * dismissing, so closing the dialog always leads to the screen where Wi-Fi can be turned on.
     */
    private void dismissErrorDialog(View view) {
        if (errorDialog != null && errorDialog.isShowing()) {
            Navigator.openWiFiSettings(this);
            errorDialog.dismiss();
        }
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Empties the SSID and sends the user to system settings; on return, onResume restarts the
     * timer, which refills the field from the network then connected.
     */
    private void clearSsidField(View view) {
        ssidInput.setText(null);
        connectedSsid = "";
        Navigator.openWiFiSettings(this);
    }

    /**
     * Checks run in order: SSID, password, location permission, Wi-Fi on; the first failure shows
     * its error and stops, so later checks never run.
     */
    private void onConnectClicked(View view) {
        if (ssidInput.getText() == null) {
            ssidInput.setError(getText(R.string.wfs_input_ssid_err));
            return;
        }

        String ssid = ssidInput.getText().toString();
        if (ssid.isEmpty()) {
            ssidInput.requestFocus();
            ssidInput.setError(getText(R.string.wfs_input_ssid_err));
            return;
        }

        if (passwordInput.getText() == null) {
            passwordLayout.setError(getText(R.string.wfs_input_password_err));
            return;
        }

        // Only the password is trimmed: "  secret " is sent as "secret", while the SSID is sent
        // exactly as typed.
        String wifiPass = passwordInput.getText().toString().trim();
        if (wifiPass.isEmpty()) {
            passwordInput.requestFocus();
            passwordLayout.setError(getText(R.string.wfs_input_password_err));
            return;
        }
        // Clears an earlier password error only after a non-empty password is found.
        passwordLayout.setError(null);

        if (requestPermissionsIfNeeded()) {
            return;
        }

        if (!wifiManager.isWifiEnabled()) {
            showWifiErrorDialog("Enabled Wifi", getString(R.string.app_err_wifi_disabled));
            return;
        }

        // Add and update both go to the connect-to-internet screen with the device UDID; only
        // quick connect goes without it.
        if (intentReason.equals("QUICK_CONNECT")) {
            Navigator.openQuickConnect(this, ssid, wifiPass, attemptId);
        } else {
            Navigator.openConnectToInternet(this, deviceUdid, ssid, wifiPass, attemptId);
        }
        // Finishing removes this screen, so Back from the next screen does not return here.
        finish();
    }

    /**
     * The button is shown only in add mode. On Android 10 and above it opens the direct dashboard
     * without any location check; older versions must pass the permission check first and then
     * open the skip-connect screen.
     */
    private void onWifiDirectClicked(View view) {

        if (!wifiManager.isWifiEnabled()) {
            showWifiErrorDialog("Enabled Wifi", getString(R.string.app_err_wifi_disabled));
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Navigator.openThingDashboardDirect(this, deviceUdid);
            finish();
            return;
        }

        if (requestPermissionsIfNeeded()) {
            return;
        }

        Navigator.openSkipConnect(this, deviceUdid);
        finish();
    }

    /**
     * Dismisses any dialog already showing, so at most one error dialog is on screen.
     */
    public void showWifiErrorDialog(String title, String message) {
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        errorDialog = new Dialog(this);
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorDialog.setContentView(R.layout.error_custom_dialog);

        Window window = errorDialog.getWindow();
        // Without a window the dialog is built but never shown.
        if (window == null) return;

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        Button dialogButton = errorDialog.findViewById(R.id.error_custom_dialog_ok_button);
        final TextView titleView = errorDialog.findViewById(R.id.error_custom_dialog_title);
        final TextView msgView = errorDialog.findViewById(R.id.error_custom_dialog_subtitle);

        titleView.setText(title);
        msgView.setText(message);

        // Back and outside taps cannot close it; only the button, or onPause or onStop, dismisses
        // it.
        errorDialog.setCancelable(false);
        dialogButton.setOnClickListener(this::dismissErrorDialog);
        errorDialog.show();
    }

    /**
     * Does not call super: quick connect returns to add-device, add mode returns to the user
     * dashboard, update mode simply finishes, and a missing reason ignores Back.
     */
    @Override
    public void onBackPressed() {
        if (intentReason == null || intentReason.isEmpty()) {
            return;
        }

        if (intentReason.equals("QUICK_CONNECT")) {
            Navigator.openAddDevice(this);
        } else if (intentReason.equals("WIFI_ADD_REASON")) {
            Navigator.openUserDashboard(this);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each invalid-extras case shows the same toast and finishes before any layout is set.
        Bundle args = getIntent().getExtras();
        if (args == null) {
            Log.e(TAG, "Bundle is missing");
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            finish();
            return;
        }

        intentReason = args.getString("intent_reason");
        if (intentReason == null || intentReason.isEmpty()) {
            Log.e(TAG, "Intent reason is missing");
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            finish();
            return;
        }

        // A null default leaves attemptId unset, so onStart generates one.
        attemptId = args.getString("attemptId", null);

        switch (intentReason) {
            case "WIFI_ADD_REASON":
            case "WIFI_UPDATE_REASON":
                deviceUdid = args.getString("udid");
                if (deviceUdid == null) {
                    Logger.error("UDID argument is null");
                    showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
                    finish();
                    return;
                }
                break;
            case "QUICK_CONNECT":
                break;
            default:
                Log.e(TAG, "Invalid intent reason");
                showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
                finish();
                return;
        }

        setContentView(R.layout.activity_wifi_select);

        ssidInput = findViewById(R.id.activity_wifi_select_InputWifiSsid);
        changeWifiImage = findViewById(R.id.activity_wifi_select_changeWifi_imageView);
        scanProgressBar = findViewById(R.id.activity_wifi_select_scanWifi_progressBar);
        passwordInput = findViewById(R.id.activity_wifi_select_inputWifiPassword_editText);
        passwordLayout = findViewById(R.id.activity_wifi_select_inputLayoutWifiPassword);

        ImageView backIv = findViewById(R.id.activity_wifi_select_back);
        backIv.setOnClickListener(this::onBackClicked);

        // Taken from the application context so the manager does not hold on to this activity.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Polls every 500 ms for up to 30 s until the device is connected to a Wi-Fi network with a valid IP
        wifiCheckTimer = new CountDownTimer(30000, 500) {

            @Override
            public void onTick(long millisUntilFinished) {
                // With Wi-Fi off, the tick waits; if it stays off for 30 s, onFinish runs and
                // reads whatever connection info exists.
                if (!wifiManager.isWifiEnabled()) {
                    return;
                }

                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                SupplicantState state = connectionInfo.getSupplicantState();

                // Ticks before association and authentication complete are ignored, so the timer
                // keeps polling.
                if (state == SupplicantState.COMPLETED) {
                    DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                    if (dhcpInfo == null) {
                        return;
                    }

                    // The DHCP address is an int and is turned into bytes for InetAddress.
                    byte[] ipBytes = WifiHelper.intToBytes(dhcpInfo.ipAddress);
                    String ipHost;
                    try {
                        InetAddress ipAddress = InetAddress.getByAddress(ipBytes);
                        ipHost = ipAddress.toString();
                    } catch (UnknownHostException e) {
                        return;
                    }

                    InetAddress serverAddress;
                    byte[] serverBytes = WifiHelper.intToBytes(dhcpInfo.serverAddress);
                    try {
                        serverAddress = InetAddress.getByAddress(serverBytes);
                        String serverHost = serverAddress.getHostAddress();
                        if (serverHost.length() == 0) {
                            return;
                        }

                        if (ipHost.length() == 0 || ipHost.equals("/0.0.0.0")) {
                            return;
                        }
                    } catch (UnknownHostException e) {
                        Log.e(TAG, e.getMessage());
                    }

                    // cancel() stops further ticks but does not call onFinish, so it is called
                    // directly to fill the fields right away instead of waiting out the 30 s.
                    this.cancel();
                    this.onFinish();
                }
            }

            // Runs after a detected connection or when the 30 s run out; either way the spinner is
            // swapped for the change-network icon before the SSID is read.
            @Override
            public void onFinish() {
                changeWifiImage.setVisibility(View.VISIBLE);
                scanProgressBar.setVisibility(View.INVISIBLE);

                connectedSsid = wifiManager.getConnectionInfo().getSSID();
                // No SSID or the unknown-SSID placeholder leaves both fields untouched.
                if (connectedSsid == null || WifiManager.UNKNOWN_SSID.equals(connectedSsid)) {
                    return;
                }

                // The SSID is reported wrapped in double quotes for UTF-8 names: "\"Home\""
                // becomes "Home"; names without quotes pass through unchanged.
                connectedSsid = connectedSsid.replaceAll("^\"|\"$", "");
                ssidInput.setText(connectedSsid);

                // Cleared first so a password typed for an earlier network is not kept for this
                // one.
                passwordInput.setText(null);

                try {
                    // Looks up a saved password for this SSID; a blank or missing entry leaves the
                    // field empty, and runtime exceptions are only logged.
                    String pass = AppStore.getWifiEntry(WiFiSelectActivity.this, connectedSsid);
                    if (pass == null || pass.trim().isEmpty()) {
                        return;
                    }

                    passwordInput.setText(pass);
                    passwordInput.clearFocus();
                } catch (RuntimeException e) {
                    Log.d(TAG, e.toString());
                }
            }
        };

        changeWifiImage.setOnClickListener(this::clearSsidField);

        Button connectBtn = findViewById(R.id.activity_wifi_select_connect_button);
        connectBtn.setOnClickListener(this::onConnectClicked);

        Button wifiDirectBtn = findViewById(R.id.activity_wifi_select_wifiDirect_button);
        TextView skipTv = findViewById(R.id.activity_wifi_select_skip_textView);
        TextView titleTv = findViewById(R.id.fragment_add_device_title);
        TextView subTitleTv = findViewById(R.id.activity_wifi_select_greeting_textView);
        ImageView wifiMainIcon = findViewById(R.id.activity_wifi_select_wifi_imageView);
        TextView hintTv = findViewById(R.id.activity_wifi_select_hint_textView);
        LinearLayout modeSwitchCont = findViewById(R.id.activity_add_device_mode_switch_ll);
        modeSwitchCont.setVisibility(View.GONE);

        // In quick connect deviceUdid is null and the result goes unused; only add and update need
        // a device record.
        Device thing = AppStore.getThingById(this, deviceUdid);
        if ((intentReason.equals("WIFI_ADD_REASON") ||
             intentReason.equals("WIFI_UPDATE_REASON"))
             && thing == null) {
            Logger.error("Thing is null for UDID = %s", deviceUdid);
            FirebaseCrashlytics.getInstance().log("Thing is null for udid = " + deviceUdid + " in class = " + TAG);
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            finish();
            return;
        }

        switch (intentReason) {
            case "WIFI_ADD_REASON":
                titleTv.setText(getString(R.string.activity_ws_add_wifi));
                subTitleTv.setText(thing.getDisplayName());
                // getIdentifier returns 0 when no drawable has the device's icon name, and then
                // the default Wi-Fi icon is used.
                int addResId = getResources().getIdentifier(thing.getIconName(), "drawable",
                        getApplicationContext().getPackageName());
                if (addResId != 0) {
                    wifiMainIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), addResId));
                } else {
                    wifiMainIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_wifi_black_48));
                }

                wifiDirectBtn.setVisibility(View.VISIBLE);
                skipTv.setVisibility(View.VISIBLE);
                break;

            case "WIFI_UPDATE_REASON":
                titleTv.setText(getString(R.string.activity_ws_update_wifi));
                subTitleTv.setText(thing.getDisplayName());
                int updateResId = getResources().getIdentifier(thing.getIconName(), "drawable",
                        getApplicationContext().getPackageName());
                if (updateResId != 0) {
                    wifiMainIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), updateResId));
                } else {
                    wifiMainIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.round_wifi_black_48));
                }

                // In update mode the Wi-Fi Direct and skip options are hidden but keep their space
                // in the layout.
                wifiDirectBtn.setVisibility(View.INVISIBLE);
                skipTv.setVisibility(View.INVISIBLE);
                break;

            case "QUICK_CONNECT":
                titleTv.setText(getString(R.string.activity_add_device_title_tv));
                wifiMainIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_connect_to_internet));
                subTitleTv.setText("Quick Connect");
                hintTv.setText("Select a 2.4 GHz Wi-Fi Network\nand enter password");
                wifiDirectBtn.setVisibility(View.INVISIBLE);
                skipTv.setVisibility(View.INVISIBLE);
                break;
            // Cannot be reached, since the earlier switch already finished the activity for any
            // other reason.
            default:
                return;
        }

        // Attached in every mode, though the button is visible only in add mode.
        wifiDirectBtn.setOnClickListener(this::onWifiDirectClicked);
    }

    /**
     * Stops polling while the screen is hidden; onResume starts a full new 30 s run.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (wifiCheckTimer != null) {
            wifiCheckTimer.cancel();
        }

        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Shows the spinner and hides the change icon until the timer's onFinish swaps them back.
        changeWifiImage.setVisibility(View.GONE);
        scanProgressBar.setVisibility(View.VISIBLE);

        // With Wi-Fi off the timer is not started, so the spinner stays until the screen is
        // resumed with Wi-Fi on.
        if (!wifiManager.isWifiEnabled()) {
            showWifiErrorDialog("Enabled Wifi", getString(R.string.app_err_wifi_disabled));
            return;
        }

        if (wifiCheckTimer != null) {
            wifiCheckTimer.start();
        }

        // Clears any password left from before the pause; onFinish may fill a saved one shortly
        // after.
        passwordInput.setText(null);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (attemptId == null) {
            // Generated only when still null, so one attemptId covers every restart of this
            // activity: a SHA-1 of getInstance() joined with the current time by ":".
            attemptId = AesCipher.sha1(getInstance() + ":" + IACEApp.getInstance().getCurrentTimeMillis());
        }

        // Runs on every start, so the permission or location prompt reappears each time the screen
        // comes back while either is missing.
        requestPermissionsIfNeeded();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The dialog is also dismissed in onPause; this covers a stop that follows a dialog shown
        // after the last pause.
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }
}
