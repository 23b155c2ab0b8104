/*
 * Edits one routine action for a device whose config lists fan, light and dimmer components. The
 * constructor walks the config's "components" array, records each recognised type in order and
 * pulls that component's stored settings out of the state settings. A component's settings are
 * kept either as a nested object under its name or, for bridge devices, as flat "name.key"
 * entries. onCreate builds one tab per recorded type, and picking a tab shows and refreshes the
 * matching widget. FanWidget and LightWidget write straight into the shared fanSettings and
 * lightSettings fields, where null means the component is left out. On save, buildSettings merges
 * the fan and light settings back into one object in the same layout, adds a top-level "pow", and
 * stores the result in settingsList at position and in the activity's routine.
 */
package app.dashboard;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.Device;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.features.toggleswitch.GalvozaSwitch;
import com.galvoza.bratelor.user.ui.CreateOrEditRoutineActivity;

import toggle.ToggleEvent;
import logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FanRoutineDialog extends Dialog {

    /**
     * List owned by the caller; onSaveClicked replaces only the entry at position.
     */
    private final List<JSONObject> settingsList;
    /**
     * Component types in config order, with one entry per matching component; its size sets the
     * tab grid's span count.
     */
    private final List<String> componentTypes;
    private final CreateOrEditRoutineActivity activity;
    private final int position;
    private final RoutineSaveCallback saveCallback;
    /**
     * A null value means the component is disabled and is omitted by buildSettings. The widgets
     * replace this object outright at times, so other code should read the field each time rather
     * than keep a reference.
     */
    private JSONObject fanSettings;
    private JSONObject lightSettings;
    private JSONObject dimmerSettings;
    /**
     * The config entry for the fan, or null when the device has none; FanWidget is only built when
     * this is set.
     */
    private JSONObject fanComponent;
    private JSONObject lightComponent;
    private JSONObject dimmerComponent;
    private FanWidget fanWidget;
    private LightWidget lightWidget;
    private final Device device;

    public FanRoutineDialog(CreateOrEditRoutineActivity activity,
                            Device device,
                            JSONObject stateSettings,
                            int position,
                            List<JSONObject> settingsList,
                            RoutineSaveCallback saveCallback) {
        super(activity);
        this.activity = activity;
        this.device = device;
        this.position = position;
        this.settingsList = settingsList;
        this.saveCallback = saveCallback;
        componentTypes = new ArrayList<>();

        // If the config has no "components" array, the JSONException is logged and no component is
        // recorded.
        JSONObject config = device.getConfig();
        try {
            JSONArray comps = config.getJSONArray("components");
            for (int i = 0; i < comps.length(); i++) {
                JSONObject comp = comps.getJSONObject(i);
                String type = comp.optString("type");
                // Types are matched ignoring case, and other types are skipped. A repeated type is
                // added to componentTypes again, and its later entry overwrites the component
                // field and settings.
                if (type.equalsIgnoreCase("fan")) {
                    componentTypes.add("fan");
                    fanComponent = comp;
                    setFanSettings(fanComponent.optString("name"), stateSettings, device.isBridge());
                } else if (type.equalsIgnoreCase("light")) {
                    componentTypes.add("light");
                    lightComponent = comp;
                    setLightSettings(lightComponent.optString("name"), stateSettings, device.isBridge());
                } else if (type.equalsIgnoreCase("dimmer")) {
                    componentTypes.add("dimmer");
                    dimmerComponent = comp;
                    setDimmerSettings(dimmerComponent.optString("name"), stateSettings, device.isBridge());
                }
            }
        } catch (JSONException e) {
            Logger.exception(e);
        }

        // With master power on, every present component without a stored "pow", even one with no
        // stored settings, gets "pow" 1, so it shows as enabled and on; a stored off stays off.
        if (device.hasMasterPower() && stateSettings.optInt("pow", 0) == 1) {
            try {
                if (fanComponent != null) {
                    if (fanSettings == null)
                        fanSettings = new JSONObject();
                    if (!fanSettings.has("pow")) fanSettings.put("pow", 1);
                }
                if (dimmerComponent != null) {
                    if (dimmerSettings == null)
                        dimmerSettings = new JSONObject();
                    if (!dimmerSettings.has("pow")) dimmerSettings.put("pow", 1);
                }
                if (lightComponent != null) {
                    if (lightSettings == null)
                        lightSettings = new JSONObject();
                    if (!lightSettings.has("pow")) lightSettings.put("pow", 1);
                }
            } catch (JSONException e) {
                Logger.exception(e);
            }
        }
    }

    // Bridge devices keep component settings as flat "component.key" entries.
    private JSONObject collectPrefixed(String component, JSONObject stateSettings) {
        JSONObject result = new JSONObject();
        Iterator<String> it = stateSettings.keys();
        while (it.hasNext()) {
            String key = it.next();
            // Keys are matched by plain prefix. The field name is the text between the first and
            // second dots, so "fan.fspd" with value 3 becomes {"fspd":3}.
            if (key.startsWith(component)) {
                // The dot is escaped because split takes a regular expression.
                String field = key.split("\\.")[1];
                try {
                    result.put(field, stateSettings.get(key));
                } catch (JSONException e) {
                    Logger.exception(e);
                }
            }
        }
        return result;
    }

    /**
     * Non-bridge devices yield null when the entry is missing or is not an object, which leaves
     * the dimmer disabled. Bridge devices always yield an object, possibly empty.
     */
    private void setDimmerSettings(String componentName, JSONObject stateSettings, boolean isBridge) {
        if (!isBridge)
            dimmerSettings = stateSettings.optJSONObject(componentName);
        else
            dimmerSettings = collectPrefixed(componentName, stateSettings);
    }

    private void setFanSettings(String componentName, JSONObject stateSettings, boolean isBridge) {
        if (!isBridge)
            fanSettings = stateSettings.optJSONObject(componentName);
        else
            fanSettings = collectPrefixed(componentName, stateSettings);
    }

    private void setLightSettings(String componentName, JSONObject stateSettings, boolean isBridge) {
        if (!isBridge)
            lightSettings = stateSettings.optJSONObject(componentName);
        else
            lightSettings = collectPrefixed(componentName, stateSettings);
    }

    /**
     * Reverses the set*Settings reads, so the saved layout matches what the constructor parses.
     * For example, a bridge fan named "fan" with {"pow":1,"fspd":2} yields "fan.pow":1 and
     * "fan.fspd":2, while a non-bridge device yields {"fan":{"pow":1,"fspd":2}}. Components whose
     * settings are null add nothing.
     */
    private JSONObject buildSettings() {
        JSONObject desiredSettings = new JSONObject();
        if (fanSettings != null) {
            try {
                if (device.isBridge()) {
                    Iterator<String> it = fanSettings.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        desiredSettings.put(fanComponent.getString("name") + "." + key, fanSettings.get(key));
                    }
                } else {
                    desiredSettings.put(fanComponent.getString("name"), fanSettings);
                }
            } catch (JSONException e) {
                Logger.exception(e);
            }
        }
        if (lightSettings != null) {
            try {
                if (device.isBridge()) {
                    Iterator<String> it = lightSettings.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        desiredSettings.put(lightComponent.getString("name") + "." + key, lightSettings.get(key));
                    }
                } else {
                    desiredSettings.put(lightComponent.getString("name"), lightSettings);
                }
            } catch (JSONException e) {
                Logger.exception(e);
            }
        }
        return desiredSettings;
    }

    /**
     * Tabs only exist for recorded types, and a "fan" or "light" type is only recorded when its
     * component field is set. So the widget refreshed here has been built in onCreate.
     */
    private void onComponentSelected(LinearLayout fanLayout, LinearLayout dimmerLayout,
                                     LinearLayout lightLayout, String type) {
        switch (type.toLowerCase()) {
            case "fan":
                fanLayout.setVisibility(View.VISIBLE);
                // Refreshing after the layout is shown re-syncs the switches with the current
                // settings object, which may have been replaced since the widget was last
                // displayed.
                fanWidget.refresh();
                dimmerLayout.setVisibility(View.GONE);
                lightLayout.setVisibility(View.GONE);
                break;
            case "dimmer":
                break;
            case "light":
                fanLayout.setVisibility(View.GONE);
                dimmerLayout.setVisibility(View.GONE);
                lightLayout.setVisibility(View.VISIBLE);
                lightWidget.refresh();
                break;
        }
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    /**
     * A top-level "pow" of 1 is written first. With master power, the device's getPowerValue
     * result then adjusts it: -1 drops the key, 0 sets it to 0 and notifies the callback, and any
     * other result keeps 1.
     */
    private void onSaveClicked(View v) {
        JSONObject desiredSettings = buildSettings();
        try {
            desiredSettings.put("pow", 1);
        } catch (JSONException e) {
            Logger.exception(e);
        }

        if (device.hasMasterPower()) {
            int value = device.getPowerValue(desiredSettings);

            if (value == -1) {
                desiredSettings.remove("pow");
            } else if (value == 0) {
                Logger.debug("All components are off");
                try {
                    desiredSettings.put("pow", 0);
                    saveCallback.onAllComponentsOff();
                } catch (JSONException e) {
                    Logger.exception(e);
                }
            }
        }

        Logger.debug("Desired Settings = %s", desiredSettings);
        // Both the caller's list and the routine get the same object, keyed in the routine by the
        // device's udid.
        settingsList.set(position, desiredSettings);
        try {
            activity.getRoutine().setAction(device.getUdid(), settingsList.get(position));
        } catch (JSONException e) {
            // The failure is logged and the dialog still closes.
            Logger.failure(e);
        }
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_routine_fan_with_components);

        Window window = getWindow();
        // A transparent background and full-width, wrap-height layout are applied only when a
        // window exists.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView titleTv = findViewById(R.id.dialog_fan_routine_title_tv);
        titleTv.setText(device.getDisplayName());

        RecyclerView componentTabsRv = findViewById(R.id.dialog_fan_routine_component_tabs_rv);
        // Using one column per component type keeps every tab on a single row.
        componentTabsRv.setLayoutManager(new GridLayoutManager(getContext(), componentTypes.size()));

        LinearLayout fanLayout = findViewById(R.id.dialog_fan_routine_fan_state_ll);
        LinearLayout dimmerLayout = findViewById(R.id.dialog_fan_routine_dimmer_component_ll);
        LinearLayout lightLayout = findViewById(R.id.dialog_fan_routine_light_component_ll);

        // The widgets are built before the tab adapter is attached, because tab selection calls
        // their refresh.
        if (fanComponent != null)
            fanWidget = new FanWidget(fanLayout, fanComponent.optString("label", ""));
        if (lightComponent != null)
            lightWidget = new LightWidget(lightLayout, lightComponent.optString("label", ""));

        componentTabsRv.setAdapter(new RoutineTabAdapter(getContext(), componentTypes,
                (type) -> onComponentSelected(fanLayout, dimmerLayout, lightLayout, type)));

        Button cancelBtn = findViewById(R.id.dialog_fan_cancel_button);
        cancelBtn.setOnClickListener(this::onCancelClicked);

        Button saveBtn = findViewById(R.id.dialog_fan_routine_save_btn);
        saveBtn.setOnClickListener(this::onSaveClicked);
    }

    /**
     * Binds the fan controls and writes every edit into the outer fanSettings. Mode and speed
     * exclude each other: turning one on turns the other off and removes the other's key.
     */
    private class FanWidget {
        /**
         * Upper-cased labels for the configured mode values in config order; a value without a
         * label is left out.
         */
        final List<String> modeLabels;
        LinearLayout runLayout;
        RelativeLayout speedSettingsLayout;
        EditText speedInput;
        SwitchCompat speedSwitch;
        SwitchCompat modeSwitch;
        AppCompatSpinner modeSpinner;
        GalvozaSwitch powerSwitch;
        private RelativeLayout powerLayout;
        SwitchCompat enableSwitch;
        ArrayAdapter<String> modeAdapter;
        /**
         * Maps each mode value, as a string, to its configured label, so a spinner choice can be
         * turned back into a numeric mode.
         */
        final JSONObject modeLabelMap;

        FanWidget(View root, String widgetName) {
            TextView widgetNameTv = root.findViewById(R.id.dialog_fan_routine_fan_widget_name_tv);
            widgetNameTv.setText(widgetName);

            enableSwitch = root.findViewById(R.id.dialog_fan_routine_fan_enable_switch);
            powerLayout = root.findViewById(R.id.dialog_fan_routine_fan_power_rl);
            powerSwitch = root.findViewById(R.id.dialog_fan_routine_fan_power_switch);
            runLayout = root.findViewById(R.id.dialog_fan_routine_fan_run_rl);
            modeSwitch = root.findViewById(R.id.dialog_fan_routine_fan_mode_switch);
            modeSpinner = root.findViewById(R.id.dialog_fan_routine_fan_mode_spinner);
            speedSwitch = root.findViewById(R.id.dialog_fan_routine_fan_speed_switch);
            speedSettingsLayout = root.findViewById(R.id.dialog_fan_routine_fan_speed_settings_rl);
            speedInput = root.findViewById(R.id.dialog_fan_routine_fan_speed_et);
            Button speedMinusBtn = root.findViewById(R.id.dialog_fan_routine_fan_speed_minus_btn);
            Button speedPlusBtn = root.findViewById(R.id.dialog_fan_routine_fan_speed_plus_btn);

            modeSwitch.setOnCheckedChangeListener(this::onModeSwitchChanged);

            List<String> labels = new ArrayList<>();
            JSONObject mappedLabels;
            // Reads config.mode.data's labels and values. On any failure the map becomes empty, so
            // no spinner choice can map back to a mode.
            try {
                JSONObject data = fanComponent.getJSONObject("config").getJSONObject("mode")
                        .getJSONObject("data");
                mappedLabels = data.getJSONObject("labels");
                JSONArray values = data.getJSONArray("values");
                for (int i = 0; i < values.length(); i++) {
                    String value = values.getString(i);
                    if (mappedLabels.has(value)) {
                        labels.add(mappedLabels.getString(value).toUpperCase());
                    }
                }
            } catch (JSONException e) {
                Logger.exception(e);
                mappedLabels = new JSONObject();
            }
            modeLabels = labels;
            modeAdapter = new ArrayAdapter<>(getContext(),
                    R.layout.support_simple_spinner_dropdown_item, modeLabels);
            modeLabelMap = mappedLabels;
            modeSpinner.setAdapter(modeAdapter);
            modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Guards the "no selection" position that onModeSwitchChanged and refresh set.
                    if (i == -1) {
                        return;
                    }

                    // Takes the first map key whose label equals the chosen text ignoring case and
                    // stores it as the integer "mode". For example, labels {"2":"Auto"} with the
                    // choice "AUTO" store mode 2. A non-numeric key is logged and the search goes
                    // on.
                    String selectedItem = modeLabels.get(i);
                    Iterator<String> modeValues = modeLabelMap.keys();
                    while (modeValues.hasNext()) {
                        String modeValue = modeValues.next();
                        if (selectedItem.equalsIgnoreCase(modeLabelMap.optString(modeValue))) {
                            try {
                                fanSettings.put("mode", Integer.parseInt(modeValue));
                                break;
                            } catch (JSONException | NumberFormatException e) {
                                Logger.exception(e);
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    fanSettings.remove("mode");
                }
            });

            // Each bound stays 1 if config.fspd.data.values can't supply it; with both at 1, the
            // plus and minus buttons change nothing.
            int min = 1;
            int max = 1;
            try {
                JSONObject speedData = fanComponent.getJSONObject("config").getJSONObject("fspd")
                        .getJSONObject("data").getJSONObject("values");
                min = speedData.getInt("min");
                max = speedData.getInt("max");
            } catch (JSONException e) {
                Logger.exception(e);
            }

            int finalMin = min;
            speedMinusBtn.setOnClickListener((v) -> onSpeedMinusClicked(finalMin, v));
            int finalMax = max;
            speedPlusBtn.setOnClickListener((v) -> onSpeedPlusClicked(finalMax, v));
            speedSwitch.setOnCheckedChangeListener((b, i) -> onSpeedSwitchChanged(finalMin, b, i));
            powerSwitch.setOnToggledListener(this::onPowerToggled);
            // The switch is checked before its listener is attached, so construction does not run
            // onEnableToggled.
            enableSwitch.setChecked(true);
            enableSwitch.setOnCheckedChangeListener(this::onEnableToggled);
        }

        private void onModeSwitchChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // Unchecking the speed switch runs its listener, which hides the speed controls
                // and removes "fspd".
                speedSwitch.setChecked(false);
                modeSpinner.setVisibility(View.VISIBLE);
                modeSpinner.setSelection(0);
                fanSettings.remove("fspd");
            } else {
                // Clearing the selection before hiding leaves the spinner empty, and "mode" is
                // removed from the settings.
                modeSpinner.setSelection(-1);
                modeSpinner.setVisibility(View.GONE);
                fanSettings.remove("mode");
            }
        }

        /**
         * The speed comes from fanSettings, defaulting to 1, not from the text field. For example,
         * with min 1 a stored 3 becomes 2, and a stored 1 stays 1. A change also drops "mode".
         */
        private void onSpeedMinusClicked(int finalMin, View v) {
            int speed = fanSettings.optInt("fspd", 1);
            if (speed > finalMin) {
                speed -= 1;
                try {
                    speedInput.setText(String.valueOf(speed));
                    fanSettings.remove("mode");
                    fanSettings.put("fspd", speed);
                } catch (JSONException e) {
                    Logger.exception(e);
                }
            }
        }

        /**
         * The mirror of the minus button: with max 5, a stored 4 becomes 5 and 5 stays.
         */
        private void onSpeedPlusClicked(int finalMax, View v) {
            int speed = fanSettings.optInt("fspd", 1);
            if (speed < finalMax) {
                speed += 1;
                try {
                    speedInput.setText(String.valueOf(speed));
                    fanSettings.remove("mode");
                    fanSettings.put("fspd", speed);
                } catch (JSONException e) {
                    Logger.exception(e);
                }
            }
        }

        /**
         * When turned on, the mode switch is turned off and the stored speed is shown; a missing
         * speed is seeded with the minimum. When turned off, the speed controls are hidden and
         * "fspd" is removed.
         */
        private void onSpeedSwitchChanged(int finalMin, CompoundButton b, boolean i) {
            if (i) {
                modeSwitch.setChecked(false);
                speedSettingsLayout.setVisibility(View.VISIBLE);
                int speed;
                try {
                    if (fanSettings.has("fspd")) {
                        speed = fanSettings.getInt("fspd");
                    } else {
                        speed = finalMin;
                        fanSettings.put("fspd", finalMin);
                    }
                } catch (JSONException e) {
                    speed = finalMin;
                }
                speedInput.setText(String.valueOf(speed));
                fanSettings.remove("mode");
            } else {
                speedSettingsLayout.setVisibility(View.GONE);
                fanSettings.remove("fspd");
            }
        }

        /**
         * Turning off first unchecks speed and mode, whose listeners strip their keys from the old
         * object. fanSettings is then replaced with just {"pow":0}, so an off fan saves no mode or
         * speed.
         */
        private void onPowerToggled(ToggleEvent e, boolean b) {
            try {
                if (b) {
                    runLayout.setVisibility(View.VISIBLE);
                    fanSettings.put("pow", 1);
                } else {
                    speedSwitch.setChecked(false);
                    modeSwitch.setChecked(false);
                    runLayout.setVisibility(View.GONE);
                    fanSettings = new JSONObject();
                    fanSettings.put("pow", 0);
                }
            } catch (JSONException error) {
                Logger.exception(error);
            }
        }

        /**
         * Enabling a fan with no settings seeds {"pow":0}. Disabling sets fanSettings to null, so
         * buildSettings leaves the fan out.
         */
        private void onEnableToggled(CompoundButton compoundButton, boolean v) {
            if (v) {
                if (fanSettings == null) {
                    fanSettings = new JSONObject();
                    try {
                        fanSettings.put("pow", 0);
                    } catch (JSONException e) {
                        Logger.exception(e);
                    }
                }
                powerLayout.setVisibility(View.VISIBLE);
            } else {
                powerSwitch.setOn(false);
                powerLayout.setVisibility(View.GONE);
                runLayout.setVisibility(View.GONE);
                fanSettings = null;
            }
        }

        /**
         * Syncs the controls from fanSettings. Checking a switch here runs its listener, which
         * edits fanSettings: for example, checking the mode switch removes "fspd" before the speed
         * check below.
         */
        void refresh() {
            if (fanSettings == null) {
                enableSwitch.setChecked(false);
                return;
            } else {
                enableSwitch.setChecked(true);
            }

            if (fanSettings.optInt("pow", 0) == 0) {
                powerSwitch.setOn(false);
                runLayout.setVisibility(View.GONE);
            } else {
                powerSwitch.setOn(true);
                runLayout.setVisibility(View.VISIBLE);
                if (fanSettings.has("mode")) {
                    modeSwitch.setChecked(true);

                    // An unknown mode leaves the spinner empty; indexOf also gives -1 when the
                    // label is not among the entries.
                    int modeValue = fanSettings.optInt("mode", 0);
                    String modeLabel = modeLabelMap.optString(String.valueOf(modeValue));
                    if (modeLabel.isEmpty()) {
                        modeSpinner.setSelection(-1);
                    } else {
                        // The spinner entries are upper-cased, so the stored label is matched in
                        // upper case.
                        modeSpinner.setSelection(modeLabels.indexOf(modeLabel.toUpperCase()));
                    }

                } else {
                    modeSwitch.setChecked(false);
                }
                if (fanSettings.has("fspd")) {
                    speedSwitch.setChecked(true);
                } else {
                    speedSwitch.setChecked(false);
                }
            }
        }
    }

    /**
     * Applies the fan's enable and power scheme to the light, whose only setting is "pow".
     */
    private class LightWidget {
        SwitchCompat enableSwitch;
        private RelativeLayout powerLayout;
        GalvozaSwitch powerSwitch;

        LightWidget(View root, String widgetName) {
            TextView widgetNameTv = root.findViewById(R.id.dialog_fan_routine_light_widget_name_tv);
            widgetNameTv.setText(widgetName);

            enableSwitch = root.findViewById(R.id.dialog_fan_routine_light_enable_switch);
            powerLayout = root.findViewById(R.id.dialog_fan_routine_light_power_rl);
            powerSwitch = root.findViewById(R.id.dialog_fan_routine_light_power_switch);
            powerSwitch.setOnToggledListener(this::onPowerToggled);
            enableSwitch.setChecked(true);
            enableSwitch.setOnCheckedChangeListener(this::onEnableToggled);
        }

        /**
         * Turning off replaces lightSettings with just {"pow":0}; turning on sets "pow" in the
         * existing object.
         */
        private void onPowerToggled(ToggleEvent e, boolean b) {
            try {
                if (b) {
                    lightSettings.put("pow", 1);
                } else {
                    lightSettings = new JSONObject();
                    lightSettings.put("pow", 0);
                }
            } catch (JSONException error) {
                Logger.exception(error);
            }
        }

        /**
         * Enabling an absent light seeds {"pow":0}; disabling sets lightSettings to null, so
         * buildSettings leaves it out.
         */
        private void onEnableToggled(CompoundButton compoundButton, boolean v) {
            if (v) {
                if (lightSettings == null) {
                    lightSettings = new JSONObject();
                    try {
                        lightSettings.put("pow", 0);
                    } catch (JSONException e) {
                        Logger.exception(e);
                    }
                }
                powerLayout.setVisibility(View.VISIBLE);
            } else {
                powerSwitch.setOn(false);
                powerLayout.setVisibility(View.GONE);
                lightSettings = null;
            }
        }

        /**
         * A null lightSettings leaves the light disabled; otherwise the power switch follows
         * "pow", with a missing key read as off.
         */
        void refresh() {
            if (lightSettings == null) {
                enableSwitch.setChecked(false);
                return;
            } else {
                enableSwitch.setChecked(true);
            }

            if (lightSettings.optInt("pow", 0) == 0) {
                powerSwitch.setOn(false);
            } else {
                powerSwitch.setOn(true);
            }
        }
    }
}
