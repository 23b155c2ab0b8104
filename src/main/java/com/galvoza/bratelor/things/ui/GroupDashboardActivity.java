/*
 * A dashboard for a device group that shows either a type-specific device fragment or a group
 * settings fragment behind a bottom navigation bar. onCreate loads the group and its stored state
 * by the "id" extra and creates a RefreshHandler, which polls the server every 3 seconds between
 * onResume and onPause. Local changes enter through applyState. It stamps them with the current
 * time in lastTimestamp, sends a live update, merges them into groupState, posts the desired
 * state, saves it and pushes it to the fragment. Polled states and updateState calls are applied
 * only when their timestamp is not older than lastTimestamp, so a stale server state cannot
 * overwrite a newer local change. DeviceState objects are keyed by the udid of the group's first
 * member.
 */
package com.galvoza.bratelor.things.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.db.dbModels.DeviceSummary;
import com.galvoza.db.dbModels.SettingsRecord;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.user.ui.UserDashboardActivity;

import app.adapter.BaseDashboardFragment;
import app.adapter.GroupSettingsFragment;
import app.device.AppStore;
import app.device.DeviceBaseActivity;
import app.rallelor.api.IaceApi;
import app.led.LedDashboardFragment;
import app.navigation.Navigator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;
import android.view.WindowManager;
import android.graphics.Color;

public class GroupDashboardActivity extends DeviceBaseActivity {
    private static final String TAG = GroupDashboardActivity.class.getSimpleName();

    /**
     * Stays 0 until the first applyState call. While it is 0, updateState forwards every state.
     * After that, only states whose timestamp is at least this value are forwarded.
     */
    private long lastTimestamp = 0;
    private Dialog errorDialog;
    private RefreshHandler refreshHandler;
    private DeviceSummary group;
    /**
     * Set to an empty record in onCreate when none is stored, so applyState can always merge into
     * it. Polls replace it and local changes merge into it.
     */
    private SettingsRecord groupState;
    private String groupId;
    /**
     * The fragment currently shown. It is used to route state events, to choose the back action
     * and checked nav item, and to hand camera or gallery images to an LED dashboard.
     */
    private BaseDashboardFragment fragment;
    private BottomNavigationView bottomNav;

    @Override
    public String getDeviceUdid() {
        // Returns the group's id, not any member's udid.
        return this.getGroup().getId();
    }

    /**
     * Re-checks the nav item of the fragment actually shown: index 2 for settings, otherwise index
     * 0. It then dismisses the dialog, and does nothing if the dialog is not showing.
     */
    private void onErrorDialogOk(View v) {
        if (this.errorDialog != null && this.errorDialog.isShowing()) {
            if (this.fragment instanceof GroupSettingsFragment) {
                bottomNav.getMenu().getItem(2).setChecked(true);
            } else {
                bottomNav.getMenu().getItem(0).setChecked(true);
            }
            this.errorDialog.dismiss();
        }
    }

    private static void onDesiredStateSent(String response) {
    }

    /**
     * Returns null when the group has no members or JSON building fails. Without a state record it
     * creates a fresh state for the first member's udid. Otherwise it wraps groupState's JSON
     * under that udid with an empty second object.
     */
    @Override
    public DeviceState getDevice() {
        try {
            final List<Device> thingsInGroup = AppStore.getThingsInGroup(this, this.getGroup().getId());
            if(thingsInGroup == null || thingsInGroup.isEmpty()) {
                return null;
            }
            if(this.groupState == null) {
                return DeviceState.create(thingsInGroup.get(0).getUdid());
            }
            return new DeviceState(thingsInGroup.get(0).getUdid(), this.groupState.toJson(), new JSONObject());
        } catch (JSONException e) {
           Log.e(TAG, e.toString());
        }
        return null;
    }

    @Override
    public String getDeviceModel() {
        return "2";
    }

    /**
     * A missing or empty config finishes the screen and runs onBackPressed. It still returns an
     * empty object, so callers such as applyState can call has on it.
     */
    @Override
    public JSONObject getDeviceStatus() {
        DeviceSummary group = this.getGroup();
        if (group == null || group.getConfig() == null || group.getConfig().length() == 0) {
            this.finish();
            this.onBackPressed();
            return new JSONObject();
        }
        return group.getConfig();
    }

