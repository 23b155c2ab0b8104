/*
 * Builds and runs the settings screen for one device shown inside ThingDashboardActivity. onCreate
 * takes the host activity, onCreateView reads the device from it, and bindViews then shows or
 * hides each row and attaches click handlers. Row visibility depends on ownership, admin access,
 * restricted mode, cloud connection and device capabilities. Each handler either navigates through
 * Navigator or opens a dialog; all dialogs share the single dialog field, so every cancel,
 * response or error handler dismisses whichever dialog that field holds. Rename and remove
 * requests go through IaceApi with callbacks back into this fragment, and a rename that fails for
 * lack of connection is queued as a PendingRequest and applied locally. Device state arrives
 * through onEvent, also called from onResume, which turns the reported rssi into a Good, Bad or
 * Offline label and stops the refresh spinner.
 */
package app.adapter;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.IACEApp;
import com.galvoza.db.AppDatabase;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;
import com.joanzapata.iconify.widget.IconButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import app.model.AdvanceSetting;
import app.device.AppStore;
import app.rallelor.api.IaceApi;
import app.navigation.Navigator;
import logging.Logger;
import pending.store.PendingRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be a ThingDashboardActivity, because onCreate casts getActivity() to it;
 * bindViews, the dialogs and the navigation calls all rely on that cast.
 */
public class ThingSettingsFragment extends BaseDashboardFragment {

    /**
     * Passed as the last argument to the Navigator reset calls.
     */
    private static final String TAG = ThingSettingsFragment.class.getSimpleName();
    private RelativeLayout wifiQualityLayout;
    private TextView wifiQualityText;
    private ImageView wifiRefreshIcon;
    private TextView deviceInfoText;
    private ImageView expandIcon;
    private RelativeLayout expandableLayout;
    /**
     * Device shown by this screen, read from the activity in onCreateView. The rename handlers
     * change its name in place and then save it with AppStore.updateThing, so later dialogs read
     * the new name from this same object.
     */
    private Device thing;
    private ThingDashboardActivity activity;
    /**
     * Holds whichever dialog was opened last; each show method overwrites it without dismissing
     * the previous one, and onStop dismisses it if it is still showing.
     */
    private Dialog dialog;
    /**
     * Filled by bindViews from the thing's settings with level "A". It is created once in onCreate and
     * cleared before each fill, so each call to bindViews rebuilds it.
     */
    private List<AdvanceSetting> advanceSettings;

    /**
     * Animates the icon to an absolute angle of i degrees over 600 ms, so calling it with -180 and
     * then 0 flips the icon and turns it back rather than adding turns.
     */
    private void rotateIcon(ImageView advanceIcon, int i) {
        advanceIcon.animate().rotation(i).setDuration(600l);
    }

    /**
     * Makes the layout visible first, then runs a one-second animator from 0 to 1 with one repeat,
     * writing each value into translationY.
     */
    private void expandView(final View expandableLayout) {
        expandableLayout.setVisibility(View.VISIBLE);
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(1000);
        animator.addUpdateListener(
                (ValueAnimator valueAnimator) ->
                        expandableLayout.setTranslationY((float) valueAnimator.getAnimatedValue())
        );
        animator.setRepeatCount(1);
        animator.start();
    }

    /**
     * Runs a one-second animator from 0 to -100 on translationY with one repeat. Visibility is set
     * to GONE synchronously right after start, so the layout is hidden at once while the animator
     * keeps updating its translation.
     */
    private void collapseView(final View expandableLayout) {
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, -100.0f
        );
        animator.setDuration(1000);
        animator.addUpdateListener(
                (ValueAnimator valueAnimator) -> expandableLayout.setTranslationY((float) valueAnimator.getAnimatedValue())
        );
        animator.setRepeatCount(1);
        animator.start();

