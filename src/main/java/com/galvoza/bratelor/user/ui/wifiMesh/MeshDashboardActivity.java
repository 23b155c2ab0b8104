/*
 * Manages one mesh, chosen by the "mesh_id" intent extra: it lists the mesh's devices and lets the
 * user add an eligible device, remove one, rename the mesh or delete it. Each action runs the same
 * way: a dialog collects the input or confirmation, a method calls IaceApi with a response lambda
 * and an error handler, and the response handler updates AppStore and the views. One dialog field
 * is shared by all dialogs; each show method replaces it, and the handlers, cancel buttons and
 * onStop dismiss whatever it holds. onCreate must set the mesh and the device adapter before any
 * handler can run. Back navigation always leads to the mesh management screen, and a Handler-based
 * countdown can also send the user there.
 */
package com.galvoza.bratelor.user.ui.wifiMesh;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.MeshConfig;
import com.galvoza.bratelor.R;
import com.joanzapata.iconify.widget.IconButton;

import app.device.AppStore;
import app.device.PermissionActivity;
import app.rallelor.api.IaceApi;
import app.navigation.Navigator;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

/**
 * This class is the control center for device/mesh management and control.
 * One can add devices to a mesh, remove a device and rename the mesh.
 * It also features a button to delete the mesh.
 *
 */
public class MeshDashboardActivity extends PermissionActivity {

    /**
     * Header showing the mesh name; updated after a successful rename.
     */
    private TextView groupNameText;
    /**
     * Lists the mesh's devices; its data is reloaded from AppStore after each successful add or
     * remove.
     */
    private RemoveFromGroupAdapter deviceAdapter;
    /**
     * Loaded in onCreate; every API call and local update uses its mesh id.
     */
    private MeshConfig mesh;
    /**
     * Holds the dialog shown last; each show method overwrites it, and request handlers dismiss it
     * when a response or error arrives.
     */
    private Dialog dialog;

    private MeshTimeoutHandler timeoutHandler;

    /**
     * Counts one-second ticks by re-posting a message to itself and, once 60 ticks have passed,
     * opens the mesh management screen. It reaches the activity through a WeakReference, so queued
     * messages do not keep the activity in memory.
     */
    private static class MeshTimeoutHandler extends Handler {

        private final WeakReference<MeshDashboardActivity> activityRef;
        /**
         * Ticks counted since creation or the last cancelTimeout, from 0 to 60.
         */
        private int elapsedSeconds;

        MeshTimeoutHandler(MeshDashboardActivity activity) {
            this.activityRef = new WeakReference<>(activity);
            this.elapsedSeconds = 0;
        }

        public void cancelTimeout() {
            // A null token removes every pending callback and message, which stops the chain of
            // delayed ticks.
            removeCallbacksAndMessages(null);
            this.elapsedSeconds = 0;
        }

        @Override
        public void handleMessage(Message msg) {
            MeshDashboardActivity activity = activityRef.get();
            // A message that finds the count below 60 raises it and schedules the next message one
            // second later. Starting at 0, the message that sees 59 raises the count to 60. The
            // next message, about 60 seconds after the first, takes the else branch.
            if (this.elapsedSeconds < 60) {
                this.elapsedSeconds++;
                this.sendEmptyMessageDelayed(0, 1000);
            } else {
                // 60 second wait expired, exit this screen
                Navigator.openManageMesh(activity);
            }
        }
    }


    /**
     * Builds a dialog listing only devices that may join this mesh; picking one calls
     * onDeviceSelected, which sends the add request. When AppStore holds no devices at all, the
     * dialog is built but never shown, because show() is reached only in the else branch.
     */
    private void showAddDeviceDialog() {
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_routines_add_a_device);
        RecyclerView recyclerView = dialog.findViewById(R.id.dialog_routines_add_a_device_recycler);
        TextView noDeviceTextView = dialog.findViewById(R.id.dialog_routines_no_device_textview);
        recyclerView.setLayoutManager(new LinearLayoutManager(dialog.getContext()));
        List<Device> thingsList = AppStore.getAllThings(this);
        List<Device> newThingsList = new ArrayList<>();

