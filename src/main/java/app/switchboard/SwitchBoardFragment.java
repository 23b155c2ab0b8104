/*
 * Builds a device dashboard from the activity's status JSON and keeps it in step with device
 * state. onCreate sorts the top-level status entries into timer, dimmer, toggle and master-power
 * features, and sorts the "components" array into curtain, fan, dimmer and switch parts.
 * onCreateView creates a widget or adapter for each part that is present. Each widget callback
 * builds a small JSON settings object and passes it to activity.applyState. onEvent receives each
 * new device state, sets the power icon and feedback panel, then either pauses the controls or
 * pushes values into them through applyStatus. Every key is built one of two ways, chosen by
 * nestedKeys: flat "component.field" keys or nested objects.
 */
package app.switchboard;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.galvoza.IACEApp;
import com.galvoza.db.AppDatabase;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.GroupDashboardActivity;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;

import app.dashboard.fan2.FunctionAdapter;
import app.adapter.BaseDashboardFragment;
import app.device.AppStore;
import app.device.DeviceBaseActivity;
import app.rallelor.api.IaceApi;
import app.model.DimmerConfig;
import app.model.FeatureConfig;
import app.model.TimerFeatureConfig;
import app.model.ToggleFeatureConfig;
import pending.store.PendingRequest;
import app.widget.CountdownTimerWidget;
import app.widget.CurtainWidget;
import app.widget.DimmerWidget;
import app.widget.FanWidget;

import logging.Logger;
import androidx.core.content.res.ResourcesCompat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for switch-board style devices, used by both thing and group dashboards; methods that
 * cast activity to ThingDashboardActivity assume the thing case.
 */
public class SwitchBoardFragment extends BaseDashboardFragment {
    /**
     * Created in onCreateView only when toggles is non-empty; every other use is guarded by the
     * same toggles.isEmpty() check.
     */
    private FunctionAdapter toggleAdapter;


