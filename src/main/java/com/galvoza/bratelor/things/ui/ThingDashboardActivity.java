/*
 * Hosts the dashboard for one device, identified by the "udid" intent extra. It builds the bottom
 * navigation from the device's type and config, and swaps dashboard fragments into a single
 * container, with currentFragment tracking which one is shown. In direct mode it binds the whole
 * process to the device's Wi-Fi and releases that binding in onStop; in cloud mode a
 * ConnectivityPoller drives a connecting dialog. While resumed, RefreshHandler fetches state every
 * 3 s. Pushed states pass through updateDeviceState, which drops any state stamped older than
 * lastTimestamp; applyState stamps outgoing commands with that value. Moving between the LED or
 * switch dashboards and their scene lists sends commands that turn scene mode on or off.
 */
package com.galvoza.bratelor.things.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ac.dashboard.AcMoreOptionsFragment;
import app.adapter.BaseDashboardFragment;
import app.adapter.ThingSettingsFragment;
import app.device.AppStore;
import app.device.DeviceBaseActivity;
import app.device.IotConnection;
import app.energy.PlugEnergyStatsFragment;
import app.iot.ConnectivityPoller;
import app.iot.WifiHelper;
import app.led.LedDashboardFragment;
import app.pelviro.PelviRoFragment;
import app.led2.LedSceneEditFragment;
import app.led2.LedScenesFragment;
import app.model.BrightnessAttribute;
import app.model.ColorFeature;
import app.model.ColorTempFeature;
import app.model.ControllerComponent;
import app.model.FeatureConfig;
import app.model.LedScene;
import app.model.SceneState;
import app.model.SwitchScene;
import app.navigation.Navigator;
import app.scenes.SceneEditFragment;
import app.schedule.ScheduleFragment;
import app.chart.ConnectionManager;
import app.switchboard.SwitchBoardFragment;
import app.scene.edit.EditSwitchScenesFragment;
import app.scene.edit.SwitchScenesFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.led.music.MusicFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

import util.TypeChecks;
import android.graphics.Color;

/**
 * The block of one-line public members at the end gives other names to loadDevice,
 * isDeviceReachable, getDeviceStatus, getDeviceState and applyState, so any of those names reaches
 * the same logic.
 */
public class ThingDashboardActivity extends DeviceBaseActivity {

    private static final String TAG = ThingDashboardActivity.class.getSimpleName();

    /**
     * Set from the "udid" extra and never null or empty once onCreate gets past its checks; used
     * for store lookups, state fetches and listener registration.
     */
    private String udid;

    /**
     * Loaded in onCreate; loadDevice re-reads it from AppStore if it is ever null.
     */
    private Device device;

    /**
     * Used only before Android Q in direct mode, taken from the "networkId" extra. A value of 0
     * means there is nothing to remove in releaseDirectNetwork.
     */
    private int networkId;

    /**
     * Taken from the "direct" extra, default false, and fixed for the life of the activity; it
     * picks the direct or cloud branch of polling, connectivity and navigation checks.
     */
    private boolean direct;

    private BottomNavigationView bottomNavigationView;

    /**
     * The fragment last committed by replaceFragment or showSettingsFragment, or registered
     * through setCurrentFragment; it receives state events and decides what back and the nav
     * dialogs do.
     */
    private BaseDashboardFragment currentFragment;

    /**
     * A single slot shared by every dialog method. Showing a new dialog overwrites the reference,
     * and onPause and onStop dismiss whatever it holds.
     */
    private Dialog activeDialog;

    /**
     * Null if onCreate returned early; otherwise created at the end of onCreate, started in
     * onResume and stopped in onPause.
     */
    private RefreshHandler refreshHandler;

    /**
     * The "target_frag" extra, "" when absent; a non-empty value sends the final back press to the
     * room dashboard instead of the user dashboard.
     */
    private String targetFragment;
    /**
     * Set only in direct mode on Android Q and later; onStop unregisters it and sets it back to
     * null.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * True until the first onResume finishes, so the SSID check runs only on later resumes.
     */
    private boolean firstResume;
    /**
     * Baseline in milliseconds for filtering incoming states; 0 means no baseline. onStart sets it
     * from the stored "ts", and applyState sets it to the send time.
     */
    private long lastTimestamp;
    /**
     * Started in onStart and stopped in onStop or onSyncStatus, in cloud mode only.
     */
    private ConnectivityPoller connectivityPoller;

    /**
     * Runs on the main looper and reposts message 0 every 3000 ms while refreshing. It holds the
     * activity through a WeakReference so queued messages do not keep the activity alive, and it
     * stops itself once the activity is gone.
     */
    private static class RefreshHandler extends Handler {

        WeakReference<ThingDashboardActivity> activityRef;
        boolean refreshing;

        RefreshHandler(ThingDashboardActivity activity) {
            super(Looper.getMainLooper());
            this.activityRef = new WeakReference<>(activity);
            refreshing = false;
        }

        boolean isRefreshing() {
            return refreshing;
        }

        public void start() {
            // The flag must be set before posting, because handleMessage does nothing while it is
            // false; the message is sent with no delay so the first fetch happens at once.
            refreshing = true;
            this.sendEmptyMessage(0);
        }

        public void stop() {
            // Clearing the flag first means no handled message can reschedule.
            // removeCallbacksAndMessages(null) drops every pending message, and the application
            // object is then asked to cancel its work under this class's TAG.
            refreshing = false;
            this.removeCallbacksAndMessages(null);
            IACEApp.getInstance().cancelAll(TAG);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            if (refreshing) {
                ThingDashboardActivity activity = activityRef.get();
                if (activity != null) {
                    // Direct mode fetches every round. Cloud mode fetches only when the MQTT
                    // client is not Connected or is not subscribed to this udid; otherwise it
                    // skips the fetch but keeps the chain going.
                    if (activity.isDirectMode()) {
                        IACEApp.getInstance().getConnectionManager().fetchDeviceState(activity.udid);
                    } else {
                        if (IACEApp.getInstance().getConnectionManager().getMqttClient().getConnectionState() != IotConnection.ConnectionState.Connected || !IACEApp.getInstance().getConnectionManager().getMqttClient().isThingSubscribed(activity.udid)) {
                            IACEApp.getInstance().getConnectionManager().fetchDeviceState(activity.udid);
                        }
                    }
                    // Reschedules in both modes, so polling continues until stop or until the
                    // activity is collected.
                    this.sendEmptyMessageDelayed(0, 3000);
                } else {
                    this.stop();
                }
            }
        }
    }

    private void showDefaultView() {

    }

    @Override
    public String getDeviceUdid() {
        return device.getDisplayName();
    }

    @Override
    public String getDeviceModel() {
        return device.getConfigVersion();
    }

    @Override
    public int getDeviceType() {
        return device.getType();
    }

