/*
 * Runs the signed-in user's dashboard: a bottom-navigation screen that swaps fragments into one
 * frame and serves as the host those fragments call back into for device state, commands, routines
 * and the room and device dialogs. onCreate picks the first fragment from intent extras, may show
 * a stored in-app notification and starts the in-app update check. onStart launches a background
 * thread that removes saved Wi-Fi networks whose SSID contains a stored device's SSID. onResume
 * registers connection-manager listeners per stored device and per mesh, and onPause removes them
 * again. Those listeners reach the UI through runOnUiThread into the primary, secondary and
 * tertiary actions of currentFragment. Two fields are shared by most methods: currentFragment, the
 * target of every callback, and activeDialog, the one dialog that is tracked at a time.
 */
package com.galvoza.bratelor.user.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.galvoza.IACEApp;
import com.galvoza.db.AppDatabase;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.Device2;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.db.dbModels.DeviceSummary;
import com.galvoza.db.dbModels.MeshConfig;
import com.galvoza.db.dbModels.Room;
import com.galvoza.db.dbModels.SettingsRecord;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.wifi.service.WifiRemoveForegroundService;
import com.joanzapata.iconify.widget.IconButton;

import app.rallelor.api.IaceApi;
import app.dashboard.CallbackFragment;
import app.dashboard.RoomDashboardFragment;
import app.dashboard.RoutineFormController;
import app.dashboard.RoutinesFragment;
import app.device.PermissionActivity;
import app.device.AppStore;
import app.chart.ConnectionManager;
import logging.Logger;
import app.navigation.Navigator;
import pending.store.PendingRequest;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses helpers inherited from PermissionActivity, such as hasNotificationPermission,
 * requestNotificationPermission, showToast, showSnackbar and getInstance; getInstance is what the
 * API calls receive as their session argument.
 */
public class UserDashboardActivity extends PermissionActivity {

    /**
     * Passed to the Navigator reset screens as the caller tag, so those screens get the simple
     * class name of this activity.
     */
    public final static String TAG = UserDashboardActivity.class.getSimpleName();
    private BottomNavigationView bottomNavigation;
    private WifiManager wifiManager;
    /**
     * Every device callback is forwarded to this fragment. showFragment, showRoomDashboard and
     * setCurrentFragment assign it, and onCreate assigns it before any listener is registered in
     * onResume.
     */
    private CallbackFragment currentFragment;
    private ProgressDialog progressDialog;
    /**
     * Together with playbackPosition and playWhenReady, this holds the player position saved by
     * releasePlayer; initPlayer reads it back, so a rebuilt player resumes where the previous one
     * stopped. Before any release the values are 0, 0 and true.
     */
    private int currentWindowIndex;
    /**
     * The only dialog reference kept. Each show*Dialog method overwrites it, so the click handlers
     * and hideKeyboard always act on the most recently created dialog. onPause dismisses it if it
     * is showing.
     */
    private Dialog activeDialog;
    /**
     * A new thread is created on each onStart. onDestroy interrupts it only if it is still alive.
     */
    private WifiCleanupThread cleanupThread;
    /**
     * Counts back presses made while the home list, or any fragment not handled by a branch of
     * onBackPressed, is current. A value of 1 shows the exit hint and any higher value closes the
     * activity.
     */
    private int backPressCount = 0;
    private UserDashboardActivity.PlayerEventListener playerListener;

    /**
     * Request code given to startUpdateFlowForResult and matched in onActivityResult. The result
     * of the update flow is recognised only through this value.
     */
    private static final int APP_UPDATE_CODE = 11;
    /**
     * Set when the update flow returns without RESULT_OK, so onResume does not launch the flexible
     * flow again.
     */
    private boolean updatePromptDeclined;
    private AppUpdateManager appUpdateManager;
    /**
     * Built by initInstallListener. It has to be built before registerInstallListener runs,
     * because otherwise a null listener would be handed to the update manager.
     */
    private InstallStateUpdatedListener installStateListener;

    /**
     * EXOPLAYER SETTINGS
     **/
    private ExoPlayer player;
    private long playbackPosition;
    private boolean playWhenReady = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LAYOUT_STABLE together with LAYOUT_FULLSCREEN lets the content draw under the status
        // bar, and the status bar colour is set to transparent below so the content shows through
        // it.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        setContentView(R.layout.activity_user_things);
        Window window = this.getWindow();
        window.getDecorView().setSystemUiVisibility(flags);
        window.setStatusBarColor(Color.TRANSPARENT);

        // bottomNavigation has to be assigned before handleTargetFragment runs, because that
        // method calls setSelectedItemId and showFragment reads its menu.
        bottomNavigation = findViewById(R.id.activity_user_things_bottomnavigationview);
        progressDialog = new ProgressDialog(this);
        // The listener is installed before handleTargetFragment, so the setSelectedItemId calls
        // made there also run onBottomNavItemSelected.
        bottomNavigation.setOnNavigationItemSelectedListener(this::onBottomNavItemSelected);
        // Taken from the application context. It has to be set before onStart, because the
        // WifiCleanupThread constructor copies this field.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Chooses the first fragment, then may show the in-app notification dialog on top of it.
        handleTargetFragment();
        showInAppFromSplash();

        // The order matters: create the manager, build the listener, register it, then query
        // update availability. onResume runs the same availability query again.
        appUpdateManager = AppUpdateManagerFactory.create(this);
        initInstallListener();
        registerInstallListener();