        // There will always be at least 1 device present in this screen
        if (thingsList.size() == 0) {
            noDeviceTextView.setVisibility(View.VISIBLE);
            Logger.error("This should not happen since at least one device is already present");
        } else {
            Logger.debug(String.valueOf(thingsList.size()));

            for (Device foundDevice : thingsList) {
                // Only enable devices which can be put in a mesh and are online
                if (foundDevice.getConfigVersion().equalsIgnoreCase("2") && foundDevice.getInternetSsid() != null && !foundDevice.getInternetSsid().equals("")) {
                    // A device is left out if it already has any mesh id, lacks mesh support, or
                    // is not reported connected. For example, a connected, mesh-supported
                    // version-2 device with an SSID and a meshId of "" is listed.
                    if ((foundDevice.getMeshId() == null || foundDevice.getMeshId().isEmpty()) && foundDevice.isMeshSupported() && AppStore.getThingStatus(this, foundDevice.getUdid()).isConnected()) {
                        newThingsList.add(foundDevice);
                    }
                }
            }

            // The hint stays hidden even when the filter left newThingsList empty, so the dialog
            // can show an empty list.
            noDeviceTextView.setVisibility(View.GONE);
            recyclerView.setAdapter(new AddDeviceAdapter(newThingsList, this, this::onDeviceSelected));

            Button backButton = dialog.findViewById(R.id.dialog_routines_add_a_device_back_button);
            backButton.setOnClickListener(this::onAddDeviceBackClicked);
            Window window = this.dialog.getWindow();
            // Size, gravity and transparent background are applied only when the dialog has a
            // window.
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.CENTER);
            }
            dialog.show();
        }
    }

    /**
     * Adds the chosen device to the mesh this screen shows; the add dialog stays open until the
     * response or error handler closes it.
     */
    private void onDeviceSelected(String deviceId) {
        addDeviceToMesh(deviceId, this.mesh.getMeshId());
    }

    private void onAddDeviceBackClicked(View view) {
        this.dialog.dismiss();
    }

    /**
     * Chooses the text to show by error type: the server-error text by default, the no-internet
     * text for NoConnectionError, the timeout text for TimeoutError, and the response body decoded
     * as UTF-8 for a ClientError that has a body.
     */
    private void handleAddDeviceError(VolleyError volleyError) {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }

        CharSequence message = getText(R.string.app_server_error);
        if (volleyError instanceof NoConnectionError) {
            message = getText(R.string.app_no_internet);
        } else if (volleyError instanceof TimeoutError) {
            message = getText(R.string.app_timeout_error);
        } else if (volleyError instanceof ClientError) {
            if (volleyError.networkResponse.data != null) {
                message = new String(volleyError.networkResponse.data, StandardCharsets.UTF_8);
                Logger.error(message.toString());
            }
        }
        // The chosen text is then parsed as JSON. If it parses and has a "message" field, that
        // field is shown, so a body of {"message":"Device busy"} shows Device busy. A localized
        // text, or JSON without "message", throws JSONException and is shown as it is.
        try {
            JSONObject jsonObject = new JSONObject(message.toString());
            Logger.error(message.toString());
            showSimpleErrorDialog(jsonObject.getString("message"));
        } catch (JSONException e) {
            this.showSimpleErrorDialog(message.toString());
            Logger.error(e.toString());
        }
    }

    /**
     * Like remove, rename and delete, local state changes only when the response code is
     * STATUS_SUCCESS.
     */
    private void onDeviceAdded(String deviceId, String meshId, String response) {
        Logger.debug(response);
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }

        // A body that is not JSON or has no "code" field is treated as a failure, and the method
        // returns without touching local state.
        try {
            if (!new JSONObject(response).getString("code").equals("STATUS_SUCCESS")) {
                return;
            }
        } catch (JSONException e) {
            Logger.error(e.toString());
            return;
        }

        // Expects AppStore to still hold this device; its stored record gets the new mesh id
        // before the list is reloaded.
        Device thing = AppStore.getThingById(this, deviceId);
        thing.setMeshId(meshId);
        AppStore.updateThing(this, thing);
        // Reports the device to the connection manager as disconnected, stamped with the app's
        // current time.
        IACEApp.getInstance().getConnectionManager().onDisconnected(deviceId, IACEApp.getInstance().getCurrentTimeMillis(), false);
        // Replaces the adapter's list from AppStore, so the newly added device appears.
        this.deviceAdapter.setDevices(AppStore.getThingsByType(this, meshId));
        this.deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Both buttons are disabled and the confirm button relabelled, so no second remove request can
     * be sent while this one is pending. The dialog closes in onDeviceRemoved or
     * handleRemoveDeviceError.
     */
    private void onRemoveDeviceConfirmed(IconButton iconButton, Button cancelButton, String deviceId, View view) {
        iconButton.setEnabled(false);
        cancelButton.setEnabled(false);
        iconButton.setText(getString(R.string.dialog_remove_device_dialog));
        removeDeviceFromMesh(deviceId, mesh.getMeshId());
    }

    private void onRemoveDeviceCancelled(View view) {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    /**
     * Locks the buttons the same way as removal; onMeshDeleted or handleDeleteMeshError then
     * closes the dialog.
     */
    private void onDeleteMeshConfirmed(IconButton iconButton, Button cancelButton, View view) {
        iconButton.setEnabled(false);
        cancelButton.setEnabled(false);
        iconButton.setText(getString(R.string.dialog_delete_room_btn_txt));
        deleteMesh(mesh.getMeshId());
    }

    private void onDeleteMeshCancelled(View view) {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    /**
     * On STATUS_SUCCESS, each device AppStore lists for the mesh loses its mesh id. The mesh's
     * message listener is then unregistered, the mesh is removed from AppStore, a toast is shown
     * and the user is sent to the management screen.
     */
    private void onMeshDeleted(String meshId, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String value = jsonObject.getString("code");
            if (value.equals("STATUS_SUCCESS")) {
                List<Device> devices = AppStore.getThingsByType(this, meshId);
                for (Device device : devices) {
                    device.setMeshId(null);
                    AppStore.updateThing(this, device);
                }
                IACEApp.getInstance().getConnectionManager().unregisterMessageListener(meshId);
                AppStore.deleteMesh(this, this.mesh);
                showToast (R.string.activity_mesh_dash_delete_success_txt, Toast.LENGTH_LONG);
                Navigator.openManageMesh(this);
            }
        } catch (JSONException e) {
            Logger.error(e.toString());
        }

        // Runs for every outcome, including a non-success code or an unparsable body, both of
        // which leave local state unchanged.
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    /**
     * Builds the text the same way as handleAddDeviceError, but then reads the JSON "code" field
     * before choosing what to do.
     */
    private void handleDeleteMeshError(VolleyError volleyError) {
        CharSequence message = getText(R.string.app_server_error);
        if (volleyError instanceof NoConnectionError) {
            message = getText(R.string.app_no_internet);
        } else if (volleyError instanceof TimeoutError) {
            message = getText(R.string.app_timeout_error);
        } else if (volleyError instanceof ClientError) {
            if (volleyError.networkResponse.data != null) {
                message = new String(volleyError.networkResponse.data, StandardCharsets.UTF_8);
                Logger.error(message.toString());
            }
        }
        try {
            if (this.dialog != null && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            JSONObject jsonObject = new JSONObject(message.toString());
            Logger.error(message.toString());

            final String data = jsonObject.getString("code");
            // When the code contains INVALID_MESH, the local mesh is deleted and the user goes to
            // the user dashboard instead of seeing an error.
            if (data.contains("INVALID_MESH")) {
                AppStore.deleteMesh(this, this.mesh);
                Navigator.openUserDashboard(this);
            } else {
                showSimpleErrorDialog(jsonObject.getString("message"));
            }
        } catch (JSONException e) {
            // Non-JSON text, or JSON lacking "code" or "message", is shown raw.
            this.showSimpleErrorDialog(message.toString());
            Logger.error(e.toString());
        }
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Counts the mesh's devices from AppStore. When exactly one remains, removing it would leave
     * the mesh empty, so the delete-mesh dialog is offered instead. With 3 devices, the remove
     * dialog for this device appears.
     */
    private void onDeviceRemoveRequested(String deviceId) {
        int adapterItemCount = AppStore.getThingsByType(this, this.mesh.getMeshId()).size();
        if (adapterItemCount == 1) {
            // Show dialog to delete the group
            showDeleteMeshDialog();
        } else {
            showRemoveDeviceDialog(deviceId);
        }
    }

    private void onAddDeviceClicked(View view) {
        showAddDeviceDialog();
    }

    private void onEditNameClicked(View view) {
        showChangeNameDialog(this);
    }

    private void onDeleteMeshClicked(View view) {
        showDeleteMeshDialog();
    }

    /**
     * Mirrors onDeviceAdded for removal: it clears the device's mesh id and reloads the list. A
     * JSON error is only logged at debug level.
     */
    private void onDeviceRemoved(String deviceId, String meshId, String response) {
        Logger.debug(response);
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }

        try {
            JSONObject jsonObject = new JSONObject(response);
            String value = jsonObject.getString("code");
            if (value.equals("STATUS_SUCCESS")) {
                Device thing = AppStore.getThingById(this, deviceId);
                thing.setMeshId(null);
                AppStore.updateThing(this, thing);
                this.deviceAdapter.setDevices(AppStore.getThingsByType(this, meshId));
                this.deviceAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            Logger.debug(e.toString());
        }
    }

    /**
     * Dismisses the remove dialog first, so its disabled buttons do not stay on screen, then picks
     * and shows the text as handleAddDeviceError does.
     */
    private void handleRemoveDeviceError(VolleyError volleyError) {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        CharSequence message = getText(R.string.app_server_error);
        if (volleyError instanceof NoConnectionError) {
            message = getText(R.string.app_no_internet);
        } else if (volleyError instanceof TimeoutError) {
            message = getText(R.string.app_timeout_error);
        } else if (volleyError instanceof ClientError) {
            if (volleyError.networkResponse.data != null) {
                message = new String(volleyError.networkResponse.data, StandardCharsets.UTF_8);
                Logger.error(message.toString());
            }
        }
        try {
            JSONObject jsonObject = new JSONObject(message.toString());
            Logger.error(message.toString());
            showSimpleErrorDialog(jsonObject.getString("message"));
        } catch (JSONException e) {
            this.showSimpleErrorDialog(message.toString());
            Logger.error(e.toString());
        }
    }

    /**
     * Accepts names of 3 to 15 characters. "Den" (3) passes, while "Hi" (2) or any 16-character
     * name fails and shows the error on the input layout. On success, the buttons are locked and
     * the rename request is sent.
     */
    private void onChangeNameConfirmed(EditText editText, IconButton updateButton, Button cancelButton, TextInputLayout textInputLayout, View view) {
        String deviceName = editText.getText().toString();
        if (deviceName.length() > 2 && deviceName.length() < 16) {
            updateButton.setText(getString(R.string.fontawesome_updating));
            updateButton.setEnabled(false);
            cancelButton.setEnabled(false);
            changeMeshName(deviceName);
        } else {
            editText.requestFocus();
            textInputLayout.setError(getString(R.string.dialog_change_name_minimum_chars_for_name_txt));
        }
    }

    private void onChangeNameCancelled(View view) {
        this.dialog.dismiss();
    }

    /**
     * On STATUS_SUCCESS, the mesh name is updated in memory, saved to AppStore and shown in the
     * header. The dialog is dismissed whatever the outcome.
     */
    private void onNameChanged(String newName, String response) {
        String value = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            value = jsonObject.getString("code");
            if (value.equals("STATUS_SUCCESS")) {
                this.mesh.setName(newName);
                AppStore.saveMesh(this, this.mesh);
                this.groupNameText.setText(newName);
            }
        } catch (JSONException e) {
            Logger.error(e.toString());
        }

        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    /**
     * Only logs the error and closes the dialog, so the user sees no message and the old name
     * stays.
     */
    private void handleChangeNameError(VolleyError volleyError) {
        Logger.exception(volleyError);
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    /**
     * The dialog is stored in the shared field before any listener can fire, so
     * onChangeNameCancelled and the rename handlers dismiss this one.
     */
    private void showChangeNameDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // requireNonNull throws if the dialog has no window.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_change_device_name);

        IconButton updateNameButton = dialog.findViewById(R.id.dialog_change_device_name_update_button);
        Button cancelNameButton = dialog.findViewById(R.id.dialog_change_device_name_cancel_button);
        EditText editText = dialog.findViewById(R.id.dialog_change_device_name_edittext);
        TextInputLayout textInputLayout = dialog.findViewById(R.id.dialog_change_device_name_textIL);
        textInputLayout.setHint(this.getString(R.string.create_mesh_name_hint_txt));
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // setMaxEms limits the field's width, not its length; the length limit is checked in
        // onChangeNameConfirmed.
        editText.setMaxEms(15);
        editText.setText("");

        // Any edit clears an error left by a failed length check.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (textInputLayout.getError() != null && textInputLayout.getError() != "") {
                    textInputLayout.setError("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // Prefilled after the watcher is attached, so this setText also passes through
        // onTextChanged.
        editText.setText(this.mesh.getName());

        updateNameButton.setOnClickListener(v -> this.onChangeNameConfirmed(editText, updateNameButton, cancelNameButton, textInputLayout, v));
        cancelNameButton.setOnClickListener(this::onChangeNameCancelled);

        // Skipped while the activity is finishing, so no dialog is attached to a closing activity.
        if (!isFinishing()) {
            dialog.show();
        }
        // Window size and gravity are set after show().
        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }

    /**
     * The new name is captured in the lambda, so onNameChanged can apply it once the server
     * accepts it.
     */
    private void changeMeshName(String newName) {
        IaceApi.renameMesh(getInstance(), newName, this.mesh.getMeshId(),
                response -> onNameChanged(newName, response),
                this::handleChangeNameError);
    }

    // Mesh APIs : APIs used by this activity as of now
    public void addDeviceToMesh(String deviceId, String meshId) {
        // The ids are captured in the lambda, so onDeviceAdded updates exactly the device and mesh
        // that were requested.
        IaceApi.addDeviceToMesh(getInstance(), deviceId, meshId,
                response -> onDeviceAdded(deviceId, meshId, response),
                this::handleAddDeviceError);
    }

    /**
     * Fills the shared removal layout with removal texts; the yes button passes both buttons to
     * onRemoveDeviceConfirmed so it can lock them.
     */
    public void showRemoveDeviceDialog(String deviceId) {

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.fragment_shared_device_remove_device_dialog);

        TextView titleTextview = dialog.findViewById(R.id.fragment_shared_device_remove_device_title);
        TextView subtitleTextView = dialog.findViewById(R.id.fragment_shared_device_remove_device_subtitle);

        titleTextview.setText(getString(R.string.dailog_remove_device_title));
        subtitleTextView.setText(getString(R.string.dialog_remove_device_mesh_txt));

        IconButton removeButton = dialog.findViewById(R.id.fragment_shared_device_remove_device_yes_button);
        Button cancelButton = dialog.findViewById(R.id.fragment_shared_device_remove_device_cancel_button);
        removeButton.setOnClickListener(view -> {
            onRemoveDeviceConfirmed(removeButton, cancelButton, deviceId, view);
        });

        cancelButton.setOnClickListener(this::onRemoveDeviceCancelled);
        dialog.show();
    }

    /**
     * Uses the same layout as showRemoveDeviceDialog with the delete-mesh title and subtitle. It
     * is reached from the delete row or when the last device is to be removed.
     */
    public void showDeleteMeshDialog() {

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        if (dialog.getWindow() != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.fragment_shared_device_remove_device_dialog);

        TextView titleTextview = dialog.findViewById(R.id.fragment_shared_device_remove_device_title);
        TextView subtitleTextView = dialog.findViewById(R.id.fragment_shared_device_remove_device_subtitle);

        titleTextview.setText(getString(R.string.dialog_delete_mesh_title_tv));
        subtitleTextView.setText(getString(R.string.dialog_delete_mesh_subtitle_tv));

        IconButton deleteButton = dialog.findViewById(R.id.fragment_shared_device_remove_device_yes_button);
        Button cancelButton = dialog.findViewById(R.id.fragment_shared_device_remove_device_cancel_button);
        deleteButton.setOnClickListener(view -> {
            onDeleteMeshConfirmed(deleteButton, cancelButton, view);
        });

        cancelButton.setOnClickListener(this::onDeleteMeshCancelled);
        dialog.show();
    }

    /**
     * Sends the request through IaceApi.getMeshInfo for this mesh id; its response goes to
     * onMeshDeleted and its error to handleDeleteMeshError.
     */
    public void deleteMesh(String meshId) {
        IaceApi.getMeshInfo(getInstance(), meshId,
                response -> onMeshDeleted(meshId, response),
                this::handleDeleteMeshError);
    }

    @Override
    public void onBackPressed() {
        // Always opens the mesh management screen instead of returning to the previous one.
        Navigator.openManageMesh(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mesh_dashboard);
        // The mesh to manage is passed in the intent extras
        Bundle bundle = getIntent().getExtras();

        // No mesh information was passed in intent for management
        if (bundle == null) {
            Logger.error("Bundle not found");
            finish();
            onBackPressed();
            return;
        }

        // A null result is handled below the same way as missing extras: the screen finishes and
        // the management screen opens.
        this.mesh = AppStore.getMesh(this, bundle.getString("mesh_id"));

        if (this.mesh == null) {
            finish();
            onBackPressed();
            return;
        }

        this.groupNameText = findViewById(R.id.fragment_settings_group_name_tv);
        ImageView changeNameIcon = findViewById(R.id.amd_edit_icon);
        ImageView backButton = findViewById(R.id.activity_mesh_dash_back_btn);
        RecyclerView recyclerView = findViewById(R.id.amd_remove_device_recycler);
        LinearLayout addDeviceLayout = findViewById(R.id.amd_addDevice_button);
        RelativeLayout deleteGroupLayout = findViewById(R.id.amd_delete_group_Rl);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        backButton.setOnClickListener(this::onBackClicked);

        List<Device> devices = AppStore.getThingsByType(this, this.mesh.getMeshId());
        // The remove callback hands each request to onDeviceRemoveRequested, which chooses between
        // removing the device and deleting the mesh.
        this.deviceAdapter = new RemoveFromGroupAdapter(this, devices, this::onDeviceRemoveRequested);
        recyclerView.setAdapter(this.deviceAdapter);

        this.groupNameText.setText(this.mesh.getName());
        addDeviceLayout.setOnClickListener(this::onAddDeviceClicked);
        changeNameIcon.setOnClickListener(this::onEditNameClicked);
        deleteGroupLayout.setOnClickListener(this::onDeleteMeshClicked);

        // Created last, once the mesh and adapter exist; onDestroy cancels it.
        this.timeoutHandler = new MeshTimeoutHandler(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate returned early because the mesh was missing.
        if (this.timeoutHandler != null) {
            this.timeoutHandler.cancelTimeout();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes any open dialog when the screen stops; a response handler that arrives later then
        // finds it not showing.
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }

    }

    public void removeDeviceFromMesh(String deviceId, String meshId) {
        // The result goes to onDeviceRemoved or handleRemoveDeviceError, and either one closes the
        // confirm dialog.
        IaceApi.removeDeviceFromMesh(getInstance(), deviceId, meshId,
                response -> onDeviceRemoved(deviceId, meshId, response),
                this::handleRemoveDeviceError);
    }
}
