/*
 * Drives the dashboard of a multi-outlet device. onCreate reads the device's status config once
 * and collects the metric attribute, the input settings and the named components (plugs).
 * onCreateView builds the measurement views and two grid adapters, and onEvent then repaints them
 * from each DeviceState it receives. User actions (main power, per-plug toggles, timers, range
 * values and renames) become small JSON objects sent through deviceActivity.applyState, except
 * renames, which go to the server through IaceApi or into a local pending-request table when
 * offline. Bridge things use flat "component.field" keys, other things and groups nest one object
 * per component, and polling runs between onResume and onPause.
 */
package app.control;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseDashboardFragment;
import app.chart.PollingHandler;
import app.device.AppStore;
import app.device.DeviceBaseActivity;
import app.rallelor.api.IaceApi;
import app.model.AdvanceSetting;
import app.model.FeatureConfig;
import app.model.MetricAttribute;
import pending.store.PendingRequest;

import com.galvoza.IACEApp;
import com.galvoza.db.AppDatabase;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.GroupDashboardActivity;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PowerStripFragment extends BaseDashboardFragment {
    /**
     * Log tag, also read by SaveNameErrorListener and SaveNameSuccessListener through their outer
     * reference.
     */
    public final String tag = PowerStripFragment.class.getSimpleName();
    /**
     * Created in onCreateView only when inputs is non-empty, so every use is guarded by an
     * inputs.isEmpty() check.
     */
    private VoltageAdapter inputAdapter;
    /**
     * Stays null when no components were found, which is why pauseUpdates and resumeUpdates check
     * it before use.
     */
    private PlugAdapter plugAdapter;
    /**
     * Settings whose config object has type "input", collected in onCreate and shown in the
     * voltage grid.
     */
    private List<AdvanceSetting> inputs;
    private TextView voltageText, currentText, powerText, powerFactorText, voltageLabel, currentLabel, powerLabel, powerFactorLabel, faultText;
    private ImageView powerIcon;
    private ImageButton powerButton;
    private TextView powerOffLabel;
    /**
     * Shared by the rename dialog and the timer dialog, so opening one replaces the reference to
     * the other; package-visible because both rename listeners dismiss it.
     */
    Dialog dialog;
    private MetricAttribute metricInfo;
    private ConstraintLayout feedbackLayout;
    /**
     * Host activity captured in onCreate; package-visible so the rename listeners can read strings
     * and update the stored thing through it.
     */
    DeviceBaseActivity deviceActivity;
    /**
     * True only for bridge things: power and timer values then use flat keys such as "p1.pow"
     * instead of a nested {"p1":{"pow":...}} object.
     */
    private boolean useDeviceKeys;
    /**
     * Range-input dialog kept apart from dialog, so a value prompt does not overwrite the rename
     * or timer dialog reference.
     */
    private Dialog valueDialog;
    /**
     * Set when the value dialog is built and cleared when it is saved or cancelled.
     */
    private boolean valueDialogOpen = false;
    /**
     * Created in onCreate only for a thing that has a metric attribute; started in onResume and
     * stopped in onPause.
     */
    private PollingHandler refreshScheduler;


    /**
     * Components keyed by component name; the LinkedHashMap keeps the order of the config's
     * components array, and that order becomes the order of the plug grid.
     */
    private Map<String, PlugAdapter.SwitchItem> plugs;
    /**
     * True on a thing dashboard when the user is admin or primary user; passed to PlugAdapter when
     * it is built.
     */
    private boolean plugListEnabled;

    private void hidePowerIcon() {
        powerIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * For key "p1" and state true, a bridge thing sends {"p1.pow":1} and any other device sends
     * {"p1":{"pow":1}}.
     */
    private void sendPowerState(String key, boolean state) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (useDeviceKeys) {
                jsonObject.put(key + ".pow", state ? 1 : 0);
            } else {
                JSONObject innerObject = new JSONObject();
                innerObject.put("pow", state ? 1 : 0);
                jsonObject.put(key, innerObject);
            }
        } catch (JSONException e) {
            // A JSON failure is only logged, and whatever was built so far is still passed to
            // applyState.
            Log.e(tag, e.toString());
        }
        deviceActivity.applyState(jsonObject);
    }

    /**
     * Shows or hides all eight measurement value and label views together; updateMeasurements
     * reveals single rows after calling it with GONE.
     */
    private void setMeasurementVisibility(int visibility) {
        voltageText.setVisibility(visibility);
        currentText.setVisibility(visibility);
        powerText.setVisibility(visibility);
        powerFactorText.setVisibility(visibility);
        voltageLabel.setVisibility(visibility);
        currentLabel.setVisibility(visibility);
        powerLabel.setVisibility(visibility);
        powerFactorLabel.setVisibility(visibility);
    }

    /**
     * Counterpart of resumeUpdates: called from onEvent when main power is off, disabling input
     * and plug controls and hiding any fault text.
     */
    private void pauseUpdates() {
        if (!inputs.isEmpty()) {
            inputAdapter.disableAll();
        }
        if (plugAdapter != null) plugAdapter.disableAll();
        faultText.setVisibility(View.GONE);
    }

    public void updateMeasurements() {

        // Groups have no single measurement feed, so every measurement row is hidden and nothing
        // else is done.
        if (deviceActivity instanceof GroupDashboardActivity) {
            setMeasurementVisibility(View.GONE);
            return;
        }

        // The status config decides which measurement rows exist, while the values come from the
        // device's data JSON.
        JSONObject deviceStatus = deviceActivity.getDeviceStatus();
        JSONObject deviceFeedback;
        try {
            deviceFeedback = deviceActivity.getDevice().getDataJson();
        } catch (JSONException | NullPointerException e) {
            Log.e(tag, e.toString());
            // When the data cannot be read, an empty object is used, which gives fault 0 and zero
            // for every value shown.
            deviceFeedback = new JSONObject();
        }
        // Fault code 0 shows measurements, 1 and 2 show a cut-off message instead, and any other
        // code matches no case and leaves the views as they were.
        int fault = deviceFeedback.optInt("flt", 0);
        switch (fault) {
            case 0:
                faultText.setVisibility(View.GONE);
                // Everything is hidden first so that only rows whose key appears in the status
                // config become visible again.
                setMeasurementVisibility(View.GONE);
                if (deviceStatus.has("mv")) {
                    voltageLabel.setVisibility(View.VISIBLE);
                    voltageText.setVisibility(View.VISIBLE);
                    Double voltage = deviceFeedback.optDouble("mv", 0);
                    // Locale.ENGLISH keeps a dot as the decimal separator; 229.6 becomes "230 V".
                    String voltageStr = String.format(Locale.ENGLISH, "%.0f", voltage) + " V";
                    voltageText.setText(voltageStr);
                }
                if (deviceStatus.has("mi")) {
                    currentLabel.setVisibility(View.VISIBLE);
                    currentText.setVisibility(View.VISIBLE);
                    Double current = deviceFeedback.optDouble("mi", 0);
                    // One decimal place: 0.47 becomes "0.5 A".
                    String currentStr = String.format(Locale.ENGLISH, "%.1f", current) + " A";
                    currentText.setText(currentStr);
                }
                if (deviceStatus.has("mp")) {
                    powerLabel.setVisibility(View.VISIBLE);
                    powerText.setVisibility(View.VISIBLE);
                    Double power = deviceFeedback.optDouble("mp", 0);
                    // One decimal place: 1234.56 becomes "1234.6 W".
                    String powerStr = String.format(Locale.ENGLISH, "%.1f", power) + " W";
                    powerText.setText(powerStr);
                }
                if (deviceStatus.has("mpf")) {
                    powerFactorLabel.setVisibility(View.VISIBLE);
                    powerFactorText.setVisibility(View.VISIBLE);
                    Double powerFactor = deviceFeedback.optDouble("mpf", 0);
                    // Power factor has no unit and two decimals: 0.987 becomes "0.99".
                    String powerFactorStr = String.format(Locale.ENGLISH, "%.2f", powerFactor);
                    powerFactorText.setText(powerFactorStr);
                }
                break;
            case 1:
                setMeasurementVisibility(View.GONE);
                faultText.setVisibility(View.VISIBLE);
                faultText.setText(R.string.fragment_plug_dashboard_low_voltage_cut_off);
                break;
            case 2:
                setMeasurementVisibility(View.GONE);
                faultText.setVisibility(View.VISIBLE);
                faultText.setText(R.string.fragment_plug_dashboard_high_voltage_cut_off);
                break;
        }
    }

    /*
     * save name of the thing component
     * @param nameET edit text
     * @param btnSave button
     * @param btnCancel button
     * @param componentName key name to save
     * */
    private void saveComponentName(EditText nameET, Button btnSave, Button btnCancel, ThingDashboardActivity thingDashboardActivity, String componentName, View view) {
        // A null or empty text gets the warning and leaves the dialog open for another try.
        if (nameET.getText() == null) {
            nameET.setError(deviceActivity.getText(R.string.dilaog_name_change_warning_txt));
            return;
        } else {
            String name = nameET.getText().toString();
            if (name.isEmpty()) {
                nameET.setError(deviceActivity.getText(R.string.dilaog_name_change_warning_txt));
                return;
            } else if (name.length() < 2 || name.length() > 15) {
                nameET.requestFocus();
                nameET.setError(deviceActivity.getString(R.string.fragment_user_profile_minimum_chars_for_name_txt));
                return;
            } else {
                nameET.clearFocus();
            }
            // Both buttons are locked while the rename is in progress; SaveNameErrorListener
            // unlocks them on failure.
            btnSave.setText(deviceActivity.getString(R.string.app_updating_action_txt));
            btnSave.setEnabled(false);
            btnCancel.setEnabled(false);
            // Offline path: queues an "update_component_name" request with the same fields the API
            // call gets, applies the name locally, stores the thing and schedules the sync job if
            // none is scheduled yet.
            if (thingDashboardActivity.isOffline()) {
                JSONObject nameJsonBody = new JSONObject();
                try {
                    nameJsonBody.put("sessionId", thingDashboardActivity.getSessionId());
                    nameJsonBody.put("udid", thingDashboardActivity.getThing().getUdid());
                    nameJsonBody.put("name", name);
                    nameJsonBody.put("component", componentName);
                    AppDatabase appDatabase = AppDatabase.getInstance(deviceActivity);
                    PendingRequest request = new PendingRequest("update_component_name", nameJsonBody.toString(), "thing");
                    appDatabase.getPendingRequestDao().insert(request);
                    applyComponentName(componentName, name);
                    JSONObject userConfig = thingDashboardActivity.getThing().getUserConfigJson();
                    userConfig.put(componentName, name);
                    AppStore.updateThing(deviceActivity, thingDashboardActivity.getThing());
                    //Schedule the sync service
                    if (!IACEApp.getInstance().isJobScheduled(deviceActivity)) {
                        IACEApp.getInstance().scheduleJob();
                    }
                } catch (JSONException e) {
                    Log.e(tag, e.toString());
                }

                // No server response will come on this path, so the dialog is closed here.
                dialog.dismiss();
                return;
            }
            // Online path: the outcome arrives in SaveNameSuccessListener or
            // SaveNameErrorListener, and both of them dismiss the dialog.
            IaceApi.updateThingName(
                    thingDashboardActivity.getSessionId(),
                    thingDashboardActivity.getThing().getUdid(),
                    componentName,
                    name,
                    new SaveNameSuccessListener(this, componentName, name, thingDashboardActivity),
                    new SaveNameErrorListener(this, btnSave, btnCancel, thingDashboardActivity, name, componentName)
            );
        }
    }

    /*
     * When the hour picker reaches 8, reset the minutes to 0
     * @param minutePick minute picker
     * @param hourPick hour picker
     * @param oldV old value
     * @param newV new selected value
     * */
    private static void clampMinutes(NumberPicker minutePick, NumberPicker hourPick, int oldV, int newV) {
        // The hour picker tops out at 8, so 8 hours is the longest timer and choosing it forces
        // the minutes back to 0.
        if (newV == 8) {
            minutePick.setValue(0);
        }
    }

    /*
     * Keep the minutes at 0 while the hour picker is at 8
     * @param hourPicker hour picker
     * @param minutePicker minute picker
     * @param picker
     * @param oldV old value
     * @param newV new value
     * */
    private static void clampMinutesOnHour(NumberPicker hourPicker, NumberPicker minutePicker, NumberPicker picker, int oldV, int newV) {
        // Minute-side counterpart: with the hour at 8, scrolling the minutes to 15 snaps them back
        // to 0, keeping the timer at most 8:00.
        if (hourPicker.getValue() == 8) {
            minutePicker.setValue(0);
        }
    }

    /*
     *  calculate seconds for timer
     * @param hourPicker hour picker
     * @minutePicker minute picker
     * */
    private void saveTimer(NumberPicker hourPicker, NumberPicker minutePicker, String componentName, View view) {
        int hour = hourPicker.getValue();
        int minute = minutePicker.getValue();
        hourPicker.clearFocus();
        minutePicker.clearFocus();
        // Timer length in seconds: 2 hours 30 minutes gives 7200 + 1800 = 9000.
        int time = hour * 3600 + minute * 60;
        // A zero duration only shows a toast and keeps the dialog open.
        if (time == 0) {
            deviceActivity.showToast(deviceActivity.getString(R.string.dialog_time_select_time_txt), Toast.LENGTH_SHORT);
            return;
        }
        JSONObject clientData = new JSONObject();
        try {
            if (deviceActivity instanceof ThingDashboardActivity) {
                ThingDashboardActivity thingDashboardActivity = (ThingDashboardActivity) deviceActivity;
                // Bridge things get {"p1.timer":"9000"}; other things and groups get
                // {"p1":{"timer":"9000"}}. The seconds are sent as a string in both layouts.
                if (thingDashboardActivity.getThing().isBridge()) {
                    clientData.put(componentName + ".timer", String.valueOf(time));
                } else {
                    JSONObject timerObj = new JSONObject();
                    timerObj.put("timer", String.valueOf(time));
                    clientData.put(componentName, timerObj);
                }
            } else if (deviceActivity instanceof GroupDashboardActivity) {
                JSONObject timerObj = new JSONObject();
                timerObj.put("timer", String.valueOf(time));
                clientData.put(componentName, timerObj);
            }
            deviceActivity.applyState(clientData);
        } catch (JSONException e) {
            Log.e(tag, e.toString());
        }
        // The dialog may already be gone, so it is dismissed only if still showing.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /*
     * Save range value for a setting
     * @param rangeET text field
     * @param maxRange range value
     * @param minRange range value
     * @param btnSave save button
     * @param keySD setting key
     * */
    private void saveRangeValue(EditText rangeET, int maxRange, int minRange, Button btnSave, String keySD, View view) {
        // A null text does nothing at all, leaving the dialog open.
        if (rangeET.getText() != null) {
            int value;
            try {
                // Non-numeric or empty input gets the same range error as an out-of-range number.
                value = Integer.parseInt(rangeET.getText().toString());
            } catch (NumberFormatException e) {
                rangeET.setError(" Range is between " + minRange + " to " + maxRange);
                return;
            }
            // Both bounds are inclusive: with min 10 and max 100, 100 is sent and 101 is rejected.
            if (value > maxRange || value < minRange) {
                rangeET.setError(" Range is between " + minRange + " to " + maxRange);
            } else {
                rangeET.clearFocus();
                btnSave.setText(deviceActivity.getString(R.string.app_updating_action_txt));
                JSONObject clientData = new JSONObject();
                try {
                    // The flag is cleared and the dialog dismissed on both the success and the
                    // JSON-failure branch, so a save attempt with a valid number closes the dialog
                    // either way.
                    valueDialogOpen = false;
                    // The value is sent as a top-level integer under the setting's own key, not
                    // nested under a component.
                    clientData.put(keySD, Integer.parseInt(rangeET.getText().toString()));
                    deviceActivity.applyState(clientData);
                    valueDialog.dismiss();
                } catch (JSONException e) {
                    Log.e(tag, e.toString());
                    valueDialogOpen = false;
                    valueDialog.dismiss();
                }
            }
        }
    }


    /**
     * Target of the cancel button's method reference; the view argument is unused.
     */
    private void cancelValueDialog(View view) {
        valueDialogOpen = false;
        valueDialog.dismiss();
    }

    public void applyComponentName(String key, String name) {
        // Only thing dashboards keep per-component names, so group dashboards ignore renames.
        if (deviceActivity instanceof ThingDashboardActivity) {
            // Updates the bound view holder's label at once if the plug is on screen, then the
            // plug item itself through updatePlugName.
            PlugAdapter.PlugViewHolder holder = plugAdapter.getViewHolders().get(key);
            if (holder != null) {
                holder.nameText.setText(name);
            }
            ThingDashboardActivity thingDashboardActivity = (ThingDashboardActivity) deviceActivity;
            Device thing = thingDashboardActivity.getThing();
            JSONObject userConfig = thing.getUserConfigJson();
            try {
                if (userConfig.has(key)) {
                    userConfig.put(key, name);
                } else {
                    userConfig.put(key, name);
                }
            } catch (JSONException e) {
                Log.w(tag, e.toString());
            }
            updatePlugName(key, name);
            // The edited user config is written back to the thing before AppStore.updateThing, so
            // the new name survives a reload.
            thing.setUserConfig(userConfig);
            AppStore.updateThing(deviceActivity, thing);
        }
    }

    /*
     * Apply the reported power and timer state to a plug
     * @param plug plug item
     * @param state reported state
     * */
    public void applyComponentState(PlugAdapter.SwitchItem plug, JSONObject state) {
        int value = 0;
        int timer = 0;
        // Missing keys read as 0, so a plug absent from the state shows off with no timer; for a
        // bridge state {"p2.pow":1,"p2.timer":600}, plug p2 becomes on with 600.
        if (useDeviceKeys) {
            value = state.optInt(plug.getName() + ".pow", 0);
            timer = state.optInt(plug.getName() + ".timer", 0);
        } else {
            JSONObject plugData = state.optJSONObject(plug.getName());
            if (plugData != null) {
                value = plugData.optInt("pow", 0);
                timer = plugData.optInt("timer", 0);
            }
        }
        plug.setState(value);
        plug.setTimerValue(timer);
        plugAdapter.updateSwitchState(plug);
    }

    public void updatePlugName(String key, String name) {
        // Expects key to be the name of a plug collected in onCreate.
        PlugAdapter.SwitchItem plug = plugs.get(key);
        plug.setLabel(name);
        plugs.put(key, plug);
        plugAdapter.updateSwitchState(plug);
    }

    public void showNameDialog(String componentName, String currentName) {
        // The cast expects a thing dashboard; this dialog is reached from the plug edit callback.
        ThingDashboardActivity thingDashboardActivity = (ThingDashboardActivity) deviceActivity;
        dialog = new Dialog(thingDashboardActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable by back or outside touch, so only the two buttons close it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_update_component_name);
        Window window = dialog.getWindow();
        // Without a window the method returns before the dialog is shown.
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        Button btnSave = dialog.findViewById(R.id.dialog_component_name_update_action_btn);
        Button btnCancel = dialog.findViewById(R.id.dialog_component_name_cancel_action_btn);
        EditText nameET = dialog.findViewById(R.id.dialog_component_name_et);
        nameET.setText(currentName);
        btnSave.setOnClickListener(view -> saveComponentName(nameET, btnSave, btnCancel, thingDashboardActivity, componentName, view));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /*
     * Show timer dialog
     * @param title title
     * @param key key
     * */
    public void showTimerDialog(String title, String key) {
        // Reuses the shared dialog field, so saveTimer and the reset action dismiss this dialog
        // through it.
        dialog = new Dialog(deviceActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_switch_timer);
        Window window = dialog.getWindow();

        if (window == null) return;

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        NumberPicker hour = dialog.findViewById(R.id.dialog_switch_timer_number_picker_hour);
        NumberPicker minute = dialog.findViewById(R.id.dialog_switch_timer_number_picker_min);
        TextView heading = dialog.findViewById(R.id.dialog_switch_timer_textView);
        RelativeLayout set = dialog.findViewById(R.id.dialog_switch_timer_set_relativeLayout);
        RelativeLayout reset = dialog.findViewById(R.id.dialog_switch_timer_reset_relativeLayout);
        heading.setText(title);
        // Hours range 0 to 8 and minutes 0 to 59; the value listeners below cap the total at 8:00.
        hour.setMaxValue(8);
        hour.setMinValue(0);
        minute.setMaxValue(59);
        minute.setMinValue(0);
        JSONObject deviceState = deviceActivity.getDeviceState();
        int time = 0;
        if (deviceActivity instanceof ThingDashboardActivity) {
            ThingDashboardActivity thingDashboardActivity = (ThingDashboardActivity) deviceActivity;
            if (thingDashboardActivity.getThing().isBridge()) {
                // Bridge things store the timer as a flat string value that is parsed here; other
                // devices keep it as an int inside the component's object.
                time = Integer.parseInt(deviceState.optString(key + ".timer", "0"));
            } else {
                JSONObject timerObj = deviceState.optJSONObject(key);
                if (timerObj != null) time = timerObj.optInt("timer", 0);
            }
        } else if (deviceActivity instanceof GroupDashboardActivity) {
            JSONObject timerObj = deviceState.optJSONObject(key);
            if (timerObj != null) time = timerObj.optInt("timer", 0);
        }
        // The stored seconds are split back into pickers: 5400 gives h = 1 and m = 30. The reset
        // button is shown only while a timer is set.
        if (time != 0) {
            int h = time / 3600;
            int m = (time % 3600) / 60;
            hour.setValue(h);
            minute.setValue(m);
            reset.setVisibility(View.VISIBLE);
        } else {
            hour.setValue(0);
            minute.setValue(0);
            reset.setVisibility(View.GONE);
        }
        hour.setOnValueChangedListener((picker, oldV, newV) -> clampMinutes(minute, picker, oldV, newV));
        minute.setOnValueChangedListener((picker, oldV, newV) -> clampMinutesOnHour(hour, minute, picker, oldV, newV));
        set.setOnClickListener(view -> saveTimer(hour, minute, key, view));
        // Reset zeroes both pickers and sends timer "0" in the same key layout saveTimer uses,
        // then closes the dialog.
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                minute.setValue(0);
                hour.setValue(0);
                JSONObject clientData = new JSONObject();
                try {
                    if (deviceActivity instanceof ThingDashboardActivity) {
                        ThingDashboardActivity thingDashboardActivity = (ThingDashboardActivity) deviceActivity;
                        if (thingDashboardActivity.getThing().isBridge()) {
                            clientData.put(key + ".timer", String.valueOf(0));
                        } else {
                            JSONObject timerObj = new JSONObject();
                            timerObj.put("timer", "0");
                            clientData.put(key, timerObj);
                        }
                    } else if (deviceActivity instanceof GroupDashboardActivity) {
                        JSONObject timerObj = new JSONObject();
                        timerObj.put("timer", "0");
                        clientData.put(key, timerObj);
                    }
                    deviceActivity.applyState(clientData);
                } catch (JSONException e) {
                    Log.e(tag, e.toString());
                }
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Reuses the rename layout for a numeric setting: the title and hint are rewritten, input is
     * limited to digits and at most 3 characters, and Save runs saveRangeValue with the given
     * bounds.
     */
    public void showValueDialog(int maxV, int minV, String settingKeyName, String settingUIText, String currentV) {
        valueDialog = new Dialog(deviceActivity);
        valueDialogOpen = true;
        valueDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = valueDialog.getWindow();
        if (window == null) return;
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        valueDialog.setCancelable(false);
        valueDialog.setContentView(R.layout.dialog_update_component_name);
        TextView title = valueDialog.findViewById(R.id.dialog_component_name_tv);
        String info = "Enter " + settingUIText + " value";
        title.setText(info);
        Button btnSave = valueDialog.findViewById(R.id.dialog_component_name_update_action_btn);
        Button btnCancel = valueDialog.findViewById(R.id.dialog_component_name_cancel_action_btn);
        EditText valueET = valueDialog.findViewById(R.id.dialog_component_name_et);
        valueET.setHint(deviceActivity.getString(R.string.dialog_title_enter_value));
        valueET.setInputType(InputType.TYPE_CLASS_NUMBER);
        btnSave.setText(deviceActivity.getString(R.string.activity_thing_update_txt));
        // With at most 3 digits, values above 999 cannot be typed, whatever maxV is.
        valueET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        valueET.setText(currentV);
        //  Clicks
        btnSave.setOnClickListener(view -> saveRangeValue(valueET, maxV, minV, btnSave, settingKeyName, view));
        btnCancel.setOnClickListener(this::cancelValueDialog);
        valueDialog.show();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // plugs is created before the null check so later code that iterates it always finds a
        // map.
        deviceActivity = (DeviceBaseActivity) getActivity();
        plugs = new LinkedHashMap<>();
        if (deviceActivity == null) return;
        inputs = new ArrayList<>();
        plugListEnabled = false;

        // Each key whose value is an object is classified by its type: "metric" becomes metricInfo
        // (the last one wins) and "input" is added to inputs. Non-object values such as the
        // components array throw JSONException and are skipped.
        JSONObject thingConfig = deviceActivity.getDeviceStatus();
        Log.d(tag, "thing config is =" + thingConfig);
        if (thingConfig != null) {
            Log.d(tag, "thing config is =" + thingConfig.toString());
            Iterator<String> keys = thingConfig.keys();
            while (keys.hasNext()) {
                String keyName = keys.next();
                try {
                    FeatureConfig featureInf = new FeatureConfig(keyName, thingConfig.getJSONObject(keyName));
                    if (featureInf.getType().equalsIgnoreCase("metric")) {
                        metricInfo = new MetricAttribute(keyName, thingConfig.getJSONObject(keyName));
                    } else if (featureInf.getType().equalsIgnoreCase("input")) {
                        inputs.add(new AdvanceSetting(keyName, thingConfig.getJSONObject(keyName)));
                    }
                } catch (JSONException je) {
                    Log.d(tag, je.toString());
                }
            }
            // A missing or non-array "components" entry is treated as an empty list, which leaves
            // plugs empty.
            JSONArray componentsArray = new JSONArray();
            if (thingConfig.has("components")) {
                componentsArray = thingConfig.optJSONArray("components");
                if (componentsArray == null) {
                    componentsArray = new JSONArray();
                }
            } else {
                componentsArray = new JSONArray();
            }
            JSONObject userConfig = new JSONObject();
            if (deviceActivity instanceof ThingDashboardActivity) {
                ThingDashboardActivity thingDashboardActivity = (ThingDashboardActivity) deviceActivity;
                Device thing = thingDashboardActivity.getThing();
                // onBackPressed does not stop this method, so a null thing returns here after it.
                if (thing == null) {
                    // onBackPressed does not end this method, so the return is what stops setup
                    // from continuing with a null thing.
                    deviceActivity.onBackPressed();
                    return;
                }
                userConfig = thing.getUserConfigJson();
            }
            for (int i = 0; i < componentsArray.length(); i += 1) {
                JSONObject component = null;
                try {
                    component = componentsArray.getJSONObject(i);
                    // The label comes from the user config under the component's name, and
                    // optString yields an empty string when no custom name is set. Every plug
                    // starts with power 0 and timer 0.
                    String name = userConfig.optString(component.getString("name"));
                    PlugAdapter.SwitchItem plug = new PlugAdapter.SwitchItem(component, name, 0, 0);
                    plugs.put(component.getString("name"), plug);
                } catch (JSONException e) {
                    Log.w(tag, e.toString());
                }
            }
        }


        // Set after parsing, so the key layout depends only on whether the thing is a bridge.
        useDeviceKeys = false;
        if (deviceActivity instanceof ThingDashboardActivity) {
            ThingDashboardActivity thingDashboardActivity = (ThingDashboardActivity) deviceActivity;
            useDeviceKeys = thingDashboardActivity.getThing().isBridge();
        }
        // Polling runs only when a metric attribute exists, as only then are there measurements to
        // refresh.
        if (deviceActivity instanceof ThingDashboardActivity) {
            if (metricInfo != null) {
                refreshScheduler = new PollingHandler(((ThingDashboardActivity) deviceActivity).getThing().getUdid());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_power_strip, container, false);
        LinearLayout layoutBtnLayout = view.findViewById(R.id.fragment_powerStrip_dashboard_btnPowerLayout);
        powerButton = view.findViewById(R.id.fragment_powerStrip_dashboard_powerOnOff_imageButton);
        feedbackLayout = view.findViewById(R.id.fragment_powerStrip_dashboard_feedbackLayout);
        powerOffLabel = view.findViewById(R.id.fragment_powerStrip_dashboard_powerOff_textView);
        powerIcon = view.findViewById(R.id.fragment_powerStrip_dashboard_imageView);
        RecyclerView inputRecycler = view.findViewById(R.id.fragment_powerStrip_dashboard_voltage_recycler);
        LinearLayout inputLayout = view.findViewById(R.id.fragment_powerStrip_dashboard_voltageInfo);
        GridLayoutManager layoutManager = new GridLayoutManager(view.getContext(), 2);
        inputRecycler.setLayoutManager(layoutManager);
        voltageText = view.findViewById(R.id.fragment_powerStrip_dashboard_voltage_textView);
        currentText = view.findViewById(R.id.fragment_powerStrip_dashboard_current_textView);
        powerText = view.findViewById(R.id.fragment_powerStrip_dashboard_power_textView);
        powerFactorText = view.findViewById(R.id.fragment_powerStrip_dashboard_power_factor_textview);
        voltageLabel = view.findViewById(R.id.fragment_powerStrip_dashboard_voltage_label_textView);
        currentLabel = view.findViewById(R.id.fragment_powerStrip_dashboard_current_label_textView);
        powerLabel = view.findViewById(R.id.fragment_powerStrip_dashboard_power_label_textView);
        powerFactorLabel = view.findViewById(R.id.fragment_powerStrip_dashboard_power_factor_label_textView);
        faultText = view.findViewById(R.id.fragment_powerStrip_dashboard_fault_tv);
        // The input grid exists only when input settings were found; inputAdapter opens
        // showValueDialog for edits.
        if (inputs.size() > 0) {
            inputLayout.setVisibility(View.VISIBLE);
            inputAdapter = new VoltageAdapter(deviceActivity, inputs, deviceActivity.getDeviceState(), this::showValueDialog);
            inputRecycler.setAdapter(inputAdapter);
        } else {
            inputLayout.setVisibility(View.GONE);
        }
        // The whole power button row toggles main power, not just the image button.
        layoutBtnLayout.setOnClickListener(view6 -> togglePower(view6));


        LinearLayout plugsLayout = view.findViewById(R.id.fragment_powerstrip_plugs_layout);


        // With no components the plug section is hidden and plugAdapter stays null.
        if (plugs.size() == 0) {
            plugsLayout.setVisibility(View.GONE);
        } else {
            plugsLayout.setVisibility(View.VISIBLE);
            RecyclerView recyclerView = view.findViewById(R.id.fragment_powerStrip_dashboard_recyclerView);
            GridLayoutManager layoutManager1 = new GridLayoutManager(view.getContext(), 2);
            recyclerView.setLayoutManager(layoutManager1);
            if (deviceActivity instanceof ThingDashboardActivity) {
                ThingDashboardActivity thingDashboardActivity = (ThingDashboardActivity) deviceActivity;
                plugListEnabled = thingDashboardActivity.getThing().isAdmin() || thingDashboardActivity.getThing().isPrimaryUser();
            }
            // Built from the map's values, so grid order follows the components array order.
            List<PlugAdapter.SwitchItem> plugItems = new ArrayList<>(plugs.values());
            plugAdapter = new PlugAdapter(deviceActivity, plugItems, plugListEnabled);
            // Callbacks route plug actions: a toggle sends power for that component, edit opens
            // the rename dialog with the current label, and timer opens the timer dialog titled
            // with the label and keyed by the component name.
            plugAdapter.setListener(new PlugAdapter.PlugListener() {
                @Override
                public void onToggled(PlugAdapter.SwitchItem item, boolean on) {
                    sendPowerState(item.getName(), on);
                }

                @Override
                public void onEditClick(PlugAdapter.SwitchItem item) {
                    showNameDialog(item.getName(), item.getLabel());
                }

                @Override
                public void onTimerClick(PlugAdapter.SwitchItem item) {
                    showTimerDialog(item.getLabel(), item.getName());
                }
            });
            recyclerView.setAdapter(plugAdapter);
        }
        return view;
    }

    private void togglePower(View view) {
        JSONObject state = new JSONObject();
        try {
            // Reads the activity's cached state, where a missing "pow" counts as off, so the first
            // tap sends {"pow":1}. Nothing is repainted here; the button changes when onEvent
            // receives the new state.
            int result = deviceActivity.getDeviceState().optInt("pow", 0);
            if (result == 0) {
                state.put("pow", 1);
            } else {
                state.put("pow", 0);
            }
            deviceActivity.applyState(state);
        } catch (JSONException e) {
            Log.w(tag, e.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Groups always pass true, while things pass their current connection status.
        if (deviceActivity instanceof GroupDashboardActivity) {
            setOfflineState(true, deviceActivity.getDeviceUdid());
        } else {
            setOfflineState(((ThingDashboardActivity) deviceActivity).isThingConnected(), deviceActivity.getDeviceUdid());
        }
        // Replays the activity's current device so the views are filled before the next update
        // arrives.
        onEvent(deviceActivity.getDevice());
        if (refreshScheduler != null) refreshScheduler.start();
    }

    @Override
    public void onPause() {
        // Polling is stopped before super.onPause, so no refresh runs while the fragment is
        // paused.
        if (refreshScheduler != null) refreshScheduler.stop();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the shared rename or timer dialog so it does not stay on screen after the
        // fragment stops.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    @Override
    public void onEvent(DeviceState status) {
        if (deviceActivity == null) return;
        if (status == null) return;
        JSONObject config;
        try {
            // Unreadable settings fall back to an empty object, which has no "pow" and so paints
            // the off state.
            config = status.getSettingsJson();
        } catch (JSONException | NullPointerException e) {
            Log.e(tag, e.toString());
            config = new JSONObject();
        }

        // The power icon starts hidden and is shown again only on the powered-on path below.
        hidePowerIcon();

        /*
         * Show and set the power button state
         * */
        int value = 0;
        try {
            // A missing or non-integer "pow" leaves value at 0, which is treated as off.
            value = config.getInt("pow");
            Log.d(tag, "settings power " + value);
        } catch (JSONException e) {
            Log.w(tag, e.toString());
        }
        Resources resources = null;
        Context context = getContext();
        if (context != null) {
            resources = context.getResources();
        } else {
            Log.w(tag, "Context lost");
        }

        // A detached fragment has no resources, so nothing is repainted, not even the input
        // values.
        if (resources == null) return;

        // Off: dim colours, measurements hidden and every control disabled through pauseUpdates.
        if (value == 0) {
            powerButton.setColorFilter(resources.getColor(R.color.powerOffColor));
            powerOffLabel.setVisibility(View.VISIBLE);
            powerIcon.setVisibility(View.INVISIBLE);
            setMeasurementVisibility(View.GONE);
            feedbackLayout.setBackgroundColor(resources.getColor(R.color.feedbackViewOff));
            pauseUpdates();
        } else {
            // On: measurements refreshed, controls re-enabled, then each plug takes its power and
            // timer from the same settings JSON.
            powerIcon.setVisibility(View.VISIBLE);
            powerButton.setColorFilter(resources.getColor(R.color.powerOnColor));
            powerOffLabel.setVisibility(View.INVISIBLE);
            feedbackLayout.setBackground(resources.getDrawable(R.drawable.thing_feedback_view_background));
            updateMeasurements();
            resumeUpdates();

            if (plugs.size() != 0) {
                for (PlugAdapter.SwitchItem plug : plugs.values()) {
                    applyComponentState(plug, config);
                }
            }
        }
        // Input values are refreshed whenever input settings exist, whatever the power state.
        if (!inputs.isEmpty()) inputAdapter.setValues(config);
    }

    /**
     * Counterpart of pauseUpdates, called from onEvent when main power is on.
     */
    public void resumeUpdates() {
        if (!inputs.isEmpty()) {
            inputAdapter.enableAll();
        }
        if (plugAdapter != null) plugAdapter.enableAll();
    }

}