        registerAppUpdateListener();

    }


    @Override
    protected void onDestroy() {
        // If the cleanup thread is still working, it is interrupted and a
        // WifiRemoveForegroundService is started in the foreground. On Android O and later a
        // service started this way has to call startForeground soon after.
        if (cleanupThread != null && cleanupThread.isAlive()) {
            cleanupThread.interrupt();
            Intent serviceIntent = new Intent(this, WifiRemoveForegroundService.class);
            ContextCompat.startForegroundService(this, serviceIntent);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing the player first stores its position, so an in-app video can resume later.
        releasePlayer();
        if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();
        // Mirrors onResume: the device listeners are unregistered by udid and the mesh
        // subscriptions are dropped by mesh id, using lists read fresh from AppStore.
        for(Device connectedDevice : getAllDevices()) {
            IACEApp.getInstance().getConnectionManager().unregisterListeners(connectedDevice.getUdid());
        }
        for (MeshConfig attr : AppStore.getAllMeshes(this)) {
            IACEApp.getInstance().getConnectionManager().unsubscribeDevice(attr.getMeshId());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Subscribe for available local device for local callbacks
        for (Device connectedDevice : getAllDevices()) {
            IACEApp.getInstance().getConnectionManager().registerListeners(connectedDevice.getUdid(),
                    (udid, deviceStatus) -> postDeviceStatusOnUi(connectedDevice,udid, deviceStatus),
                    this::dispatchDeviceState, null);
        }

        for(MeshConfig attr : AppStore.getAllMeshes(this)) {
            // Mesh messages are routed to onDeviceStatusEvent, whose body is empty, so they are
            // received and dropped.
            IACEApp.getInstance().getConnectionManager().registerMessageListener(attr.getMeshId(),UserDashboardActivity::onDeviceStatusEvent);
        }

        // On API 33 and above the update check runs only once notification permission is held. On
        // older versions it runs on every resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if (hasNotificationPermission()){
                registerAppUpdateListener();
            }
        }else {
            registerAppUpdateListener();
        }
    }

    /**
     * Registered as the mesh message listener in onResume. It takes no action on the uniqueId or
     * state it receives.
     */
    private static void onDeviceStatusEvent(String uniqueId, JSONObject deviceState) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The thread holds the activity only through a WeakReference, so a running cleanup does
        // not keep a destroyed activity in memory.
        cleanupThread = new WifiCleanupThread(this);
        cleanupThread.start();

        // Asks for the notification permission on API 33 and above only. Once it is granted,
        // onResume goes on to run the update check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!hasNotificationPermission()) {
                requestNotificationPermission();
            }
        }
    }

    @Override
    protected void onStop() {
        // The progress dialog is dismissed here, before the activity stops, because a dialog still
        // showing on a stopped activity's window leaks that window.
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The install listener is registered once, in onCreate, and this call removes it.
        unregisterInstallListener();

        super.onStop();
    }

    /*
     * This is used for exoplayer in inapp notification
     */
    private void initPlayer(PlayerView playerView, String videoUrl) {
        // A player is built only when none exists. A second call while a player is alive changes
        // nothing and ignores the new URL.
        if (player == null) {
            player = new ExoPlayer.Builder(this).build();
            playerView.setPlayer(player);

            playerListener = new PlayerEventListener();
            player.addListener(playerListener);

            // The URL string is parsed into a Uri and wrapped by buildMediaSource as a progressive
            // source.
            MediaSource mediaSource = buildMediaSource(Uri.parse(videoUrl));

            // Restores the saved play flag and seeks to the saved window and position. On a first
            // run these are true, 0 and 0, so playback starts at the beginning.
            player.setPlayWhenReady(playWhenReady);
            player.seekTo(currentWindowIndex, playbackPosition);
            // Passing false for both resetPosition and resetState keeps the seek made above
            // instead of starting from zero.
            player.prepare(mediaSource, false, false);
        }
    }

    /** This is to show inapp notification when user comes from the splash screen **/
    private void showInAppFromSplash() {
        // Reads the boolean extra "fromSplash", which defaults to false, so any other launch shows
        // no notification.
        boolean showInApp = getIntent().getBooleanExtra("fromSplash", false);

        if (showInApp)
            showInAppNotification();
    }

    /** Shows the stored in-app notification as a dialog, if there is one **/
    private void showInAppNotification() {
        try {
            // Comparing the serialised object with "{}" skips an empty stored notification, and in
            // that case no dialog is built.
            JSONObject notification = AppStore.getInappNotif(this);
            if (!notification.toString().equals("{}")) {
                // The "content" field holds a JSON string that is parsed a second time. If the
                // field is missing, optString gives "", new JSONObject("") throws JSONException,
                // and the catch at the end logs it, so no dialog is shown.
                JSONObject content = new JSONObject(notification.optString("content"));
                String btnText = content.optString("btn_text", "");
                String bodyType = content.optString("pop_up_body_type", "");
                String videoUrl = content.optString("video_url", "");
                String imageUrl = content.optString("image_url", "");
                String title = content.optString("title", "");
                String bodyText = content.optString("pop_up_body_text", "");
                // cta comes from the outer notification object, while the display fields all come
                // from the nested content.
                String cta = notification.optString("cta", "");

                Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.dialog_inapp_notification);
                ImageView image = dialog.findViewById(R.id.dialog_inapp_notification_image);
                TextView titleText = dialog.findViewById(R.id.inapp_title);
                TextView subtitleText = dialog.findViewById(R.id.dialog_inapp_notification_subtitle);
                TextView cancelText = dialog.findViewById(R.id.dialog_inapp_notification_cancel);
                Button openLinkButton = dialog.findViewById(R.id.dialog_inapp_notification_openLink);
                PlayerView playerView = dialog.findViewById(R.id.dialog_inapp_notification_inapp_video);
                ImageView ytImage = dialog.findViewById(R.id.dialog_inapp_notification_yt_video);

                // The title view is made visible only for a non-empty title. Otherwise it keeps
                // the visibility set in the layout.
                if (!title.equals("")) {
                    titleText.setVisibility(View.VISIBLE);
                    titleText.setText(title);
                }

                if (!btnText.equals("")) {
                    openLinkButton.setVisibility(View.VISIBLE);
                    openLinkButton.setText(btnText);
                    openLinkButton.setOnClickListener(view -> {
                        if (!cta.equals("")) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + cta)));
                        } else if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    openLinkButton.setVisibility(View.GONE);
                }

                // Exactly one kind of body is shown. "video" starts the player, "body" shows
                // non-empty text and "image" loads the URL with Glide. Any other value leaves all
                // three hidden.
                switch (bodyType) {
                    case "video":
                        playerView.setVisibility(View.VISIBLE);
                        initPlayer(playerView, videoUrl);
                        break;
                    case "body":
                        if (!bodyText.equals("")) {
                            subtitleText.setVisibility(View.VISIBLE);
                            subtitleText.setText(bodyText);
                        }
                        break;
                    case "image":
                        image.setVisibility(View.VISIBLE);
                        Glide.with(dialog.getContext()).load(imageUrl).into(image);
                        break;
                }

                // Dismissing here also releases the player, which saves its position and stops the
                // video behind the closed dialog.
                cancelText.setOnClickListener(view -> {
                    dialog.dismiss();
                    releasePlayer();
                });

                // The dialog is shown only when its window and attributes exist. With no window,
                // nothing is displayed.
                Window window = dialog.getWindow();
                WindowManager.LayoutParams lp = window != null ? window.getAttributes() : null;
                if (lp != null) {
                    lp.gravity = Gravity.CENTER;
                    lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    // Not cancelable, so back presses and outside touches do not close it. Only
                    // the cancel text, or the button when there is no cta, closes it.
                    dialog.setCancelable(false);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();
                    // The width is applied after show(), stretching the dialog to the full screen
                    // width with a height that wraps its content.
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        } catch (JSONException e) {
            Logger.info(e.toString());
        }
    }

    /**This method removes from StorageUtils the stored rooms and call the api to remove them
     **/
    private void confirmRoomDelete(String oldId, IconButton yesButton, Button cancelButton, View view) {
        // Deletion goes ahead only when the room exists locally and has no devices. isRoomEmpty
        // returns false for an unknown room, so that case also gets the remove-all-devices toast.
        if (isRoomEmpty(oldId)) {
            // Both buttons are disabled while the request runs, which blocks a second delete. Only
            // the error callback enables them again.
            yesButton.setEnabled(false);
            cancelButton.setEnabled(false);
            yesButton.setText(getString(R.string.dialog_delete_room_btn_txt));
            // On success the room is removed from AppStore and the rooms screen is opened through
            // Navigator. On failure the dialog is dismissed after the toast.
            IaceApi.deleteRoom(getInstance(), oldId, response ->
                    {
                        Logger.info(response);
                        AppStore.removeRoom(this, oldId); //Remove stored rooms.
                        showToast("Room Deleted", Toast.LENGTH_SHORT);
                        Navigator.openUserRooms(this);
                    },
                    error -> {
                        yesButton.setEnabled(true);
                        cancelButton.setEnabled(true);
                        showToast(getString(R.string.app_something_bad), Toast.LENGTH_SHORT);
                        if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();
                    });
        } else {
            showToast(getString(R.string.activity_user_dashboard_remove_all_device_txt), Toast.LENGTH_SHORT);
        }
    }

    /*
     * This callback is used when the device connection state changes
     */
    private void dispatchDeviceState(String uniqueId, boolean deviceState) {

        // true calls onSecondaryAction and false calls onPrimaryAction. runOnUiThread runs the
        // call at once on the main thread and otherwise posts it to the main thread.
        if (deviceState) {
            runOnUiThread(() -> {
                // Skipped while the activity is finishing or the fragment is detached, so a
                // callback that arrives late does not touch a fragment that is being torn down.
                if (!isFinishing() && !currentFragment.isDetached()) {
                    currentFragment.onSecondaryAction(uniqueId);
                }
            });
        } else {
            runOnUiThread(() -> {
                if (!isFinishing() && !currentFragment.isDetached()) {
                    currentFragment.onPrimaryAction(uniqueId);
                }
            });
        }
    }

    /*
     * This callback used when the device live status is received
     */
    private void postDeviceStatusOnUi(Device connectedDevice, String uniqueId, DeviceState deviceStatus) {
        // Runs on the main thread. It stores the new state on the captured Device, calls the
        // secondary action if the device is connected and the primary action otherwise, then
        // always calls the tertiary action with the Device's own udid.
        runOnUiThread(() -> {

            if(!isFinishing() && !currentFragment.isDetached()) {
                connectedDevice.setState(deviceStatus);
                if(deviceStatus.isConnected()) {
                    currentFragment.onSecondaryAction(uniqueId);
                } else {
                    currentFragment.onPrimaryAction(uniqueId);
                }
                // Update the fragment to represent the status
                currentFragment.onTertiaryAction(connectedDevice.getUdid());
            }
        });
    }

    /**
     * completeUpdate installs the flexible update that has already been downloaded, which restarts
     * the app.
     */
    private void onUpdateInstallClicked(Snackbar snackbar, View view) {
        // If the "Install" action is clicked, hide the snackbar.
        snackbar.dismiss();

        if (appUpdateManager != null) {
            // Triggers the completion of the update of the app for flexible flow.
            appUpdateManager.completeUpdate();
        }
    }

    /**
     * DOWNLOADED offers the install snackbar. INSTALLED unregisters this listener because no
     * further states are expected. Every other status is only logged.
     */
    private void onInstallStateUpdated(InstallState installState) {
        // Notify the User that the update is downloaded
        if (installState.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateSnackbar();
        } else if (installState.installStatus() == InstallStatus.INSTALLED) {
            if (appUpdateManager != null) {
                appUpdateManager.unregisterListener(installStateListener);
            }
        } else {
            Logger.debug("InstallStateUpdatedListener: state: %s", installState.installStatus());
        }
    }

    /**
     * Wraps onInstallStateUpdated as the listener object. It has to run before
     * registerInstallListener and unregisterInstallListener so they act on a non-null listener.
     */
    public void initInstallListener() {
        installStateListener = this::onInstallStateUpdated;
    }

    /**
     * Does nothing while appUpdateManager is null, which is the case before onCreate creates it.
     */
    public void registerInstallListener() {
        if (appUpdateManager != null) {
            appUpdateManager.registerListener(installStateListener);
        }
    }

    public void unregisterInstallListener() {
        if (appUpdateManager != null) {
            appUpdateManager.unregisterListener(installStateListener);
        }
    }

    /**
     * Each selection builds a new fragment instance. The profile item shows RoutineFormController,
     * and any unknown id falls back to ThingsFragment.
     */
    private boolean onBottomNavItemSelected(MenuItem item) {
        item.setChecked(true);
        switch (item.getItemId()) {
            case R.id.userhome:
                showFragment(new ThingsFragment());
                break;
            case R.id.userroom:
                showFragment(new RoomsFragment());
                break;
            case R.id.userroutines:
                showFragment(new RoutinesFragment());
                break;
            case R.id.userprofile:
                showFragment(new RoutineFormController());
                break;
            default:
                showFragment(new ThingsFragment());
        }
        // Returning false tells BottomNavigationView not to mark the item selected itself, which
        // is why setChecked(true) is called at the start of this method.
        return false;
    }

    /**
     * Adds the app clock time under "ts", then sends the update to the group over the connection
     * manager. If the group has local members, it also merges the update into the stored state,
     * pushes the merged state to the server, saves it and refreshes the fragment.
     */
    public void handleDeviceUpdate(DeviceSummary group, SettingsRecord state, JSONObject updates) {
        // Broadcasting Entire Group member device about the update.
        long timeStamp = IACEApp.getInstance().getCurrentTimeMillis();
        try {
            // If put fails, the JSONException is logged and the update is still sent, just without
            // "ts".
            updates.put("ts", timeStamp);
        } catch (JSONException e) {
            Logger.info(e.toString());
        }

        IACEApp.getInstance().getConnectionManager().sendGroupUpdate(group.getId(), updates);
        try {
            List<Device> groupDevices = AppStore.getThingsInGroup(this, group.getId());
            // A group with no stored member devices stops here. It still got the
            // connection-manager send above, but no server push and no local save.
            if (groupDevices == null || groupDevices.isEmpty()) return;
            // The merge uses the same timeStamp that was put into the update, so the local state
            // and the sent message carry the same time.
            state.mergeSettings(updates, timeStamp); //Merge with previous state
            updateDeviceState(state.toJsonWithValue(), group.getId(), false);
            AppStore.updateGroupState(this, state); //Save local state
            if (null != currentFragment) currentFragment.onTertiaryAction(group.getId());
        } catch (JSONException e) {
            Logger.warning(e.toString());
        }
    }

    public void updateDeviceState(JSONObject updates, String udid, boolean background) {
        // The background flag is passed straight to IaceApi.setGroupState. Both the success and
        // the error responses are only logged.
        IaceApi.setGroupState(udid, getInstance(), updates, background, UserDashboardActivity::logMessage, UserDashboardActivity::logError);
    }

    private static void logError(VolleyError error) {
        Logger.error(error.toString());
    }

    private static void logMessage(String response) { Logger.info(response); }

    /**
     * Sends device.toJson() through IaceApi.setRoutine with the caller's listeners. If toJson or
     * the call throws, the exception is logged and neither listener is called.
     */
    public void requestDeviceInfo(Device2 device, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
        try {
            IaceApi.setRoutine(getInstance(), device.toJson(), successListener, errorListener);
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Returns the group state's "settings" object. It falls back to a fresh {"pow":0} when there
     * is no stored state, when "settings" is missing or empty, or when reading it throws.
     */
    public JSONObject getDeviceSettings(String uniqueId) {
        SettingsRecord state = AppStore.getGroupState(this, uniqueId);
        if (state == null) {
            return defaultPowerPayload();
        }
        try {
            JSONObject settings = state.toJson().optJSONObject("settings");
            if (settings == null) {
                return defaultPowerPayload();
            }
            return settings.length() == 0 ? defaultPowerPayload() : settings;
        } catch (JSONException | NullPointerException e) {
            Logger.warning(e.toString());
            return defaultPowerPayload();
        }
    }

    /**
     * Works like getDeviceSettings but reads the single device status from AppStore. It returns
     * {"pow":0} when the status is missing, its settings are empty, or reading them throws.
     */
    public JSONObject getDeviceStateJson(String uniqueId) {
        DeviceState state = AppStore.getThingStatus(this, uniqueId);
        if (state == null) {
            return defaultPowerPayload();
        }
        try {
            JSONObject settings = state.getSettingsJson();
            return settings.length() == 0 ? defaultPowerPayload() : settings;
        } catch (Exception e) {
            Logger.warning(e.toString());
            return defaultPowerPayload();
        }
    }

    /** Fallback state with power turned off **/
    private JSONObject defaultPowerPayload() {
        JSONObject jsonPow = new JSONObject();
        try {
            // With a literal key and an int value this put does not throw in practice. The catch
            // still returns the object, empty in that case.
            jsonPow.put("pow", 0);
            return jsonPow;
        } catch (JSONException e) {
            Logger.error(e.toString());
            return jsonPow;
        }
    }

    /**
     * Sends the command with the current app time as its timestamp. On delivery the fragment
     * refreshes that device, and on failure nothing happens.
     */
    public void sendDeviceCommand(Device device, JSONObject updates) {
        long timeStamp = IACEApp.getInstance().getCurrentTimeMillis();
        try {
            IACEApp.getInstance().getConnectionManager().sendStateUpdate(device, updates, timeStamp, new ConnectionManager.ResultCallback() {
                @Override
                public void onSuccess(DeviceState deviceState) {
                    // On successful delivery update the fragment to represent the status
                    if (null != currentFragment) currentFragment.onTertiaryAction(device.getUdid());
                }

                @Override
                public void onFailure() {

                }
            });
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Get all type of devices
     */
    public List<Device> getAllDevices() {
        return AppStore.getAllThings(this);
    }

    /**
     * A device counts as active when the connection manager has a locally reachable IP for it.
     * Otherwise the stored status decides, and a device with no stored status counts as inactive.
     */
    public boolean isDeviceActive(Device device) {
        //Check for locally reachable IP
        if (IACEApp.getInstance().getConnectionManager().getReachableIp(device) != null) {
            return true;
        } else {
            DeviceState devState = AppStore.getThingStatus(this, device.getUdid());
            if (devState == null) return false;
            return devState.isConnected();
        }
    }

    /**
     * Replaces whatever is in the frame and sets currentFragment at once. commit() is
     * asynchronous, so the field can point at a fragment that is not attached yet, which is why
     * the callbacks check isDetached.
     */
    protected void showFragment(CallbackFragment fragment) {
        /**
         * Show fragments based on the bottom navigation menu
         **/
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.activity_user_things_frameLayout, fragment);
        transaction.commit();
        currentFragment = fragment;
        // The routines item is checked here as well, so a RoutinesFragment shown without a tap
        // still shows as selected.
        if (fragment instanceof RoutinesFragment) {
            bottomNavigation.getMenu().findItem(R.id.userroutines).setChecked(true);
        }
    }

    /**
     * Lets code outside the navigation show a fragment and still have the device callbacks reach
     * it.
     */
    public void setCurrentFragment(CallbackFragment fragment) {
        currentFragment = fragment;
    }

    /**
     * This onBackPressed is overriden so that the user can exit the app with onBackPressed
     * twice on home screen
     **/
    @Override
    public void onBackPressed() {
        // Profile, rooms and routines go back to the home list and check the first menu item. A
        // room dashboard goes back to the rooms list without changing the selection. Anything else
        // uses the press counter: the first press shows a toast and the second finishes the
        // activity.
        if (currentFragment instanceof RoutineFormController) {
            showFragment(new ThingsFragment());
            bottomNavigation.getMenu().getItem(0).setChecked(true);
        } else if (currentFragment instanceof RoomsFragment) {
            showFragment(new ThingsFragment());
            bottomNavigation.getMenu().getItem(0).setChecked(true);
        } else if (currentFragment instanceof RoomDashboardFragment) {
            showFragment(new RoomsFragment());
        } else if (currentFragment instanceof RoutinesFragment) {
            showFragment(new ThingsFragment());
            bottomNavigation.getMenu().getItem(0).setChecked(true);
        } else {
            backPressCount++;
            if (backPressCount == 1){
                showToast(getString(R.string.userthings_activity_smarthome_exit), Toast.LENGTH_SHORT);
            } else if (backPressCount > 1){
                // finish() runs before the default back handling, so the activity closes even if
                // the default handling would not close it.
                finish();
                super.onBackPressed();
            }
        }
    }

    /**
     * Starts the routine on the server. handleRoutineRunResponse reports success, and any Volley
     * error is logged without its details.
     */
    public void runRoutine(String routUdid) {
        IaceApi.runRoutine(getInstance(), routUdid,
                this::handleRoutineRunResponse,
                UserDashboardActivity::logRoutineRunError);
    }

    private static void logRoutineRunError(VolleyError error) {
        Logger.error("Routine Run Error");
    }

    private void handleRoutineRunResponse(String response) {
        try {
            JSONObject object = new JSONObject(response);
            // A "code" of STATUS_SUCCESS in any letter case shows the success toast. Any other
            // code is logged, and a missing "code" throws JSONException, which logs the whole
            // response.
            String responseCode = object.getString("code");
            if (responseCode.equalsIgnoreCase("STATUS_SUCCESS")) {
                showToast(getString(R.string.create_routine_activity_ran_success_txt), Toast.LENGTH_SHORT);
            } else {
                Logger.error(response);
            }
        } catch (JSONException e) {
            Logger.error(e.toString());
            Logger.error(response);
        }
    }

    /**
     * Builds, stores in activeDialog and shows the rename dialog for one room. The field is
     * prefilled with the stored name, or with "" when the room is not in AppStore. A saved name is
     * also written into the given list holder.
     */
    public void showChangeRoomDialog(String roomId, RoomAdapter.RoomViewHolder holder) {
        activeDialog = new Dialog(this);
        activeDialog.setContentView(R.layout.dialog_change_room);

        IconButton save_changes_button = activeDialog.findViewById(R.id.dialog_change_room_saveChanges_button);
        Button cancel_dialog_textview = activeDialog.findViewById(R.id.dialog_change_room_cancel_dialog_textView);

        cancel_dialog_textview.setOnClickListener(view -> {
            activeDialog.dismiss();
        });

        Room room = AppStore.getRoom(this, roomId);
        String roomName = "";
        if (room != null)
            roomName = room.getName();

        EditText editText = activeDialog.findViewById(R.id.dialog_change_room_editText);
        TextInputLayout nameTIL = activeDialog.findViewById(R.id.dialog_change_room_editText_textIL);

        /**Listen to the change in text **/
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Clears any error shown on the input as soon as the text changes.
                if (nameTIL.getError() != null && nameTIL.getError() != "")
                    nameTIL.setError("");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Set after the watcher is attached. At that point no error is shown yet, so the watcher
        // has nothing to clear.
        editText.setText(roomName);

        save_changes_button.setOnClickListener(view -> {
            try {
                // The empty check uses the untrimmed text. A name made only of spaces passes it,
                // becomes "" after trimming and then fails the length rule instead.
                if (editText.getText() == null || editText.getText().toString().equals("")) {
                    nameTIL.setError(getString(R.string.dilaog_name_change_warning_txt));
                } else {
                    String clean_roomName = editText.getText().toString().trim();
                    // The trimmed name must be 3 to 15 characters long. For example "Den" (3) is
                    // accepted, while "TV" (2) and any 16-character name get the
                    // minimum-characters error.
                    if (clean_roomName.length() > 2 && clean_roomName.length() < 16) {
                        // Both buttons are disabled while the rename runs. Both the success and
                        // the error callbacks dismiss the dialog.
                        save_changes_button.setEnabled(false);
                        cancel_dialog_textview.setEnabled(false);
                        hideKeyboard(this);
                        save_changes_button.setText(getString(R.string.dialog_change_room_btn_txt));
                        IaceApi.renameRoom(getInstance(), roomId,
                                clean_roomName,
                                response ->
                                {
                                    Logger.info(response);
                                    // The room is read again from AppStore in the callback, so the
                                    // rename is applied to the current stored copy and not to the
                                    // one read when the dialog opened.
                                    Room room1 = AppStore.getRoom(this, roomId);
                                    if (room1 != null)
                                        room1.setName(clean_roomName);
                                    AppStore.updateRoom(this, room1);

                                    holder.roomTitle.setText(clean_roomName);
                                    activeDialog.dismiss();
                                    showToast(getString(R.string.ativity_user_dashboard_room_change_success_txt), Toast.LENGTH_SHORT);
                                },
                                error ->
                                {
                                    // For a ClientError the response body is decoded as UTF-8. A
                                    // JSON body with "message" shows that message, a body that is
                                    // not JSON is shown raw, and the dialog is dismissed after any
                                    // error.
                                    if (error instanceof NoConnectionError) {
                                        getText(R.string.app_no_internet);
                                    } else if (error instanceof TimeoutError) {
                                        getText(R.string.app_timeout_error);
                                    } else if (error instanceof ClientError) {
                                        byte[] b = error.networkResponse.data;
                                        if (b != null) {
                                            String res = new String(b, StandardCharsets.UTF_8);
                                            try {
                                                JSONObject obj = new JSONObject(res.toString());
                                                if (obj.has("message")) {
                                                    String message = obj.getString("message");
                                                    showToast(message, Toast.LENGTH_LONG);
                                                }
                                            } catch (JSONException e) {
                                                showToast(res.toString(), Toast.LENGTH_LONG);
                                            }
                                        }
                                    }
                                    activeDialog.dismiss();
                                });
                    } else {
                        nameTIL.setError(getString(R.string.dialog_change_name_minimum_chars_for_name_txt));
                    }
                }
            } catch (Exception e) {
                Logger.error(e.toString());
            }
        });

        // The window is set up before show(), with dim-behind, centred gravity, a transparent
        // background and full width.
        Window dialogWindow = activeDialog.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            activeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        activeDialog.show();
    }

    /**
     * Looks for focus in activeDialog's window, not the activity's, so it works only while a
     * dialog is the tracked one. When no view has focus it does nothing.
     */
    public void hideKeyboard(UserDashboardActivity activity) {
        // Check if no view has focus:
        View view = activeDialog.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * The room id travels as the "id" argument of the fragment. Unlike showFragment, this method
     * does not touch the bottom navigation.
     */
    private void showRoomDashboard(CallbackFragment fragment, String idRoomDashboard) {
        // Shows the room dashboard for the given room id
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("id", idRoomDashboard);
        fragment.setArguments(bundle);
        transaction.replace(R.id.activity_user_things_frameLayout, fragment);
        transaction.commit();
        currentFragment = fragment;
    }

    private void handleTargetFragment() {
        // Routes on the "target_frag" extra. Without it the home list is shown and the selected
        // nav item is left unchanged.
        String targetFrag = getIntent().getStringExtra("target_frag");
        if (targetFrag != null) {
            String idRoomDashboard = getIntent().getStringExtra("id");
            switch (targetFrag) {
                case "userroom":
                    showFragment(new RoomsFragment());
                    bottomNavigation.setSelectedItemId(R.id.userroom);
                    break;
                case "userprofile":
                    showFragment(new RoutineFormController());
                    bottomNavigation.setSelectedItemId(R.id.userprofile);
                    break;
                case "userroutines":
                    showFragment(new RoutinesFragment());
                    bottomNavigation.setSelectedItemId(R.id.userroutines);
                    break;
                case "roomDashboard":
                    // setSelectedItemId works like a tap and runs the nav listener, which shows a
                    // RoomsFragment. The dashboard is shown after it, so it replaces that fragment
                    // and becomes currentFragment.
                    bottomNavigation.setSelectedItemId(R.id.userroom);
                    showRoomDashboard(new RoomDashboardFragment(), idRoomDashboard);
                    break;
                default:
                    showFragment(new ThingsFragment());
                    bottomNavigation.setSelectedItemId(R.id.userhome);
            }
        } else {
            showFragment(new ThingsFragment());
        }
    }

    /**
     * Builds, stores and shows the rename dialog for one device. On success, or when there is no
     * connection, the new name is written to the Device, the given text view and AppStore.
     */
    private void showRenameDialog(Device thing, TextView name_txt_view) {
        activeDialog = new Dialog(this);
        activeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activeDialog.setCancelable(true);
        Window dialogWindow = activeDialog.getWindow();
        Objects.requireNonNull(dialogWindow);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        activeDialog.setContentView(R.layout.dialog_change_device_name);

        IconButton rename_iconButton = activeDialog.findViewById(R.id.dialog_change_device_name_update_button);
        Button cancel_btn = activeDialog.findViewById(R.id.dialog_change_device_name_cancel_button);
        EditText input_new_name = activeDialog.findViewById(R.id.dialog_change_device_name_edittext);

        input_new_name.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // setMaxEms limits the field width in ems, not the number of characters. The length rule
        // is checked on click.
        input_new_name.setMaxEms(15);
        input_new_name.setText(thing.getDisplayName());

        rename_iconButton.setOnClickListener(view -> {

            String newName = input_new_name.getText().toString().trim();

            // The trimmed name must be 2 to 15 characters long: "A" and any 16-character name are
            // rejected, "AB" is accepted.
            if (newName.length() <= 1 || newName.length() >= 16) {
                input_new_name.requestFocus();
                input_new_name.setError(getString(R.string.fragment_user_profile_minimum_chars_for_name_txt));
            } else {
                rename_iconButton.setText(getString(R.string.app_updating_action_txt));
                hideKeyboard(this);
                rename_iconButton.setEnabled(false);
                cancel_btn.setEnabled(false);

                IaceApi.renameThing(getInstance(), thing.getUdid(),
                        newName,
                        response -> {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String code = jsonObject.getString("code");
                                // Only the code THING_UPDATED applies the new name locally and
                                // closes the dialog. A response that is not JSON also closes it,
                                // after logging.
                                if (code.equals("THING_UPDATED")) {
                                    showToast(R.string.fragment_settings_device_name_update_success_tv, Toast.LENGTH_SHORT);
                                    thing.setName(newName);
                                    name_txt_view.setText(newName);
                                    AppStore.updateThing(UserDashboardActivity.this, thing);
                                    if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();
                                }
                            } catch (JSONException e) {
                                Logger.error(e.toString());
                                if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();
                            }
                        },
                        error -> {
                            Logger.error("remove device error = %s", error.toString());
                            // With no connection, the rename is stored as a PendingRequest of type
                            // "update_thing_name" holding the session, udid and name. It is then
                            // applied locally as if it had succeeded, and the app job is scheduled
                            // if none is scheduled yet.
                            if (error instanceof NoConnectionError) {
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("sessionId", getInstance());
                                    json.put("udid", thing.getUdid());
                                    json.put("name", newName);

                                    AppDatabase appDatabase = AppDatabase.getInstance(this);
                                    PendingRequest ops = new PendingRequest("update_thing_name",
                                            json.toString(), "thing");
                                    appDatabase.getPendingRequestDao().insert(ops);

                                    showToast(R.string.fragment_settings_device_name_update_success_tv,
                                            Toast.LENGTH_SHORT);

                                    thing.setName(newName);
                                    name_txt_view.setText(newName);
                                    AppStore.updateThing(UserDashboardActivity.this, thing);

                                    if (!IACEApp.getInstance().isJobScheduled(this))
                                        IACEApp.getInstance().scheduleJob();
                                } catch (JSONException e) {
                                    Logger.info(e.toString());
                                }
                            }
                            // Every error path ends here, so the dialog closes whether or not the
                            // request was queued.
                            if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();
                        });

            }
        });

        cancel_btn.setOnClickListener(view -> activeDialog.dismiss());

        activeDialog.show();
        Window window = activeDialog.getWindow();
        // The width and gravity are set after show(), as in the other dialogs.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK for the update request sets updatePromptDeclined, which
        // stops checkAppUpdateAvailability from launching the flexible flow again while this
        // activity instance lives.
        if (requestCode == APP_UPDATE_CODE) {

            if (resultCode != Activity.RESULT_OK) {
                updatePromptDeclined = true;
                showSnackbar("App update failed", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * The confirmation dialog is not cancelable, so only its buttons close it or act on it. Yes is
     * handled by onResetConfirmClicked.
     */
    private void showResetDeviceDialog(Context context, Device thing) {
        activeDialog = new Dialog(context);
        activeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activeDialog.setCancelable(false);
        Window dialogWindow = activeDialog.getWindow();
        if(dialogWindow != null) dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        activeDialog.setContentView(R.layout.fragment_settings_reset_device_confirm_dialog);

        IconButton yes_button = activeDialog.findViewById(R.id.settings_fragment_reset_dialog_yes);
        Button cancel_btn = activeDialog.findViewById(R.id.settings_fragment_reset_dialog_cancel);

        yes_button.setOnClickListener(v -> onResetConfirmClicked(yes_button, thing, v));
        cancel_btn.setOnClickListener(v -> onResetCancelClicked(v));

        activeDialog.show();
    }

    /**
     * Runs one asynchronous availability query, with only a success listener. Nothing is kept
     * registered after it, and a failed query is silent.
     */
    public void registerAppUpdateListener() {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(
                this::checkAppUpdateAvailability);
    }

    /**
     * The flexible flow is preferred. The immediate flow is used when only it is allowed. If no
     * update is available but one is already downloaded, the install snackbar is shown.
     */
    private void checkAppUpdateAvailability(AppUpdateInfo appUpdateInfo) {
        if (appUpdateInfo.updateAvailability()
                == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(
                AppUpdateType.FLEXIBLE)) {
            // A declined flexible prompt is not launched again while this screen lives.
            if (updatePromptDeclined) return;
            try {
                appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.FLEXIBLE,
                        this,
                        APP_UPDATE_CODE
                );
            } catch (IntentSender.SendIntentException e) {
                Logger.info(e.toString());
            }
        } else if (appUpdateInfo.updateAvailability()
                == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(
                AppUpdateType.IMMEDIATE)) {
            try {
                appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.IMMEDIATE,
                        this,
                        APP_UPDATE_CODE);
            } catch (IntentSender.SendIntentException e) {
                Logger.info(e.toString());
            }
        } else if (appUpdateInfo.installStatus()
                == InstallStatus.DOWNLOADED) {
            // Notify user that update is downloaded
            showUpdateSnackbar();
        } else {
            Logger.error("checkForAppUpdateAvailability: something else");
        }
    }

    /**
     * The snackbar is attached to the content root and forced to bottom gravity. Its Install
     * action calls onUpdateInstallClicked, which completes the flexible update.
     */
    private void showUpdateSnackbar() {
        View view = findViewById(android.R.id.content);
        Snackbar snackbar = Snackbar.make(view,
                "An update has just been downloaded.",
                Snackbar.LENGTH_INDEFINITE);
        View snackBarView = snackbar.getView();
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) snackBarView.getLayoutParams();
        params.gravity = Gravity.BOTTOM;
        snackBarView.setLayoutParams(params);

        snackbar.setDuration(Snackbar.LENGTH_LONG);
        snackbar.show();
        snackbar.setAction("Install", view1 -> onUpdateInstallClicked(snackbar, view1));
    }

    /**
     * Rows depend on role. A primary user sees all four rows. An admin gets share and
     * remove-shared, and the move row is relabelled as rename. Any other user sees only
     * remove-shared. Force remove appears only for the primary user.
     */
    public void showQuickActionsDialog(Device thingRecord, TextView nameTxt) {
        activeDialog = new Dialog(this);
        activeDialog.setContentView(R.layout.dialog_device_quick_actions);
        // Layouts
        RelativeLayout share_rL = activeDialog.findViewById(R.id.dialog_device_quick_actions_shareThisDevice_linearLayout);
        RelativeLayout moveToRoom_rL = activeDialog.findViewById(R.id.dialog_device_quick_actions_moveToRoom_relativeLayout);
        RelativeLayout remove_rL = activeDialog.findViewById(R.id.dialog_device_quick_actions_removeThisDevice_relativeLayout);
        RelativeLayout force_remove_rL = activeDialog.findViewById(R.id.dialog_device_quick_actions_forceRemove_relativeLayout);

        TextView text = activeDialog.findViewById(R.id.dialog_device_quick_actions_remove_device_textview);
        ImageView image = activeDialog.findViewById(R.id.dialog_device_quick_actions_remove_device_image);

        TextView renameTxt = activeDialog.findViewById(R.id.dialog_device_quick_actions_change_room_textView);
        ImageView renameImg = activeDialog.findViewById(R.id.dialog_device_quick_actions_change_room_image);

        if (thingRecord.isPrimaryUser()) {
            share_rL.setVisibility(View.VISIBLE);
            moveToRoom_rL.setVisibility(View.VISIBLE);
            remove_rL.setVisibility(View.VISIBLE);
            image.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_settings_icon_reset));
            force_remove_rL.setVisibility(View.VISIBLE);
        } else if (thingRecord.isAdmin()) {
            share_rL.setVisibility(View.VISIBLE);
            // For an admin, the move-to-room row keeps the visibility set in the layout but shows
            // the rename label and icon, and onQuickActionMoveToRoom then opens the rename dialog.
            renameTxt.setText(getString(R.string.fragment_settings_change_name_tv));
            renameImg.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_abc));
            remove_rL.setVisibility(View.VISIBLE);
            text.setText(getString(R.string.fragment_settings_remove_shared_device));
            image.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_remove_shared_device));
            force_remove_rL.setVisibility(View.GONE);
        } else {
            share_rL.setVisibility(View.GONE);
            moveToRoom_rL.setVisibility(View.GONE);
            text.setText(getString(R.string.fragment_settings_remove_shared_device));
            remove_rL.setVisibility(View.VISIBLE);
            image.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_remove_shared_device));
            force_remove_rL.setVisibility(View.GONE);
        }

        moveToRoom_rL.setOnClickListener(view -> onQuickActionMoveToRoom(thingRecord, nameTxt, view));

        remove_rL.setOnClickListener((v) -> onQuickActionRemove(thingRecord, v));

        force_remove_rL.setOnClickListener(v -> {
            onQuickActionForceRemove(thingRecord, v);

        });

        share_rL.setOnClickListener(v -> {
            onQuickActionShare(thingRecord, v);
        });

        Button close_btn = activeDialog.findViewById(R.id.dialog_device_quick_actions_close_button);
        close_btn.setOnClickListener(v -> {
            onQuickActionsClose(v);
        });
        Window dialogWindow = activeDialog.getWindow();
        if(dialogWindow != null) {
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialogWindow.setGravity(Gravity.CENTER);
        }
        activeDialog.show();
    }

    /**
     * The primary user goes to the room picker for this device with mode "OLD". Any other user
     * gets the rename dialog.
     */
    private void onQuickActionMoveToRoom(Device thingRecord, TextView nameTxt, View view) {
        if(activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();
        if (thingRecord.isPrimaryUser()) {
            Navigator.openUserListRooms(this, thingRecord.getUdid(), "OLD");
        } else {
            showRenameDialog(thingRecord, nameTxt);
        }
    }

    /**
     * The quick-actions dialog is dismissed first, because the next dialog replaces activeDialog.
     * The primary user gets the reset confirmation and any other user the remove-shared
     * confirmation.
     */
    private void onQuickActionRemove(Device thingRecord, View v) {
        activeDialog.dismiss();
        if (thingRecord.isPrimaryUser()) {
            showResetDeviceDialog(this, thingRecord);
        } else {
            showRemoveSharedDialog(thingRecord.getUdid());
        }
    }

    /**
     * Acts only for the primary user, the only role for which the force-remove row is visible.
     */
    private void onQuickActionForceRemove(Device thingRecord, View v) {
        activeDialog.dismiss();
        if (thingRecord.isPrimaryUser()) {
            showForceRemoveDialog(this, thingRecord);
        }
    }

    private void onQuickActionShare(Device thingRecord, View v) {
        Navigator.openShareDevice(this, thingRecord.getUdid());
        if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();
    }

    private void onQuickActionsClose(View v) {
        activeDialog.dismiss();
    }

    /**
     * Reuses the reset confirmation layout with its own title and subtitle. The subtitle is
     * subtitle1, the device display name, subtitle2, a blank line, then subtitle3.
     */
    private void showForceRemoveDialog(UserDashboardActivity thisClass, Device thing){
        activeDialog = new Dialog(thisClass);
        activeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activeDialog.setCancelable(false);
        Window dialogWindow = activeDialog.getWindow();
        Objects.requireNonNull(dialogWindow).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        activeDialog.setContentView(R.layout.fragment_settings_reset_device_confirm_dialog);

        Button yes_btn = activeDialog.findViewById(R.id.settings_fragment_reset_dialog_yes);
        Button cancel_btn = activeDialog.findViewById(R.id.settings_fragment_reset_dialog_cancel);

        TextView title = activeDialog.findViewById(R.id.settings_fragment_reset_dialog_title);
        TextView subtitle = activeDialog.findViewById(R.id.settings_fragment_reset_dialog_subtitle);

        title.setText(R.string.fragment_settings_btn_force_remove_device);
        String text = getString(R.string.fragment_settings_force_remove_subtitle1) + " " +
                thing.getDisplayName() + " " +
                getString(R.string.fragment_settings_force_remove_subtitle2) +"\n\n"+
                getString(R.string.fragment_settings_force_remove_subtitle3);
        subtitle.setText(text);

        yes_btn.setOnClickListener(v -> {
            onForceRemoveConfirmed(thing, v);
        });
        cancel_btn.setOnClickListener(v -> {
            onForceRemoveCancelClicked(v);
        });

        activeDialog.show();
    }

    private void onResetCancelClicked(View view) { if (activeDialog!=null && activeDialog.isShowing()) activeDialog.dismiss();}

    /**
     * Yes is disabled first, which blocks repeat taps. The firmware library version string is read
     * as an integer. An admin with version above 1, for example "2", goes to cloud reset, while
     * version 1 goes to the regular reset screen, and then this activity finishes. Anyone else
     * goes to direct-mode reset only above version 1.
     */
    private void onResetConfirmClicked(IconButton yesButton, Device thing, View v) {
        yesButton.setEnabled(false);
        if (thing.isAdmin()) {
            int firmwareLibVer;
            String libVer = thing.getFirmwareLibVersion();
            firmwareLibVer = Integer.parseInt(libVer);
            if (firmwareLibVer > 1) {
                Navigator.openResetFromCloud(this, thing.getUdid(), false, TAG);
            } else {
                Navigator.openResetDevice(this, thing.getUdid(), TAG);
            }
            finish();
        } else {
            int firmwareLibVer;
            String libVer = thing.getFirmwareLibVersion();
            firmwareLibVer = Integer.parseInt(libVer);
            if (firmwareLibVer > 1) {
                Navigator.openResetInDirectMode(this, thing.getUdid(), TAG);
            }
        }
    }

    private void onForceRemoveCancelClicked(View v) {
        if (activeDialog !=null && activeDialog.isShowing()) activeDialog.dismiss();
    }

    /**
     * Opens cloud reset with the force flag set to true. This dialog is not dismissed here.
     */
    private void onForceRemoveConfirmed(Device thing, View v) {
        Navigator.openResetFromCloud(this, thing.getUdid(), true, TAG);
    }

    /**
     * Builds, stores and shows the delete confirmation. newName fills the formatted confirmation
     * text, and the yes button hands idRoom to confirmRoomDelete.
     */
    public void showDeleteRoomDialog(String idRoom, String newName) {
        activeDialog = new Dialog(this);
        activeDialog.setContentView(R.layout.dialog_delete_room);

        TextView text = activeDialog.findViewById(R.id.dialog_delete_room_text);
        IconButton yes_button = activeDialog.findViewById(R.id.dialog_delete_room_yes_button);
        Button cancel_textView = activeDialog.findViewById(R.id.dialog_delete_room_cancel_textview);

        text.setText(getString(R.string.dialog_delete_room_delete_confirmation_tv, newName));

        cancel_textView.setOnClickListener(view -> {
            onDeleteRoomCancelClicked(view);
        });

        yes_button.setOnClickListener(view -> {
            confirmRoomDelete(idRoom, yes_button, cancel_textView, view);
        });

        Window window = activeDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            activeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        activeDialog.show();
    }

    private void onDeleteRoomCancelClicked(View view) {
        if(activeDialog != null && activeDialog.isShowing())
        activeDialog.dismiss();
    }

    /**
     * This method inflates and shows a dialog on clicking remove device from
     * the list of items.
     **/
    private void showRemoveSharedDialog(String uniqueId) {
        activeDialog = new Dialog(this);
        activeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activeDialog.setCancelable(true);
        Window dialogWindow = activeDialog.getWindow();
        if(dialogWindow != null) dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        activeDialog.setContentView(R.layout.fragment_shared_device_remove_device_dialog);

        IconButton yes_button = activeDialog.findViewById(R.id.fragment_shared_device_remove_device_yes_button);
        Button cancel_btn = activeDialog.findViewById(R.id.fragment_shared_device_remove_device_cancel_button);

        yes_button.setOnClickListener(view -> {
            onRemoveSharedDeviceConfirmed(yes_button, cancel_btn, uniqueId, view);
        });

        cancel_btn.setOnClickListener(view -> {
            onRemoveSharedCancelClicked(view);
        });

        activeDialog.show();
    }

    /**
     * Lets the current fragment remove the device shared earlier
     **/
    private void onRemoveSharedDeviceConfirmed(IconButton yes_button, Button cancel_btn, String uniqueId, View v) {
        yes_button.setEnabled(false);
        cancel_btn.setEnabled(false);
        yes_button.setText(getString(R.string.dialog_remove_device_dialog));
        if (currentFragment instanceof ThingsFragment) {
            ((ThingsFragment) currentFragment).removeThing(uniqueId, activeDialog);
        } else if (currentFragment instanceof RoomDashboardFragment) {
            ((RoomDashboardFragment) currentFragment).confirmRemoveDevice(uniqueId, activeDialog);
        }
    }

    private void onRemoveSharedCancelClicked(View view) {
        activeDialog.dismiss();
    }

    private MediaSource buildMediaSource(Uri uri) {
        // Builds a progressive source, meant for a single media file, with "exoplayer-codelab" as
        // the user agent.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, "exoplayer-codelab");
        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(uri));
    }

    /**
     * The play flag, position and window index are saved before release, and the field is set to
     * null so the next initPlayer builds a new player.
     */
    private void releasePlayer() {
        if (player != null) {
            playWhenReady = player.getPlayWhenReady();
            playbackPosition = player.getCurrentPosition();
            currentWindowIndex = player.getCurrentWindowIndex();
            player.removeListener(playerListener);
            player.release();
            player = null;
        }
    }

    /**
     * Returns true only for a room known to AppStore that has no devices. An unknown id returns
     * false.
     */
    private boolean isRoomEmpty(String roomId) {
        if (AppStore.getRoom(this, roomId) != null) {
            List<Device> roomDevices = AppStore.getThingsInRoom(this, roomId);
            return roomDevices.isEmpty();
        }
        return false;
    }

    /**
     * Logs each playback state change with a padded state name. The class is static, so it holds
     * no reference to the activity.
     */
    private static class PlayerEventListener implements Player.Listener {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            String stateString;
            switch (playbackState) {
                case ExoPlayer.STATE_IDLE:
                    stateString = "ExoPlayer.STATE_IDLE      -";
                    break;
                case ExoPlayer.STATE_BUFFERING:
                    stateString = "ExoPlayer.STATE_BUFFERING -";
                    break;
                case ExoPlayer.STATE_READY:
                    stateString = "ExoPlayer.STATE_READY     -";
                    break;
                case ExoPlayer.STATE_ENDED:
                    stateString = "ExoPlayer.STATE_ENDED     -";
                    break;
                default:
                    stateString = "UNKNOWN_STATE             -";
                    break;
            }
            Logger.info("changed state to " + stateString
                    + " playWhenReady: " + playWhenReady);
        }
    }

    /**
     * Gets the activity only through a WeakReference and copies wifiManager when it is
     * constructed, so the thread does not keep the activity from being collected.
     */
    private static class WifiCleanupThread extends Thread {
        private final String TAG = WifiCleanupThread.class.getSimpleName();
        private final WifiManager wifiManager;
        private final WeakReference<UserDashboardActivity> activityRef;

        WifiCleanupThread(UserDashboardActivity activity) {
            activityRef = new WeakReference<>(activity);
            wifiManager = activity.wifiManager;
        }

        /**
         * A SecurityException is treated the same as having no list. A null or empty result ends
         * the run before any device is checked.
         */
        private List<WifiConfiguration> loadConfiguredNetworks() {
            List<WifiConfiguration> list = null;
            if (wifiManager != null) {
                try {
                    list = wifiManager.getConfiguredNetworks();
                } catch (SecurityException ex) {
                    list = null;
                }
            }
            return list;
        }

        @Override
        public void run() {
            super.run();
            Logger.info("WiFi cleanup task started");
            // The activity is fetched once, and the same reference is then used for the whole
            // scan.
            UserDashboardActivity activity = activityRef.get();
            List<WifiConfiguration> networks = loadConfiguredNetworks();
            if (networks == null || networks.size() == 0)
                return;
            List<Device> connectedDevices = activity.getAllDevices();
            try {
                for (Device connectedDevice : connectedDevices) {
                    for (WifiConfiguration config : networks) {
                        // Interruption is checked before each saved network is examined, so the
                        // interrupt from onDestroy stops the scan between networks.
                        if (isInterrupted()) {
                            return;
                        }
                        // The match is a substring test on the saved SSID. For example, a device
                        // SSID ABC matches a saved "ABC" with quotes and also a saved "ABC-2".
                        if (config.SSID.contains(connectedDevice.getSsid())) {
                            Logger.info(TAG, "Found network for = " + connectedDevice.getUdid()
                                    + " / Network ID = " + config.networkId);
                            // If removal succeeds, the stored network info for the device is
                            // cleared. If it fails, the network id is kept in AppStore.
                            if (wifiManager.removeNetwork(config.networkId)) {
                                //update Network status.
                                AppStore.removeNetworkInfo(activity, connectedDevice.getUdid());
                            } else {
                                Logger.info(TAG, " Unable to remove network. Saving in prefs");
                                AppStore.setNetworkInfo(activity, connectedDevice.getUdid(), config.networkId);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception during the scan is logged and ends the thread, and the remaining
                // devices are not processed.
                Logger.logException(e);
            }
        }
    }
}
