/*
 * Joins the phone to a device's own Wi-Fi network and shows progress through three steps: connect,
 * configure and check. startConnection loads the Device from AppStore and closes the screen when
 * Wi-Fi is off or a VPN is up. On Android Q and later it asks ConnectivityManager for the network
 * and learns the result through a NetworkCallback. Older versions replace saved configurations,
 * enable a new one and let WifiConnectionHandler poll the supplicant state every 500 ms. Both
 * paths end in onConnectionSucceeded or onConnectionFailed, and the callback's process binding is
 * shared through processBound. Subclasses then call the step and teardown methods.
 */
package app.device;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.Device;
import com.galvoza.bratelor.R;

import app.iot.AesCipher;
import app.iot.WifiHelper;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONException;

import logging.Logger;

public abstract class ConnectConfigureActivity extends SessionActivity
{
    /**
     * Put into the Crashlytics log line written when the device record is missing.
     */
    protected static final String logTag = "m";

    private TextView progressTextView;
    private TextView checkTimerTextView;
    private TextView deviceNameTextView;
    private TextView titleTextView;
    private ImageView connectStep1Icon;
    private ImageView configureStep2Icon;
    private ImageView checkStep3Icon;
    private ProgressBar connectStep1Progress;
    private ProgressBar configureStep2Progress;
    private ProgressBar checkStep3Progress;
    private ConstraintLayout stepsLayout;
    /**
     * Obtained from the application context in onCreate; used for the VPN check, the Q+ network
     * request, callback registration and process binding.
     */
    private ConnectivityManager connectivityManager2;
    private WifiManager wifiManager;
    /**
     * Id from WifiManager.addNetwork on the pre-Q path, -1 when adding failed; also used by
     * removeSavedNetwork and by the handler's enableNetwork.
     */
    private int networkId;

    /**
     * Set from the DHCP server address once a connection is confirmed, by the network callback on
     * Q+ or by the polling handler before Q.
     */
    private String deviceIp;

    private NetworkRequest networkRequest;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * True while bindProcessToNetwork routes this process's traffic through the device network;
     * the pre-Q handler waits for it before reading DHCP info, and unbindFromNetwork clears it.
     */
    private boolean processBound = false;

