/*
 * A screen that builds a device group starting from one device and lets the user pick compatible
 * devices to join it. onCreate reads the "udid" extra, loads that device and puts its udid first
 * in selectedUdids. The adapter's listener reads and changes that same list object, so the adapter
 * and this activity share one selection. Create validates the name and posts the selection to
 * IaceApi.createGroup. On success the group, its members and an empty state record are stored in
 * AppStore, and the app opens the user dashboard. On failure the button is restored and an error
 * message is shown.
 */
package com.galvoza.bratelor.things.ui;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceSummary;
import com.galvoza.db.dbModels.SettingsRecord;
import com.galvoza.bratelor.R;
import com.joanzapata.iconify.widget.IconButton;

import app.device.AppStore;
import app.device.SessionActivity;
import app.rallelor.api.IaceApi;
import app.navigation.Navigator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;
import android.view.WindowManager;
import android.graphics.Color;
import android.content.Context;

public class DeviceGroupActivity extends SessionActivity {

    private TextInputLayout groupNameLayout;
    private EditText groupNameEdit;
    private IconButton createGroupButton;
    /**
     * This is the same list object that getSelectedIds hands to the adapter, so addUdid and
     * removeUdid are visible there at once. onCreate sets it up with the launching device's udid.
     */
    private List<String> selectedUdids;
    private Device device;
    private Dialog errorDialog;

    /**
     * Returns the launching device first, followed by the other devices that can join it. With
     * zero things the list is empty. With exactly one thing it shows an info dialog, hides the
     * create button and returns an empty list, so the launching device is not listed. This reads
     * createGroupButton, so onCreate must assign that field before calling this.
     */
    private List<Device> getGroupableDevices() {
        List<Device> devices = new ArrayList<>();
        List<Device> allThings = AppStore.getAllThings(this);
        if (allThings.size() == 0) {
            Logger.logError("This should not happen since at least one device is already present");
            return devices;
        }

        if (allThings.size() == 1) {
            Logger.logError("Only one device in the user account. How do we group that??");
            showErrorDialog("Info", getString(R.string.device_group_activity_add_more_device_txt));
            createGroupButton.setVisibility(View.GONE);
            return devices;
        }


        // The int array is boxed into a List so contains can test device.getType(). For example,
        // compatible types {1, 3} let a type-3 device through. If the array is null, no other
        // device qualifies and only the launching device is returned.
        int[] compatibleTypes = Device.getCompatibleTypes(this.device.getType());
        if (compatibleTypes != null) {
            List<Integer> asList = new ArrayList<>();
            for (int type : compatibleTypes) {
                asList.add(type);
            }
            for (Device device : allThings) {
                // A candidate needs config version "2" (case-insensitive), a non-empty internet
                // SSID, a compatible type, and a udid different from the launching device's.
                if (device.getConfigVersion().equalsIgnoreCase("2")
                        && device.getInternetSsid() != null
                        && !device.getInternetSsid().equals("")
                        && asList.contains(device.getType())
                        && !device.getUdid().equals(this.device.getUdid())) {
                    devices.add(device);
                }
            }
        }
        // The launching device is inserted at index 0 after filtering. The filter has already
        // excluded its udid, so it appears exactly once.
        devices.add(0, this.device);
        return devices;
    }

