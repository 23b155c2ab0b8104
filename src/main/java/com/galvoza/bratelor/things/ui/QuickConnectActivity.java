/*
 * Runs a three-step Wi-Fi quick-connect flow for new devices, using the ssid, password and
 * attemptId passed in the intent extras. A Wi-Fi scan finds the named network and its 2.4 GHz
 * BSSID. EspTouchTask then broadcasts the credentials in the background and reports each answering
 * device's BSSID and IP back on the main thread. Each new BSSID is bound on the server. Non-bridge
 * devices are sent their credentials locally, while bridges first wait for a model id and a
 * device-info answer. The shared counters in deviceIps, completedCount, pendingBridges and
 * scanFinished decide when finishWhenBridgesDone shows either the error dialog or the list of
 * configured devices.
 */
package com.galvoza.bratelor.things.ui;

import androidx.core.content.res.ResourcesCompat;
import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;

import app.device.AppStore;
import app.device.PermissionActivity;
import app.rallelor.api.IaceApi;
import app.iot.WifiHelper;
import app.navigation.Navigator;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickConnectActivity extends PermissionActivity {

    public static final String TAG = QuickConnectActivity.class.getSimpleName();
    private TextView countdownText;
    private ProgressBar step1Progress;
    private ProgressBar step2Progress;
    private ProgressBar step3Progress;
    private ImageView step1Check;
    private ImageView step2Check;
    private ImageView step3Check;
    private TextView step1Text;
    private TextView step2Text;
    private Drawable disabledCheckDrawable;
    private Drawable enabledCheckDrawable;
    private String password;
    private String ssid;
    private WifiManager wifiManager;
    private WifiScanReceiver scanReceiver;
    private Dialog configuredDialog;
    private CountDownTimer countDownTimer;
    /**
     * Stays null until a scan succeeds and the broadcast starts, and onStart treats null as "flow
     * not started yet".
     */
    private EspTouchTask espTouchTask;
    /**
     * Colon-separated BSSID taken from the scan, for example "aa:bb:cc:dd:ee:ff", which
     * getBssidBytes turns into raw bytes for EsptouchTask.
     */
    private String bssid24GHz;
    private RelativeLayout step2Layout;
    /**
     * Passed to every analytics call so events from one attempt can be grouped; onCreate sets it
     * to an empty string when the extra is absent.
     */
    private String attemptId;
    /**
     * Maps each BSSID reported by EspTouch to its IP text; its size is the number of bind answers
     * the flow waits for.
     */
    private Map<String, String> deviceIps;
    /**
     * Set false when the background broadcast starts and true in onEspTouchFinished, so the flow
     * cannot complete while more devices may still report.
     */
    private boolean scanFinished;
    /**
     * Counts bind answers from the server, successes and errors alike, and is compared with
     * deviceIps.size() to tell when every BSSID has been answered.
     */
    private int completedCount;
    /**
     * Bridges still waiting for their device-info answer; it becomes -1 once the 30 s bridge
     * timeout has fired.
     */
    private int pendingBridges;
    /**
     * Main-thread handler holding the pending 30 s bridge timeout; it is cleared on each re-check
     * and in onDestroy.
     */
    private final Handler bridgeWait = new Handler(Looper.getMainLooper());
    /**
     * Devices listed in the final dialog: non-bridges are added once bound, and bridges once their
     * device-info request returns successfully.
     */
    private List<Device> configuredDevices;

    /**
     * Holds the activity only through a WeakReference, so a destroyed activity is not kept alive
     * while the broadcast blocks; every callback returns early when the reference is cleared.
     */
    private static class EspTouchTask extends AsyncTask<byte[], IEsptouchResult, List<IEsptouchResult>> {
        private final Object lock = new Object();
        private final WeakReference<QuickConnectActivity> activityRef;

        EspTouchTask(QuickConnectActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected List<IEsptouchResult> doInBackground(byte[]... params) {
            // When the activity is already gone, returning null sends onPostExecute to its own
            // early return, since the reference is checked again there.
            QuickConnectActivity activity = activityRef.get();
            if (activity == null) {
                return null;
            }

            final IEsptouchTask espTouchTask;
            // The lock is private to this task and taken only here, around reading the activity's
            // ssid, password and BSSID and building the library task.
            synchronized (lock) {
                byte[] apSsid = activity.ssid.getBytes(StandardCharsets.UTF_8);
                byte[] apBssid = activity.getBssidBytes();
                byte[] apPassword = activity.password.getBytes(StandardCharsets.UTF_8);
                Context context = activity.getApplicationContext();
                espTouchTask = new EsptouchTask(apSsid, apBssid, apPassword, context);
                espTouchTask.setPackageBroadcast(true);
                // The listener fires on the library's thread for each device as it answers;
                // forwarding through publishProgress moves the result to onProgressUpdate on the
                // main thread, where views and deviceIps can be touched.
                espTouchTask.setEsptouchListener(result -> publishEspResult(this, result));
            }
            // Written from the background thread before the blocking call, so completion checks on
            // the main thread wait for onEspTouchFinished.
            activity.scanFinished = false;
            return espTouchTask.executeForResults(-1);
        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {
            QuickConnectActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            if (result == null) {
                activity.onEspTouchFinished();
                Log.d(QuickConnectActivity.TAG, "Esp Touch Task Failed");
                return;
            }
            // Only the first entry's cancelled and success flags decide the outcome;
            // onEspTouchFinished is called on every path, so step 2 always ends and the
            // zero-device error can show.
            IEsptouchResult firstResult = result.get(0);
            if (firstResult.isCancelled()) {
                activity.onEspTouchFinished();
                return;
            }
            if (!firstResult.isSuc()) {
                Log.d(QuickConnectActivity.TAG, "Esp Touch Task Failed");
                activity.onEspTouchFinished();
                return;
            }

            for (IEsptouchResult resultInList : result) {
                activity.addDeviceIp(resultInList.getBssid(), resultInList.getInetAddress().toString().substring(1));
            }
            activity.onEspTouchFinished();
        }

        @Override
        protected void onProgressUpdate(IEsptouchResult... values) {
            QuickConnectActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            IEsptouchResult result = values[0];
            activity.addDeviceIp(result.getBssid(), result.getInetAddress().toString().substring(1));
        }

        /**
         * Calls publishProgress from outside the task's own methods, so the library listener can
         * hand a result to onProgressUpdate.
         */
        private static void publishEspResult(EspTouchTask task, IEsptouchResult result) {
            task.publishProgress(result);
        }
    }

    /**
     * The registered flag makes register and unregister safe to call repeatedly;
     * unregisterReceiver's IllegalArgumentException is swallowed as well.
     */
    private class WifiScanReceiver extends BroadcastReceiver {
        private boolean registered;

        public void register() {
            if (registered) {
                return;
            }
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            registerReceiver(this, intentFilter);
            registered = true;
        }

        public void unregister() {
            if (registered) {
                try {
                    unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    // Ignore if receiver was not registered
                }
                registered = false;
            }
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            // Passes the current scan list with status 0; onScanResults unregisters this receiver
            // first, so only the first broadcast starts the flow.
            onScanResults(0, wifiManager.getScanResults());
        }
    }

    /**
     * Registers a connection-manager listener keyed by the device udid; when it reports a result,
     * onDeviceConfigured receives it as the model id along with the device's IP.
     */
    private void queryDeviceConfig(Device device, String ip) {
        IACEApp.getInstance().getConnectionManager().registerListeners(device.getUdid(), null, null, (thingId, res) -> onDeviceConfigured(device, ip, thingId, res));
    }

    private void configureBssid(String bssid) {
        Log.d(TAG, "Configuring BSSID = " + bssid);
        // Expects a 12-character BSSID without separators, for example "a1b2c3d4e5f6" becomes
        // "a1:b2:c3:d4:e5:f6"; a shorter string throws StringIndexOutOfBoundsException. The
        // callbacks keep the raw form so onBssidConfigured can look it up in deviceIps.
        String bssidWithColons = bssid.substring(0, 2) + ":" + bssid.substring(2, 4) + ":" + bssid.substring(4, 6) + ":" + bssid.substring(6, 8) + ":" + bssid.substring(8, 10) + ":" + bssid.substring(10);
        IaceApi.verifyAndBindThing(getInstance(), bssidWithColons, ssid, (response) -> onBssidConfigured(bssid, response), (error) -> onBssidConfigError(error));
    }

    /**
     * Replaces any dialog already showing, logs one config-sent event per device and collects the
     * udids for the add-to-room screen. The dialog cannot be cancelled, so its button is the only
     * way out.
     */
    private void showConfiguredDevicesDialog(List<Device> configuredDevices) {
        if (configuredDialog != null && configuredDialog.isShowing()) {
            configuredDialog.dismiss();
        }

        ArrayList<String> thingIds = new ArrayList<>(configuredDevices.size());
        for (Device thing : configuredDevices) {
            thingIds.add(thing.getUdid());
            IACEApp.getInstance().getAnalyticsLogger().logQcConfigSent(getHomeId(), thing.getUdid(), attemptId);
        }

        configuredDialog = new Dialog(this);
        configuredDialog.setContentView(R.layout.dialog_configured_devices);

        RecyclerView recyclerView = configuredDialog.findViewById(R.id.dialog_configured_devices_rv);

        recyclerView.setLayoutManager(new LinearLayoutManager(configuredDialog.getContext()));
        recyclerView.setAdapter(new DeviceAddAdapter(configuredDevices, this));

        Button addToRoomBtn = configuredDialog.findViewById(R.id.dialog_configured_devices_add_to_room_btn);
        addToRoomBtn.setOnClickListener((view) -> onAddToRoomClicked(thingIds, view));

        Window window = configuredDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
        configuredDialog.setCancelable(false);
        configuredDialog.show();
    }

    private void showErrorDialog(int title, int msgResId) {
        // Building a Dialog on a finishing or destroyed activity would fail when shown; bind and
        // device-info answers can arrive after the user has left.
        if (isFinishing() || isDestroyed()) {
            // activity has been destroyed, abort
            return;
        }
        if (configuredDialog != null && configuredDialog.isShowing()) {
            configuredDialog.dismiss();
        }

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_wifi_error);

        TextView tvTitle = dialog.findViewById(R.id.dialog_wifi_error_title);
        TextView tvText = dialog.findViewById(R.id.dialog_wifi_error_subtitle);
        Button btn = dialog.findViewById(R.id.dialog_wifi_error_button);
        tvTitle.setText(title);
        tvText.setText(msgResId);

        // The only way out of the error dialog: it opens the add-device screen and finishes this
        // activity.
        btn.setOnClickListener((view) -> onErrorDialogButtonClicked(dialog, view));

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Resets the thing on the server and, on success, removes it from the local store. It is used
     * when fetching device info fails.
     */
    private void resetThingOnServer(String udid) {
        // Both outcomes are only logged; a JSONException from removing the local entry is logged
        // as well, so the flow carries on either way.
        IaceApi.resetThing(getInstance(), udid, true, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    AppStore.removeThing(QuickConnectActivity.this, udid);
                } catch (JSONException e) {
                    Log.d(TAG, e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, error.toString());
            }
        });
    }

    /**
     * Splits on ':' and parses each part as base 16 before narrowing to a byte, for example "f6"
     * gives 246, stored as (byte) -10. It runs on the background thread from doInBackground.
     */
    private byte[] getBssidBytes() {
        String[] bssidStrParts = bssid24GHz.split(":");
        byte[] bssid = new byte[bssidStrParts.length];
        for (int i=0; i<bssidStrParts.length; ++i) {
            bssid[i] = (byte)Integer.parseInt(bssidStrParts[i], 16);
        }
        return bssid;
    }

    /**
     * Increments under the activity's monitor; all shown callers run on the main thread.
     */
    private synchronized void incrementCompleted() {
        completedCount++;
    }

    /**
     * An empty result is ignored and leaves the listener registered for a later report. Otherwise
     * the model id is stored, credentials are sent to the IP, device info is fetched and only then
     * is the listener removed.
     */
    private void onDeviceConfigured(Device device, String ip, String thingId, String res) {
        if(res.isEmpty()) return;
        device.setModelId(res);
        AppStore.updateThing(this, device);
        Log.d(TAG, "Sending UAT via UDP on IP = " + ip);
        IACEApp.getInstance().getConnectionManager().sendLocalCommand(ip, device.getUdid(), device.getUat(), device.getPassword());
        fetchDeviceInfo(device);
        IACEApp.getInstance().getConnectionManager().unregisterListeners(thingId);
    }

    private void onBssidConfigured(String bssid, String response) {
        // Counted before parsing, so a malformed response still counts as an answer for the
        // completion check.
        incrementCompleted();
        try {
            Log.d(TAG, "Bind response received for BSSID = " + bssid);
            JSONObject thingJson = new JSONObject(response);
            Device device = new Device(thingJson);
            String ip = deviceIps.get(bssid);
            if (ip == null) {
                Log.e(TAG, "Unable to find the device ip. This should not happen");
                return;
            }

            // The device is stored and subscribed before the bridge branch, so bridges are kept
            // locally even before their device info arrives.
            AppStore.insertThing(this, device);
            AppStore.addThingStatus(getApplicationContext(), DeviceState.create(device.getUdid()));
            IACEApp.getInstance().getConnectionManager().subscribeDevice(device.getUdid());
            if(!device.isBridge()){
                Log.d(TAG, "Sending UAT via UDP on IP = " + ip);
                IACEApp.getInstance().getConnectionManager().sendLocalCommand(ip, device.getUdid(), device.getUat(), device.getPassword());
                configuredDevices.add(device);
            }else{
                // Incremented before the listener is registered, so finishWhenBridgesDone sees
                // this bridge as outstanding. Example: two BSSIDs, one bridge; after both binds
                // and the scan end, pendingBridges is 1, so the 30 s wait starts.
                pendingBridges++;
                queryDeviceConfig(device, ip);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        // The flow completes only once every discovered BSSID has a bind answer (success or error),
        // every bridge has its device info answer and the provisioning scan has ended.
        if (completedCount == deviceIps.size() && scanFinished) {
            finishWhenBridgesDone();
        }
    }

    /**
     * A failed bind still counts as an answer, so the flow can finish; the device is simply never
     * added to configuredDevices.
     */
    private void onBssidConfigError(VolleyError bssidErr) {
        incrementCompleted();
        if (completedCount == deviceIps.size() && scanFinished) {
            finishWhenBridgesDone();
        }
    }

    /**
     * thingIds holds the udids from showConfiguredDevicesDialog; the dialog is dismissed before
     * finish() so it does not outlive the activity.
     */
    private void onAddToRoomClicked(ArrayList thingIds, View view) {
        Navigator.openAddToRoom(this, thingIds);
        configuredDialog.dismiss();
        finish();
    }

    private void onErrorDialogButtonClicked(Dialog dialog, View view) {
        Navigator.openAddDevice(this);
        dialog.dismiss();
        finish();
    }

    private void onDeviceInfoReceived(Device newDevice, String response) {
        try {
            JSONObject json = new JSONObject(response);
            Log.d(TAG, response);
            // All required keys are read before any setter runs, so a missing name, config_ver,
            // ssid or type leaves the device unchanged and not re-saved. "config" is optional and
            // becomes null when absent. The device is still added to the list below.
            String name = json.getString("name");
            String configVersion = json.getString("config_ver");
            String ssid = json.getString("ssid");
            int type = json.getInt("type");
            JSONObject config = json.optJSONObject("config");
            newDevice.setName(name);
            newDevice.setConfig(config);
            newDevice.setConfigVersion(configVersion);
            newDevice.setType(type);
            newDevice.setSsid(ssid);
            AppStore.updateThing(this, newDevice);
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }
        configuredDevices.add(newDevice);
        pendingBridges--;
        if (completedCount == deviceIps.size() && scanFinished) {
            finishWhenBridgesDone();
        }
    }

    private void onDeviceInfoError(Device newDevice, VolleyError error) {
        // The message defaults to a server error and becomes more specific by error type; a
        // ClientError uses the response body as UTF-8 text. The message is only logged, not shown.
        CharSequence errorString = getText(R.string.app_server_error);
        if (error instanceof NoConnectionError) {
            errorString = getText(R.string.app_no_internet);
        } else if (error instanceof TimeoutError) {
            errorString = getText(R.string.app_timeout_error);
        } else if (error instanceof ClientError) {
            byte[] responseData = error.networkResponse.data;
            if (responseData != null) {
                errorString = new String(responseData, StandardCharsets.UTF_8);
                Log.e(TAG, errorString.toString());
            }
        }
        Log.e(TAG, errorString.toString());
        // The thing is reset on the server and the device is left out of configuredDevices. The
        // bridge still counts as done, so the flow can complete without it.
        resetThingOnServer(newDevice.getUdid());
        pendingBridges--;
        if (completedCount == deviceIps.size() && scanFinished) {
            finishWhenBridgesDone();
        }
    }

    public QuickConnectActivity() {
        super();
    }

    /**
     * The ssid and password must be present and non-blank, or the activity shows a toast and
     * finishes; attemptId is optional. All state is set up here before onStart starts the scan.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_quick_connect);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Log.e(TAG, "Bundle is missing");
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            finish();
            return;
        }

        ssid = extras.getString("ssid");
        if ((ssid == null || ssid.trim().isEmpty())) {
            Log.e(TAG, "Bundle is missing");
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            finish();
            return;
        }
        password = extras.getString("password");
        if (password == null || password.trim().isEmpty()) {
            Log.e(TAG, "Bundle is missing");
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            finish();
            return;
        }
        attemptId = extras.getString("attemptId");
        if (attemptId == null) {
            Log.w(TAG, "Attempt ID is missing");
            attemptId = "";
        }
        disabledCheckDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_process_check_disabled, null);
        enabledCheckDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_process_check_primary, null);
        step2Layout = findViewById(R.id.activity_qc_step2_progress_rl);
        countdownText = findViewById(R.id.activity_qc_step_2_rtimer_tv);
        step1Progress = findViewById(R.id.activity_qc_step_1_pb);
        step2Progress = findViewById(R.id.activity_qc_step_2_pb);
        step3Progress = findViewById(R.id.activity_qc_step_3_pb);
        step1Check = findViewById(R.id.activity_qc_step_1_check);
        step2Check = findViewById(R.id.activity_qc_step_2_check);
        step3Check = findViewById(R.id.activity_qc_step_3_check);
        step2Text = findViewById(R.id.activity_qc_step_2_txt);
        step1Text = findViewById(R.id.activity_qc_step_1_txt);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        scanReceiver = new WifiScanReceiver();
        deviceIps = new HashMap<>();
        completedCount = 0;
        configuredDevices = new ArrayList<>();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null checks are needed because onCreate can finish before the receiver, task or timer
        // exist. cancel(true) interrupts a running broadcast, and clearing bridgeWait stops a
        // pending 30 s timeout from acting on a destroyed activity.
        if (scanReceiver != null) {
            scanReceiver.unregister();
        }
        if (espTouchTask != null &&
                (espTouchTask.getStatus() == AsyncTask.Status.RUNNING ||
                        espTouchTask.getStatus() == AsyncTask.Status.PENDING)) {
            espTouchTask.cancel(true);
        }
        if (configuredDialog != null && configuredDialog.isShowing()) {
            configuredDialog.dismiss();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        bridgeWait.removeCallbacksAndMessages(null);
        IACEApp.getInstance().getAnalyticsLogger().logQcBroadcastCompleted(getHomeId(), attemptId);
    }

    /**
     * While espTouchTask is null, each onStart resets the steps and scans again, for example after
     * returning from the background once a scan error has been shown. The started event is logged
     * on every start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (espTouchTask == null) {
            resetStepViews();
            startWifiScan();
        }
        IACEApp.getInstance().getAnalyticsLogger().logQcBroadcastStarted(getHomeId(), attemptId);
    }

    /**
     * With back disabled, the only exits are the buttons of the configured-devices dialog and the
     * error dialog.
     */
    @Override
    public void onBackPressed() {
        // Do nothing to disable back btn
    }

    private void showStep1Done() {
        step1Progress.setVisibility(View.GONE);
        step1Check.setVisibility(View.VISIBLE);
        step1Check.setImageDrawable(enabledCheckDrawable);
    }

    private void showStep1Progress() {
        step1Check.setVisibility(View.GONE);
        step1Progress.setVisibility(View.VISIBLE);
    }

    private void showStep3Done() {
        step3Progress.setVisibility(View.GONE);
        step3Check.setVisibility(View.VISIBLE);
        step3Check.setImageDrawable(enabledCheckDrawable);
    }

    private void showStep3Progress() {
        step3Check.setVisibility(View.GONE);
        step3Progress.setVisibility(View.VISIBLE);
    }

    /**
     * Assumes startCountdown has already run; onScanResults always starts the countdown before the
     * task. Both branches produce the same text, with 0 when no device answered.
     */
    private void showStep2Done() {
        step2Layout.setVisibility(View.GONE);
        countDownTimer.cancel();
        step2Check.setVisibility(View.VISIBLE);
        step2Check.setImageDrawable(enabledCheckDrawable);
        if (deviceIps.size() > 0) {
            step2Text.setText(getString(R.string.activity_qc_scanning_txt, deviceIps.size()));
        } else {
            step2Text.setText(getString(R.string.activity_qc_scanning_txt, 0));
        }
    }

    /**
     * The timer only updates the label, and its onFinish does nothing, so reaching zero does not
     * stop the broadcast. Each tick shows whole seconds rounded down, for example 44999 ms left
     * shows 44.
     */
    private void startCountdown() {
        int timeInSeconds = 45;
        step2Check.setVisibility(View.GONE);
        step2Layout.setVisibility(View.VISIBLE);
        countdownText.setText(String.valueOf(timeInSeconds));
        countDownTimer = new CountDownTimer(timeInSeconds * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                runOnUiThread(() -> updateCountdown(millisUntilFinished));
            }

            public void onFinish() {
            }

            private void updateCountdown(long millisUntilFinished) {
                QuickConnectActivity.this.countdownText.setText(String.valueOf(millisUntilFinished / 1000));
            }
        }.start();
    }

    /**
     * Ends the flow once every bridge has its device info answer too. Back is disabled here, so a
     * bridge that never reports its model id is given up on after 30 s.
     */
    private void finishWhenBridgesDone() {
        // Drops any earlier timeout so only the latest check waits; each bridge answer that
        // reaches here restarts the 30 s wait.
        bridgeWait.removeCallbacksAndMessages(null);
        if (pendingBridges == 0) {
            finishIfAllDone();
        } else if (pendingBridges > 0) {
            bridgeWait.postDelayed(() -> {
                // -1 marks the timeout as used: later device-info answers push the count further
                // below zero, and the method then neither finishes again nor reschedules.
                pendingBridges = -1;
                finishIfAllDone();
            }, 30000);
        }
    }

    /**
     * Ends the flow with the error dialog when nothing was configured. Otherwise it marks step 3
     * done, saves the Wi-Fi entry, logging any RuntimeException, and shows the configured devices.
     */
    private void finishIfAllDone() {
        if (isFinishing() || isDestroyed()) {
            // activity has been destroyed, abort
            return;
        }
        if (configuredDevices.size() == 0) {
            showErrorDialog(R.string.app_error_dialog_title, R.string.app_wifi_scan_failed);
            IACEApp.getInstance().getAnalyticsLogger().logQcConfigFailed(getHomeId(), attemptId);
            return;
        }
        showStep3Done();
        try {
            AppStore.setWifiEntry(this, ssid, password);
        } catch (RuntimeException e) {
            Log.e(TAG, e.toString());
        }
        showConfiguredDevicesDialog(configuredDevices);
    }

    /**
     * Duplicate BSSIDs return early, so a device reported both by progress and by the final list
     * is bound only once. Each new one updates the count on screen and starts its server bind
     * right away.
     */
    private void addDeviceIp(String bssid, String ip) {
        if (deviceIps.containsKey(bssid)) {
            return;
        }
        deviceIps.put(bssid, ip);
        if (deviceIps.size() > 0) {
            String text = getString(R.string.activity_qc_scanning_txt, deviceIps.size()) + " " + getString(R.string.activity_qc_scanning_wait_txt);
            step2Text.setText(text);
        }
        configureBssid(bssid);
    }

    /**
     * Reached on success, failure and cancellation alike. With no IPs the error dialog shows at
     * once. If every bind already answered, completion is checked here; otherwise the last bind
     * answer triggers it.
     */
    private void onEspTouchFinished() {
        showStep2Done();
        scanFinished = true;
        if (deviceIps.size() == 0) {
            showErrorDialog(R.string.app_error_dialog_title, R.string.app_wifi_scan_failed);
            IACEApp.getInstance().getAnalyticsLogger().logQcFailedNoDeviceResponse(getHomeId(), attemptId);
            Log.d(TAG, "No devices configured");
        } else {
            showStep3Progress();
            if (completedCount == deviceIps.size()) finishWhenBridgesDone();
        }
    }

    private void onScanResults(int status, List<ScanResult> results) {
        // Unregistered first so a second scan broadcast cannot restart the flow or start another
        // task.
        scanReceiver.unregister();

        // Find Wi-Fi network
        String bssid24GHz = null;
        String bssid5GHz = null;

        if (results == null || results.size() == 0) {
            showErrorDialog(R.string.app_error_dialog_title, R.string.app_wifi_not_nearby);
            IACEApp.getInstance().getAnalyticsLogger().logQcWifiNotNearby(getHomeId(), attemptId);
            return;
        }

        List<Integer> channels = new ArrayList<>();
        int connectedChannel = WifiHelper.channelFromFrequency(this.wifiManager.getConnectionInfo().getFrequency());
        boolean nameFound = false;
        // The SSID matches case-insensitively, and a frequency below 2500 MHz counts as 2.4 GHz;
        // with several matches per band, the last one wins. Channels collects every scan entry, of
        // any SSID, on the same channel as the current connection, and its size feeds the quality
        // text.
        for (ScanResult result : results) {
            if (result.SSID.equalsIgnoreCase(ssid)) {
                if (result.frequency < 2500) {
                    bssid24GHz = result.BSSID;
                } else {
                    bssid5GHz = result.BSSID;
                }
                nameFound = true;
            }
            int channel = WifiHelper.channelFromFrequency(result.frequency);
            Log.d(TAG, "connected channel =" + connectedChannel);
            if (channel == connectedChannel) {
                channels.add(channel);
            }
        }
        if (!nameFound) {
            showErrorDialog(R.string.app_error_dialog_title, R.string.app_wifi_not_nearby);
            IACEApp.getInstance().getAnalyticsLogger().logQcWifiNotNearby(getHomeId(), attemptId);
            return;
        }
        Log.d(TAG, "BSSID 2.4 GHz = " + bssid24GHz);
        Log.d(TAG, "BSSID 5GHz = " + bssid5GHz);
        Log.d(TAG, "wifi quality is =" + getWifiQualityText(channels));
        String wifiQualityTxt = getWifiQualityText(channels);
        step1Text.setText(wifiQualityTxt);
        IACEApp.getInstance().getAnalyticsLogger().logQcCaptureWifiDetails(getHomeId(), attemptId, getSignalLevel(), connectedChannel, channels.size(), this.wifiManager.getConnectionInfo().getRssi());

        showStep1Done();
        // A network seen only on 5 GHz stops the flow; nameFound guarantees at least one band was
        // found, so past this point bssid24GHz is set.
        if (bssid24GHz == null && bssid5GHz != null) {
            showErrorDialog(R.string.app_error_dialog_title, R.string.app_wifi_5GHz);
            IACEApp.getInstance().getAnalyticsLogger().logQcFailed5ghz(getHomeId(), attemptId);
            return;
        } else if (bssid24GHz != null && bssid5GHz != null) {
            Log.d(TAG, "Dual band, same name router");
        }

        // The local shadows the field, so it must be copied here; getBssidBytes reads the field
        // from the background task.
        this.bssid24GHz = bssid24GHz;

        startCountdown();

        espTouchTask = new EspTouchTask(this);
        // The byte array is ignored by doInBackground, which reads ssid, password and the BSSID
        // from the activity.
        espTouchTask.execute(new byte[0]);
    }

    /**
     * Shows every step as a grey check with no progress, the state each fresh scan starts from.
     */
    private void resetStepViews() {
        step1Progress.setVisibility(View.GONE);
        step2Layout.setVisibility(View.GONE);
        step3Progress.setVisibility(View.GONE);

        step1Check.setVisibility(View.VISIBLE);
        step1Check.setImageDrawable(disabledCheckDrawable);
        step2Check.setVisibility(View.VISIBLE);
        step2Check.setImageDrawable(disabledCheckDrawable);
        step3Check.setVisibility(View.VISIBLE);
        step3Check.setImageDrawable(disabledCheckDrawable);
    }

    private void startWifiScan() {
        // With Wi-Fi off, passing null results leads to the "not nearby" error.
        if (!this.wifiManager.isWifiEnabled()) {
            onScanResults(-13, null);
            return;
        }
        showStep1Progress();
        // From Android O on, cached scan results are used directly when present, without starting
        // a new scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            List<ScanResult> results = this.wifiManager.getScanResults();
            if (results != null && results.size() > 0) {
                // scan is still valid
                onScanResults(0, results);
                return;
            }
        }
        this.scanReceiver.register();
        // When startScan refuses, the code falls back to cached results on Android O and later, or
        // to null, which leads to the "not nearby" error.
        if (!this.wifiManager.startScan()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                onScanResults(-14, this.wifiManager.getScanResults());
            } else {
                onScanResults(-14, null);
            }
        }
    }

    /**
     * Maps the current connection's RSSI to a level from 0 to 4.
     */
    public int getSignalLevel() {
        int level = wifiManager.getConnectionInfo().getRssi();
        return WifiManager.calculateSignalLevel(level, 5);
    }

    /**
     * A level of 2 or less gives one dot. Otherwise the dots depend on how many networks share the
     * connected channel: 1 gives three, 2 to 3 give two and more than 3 give one; an empty list
     * gives the unknown-quality text. Example: level 3 with 2 channels gives "..".
     */
    public String getWifiQualityText(List<Integer> channels) {
        int level = this.getSignalLevel();
        if (level <= 2) {
            return getString(R.string.activity_qc_checking_wifi) + ".";
        } else {
            if (channels.size() == 1) {
                return getString(R.string.activity_qc_checking_wifi) + "...";
            } else if (channels.size() > 1 && channels.size() <= 3) {
                return getString(R.string.activity_qc_checking_wifi) + "..";
            } else if (channels.size() > 3) {
                return getString(R.string.activity_qc_checking_wifi) + ".";
            }
        }
        return getString(R.string.activity_qc_wifi_unknown_quality_text);
    }

    /**
     * Sends the udid and model id set by onDeviceConfigured. The answer goes to
     * onDeviceInfoReceived and a failure to onDeviceInfoError, and both lower pendingBridges.
     */
    public void fetchDeviceInfo(Device newDevice) {
        IaceApi.updateThingModel(getInstance(), newDevice.getUdid(), newDevice.getModelId(), (res) -> onDeviceInfoReceived(newDevice, res), (err) -> onDeviceInfoError(newDevice, err));
    }
}