    private Device device;
    /**
     * Created lazily in startConnection for the pre-Q path and kept across calls while networkId
     * is unchanged.
     */
    private WifiConnectionHandler connectionHandler;
    private String thingId;
    /**
     * Recomputed in each onStart and passed with every analytics call made in this class.
     */
    public String deviceAuthKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_configure);
        this.progressTextView = findViewById(R.id.activity_connect_configure_progress_textview);
        this.checkTimerTextView = findViewById(R.id.activity_connect_configure_check_timer_tv);
        this.connectStep1Icon = findViewById(R.id.activity_connect_configure_connect_step_1_check);
        this.configureStep2Icon = findViewById(R.id.activity_connect_configure_configure_step_2_check);
        this.checkStep3Icon = findViewById(R.id.activity_connect_configure_check_step_3_check);
        this.connectStep1Progress = findViewById(R.id.activity_connect_configure_connect_step_1_pb);
        this.configureStep2Progress = findViewById(R.id.activity_connect_configure_configure_step_2_pb);
        this.checkStep3Progress = findViewById(R.id.activity_connect_configure_check_step_3_pb);
        this.stepsLayout = findViewById(R.id.activity_connect_configure_Steps_layout);
        this.deviceNameTextView = findViewById(R.id.connect_and_configure_device_name_textView);
        this.titleTextView = findViewById(R.id.fragment_cnc_title);

        this.connectivityManager2 = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        this.wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Puts the indicators in their start state before any connection attempt.
        resetStepIndicators();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Hashes the value from getInstance, which SessionActivity.onCreate set, with the app's
        // current time, so each start makes a new key; a null user id becomes the text "null"
        // inside the hashed string.
        this.deviceAuthKey = AesCipher.sha1(getInstance() + ":" + IACEApp.getInstance().getCurrentTimeMillis());
    }

    public WifiManager getWifiManager()
    {
        return wifiManager;
    }

    public boolean isProcessBound() { return processBound; }

    public Device getThing()
    {
        return device;
    }

    public void setTitleText(String titleText) {
        titleTextView.setText(titleText);
    }

    /**
     * Both step methods touch views directly, so unlike onConnectionSucceeded they must run on the
     * UI thread, configure before check.
     */
    public void showConfigureStep()
    {
        markConfigureStepDone();
    }

    public void showCheckStep()
    {
        markCheckStepDone();
    }

    /**
     * May be called from a ConnectivityManager callback thread, so the view update is posted with
     * runOnUiThread while logging and analytics run on the caller's thread.
     */
    protected void onConnectionSucceeded()
    {
        Logger.debug("Connection to device is successful");
        runOnUiThread(this::markConnectStepDone);
        IACEApp.getInstance().getAnalyticsLogger().logPhoneThingConnSuccess(thingId, getHomeId(), deviceAuthKey);
    }

    protected void onConnectionFailed()
    {
        Logger.error("Connection to device cannot be established");
        // Failure puts every indicator back to the start state instead of marking a failed step.
        runOnUiThread(this::resetStepIndicators);
        IACEApp.getInstance().getAnalyticsLogger().logPhoneThingConnFailed(thingId, getHomeId(), deviceAuthKey);
    }

    public void removeSavedNetwork()
    {
        try
        {
            // When removal succeeds the stored id is dropped; when it fails the id is stored so a
            // later pre-Q startConnection reads it back and tries removing it again.
            if (wifiManager.removeNetwork(networkId))
            {
                AppStore.removeNetworkInfo(this, thingId);
            }
            else
            {
                AppStore.setNetworkInfo(this, thingId, networkId);
            }
        }
        catch (RuntimeException e)
        {
            // Errors from WifiManager or AppStore are logged and not rethrown, so callers in the
            // middle of teardown can go on.
            Logger.error(e.toString());
        }
    }

    private void onWifiErrorButtonClicked(View.OnClickListener onButtonClickListener, Dialog dialog, View view)
    {
        // The caller's listener runs first, then the dialog is dismissed and the activity
        // finished, so the button always ends this screen.
        onButtonClickListener.onClick(view);
        dialog.dismiss();
        finish();
    }

    protected String getErrorTitle(String errorCode)
    {
        String title = "";

        // Java throws NullPointerException when switching on a null String, so errorCode must be
        // non-null; codes other than the three listed give an empty title.
        switch(errorCode)
        {
            case "E001":
            case "E002":
                title = getString(R.string.unable_to_connect);
                break;
            case "E005":
                title = getString(R.string.unable_to_configure);
                break;
        }

        return title;
    }

    protected String getErrorReasons(String errorCode)
    {
        String reasons = "";
        // Builds a header line followed by one reason per line: two reasons for E001, three for
        // E002, seven for E005; E001 gives header, newline, first reason, newline, second reason.
        // Other codes give an empty string.
        switch(errorCode)
        {
            case "E001":
            {
                String possibleReasonStr = getString(R.string.activity_connect_and_configure_possible_reasons);
                String reason = getString(R.string.activity_connect_and_configure_error1_1);
                String reason1 = getString(R.string.activity_connect_and_configure_error1_2);
                reasons = possibleReasonStr + "\n" + reason + "\n" + reason1;
                break;
            }
            case "E002":
            {
                String possibleReasonStr = getString(R.string.activity_connect_and_configure_possible_reasons);
                String reason = getString(R.string.activity_connect_and_configure_error2_1);
                String reason1 = getString(R.string.activity_connect_and_configure_error2_2);
                String reason2 = getString(R.string.activity_connect_and_configure_error2_3);
                reasons = possibleReasonStr + "\n" + reason + "\n" + reason1 + "\n" + reason2;
                break;
            }
            case "E005":
            {
                String possibleReasonStr = getString(R.string.activity_connect_and_configure_possible_reasons);
                String reason = getString(R.string.activity_connect_and_configure_error3_1);
                String reason1 = getString(R.string.activity_connect_and_configure_error3_2);
                String reason2 = getString(R.string.activity_connect_and_configure_error3_3);
                String reason3 = getString(R.string.activity_connect_and_configure_error3_4);
                String reason4 = getString(R.string.activity_connect_and_configure_error3_5);
                String reason5 = getString(R.string.activity_connect_and_configure_error3_6);
                String reason6 = getString(R.string.activity_connect_and_configure_error3_7);
                reasons = possibleReasonStr + "\n" + reason + "\n" + reason1 + "\n" + reason2 + "\n" + reason3 + "\n" + reason4 + "\n" + reason5 + "\n" + reason6;
                break;
            }
        }
        return reasons;
    }

    protected void showWifiErrorDialog(String failureCode, View.OnClickListener onButtonClickListener)
    {
        if(isFinishing() || isDestroyed()) return;

        // Kept local rather than in errorDialog, so BaseActivity.onStop does not dismiss it; since
        // it is cancelable, cancelling it closes only the dialog without running the listener or
        // finishing the activity.
        Dialog wifiErrorDialog;
        wifiErrorDialog = new Dialog(this);
        wifiErrorDialog.setContentView(R.layout.dialog_wifi_error);

        TextView title = wifiErrorDialog.findViewById(R.id.dialog_wifi_error_title);
        TextView subtitle = wifiErrorDialog.findViewById(R.id.dialog_wifi_error_subtitle);
        Button okButton = wifiErrorDialog.findViewById(R.id.dialog_wifi_error_button);

        title.setText(getErrorTitle(failureCode));
        subtitle.setText(getErrorReasons(failureCode));
        okButton.setOnClickListener(view -> onWifiErrorButtonClicked(onButtonClickListener, wifiErrorDialog, view));

        Window dialogWindow = wifiErrorDialog.getWindow();
        if(null != dialogWindow)
        {
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        wifiErrorDialog.setCancelable(true);
        wifiErrorDialog.show();
    }

    public void cancelConnectionCheck()
    {
        // Stops polling but keeps the handler, so a later startConnection with the same networkId
        // reuses it along with its remaining retry budget.
        if(null != connectionHandler)
        {
            connectionHandler.stopPolling();
        }
    }

    public void unbindFromNetwork()
    {
        // Each step is guarded, so a second call does nothing; bindProcessToNetwork(null) returns
        // the process to default routing.
        if(isProcessBound())
        {
            Logger.debug("Unbinding process");
            this.connectivityManager2.bindProcessToNetwork(null);
            processBound = false;
        }
        if(null != networkCallback)
        {
            this.connectivityManager2.unregisterNetworkCallback(networkCallback);
            // Cleared so the next startConnection registers a fresh callback.
            networkCallback = null;
        }
    }

    public void setProgressText(int stringResourceId)
    {
        progressTextView.setText(stringResourceId);
    }

    public int getNetworkId() {
        return this.networkId;
    }

    public TextView getCheckTimerView() {
        return this.checkTimerTextView;
    }

    @Override
    public void onBackPressed()
    {
        // Do not allow back button pressed
    }

    /**
     * A true ignoreSteps shows the step layout and false hides it. Returns false whenever the
     * attempt cannot start; on Q+ true only means the request was placed, and the outcome arrives
     * later through the callback.
     */
    public boolean startConnection(String thingId, boolean ignoreSteps)
    {
        this.thingId = thingId;
        if (ignoreSteps) {
            stepsLayout.setVisibility(View.VISIBLE);
        } else {
            stepsLayout.setVisibility(View.INVISIBLE);
        }
        List<WifiConfiguration> wifiConfigs;
        // A missing record ends the activity before any Wi-Fi state is touched.
        Device thing = AppStore.getThingById(this, thingId);
        this.device = thing;
        if (thing == null) {
            Logger.error("Data corruption");
            FirebaseCrashlytics.getInstance().log("Thing is null in class = " + logTag);
            finish();
            return false;
        }
        else
        {
            this.deviceNameTextView.setText(this.device.getName());
        }

        // Neither path can join the device network with Wi-Fi off, so the activity closes with a
        // toast.
        if(!wifiManager.isWifiEnabled()){
            showToast(R.string.app_err_wifi_disabled, Toast.LENGTH_LONG);
            finish();
            return false;
        }

        // Check if VPN is on.
        Network[] networks = connectivityManager2.getAllNetworks();
        // Every network the system knows is checked, not only the active one; any with VPN
        // transport stops the flow.
        for (Network network: networks) {
            NetworkCapabilities networkCapabilities = connectivityManager2.getNetworkCapabilities(network);
            if (null != networkCapabilities &&
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                showToast("Please disable VPN to proceed", Toast.LENGTH_LONG);
                finish();
                return false;
            }
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The request and callback are built once and reused; while a callback is registered,
            // a repeat call does not request the network again and just returns true.
            if (null == this.networkRequest) {
                this.networkRequest = WifiHelper.buildSecureRequest(
                        device.getSsid(), null, device.getPassword(), device.isHiddenNetwork());
            }

            if(null == this.networkCallback) {
                this.networkCallback = createNetworkCallback();
                // requestNetwork hands the connection attempt to the system; onAvailable, onLost
                // or onUnavailable then report the result.
                connectivityManager2.requestNetwork(this.networkRequest, networkCallback);
            }

            return true;
        }

        try
        {
            // Id of a configuration left by an earlier attempt and stored by removeSavedNetwork;
            // -1 means none is stored.
            networkId = AppStore.getNetworkInfo(this, thingId);
        }
        catch (RuntimeException e)
        {
            Logger.warn(e.toString());
        }

        if(networkId != -1)
        {
            // The removal result is ignored here; the stored id is dropped either way.
            wifiManager.removeNetwork(networkId);

            try
            {
                AppStore.removeNetworkInfo(this, thingId);
            }
            catch (RuntimeException e)
            {
                Logger.warn(e.toString());
            }
        }

        wifiConfigs = null;
        try
        {
            // Can throw SecurityException; wifiConfigs then stays null and the sweep below is
            // skipped.
            wifiConfigs = wifiManager.getConfiguredNetworks();
        }
        catch (SecurityException e)
        {
            Logger.warn(e.toString());
        }

        if(null != wifiConfigs && wifiConfigs.size() > 0)
        {
            for(WifiConfiguration wc : wifiConfigs)
            {
                String thingNetworkSsid = wc.SSID;
                // Matches saved networks whose SSID ends with a dash and the thing id, e.g.
                // thingId "42" matches an SSID ending "-42"; a failed removal returns false before
                // a duplicate is added.
                String endToFind = "-" + thingId;
                if(thingNetworkSsid.endsWith(endToFind))
                {
                    Logger.debug("Found network for = " + thingId + " / Network ID = " + wc.networkId);
                    if(!wifiManager.removeNetwork(wc.networkId))
                    {
                        return false;
                    }
                }
            }
        }
        final String ssidWithPrefix = this.device.getSsid();
        final WifiConfiguration wifiConfig = WifiHelper.buildWifiConfig(ssidWithPrefix, this.device.getPassword(), "WPA", this.device.isHiddenNetwork());
        // WifiManager.addNetwork returns -1 on failure, which ends the attempt and is reported to
        // analytics.
        networkId = wifiManager.addNetwork(wifiConfig);
        if (networkId == -1) {
            Logger.error("Unable to save wifi configuration for: %s", this.device.getSsid());
            IACEApp.getInstance().getAnalyticsLogger().logThingWifiNetworkSaveFailed(this.device.getThingId(), getHomeId(), this.deviceAuthKey);
            return false;
        }

        // The handler is reused while the network id stays the same; a new id gets a new handler.
        if(null != this.connectionHandler && this.connectionHandler.networkId != networkId)
        {
            this.connectionHandler.stopPolling();
            this.connectionHandler = null;
        }
        if(null == this.connectionHandler)
        {
            this.connectionHandler = new WifiConnectionHandler(this, thingId, networkId);
        }

        // Drops the current connection before the device network is enabled.
        wifiManager.disconnect();

        // tryEnableNetwork stops any running poll before enabling; on success restartPolling
        // resets elapsedTicks, so the timeout counts from this call.
        boolean success = connectionHandler.tryEnableNetwork();
        if(success)
        {
            if (null == this.networkCallback) {
                this.networkCallback = createNetworkCallback();
                // Pre-Q uses registerNetworkCallback, which only listens and does not request the
                // network; enableNetwork drives the connection and the callback supplies the
                // process binding.
                connectivityManager2.registerNetworkCallback(createNetworkRequest(), networkCallback);
            }
            connectionHandler.restartPolling();
        }

        return success;
    }

    private NetworkRequest createNetworkRequest() {
        // Matches trusted Wi-Fi networks without requiring internet access and with the
        // captive-portal capability removed, so a device network that has no internet still
        // matches.
        return new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
                .build();
    }

    private ConnectivityManager.NetworkCallback createNetworkCallback() {
        return new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // The filter can match any Wi-Fi network, so the current SSID must contain thingId
                // before binding; other networks are ignored.
                if (wifiInfo.getSSID().contains(thingId)) {
                    super.onAvailable(network);
                    // Routes this process's sockets through the device network; the pre-Q handler
                    // checks processBound before it accepts an IP address.
                    processBound = connectivityManager2.bindProcessToNetwork(network);
                    // The DHCP server address is taken as the device address; if the conversion
                    // throws, WifiHelper.DEVICE_AP stays as the fallback.
                    final byte[] rawIpAddress = WifiHelper.intToBytes(wifiManager.getDhcpInfo().serverAddress);
                    String ip = WifiHelper.DEVICE_AP;
                    try {
                        ip = WifiHelper.deviceAddress(InetAddress.getByAddress(rawIpAddress).getHostAddress());
                    } catch (UnknownHostException e) {
                        Logger.exception(e);
                    }
                    // Before Q the polling handler reports success after its own DHCP checks, so
                    // there this callback only binds the process.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        setDeviceIp(ip);
                        onConnectionSucceeded();
                    }
                }
            }
            @Override
            public void onLost(Network network) {
                Logger.warn("Network Lost");
                // Before Q a lost network is not reported here; the handler's retry or timeout
                // logic decides failure.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    onConnectionFailed();
                }
                super.onLost(network);
            }
            @Override
            public void onUnavailable() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    onConnectionFailed();
                }
                super.onUnavailable();
            }
        };
    }

    /**
     * Start state: step one's spinner shown and its check hidden; steps two and three show
     * disabled check icons with their spinners hidden.
     */
    void resetStepIndicators() {
        connectStep1Icon.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_process_check_disabled, null));
        configureStep2Icon.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_process_check_disabled, null));
        checkStep3Icon.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.ic_process_check_disabled, null));
        connectStep1Icon.setVisibility(View.INVISIBLE);
        configureStep2Icon.setVisibility(View.VISIBLE);
        checkStep3Icon.setVisibility(View.VISIBLE);
        connectStep1Progress.setVisibility(View.VISIBLE);
        configureStep2Progress.setVisibility(View.INVISIBLE);
        checkStep3Progress.setVisibility(View.INVISIBLE);
    }

    /**
     * Steps advance in order: each mark method shows the finished step's primary check and starts
     * the next step's spinner.
     */
    void markConnectStepDone() {
        connectStep1Progress.setVisibility(View.INVISIBLE);
        connectStep1Icon.setVisibility(View.VISIBLE);
        connectStep1Icon.setImageDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(this, R.drawable.ic_process_check_primary));
        configureStep2Icon.setVisibility(View.INVISIBLE);
        configureStep2Progress.setVisibility(View.VISIBLE);
    }

    void markConfigureStepDone() {
        configureStep2Icon.setVisibility(View.VISIBLE);
        configureStep2Icon.setImageDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(this, R.drawable.ic_process_check_primary));
        configureStep2Progress.setVisibility(View.INVISIBLE);
        checkStep3Progress.setVisibility(View.VISIBLE);
        checkStep3Icon.setVisibility(View.INVISIBLE);
    }

    void markCheckStepDone() {
        checkStep3Progress.setVisibility(View.INVISIBLE);
        checkStep3Icon.setVisibility(View.VISIBLE);
        checkStep3Icon.setImageDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(this, R.drawable.ic_process_check_primary));
    }

    public String getDeviceIp() {
        return this.deviceIp;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    // Polls the Wi-Fi supplicant state until the device network is connected or the attempt times out
    private static class WifiConnectionHandler extends Handler
    {
        /**
         * pollIntervalMs 500 and maxTicks 120 give a timeout of about 60 s: the first tick runs at
         * once, tick n at (n-1) x 0.5 s, and elapsedTicks first exceeds 120 on tick 121 at 60 s.
         */
        private final int pollIntervalMs;
        private final int maxTicks;

        /**
         * Weak reference so queued messages do not keep a finished activity reachable.
         */
        private final WeakReference<ConnectConfigureActivity> activityRef;
        private boolean polling;
        private int elapsedTicks;
        /**
         * Values as set in this class: -3 after stopPolling, -2 on another network, -1
         * disconnected, 0 just enabled, 1 scanning or associating, 2 associated, authenticating or
         * completed, 3 connected with an address.
         */
        private int lastState;
        private final int networkId;
        private final String ssid;
        /**
         * Budget of re-enables triggered by DISCONNECTED; never reset, so it carries over when the
         * handler is reused.
         */
        private int retriesLeft;

        WifiConnectionHandler(ConnectConfigureActivity activity, String ssid, int networkId)
        {
            // Bound to the main looper, so handleMessage and the view updates it makes run on the
            // UI thread.
            super(Looper.getMainLooper());
            this.pollIntervalMs = 500;
            this.maxTicks = 120;

            this.retriesLeft = 3;
            this.activityRef = new WeakReference<>(activity);
            this.lastState = -3;
            this.ssid = ssid;
            this.networkId = networkId;
        }

        private boolean tryEnableNetwork()
        {
            // Once the budget is spent no further enable is attempted, polling stops and the caller
            // treats this as failure.
            if (retriesLeft <= 0)
            {
                Logger.debug("Request Connection Count finished");
                stopPolling();
                return false;
            }
            // lastState is read here because stopPolling resets it to -3.
            int previousState = lastState;
            stopPolling();
            // enableNetwork with attemptConnect true asks the system to connect to networkId; a
            // false return is sent to analytics and left to the caller.
            boolean success = activityRef.get().getWifiManager().enableNetwork(networkId, true);
            // Only re-enables from the DISCONNECTED branch spend the budget; the first enable
            // (previous -3) and re-enables from another network (-2) do not. Starting at 3, three
            // DISCONNECTED recoveries leave 0 and the fourth attempt returns false.
            if(success)
            {
                if(previousState == -1)     // previous state is DISCONNECTED
                {
                    retriesLeft--;
                }
                lastState = 0;
            }
            else
            {
                Logger.debug("Not able to enable network for connection");
                IACEApp.getInstance().getAnalyticsLogger().logThingWifiNetworkEnableFailed(ssid, activityRef.get().getHomeId(), activityRef.get().deviceAuthKey);
            }
            return success;
        }

        private void checkTimeout()
        {
            // Retries through startPolling keep the count, so all retries share one 60 s window.
            // Polling goes on after success, so unless cancelConnectionCheck is called the timeout
            // still fires later and tears the connection down.
            elapsedTicks++;
            boolean timeout = (elapsedTicks > maxTicks);
            if(timeout && polling )
            {
                Logger.error("Force disconnection from thing");
                stopPolling();
                // Teardown order: unbind and unregister, forget or store the saved config, then
                // reset the indicators and log.
                activityRef.get().unbindFromNetwork();
                activityRef.get().removeSavedNetwork();
                activityRef.get().onConnectionFailed();
                IACEApp.getInstance().getAnalyticsLogger().logThingWifiNearbyFailed(ssid, activityRef.get().getHomeId(), activityRef.get().deviceAuthKey);
            }
        }

        private synchronized void startPolling()
        {
            polling = true;

            // Clears pending messages and posts one for immediate handling; unlike restartPolling,
            // elapsedTicks is kept.
            removeCallbacksAndMessages(null);
            sendEmptyMessage(0);
        }

        private synchronized void restartPolling()
        {
            polling = true;
            elapsedTicks = 0;

            removeCallbacksAndMessages(null);
            sendEmptyMessage(0);
        }

        private synchronized void stopPolling()
        {
            polling = false;
            removeCallbacksAndMessages(null);
            lastState = -3;
        }

        @Override
        public void handleMessage(Message message)
        {
            // Messages arriving after stopPolling do nothing and post no follow-up, which ends the
            // chain.
            if(polling)
            {
                final WifiInfo wifiInfo = activityRef.get().getWifiManager().getConnectionInfo();
                final SupplicantState state = wifiInfo.getSupplicantState();
                String stateString = state.name();

                Logger.debug("SSID=" + wifiInfo.getSSID() + ", STATE=" + stateString);

                checkTimeout();

                switch (state) {
                    case DISCONNECTED: {
                        // DISCONNECTED on some other SSID is ignored; only a drop of the device
                        // network leads to a re-enable.
                        if(!wifiInfo.getSSID().contains(this.ssid))
                        {
                            break;
                        }

                        activityRef.get().setProgressText(R.string.app_device_wifi_state_disconnected);
                        // Skipped right after an enable, while lastState is 0, so the supplicant
                        // has time to leave DISCONNECTED before another attempt.
                        if (this.lastState != 0)
                        {
                            this.lastState = -1;
                            if (tryEnableNetwork())
                            {
                                startPolling();
                            }
                            else
                            {
                                // Budget spent or enable refused: the same teardown as a timeout,
                                // without the nearby-failure event.
                                activityRef.get().removeSavedNetwork();
                                activityRef.get().unbindFromNetwork();
                                activityRef.get().onConnectionFailed();
                            }
                        }
                        break;
                    }
                    case SCANNING: {
                        // SCANNING updates the text whatever SSID is reported.
                        activityRef.get().setProgressText(R.string.app_device_wifi_state_scanning);
                        this.lastState = 1;
                        break;
                    }
                    case ASSOCIATING: {
                        if(!wifiInfo.getSSID().contains(this.ssid))
                        {
                            break;
                        }
                        activityRef.get().setProgressText(R.string.app_device_wifi_state_connecting);
                        this.lastState = 1;
                        break;
                    }
                    case ASSOCIATED: {
                        if(!wifiInfo.getSSID().contains(this.ssid))
                        {
                            break;
                        }
                        activityRef.get().setProgressText(R.string.app_device_wifi_state_connecting);
                        this.lastState = 2;
                    } // fall through
                    // Also reached from ASSOCIATED, so in that tick the authenticating text
                    // replaces the connecting text.
                    case AUTHENTICATING:  {
                        if(!wifiInfo.getSSID().contains(this.ssid))
                        {
                            break;
                        }
                        activityRef.get().setProgressText(R.string.app_device_wifi_state_auth);
                        this.lastState = 2;
                        break;
                    }
                    case COMPLETED: {
                        if(!wifiInfo.getSSID().contains(this.ssid))
                        {
                            // Connected to another network: try enabling the device network again
                            this.lastState = -2;
                            activityRef.get().setProgressText(R.string.app_device_wifi_state_disconnected);
                            // This retry does not spend retriesLeft because the previous state is
                            // -2; only the timeout bounds these retries.
                            if (tryEnableNetwork())
                            {
                                startPolling();
                            }
                            else
                            {
                                activityRef.get().removeSavedNetwork();
                                activityRef.get().unbindFromNetwork();
                                activityRef.get().onConnectionFailed();
                            }
                            break;
                        }

                        // Connected to network check for process binding and then get IP Adress
                        if (this.lastState != 3)
                        {
                            this.lastState = 2;
                            activityRef.get().setProgressText(R.string.app_device_wifi_state_auth_complete);
                        }

                        // Before Q, processBound is set by the callback's onAvailable; until then
                        // COMPLETED ticks only update the text.
                        if(activityRef.get().isProcessBound())
                        {
                            final DhcpInfo dhcp = activityRef.get().getWifiManager().getDhcpInfo();

                            final byte[] rawIpAddress = WifiHelper.intToBytes(dhcp.ipAddress);
                            String ipAddress = "";
                            String myIpAddress = "";

                            try
                            {
                                ipAddress = InetAddress.getByAddress(rawIpAddress).toString();
                            }
                            catch(UnknownHostException e)
                            {}

                            // myIpAddress takes the DHCP server address, which becomes the device
                            // IP.
                            final byte[] rawServerAddress = WifiHelper.intToBytes(dhcp.serverAddress);
                            try
                            {
                                myIpAddress = InetAddress.getByAddress(rawServerAddress).getHostAddress();
                            }
                            catch(UnknownHostException e)
                            {
                                Logger.error(e.toString());
                            }

                            // A missing address ends this tick early; polling goes on and the
                            // check repeats 500 ms later.
                            if(myIpAddress == null || myIpAddress.length() == 0 || ipAddress.length() == 0 || ipAddress.equals("/0.0.0.0"))
                            {
                                break;
                            }

                            activityRef.get().setDeviceIp(myIpAddress);
                            // State 3 makes onConnectionSucceeded fire once per connection even
                            // though COMPLETED keeps being polled.
                            if (this.lastState != 3)
                            {
                                this.lastState = 3;
                                activityRef.get().setProgressText(R.string.app_device_wifi_state_connected);
                                activityRef.get().onConnectionSucceeded();
                            }
                        }

                        break;
                    }
                    default:
                        break;
                }

                // Posted after every tick, including one that stopped polling; the next message
                // then finds polling false and the chain stops.
                sendEmptyMessageDelayed(0, pollIntervalMs);
            }   // if(polling)
        }
    }
}