    /**
     * Expects the response to contain state.settings.value. If settings or value is missing,
     * getString-style access throws and the response is only logged. A missing ts counts as 0. For
     * example, with lastTimestamp 1000 a fetched ts of 900 is ignored, while 1000 is accepted. The
     * accepted value is rebuilt as {"settings": value, "ts": ts}, stored, and passed to
     * updateState.
     */
    private void onGroupStateFetched(String s) {
        Log.d(TAG, "fetch =" + s);
        try {
            final List<Device> thingsInGroup = AppStore.getThingsInGroup(this, this.getGroup().getId());
            if(thingsInGroup == null || thingsInGroup.isEmpty()) {
                return;
            }
            JSONObject fetchedState = new JSONObject(s).optJSONObject("state");
            //TimeStamp wise handling.
            if(fetchedState != null) {
                final JSONObject settings = fetchedState.getJSONObject("settings");
                final JSONObject value = settings.getJSONObject("value");
                final long ts = value.optLong("ts", 0);
                if(this.lastTimestamp > ts ) return;
                JSONObject settingsNew = new JSONObject();
                settingsNew.put("settings", value);
                settingsNew.put("ts", ts);
                this.groupState = new SettingsRecord(this.groupId, settingsNew);

                DeviceState deviceState = new DeviceState(thingsInGroup.get(0).getUdid(), this.groupState.toJson(), new JSONObject());

                // save state
                AppStore.updateGroupState(this, this.groupState);
                this.updateState(deviceState);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    private static void logVolleyError(VolleyError volleyError) {
        Log.e(TAG, volleyError.toString());
    }

    /**
     * If group has been cleared, it is reloaded from AppStore by groupId and a log line is
     * recorded.
     */
    public DeviceSummary getGroup() {
        if (this.group == null) {
            FirebaseCrashlytics.getInstance().log("Group is null in class = " + TAG);
            this.group = AppStore.getGroup(this, this.groupId);
        }
        return this.group;
    }

    /**
     * Member udids are listed in AppStore order, and null entries are skipped.
     */
    public JSONArray getDeviceIds() {
        List<Device> list = AppStore.getThingsInGroup(this, this.getGroup().getId());
        JSONArray jsonArray = new JSONArray();
        for (Device device : list) {
            if (device == null) continue;
            jsonArray.put(device.getUdid());
        }
        return jsonArray;
    }

    /**
     * The item is checked here by hand. Returning false tells BottomNavigationView not to apply
     * the selection itself.
     */
    private boolean onNavItemSelected(MenuItem menuItem) {
        menuItem.setChecked(true);
        if (menuItem.getItemId() == R.id.thing_settings_nav_option) {
            this.showGroupFragment();
        } else {
            this.showDeviceDashboard();
        }
        return false;
    }

    private static void logDesiredStateError(VolleyError volleyError) {
        Log.e(TAG, volleyError.toString());
    }

    private void applyDeviceState(DeviceState state) {
        this.fragment.onEvent(state);
    }

    /**
     * With no members, the group's stored type is used. When all members share one type, that type
     * is returned. For mixed types it returns 1 if the first member's type is in Device.LED_TYPES,
     * otherwise 10. For example, members of types [5, 5] give 5. Only the first member's type is
     * checked against LED_TYPES.
     */
    @Override
    public int getDeviceType() {
         List<Device> thingsInGroup = AppStore.getThingsInGroup(this, this.getGroup().getId());
        if(thingsInGroup == null || thingsInGroup.isEmpty()) {
            return this.getGroup().getType();
        }
        int deviceType = thingsInGroup.get(0).getType();
            boolean b = true;
            for(Device device : thingsInGroup) {
                if(deviceType != device.getType()) {
                    b = false;
                }
            }
            if(b)   return deviceType;
            b = false;
            for(int i = 0; i < Device.LED_TYPES.length; i++) {
                if(deviceType == Device.LED_TYPES[i]) {
                    b = true;
                    break;
                }
            }
            if(b) return 1;
            return 10;
    }

    @Override
    public void applyState(JSONObject state) {
        if (state == null) {
            return;
        }

        // Turning power off (pow 0) also zeroes the timer when the group config has one.
        if (state.has("pow")) {
            try {
                if (state.getInt("pow") == 0 && this.getDeviceStatus().has("timer")) {
                    state.put("timer", 0);
                }
            } catch (JSONException jsonException) {
                Log.w(TAG, jsonException.toString());
            }
        }
        // lastTimestamp is set before anything is sent. A poll result that predates this change is
        // then dropped by onGroupStateFetched, and older states are dropped by updateState.
        this.lastTimestamp = IACEApp.getInstance().getCurrentTimeMillis();
        try {
            state.put("ts", this.lastTimestamp);
        }catch (JSONException e) {
            Logger.log(e.toString());
        }
        // The live update is sent even when the group has no members. The merge, desired-state
        // post, save and fragment update below run only when members exist.
        IACEApp.getInstance().getConnectionManager().sendGroupUpdate(this.getGroup().getId(), state);
        try {
            List<Device> thingsInGroup = AppStore.getThingsInGroup(this, this.getGroup().getId());
            if(thingsInGroup == null || thingsInGroup.isEmpty()) {
                return;
            }
            // The change is merged into groupState with the same timestamp. The merged value is
            // then posted uncommitted, saved, and shown.
            this.groupState.mergeSettings(state, this.lastTimestamp);
            Logger.log("group state =" + this.groupState.toJsonWithValue());
            this.sendDesiredState(this.groupState.toJsonWithValue(), false);
            // save state
            AppStore.updateGroupState(this, this.groupState);
            this.updateState(new DeviceState(thingsInGroup.get(0).getUdid(), this.groupState.toJson(), new JSONObject()));
        } catch (JSONException e){
            Logger.logError(e.toString());
        }

    }

    @Override
    public void showErrorDialog(String title, String message) {
        // Nothing is shown once the activity is finishing or destroyed. Any dialog already showing
        // is dismissed and replaced. This dialog keeps the default cancelable behaviour.
        if (this.isFinishing() || this.isDestroyed()) {
            return;
        }

        if (this.errorDialog != null && this.errorDialog.isShowing()) {
            this.errorDialog.dismiss();
        }

        this.errorDialog = new Dialog(this);
        this.errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.errorDialog.setContentView(com.galvoza.bratelor.R.layout.error_custom_dialog);
        Window window = this.errorDialog.getWindow();
        if (window == null) {
            return;
        }

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        Button button = this.errorDialog.findViewById(com.galvoza.bratelor.R.id.error_custom_dialog_ok_button);
        TextView titleView = this.errorDialog.findViewById(com.galvoza.bratelor.R.id.error_custom_dialog_title);
        TextView bodyView = this.errorDialog.findViewById(com.galvoza.bratelor.R.id.error_custom_dialog_subtitle);
        titleView.setText(title);
        bodyView.setText(message);
        button.setOnClickListener(v -> this.onErrorDialogOk(v));
        this.errorDialog.show();
    }

    /**
     * The request is asynchronous. A response goes to onGroupStateFetched, and errors are only
     * logged.
     */
    public void pollGroupState() {
        GroupDashboardActivity activity = this;
        String userId = this.getInstance();
        DeviceSummary group = this.getGroup();
        IaceApi.getGroupState(group.getId(), userId,
                response -> activity.onGroupStateFetched(response),
                error -> GroupDashboardActivity.logVolleyError(error));
    }
    public void setGroup(DeviceSummary deviceSummary) {
        this.group = deviceSummary;
    }

    /**
     * commit schedules the transaction, but the fragment field changes at once. Code that reads
     * this.fragment right afterward sees the new fragment before it is attached.
     */
    private void showFragment(BaseDashboardFragment fragment) {
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.activity_dashboard_fragment_container, fragment);
        transaction.commit();
        this.fragment = fragment;
    }

    private void showDeviceDashboard() {
        try {
            // The fragment class comes from getDeviceClass for the derived group type. With no
            // class, the screen goes to the user dashboard. Any reflection failure is logged and
            // the current fragment stays in place.
            Class dashboardFragmentClass = this.getDeviceClass(this.getDeviceType());
            if (dashboardFragmentClass == null) {
                Navigator.openUserDashboard(this);
                Log.e(TAG, "No UI defined for the thing type");
                return;
            }
            BaseDashboardFragment fragment = (BaseDashboardFragment)dashboardFragmentClass.newInstance();
            this.showFragment(fragment);
        } catch (Exception exception) {
            Log.e(TAG, "Unable to create dashboard class object");
            Log.e(TAG, exception.toString());
        }
    }

    public void sendDesiredState(JSONObject state, boolean commit) {
        Log.d(TAG,"desired state" +  state.toString());
        String userId = this.getInstance();
        String id = this.getGroup().getId();
        // The commit flag is passed through to the API. The response body is ignored and errors
        // are only logged.
        IaceApi.setGroupState(id, userId, state, commit,
                response -> GroupDashboardActivity.onDesiredStateSent(response),
                error -> GroupDashboardActivity.logDesiredStateError(error));
    }

    private void showGroupFragment() {
        GroupSettingsFragment fragment = new GroupSettingsFragment();
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.activity_dashboard_fragment_container, fragment);
        this.fragment = fragment;
        transaction.commit();
    }

    public void updateState(DeviceState deviceState) {
        // Before any local change, events go straight to the fragment on the caller's thread.
        // After a change, only states whose timestamp is at or after lastTimestamp are posted to
        // the UI thread. For example, with lastTimestamp 5000 a state stamped 4999 is dropped.
        if (this.lastTimestamp == 0) {
            this.fragment.onEvent(deviceState);
            return;
        }
        if (this.lastTimestamp <= deviceState.getTimestamp()) {
            this.runOnUiThread(() -> this.applyDeviceState(deviceState));
        }
    }

    /**
     * Reads the bitmap from the "data" extra and writes it as JPEG at quality 90 to a
     * millisecond-named file in external storage. It then gives the bitmap, which may be null, and
     * the request code to an LED dashboard's colour picker.
     */
    private void handleCameraResult(Intent intent, int target) {
        if (intent == null || intent.getExtras() == null) {
            return;
        }

        Bitmap bitmap = (Bitmap)intent.getExtras().get("data");
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        File file = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(stream.toByteArray());
            fos.close();
        } catch (IOException e) {
            Log.d(TAG, e.toString());
        }
        BaseDashboardFragment fragment = this.fragment;
        if (fragment instanceof LedDashboardFragment) {
            ((LedDashboardFragment)fragment).showColorPicker(bitmap, target);
        }
    }