    /**
     * s is the create response body. A missing "id" makes getString throw, so nothing is stored
     * and there is no navigation. A missing "room_id" becomes "". "config" may be null.
     */
    private void onGroupCreated(String groupName, JSONArray udids, String s) {
        try {
            JSONObject json = new JSONObject(s);
            String id = json.getString("id");
            String roomId = json.optString("room_id", "");
            JSONObject config = json.optJSONObject("config");

            JSONObject newGroup = new JSONObject();
            // On Android, JSONObject.put with a null value removes the key, so model_id and state
            // end up absent rather than JSON null.
            newGroup.put("model_id", null);
            newGroup.put("name", groupName);
            newGroup.put("state", null);
            newGroup.put("udids", udids);
            newGroup.put("room_id", roomId);
            newGroup.put("config", config);
            newGroup.put("type", device.getType());
            newGroup.put("id", id);

            DeviceSummary group = new DeviceSummary(newGroup);
            AppStore.saveGroup(this, group);
            // The group record is saved first, then its member udids, then a state record with
            // null settings. This gives the group a state entry before its dashboard can be
            // opened.
            AppStore.addThingsToGroup(this, id, udids);
            AppStore.addGroupState(this, new SettingsRecord(id, null));
            Navigator.openUserDashboard(this);
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    /**
     * The button is restored first so the user can retry. The message defaults to a server error
     * and is replaced for no connection or timeout. For a client error the body is decoded as
     * UTF-8 and, if it is JSON, its "message" field is used. For example, {"message":"Name taken"}
     * shows "Name taken". A non-JSON body, or one without "message", is shown as raw text.
     */
    private void showCreateError(VolleyError e) {
        createGroupButton.setText(R.string.activity_device_group_create_group_btn);
        createGroupButton.setEnabled(true);

        CharSequence message = this.getText(R.string.app_server_error);

        if (e instanceof NoConnectionError) {
            message = this.getText(R.string.app_no_internet);
        } else if (e instanceof TimeoutError) {
            message = this.getText(R.string.app_timeout_error);
        } else if (e instanceof ClientError) {
            byte[] data = e.networkResponse.data;
            if (data != null) {
                message = new String(data, StandardCharsets.UTF_8);
                try {
                    JSONObject json = new JSONObject((String) message);
                    message = json.getString("message");
                } catch (JSONException parseError) {
                    Logger.logException(parseError);
                }
            }
        }

        showSimpleErrorDialog(message.toString());
    }

    private void openDeviceDetails(View v) {
        Navigator.openThingDashboard(this, this.device.getUdid());
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * A null text only sets the error. Whitespace-only text also takes focus. Otherwise the
     * untrimmed length must be 3 to 15 characters. For example, " ab " (4 characters) passes,
     * while "ab" fails with the minimum-characters error.
     */
    private void onCreateGroupClicked(View v) {
        if (groupNameEdit.getText() == null) {
            groupNameLayout.setError(this.getString(R.string.activity_device_group_group_name_req_txt));
            return;
        }

        if (groupNameEdit.getText().toString().trim().isEmpty()) {
            groupNameEdit.requestFocus();
            groupNameLayout.setError(this.getString(R.string.activity_device_group_group_name_req_txt));
        } else {
            String groupName = groupNameEdit.getText().toString();
            if (groupName.length() > 2 && groupName.length() < 16) {
                JSONArray udidArray = new JSONArray();
                // The current selection is copied into a JSONArray in insertion order, so the
                // launching device's udid comes first.
                Iterator<String> iterator = this.selectedUdids.iterator();
                while (iterator.hasNext()) {
                    udidArray.put(iterator.next());
                }
                // The value from getInstance() is passed as the user id argument of createGroup.
                createGroup(getInstance(), groupName, udidArray);
                return;
            }
            groupNameEdit.requestFocus();
            groupNameLayout.setError(this.getString(R.string.dialog_change_name_minimum_chars_for_name_txt));
        }
    }

    /**
     * Each call replaces errorDialog with a new dialog that cannot be cancelled. If the dialog has
     * no window, it returns without showing anything.
     */
    @Override
    public void showErrorDialog(String title, String subtitle) {
        this.errorDialog = new Dialog(this);

        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        errorDialog.setContentView(R.layout.error_custom_dialog);
        errorDialog.setCancelable(false);
        Window window = errorDialog.getWindow();
        if (window == null) {
            return;
        }

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        Button button = this.errorDialog.findViewById(R.id.error_custom_dialog_ok_button);
        TextView textView = this.errorDialog.findViewById(R.id.error_custom_dialog_title);
        TextView textView2 = this.errorDialog.findViewById(R.id.error_custom_dialog_subtitle);
        textView.setText(title);
        textView2.setText(subtitle);
        // OK opens the launching device's dashboard instead of just dismissing. Since the dialog
        // cannot be cancelled, this and onStop are the only ways it closes.
        button.setOnClickListener(v -> this.openDeviceDetails(v));

        if (!isFinishing()) {
            this.errorDialog.show();
        }
    }

    public void addUdid(String udid) {
        selectedUdids.add(udid);
    }

    /**
     * The button shows the creating text and stays disabled until showCreateError restores it. On
     * success the screen navigates away. The room and type sent come from the launching device.
     */
    public void createGroup(String userId, String groupName, JSONArray udids) {
        this.createGroupButton.setText(R.string.create_room_activity_creating_btn_txt);
        this.createGroupButton.setEnabled(false);

        IaceApi.createGroup(userId, groupName, device.getRoomId(), device.getType(), udids,
                response -> onGroupCreated(groupName, udids, response),
                error -> showCreateError(error));
    }

    public void removeUdid(String udid) {
        selectedUdids.remove(udid);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras the activity finishes before any view is set.
        BaseBundle extras1 = this.getIntent().getExtras();
        if (extras1 == null) {
            finish();
            return;
        }

        String udid = extras1.getString("udid");
        this.device = AppStore.getThingById(this, udid);

        this.selectedUdids = new ArrayList<>();
        this.selectedUdids.add(udid);

        this.setContentView(R.layout.activity_device_group);
        this.groupNameEdit = findViewById(R.id.group_name_edittext);
        this.groupNameLayout = findViewById(R.id.group_name_edittext_textIL);
        this.createGroupButton = findViewById(R.id.create_group_btn);
        RecyclerView recyclerView = this.findViewById(R.id.activity_device_group_type_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // getGroupableDevices runs here, after createGroupButton is assigned. beginSelection hides
        // the keyboard. The select and deselect hooks edit the shared selectedUdids list.
        recyclerView.setAdapter(new DeviceGroupingAdapter(this, getGroupableDevices(), new DeviceGroupingAdapter.GroupingListener() {
            @Override
            public void beginSelection() {
                ((InputMethodManager) DeviceGroupActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(DeviceGroupActivity.this.getWindow().getDecorView().getRootView().getWindowToken(), 0);
            }

            @Override
            public List<String> getSelectedIds() {
                return DeviceGroupActivity.this.selectedUdids;
            }

            @Override
            public void selectId(String udid) {
                DeviceGroupActivity.this.addUdid(udid);
            }

            @Override
            public void deselectId(String udid) {
                DeviceGroupActivity.this.removeUdid(udid);
            }
        }));
        ImageView backIcon = this.findViewById(R.id.activity_device_group_back_btn);
        backIcon.setOnClickListener(v -> onBackClicked(v));
        this.createGroupButton.setOnClickListener(v -> onCreateGroupClicked(v));
    }

    @Override
    protected void onStop() {
        // The dialog is dismissed on stop so it is not left showing over a stopped activity.
        Dialog dialog = this.errorDialog;
        if (dialog != null && dialog.isShowing()) {
            errorDialog.dismiss();
        }

        super.onStop();
    }
}