    /**
     * Master power toggle. It starts from the top-level "pow" value (0 if missing). When master
     * power is configured, the value from readPowerState replaces it unless that returned -1
     * (activity gone). Any nonzero value counts as on, so a current value of 2 sends pow 0, and
     * only 0 sends pow 1.
     */
    private void togglePower(View v) {
        JSONObject settings = new JSONObject();
        JSONObject state = activity.getDeviceState();
        int currentSpeed = state.optInt("pow", 0);
        if (masterPower) {
            int data = readPowerState(state);
            if (data != -1) {
                currentSpeed = data;
            }
        }

        try {
            if (currentSpeed == 0) {
                settings.put("pow", 1);
            } else {
                settings.put("pow", 0);
            }
            activity.applyState(settings);
        } catch (JSONException e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Callback for toggle rows; the toggle name is used directly as a top-level key with value 1
     * or 0, whatever nestedKeys is.
     */
    private void setPowerState(String bridge, boolean powerState) {
        JSONObject settings = new JSONObject();
        try {
            if (powerState) {
                settings.put(bridge, 1);
            } else {
                settings.put(bridge, 0);
            }
            activity.applyState(settings);
        } catch (JSONException e) {
            Logger.log(e.toString());
        }
    }


    /**
     * Filled in onCreate from status entries of type "toggle"; empty, never null, once onCreate
     * has passed its activity check.
     */
    private List<ToggleFeatureConfig> toggles;
    /**
     * The fan and curtain component objects from the "components" array; null when the device has
     * none, and these nulls decide whether the fan and curtain widgets are built.
     */
    private JSONObject fanComponent;
    private JSONObject curtainComponent;

    /**
     * True only when the last "power" feature seen in onCreate is named "master" (compared
     * ignoring case); it switches onEvent between its two power-handling paths.
     */
    private boolean masterPower;
    /**
     * Keyed by component name; LinkedHashMap keeps the order of the "components" array, and that
     * order becomes the row order in the switch adapter.
     */
    private Map<String, SwitchAdapter.SwitchItem> switchComponents;
    private DeviceBaseActivity activity;
    /**
     * True for bridge things. Keys are then flat strings such as "fan.speed" or "light1.pow";
     * otherwise the same value sits in a nested object such as {"light1":{"pow":1}}.
     */
    private boolean nestedKeys;

    private ImageButton powerButton;
    private RelativeLayout feedbackLayout;

    private TextView powerOffText;
    private ImageView feedbackImage;


    /**
     * Fan speed indicator views, assigned only when fanComponent is non-null; code that touches
     * them checks fanComponent first.
     */
    private ImageView fanSpeedImage;
    private TextView fanSpeedText;
    private FanWidget fanView;
    private CurtainWidget curtainView;
    /**
     * Set from a status entry of type "timer"; when non-null, timerView is also created, and the
     * two are always checked together through this field.
     */
    private TimerFeatureConfig timerFeature;

    /**
     * The single dialog currently shown; each show method replaces it, and confirm, cancel and
     * save handlers dismiss whatever dialog this field holds at that moment.
     */
    private Dialog dialog;
    /**
     * Display name of the fan, resolved in onCreate from user config first and the component label
     * second, then kept in sync by rename handlers.
     */
    private String fanLabel = "";

    private CountdownTimerWidget timerView;

    private List<DimmerConfig> dimmers;
    /**
     * One widget per entry in dimmers, in the same order, built in onCreateView.
     */
    private List<DimmerWidget> dimmerViews;

    private SwitchAdapter switchAdapter;
    /**
     * Passed to SwitchAdapter; true only on thing dashboards where the thing reports an admin or
     * primary user, otherwise false.
     */
    private boolean hasSwitchFeedback;

    public SwitchBoardFragment() {
        // Required empty public constructor
    }


    /**
     * An empty channel makes setTimerValue write the timer as a top-level key named after the
     * timer feature.
     */
    private void setSwitchTimer(int interval) {
        setTimerValue("", timerFeature.getName(), interval);
    }

    /**
     * The dimmer config key serves as the component id sent with the rename request.
     */
    private void showDimmerRenameDialog(DimmerWidget dimmerWidget) {
        showDimmerRenameDialogFor(dimmerWidget.getFeatureConfigDimmer().getKey(), dimmerWidget);
    }

    /**
     * Uses the "fan" channel, so the timer key becomes "fan.<name>" or sits inside the "fan"
     * object.
     */
    private void setFanTimer(int interval) {
        setTimerValue("fan", fanView.getTimerFeatureConfig().getName(), interval);

    }

    /**
     * The fan key is the sensor name, so showTimerDialog reads and writes "<fanKey>.timer" or
     * state[fanKey].timer.
     */
    private void openFanTimerDialog() {
        showTimerDialog(fanView.getFanKey(), fanView.getFanLabel());
    }


    /**
     * Uses fanLabel, the fragment's copy of the name, as the prefilled text.
     */
    private void openFanRenameDialog() {
        showRenameDialog(fanView.getFanKey(), fanLabel);

    }

    /**
     * Curtain commands differ only in the action code: 1 here, 2 in closeCurtain, 0 in
     * stopCurtain. With nested keys the code is prefixed by the curtain's key; otherwise a bare
     * top-level "action" is sent.
     */
    private void openCurtain() {
        try {
            JSONObject data = new JSONObject();

            if (nestedKeys) {
                data.put(curtainView.getCurtainConfig().getKey() + ".action", 1);
            } else {
                data.put("action", 1);
            }

            activity.applyState(data);
        } catch (JSONException e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Same shape as openCurtain, with action code 2.
     */
    private void closeCurtain() {

        try {
            JSONObject data = new JSONObject();
            if (nestedKeys) {
                data.put(curtainView.getCurtainConfig().getKey() + ".action", 2);
            } else {
                data.put("action", 2);
            }
            activity.applyState(data);
        } catch (JSONException e) {
            Logger.error(e.toString());
        }

    }

    /**
     * Same shape as openCurtain, with action code 0.
     */
    private void stopCurtain() {
        try {
            JSONObject data = new JSONObject();
            if (nestedKeys) {
                data.put(curtainView.getCurtainConfig().getKey() + ".action", 0);
            } else {
                data.put("action", 0);
            }
            activity.applyState(data);
        } catch (JSONException e) {
            Logger.error(e.toString());
        }

    }

    /**
     * Opens the hour/minute picker for the standalone timer feature, titled with its label.
     */
    private void openTimerDialog() {
        try {

            showTimerDialog(timerFeature.getName(), timerFeature.getLabel());


        } catch (JSONException e) {
            Logger.error(e.toString());
        }
    }


    /**
     * Success callback for a fan or switch rename. A udid that matches the fan key (ignoring case)
     * relabels the fan; any other udid is looked up in the switch map. The new name is then stored
     * in the thing's user config under the component udid and saved through AppStore, so later
     * onCreate runs pick it up.
     */
    private void applyFanName(String udid, String newName, ThingDashboardActivity activity, String persistedName) {
        if (fanComponent != null && udid.equalsIgnoreCase(fanView.getFanKey())) {
            fanView.setFanLabel(newName);
            fanLabel = newName;
        } else {
            updateSwitchLabel(udid, newName);
        }

        JSONObject userConfig = ((ThingDashboardActivity) this.activity).getThing().getUserConfigJson();
        try {
            userConfig.put(udid, newName);
        } catch (JSONException e) {

            Logger.error(e.toString());
        }
        activity.getThing().setUserConfig(userConfig);

        AppStore.updateThing(this.activity, activity.getThing());


        dialog.dismiss();
    }

    /**
     * Failure callback for a fan or switch rename. The buttons are re-enabled first. A
     * NoConnectionError is handled like the offline path in confirmFanRename: the request is
     * queued and local labels and config are updated. Timeout and client errors only change the
     * logged message, and the dialog is dismissed in every case.
     */
    private void handleFanRenameError(Button updateButton, Button cancelButton, ThingDashboardActivity activity, String newName, String udid, VolleyError error) {
        updateButton.setText(this.activity.getString(R.string.activity_thing_update_txt));
        updateButton.setEnabled(true);
        cancelButton.setEnabled(true);
        CharSequence errorMsg = this.activity.getText(R.string.app_server_error);
        if (error instanceof NoConnectionError) {
            JSONObject settings = new JSONObject();
            try {
                settings.put("sessionId", activity.getSessionId());
                settings.put("udid", activity.getThing().getUdid());
                settings.put("name", newName);
                settings.put("component", udid);

                AppDatabase db = AppDatabase.getInstance(this.activity);
                PendingRequest request = new PendingRequest("update_component_name", settings.toString(), "thing");
                db.getPendingRequestDao().insert(request);

                // update local views
                if (fanComponent != null && udid.equalsIgnoreCase(fanView.getFanKey())) {
                    fanView.setFanLabel(newName);
                    fanLabel = newName;
                } else {
                    updateSwitchLabel(udid, newName);
                }

                JSONObject userConfig = ((ThingDashboardActivity) this.activity).getThing().getUserConfigJson();
                try {
                    userConfig.put(udid, newName);
                } catch (JSONException e) {

                    Logger.error(e.toString());
                }
                activity.getThing().setUserConfig(userConfig);

                AppStore.updateThing(this.activity, activity.getThing());

                // The queued request needs the app's scheduled job; it is started only when not
                // already scheduled, so repeated offline renames do not schedule it twice.
                if (!IACEApp.getInstance().isJobScheduled(this.activity)) {
                    IACEApp.getInstance().scheduleJob();
                }
            } catch (JSONException ex) {
                Logger.error(ex.toString());
            }

        } else if (error instanceof TimeoutError) {
            errorMsg = this.activity.getText(R.string.app_timeout_error);
        } else if (error instanceof ClientError) {
            // For a ClientError the server's response body, decoded as UTF-8, replaces the generic
            // message.
            byte[] data = error.networkResponse.data;
            if (data != null) {
                errorMsg = new String(data, StandardCharsets.UTF_8);
                Logger.error(errorMsg.toString());
            }
        }
        Logger.log(errorMsg.toString());
        dialog.dismiss();
    }

    /**
     * Validates the new name before anything is sent. Length must be 2 to 15 characters inclusive,
     * so "A" and a 16-character name are rejected while "Fan" passes. On rejection the error is
     * shown on the field and the dialog stays open.
     */
    private void confirmFanRename(EditText editText, Button updateButton, Button cancelButton, ThingDashboardActivity activity, String udid, View view) {
        if (editText.getText() == null) {
            editText.setError(this.activity.getText(R.string.dilaog_name_change_warning_txt));
            return;
        }

        String newName = editText.getText().toString();
        if (newName.isEmpty()) {
            editText.setError(this.activity.getText(R.string.dilaog_name_change_warning_txt));
            return;
        }
        if (newName.length() < 2 || newName.length() > 15) {
            editText.requestFocus();
            editText.setError(this.activity.getString(R.string.fragment_user_profile_minimum_chars_for_name_txt));
            return;
        }

        // Both buttons stay disabled while the request runs; only handleFanRenameError turns them
        // back on, because the success path dismisses the dialog.
        editText.clearFocus();
        updateButton.setText(this.activity.getString(R.string.app_updating_action_txt));
        updateButton.setEnabled(false);
        cancelButton.setEnabled(false);

        // When the thing is offline, nothing goes to the server. The rename is stored as a
        // PendingRequest of type "update_component_name" carrying session, thing udid, component
        // and name. The screen and stored config are updated at once.
        if (activity.isOffline()) {
            // update the request to db
            JSONObject settings = new JSONObject();
            try {
                settings.put("sessionId", activity.getSessionId());
                settings.put("udid", activity.getThing().getUdid());
                settings.put("name", newName);
                settings.put("component", udid);

                AppDatabase db = AppDatabase.getInstance(this.activity);
                PendingRequest request = new PendingRequest("update_component_name", settings.toString(), "thing");
                db.getPendingRequestDao().insert(request);

                // update local views

                if (fanComponent != null && udid.equalsIgnoreCase(fanView.getFanKey())) {
                    fanView.setFanLabel(newName);
                    fanLabel = newName;
                } else {
                    updateSwitchLabel(udid, newName);
                }

                JSONObject userConfig = ((ThingDashboardActivity) this.activity).getThing().getUserConfigJson();
                try {
                    userConfig.put(udid, newName);
                } catch (JSONException e) {

                    Logger.error(e.toString());
                }
                activity.getThing().setUserConfig(userConfig);

                AppStore.updateThing(this.activity, activity.getThing());

                if (!IACEApp.getInstance().isJobScheduled(this.activity)) {
                    IACEApp.getInstance().scheduleJob();
                }
            } catch (JSONException ex) {
                Logger.error(ex.toString());
            }


            // Dismissed even if building the pending request failed, since a JSONException is only
            // logged.
            dialog.dismiss();
        } else {
            // Online path: the outcome is handled only in the two callbacks, which update the
            // labels on success or fall back to queuing on NoConnectionError.
            IaceApi.updateThingName(activity.getSessionId(), activity.getThing().getUdid(), udid, newName,
                    (response) -> applyFanName(udid, newName, activity, response),
                    (error) -> handleFanRenameError(updateButton, cancelButton, activity, newName, udid, error));
        }
    }

    /**
     * Cancel button handler for the fan/switch rename dialog.
     */
    private void dismissFanDialog(View view) {
        dialog.dismiss();
    }

    /**
     * Success callback for a dimmer rename; same config persistence as applyFanName, but the label
     * goes straight to the given dimmer widget.
     */
    private void applyDimmerName(DimmerWidget dimmerWidget, String newName, String udid, ThingDashboardActivity activity, String persistedName) {
        dimmerWidget.setDimerLabel(newName);

        JSONObject userConfig = ((ThingDashboardActivity) this.activity).getThing().getUserConfigJson();
        try {
            userConfig.put(udid, newName);
        } catch (JSONException e) {

            Logger.error(e.toString());
        }
        activity.getThing().setUserConfig(userConfig);

        AppStore.updateThing(this.activity, activity.getThing());
        dialog.dismiss();
    }

    /**
     * Mirrors handleFanRenameError. Its NoConnectionError branch updates labels through the
     * fan/switch lookup by udid rather than through a dimmer widget.
     */
    private void handleDimmerRenameError(Button updateButton, Button cancelButton, ThingDashboardActivity activity, String newName, String udid, VolleyError error) {
        updateButton.setText(this.activity.getString(R.string.activity_thing_update_txt));
        updateButton.setEnabled(true);
        cancelButton.setEnabled(true);
        CharSequence errorMsg = this.activity.getText(R.string.app_server_error);
        if (error instanceof NoConnectionError) {
            JSONObject settings = new JSONObject();
            try {
                settings.put("sessionId", activity.getSessionId());
                settings.put("udid", activity.getThing().getUdid());
                settings.put("name", newName);
                settings.put("component", udid);

                AppDatabase db = AppDatabase.getInstance(this.activity);
                PendingRequest request = new PendingRequest("update_component_name", settings.toString(), "thing");
                db.getPendingRequestDao().insert(request);

                // update local views
                if (fanComponent != null && udid.equalsIgnoreCase(fanView.getFanKey())) {
                    fanView.setFanLabel(newName);
                    fanLabel = newName;
                } else {
                    updateSwitchLabel(udid, newName);
                }

                JSONObject userConfig = ((ThingDashboardActivity) this.activity).getThing().getUserConfigJson();
                try {
                    userConfig.put(udid, newName);
                } catch (JSONException e) {

                    Logger.error(e.toString());
                }
                activity.getThing().setUserConfig(userConfig);

                AppStore.updateThing(this.activity, activity.getThing());

                if (!IACEApp.getInstance().isJobScheduled(this.activity)) {
                    IACEApp.getInstance().scheduleJob();
                }
            } catch (JSONException ex) {
                Logger.error(ex.toString());
            }

        } else if (error instanceof TimeoutError) {
            errorMsg = this.activity.getText(R.string.app_timeout_error);
        } else if (error instanceof ClientError) {
            byte[] data = error.networkResponse.data;
            if (data != null) {
                errorMsg = new String(data, StandardCharsets.UTF_8);
                Logger.log(errorMsg.toString());
            }
        }
        Logger.log(errorMsg.toString());
        dialog.dismiss();
    }
    /**
     * Same validation (2 to 15 characters) and offline/online split as confirmFanRename, with the
     * offline label update applied directly to dimmerWidget.
     */
    private void confirmDimmerRename(EditText editText, Button updateButton, Button cancelButton, ThingDashboardActivity activity, String udid, DimmerWidget dimmerWidget, View view) {
        if (editText.getText() == null) {
            editText.setError(this.activity.getText(R.string.dilaog_name_change_warning_txt));
            return;
        }

        String newName = editText.getText().toString();
        if (newName.isEmpty()) {
            editText.setError(this.activity.getText(R.string.dilaog_name_change_warning_txt));
            return;
        }
        if (newName.length() < 2 || newName.length() > 15) {
            editText.requestFocus();
            editText.setError(this.activity.getString(R.string.fragment_user_profile_minimum_chars_for_name_txt));
            return;
        }

        editText.clearFocus();
        updateButton.setText(this.activity.getString(R.string.app_updating_action_txt));
        updateButton.setEnabled(false);
        cancelButton.setEnabled(false);

        if (activity.isOffline()) {
            // update the request to db
            JSONObject settings = new JSONObject();
            try {
                settings.put("sessionId", activity.getSessionId());
                settings.put("udid", activity.getThing().getUdid());
                settings.put("name", newName);
                settings.put("component", udid);

                AppDatabase db = AppDatabase.getInstance(this.activity);
                PendingRequest request = new PendingRequest("update_component_name", settings.toString(), "thing");
                db.getPendingRequestDao().insert(request);

                // update local views

                dimmerWidget.setDimerLabel(newName);

                JSONObject userConfig = ((ThingDashboardActivity) this.activity).getThing().getUserConfigJson();
                try {
                    userConfig.put(udid, newName);
                } catch (JSONException e) {

                    Logger.error(e.toString());
                }
                activity.getThing().setUserConfig(userConfig);

                AppStore.updateThing(this.activity, activity.getThing());

                if (!IACEApp.getInstance().isJobScheduled(this.activity)) {
                    IACEApp.getInstance().scheduleJob();
                }
            } catch (JSONException ex) {
                Logger.log(ex.toString());
            }


            dialog.dismiss();
        } else {
            IaceApi.updateThingName(activity.getSessionId(), activity.getThing().getUdid(), udid, newName,
                    (response) -> applyDimmerName(dimmerWidget, newName, udid, activity, response),
                    (error) -> handleDimmerRenameError(updateButton, cancelButton, activity, newName, udid, error));
        }

    }

    /**
     * Cancel button handler for the dimmer rename dialog.
     */
    private void dismissDimmerDialog(View view) {
        dialog.dismiss();
    }


    /**
     * The hour picker tops out at 8. Reaching 8 forces minutes to 0, so the longest timer is 8:00,
     * i.e. 28800 seconds.
     */
    private static void onHourChanged(NumberPicker minuteSelector, NumberPicker hourSelector, int oldVal, int newVal) {
        if(newVal == 8) {
            minuteSelector.setValue(0);

        }
    }

    /**
     * Keeps the 8-hour cap when the minute picker is scrolled after the hour was set to 8: any
     * minute change snaps back to 0.
     */
    private static void onMinuteChanged(NumberPicker hourSelector, NumberPicker minuteSelector, NumberPicker picker, int oldVal, int newVal) {
        if(hourSelector.getValue() == 8) {
            minuteSelector.setValue(0);
        }
    }

    /**
     * Converts the pickers to seconds, e.g. 1 h 30 min gives 1*3600 + 30*60 = 5400. A total of 0
     * only shows a toast and leaves the dialog open, since clearing a timer is the reset button's
     * job.
     */
    private void saveTimer(NumberPicker hourSelector, NumberPicker minuteSelector, String sensorName, View view) {
        int hourSec = 3600;
        int minuteSec = 60;
        int hour = hourSelector.getValue();
        int minute = minuteSelector.getValue();
        hourSelector.clearFocus();
        minuteSelector.clearFocus();
        int totalSeconds = hour * hourSec + minute * minuteSec;

        // Returns before building settings, so no zero timer is sent from the Set button.
        if(totalSeconds == 0) {
            activity.showToast(activity.getString(R.string.dialog_time_select_time_txt),
                    Toast.LENGTH_SHORT);
            return;
        }

        JSONObject settings = new JSONObject();
        try {
            // Nested keys send "<sensor>.timer": 5400; otherwise {"<sensor>":{"timer":5400}}.
            if (nestedKeys) {
                settings.put(sensorName + ".timer", totalSeconds);
            } else {
                JSONObject power = new JSONObject();
                power.put("timer", totalSeconds);
                settings.put(sensorName, power);
            }
            activity.applyState(settings);
        } catch (JSONException e) {
            Logger.log(e.toString());
        }

        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    /**
     * Reset button: zeroes both pickers and sends timer 0 for the same sensor, using the same key
     * shapes as saveTimer.
     */
    private void clearTimer(NumberPicker minuteSelector, NumberPicker hourSelector, String sensorName, View view) {
        minuteSelector.setValue(0);
        hourSelector.setValue(0);
        JSONObject settings = new JSONObject();
        try {
            if (nestedKeys) {
                settings.put(sensorName + ".timer", 0);
            } else {
                JSONObject power = new JSONObject();
                power.put("timer", 0);
                settings.put(sensorName, power);
            }
            activity.applyState(settings);
        } catch (JSONException e) {
            Logger.log(e.toString());
        }
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * On power-on the feedback layout gets its drawable background and the device image; on
     * power-off the image is hidden, the "off" text is shown and a flat color replaces the
     * background.
     */
    private void setFeedbackState(boolean powerOn) {
        if (powerOn) {
            powerOffText.setVisibility(View.INVISIBLE);
            feedbackImage.setVisibility(View.VISIBLE);
            feedbackLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.thing_feedback_view_background, null));
        } else {
            feedbackImage.setVisibility(View.INVISIBLE);
            powerOffText.setVisibility(View.VISIBLE);
            feedbackLayout.setBackgroundColor(getResources().getColor(R.color.feedbackViewOff));

        }
    }

    /**
     * Tints the power button; color resources are read through getResources(), so callers first
     * check that a context exists.
     */
    private void setPowerIcon(boolean powerState) {
        if (powerState) {
            powerButton.setColorFilter(getResources().getColor((R.color.powerOnColor)));
        } else {
            powerButton.setColorFilter(getResources().getColor((R.color.powerOffColor)));
        }
    }

    /**
     * Pushes one status snapshot into every widget, in this order: timer, dimmers, toggles,
     * switches, fan. The fan comes last because an off fan returns early, and that return must
     * only skip the fan's own timer, mode and speed.
     */
    private void applyStatus(JSONObject status) {


        if (timerFeature != null) {
            // The standalone timer is a top-level key named after the feature, with 0 when
            // missing; the widget is re-enabled here because pauseDashboard resets it and
            // resumeDashboard does not.
            int timer = status.optInt((timerFeature.getName()), 0);
            timerView.enableTimer();
            timerView.setTimer(timer);
        }

        DimmerWidget dimmerWidget;
        if (!dimmerViews.isEmpty()) {
            Iterator<DimmerWidget> itr = dimmerViews.iterator();
            while (itr.hasNext()) {
                dimmerWidget = itr.next();

                // Missing dimmer values default to 1, so a dimmer absent from status shows as on
                // at brightness 1.
                int dimmerState = 1;
                int brightness = 1;

                if (nestedKeys) {
                    dimmerState = status.optInt(dimmerWidget.getFeatureConfigDimmer().getKey() + ".pow", 1);
                    brightness = status.optInt(dimmerWidget.getFeatureConfigDimmer().getKey() + ".dim", 1);
                } else {
                    JSONObject dimmerStatus = status.optJSONObject(dimmerWidget.getFeatureConfigDimmer().getKey());
                    if (dimmerStatus != null) {
                        dimmerState = dimmerStatus.optInt("pow", 1);
                        brightness = dimmerStatus.optInt("dim", 1);
                    }
                }

                // Only dimmers with a power feature follow pow; with pow 0 the seek bar is
                // disabled. A dimmer without one always keeps its seek bar enabled.
                if (dimmerWidget.getFeatureConfigPower() != null) {
                    dimmerWidget.setDimerPower(dimmerState != 0);
                    if (dimmerState == 0) {
                        dimmerWidget.disableSeekBar();
                    } else {
                        dimmerWidget.enableSeekBar();
                    }
                } else {
                    dimmerWidget.enableSeekBar();
                }

                dimmerWidget.setDimerProgress(brightness);
            }
        }

        // The toggle adapter reads its own values from the full status object.
        if (!toggles.isEmpty()) {
            toggleAdapter.setStatus(status);
        }

        if (switchComponents.size() != 0) {
            for (SwitchAdapter.SwitchItem itemName : switchComponents.values()) {
                applySwitchStatus(itemName, status);
            }
        }
        try {
            // check for fan widget
            if (fanComponent != null) {
                if (fanView.getFeatureConfigFanPower() != null) {
                    int fanSwitchState;
                    if (nestedKeys) {
                        // With nested keys a missing fan power value reads as 0, so the fan is
                        // treated as off.
                        fanSwitchState = status.optInt("fan." + fanView.getFeatureConfigFanPower().getKey());
                    } else {

                        // Without nested keys getJSONObject throws when "fan" is absent; the catch
                        // below then skips the rest of the fan update.
                        fanSwitchState = status.getJSONObject("fan").optInt(fanView.getFeatureConfigFanPower().getKey());
                    }

                    if (fanSwitchState == 0) {
                        fanView.setFanPower(false);
                        fanSpeedImage.setVisibility(View.INVISIBLE);
                        fanSpeedText.setVisibility(View.INVISIBLE);
                        fanView.disableControls();
                        // Stops here so an off fan keeps its disabled controls and hidden speed
                        // views; this return is safe only because the fan block is last in
                        // applyStatus.
                        return;
                    } else {
                        fanView.setFanPower(true);
                        fanView.enableControls();
                        fanSpeedImage.setVisibility(View.VISIBLE);
                        fanSpeedText.setVisibility(View.VISIBLE);
                    }
                }


                if (fanView.getTimerFeatureConfig() != null) {
                    int timerState;
                    if (nestedKeys) {
                        timerState = status.optInt("fan." + fanView.getTimerFeatureConfig().getName(), 0);
                    } else {
                        timerState = status.getJSONObject("fan").optInt(fanView.getTimerFeatureConfig().getName(), 0);
                    }

                    fanView.setTimer(timerState);
                }

                if (fanView.getFeatureConfigMode() != null) {
                    // The mode widget receives the whole status and reads its own key.
                    fanView.setMode(status);
                }

                if (fanView.getFeatureConfigFanSpeed() != null) {

                    int fanSpeed;
                    if (nestedKeys) {
                        // Fan speed comes from the activity's current device state, not from the
                        // status argument, and defaults to 1.
                        fanSpeed = activity.getDeviceState().optInt("fan." + fanView.getFeatureConfigFanSpeed().getName(), 1);
                    } else {
                        fanSpeed = activity.getDeviceState().getJSONObject("fan").optInt(fanView.getFeatureConfigFanSpeed().getName(), 1);
                    }

                    fanView.setSpeed(fanSpeed);
                    fanSpeedText.setText(getResources().getString(com.galvoza.bratelor.R.string.fragment_dashboard_tv_feedbackView_speed, fanSpeed));

                }
            }
        } catch (JSONException ex) {
            // fan status not present
        }

    }

    /**
     * Sends only the brightness: "<key>.dim" with nested keys, else {"<key>":{"dim":n}}.
     */
    private void setDimmerBrightness(int brightness, DimmerConfig dimmerConfig) {
        JSONObject setting = new JSONObject();
        try {
            if (nestedKeys) {
                setting.put(dimmerConfig.getKey() + ".dim", brightness);
            } else {
                JSONObject dimmerSetting = new JSONObject();
                dimmerSetting.put("dim", brightness);
                setting.put(dimmerConfig.getKey(), dimmerSetting);
            }
            activity.applyState(setting);
        } catch (JSONException ex) {
            Logger.log(ex.toString());
        }
    }

    /**
     * Sends pow as 1 or 0 in the same two key shapes used for brightness.
     */
    private void setDimmerPower(boolean state, DimmerConfig dimmerConfig) {

        JSONObject setting = new JSONObject();
        try {
            if (nestedKeys) {
                setting.put(dimmerConfig.getKey() + ".pow", state ? 1 : 0);
            } else {
                JSONObject dimmerSetting = new JSONObject();
                dimmerSetting.put("pow", state ? 1 : 0);
                setting.put(dimmerConfig.getKey(), dimmerSetting);
            }
            activity.applyState(setting);
        } catch (JSONException ex) {
            Logger.log(ex.toString());
        }

    }

    /**
     * applyState runs after the try block, so it is called even if a put failed and settings is
     * still empty.
     */
    private void setFanSpeedRequest(int fanSpeed) {
        JSONObject settings = new JSONObject();
        try {
            if (nestedKeys) {
                settings.put("fan." + fanView.getFeatureConfigFanSpeed().getName(), fanSpeed);
            } else {
                JSONObject dash = new JSONObject();
                dash.put(fanView.getFeatureConfigFanSpeed().getName(), fanSpeed);
                settings.put("fan", dash);
            }
        } catch (JSONException e) {
            Logger.error(e.toString());
        }

        activity.applyState(settings);
    }

    /**
     * Switch toggle callback; like setFanSpeedRequest, applyState runs outside the try.
     */
    private void setSwitchPower(String name, boolean powerState) {
        JSONObject settings = new JSONObject();
        try {
            if (nestedKeys) {
                settings.put(name + ".pow", powerState ? 1 : 0);
            } else {
                JSONObject powerControl = new JSONObject();
                powerControl.put("pow", powerState ? 1 : 0);

                settings.put(name, powerControl);
            }
        } catch (JSONException e) {
            Logger.log(e.toString());
        }

        activity.applyState(settings);
    }

    /**
     * Returns -1 when the hosting activity is gone or finishing, and callers treat -1 as unknown.
     * Group dashboards read top-level "pow" (0 if missing); any other activity is cast to
     * ThingDashboardActivity and asks its thing for the power value.
     */
    private int readPowerState(JSONObject json) {
        DeviceBaseActivity activity = (DeviceBaseActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return -1;
        }
        if (activity instanceof GroupDashboardActivity) {
            return json.optInt("pow", 0);
        }
        return ((ThingDashboardActivity) activity).getThing().getPowerValue(json);
    }

    /**
     * Disables every control that exists when power is off. Each step is guarded because
     * switchAdapter, timerView, toggleAdapter and the fan views exist only when their parts were
     * found.
     */
    public void pauseDashboard() {
        if (switchAdapter != null) switchAdapter.disableAll();
        if (timerFeature != null) timerView.resetTimerState();
        if (!toggles.isEmpty()) toggleAdapter.disableAll();

        if (!dimmerViews.isEmpty()) {

            Iterator<DimmerWidget> itr = dimmerViews.iterator();
            while (itr.hasNext()) {
                itr.next().disableDimmer();
            }
        }

        if (fanComponent != null && fanView != null) {
            fanSpeedImage.setVisibility(View.INVISIBLE);
            fanSpeedText.setVisibility(View.INVISIBLE);
            fanView.turnOff();
        }
    }

    /**
     * Re-enables the controls disabled by pauseDashboard, except the timer widget, which
     * applyStatus re-enables on its next call.
     */
    public void resumeDashboard() {
        if (switchAdapter != null) switchAdapter.enableAll();
        if (!dimmerViews.isEmpty()) {
            Iterator<DimmerWidget> itr = dimmerViews.iterator();
            while (itr.hasNext()) {
                itr.next().enableDimmer();
            }
        }

        if (fanComponent != null && fanView != null) {
            fanSpeedImage.setVisibility(View.VISIBLE);
            fanSpeedText.setVisibility(View.VISIBLE);
            fanView.turnOn();
        }

        if (!toggles.isEmpty()) toggleAdapter.enableAll();
    }

    @Override
    public void onResume() {
        super.onResume();


        // Group dashboards are always passed true (online); things report their own state.
        if (activity instanceof GroupDashboardActivity) {

            // The base class receives an online flag and the device udid.
            setOfflineState(true, activity.getDeviceUdid());
        } else {
            setOfflineState(!((ThingDashboardActivity) activity).isThingOffline(), activity.getDeviceUdid());
        }

        // Renders the activity's current device state right away instead of waiting for the next
        // event.
        onEvent(activity.getDevice());
    }

    /**
     * Entry point for each device state update. Returns early when the activity is missing or
     * finishing, or the state is null. A state whose settings cannot be parsed becomes an empty
     * object, which reads as pow 0 and so shows the device as off.
     */
    @Override
    public void onEvent(DeviceState state) {
        if (activity == null) return;
        if (state == null) return;

        if (activity.isFinishing()) {
            return;
        }


        JSONObject deviceState;
        try {
            deviceState = state.getSettingsJson();
        } catch (JSONException | NullPointerException ex) {
            // state is not there
            deviceState = new JSONObject();
        }
        int powerState = 0;


        // Hides the feedback image before deciding power, so a later early return leaves it
        // hidden.
        resetFeedback();
        try {
            powerState = deviceState.getInt("pow");
        } catch (JSONException e) {

        }
        Context context = getContext();
        Resources retValue = context != null ? context.getResources() : null;
        // A null context means the fragment is not attached; returning here avoids the resource
        // lookups in setPowerIcon and setFeedbackState.
        if (retValue == null) {
            return;
        }

        // Master power: readPowerState decides. -1 only shows the feedback panel and leaves the
        // icon alone, 0 shows off, anything else shows on. applyStatus always runs, so widgets are
        // never paused on this path.
        if (masterPower) {
            int data = readPowerState(deviceState);
            if (data == -1) {
                setFeedbackState(true);
            } else if (data == 0) {
                setPowerIcon(false);
                setFeedbackState(false);

            } else {
                setPowerIcon(true);
                setFeedbackState(true);
            }
            applyStatus(deviceState);
        } else {
            // Without master power the top-level "pow" decides. With pow 0 the controls are paused
            // and status is not applied. With pow 1 they are resumed before applyStatus, so its
            // values land on enabled widgets.
            if (powerState == 0) {
                setPowerIcon(false);
                setFeedbackState(false);

                pauseDashboard();
            } else {
                setPowerIcon(true);
                setFeedbackState(true);
                resumeDashboard();
                applyStatus(deviceState);
            }
        }
    }

    /**
     * Called at the start of each onEvent; it clears the feedback image and any timer adapter
     * state before they are set again.
     */
    public void resetFeedback() {


        feedbackImage.setVisibility(View.INVISIBLE);

        if (timerFeature != null) {
            timerView.clearTimerAdapter();
        }

    }


    /**
     * Rename dialog for the fan and for switch rows, prefilled with the current name. It cannot be
     * cancelled by touch or back, so only the two buttons close it. If the window is null it
     * returns before show, but the field already holds the new dialog.
     */
    public void showRenameDialog(String udid, String componentName) {
        ThingDashboardActivity activity = (ThingDashboardActivity) this.activity;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_update_component_name);
        Window window = dialog.getWindow();

        if (window == null) {
            // window not present
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button updateButton = dialog.findViewById(R.id.dialog_component_name_update_action_btn);
        final Button cancelButton = dialog.findViewById(R.id.dialog_component_name_cancel_action_btn);

        EditText editText = dialog.findViewById(R.id.dialog_component_name_et);
        editText.setText(componentName);

        updateButton.setOnClickListener(v -> confirmFanRename(editText, updateButton, cancelButton, activity, udid, v));

        cancelButton.setOnClickListener(this::dismissFanDialog);
        dialog.show();
    }

    /**
     * Same dialog layout as showRenameDialog, prefilled from the dimmer widget and wired to the
     * dimmer confirm and cancel handlers.
     */
    public void showDimmerRenameDialogFor(String udid, DimmerWidget dimmerWidget) {
        ThingDashboardActivity activity = (ThingDashboardActivity) this.activity;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_update_component_name);
        Window window = dialog.getWindow();

        if (window == null) {
            // window not present
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button updateButton = dialog.findViewById(R.id.dialog_component_name_update_action_btn);
        Button cancelButton = dialog.findViewById(R.id.dialog_component_name_cancel_action_btn);
        EditText editText = dialog.findViewById(R.id.dialog_component_name_et);
        editText.setText(dimmerWidget.getDimerLabel());

        updateButton.setOnClickListener(v -> confirmDimmerRename(editText, updateButton, cancelButton, activity, udid, dimmerWidget, v));

        cancelButton.setOnClickListener(this::dismissDimmerDialog);
        dialog.show();

    }

    /**
     * Hour/minute timer picker for any sensor name, cancellable by touch or back. It reads the
     * running timer from "<sensor>.timer" or state[sensor].timer and fills the pickers from it.
     */
    public void showTimerDialog(String sensorName, String title) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_switch_timer);
        Window window = dialog.getWindow();

        if (window == null) {
            // window not present
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final NumberPicker hourSelector = dialog.findViewById(R.id.dialog_switch_timer_number_picker_hour);
        final NumberPicker minuteSelector = dialog.findViewById(R.id.dialog_switch_timer_number_picker_min);
        final TextView header = dialog.findViewById(R.id.dialog_switch_timer_textView);
        RelativeLayout setButton = dialog.findViewById(R.id.dialog_switch_timer_set_relativeLayout);
        RelativeLayout resetButton = dialog.findViewById(R.id.dialog_switch_timer_reset_relativeLayout);


        header.setText(title);

        // Hour range 0 to 8 together with the listeners below caps the timer at 8 hours.
        hourSelector.setMaxValue(8);
        hourSelector.setMinValue(0);

        minuteSelector.setMaxValue(59);
        minuteSelector.setMinValue(0);

        JSONObject state = activity.getDeviceState();

        int activeTimer;
        if (nestedKeys) {
            // With nested keys the timer is read as a string and parsed, with "0" when missing.
            activeTimer = Integer.parseInt(state.optString(sensorName + ".timer", "0"));
        } else {
            JSONObject sensorTimer = state.optJSONObject(sensorName);
            if (sensorTimer != null) {
                activeTimer = sensorTimer.optInt("timer", 0);
            } else {
                activeTimer = 0;
            }
        }

        // Seconds are split into whole hours and leftover minutes, dropping seconds: 5430 gives
        // hour 1 and minutes 30. Reset is shown only while a timer is running.
        if (activeTimer != 0) {
            int hour = activeTimer / 3600;
            int minutes = activeTimer % 3600 / 60;

            hourSelector.setValue(hour);
            minuteSelector.setValue(minutes);

            resetButton.setVisibility(View.VISIBLE);
        } else {
            hourSelector.setValue(0);
            minuteSelector.setValue(0);

            resetButton.setVisibility(View.GONE);
        }
        hourSelector.setOnValueChangedListener((picker, oldVal, newVal) -> onHourChanged(minuteSelector, picker, oldVal, newVal));
        minuteSelector.setOnValueChangedListener((picker, oldVal, newVal) -> onMinuteChanged(hourSelector, minuteSelector, picker, oldVal, newVal));
        setButton.setOnClickListener(x -> saveTimer(hourSelector, minuteSelector, sensorName, x));
        resetButton.setOnClickListener(x -> clearTimer(minuteSelector, hourSelector, sensorName, x));
        dialog.show();
    }

    /**
     * Reads the current mode from a top-level key with -1 when missing, and sends only when it
     * differs from the requested one. With nested keys the setting is "fan.<mode>"; without, it is
     * a top-level key, not inside "fan".
     */
    public void setFanMode(int mode) {
        JSONObject settings = new JSONObject();
        try {
            int currentMode = activity.getDeviceState().optInt(fanView.getFeatureConfigMode().getName(), -1);
            if (currentMode != mode) {
                if (nestedKeys) {
                    settings.put("fan." + fanView.getFeatureConfigMode().getName(), mode);
                } else {
                    settings.put(fanView.getFeatureConfigMode().getName(), mode);
                }

                activity.applyState(settings);
            }
        } catch (JSONException ex) {
            Logger.log(ex.toString());
        }
    }

    /**
     * Sends fan power as 1 or 0 under "fan.<key>" or inside a "fan" object.
     */
    public void setFanPower(boolean state) {
        JSONObject setting = new JSONObject();
        try {


            if (nestedKeys) {
                setting.put("fan." + fanView.getFeatureConfigFanPower().getKey(), state ? 1 : 0);
            } else {
                JSONObject fanSetting = new JSONObject();
                fanSetting.put(fanView.getFeatureConfigFanPower().getKey(), state ? 1 : 0);
                setting.put("fan", fanSetting);
            }
            activity.applyState(setting);
        } catch (JSONException ex) {
            Logger.log(ex.toString());
        }
    }

    /**
     * Copies one switch's pow and timer from status into its item, using 0 for missing values, and
     * redraws that row.
     */
    public void applySwitchStatus(SwitchAdapter.SwitchItem item, JSONObject status) {
        int state = 0;
        int timer = 0;

        if (nestedKeys) {
            state = status.optInt(item.getName() + ".pow", 0);
            timer = status.optInt(item.getName() + ".timer", 0);
        } else {
            JSONObject comp = status.optJSONObject(item.getName());
            if (comp != null) {
                state = comp.optInt("pow", 0);
                timer = comp.optInt("timer", 0);
            }
        }


        item.setState(state);
        item.setTimer(timer);
        switchAdapter.refreshItem(item);
    }

    /**
     * Parses the activity's status before any view exists, because onCreateView decides which
     * widgets to build from these lists and fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (DeviceBaseActivity) getActivity();
        if (activity == null) return;

        toggles = new ArrayList<>();
        dimmers = new ArrayList<>();
        dimmerViews = new ArrayList<>();
        switchComponents = new LinkedHashMap<>();


        JSONObject status = activity.getDeviceStatus();
        if (status != null) {
            // Each top-level entry must be a JSON object. An entry that is not, such as the
            // "components" array, makes getJSONObject throw, and the empty catch skips it.
            Iterator<String> keys = status.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    FeatureConfig featureConfig = new FeatureConfig(key, status.getJSONObject(key));
                    if (featureConfig.getType().equalsIgnoreCase("timer")) {
                        timerFeature = new TimerFeatureConfig(key, status.getJSONObject(key));
                    } else if (featureConfig.getType().equalsIgnoreCase("dimmer")) {
                        DimmerConfig dimmerConfig = new DimmerConfig(key, status.getJSONObject(key));
                        dimmers.add(dimmerConfig);
                    } else if (featureConfig.getType().equalsIgnoreCase("toggle")) {
                        ToggleFeatureConfig toggleFeatureConfig = new ToggleFeatureConfig(key, status.getJSONObject(key));
                        toggles.add(toggleFeatureConfig);
                    } else if (featureConfig.getType().equalsIgnoreCase("power")) {
                        // Assigned for every "power" entry, so the last one decides.
                        masterPower = featureConfig.getName().equalsIgnoreCase("master");
                    }
                } catch (JSONException e) {

                }

            }

            // let us find the components are not toggle, timer or dimmers
            JSONObject config = new JSONObject();
            // For things, the user config supplies custom component labels; groups keep an empty
            // config.
            if (activity instanceof ThingDashboardActivity) {
                Device device = ((ThingDashboardActivity) activity).getThing();
                if (device != null) {
                    config = device.getUserConfigJson();
                } else {
                    // Without a thing there is no user config to label components with, so the
                    // screen is left. onCreateView will still run afterwards with an empty switch
                    // map.
                    activity.onBackPressed();
                    return;
                }


            }

            // A missing "components" array is treated as empty, so only features from the
            // top-level entries are shown.
            JSONArray components = status.optJSONArray("components");
            if (components == null) {
                components = new JSONArray();

            }

            // Replaced here so switch items come only from this pass over components.
            switchComponents = new LinkedHashMap<>();
            for (int i = 0; i < components.length(); i++) {
                try {
                    JSONObject component = components.getJSONObject(i);
                    String type = component.optString("type", "");
                    if (type.equalsIgnoreCase("curtain")) {
                        curtainComponent = component;
                    } else if (type.equalsIgnoreCase("fan")) {
                        fanComponent = component;

                        String fanName = component.optString("name");

                        // A label saved by a rename, keyed by the fan's name, wins over the label
                        // shipped in the component.
                        if (config.has(fanName)) {
                            fanLabel = config.getString(fanName);
                        } else {
                            fanLabel = fanComponent.optString("label");
                        }

                    } else if (type.equalsIgnoreCase("dimmer")) {
                        // Dimmers can come from both places: top-level features and components.
                        // Both go into the same list.
                        DimmerConfig dimmerConfig = new DimmerConfig(component.getString("name"), component);
                        dimmers.add(dimmerConfig);

                    } else {
                        // this is a switch type
                        SwitchAdapter.SwitchItem item = new SwitchAdapter.SwitchItem(component, config.optString(component.getString("name")), 0, 0);
                        switchComponents.put(component.getString("name"), item);
                    }
                } catch (JSONException ex) {
                    Logger.error(ex.toString());
                }

            }
        }

        // Set after parsing for every activity type: bridge things use flat keys, while groups and
        // non-bridge things use nested objects.
        nestedKeys = false;
        if (activity instanceof ThingDashboardActivity) {

            nestedKeys = ((ThingDashboardActivity) activity).getThing().isBridge();
        }

        hasSwitchFeedback = false;

    }

    /**
     * Does nothing for names that are not switches. When it finds one, the map is non-empty, so
     * onCreateView has created switchAdapter.
     */
    public void updateSwitchLabel(String name, String label) {
        SwitchAdapter.SwitchItem item = switchComponents.get(name);
        if (item != null) {
            item.setLabel(label);
            switchComponents.put(name, item);
            switchAdapter.refreshItem(item);
        }
    }

    /**
     * Sets a timer by value, acting as a toggle. If the active timer already equals the interval,
     * 0 is sent instead. For example, active 1800 and tap 1800 sends 0, while tap 3600 sends 3600.
     * An empty or null channel uses sensorName as a top-level key; otherwise the key is
     * "channel.sensor" or {channel:{sensor:n}}.
     */
    public void setTimerValue(String channel, String sensorName, int interval) {
        JSONObject modified;
        JSONObject currentState = activity.getDeviceState();
        modified = new JSONObject();
        int activeTimer = 0;

        if (channel == null || channel.isEmpty()) {
            activeTimer = currentState.optInt(sensorName, 0);
        } else {
            if (nestedKeys) {
                activeTimer = currentState.optInt(channel + "." + sensorName, 0);
            } else {
                JSONObject sensorTimer = currentState.optJSONObject(channel);
                try {
                    if (sensorTimer != null) {

                        activeTimer = sensorTimer.optInt(sensorName, 0);
                    }
                } catch (NullPointerException ex) {
                    activeTimer = 0;
                }
            }
        }

        // Choosing the running value again cancels it.
        if (activeTimer == interval) {
            // cancel the timer
            interval = 0;
        }


        try {
            if (channel == null || channel.isEmpty()) {
                modified.put(sensorName, interval);
            } else {
                if (nestedKeys) {
                    modified.put(channel + "." + sensorName, interval);
                } else {
                    JSONObject sensor = new JSONObject();
                    sensor.put(sensorName, interval);
                    modified.put(channel, sensor);
                }
            }
            activity.applyState(modified);
        } catch (JSONException e) {
            Logger.log(e.toString());
        }
    }

    /**
     * Builds the widgets for whatever onCreate found and wires every callback to the setters
     * above. onEvent and applyStatus rely on these views being present before the first state
     * arrives, which onResume provides.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_switch_board, container, false);
        LinearLayout powerLayout = view.findViewById(R.id.fragment_switchboard_dashboard_PowerLayout);
        powerButton = view.findViewById(R.id.fragment_switchboard_dashboard_powerOnOff);
        feedbackLayout = view.findViewById(R.id.fragment_switchboard_dashboard_feedbackLayout);

        powerOffText = view.findViewById(R.id.fragment_switchboard_dashboard_powerOff_textView);
        RecyclerView functionRecycler = view.findViewById(R.id.fragment_switchBoard_function_recycler);

        feedbackImage = view.findViewById(R.id.fragment_switchboard_dashboard_ImageView);
        LinearLayout parent = view.findViewById(R.id.fragment_switch_board_rl);

        LinearLayout componentsLayout = view.findViewById(R.id.fragment_switchboard_components_ll);

        int resID;
        // Device type 16 selects its own feedback image; every other type uses the other drawable.
        if (activity.getDeviceType() == 16) {
            resID = R.drawable.ic_thing_dark_16;
        } else {
            resID = R.drawable.ic_thing_dark_10;
        }

        Drawable imageDrawable = ContextCompat.getDrawable(activity, resID);
        feedbackImage.setImageDrawable(imageDrawable);

        powerLayout.setOnClickListener(this::togglePower);

        if (!toggles.isEmpty()) {

            // The adapter starts with an empty status; applyStatus supplies real values later.
            toggleAdapter = new FunctionAdapter(activity, toggles, new JSONObject(), (name, powerState) ->
                    setPowerState(name, powerState));
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            // set the adapter
            functionRecycler.setLayoutManager(layoutManager);
            functionRecycler.setAdapter(toggleAdapter);

        }

        if (!dimmers.isEmpty()) {
            JSONObject userConfig = new JSONObject();

            if (activity instanceof ThingDashboardActivity) {
                userConfig = ((ThingDashboardActivity) activity).getThing().getUserConfigJson();
            }

            LinearLayout dimmerParent = view.findViewById(R.id.fragment_switch_dimmer_component_ll);

            for (DimmerConfig dimmerConfig : dimmers) {
                RelativeLayout.LayoutParams lp =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);

                // Each dimmer widget gets the user config so it can show a custom label, and its
                // rename callback captures the widget itself.
                final DimmerWidget fanDimmer = new DimmerWidget(activity, dimmerConfig, userConfig);

                dimmerParent.addView(fanDimmer, lp);
                fanDimmer.setListeners((progress, config) -> setDimmerBrightness(progress, config),
                        (state, config) -> setDimmerPower(state, config),
                        () -> showDimmerRenameDialog(fanDimmer));
                dimmerViews.add(fanDimmer);
            }

        }

        if (switchComponents.size() == 0) {
            componentsLayout.setVisibility(View.GONE);
        } else {
            componentsLayout.setVisibility(View.VISIBLE);

            RecyclerView dashboardSwitches = view.findViewById(R.id.fragment_switchBoard_dashboard_switches_recycler);
            int layoutStyle;

            // An even switch count gets a two-column grid, an odd one a single column. For
            // example, 4 switches fill a 2x2 grid, while 3 switches are stacked.
            if (((switchComponents.size()) % 2) == 0) {
                GridLayoutManager layoutManager = new GridLayoutManager(activity, 2);
                dashboardSwitches.setLayoutManager(layoutManager);
            } else {
                layoutStyle = LinearLayoutManager.VERTICAL;
                LinearLayoutManager layoutManager = new LinearLayoutManager(activity, layoutStyle, false);
                dashboardSwitches.setLayoutManager(layoutManager);
            }

            if (activity instanceof ThingDashboardActivity) {
                hasSwitchFeedback = (((ThingDashboardActivity) activity).getThing().isAdmin() || ((ThingDashboardActivity) activity).getThing().isPrimaryUser());
            }


            // The adapter list follows the map's insertion order, which is the order of the
            // components array.
            List<SwitchAdapter.SwitchItem> items = new ArrayList<>(switchComponents.values());

            switchAdapter = new SwitchAdapter(activity, items, hasSwitchFeedback);
            switchAdapter.setListener(new SwitchAdapter.SwitchActionListener() {
                @Override
                public void onToggled(SwitchAdapter.SwitchItem item, boolean isChecked) {
                    setSwitchPower(item.getName(), isChecked);
                }

                @Override
                public void onEditClick(SwitchAdapter.SwitchItem item) {
                    showRenameDialog(item.getName(), item.getLabel());
                }

                @Override
                public void onTimerClick(SwitchAdapter.SwitchItem item) {
                    showTimerDialog(item.getName(), item.getLabel());
                }
            });

            dashboardSwitches.setAdapter(switchAdapter);
        }

        // The fan widget receives the current device state and the resolved fanLabel; the fan
        // speed views are looked up only here.
        if (fanComponent != null) {
            LinearLayout fanContainer = view.findViewById(R.id.fragment_switch_fan_component_ll);

            LinearLayout linearLayout = view.findViewById(R.id.fragment_switch_fan_dashboard_speed_linearLayout);
            fanSpeedText = view.findViewById(R.id.fragment_switch_fan_dashboard_speed_textView);
            fanSpeedImage = view.findViewById(R.id.fragment__switch_fan_dashboard_Speed_imageView);
            linearLayout.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.BELOW, R.id.fragment_switchboard_components_ll);

            fanView = new FanWidget(activity, fanComponent, activity.getDeviceState(), fanLabel);

            fanContainer.addView(fanView, lp);

            // The third listener slot is passed as null; the rest map to speed, power, timer
            // value, mode, timer dialog and rename dialog.
            fanView.setListeners((speed) -> setFanSpeedRequest(speed),
                    this::setFanPower,
                    null,
                    (timerValue) -> setFanTimer(timerValue),
                    this::setFanMode,
                    () -> openFanTimerDialog(),
                    () -> openFanRenameDialog());
        }

        if (curtainComponent != null) {
            LinearLayout curtainContainer = view.findViewById(R.id.fragment_switch_curtain_component_ll);
            RelativeLayout.LayoutParams lp =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The curtain widget's three buttons send action codes 1, 2 and 0 through the methods
            // above.
            curtainView = new CurtainWidget(activity, curtainComponent, activity.getDeviceState());
            curtainContainer.addView(curtainView, lp);
            curtainView.setCallbacks(() -> openCurtain(), () -> closeCurtain(), () -> stopCurtain());
        }

        if (timerFeature != null) {
            RelativeLayout.LayoutParams lp =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

            // The countdown widget is appended to the root layout after the other parts; its value
            // callback goes through setTimerValue's toggle-to-cancel logic.
            timerView = new CountdownTimerWidget(activity, timerFeature, activity.getDeviceState());
            parent.addView(timerView, lp);

            timerView.setListeners(() -> openTimerDialog(),
                    (timerValue) -> setSwitchTimer(timerValue));
        }

        return view;
    }
}
