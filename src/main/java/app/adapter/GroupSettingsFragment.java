/*
 * Shows and edits one group of devices: its name, the member list with removal, a dialog for
 * adding compatible devices, and deleting the whole group. Group data comes from the hosting
 * GroupDashboardActivity. Each change is sent through IaceApi, and only the success callback
 * updates AppStore, the activity's group and the on-screen list. All dialogs share the single
 * `dialog` field: each show method overwrites it, and the response and error callbacks close
 * whichever dialog it holds through dismissDialog. Groups with a mesh id hide the add and delete
 * controls and show a hint instead.
 */
package app.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.ClientError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.db.dbModels.DeviceSummary;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.GroupDashboardActivity;
import com.joanzapata.iconify.widget.IconButton;

import app.device.AppStore;
import app.rallelor.api.IaceApi;
import app.navigation.Navigator;

import logging.Logger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @name GroupSettingsFragment
 * @description class for handling Group settings details
 */

public class GroupSettingsFragment extends BaseDashboardFragment {
    /**
     * @description private variables used in the class
     * */

    private static final String TAG = GroupSettingsFragment.class.getSimpleName();
    /**
     * Set at init from the group name and rewritten only after a successful rename.
     */
    private TextView groupNameText;
    /**
     * Assigned in onCreate by a cast, so hosting this fragment in any other activity fails there
     * with a ClassCastException; it is null only when the fragment is not attached yet.
     */
    private GroupDashboardActivity activity;
    /**
     * Holds only the most recently opened dialog; opening another replaces the reference, so
     * dismissDialog and onDestroyView can close only the newest one.
     */
    private Dialog dialog;
    /**
     * Created in initSettingsViews; the add and remove success handlers read and refresh its
     * device list, so it must exist before any request completes.
     */
    private GroupRemoveAdapter adapter;
    /**
     * Guards only the add-device flow: addDevice sets it and both add callbacks clear it, while
     * remove and rename requests ignore it.
     */
    private boolean requestInFlight = false;

    @Override
    public void onEvent(DeviceState event) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity is read here rather than in onCreateView so that initSettingsViews can check
        // for null once.
        activity = (GroupDashboardActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_group_setting, container, false);