        expandableLayout.setVisibility(View.GONE);
    }

    private void onConnectCancel(View v) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Connect button of the connect-to-internet dialog. With WiFi switched off it shows a message
     * and stops; otherwise it opens WiFi selection for this device's udid, with null as the last
     * argument.
     */
    private void onConnectInternetClick(View v) {

        if (!activity.getWifiManager().isWifiEnabled()) {
            activity.showMessageDialog("Enable WiFi", activity.getString(R.string.app_err_wifi_disabled));
            return;
        }
        Navigator.openWiFiSelectForUpdate(activity, activity.getThing().getUdid(), null);
    }

    private void onResetCancel(View v) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Yes button of the reset dialog; the activity passed in is the one captured when the dialog
     * was built.
     */
    private void onResetConfirm(ThingDashboardActivity activity, View v) {
        resetDevice(activity);
    }

    private void onRemoveDeviceCancel(View view) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Error path of the shared-device removal: only the dialog is dismissed, so the device stays
     * in AppStore and its subscription is kept.
     */
    private void onForceRemoveError(VolleyError error) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Success path of removeShared. It stops the connection manager's subscription for this udid,
     * removes the device from AppStore, opens the user dashboard and then dismisses the dialog.
     * The response text itself is not read.
     */
    private void onForceRemoveResponse(String response) {
        try {
            // keeps the JSONException handler below compilable
            if (false) throw new JSONException("");

            IACEApp.getInstance().getConnectionManager().unsubscribeDevice(thing.getUdid());

            AppStore.removeThing(activity, thing.getUdid());

            Navigator.openUserDashboard(activity);

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (JSONException ex) {
            Logger.logException(ex);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    private void onChangeNameCancel(View view) {
        dialog.dismiss();
    }

    /**
     * Trims the entered name and accepts 3 to 15 characters. For example "  Lamp  " trims to
     * "Lamp" (4 characters) and is sent. An empty result asks for a name, and any other length,
     * such as "ab" or a 16-character name, shows the minimum-characters message. While the request
     * runs, both buttons are disabled and the keyboard is hidden.
     */
    private void onChangeNameConfirm(EditText nameEditText, IconButton updateButton, Button cancelButton, TextInputLayout nameTextInputLayout, View view) {
        String name = nameEditText.getText().toString().trim();
        if (name.length() > 2 && name.length() < 16) {
            updateButton.setText(activity.getString(R.string.app_updating_action_txt));

            hideKeyboard(activity);
            updateButton.setEnabled(false);
            cancelButton.setEnabled(false);
            // Both callbacks receive the trimmed name, so the local copy is updated with exactly
            // what was sent.
            IaceApi.renameThing(activity.getSessionId(), thing.getUdid(), name,
                    response -> onNameUpdateResponse(name, response),
                    error -> onNameUpdateError(name, error)
            );
        } else if (name.length() == 0) {
            nameEditText.requestFocus();
            nameTextInputLayout.setError(activity.getString(R.string.enter_device_name));
        } else {
            nameEditText.requestFocus();
            nameTextInputLayout.setError(activity.getString(R.string.dialog_change_name_minimum_chars_for_name_txt));
        }
    }

    /**
     * Only a NoConnectionError is treated as a deferred success. The session id, udid and name are
     * stored as a PendingRequest of type update_thing_name with category thing, the name is
     * applied locally and the success toast is shown. Any other error changes nothing except
     * dismissing the dialog.
     */
    private void onNameUpdateError(String name, VolleyError error) {
        if (error instanceof NoConnectionError) {
            JSONObject data = new JSONObject();
            try {
                data.put("sessionId", activity.getSessionId());
                data.put("udid", thing.getUdid());
                data.put("name", name);
                AppDatabase appDatabase = AppDatabase.getInstance(activity);
                PendingRequest pendingRequest = new PendingRequest("update_thing_name", data.toString(), "thing");
                appDatabase.getPendingRequestDao().insert(pendingRequest);
                activity.showToast(R.string.fragment_settings_device_name_update_success_tv, Toast.LENGTH_SHORT);

                thing.setName(name);
                // Keeps only letters and spaces for display; for example "Desk-Lamp 2" becomes
                // "DeskLamp ". The unfiltered name is what is stored on the device object.
                String checkSpecialCharacters = thing.getName().replaceAll("[^\\p{Alpha} ]", "");

                String deviceNameAndSerial = checkSpecialCharacters + " - " + thing.getUdid();

                deviceInfoText.setText(deviceNameAndSerial);

                AppStore.updateThing(activity, thing);

                // The job is started only if isJobScheduled reports that none is scheduled yet.
                if (!IACEApp.getInstance().isJobScheduled(activity)) {
                    IACEApp.getInstance().scheduleJob();
                }

            } catch (JSONException error1) {
                Logger.logError(error1);
            }
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Parses the server reply and acts only on code THING_UPDATED: toast, local rename, display
     * refresh, AppStore update and dismiss. Any other code leaves the dialog open. A reply that is
     * not JSON, or that lacks code, throws JSONException, which is logged and only dismisses the
     * dialog.
     */
    private void onNameUpdateResponse(String name, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);

            String responseCode = jsonObject.getString("code");

            if (responseCode.equals("THING_UPDATED")) {
                activity.showToast(R.string.fragment_settings_device_name_update_success_tv, Toast.LENGTH_SHORT);

                thing.setName(name);
                String checkSpecialCharacters = thing.getName().replaceAll("[^\\p{Alpha} ]", "");

                String deviceNameAndSerial = checkSpecialCharacters + " - " + thing.getUdid();

                deviceInfoText.setText(deviceNameAndSerial);

                AppStore.updateThing(activity, thing);

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        } catch (JSONException e) {
            Logger.logException(e);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Confirm button of the shared-device remove dialog. Both buttons are disabled before the
     * request so this dialog cannot send it twice; then removeShared is called with the session id
     * and udid.
     */
    private void onRemoveDeviceConfirm(IconButton removeButton, Button cancelButton, View view) {
        removeButton.setEnabled(false);
        cancelButton.setEnabled(false);
        removeButton.setText(getString(R.string.dialog_remove_device_dialog));
        IaceApi.removeShared(activity.getSessionId(), thing.getUdid(),
                this::onForceRemoveResponse,
                this::onForceRemoveError
        );
    }

    /**
     * Goes to the cloud reset screen with the third argument true, where resetDevice passes false,
     * and then finishes the dashboard activity.
     */
    private void confirmForceRemove(Button removeButton, ThingDashboardActivity activity, View view) {
        removeButton.setEnabled(false);

        Navigator.openResetFromCloud(activity, thing.getUdid(), true, TAG);

        activity.finish();
    }

    private void onForceRemoveCancel(View v) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Walks advanceSettings in list order, reading each field's value from the adapter; null
     * values are skipped and not sent. field_number values are parsed as integers and checked
     * against the config's min and max, which default to 0 and 100. The first out-of-range field
     * gets an error, restores the button label, clears allFieldsValid and stops the loop, so
     * nothing is saved. Example: max 100 and value "150" gives "<label> can't be more than 100".
     * Otherwise all collected values go to activity.updateAdvanceSettings in one object and the
     * dialog closes.
     */
    private void saveAdvanceSettings(IconButton saveChanges, AdvanceSettingsAdapter advanceSettingsAdapter, AtomicBoolean allFieldsValid, View v) {
        JSONObject advSettings = new JSONObject();
        saveChanges.setText(getString(R.string.dialog_change_room_btn_txt));
        for (AdvanceSetting as : advanceSettings) {
            Object value = advanceSettingsAdapter.getFieldValue(as.getKey());
            if (value == null) continue;
            if (as.getType().equals("field_number")) {
                JSONObject setting = as.getConfig();
                int max = setting.optInt("max", 100);
                int min = setting.optInt("min", 0);
                // The value is cast to String before parsing, so the adapter must return number
                // fields as text holding a decimal integer.
                if (Integer.parseInt((String) value) > max) {
                    EditText w = (EditText) advanceSettingsAdapter.getFieldView(as.getKey());
                    w.setError(as.getLabel() + " can't be more than " + max);
                    allFieldsValid.set(false);
                    saveChanges.setText(getString(R.string.activity_thing_update_txt));
                    break;
                }
                if (Integer.parseInt((String) value) < min) {
                    EditText w = (EditText) advanceSettingsAdapter.getFieldView(as.getKey());
                    w.setError(as.getLabel() + " can't be less than " + min);
                    allFieldsValid.set(false);
                    saveChanges.setText(getString(R.string.activity_thing_update_txt));
                    break;
                }
            }
            try {
                // Set back to true for each accepted field, so a later click on the same dialog
                // can succeed after an earlier one failed. If every value is null, the flag keeps
                // its last state.
                allFieldsValid.set(true);
                advSettings.put(as.getKey(), value);
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }

        if (allFieldsValid.get()) {
            activity.updateAdvanceSettings(advSettings);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Resets every listed field in the adapter and closes the dialog without sending anything.
     */
    private void resetAdvanceSettings(AdvanceSettingsAdapter advanceSettingsAdapter, View v) {
        for (AdvanceSetting as : advanceSettings) {
            advanceSettingsAdapter.resetField(as.getKey());
        }

        dialog.dismiss();
    }

    private void onAdvanceSettingsClick(View v) {
        showAdvanceSettingsDialog();
    }

    private void onResetClick(View v) {
        showResetDeviceDialog(activity);
    }

    private void onForceRemoveClick(View v) {
        showForceRemoveDialog(activity);
    }

    /**
     * The grouping, share and change-room screens are keyed by the device udid; change room also
     * passes the fixed string OLD.
     */
    private void openGrouping(View v) {
        Navigator.openDeviceGroup(activity, activity.getThing().getUdid());
    }

    private void openShareDevice(View view) {
        Navigator.openShareDevice(activity, thing.getUdid());
    }

    private void openChangeRoom(View view) {
        Navigator.openUserListRooms(activity, activity.getThing().getUdid(), "OLD");
    }

    /**
     * Chooses by current visibility. A visible panel is collapsed and the icon rotated back to 0;
     * a hidden one is expanded and the icon turned to -180.
     */
    private void toggleExpand(View view) {
        if (expandableLayout.getVisibility() == View.VISIBLE) {
            collapseView(expandableLayout);
            rotateIcon(expandIcon, 0);
        } else {
            expandView(expandableLayout);
            rotateIcon(expandIcon, -180);
        }
    }

    private void onChangeNameClick(View v) {
        showChangeNameDialog(getContext());
    }

    /**
     * Starts an endlessly repeating spin on the refresh icon, shows the refreshing text and asks
     * the connection manager to fetch this device's state. The spin runs until onEvent clears it
     * on a connected state that carries rssi.
     */
    private void onWifiRefreshClick(View v) {
        startRefreshAnimation();

        wifiQualityText.setText(R.string.fragment_settings_refreshing_tv);

        IACEApp.getInstance().getConnectionManager().fetchDeviceState(thing.getUdid());
    }

    /**
     * The update screen opens only for cloud-connected devices; otherwise the user is offered the
     * connect-to-internet dialog.
     */
    private void onUpdateClick(View view) {
        if (thing.isCloudConnected()) {
            Navigator.openThingUpdate(activity, thing.getName(), thing.getUdid());
        } else {
            showConnectToInternetDialog();
        }
    }

    /**
     * Reads the focused view from the current dialog, so dialog must be set; with nothing focused
     * it does nothing.
     */
    public void hideKeyboard(Activity activity) {
        View view = dialog.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(
                    view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Shown only to non-owners, since bindViews hides the remove row for owners. It is cancelable,
     * so the back key also closes it.
     */
    private void showRemoveDeviceDialog() {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.fragment_shared_device_remove_device_dialog);

        IconButton removeButton = dialog.findViewById(R.id.fragment_shared_device_remove_device_yes_button);
        Button cancelButton = dialog.findViewById(R.id.fragment_shared_device_remove_device_cancel_button);

        removeButton.setOnClickListener(v -> onRemoveDeviceConfirm(removeButton, cancelButton, v));
        cancelButton.setOnClickListener(v -> onRemoveDeviceCancel(v));

        dialog.show();
    }

    /**
     * Prefills the current name. The watcher clears any error as soon as the text changes, so a
     * rejected name's message disappears on the next edit. setMaxEms limits the field's width, not
     * the text length; onChangeNameConfirm checks the length.
     */
    private void showChangeNameDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_change_device_name);

        IconButton updateNameButton = dialog.findViewById(R.id.dialog_change_device_name_update_button);
        Button cancelButton = dialog.findViewById(R.id.dialog_change_device_name_cancel_button);

        EditText nameEditText = dialog.findViewById(R.id.dialog_change_device_name_edittext);
        TextInputLayout nameTextInputLayout = dialog.findViewById(R.id.dialog_change_device_name_textIL);
        nameEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        nameEditText.setMaxEms(15);
        nameEditText.setText(thing.getName());
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (nameTextInputLayout.getError() != null && nameTextInputLayout.getError() != "") {
                    nameTextInputLayout.setError("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        updateNameButton.setOnClickListener(v -> onChangeNameConfirm(nameEditText, updateNameButton, cancelButton, nameTextInputLayout, v));
        cancelButton.setOnClickListener(v -> onChangeNameCancel(v));

        dialog.show();

        // After show, the window is sized to full width and wrapped height and centred.
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }

    /**
     * Reuses the reset-confirm layout but replaces the title, and builds the subtitle from three
     * strings around the device name. Not cancelable, so only its buttons close it.
     */
    private void showForceRemoveDialog(ThingDashboardActivity activity) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.fragment_settings_reset_device_confirm_dialog);

        Button yes = dialog.findViewById(R.id.settings_fragment_reset_dialog_yes);
        Button no = dialog.findViewById(R.id.settings_fragment_reset_dialog_cancel);

        TextView title = dialog.findViewById(R.id.settings_fragment_reset_dialog_title);
        TextView subtitle = dialog.findViewById(R.id.settings_fragment_reset_dialog_subtitle);

        title.setText(R.string.fragment_settings_btn_force_remove_device);

        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.fragment_settings_force_remove_subtitle1));
        sb.append(" ");
        sb.append(thing.getName());
        sb.append(" ");
        sb.append(getString(R.string.fragment_settings_force_remove_subtitle2));
        sb.append("\n\n");
        sb.append(getString(R.string.fragment_settings_force_remove_subtitle3));

        subtitle.setText(sb.toString());

        yes.setOnClickListener(v -> confirmForceRemove(yes, activity, v));
        no.setOnClickListener(v -> onForceRemoveCancel(v));

        dialog.show();
    }

    /**
     * prepareReset runs first in every case. A cloud-connected device goes to the cloud reset
     * (protocol above 1) or the device reset (protocol 1 or lower), and the activity finishes. A
     * device without cloud goes to direct-mode reset only when its protocol is above 1; otherwise
     * nothing more happens and the activity stays open. The protocol version must be a decimal
     * integer string. Example: version "2" offline opens direct mode; "1" offline only calls
     * prepareReset.
     */
    private void resetDevice(ThingDashboardActivity activity) {
        activity.prepareReset();

        if (thing.isCloudConnected()) {
            if (Integer.parseInt(thing.getProtocolVersion()) > 1) {
                Navigator.openResetFromCloud(activity, thing.getUdid(), false, TAG);

            } else {
                Navigator.openResetDevice(activity, thing.getUdid(), TAG);
            }

            activity.finish();
        } else {
            if (Integer.parseInt(thing.getProtocolVersion()) > 1) {
                Navigator.openResetInDirectMode(activity, thing.getUdid(), TAG);
            }
        }
    }

    /**
     * Same layout as the force-remove dialog, with its default texts; not cancelable.
     */
    private void showResetDeviceDialog(ThingDashboardActivity activity) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.fragment_settings_reset_device_confirm_dialog);

        Button yes = dialog.findViewById(R.id.settings_fragment_reset_dialog_yes);
        Button no = dialog.findViewById(R.id.settings_fragment_reset_dialog_cancel);

        yes.setOnClickListener(v -> onResetConfirm(activity, v));
        no.setOnClickListener(v -> onResetCancel(v));

        dialog.show();
    }

    /**
     * Creates a fresh adapter over the current advanceSettings and the activity's current values.
     * It also creates a fresh validity flag, shared by every Save click on this dialog. Every
     * field is reset right after the adapter is attached, which the reset button also does before
     * closing.
     */
    private void showAdvanceSettingsDialog() {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_advance_settings);

        RecyclerView advanceSettingsRecyclerView = dialog.findViewById(R.id.dialog_advance_settings_recyclerView);
        IconButton saveChanges = dialog.findViewById(R.id.dialog_advance_settings_saveChanges_button);
        Button resetButton = dialog.findViewById(R.id.dialog_advance_settings_resetButton);

        advanceSettingsRecyclerView.setLayoutManager(new LinearLayoutManager(dialog.getContext()));

        AdvanceSettingsAdapter advanceSettingsAdapter = new AdvanceSettingsAdapter(advanceSettings, activity.getCurrentValues());
        advanceSettingsRecyclerView.setAdapter(advanceSettingsAdapter);

        advanceSettingsAdapter.notifyDataSetChanged();

        AtomicBoolean allFieldsValid = new AtomicBoolean(true);
        saveChanges.setOnClickListener(v -> saveAdvanceSettings(saveChanges, advanceSettingsAdapter, allFieldsValid, v));

        for (AdvanceSetting as : advanceSettings) {
            advanceSettingsAdapter.resetField(as.getKey());
        }

        resetButton.setOnClickListener(v -> resetAdvanceSettings(advanceSettingsAdapter, v));

        Window window = dialog.getWindow();
        // The dialog is made cancelable, given a transparent background and shown only when it has
        // a window.
        if (window != null) {
            dialog.setCancelable(true);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        }
    }

    /**
     * Maps rssi onto five levels, 0 to 4, with the platform helper.
     */
    public int getSignalLevel(int rssi) {
        return WifiManager.calculateSignalLevel(rssi, 5);
    }

    /**
     * Levels 0 to 2 read as Bad and 3 or 4 as Good; for example level 2 gives Bad and level 3
     * gives Good.
     */
    public String getSignalQuality(int rssi) {
        return getSignalLevel(rssi) <= 2 ? "Bad" : "Good";
    }

    private void bindViews(View view) {
        // Needs both the host activity from onCreate and the thing from onCreateView. Without them no listeners
        // are attached, and the fields stay null for onEvent.
        if (activity == null || thing == null) return;

        RelativeLayout updateRelativeLayout;
        RelativeLayout resetRelativeLayout;
        TextView updateTextView;
        ImageView editIcon;

        wifiQualityLayout = view.findViewById(R.id.fragment_settings_wifi_quality_Rl);
        wifiQualityText = view.findViewById(R.id.fragment_settings_wifi_quality_information_text);
        updateRelativeLayout = view.findViewById(R.id.fragment_settings_update_relativelayout);
        resetRelativeLayout = view.findViewById(R.id.fragment_settings_reset_relativelayout);
        wifiRefreshIcon = view.findViewById(R.id.fragment_settings_wifi_refresh_icon);
        updateTextView = view.findViewById(R.id.fragment_settings_update_version_textView);
        deviceInfoText = view.findViewById(R.id.fragment_settings_device_information_textView);
        TextView wifiInformation = view.findViewById(R.id.fragment_settings_wifi_information_text);
        expandIcon = view.findViewById(R.id.fragment_settings_device_share_icon_imageView);
        editIcon = view.findViewById(R.id.fragment_settings_wifi_edit_icon);
        expandableLayout = view.findViewById(R.id.fragment_settings_change_relativeLayout);
        RelativeLayout changeDeviceName = view.findViewById(R.id.fragment_settings_change_device_name_rl);
        View changeDeviceNameSeparator = view.findViewById(R.id.fragment_settings_change_device_name_separator);
        RelativeLayout shareDevice = view.findViewById(R.id.fragment_settings_share_device_rl);
        View shareDeviceSeparator = view.findViewById(R.id.fragment_settings_share_device_separator);
        RelativeLayout changeRoom = view.findViewById(R.id.fragment_settings_change_room_rl);
        View changeRoomSeparator = view.findViewById(R.id.fragment_settings_change_room_separator);
        RelativeLayout removeDevice = view.findViewById(R.id.fragment_settings_remove_device_rl);
        View removeDeviceSeparator = view.findViewById(R.id.fragment_settings_remove_shared_separator);
        RelativeLayout groupingRelativeLayout = view.findViewById(R.id.fragment_settings_grouping_relativelayout);
        RelativeLayout advanceLayout = view.findViewById(R.id.fragment_settings_relativelayout_advance);

        // The steps below only ever hide the grouping row after this point. It ends visible only
        // when not in restricted mode, grouping is supported and not disabled, the category is "2"
        // and the model code is not 3, 13 or 15. For example, category "2" with model 15 ends
        // hidden even when grouping is supported.
        if (activity.isRestrictedMode()) {
            groupingRelativeLayout.setVisibility(View.GONE);
        } else {
            groupingRelativeLayout.setVisibility(View.VISIBLE);
        }

        if (!activity.getThing().isGroupingSupported()) {
            groupingRelativeLayout.setVisibility(View.GONE);
        } else {
            groupingRelativeLayout.setOnClickListener(v -> openGrouping(v));
        }

        wifiRefreshIcon.setOnClickListener(this::onWifiRefreshClick);

        TextView tvFversion = view.findViewById(R.id.fragment_settings_fw_version_tv);
        tvFversion.setText("version " + thing.getFirmwareVersion());

        if (activity.getThing().isGroupingDisabled()) {
            groupingRelativeLayout.setVisibility(View.GONE);
        } else if (!activity.getThing().getCategory().equalsIgnoreCase("2") || activity.getThing().getModelCode() == 15 || activity.getThing().getModelCode() == 13 || activity.getThing().getModelCode() == 3) {
            groupingRelativeLayout.setVisibility(View.GONE);
        }

        updateTextView.setText("version " + thing.getFirmwareVersion());

        // The update row needs both ownership and an available update.
        if (thing.isOwner() && thing.isUpdateAvailable()) {
            updateRelativeLayout.setVisibility(View.VISIBLE);
            updateRelativeLayout.setOnClickListener(this::onUpdateClick);
        } else {
            updateRelativeLayout.setVisibility(View.GONE);
        }

        String deviceName = thing.getName();
        String serial = thing.getUdid();

        // Same letters-and-spaces display filter as the rename handlers.
        String checkSpecialCharacters = deviceName.replaceAll("[^\\p{Alpha} ]", "");

        String deviceNameAndSerial = checkSpecialCharacters + " - " + serial;
        deviceInfoText.setText(deviceNameAndSerial);

        expandIcon.setOnClickListener(this::toggleExpand);

        // Rename and share are for owners or admins. For everyone else those rows are hidden and
        // the WiFi edit icon is made invisible, keeping its space.
        if (!thing.isOwner() && !thing.hasAdminAccess()) {
            changeDeviceName.setVisibility(View.GONE);
            changeDeviceNameSeparator.setVisibility(View.GONE);
            shareDevice.setVisibility(View.GONE);
            shareDeviceSeparator.setVisibility(View.GONE);
            editIcon.setVisibility(View.INVISIBLE);
        } else {
            changeDeviceName.setVisibility(View.VISIBLE);
            changeDeviceNameSeparator.setVisibility(View.VISIBLE);
            shareDevice.setVisibility(View.VISIBLE);
            shareDeviceSeparator.setVisibility(View.VISIBLE);
        }

        // Only owners may change the room; only non-owners see remove, which drops a shared device
        // through removeShared.
        if (thing.isOwner()) {
            changeRoom.setVisibility(View.VISIBLE);
            changeRoomSeparator.setVisibility(View.VISIBLE);
        } else {
            changeRoom.setVisibility(View.GONE);
            changeRoomSeparator.setVisibility(View.GONE);
        }

        if (thing.isOwner()) {
            removeDevice.setVisibility(View.GONE);
            removeDeviceSeparator.setVisibility(View.GONE);
        } else {
            removeDevice.setVisibility(View.VISIBLE);
            removeDeviceSeparator.setVisibility(View.VISIBLE);
        }

        changeDeviceName.setOnClickListener(this::onChangeNameClick);
        shareDevice.setOnClickListener(this::openShareDevice);
        changeRoom.setOnClickListener(this::openChangeRoom);
        removeDevice.setOnClickListener(this::onRemoveDeviceClick);
        wifiInformation.setText(thing.getWifiSsid());

        // Restricted or unsupported WiFi editing hides the icon for everyone. Otherwise owners and
        // admins get it with a listener, and others keep the invisible state set above.
        if (thing.isWifiEditRestricted() || thing.isWifiEditUnsupported()) {
            editIcon.setVisibility(View.GONE);
        } else if (thing.isOwner() || thing.hasAdminAccess()) {
            editIcon.setVisibility(View.VISIBLE);
            editIcon.setOnClickListener(this::openWifiSettings);
        }

        // only settings marked with the advanced level are listed
        advanceSettings.clear();
        JSONObject advanceSettingsJson = thing.getSettings();
        if (advanceSettingsJson != null) {
            Iterator<String> keys = advanceSettingsJson.keys();
            String key;
            JSONObject data;

            while (keys.hasNext()) {
                key = keys.next();
                data = advanceSettingsJson.optJSONObject(key);
                // Entries whose value is not a JSON object are skipped. A missing level counts as
                // N, and the comparison ignores case, so "a" also qualifies.
                if (data != null && data.optString("level", "N").equalsIgnoreCase("A")) {
                    AdvanceSetting as = new AdvanceSetting(key, data);
                    advanceSettings.add(as);
                }
            }

            // The row is only ever made visible here, never hidden, so with no advanced settings
            // it keeps the visibility set in the layout.
            if (advanceSettings.size() > 0) {
                advanceLayout.setVisibility(View.VISIBLE);
                advanceLayout.setOnClickListener(this::onAdvanceSettingsClick);
            }
        }

        // Reset needs ownership, a cloud connection and non-restricted mode. Force remove needs
        // only ownership and non-restricted mode, so it is offered for offline devices too.
        if (thing.isOwner() && thing.isCloudConnected() && !activity.isRestrictedMode()) {
            resetRelativeLayout.setVisibility(View.VISIBLE);
            resetRelativeLayout.setOnClickListener(this::onResetClick);
        } else {
            resetRelativeLayout.setVisibility(View.GONE);
        }

        RelativeLayout forceRemove = view.findViewById(R.id.fragment_settings_force_remove_relativelayout);

        if (thing.isOwner() && !activity.isRestrictedMode()) {
            forceRemove.setVisibility(View.VISIBLE);
            forceRemove.setOnClickListener(this::onForceRemoveClick);
        } else {
            forceRemove.setVisibility(View.GONE);
        }
    }

    /**
     * Same WiFi-enabled check as the connect-to-internet dialog before opening WiFi selection.
     */
    private void openWifiSettings(View view) {

        if (!activity.getWifiManager().isWifiEnabled()) {
            activity.showMessageDialog("Enable WiFi", activity.getString(R.string.app_err_wifi_disabled));
            return;
        }

        Navigator.openWiFiSelectForUpdate(activity, activity.getThing().getUdid(), null);
    }

    private void onRemoveDeviceClick(View view) {
        showRemoveDeviceDialog();
    }

    /**
     * Returns without a dialog when the host activity is missing. The message includes the device
     * name through a formatted string.
     */
    private void showConnectToInternetDialog() {
        if (activity == null) return;

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_connect_to_internet);
        Window w = dialog.getWindow();
        Objects.requireNonNull(w).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView info = dialog.findViewById(R.id.dialog_connect_to_internet_not_connected_to_internet_textview);
        info.setText(activity.getString(R.string.dialog_title_not_connected_to_internet, activity.getThing().getName()));

        Button connectButton = dialog.findViewById(R.id.dialog_connect_to_internet_connect_button);
        Button cancelButton = dialog.findViewById(R.id.dialog_connect_to_internet_cancel_button);

        connectButton.setOnClickListener(v -> onConnectInternetClick(v));
        cancelButton.setOnClickListener(v -> onConnectCancel(v));

        dialog.show();
    }

    /**
     * Refreshes the WiFi quality row from the activity's current device state before the base
     * onResume runs.
     */
    @Override
    public void onResume() {
        onEvent(activity.getDevice());
        super.onResume();
    }

    /**
     * Closes any dialog still showing when the fragment stops.
     */
    @Override
    public void onStop() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        super.onStop();
    }

    /**
     * Turns a device state into the WiFi row. A payload that is missing or unreadable becomes an
     * empty object, which hides the row. With rssi present the row shows: connected states get a
     * Good or Bad label, the refresh icon and a cleared spin, while disconnected ones show Offline
     * and hide the icon.
     */
    @Override
    public void onEvent(DeviceState event) {
        if (activity == null || event == null) return;

        JSONObject data;
        try {
            // keeps the JSONException handler below compilable
            if (false) throw new JSONException("");
            data = event.getDataJson();
        } catch (JSONException | NullPointerException ex) {
            Logger.logError(ex);
            data = new JSONObject();
        }

        // Without a context the fragment is not attached, and the views are left untouched.
        Context c = getContext();
        if (c == null || c.getResources() == null) return;

        if (data.length() != 0 && data.has("rssi")) {
            wifiQualityLayout.setVisibility(View.VISIBLE);
            if (event.isConnected()) {
                String qualityLevel = getSignalQuality(data.optInt("rssi"));
                wifiQualityText.setText(qualityLevel);
                wifiRefreshIcon.setVisibility(View.VISIBLE);
                wifiRefreshIcon.clearAnimation();
            } else {
                wifiQualityText.setText("Offline");
                wifiRefreshIcon.setVisibility(View.GONE);
            }
        } else {
            wifiQualityLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets activity and the advanceSettings list before onCreateView runs, which needs both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ThingDashboardActivity) getActivity();

        advanceSettings = new ArrayList<>();
    }

    /**
     * A half turn about the icon's centre every 500 ms at constant speed, repeated without limit.
     */
    public void startRefreshAnimation() {
        RotateAnimation rotate = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(500);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        wifiRefreshIcon.startAnimation(rotate);
    }

    /**
     * Reads the device from the activity each time the view is created, so bindViews and later
     * handlers use the current one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);

        thing = activity.getThing();

        bindViews(rootView);

        return rootView;
    }
}