    @Override
    public void applyState(final JSONObject updateState) {
        lastTimestamp = IACEApp.getInstance().getCurrentTimeMillis();
        try {
            IACEApp.getInstance().getConnectionManager().sendStateUpdate(device, updateState, lastTimestamp, new ConnectionManager.ResultCallback() {
                @Override
                public void onSuccess(DeviceState newState) {
                    ThingDashboardActivity.this.device.setState(newState);
                    updateDeviceState(newState);
                }

                @Override
                public void onFailure() {

                }
            });
        } catch (Exception e) {
            Logger.warn(e.toString());
        }
    }

    /*
     *
     * releases the direct Wi-Fi network binding
     *
     * */
    public void releaseDirectNetwork() {

        // Before Android Q the saved Wi-Fi configuration is removed. If removal works, the saved
        // network info for this udid is cleared; if it fails, the id is stored under the udid.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (networkId != 0) {
                try {
                    if (getWifiManager().removeNetwork(networkId)) {
                        AppStore.removeNetworkInfo(this, udid);
                    } else {
                        AppStore.setNetworkInfo(this, udid, networkId);
                    }
                } catch (Exception e) {
                    Logger.warn(e.toString());
                }
            }
        }

        // Runs on every version, so process traffic returns to the default network after either
        // style of binding.
        getConnectivityManager().bindProcessToNetwork(null);
    }


    /**
     * Only records the fragment; it does not touch the container.
     */
    public void setCurrentFragment(BaseDashboardFragment currentFragment) {
        this.currentFragment = currentFragment;
    }

    /**
     * Does not dismiss a dialog already showing; showConnectingDialogIfNeeded checks first so
     * dialogs do not stack. If the window is null, activeDialog still points to the new dialog,
     * which is never shown.
     */
    public void showConnectingDialog() {

        if (isFinishing() || isDestroyed()) {
            return;
        }

        activeDialog = new Dialog(this);
        final Window window = activeDialog.getWindow();

        if (window == null) {
            return;
        }

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        // requestWindowFeature must come before setContentView, or Android throws when the feature
        // is requested after content is set.
        activeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activeDialog.setCancelable(false);
        activeDialog.setContentView(R.layout.dailog_connecting_to_internet);

        activeDialog.show();
    }

    public void stopRefresh() {
        refreshHandler.stop();
    }

    public void updateDeviceState(final DeviceState newState) {
        // With no baseline, every state is forwarded unfiltered.
        if (lastTimestamp == 0) {
            if (currentFragment != null) {
                currentFragment.onEvent(newState);
            }
            return;
        }

        try {
            JSONObject newStateJson = newState.getSettingsJson();
            // A state is accepted only if its "ts" is at or after the baseline; a missing "ts"
            // reads as 0, so it is dropped whenever a baseline exists. For example, with
            // lastTimestamp 1000, ts 1000 is shown and ts 999 is not.
            if (lastTimestamp <= newStateJson.optLong("ts", 0)) {
                if (isDirectMode()) {
                    // A state received in direct mode is marked connected before the fragment sees
                    // it.
                    newState.setConnected(true);
                }
                if (currentFragment != null) {
                    currentFragment.onEvent(newState);
                }
            }
        } catch (JSONException e) {
            Logger.error(e.toString());
        }
    }

    @Override
    public void showErrorDialog(String title, String description) {

        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }

        activeDialog = new Dialog(this);
        activeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activeDialog.setContentView(R.layout.error_custom_dialog);
        activeDialog.setCancelable(false);

        final Window window = activeDialog.getWindow();

        if (window == null) {
            return;
        }

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final Button okButtonForDialog = activeDialog.findViewById(R.id.error_custom_dialog_ok_button);
        final TextView titleTextView = activeDialog.findViewById(R.id.error_custom_dialog_title);
        final TextView subtitleTextView = activeDialog.findViewById(R.id.error_custom_dialog_subtitle);

        titleTextView.setText(title);
        subtitleTextView.setText(description);

        okButtonForDialog.setOnClickListener(this::restoreNavSelection);

        // Shown only while the activity is not finishing; a destroyed activity is not checked
        // here, unlike the other dialog methods.
        if (!isFinishing()) {
            activeDialog.show();
        }
    }

    public void showSuperErrorDialog(String title, String description) {
        // Calls the base class dialog directly, bypassing the override above.
        super.showErrorDialog(title, description);
    }

    /**
     * Same layout as the error dialog, but OK runs onErrorDialogExit, which opens the user
     * dashboard and finishes this activity.
     */
    public void showNetworkLostDialog(String title,String description){
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }

        activeDialog = new Dialog(this);
        activeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activeDialog.setContentView(R.layout.error_custom_dialog);

        final Window window = activeDialog.getWindow();

        if (window == null) {
            return;
        }

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final Button okButtonForDialog = activeDialog.findViewById(R.id.error_custom_dialog_ok_button);
        final TextView titleTextView = activeDialog.findViewById(R.id.error_custom_dialog_title);
        final TextView subtitleTextView = activeDialog.findViewById(R.id.error_custom_dialog_subtitle);

        titleTextView.setText(title);
        subtitleTextView.setText(description);

        activeDialog.setCancelable(false);

        okButtonForDialog.setOnClickListener(this::onErrorDialogExit);

        activeDialog.show();

    }


    /**
     * Reuses the language-choice layout. The first button is labelled cancel and only dismisses;
     * the second is labelled close music and turns music off in MusicFragment. onNavItemSelected
     * shows this when the user leaves the music tab while music mode is on.
     */
    public void showMusicModeOffDialog(String title, String description) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }

        activeDialog = new Dialog(this);
        activeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activeDialog.setContentView(R.layout.dailog_choose_default_language);
        activeDialog.setCancelable(false);

        final Window window = activeDialog.getWindow();

        if (window == null) {
            return;
        }

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final Button yesButton = activeDialog.findViewById(R.id.dialog_choose_language_default_language_yes_button);
        final Button noButton = activeDialog.findViewById(R.id.dialog_choose_language_default_language_no_button);

        yesButton.setAllCaps(false);
        noButton.setAllCaps(false);

        yesButton.setText(getString(R.string.app_option_cancel));
        noButton.setText(getString(R.string.close_music));

        final TextView titleTextView = activeDialog.findViewById(R.id.dialog_choose_language_title);
        final TextView subtitleTextView = activeDialog.findViewById(R.id.dialog_choose_language_default_language_textview);

        subtitleTextView.setText(description);
        titleTextView.setText(title);

        yesButton.setOnClickListener(this::onDialogDismiss);
        noButton.setOnClickListener(this::onMusicDialogNo);

        activeDialog.show();

    }

    public void showWifiDialog(String title, String description) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // Unlike the other dialog methods, this returns early when a dialog is already showing, so
        // the existing dialog stays and this message is never shown.
        if (activeDialog != null && activeDialog.isShowing()) {
            return;
        }

        activeDialog = new Dialog(this);
        activeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activeDialog.setContentView(R.layout.dailog_choose_default_language);
        activeDialog.setCancelable(false);

        final Window window = activeDialog.getWindow();

        if (window == null) {
            return;
        }

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final Button yesButton = activeDialog.findViewById(R.id.dialog_choose_language_default_language_yes_button);
        final Button noButton = activeDialog.findViewById(R.id.dialog_choose_language_default_language_no_button);

        yesButton.setAllCaps(false);
        noButton.setAllCaps(false);

        yesButton.setText(getString(R.string.go_to_wifi_settings));
        noButton.setText(getString(R.string.app_option_cancel));

        final TextView titleTextView = activeDialog.findViewById(R.id.dialog_choose_language_title);
        final TextView subtitleTextView = activeDialog.findViewById(R.id.dialog_choose_language_default_language_textview);

        subtitleTextView.setText(description);
        titleTextView.setText(title);

        // The cancel button runs onMusicDialogYes, which stops music mode if MusicFragment is
        // current and then dismisses; the other button opens the system Wi-Fi picker.
        noButton.setOnClickListener(this::onMusicDialogYes);
        yesButton.setOnClickListener(this::onOpenSettingsClick);

        activeDialog.show();

    }

    /**
     * Error-style layout whose OK button opens the Wi-Fi settings through Navigator and dismisses.
     */
    public void showRetryDialog(String title, String subTitle) {

        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }

        activeDialog = new Dialog(this);
        activeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activeDialog.setContentView(R.layout.error_custom_dialog);

        final Window window = activeDialog.getWindow();

        if (window == null) {
            return;
        }

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final Button okButtonForDialog = activeDialog.findViewById(R.id.error_custom_dialog_ok_button);
        final TextView titleTextView = activeDialog.findViewById(R.id.error_custom_dialog_title);
        final TextView subtitleTextView = activeDialog.findViewById(R.id.error_custom_dialog_subtitle);

        titleTextView.setText(title);
        subtitleTextView.setText(subTitle);

        activeDialog.setCancelable(false);

        okButtonForDialog.setOnClickListener(this::onWifiSettingsDialog);

        activeDialog.show();

    }

    /*
     *
     * for get device information
     *
     * */
    public int getBridgeFlag() {

        // Goes through loadDevice, so it may re-read the device from the store first.
        if (loadDevice().isBridge()) {
            return 1;
        }

        return 0;
    }

    /**
     * Never returns null: if there is no stored state or its settings fail to parse, an empty
     * JSONObject comes back.
     */
    public JSONObject getDeviceSettings() {
        JSONObject deviceSettingsJson = null;
        try {
            DeviceState deviceStatus = getDevice();
            deviceSettingsJson = deviceStatus != null ? deviceStatus.getSettingsJson() : null;
        } catch (JSONException e) {
            Logger.warn(e.toString());
        }
        if (deviceSettingsJson == null) {
            deviceSettingsJson = new JSONObject();
        }
        return deviceSettingsJson;
    }

    @Override
    public DeviceState getDevice() {
        return AppStore.getThingStatus(this, device.getUdid());
    }

    @Override
    public JSONObject getDeviceStatus() {

        if (loadDevice() == null) {
            finish();
            onBackPressed();
            return new JSONObject();
        }

        return loadDevice().getConfig();
    }


    public Device loadDevice() {
        // Null-guard reload: a Crashlytics breadcrumb is logged and the device is read again from
        // AppStore. The result can still be null.
        if (device == null) {
            FirebaseCrashlytics.getInstance().log("Thing " + udid + " is null in class = " + TAG);
            device = AppStore.getThingById(this, udid);
        }
        return device;
    }


    /*
     *
     * checks parameter
     *
     * */
    public boolean isDirectMode() {
        return direct;
    }

    public boolean isDeviceReachable() {
        // Checked in order: direct mode is always reachable; then any reachable IP from the
        // connection manager; then the stored state's connected flag; with no stored state the
        // answer is false.
        if (isDirectMode()) {
            return true;
        }

        String reachableIp = IACEApp.getInstance().getConnectionManager().getReachableIp(device);
        if (reachableIp != null) {
            return true;
        }

        DeviceState state = getDevice();
        if (state == null) {
            return false;
        }

        return state.isConnected();
    }

    /*
     *
     * override methods
     *
     * */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. Request code 2 goes to the gallery handler and 1 to the
        // camera handler; other codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                handleGalleryResult(data, requestCode);
            } else if (requestCode == 1) {
                handleCameraResult(data, requestCode);
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Inner screens such as settings, schedule, scene edit and AC more options go back to the
        // type's default dashboard and re-check the first nav item by position rather than by id.
        if (currentFragment instanceof ThingSettingsFragment) {
            showDefaultDashboard();
            bottomNavigationView.getMenu().getItem(0).setChecked(true);
        } else if (currentFragment instanceof ScheduleFragment) {
            showDefaultDashboard();
            bottomNavigationView.getMenu().getItem(0).setChecked(true);
        } else if (currentFragment instanceof LedSceneEditFragment) { // led
            // The LED scene editor returns to the scene list. handleLedSceneTransition only reacts
            // to a move from the dashboard, so no scene command is sent here.
            replaceFragment(new LedScenesFragment());
            bottomNavigationView.getMenu().getItem(1).setChecked(true);
        } else if (currentFragment instanceof EditSwitchScenesFragment) {
            bottomNavigationView.getMenu().findItem(R.id.thing_scenes_nav_option).setChecked(true);
            replaceFragment(new SwitchScenesFragment());
        } else if (currentFragment instanceof SceneEditFragment) {
            showDefaultDashboard();
            bottomNavigationView.getMenu().getItem(0).setChecked(true);
        } else if (currentFragment instanceof MusicFragment) {

            //do nothing

        } else if (currentFragment instanceof AcMoreOptionsFragment) {
            showDefaultDashboard();
            bottomNavigationView.getMenu().getItem(0).setChecked(true);


        } else {
            // goto previous screen
            if (targetFragment != null && !targetFragment.isEmpty()) {
                Navigator.openRoomDashboard(this, AppStore.getRoomForThing(this, udid).getId());
            } else {
                Navigator.openUserDashboard(this);
            }
            finish();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Steps run in order: validate the extras, load the device and its stored state, set up
        // the direct network, build the menu, show the first fragment, then create the handler and
        // poller. An early return leaves those last two null, but finish() called inside onCreate
        // goes straight to onDestroy, so onStart and onResume, which use them, never run.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thing_dashboard);

        final Bundle bundle = getIntent().getExtras();

        if (bundle == null) {
            Logger.warn("Bundle not found");
            finish();
            onBackPressed();
            return;
        }

        udid = bundle.getString("udid");
        targetFragment = bundle.getString("target_frag", "");

        if (udid == null || udid.isEmpty()) {
            Logger.warn("UDID not found");
            finish();
            onBackPressed();
            return;
        }

        device = AppStore.getThingById(this, udid);

        if (device == null) {
            Logger.warn("Data corruption");
            FirebaseCrashlytics.getInstance().log("Thing " + udid + " is null in class = " + TAG);
            finish();
            onBackPressed();
            return;
        }
        // A thing read from the store carries no state; the stored one says whether it is online.
        device.setState(AppStore.getThingStatus(this, udid));

        direct = bundle.getBoolean("direct", false);

        if (direct) {

            // On Android Q and later, a network request is built from the device's SSID, password
            // and hidden flag; the callback binds the process once the network is available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                networkCallback = createNetworkCallback();
                NetworkRequest request = WifiHelper.buildSecureRequest(device.getSsid(), null, device.getPassword(), device.isApHidden());
                getConnectivityManager().requestNetwork(request, networkCallback);

            } else {

                // Older versions need the "networkId" and "serverIp" extras from the caller;
                // serverIp is only checked for presence, and a missing value closes the activity.
                networkId = bundle.getInt("networkId", 0);
                String serverIp = bundle.getString("serverIp", null);

                if (networkId == 0 || serverIp == null) {
                    finish();
                    onBackPressed();
                    return;
                }
            }
        }

        bottomNavigationView = findViewById(R.id.activity_thing_dashboard_bottom_navigaton_view);

        // for AC-Dashboard
        if (device.getType() == 4) {
            bottomNavigationView.getMenu().clear();
            bottomNavigationView.inflateMenu(R.menu.dash_bottom_navigation_menu_for_ac);
            bottomNavigationView.getMenu().findItem(R.id.thing_more_nav_option).setVisible(true);
        }

        // The schedule item is hidden for the listed type codes; type 6 later replaces the whole
        // menu, so a change made here does not carry over to it.
        if (device.getType() == 15 || device.getType() == 18 || device.getType() == 23 || device.getType() == 25
                || device.getType() == 24 || device.getType() == 20 || device.getType() == 7
                || device.getType() == 99 || device.getType() == 26 || device.getType() == 3) {
            bottomNavigationView.getMenu().findItem(R.id.thing_schedule_nav_option).setVisible(false);
        }

        // The music item is considered only when the config has "music" and getCcVersion parses to
        // at least 4; parseInt throws if the version is not a decimal integer. Even then, the item
        // is shown only for LED types.
        if (device.getConfig().has("music") && Integer.parseInt(device.getCcVersion()) >= 4) {
            bottomNavigationView.getMenu().findItem(R.id.thing_music_nav_option).setVisible(TypeChecks.contains(Device.LED_TYPES, device.getType()));
        }

        // Scenes are offered only to LED or switch types whose config has a "scene" entry.
        bottomNavigationView.getMenu().findItem(R.id.thing_scenes_nav_option).setVisible((TypeChecks.contains(Device.LED_TYPES, device.getType()) || TypeChecks.contains(Device.SWITCH_TYPES, device.getType())) && device.getConfig().has("scene"));

        // Clearing and inflating a new menu discards every visibility change above, so only the
        // energy-stats rule applies to this menu, keyed on "te" in the config.
        if (device.getType() == 6) {
            bottomNavigationView.getMenu().clear();
            bottomNavigationView.inflateMenu(R.menu.dash_bottom_nav_menu_for_plug);

            if (device.getConfig().has("te")) {
                bottomNavigationView.getMenu().findItem(R.id.thing_energy_stats_nav_option).setVisible(true);
            } else {
                bottomNavigationView.getMenu().findItem(R.id.thing_energy_stats_nav_option).setVisible(false);
            }
        }

        // onNavItemSelected always returns false, so the view never selects the item by itself;
        // the handler calls setChecked only on the paths where it navigates.
        bottomNavigationView.setOnItemSelectedListener(item -> onNavItemSelected(item));

        // The "fragment" extra picks the first screen. 1 and any unlisted value show the default
        // dashboard, 2 settings, 4 schedule, 5 music, and 6 AC more options.
        final int fragment = bundle.getInt("fragment", 1);

        switch (fragment) {

            default:
                showDefaultDashboard();
                bottomNavigationView.getMenu().findItem(R.id.thing_home_nav_option).setChecked(true);
                break;

            case 2:
                showSettingsFragment();
                bottomNavigationView.getMenu().findItem(R.id.thing_settings_nav_option).setChecked(true);
                break;

            case 3:
                showDefaultView();
                break;

            case 4:
                replaceFragment(new ScheduleFragment());
                bottomNavigationView.getMenu().findItem(R.id.thing_schedule_nav_option).setChecked(true);
                break;

            case 5:
                // Defaults to 0 when the extra is absent.
                int progress = bundle.getInt("progress");
                replaceFragmentWithProgress(new MusicFragment(), progress);
                bottomNavigationView.getMenu().findItem(R.id.thing_music_nav_option).setChecked(true);
                break;
            case 6:
                replaceFragment(new AcMoreOptionsFragment());
                bottomNavigationView.getMenu().findItem(R.id.thing_more_nav_option).setChecked(true);
                break;
        }
        refreshHandler = new RefreshHandler(this);
        connectivityPoller = new ConnectivityPoller(getApplicationContext());
        firstResume = true;
    }

    @Override
    protected void onPause() {

        if (refreshHandler != null && refreshHandler.isRefreshing()) {
            refreshHandler.stop();
        }

        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 101) {
            if (currentFragment instanceof MusicFragment) {
                if (!hasAudioPermission()) {
                    requestAudioPermission();
                }
            }
        } else if (requestCode == 199) {
            if (currentFragment instanceof MusicFragment) {
                if (hasAudioPermission() && hasFineLocationPermission()) {
                    ((MusicFragment) currentFragment).startMusicCapture();
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (loadDevice() == null) {
            finish();
            onBackPressed();
            return;
        }

        // Starts the 3 s loop on every resume; onPause stops it.
        refreshHandler.start();

        // On later resumes in direct mode, leaving the device's SSID closes this screen. It
        // reopens the thing dashboard with just the udid when the device has internet info, and
        // otherwise opens the user dashboard.
        if (!firstResume) {
            if (isDirectMode() && !isOnSsid(device.getSsid())) {
                if (device.hasInternetInfo()) {
                    finish();
                    Navigator.openThingDashboard(this, device.getUdid());
                } else {
                    finish();
                    Navigator.openUserDashboard(this);
                }
            }
        }

        // Listeners are registered for this udid on each resume and route pushed state and
        // connection changes to onStateUpdate and onConnectionStatusUpdate.
        IACEApp.getInstance().getConnectionManager().registerListeners(udid, this::onStateUpdate, this::onConnectionStatusUpdate, null);
        firstResume = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        lastTimestamp = 0;

        DeviceState deviceState = AppStore.getThingStatus(this, udid);
        if (deviceState != null) {
            try {
                lastTimestamp = deviceState.getSettingsJson().optLong("ts", 0);
            } catch (JSONException e) {
                Logger.error(e.toString());
            }
        }

        // Cloud mode only: start the connectivity poller and ask for a fresh state at once rather
        // than waiting for the refresh loop.
        if (!isDirectMode()) {
            connectivityPoller.startPolling(this::onSyncStatus);
            IACEApp.getInstance().getConnectionManager().fetchDeviceState(udid);
        }
    }

    @Override
    protected void onStop() {
        if (direct) {
            releaseDirectNetwork();
        }

        // Only cloud mode starts the poller (onStart), so only cloud mode stops it.
        if (!isDirectMode() && connectivityPoller != null) {
            connectivityPoller.stopPolling();
        }

        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }

        if (networkCallback != null) {
            getConnectivityManager().unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }

        super.onStop();
    }

    /*
     *
     * add and replace fragment methods
     *
     * */
    private void replaceFragment(BaseDashboardFragment baseFragment) {

        if (TypeChecks.contains(Device.LED_TYPES, device.getType()) && device.getConfig().has("scene")) {
            handleLedSceneTransition(baseFragment);
        }

        if (TypeChecks.contains(Device.SWITCH_TYPES, device.getType()) && device.getConfig().has("scene")) {
            handleSceneControllerTransition(baseFragment);
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTx = fragmentManager.beginTransaction();

        fragmentTx.replace(R.id.activity_dashboard_fragment_container, baseFragment);
        // commit() is asynchronous, but currentFragment is updated right away, so state events go
        // to the new fragment even before it is attached.
        fragmentTx.commit();
        currentFragment = baseFragment;
    }

    /**
     * Runs the same transitions and the same commit as replaceFragment.
     */
    private void replaceFragmentWithProgress(BaseDashboardFragment baseFragment, int progress) {

        if (TypeChecks.contains(Device.LED_TYPES, device.getType()) && device.getConfig().has("scene")) {
            handleLedSceneTransition(baseFragment);
        }

        if (TypeChecks.contains(Device.SWITCH_TYPES, device.getType()) && device.getConfig().has("scene")) {
            handleSceneControllerTransition(baseFragment);
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTx = fragmentManager.beginTransaction();

        final Bundle bundle = new Bundle();
        bundle.putInt("progress", progress);

        fragmentTx.replace(R.id.activity_dashboard_fragment_container, baseFragment);
        fragmentTx.commit();
        currentFragment = baseFragment;
    }

    private void showDefaultDashboard() {
        // getDeviceClass maps the device type to a dashboard class; null opens the user dashboard
        // and leaves this activity open. newInstance needs a public no-argument constructor; any
        // failure is logged and the container is left unchanged.
        try {
            Class<?> deviceClass = getDeviceClass(device.getType());
            if (deviceClass == null) {
                Navigator.openUserDashboard(this);
                Logger.warn("No UI defined for the thing type");
                return;
            }
            BaseDashboardFragment baseDashboardFragment = (BaseDashboardFragment) deviceClass.newInstance();
            replaceFragment(baseDashboardFragment);
        } catch (Exception e) {
            Logger.warn("Unable to create dashboard class object");
            Logger.warn(e.toString());
        }
    }


    private void showSettingsFragment() {
        // Skips replaceFragment, so moving from a scene list to settings sends no scene-off
        // command.
        final ThingSettingsFragment settingsFragment = new ThingSettingsFragment();
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTx = fragmentManager.beginTransaction();

        fragmentTx.replace(R.id.activity_dashboard_fragment_container, settingsFragment);
        currentFragment = settingsFragment;
        fragmentTx.commit();
    }

    /*
     *
     * private methods
     *
     * */
    private void handleCameraResult(Intent data, int requestCode) {

        if (data == null || data.getExtras() == null) {
            return;
        }

        final Bitmap takenImage = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (takenImage != null) {
            takenImage.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        }
        File destination = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".jpg");

        FileOutputStream fo;
        try {
            fo = new FileOutputStream(destination);
            fo.write(bytes.toByteArray());
            fo.close();
        } catch (IOException e) {
            Logger.error(e.toString());
        }

        if (currentFragment instanceof LedDashboardFragment) {
            ((LedDashboardFragment) currentFragment).showColorPicker(takenImage, requestCode);
        }
    }

    private void handleGalleryResult(Intent data, int requestCode) {
        // Decodes the picked image URI; on no data or an IOException the bitmap stays null and is
        // still forwarded, and only LedDashboardFragment receives it.
        Bitmap bitmap = null;
        if (data != null) {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
            } catch (IOException e) {
                Logger.error(e.toString());
            }
        }

        if (currentFragment instanceof LedDashboardFragment) {
            ((LedDashboardFragment) currentFragment).showColorPicker(bitmap, requestCode);
        }

    }

    private void handleLedSceneTransition(BaseDashboardFragment baseFragment) {

        // Led Dashboard to Led Scenes
        if (currentFragment != null && (currentFragment instanceof LedDashboardFragment || currentFragment instanceof PelviRoFragment) && baseFragment instanceof LedScenesFragment) {

            //transit to scenes

            JSONObject componentJson = null;

            final JSONObject json = getDeviceStatus();
            final LinkedHashMap<String, LedScene> sceneDataMap = new LinkedHashMap<>();

            if (json != null) {
                Iterator<String> componentKeys = json.keys();
                while (componentKeys.hasNext()) {
                    String componentKey = componentKeys.next();

                    try {

                        // A JSONException is caught per key, so one non-object config entry does
                        // not stop the scan of the others.
                        FeatureConfig featureConfig = new FeatureConfig(componentKey, json.getJSONObject(componentKey));

                        if (featureConfig.getType().equalsIgnoreCase("scenes")) {

                            ControllerComponent controllerComponent = new ControllerComponent(componentKey, json.getJSONObject(componentKey));
                            // Each item is a one-key object whose key is the scene id, with its
                            // label found under the same key in the component values. For example,
                            // item {"1":{...}} with values {"1":"Warm"} gives
                            // LedScene("1","Warm",{...}). If several "scenes" components exist,
                            // the values of the last one are kept.
                            JSONArray itemsArray = controllerComponent.getItems();
                            componentJson = controllerComponent.getValues();
                            for (int i = 0; i < itemsArray.length(); i++) {
                                JSONObject item = itemsArray.getJSONObject(i);
                                String configKey = item.keys().next();
                                sceneDataMap.put(configKey, new LedScene(configKey, componentJson.getString(configKey), item.getJSONObject(configKey)));
                            }

                        }

                    } catch (JSONException e) {
                        Logger.warn(e.toString());
                    }
                }
            }

            // With no "scenes" component in the config, nothing is sent.
            if (componentJson == null) {
                return;
            }

            // User scenes from the user config's "scene" object add to or replace entries in the
            // map, and each label is written back into the values. Because the try block wraps the
            // whole loop, a missing "scene" object or a key with no label stops the overlay at
            // that point.
            try {
                JSONObject userConfig = loadDevice().getUserConfigJson();
                JSONObject sceneObject = userConfig.getJSONObject("scene");

                Iterator<String> sceneKeys = sceneObject.keys();
                while (sceneKeys.hasNext()) {
                    String sceneKey = sceneKeys.next();
                    JSONObject sceneValueObject = sceneObject.getJSONObject(sceneKey);
                    LedScene ledScene = new LedScene(sceneKey, componentJson.getString(sceneKey), sceneValueObject);
                    sceneDataMap.put(sceneKey, ledScene);
                    componentJson.put(sceneKey, ledScene.getLabel());
                }
            } catch (JSONException e) {
                Logger.warn(e.toString());
            }


            JSONObject oldStatus = getDeviceState();
            // A missing "pow" reads as 0, and then nothing is stored or sent.
            int deviceStatus = oldStatus.optInt("pow", 0);

            if (deviceStatus == 1) {
                JSONObject newStatus = new JSONObject();
                JSONObject sceneOldStatus = new JSONObject();
                try {

                    DeviceState deviceState = getDevice();

                    // The stored status gets scene value "1" and is saved before scene 1 is looked
                    // up, so it is saved even when no such scene exists. A missing "scene" object
                    // throws, and the whole block is skipped.
                    oldStatus.getJSONObject("scene").put("value", "1");
                    deviceState.settingsJson = oldStatus.toString();
                    AppStore.saveThingStatus(ThingDashboardActivity.this, deviceState);

                    // Entering the list always activates scene "1".
                    LedScene ledScene = sceneDataMap.get("1");

                    if (ledScene == null) {
                        return;
                    }

                    sceneOldStatus.put("value", ledScene.getValue());
                    sceneOldStatus.put("flash", ledScene.getFlash());
                    sceneOldStatus.put("speed", ledScene.getSpeed());

                    JSONArray stateArray = new JSONArray();

                    for (SceneState state : ledScene.getStates()) {
                        String stateJson = state.toJson().toString();

                        // States whose full JSON is "{}" are skipped. The check is made before
                        // each put and allows a put while the length is 0 to 8, so at most 9
                        // states go out: after the ninth put the length is 9 and the rest are
                        // skipped.
                        if (!stateJson.equalsIgnoreCase("{}") && stateArray.length() <= 8) {
                            stateArray.put(state.toCompactJson());
                        }
                    }

                    sceneOldStatus.put("states", stateArray);
                    AppStore.saveThingStatus(ThingDashboardActivity.this, deviceState);

                    // This replaces the scene's own value put earlier, so the command carries
                    // value "1" together with flash, speed and states.
                    sceneOldStatus.put("value", "1");
                    newStatus.put("scene", sceneOldStatus);
                    applyState(newStatus);
                } catch (JSONException e) {
                    Logger.warn(e.toString());
                }
            }
        }

        // Led Scenes to Led Dashboard
        else if (currentFragment != null && currentFragment instanceof LedScenesFragment && (baseFragment instanceof LedDashboardFragment || baseFragment instanceof PelviRoFragment)) {
            JSONObject newStatus = new JSONObject();
            JSONObject oldStatus = new JSONObject();
            JSONObject oldState = getDeviceState();

            final JSONObject json = getDeviceStatus();
            ColorFeature colorFeature = null;
            ColorTempFeature colorTempFeature = null;
            BrightnessAttribute brightnessAttribute = null;

            try {
                if (json != null) {
                    Iterator<String> componentKeys = json.keys();
                    while (componentKeys.hasNext()) {
                        String componentKey = componentKeys.next();

                        FeatureConfig featureConfig = new FeatureConfig(componentKey, json.getJSONObject(componentKey));
                        if (featureConfig.getType().equalsIgnoreCase("colorRGB") || featureConfig.getType().equalsIgnoreCase("colorHSV")) {
                            colorFeature = new ColorFeature(componentKey, json.getJSONObject(componentKey));
                        } else if (featureConfig.getType().equalsIgnoreCase("colorTemp")) {
                            colorTempFeature = new ColorTempFeature(componentKey, json.getJSONObject(componentKey));
                        } else if (featureConfig.getType().equalsIgnoreCase("brightness")) {
                            brightnessAttribute = new BrightnessAttribute(componentKey, json.getJSONObject(componentKey));
                        }

                    }
                }

                // Only a powered device gets a command. Each present feature's current int is
                // copied, with 0 if missing. For example, with state {"pow":1,"col":255,"bri":80}
                // and features "col" and "bri", the command is
                // {"col":255,"bri":80,"scene":{"value":"0"}}.
                final int pow = oldState.optInt("pow", 0);
                if (pow == 1) {

                    // Old state
                    if (colorFeature != null) {
                        int val = oldState.optInt(colorFeature.getKey());
                        oldStatus.put(colorFeature.getKey(), val);
                    }

                    if (colorTempFeature != null) {
                        int val = oldState.optInt(colorTempFeature.getKey());
                        oldStatus.put(colorTempFeature.getKey(), val);
                    }

                    if (brightnessAttribute != null) {
                        int val = oldState.optInt(brightnessAttribute.getKey());
                        oldStatus.put(brightnessAttribute.getKey(), val);
                    }

                    newStatus.put("value", "0");
                    oldStatus.put("scene", newStatus);
                    applyState(oldStatus);
                }
            } catch (JSONException e) {
                Logger.error(e.toString());
            }
        }

    }

    /**
     * Mirrors the LED transitions for switch types, reading a "scene-controller" component and
     * writing flat dotted keys such as "scene.value" instead of nested objects.
     */
    private void handleSceneControllerTransition(BaseDashboardFragment baseFragment) {

        // Switch Dashboard to Switch Scenes
        if (currentFragment != null && currentFragment instanceof SwitchBoardFragment && baseFragment instanceof SwitchScenesFragment) {

            JSONObject componentJson = null;

            final JSONObject json = getDeviceStatus();
            final LinkedHashMap<String, SwitchScene> sceneDataMap = new LinkedHashMap<>();

            if (json != null) {
                Iterator<String> componentKeys = json.keys();
                while (componentKeys.hasNext()) {
                    String componentKey = componentKeys.next();

                    try {
                        FeatureConfig featureConfig = new FeatureConfig(componentKey, json.getJSONObject(componentKey));

                        if (featureConfig.getType().equalsIgnoreCase("scene-controller")) {

                            ControllerComponent controllerComponent = new ControllerComponent(componentKey, json.getJSONObject(componentKey));

                            JSONArray itemsArray = controllerComponent.getItems();
                            componentJson = controllerComponent.getValues();
                            for (int i = 0; i < itemsArray.length(); i++) {
                                JSONObject item = itemsArray.getJSONObject(i);
                                String configKey = item.keys().next();
                                sceneDataMap.put(configKey, new SwitchScene(configKey, componentJson.getString(configKey), item.getJSONObject(configKey)));
                            }

                        }

                    } catch (JSONException e) {
                        Logger.warn(e.toString());
                    }
                }
            }

            if (componentJson == null) {
                return;
            }

            try {
                JSONObject userConfig = loadDevice().getUserConfigJson();
                JSONObject sceneObject = userConfig.getJSONObject("scene");

                Iterator<String> sceneKeys = sceneObject.keys();
                while (sceneKeys.hasNext()) {
                    String sceneKey = sceneKeys.next();

                    JSONObject sceneValueObject = sceneObject.getJSONObject(sceneKey);
                    SwitchScene ledScene = new SwitchScene(sceneKey, componentJson.getString(sceneKey), sceneValueObject);

                    sceneDataMap.put(sceneKey, ledScene);
                    componentJson.put(sceneKey, ledScene.getLabel());
                }
            } catch (JSONException e) {
                Logger.warn(e.toString());
            }

            JSONObject oldStatus = getDeviceState();
            int deviceStatus = oldStatus.optInt("pow", 0);

            if (deviceStatus == 1) {
                JSONObject newStatus = new JSONObject();
                try {

                    DeviceState deviceState = getDevice();

                    // The flat "scene.value" key is put on the state copy that becomes the stored
                    // settings. It is saved only after scene "1" is found, unlike the LED path,
                    // which saves before the lookup.
                    oldStatus.put("scene.value", "1");
                    deviceState.settingsJson = oldStatus.toString();

                    SwitchScene ledScene = sceneDataMap.get("1");

                    if (ledScene == null) {
                        return;
                    }
                    // The command carries scene 1's name and state under dotted keys; applyState
                    // stamps the baseline.
                    newStatus.put("scene.value", ledScene.getName());
                    newStatus.put("scene.state", ledScene.getState());
                    AppStore.saveThingStatus(ThingDashboardActivity.this, deviceState);

                    applyState(newStatus);

                } catch (JSONException e) {
                    Logger.warn(e.toString());
                }
            }
        }

        // Switch Scenes to Switch Dashboard
        else if (currentFragment != null && currentFragment instanceof SwitchScenesFragment && baseFragment instanceof SwitchBoardFragment) {

            // Leaving the switch scene list resends the whole current state with "scene.value" set
            // to "0", and only when "pow" is 1.
            JSONObject oldStatus = getDeviceState();

            try {
                int pow = oldStatus.optInt("pow", 0);

                if (pow == 1) {
                    oldStatus.put("scene.value", "0");
                    applyState(oldStatus);
                }
            } catch (JSONException e) {
                Logger.error(e.toString());
            }
        }

    }

    private NetworkCallback createNetworkCallback() {
        // Returns null before Android Q; onCreate only asks for it on Q and later. onAvailable
        // binds the process so all sockets use the device network; onLost unbinds and shows the
        // lost-connection dialog; onUnavailable only unbinds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    Logger.info("Binding to Network = %s", network.toString());
                    getConnectivityManager().bindProcessToNetwork(network);
                }

                @Override
                public void onLost(@NonNull Network network) {
                    Logger.info("Network Lost = %s", network.toString());
                    getConnectivityManager().bindProcessToNetwork(null);
                    showNetworkLostDialog("Lost Connection","We have lost connection with the device WiFi. Please confirm if the device is nearby and turned ON and then try again.");
                }

                @Override
                public void onUnavailable() {
                    Logger.info("Network Unavailable");
                    getConnectivityManager().bindProcessToNetwork(null);
                }
            };
        }

        return null;
    }

    private void restoreNavSelection(View view) {
        // Acts only while a dialog is showing. Settings, LED scenes and music re-check their own
        // items; any other fragment re-checks home.
        if (activeDialog != null && activeDialog.isShowing()) {
            if (currentFragment instanceof ThingSettingsFragment) {
                bottomNavigationView.getMenu().findItem(R.id.thing_settings_nav_option).setChecked(true);
            } else if (currentFragment instanceof LedScenesFragment) {
                bottomNavigationView.getMenu().findItem(R.id.thing_scenes_nav_option).setChecked(true);
            } else if (currentFragment instanceof MusicFragment) {
                bottomNavigationView.getMenu().findItem(R.id.thing_music_nav_option).setChecked(true);
            } else {
                bottomNavigationView.getMenu().findItem(R.id.thing_home_nav_option).setChecked(true);
            }

            activeDialog.dismiss();
        }
    }

    private void onErrorDialogExit(View view) {
        if (activeDialog != null && activeDialog.isShowing()) {
            Navigator.openUserDashboard(this);
            activeDialog.dismiss();
            finish();
        }
    }

    private void onMusicDialogNo(View view) {
        // Turns music off only when MusicFragment is current, and dismisses either way.
        if (activeDialog != null && activeDialog.isShowing()) {
            if (currentFragment instanceof MusicFragment) {
                ((MusicFragment) currentFragment).setMusicEnabled(false);
            }
            activeDialog.dismiss();
        }
    }

    /**
     * Attached only to a dialog that is showing, so activeDialog is set when this runs.
     */
    private void onDialogDismiss(View view) {
        activeDialog.dismiss();
    }

    /**
     * Attached to the cancel button of showWifiDialog; stops music mode if MusicFragment is
     * current.
     */
    private void onMusicDialogYes(View view) {

        if (currentFragment instanceof MusicFragment) {
            ((MusicFragment) currentFragment).stopMusicMode();
        }

        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }
    }

    private void onOpenSettingsClick(View view) {
        // Opens the system Wi-Fi picker, then dismisses.
        startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));

        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }
    }

    private void onWifiSettingsDialog(View view) {
        if (activeDialog != null && activeDialog.isShowing()) {
            Navigator.openWiFiSettings(this);
            activeDialog.dismiss();
        }
    }

    private boolean onNavItemSelected(MenuItem item) {

        if (currentFragment instanceof MusicFragment) {
            if (item.getItemId() == R.id.thing_music_nav_option) {
                return false;
            }
        }

        if (currentFragment instanceof MusicFragment) {
            if (((MusicFragment) currentFragment).isMusicModeOn()) {
                showMusicModeOffDialog(getString(R.string.music_mode_off_title), getString(R.string.music_mode_off_subtitle));
                return false;
            }
        }

        // The item is checked before routing, so an error dialog below leaves it checked until
        // restoreNavSelection resets it on OK.
        item.setChecked(true);
        final int itemId = item.getItemId();

        if (itemId == R.id.thing_settings_nav_option) {
            showSettingsFragment();
        } else if (itemId == R.id.thing_schedule_nav_option) {
            // Schedule and energy stats open only in cloud mode with internet info. Direct mode
            // with internet info asks the user to connect to the internet; without internet info
            // the feature is reported as not available.
            if (!direct && device.hasInternetInfo()) {
                replaceFragment(new ScheduleFragment());
            } else if (direct && device.hasInternetInfo()) {
                showErrorDialog("Connect To Internet", getString(R.string.dashBoard_connect_to_internet));
            } else {
                showErrorDialog("Feature Not Available", getString(R.string.dashBoard_feature_not_available));
            }
        } else if (itemId == R.id.thing_music_nav_option) {
            // Music opens only in cloud mode.
            if (!direct) {
                replaceFragment(new MusicFragment());
            } else {
                showErrorDialog("Feature Not Available", getString(R.string.dashBoard_feature_not_available));
            }
        } else if (itemId == R.id.thing_scenes_nav_option) {
            if (TypeChecks.contains(Device.LED_TYPES, device.getType())) {
                replaceFragment(new LedScenesFragment());
            } else {
                replaceFragment(new SwitchScenesFragment());
            }
        } else if (itemId == R.id.thing_more_nav_option) {
            replaceFragment(new AcMoreOptionsFragment());
        } else if (itemId == R.id.thing_energy_stats_nav_option) {
            if (!direct && device.hasInternetInfo()) {
                replaceFragment(new PlugEnergyStatsFragment());
            } else if (direct && device.hasInternetInfo()) {
                showErrorDialog("Connect To Internet", getString(R.string.dashBoard_connect_to_internet));
            } else {
                showErrorDialog("Feature Not Available", getString(R.string.dashBoard_feature_not_available));
            }
        } else {
            // Home and any unlisted item show the type's default dashboard.
            showDefaultDashboard();
        }

        return false;
    }

    private void onDeviceStateChanged(DeviceState deviceState) {
        // The offline overlay follows every incoming state's connected flag, even when the
        // timestamp filter drops the state itself.
        updateDeviceState(deviceState);
        if (currentFragment != null) {
            currentFragment.setOfflineState(deviceState.isConnected(), device.getDisplayName());
        }
    }

    private void onStateUpdate(String udid, final DeviceState deviceState) {

        if (isFinishing()) {
            return;
        }

        // runOnUiThread makes the fragment work run on the main thread whichever thread delivers
        // the callback; the udid argument is not used, since the listener is registered per udid.
        runOnUiThread(() -> onDeviceStateChanged(deviceState));
    }

    private void onConnectionChanged(boolean isOnline) {
        // Connection status is ignored in direct mode.
        if (!isDirectMode()) {
            if (currentFragment != null) {
                currentFragment.setOfflineState(isOnline, device.getDisplayName());
            }
        }
    }

    private void onConnectionStatusUpdate(String udid, final boolean isOnline) {

        if (isFinishing()) {
            return;
        }

        runOnUiThread(() -> onConnectionChanged(isOnline));
    }

    private void dismissConnectingDialog() {
        if (isDestroyed() || isFinishing()) {
            return;
        }
        // Dismisses whatever dialog activeDialog holds, not only the connecting one.
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }
    }

    private void showConnectingDialogIfNeeded() {
        // Prevents stacking: a new connecting dialog appears only when no dialog is showing.
        if (activeDialog == null || !activeDialog.isShowing()) {
            showConnectingDialog();
        }
    }

    private void onSyncStatus(boolean online) {
        // Online: stop polling and dismiss. Offline but with a reachable IP: stop polling with no
        // dialog. Otherwise the connecting dialog shows and polling continues.
        if (online) {
            connectivityPoller.stopPolling();
            runOnUiThread(() -> {
                dismissConnectingDialog();
            });
        } else {
            if (IACEApp.getInstance().getConnectionManager().getReachableIp(device) != null) {
                connectivityPoller.stopPolling();
            } else {
                runOnUiThread(() -> {
                    showConnectingDialogIfNeeded();
                });
            }
        }
    }

    /*
     *
     * members the dashboards call
     *
     * */
    public Device getThing() {
        return loadDevice();
    }

    public Device getThingManager() {
        return loadDevice();
    }

    public Device getDeviceRef() {
        return loadDevice();
    }

    public Device getThingModel() {
        return loadDevice();
    }

    /** The endpoint type scene stores take: 1 for a bridge, else 0. */
    public int getThingId() {
        return getBridgeFlag();
    }

    /**
     * These three all return the same getInstance() value.
     */
    public String getSessionId() {
        return getInstance();
    }

    public String getAuthToken() {
        return getInstance();
    }

    public String getRequestContext() {
        return getInstance();
    }

    public boolean isInternetMode() {
        return !isDirectMode();
    }

    /** Direct mode has no cloud: grouping, history and other cloud features are off. */
    public boolean isRestrictedMode() {
        return isDirectMode();
    }

    /**
     * Same result as isRestrictedMode.
     */
    public boolean isHistoryDisabled() {
        return isDirectMode();
    }

    /** A user without admin access may use the scenes but not edit them. */
    public boolean isReadOnly() {
        return !loadDevice().hasAdminAccess();
    }

    /** The image colour picker needs a camera. */
    public boolean isImageSelectionDisabled() {
        return !getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY);
    }

    public boolean shouldHideImagePicker() {
        return isImageSelectionDisabled();
    }

    /**
     * The next six members return isDeviceReachable and the four after them its negation; in
     * direct mode they report reachable and not offline.
     */
    public boolean isOnline() {
        return isDeviceReachable();
    }

    public boolean isConnected() {
        return isDeviceReachable();
    }

    public boolean isReachable() {
        return isDeviceReachable();
    }

    public boolean isThingConnected() {
        return isDeviceReachable();
    }

    public boolean isDeviceConnected() {
        return isDeviceReachable();
    }

    public boolean getConnectionState() {
        return isDeviceReachable();
    }

    public boolean isOffline() {
        return !isDeviceReachable();
    }

    public boolean isOfflineMode() {
        return !isDeviceReachable();
    }

    public boolean isThingOffline() {
        return !isDeviceReachable();
    }

    public boolean isOfflineDevice() {
        return !isDeviceReachable();
    }

    /** The name the offline overlay shows. */
    public String getOfflineReason() {
        return getDeviceUdid();
    }

    /**
     * Returns the display name, as getOfflineReason does.
     */
    public String getStatusMessage() {
        return getDeviceUdid();
    }

    /**
     * These three return the device config through getDeviceStatus, including its finish-on-null
     * behaviour.
     */
    public JSONObject getSchema() {
        return getDeviceStatus();
    }

    public JSONObject getFeatureConfigs() {
        return getDeviceStatus();
    }

    public JSONObject getFeatureConfigJson() {
        return getDeviceStatus();
    }

    /**
     * Two aliases of getDeviceState, followed by getCurrentValues, which returns the stored
     * settings and is never null.
     */
    public JSONObject getStateJson() {
        return getDeviceState();
    }

    public JSONObject getCurrentStateJson() {
        return getDeviceState();
    }

    public JSONObject getCurrentValues() {
        return getDeviceSettings();
    }

    /** The current state under "value", where the scene list reads the selected scene. */
    public JSONObject getSceneSettings() {
        // For example, a state {"pow":1} becomes {"value":{"pow":1}}.
        JSONObject settings = new JSONObject();
        try {
            settings.put("value", getDeviceState());
        } catch (JSONException e) {
            Logger.warn(e.toString());
        }
        return settings;
    }

    /**
     * These three send through applyState, so each one moves the timestamp baseline.
     */
    public void sendDeviceCommand(JSONObject command) {
        applyState(command);
    }

    public void sendState(JSONObject state) {
        applyState(state);
    }

    public void updateAdvanceSettings(JSONObject settings) {
        applyState(settings);
    }

    /** Stops polling before the device is reset. */
    public void prepareReset() {
        // Stops only the refresh loop; listeners and the connectivity poller keep running.
        stopRefresh();
    }

    public void setActiveFragment(BaseDashboardFragment fragment) {
        setCurrentFragment(fragment);
    }

    /**
     * Only records the fragment; nothing is placed in the container.
     */
    public void showSceneEditFragment(BaseDashboardFragment fragment) {
        setCurrentFragment(fragment);
    }

    public void showMessageDialog(String title, String description) {
        // Uses the Wi-Fi dialog, whose buttons open the Wi-Fi picker or stop music mode, and which
        // is skipped while another dialog is showing.
        showWifiDialog(title, description);
    }

    public void showError(String message) {
        showSimpleErrorDialog(message);
    }

    public void showMessage(String message) {
        // Shows a short toast through the base showToast.
        showToast(message, android.widget.Toast.LENGTH_SHORT);
    }

    public void showToastMessage(String message, int length) {
        showToast(message, length);
    }
}