        initSettingsViews(view);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Closing the dialog here keeps it from staying on screen, still holding the activity
        // window, after the fragment view is gone.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        super.onDestroyView();
    }

    private void initSettingsViews(View view) {

        // Without an activity the layout is returned empty, and groupNameText and adapter stay
        // null, so later callbacks would fail on them.
        if (activity == null) {
            return;
        }

        groupNameText = view.findViewById(R.id.fragment_settings_group_name_tv);
        ImageView changeNameEdit = view.findViewById(R.id.fragment_settings_group_edit_icon);

        RecyclerView removeRecycler = view.findViewById(R.id.fragment_group_setting_remove_device_recycler);
        removeRecycler.setLayoutManager(new LinearLayoutManager(activity));
        // The third argument is true for mesh groups. Through GroupActions the adapter reads the
        // activity's current id list, sends an updated list plus the udid to drop into the removal
        // confirmation, and asks for the delete dialog when the last device would go.
        adapter = new GroupRemoveAdapter(activity, getGroupDevices(), this.activity.getGroup().getMeshId() != null, new GroupRemoveAdapter.GroupActions() {
            @Override
            public JSONArray getGroupDevices() {
                return activity.getDeviceIds();
            }

            @Override
            public void onDevicesChanged(JSONArray devices, String udid) {
                showRemoveDeviceDialog(devices, udid);
            }

            @Override
            public void onLastDeviceRemoved() {
                showDeleteGroupDialog();
            }
        });
        removeRecycler.setAdapter(adapter);

        groupNameText.setText(this.activity.getGroup().getName());
        changeNameEdit.setOnClickListener(this::onChangeNameClicked);

        RelativeLayout deleteButton = view.findViewById(R.id.fragment_group_setting_delete_group_Rl);
        // The same mesh-id test drives three views: delete and add are hidden for mesh groups,
        // while the mesh hint is shown only for them.
        if(this.activity.getGroup().getMeshId() != null) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(this::onDeleteGroupClicked);
        }

        LinearLayout addDeviceButton = view.findViewById(R.id.fragment_group_setting_addDevice_button);
        if(this.activity.getGroup().getMeshId() != null) {
            addDeviceButton.setVisibility(View.GONE);
        } else {
            addDeviceButton.setVisibility(View.VISIBLE);
            addDeviceButton.setOnClickListener(this::onAddDeviceClicked);
        }

        TextView meshhint = view.findViewById(R.id.fragment_group_setting_mesh_hint_txt);
        if(this.activity.getGroup().getMeshId() != null) {
            meshhint.setVisibility(View.VISIBLE);
        } else {
            meshhint.setVisibility(View.GONE);
        }
    }

    private void onChangeNameClicked(View v) {
        // change group name
        showChangeNameDialog(this.activity);
    }

    private void onDeleteGroupClicked(View v) {
        showDeleteGroupDialog();
    }

    private void onAddDeviceClicked(View v) {
        showAddDeviceDialog();
    }

    /**
     * Builds the list of devices that may join the group: not a bridge, config version "2", a type
     * listed by Device.getCompatibleTypes for the first group member, and not already a member.
     * Example: the group holds A of type 5 with compatible types {5, 6}, and the account has A, B
     * of type 6 and C of type 7; A is dropped as a member, C by type, so only B is listed.
     */
    @SuppressWarnings("deprecation")
    private void showAddDeviceDialog() {
        dialog = new Dialog(activity);
        final int layout = R.layout.dialog_routines_add_a_device;
        dialog.setContentView(layout);

        final RecyclerView recyclerView = dialog.findViewById(R.id.dialog_routines_add_a_device_recycler);
        TextView noDevices = dialog.findViewById(R.id.dialog_routines_no_device_textview);

        recyclerView.setLayoutManager(new LinearLayoutManager(dialog.getContext()));

        final List<Device> allThings = AppStore.getAllThings(activity);
        List<Device> compatibleThings = new ArrayList<Device>();

        // With zero or one device in the account the dialog is built and stored in the field but
        // show() is never reached, so the user sees nothing.
        if(allThings.size() == 0) {
            noDevices.setVisibility(View.VISIBLE);
            Log.e(TAG, "This should not happen since at least one device is already present");
        } else if (allThings.size() == 1) {
            Log.w(TAG, "Only one device in the user account. How do we group that??");
        } else {
            noDevices.setVisibility(View.GONE);
            // exclude all the devices in this group from all the list of devices
            JSONArray uuidsInRoom = this.activity.getDeviceIds();
            List<Integer> compatibleTypes = null;
            // get(0) throws if the group has no devices. The firstMember null check covers only a null
            // element.
            Device firstMember = AppStore.getThingsInGroup(this.activity, this.activity.getGroup().getId()).get(0);
            for (Device device : allThings) {
                // compatibleTypes is rebuilt for every qualifying device even though it depends
                // only on firstMember. The check below repeats this filter, so any device that reaches
                // it has a non-null list.
                if(!device.isBridge() && device.getConfigVersion().equalsIgnoreCase("2") && firstMember != null) {
                    // A null array from getCompatibleTypes leaves the list empty, so no device
                    // passes the contains check below.
                    int[] temp = Device.getCompatibleTypes(firstMember.getType());
                    compatibleTypes = new ArrayList<Integer>();
                    if (temp != null) {
                        for (int t : temp) {
                            compatibleTypes.add(t);
                        }
                    }
                } else {
                    continue;
                }

                if(!device.isBridge() && device.getConfigVersion().equalsIgnoreCase("2")) {

                    boolean excludeThing = false;

                    // A JSONException ends the scan early, and excludeThing keeps whatever value
                    // it had reached by then.
                    try {
                        for(int j = 0; j < uuidsInRoom.length(); j++) {
                            String u = (String) uuidsInRoom.get(j);
                            if(u.equalsIgnoreCase(device.getUdid())) {
                                excludeThing = true;
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }
                    // keep only compatible things that are not in the group yet
                    if (compatibleTypes.contains(device.getType()) && !excludeThing) {
                        compatibleThings.add(device);
                    }
                }
            }

            // Tapping a row passes that device's udid to onDeviceSelected.
            DeviceAddAdapter adapter = new DeviceAddAdapter(compatibleThings, this.activity, this::onDeviceSelected);

            recyclerView.setAdapter(adapter);

            Button back = dialog.findViewById(R.id.dialog_routines_add_a_device_back_button);

            back.setOnClickListener(this::onAddDeviceBackClicked);

            // The transparent background lets the layout's own shape show; the width spans the
            // screen and the height follows the content.
            final Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.CENTER);
            }
            dialog.show();
        }
    }

    private void onDeviceSelected(String udid) {
        // Drops taps while an earlier add request is still pending, so a double tap sends only one
        // update.
        if (requestInFlight) {
            return;
        }

        // The new udid is appended to the group's existing ids and the whole array is sent,
        // together with the unchanged name.
        JSONArray allUdids = this.activity.getDeviceIds();
        allUdids.put(udid);

        addDevice(allUdids, udid);
    }

    /**
     * The flag is raised before the call and lowered in both onAddDeviceResponse and
     * onAddDeviceError, so every outcome frees the next add.
     */
    private void addDevice(JSONArray allUdids, String udid) {
        requestInFlight = true;
        IaceApi.updateGroup(
                this.activity.getInstance(),
                this.activity.getGroup().getId(),
                this.activity.getGroup().getName(),
                allUdids,
                s -> onAddDeviceResponse(udid, s),
                this::onAddDeviceError
        );
    }

    private void onAddDeviceBackClicked(View v) {
        dialog.dismiss();
    }

    @SuppressWarnings("deprecation")
    private void showRemoveDeviceDialog(final JSONArray allUdids, final String udid) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setContentView(R.layout.fragment_shared_device_remove_device_dialog);

        TextView title = dialog.findViewById(R.id.fragment_shared_device_remove_device_title);
        TextView subtitle = dialog.findViewById(R.id.fragment_shared_device_remove_device_subtitle);

        title.setText(activity.getString(R.string.dailog_remove_device_title));
        subtitle.setText(activity.getString(R.string.dialog_remove_device_group_txt));

        IconButton yes = dialog.findViewById(R.id.fragment_shared_device_remove_device_yes_button);
        Button cancel = dialog.findViewById(R.id.fragment_shared_device_remove_device_cancel_button);

        yes.setOnClickListener(v -> onRemoveDeviceConfirmed(yes, cancel, allUdids, udid, v));
        cancel.setOnClickListener(this::onRemoveDeviceCancelled);

        dialog.show();
    }

    private void onRemoveDeviceConfirmed(IconButton yes, Button cancel, JSONArray allUdids, String udid, View v) {
        // Both buttons stay disabled until a callback dismisses the dialog, which blocks repeat
        // submissions while the request runs.
        yes.setEnabled(false);
        cancel.setEnabled(false);
        yes.setText(activity.getString(R.string.dialog_remove_device_dialog));
        removeDevice(allUdids, udid);
    }

    private void onRemoveDeviceCancelled(View v) {
        dismissDialog();
    }

    @SuppressWarnings("deprecation")
    public void showDeleteGroupDialog() {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setContentView(R.layout.fragment_shared_device_remove_device_dialog);

        TextView title = dialog.findViewById(R.id.fragment_shared_device_remove_device_title);
        TextView subtitle = dialog.findViewById(R.id.fragment_shared_device_remove_device_subtitle);

        title.setText(getString(R.string.dialog_delete_group_title_tv));
        subtitle.setText(getString(R.string.dialog_delete_group_subtitle_tv));

        IconButton yes = dialog.findViewById(R.id.fragment_shared_device_remove_device_yes_button);
        Button cancel = dialog.findViewById(R.id.fragment_shared_device_remove_device_cancel_button);

        yes.setOnClickListener(v -> onDeleteGroupConfirmed(yes, cancel, v));
        cancel.setOnClickListener(this::onDeleteGroupCancelled);

        dialog.show();
    }

    private void onDeleteGroupConfirmed(IconButton yes, Button cancel, View v) {
        yes.setEnabled(false);
        cancel.setEnabled(false);
        yes.setText(getString(R.string.dialog_delete_room_btn_txt));
        deleteGroup();
    }

    private void onDeleteGroupCancelled(View v) {
        dismissDialog();
    }

    /**
     * Unlike addDevice it sets no in-flight flag; the disabled dialog buttons are what prevent a
     * second request.
     */
    private void removeDevice(JSONArray allUdids, String udid) {
        IaceApi.updateGroup(
                this.activity.getInstance(),
                this.activity.getGroup().getId(),
                this.activity.getGroup().getName(),
                allUdids,
                s -> this.onRemoveDeviceResponse(udid, s),
                this::onRemoveDeviceError
        );
    }

    public void deleteGroup() {
        IaceApi.deleteGroup(
                this.activity.getInstance(),
                this.activity.getGroup().getId(),
                this::onDeleteGroupResponse,
                this::onDeleteGroupError
        );
    }

    /**
     * Read from AppStore on each call, so after a successful add it returns the stored membership
     * including the new device.
     */
    public List<Device> getGroupDevices() {
        return AppStore.getThingsInGroup(this.activity, this.activity.getGroup().getId());
    }

    @SuppressWarnings("deprecation")
    private void showChangeNameDialog(final Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_change_device_name);
        final IconButton updateButton = dialog.findViewById(R.id.dialog_change_device_name_update_button);
        Button cancelButton = dialog.findViewById(R.id.dialog_change_device_name_cancel_button);
        final EditText editText = dialog.findViewById(R.id.dialog_change_device_name_edittext);
        final TextInputLayout textInputLayout = dialog.findViewById(R.id.dialog_change_device_name_textIL);

        textInputLayout.setHint(getString(R.string.fragment_settings_group_name_your_group));

        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setMaxEms(15);

        editText.setText(activity.getGroup().getName());

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Clears a shown error as soon as the user edits the text, so a rejected name does
                // not stay marked while being corrected.
                if (textInputLayout.getError() != null && textInputLayout.getError() != "") {
                    textInputLayout.setError("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // ignore
            }
        });

        updateButton.setOnClickListener(v -> onRenameConfirmed(editText, textInputLayout, updateButton, cancelButton, v));
        cancelButton.setOnClickListener(this::onRenameCancelled);

        final Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        dialog.show();
    }

    private void onRenameConfirmed(EditText editText, TextInputLayout textInputLayout, IconButton updateButton, Button cancelButton, View v) {
        // Accepts names of 3 to 15 characters inclusive: "Hi" (2) is rejected and keeps the dialog
        // open with an error, "Kitchen" (7) is sent. The current device ids go with it unchanged,
        // and the local name changes only in onRenameResponse.
        String name = editText.getText().toString();
        if (name.length() < 3 || name.length() > 15) {
            // show error
            editText.requestFocus();
            textInputLayout.setError(activity.getString(R.string.dialog_change_name_minimum_chars_for_name_txt));
            return;
        }
        updateButton.setText(activity.getString(R.string.app_updating_action_txt));
        // hideKeyboard reads the focused view from the dialog, so it relies on the dialog field
        // set above.
        hideKeyboard((Activity) activity);
        updateButton.setEnabled(false);
        cancelButton.setEnabled(false);

        IaceApi.updateGroup(
                this.activity.getInstance(),
                this.activity.getGroup().getId(),
                name,
                this.activity.getDeviceIds(),
                s -> this.onRenameResponse(name, s),
                this::onRenameError
        );
    }

    private void onRenameCancelled(View v) {
        dialog.dismiss();
    }

    /**
     * The response body is ignored: the group is removed from AppStore and the user dashboard
     * opens; dismissDialog afterwards may skip the close if the activity is already finishing.
     */
    private void onDeleteGroupResponse(String s) {
        AppStore.removeGroup(this.activity, this.activity.getGroup().getId());
        Navigator.openUserDashboard(this.activity);
        dismissDialog();
    }

    /**
     * Picks a message by error type: a generic server text by default, no-internet or timeout
     * texts, or the raw body of a ClientError, whose networkResponse is read without a null check.
     * The text is then parsed as JSON to show its "message" field; for example a body
     * {"message":"Not allowed"} shows "Not allowed", while non-JSON text is shown as it stands.
     */
    private void onDeleteGroupError(VolleyError volleyError) {
        dismissDialog();
        CharSequence errorMsg = getText(R.string.app_server_error);
        if (volleyError instanceof NoConnectionError) {
            errorMsg = getText(R.string.app_no_internet);
        } else if (volleyError instanceof TimeoutError) {
            errorMsg = getText(R.string.app_timeout_error);
        } else if (volleyError instanceof ClientError) {
            NetworkResponse response = volleyError.networkResponse;
            if (response.data != null) {
                errorMsg = new String(response.data, StandardCharsets.UTF_8);
                Log.e(TAG, errorMsg.toString());
            }
        }

        try {
            JSONObject jobj = new JSONObject(errorMsg.toString());
            Log.e(TAG, errorMsg.toString());
            activity.showSimpleErrorDialog(jobj.getString("message"));
        } catch (JSONException e) {
            activity.showSimpleErrorDialog(errorMsg.toString());
            Log.e(TAG, e.toString());
        }
    }


    /**
     * The failure is only logged and the dialog closed; the user gets no message and the shown
     * name stays as it was.
     */
    private void onRenameError(VolleyError volleyError) {
        dismissDialog();
        Logger.logError(volleyError);
    }

    /**
     * Updates the in-memory group, saves it to AppStore, then the label, so all three agree on the
     * new name.
     */
    private void onRenameResponse(String name, String s) {
        this.activity.getGroup().setName(name);
        AppStore.saveGroup(this.activity, this.activity.getGroup());
        groupNameText.setText(name);
        dismissDialog();
    }

    /**
     * Only a "code" of STATUS_SUCCESS rebuilds the group from the response and stores it, records
     * the new member and reloads the adapter list from AppStore. Any other code, or unparseable
     * JSON, changes nothing, yet the flag is still cleared and the dialog closed because those
     * steps sit after the try.
     */
    private void onAddDeviceResponse(String udid, String s) {
        try {
            JSONObject jobj = new JSONObject(s);

            if (jobj.getString("code").equals("STATUS_SUCCESS")) {
                final DeviceSummary group = new DeviceSummary(jobj);
                this.activity.setGroup(group);
                AppStore.updateGroup(this.activity, group);
                AppStore.addThingToGroup(this.activity, this.activity.getGroup().getId(), udid);
                adapter.setDevices(getGroupDevices());
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        requestInFlight = false;
        dismissDialog();
    }

    private void onAddDeviceError(VolleyError volleyError) {
        dismissDialog();
        requestInFlight = false;
    }

    private void onRemoveDeviceResponse(String udid, String s) {
        try {
            JSONObject jobj = new JSONObject(s);

            // On success the group is rebuilt from the response and stored before the local list
            // is edited.
            if (jobj.getString("code").equals("STATUS_SUCCESS")) {
                final DeviceSummary group = new DeviceSummary(jobj);
                this.activity.setGroup(group);
                AppStore.updateGroup(this.activity, group);

                // The iterator removes every row whose udid matches ignoring case, editing the
                // adapter's own list in place.
                for (Iterator<Device> iter = adapter.getDevices().iterator(); iter.hasNext(); ) {
                    Device thing = iter.next();
                    if(thing.getUdid().equalsIgnoreCase(udid)) {
                        iter.remove();
                    }
                }

                // An empty list means the group has no members left, so it is removed locally and
                // the user dashboard opens instead of refreshing the list.
                if(adapter.getDevices().isEmpty()) {
                    AppStore.removeGroup(this.activity, this.activity.getGroup().getId());
                    Navigator.openUserDashboard(this.activity);
                } else {
                    AppStore.removeThingFromGroup(this.activity, udid, this.activity.getGroup().getId());
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        dismissDialog();
    }

    private void onRemoveDeviceError(VolleyError volleyError) {
        // Only a ClientError body is logged; whatever the error, the dialog is then closed and the
        // shown list stays as it was.
        CharSequence errorMsg = volleyError.toString();
        if (volleyError instanceof NoConnectionError) {
            errorMsg = activity.getText(R.string.app_no_internet);
        } else if (volleyError instanceof TimeoutError) {
            errorMsg = activity.getText(R.string.app_timeout_error);
        } else if (volleyError instanceof ClientError) {
            NetworkResponse response = volleyError.networkResponse;
            if (response.data != null) {
                errorMsg = new String(response.data, StandardCharsets.UTF_8);
                Log.e(TAG, errorMsg.toString());
            }
        }

        dismissDialog();
    }

    /**
     * The focused view is taken from the dialog, not the activity, so this must only be called
     * while the dialog field is set.
     */
    public void hideKeyboard(Activity activity) {
        View view = this.dialog.getCurrentFocus();
        if (view != null) {
            // now assign the system service to InputMethodManager
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(
                    view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS
            );
        }
    }

    private void dismissDialog() {
        // Callbacks can arrive after the screen has gone away; closing a dialog then is skipped,
        // so it is left as it is.
        if (activity.isFinishing() || activity.isDestroyed() || !isAdded()) {
            return;
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