    /**
     * Loads the picked image from the returned Uri. A null intent or a read failure passes a null
     * bitmap to the colour picker.
     */
    private void handleGalleryResult(Intent intent, int target) {
        Bitmap bitmap = null;
        if (intent != null) {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(this.getApplicationContext().getContentResolver(), intent.getData());
            } catch (IOException e) {
                Log.d(TAG, e.toString());
            }
        }
        BaseDashboardFragment fragment = this.fragment;
        if (fragment instanceof LedDashboardFragment) {
            ((LedDashboardFragment)fragment).showColorPicker(bitmap, target);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a result code of -1 is handled. Request code 2 routes to the gallery handler and 1
        // to the camera handler, and the code is passed on as the target.
        if (resultCode == -1) {
            if (requestCode == 2) {
                this.handleGalleryResult(intent, requestCode);
            } else if (requestCode == 1) {
                this.handleCameraResult(intent, requestCode);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // From settings, back returns to the device dashboard and re-checks nav item 0. Otherwise
        // it finishes and starts UserDashboardActivity with fixed flags. This also runs when
        // onCreate bails out, while fragment is still null.
        if (this.fragment instanceof GroupSettingsFragment) {
            this.showDeviceDashboard();
            bottomNav.getMenu().getItem(0).setChecked(true);
        } else {
            Intent intent = new Intent(this, UserDashboardActivity.class);
            intent.setFlags(268468224);
            this.finish();
            this.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before validation because the bail-out paths call onBackPressed, which
        // may touch the UI.
        this.setContentView(R.layout.activity_group_dashboard);
        Bundle bundle = this.getIntent().getExtras();
        if (bundle == null) {
            Log.e(TAG, "Bundle not found");
            this.finish();
            this.onBackPressed();
            return;
        }
        this.groupId = bundle.getString("id");
        if (this.groupId == null || this.groupId.isEmpty()) {
            Log.e(TAG, "UDID not found");
            this.finish();
            this.onBackPressed();
            return;
        }
        this.group = AppStore.getGroup(this, this.groupId);
        if (this.group == null) {
            this.finish();
            this.onBackPressed();
            FirebaseCrashlytics.getInstance().log("Group is null in class = " + TAG);
            return;
        }
        // A missing stored state becomes an empty record.
        this.groupState = AppStore.getGroupState(this, this.groupId);
        if (this.groupState == null) {
            this.groupState = new SettingsRecord(this.groupId, new JSONObject());
        }
        this.bottomNav = this.findViewById(R.id.activity_group_dashboard_bottom_navigaton_view);
        MenuItem menuItem = this.bottomNav.getMenu().findItem(R.id.thing_schedule_nav_option);
        menuItem.setVisible(false);
        this.bottomNav.setOnNavigationItemSelectedListener(item -> this.onNavItemSelected(item));
        // Defaults to 1. Only 2 opens the settings fragment and checks nav item 2.
        int fragmentIndex = bundle.getInt("fragment", 1);
        if (fragmentIndex == 2) {
            this.showGroupFragment();
            this.bottomNav.getMenu().getItem(2).setChecked(true);
        } else {
            this.showDeviceDashboard();
        }
        // The handler is created last. onResume starts polling and onPause stops it.
        this.refreshHandler = new RefreshHandler(this);
    }

    @Override
    protected void onPause() {
        if (this.refreshHandler != null && this.refreshHandler.isRunning()) {
            this.refreshHandler.stop();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.refreshHandler.start();
    }

    @Override
    protected void onStop() {
        // Requests tagged with this activity's TAG are cancelled, polling stops, and the dialog
        // closes.
        IACEApp.getInstance().cancelAll(TAG);
        if (this.refreshHandler != null && this.refreshHandler.isRunning()) {
            this.refreshHandler.stop();
        }
        if (this.errorDialog != null && this.errorDialog.isShowing()) {
            this.errorDialog.dismiss();
        }
        super.onStop();
    }

    // Polls the group state every 3 seconds while running.
    private static class RefreshHandler extends Handler {
        /**
         * Checked in handleMessage so that a message already being handled after stop does not
         * schedule another poll.
         */
        boolean running;
        /**
         * A weak reference keeps queued main-looper messages from holding a finished activity. If
         * the activity is gone, the handler stops itself.
         */
        WeakReference<GroupDashboardActivity> activityRef;

        RefreshHandler(GroupDashboardActivity activity) {
            super(Looper.getMainLooper());
            this.activityRef = new WeakReference<>(activity);
            this.running = false;
        }

        boolean isRunning() {
            return this.running;
        }

        public void start() {
            this.running = true;
            // The first poll happens immediately. Later polls follow through handleMessage's
            // delayed resend.
            this.sendEmptyMessage(0);
        }

        public void stop() {
            this.running = false;
            // This clears every pending tick and calls cancelAll with the activity's TAG.
            this.removeCallbacksAndMessages(null);
            IACEApp.getInstance().cancelAll(GroupDashboardActivity.TAG);
        }

        @Override
        public void handleMessage(Message message) {
            if (this.running) {
                GroupDashboardActivity activity = this.activityRef.get();
                if (activity == null) {
                    this.stop();
                    return;
                }

                activity.pollGroupState();
                // The next tick is scheduled right after the request is issued, not after it
                // completes.
                this.sendEmptyMessageDelayed(0, 3000);
            }
        }
    }
}
