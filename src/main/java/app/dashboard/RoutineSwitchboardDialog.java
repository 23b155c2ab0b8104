/*
 * Lets the user edit one device's saved routine action: which switches are powered, fan power,
 * speed and mode, curtain open or close, and dimmer power and level. onCreate inflates the layout
 * and scans the device config's "components" array into fanComponent, curtainComponent,
 * dimmerComponents and the tab labels. It then calls setUpViews, which prefills each section from
 * savedState, wires the listeners, and shows one section per tab. On save, a new state JSON is
 * built from the switch adapter plus each enabled section, and the master "pow" key is set. That
 * state replaces the entry at index in the shared states list and is passed to the activity's
 * routine for this device.
 */
package app.dashboard;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.model.DimmerConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

public class RoutineSwitchboardDialog extends Dialog {
    /**
     * Supplies the component config, user-set names, the bridge flag that chooses the key layout,
     * and the udid used when saving.
     */
    private final Device device;
    /**
     * The action previously saved for this device. It is only read, to prefill the sections, and
     * is handed to the switch adapter.
     */
    private final JSONObject savedState;
    /**
     * Owner of the routine being edited; saving writes the new state into its routine with
     * setAction.
     */
    private final CreateOrEditRoutineActivity routineActivity;
    /**
     * List shared with the caller; saving replaces the entry at index in place.
     */
    private final List<JSONObject> states;
    private final int index;
    /**
     * Told through onAllComponentsOff when a save leaves every component of a master-powered
     * device off.
     */
    private final RoutineDeviceActionAdapter changeListener;
    /**
     * Set in onCreate to the last component of that type in the config, or left null when there is
     * none, which skips that section in setUpViews.
     */
    private JSONObject fanComponent, curtainComponent;
    /**
     * One entry per dimmer component, in config order. All of them share a single tab.
     */
    private final List<DimmerConfig> dimmerComponents;
    /**
     * Tab labels: "switches" first, then fan, curtain and dimmer types as found. Its size sets the
     * tab grid's column count.
     */
    private final List<String> componentTypes;

    /**
     * Only stores references here. The component fields and lists are filled by onCreate, so
     * setUpViews must not run before that scan.
     */
    public RoutineSwitchboardDialog(CreateOrEditRoutineActivity context, Device device, JSONObject savedState, int index, List<JSONObject> states, RoutineDeviceActionAdapter listener) {
        super(context);
        this.routineActivity = context;
        this.device = device;
        this.savedState = savedState;
        this.index = index;
        this.states = states;
        this.changeListener = listener;
        this.dimmerComponents = new ArrayList<>();
        this.componentTypes = new ArrayList<>();
    }

    /*
      Called when revise dialog is cancelled.
     */
    void onCancelClicked(View view) {
        // Closes without touching states or the routine, so any edits made in the dialog are
        // dropped.
        dismiss();
    }

    /*
      Increments the fan speed shown in the edit text, up to the maximum
     */
    private static void incrementValue(EditText editText, int maxValue, View v) {
        // Integer.parseInt throws NumberFormatException on non-numeric text; empty text is left
        // alone.
        if (editText.getText() == null || editText.getText().length() == 0) return;

        // Example with max 5: text "3" becomes "4", and text "5" stays "5".
        int currentVal = Integer.parseInt(editText.getText().toString());
        if (currentVal < maxValue) {
            editText.setText(String.valueOf(currentVal + 1));
        }
    }

    /*
      Decrements the fan speed shown in the edit text, down to the minimum
     */
    private static void decrementValue(EditText editText, int minValue, View v) {
        // Empty text is left unchanged. Non-numeric text makes the parseInt below throw
        // NumberFormatException.
        if (editText.getText() == null || editText.getText().length() == 0) return;

        int currentVal = Integer.parseInt(editText.getText().toString());
        // Example with min 1: text "2" becomes "1", and text "1" stays "1".
        if (currentVal > minValue) {
            editText.setText(String.valueOf(currentVal - 1));
        }
    }

    /**
     * Iterates over the given state to find out if all switches have been turned off
     * */
    public boolean isAllOff(JSONObject json, Device device) {
        // Starts true, so a state with no other keys counts as all off.
        boolean allOff = true;
        // The master power key is dropped so it cannot count as a component being on. This changes
        // the caller's object, and the save handler re-adds "pow" afterwards.
        json.remove("pow");
        Iterator<String> iterator = json.keys();
        // Stops at the first key found on. Example on a bridge: {"1.pow":0,"fan.pow":1} returns
        // false once "fan.pow" is read.
        while (iterator.hasNext()) {
            String check = iterator.next();
            try {
                // Bridge states store flat ints per key, such as "fan.pow": 1. Non-bridge states
                // store a nested object per key, such as "fan": {"pow": 1}. Flat "<key>.pow" ints,
                // as saved for dimmers, are read directly. Any other value that is not a JSONObject
                // throws for non-bridge devices, and that key is skipped after logging.
                int powValue = device.isBridge() || check.endsWith(".pow") ? json.optInt(check, 0) : json.getJSONObject(check).optInt("pow", 0);
                // Only the value 1 counts as on; 0, other numbers and missing values all count as
                // off.
                if (powValue == 1) {
                    // at least one is on;
                    allOff = false;
                    break;
                }
            } catch (JSONException e) {
                // The key is logged and the scan moves on to the next key.
                Logger.error(e);
            }
        }
        return allOff;
    }
    /**
     * Must run after setContentView and after onCreate has filled the component fields, since it
     * finds views by id and reads those fields. It prefills every section, registers the tab
     * switching, and registers the save and cancel handlers.
     */
    public void setUpViews(){
        // Tabs layout
        RecyclerView tabsRecyclerView = findViewById(R.id.dialog_switch_routine_tabs_rv);
        TextView switchboardNameText = findViewById(R.id.dialog_routine_switchboard_config_textView);
        Button saveChange = findViewById(R.id.dialog_routine_switchboard_config_saveChanges_button);
        Button cancelChange = findViewById(R.id.dialog_routine_switchboard_config_cancel_button);
        switchboardNameText.setText(device.getDisplayName());
        // One column per tab puts every tab in a single row. Example: switches, fan and dimmer
        // give three columns.
        tabsRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), componentTypes.size()));


        // Curtain layout
        RelativeLayout curtainLayout = findViewById(R.id.routine_curtain_controller_RL);
        SwitchCompat curtainSwitchCompat = findViewById(R.id.dialog_routine_curtain_switch);
        // Spinner for open or close
        AppCompatSpinner curtainSpinner = findViewById(R.id.dialog_curtain_spinner);

        // dimmer section
        LinearLayout dimmerLayout = findViewById(R.id.routine_switch_dimmer_component_ll);
        // Widgets keyed by dimmer key, so the save handler can read each one's include switch.
        Map<String, DimerWidget> dimmers = new HashMap<>();
        Map<String, Integer> dimMap = new HashMap<>(); // contains the "<key>.dim" keys and the dim value for each
        Map<String, Integer> powerMap = new HashMap<>(); // contains the "<key>.pow" keys and the corresponding power value

        RelativeLayout switchesLayout = findViewById(R.id.dialog_routine_switchboard_config_switches_layout);
        RecyclerView switchesRecyclerView = findViewById(R.id.dialog_routine_switchboard_config_switchRecycler);
        // Switches are laid out two per row.
        switchesRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        // fan section
        LinearLayout fanLayout = findViewById(R.id.dialog_routine_switchboard_config_fan_state_ll);
        RelativeLayout fanCustomisationLayout = findViewById(R.id.fan_on_off_RL);
        TextView switchName =  findViewById(R.id.fan_widget_name_tv);
        SwitchCompat fanOnOffSwitch = findViewById(R.id.dialog_routine_fan_switch); // Switch to turn on or off the fan
        GalvozaSwitch powerToggle = findViewById(R.id.fan_widget_power_toggle); // fan power toggle
        // State customisation layout for fan: speed values, fan mode, e.t.c
        RelativeLayout speedRLayout = findViewById(R.id.dialog_routine_switchboard_config_fan_speed_config_rlayout);
        // The speed and mode rows start hidden. They are shown only when the saved state or the
        // fan config below has speed or mode.
        speedRLayout.setVisibility(View.GONE);
        RelativeLayout modeRLayout =  findViewById(R.id.dialog_routine_switchboard_config_fan_mode_config_rlayout);
        modeRLayout.setVisibility(View.GONE);
        SwitchCompat modeSwitch = findViewById(R.id.dialog_routine_switchboard_config_mode_switch);
        EditText speedEditText = findViewById(R.id.dialog_routine_switchboard_config_mode_speed_editText);
        Button speedMinusButton = findViewById(R.id.dialog_routine_switchboard_config_mode_speed_minus_button);
        Button speedPlusButton = findViewById(R.id.dialog_routine_switchboard_config_mode_speed_plus_button);
        AppCompatSpinner modeSpinner =  findViewById(R.id.dialog_routine_switchboard_config_mode_spinner);
        LinearLayout state = findViewById(R.id.dialog_switch_routine_fan_component_RL);
        // The fan state area stays hidden until the fan is included and powered on.
        state.setVisibility(View.GONE);
        // Bridge devices use dotted top-level keys. Other devices use plain keys, nested under a
        // component object, so their fan power is "pow" inside the "fan" object.
        String fspd = device.bridge ? "fan.fspd" : "fspd";
        String modeKey = device.bridge ? "fan.mode" : "mode";
        // For non-bridge devices this is the key of the whole fan object, so has(powVal) tests
        // whether a fan object was saved at all.
        String powVal = device.isBridge() ? "fan.pow" : "fan";
        // An AtomicInteger lets the listener lambdas change a value captured from this method. It
        // starts at 1, so an included fan defaults to on.
        AtomicInteger powerValue = new AtomicInteger(); // current fan power state: ON or OFF
        powerValue.set(1);
        // Filled from the mode config below. It is copied to modeLabels before the save lambda
        // because this variable is reassigned.
        JSONObject labelsJson = null;
        final List<String> labels = new ArrayList<>(); // labels for the fan's modes for `mode` action
        // Curtain action key; bridge devices use the dotted form.
        String action = device.isBridge() ? "curtain.action" : "action";
        // A JSONException anywhere in the fan, curtain or dimmer setup stops the rest of this
        // block and is logged. The switch adapter, tabs and save handler below are still set up.
        try {
            if (fanComponent != null){
                // getString throws when the fan has no "label", which skips to the catch below.
                String label = fanComponent.getString("label");
                String friendlyName = fanComponent.optString("name");
                // The component's "name" is used as a key into the user config. A user-set name
                // found there is shown; otherwise the config label is shown.
                if(device.getUserConfigJson().has(friendlyName)){
                    friendlyName = device.getUserConfigJson().getString(friendlyName);
                }else {
                    friendlyName = label;
                }
                speedEditText.setClickable(false);
                switchName.setText(friendlyName); // setting textView text for fan
                // No saved fan power means the fan was not part of this action, so its include
                // switch starts off.
                if (!savedState.has(powVal)) {
                    fanOnOffSwitch.setChecked(false); // turning off the switch for turning on fan) by default if no configuration exists for it
                    fanCustomisationLayout.setVisibility(View.GONE);
                    state.setVisibility(View.GONE);
                }else {
                    fanOnOffSwitch.setChecked(true);
                    fanCustomisationLayout.setVisibility(View.VISIBLE); // show the rest of the fan styling layout
                    // Falls back to 1 when no power value was saved.
                    powerValue.set(device.isBridge() ? savedState.optInt(powVal, 1) : savedState.getJSONObject(powVal).optInt("pow", 1));
                    if (powerValue.get() == 1) {
                        state.setVisibility(View.VISIBLE);
                        powerToggle.setOn(true);
                    }else {
                        state.setVisibility(View.GONE);
                        powerToggle.setOn(false);
                    }
                }

                // switch buttons and listener
                fanOnOffSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    if (isChecked){
                        fanCustomisationLayout.setVisibility(View.VISIBLE);
                        if (powerValue.get() == 1){
                            // set visibility to the switch state(on or off)
                            state.setVisibility(View.VISIBLE);
                            powerToggle.setOn(true);

                        }else {
                            state.setVisibility(View.GONE);
                            powerToggle.setOn(false);
                        }
                    }else {
                        fanCustomisationLayout.setVisibility(View.GONE);
                        state.setVisibility(View.GONE);
                    }
                });

                // This toggle is the only place powerValue changes after prefill, and the save
                // handler reads it.
                powerToggle.setOnToggledListener((toggleEvent, isOn) -> {
                    if (isOn){
                        powerValue.set(1);
                        state.setVisibility(View.VISIBLE);
                    }else {
                        powerValue.set(0);
                        state.setVisibility(View.GONE);
                    }
                });

                // Saved speed and mode are prefilled only when the fan itself was saved.
                if(savedState.has(powVal)) {
                    if (device.isBridge()) {
                        if (savedState.has(modeKey)){
                            modeSwitch.setChecked(true);
                            modeRLayout.setVisibility(View.VISIBLE);
                            modeSpinner.setVisibility(View.VISIBLE);
                        }
                        if (savedState.has(fspd)){
                            // configure fan speeds
                            speedRLayout.setVisibility(View.VISIBLE);
                            speedEditText.setVisibility(View.VISIBLE);
                            speedMinusButton.setVisibility(View.VISIBLE);
                            speedPlusButton.setVisibility(View.VISIBLE);
                            // getInt throws when the saved speed is not numeric, ending setup
                            // through the outer catch.
                            speedEditText.setText(String.valueOf(savedState.getInt(fspd)));
                        }
                    } else {
                        // Speed and mode sit in the "fan" object, where the save writes them.
                        JSONObject json = savedState.has("fan") ? savedState.getJSONObject("fan") : new JSONObject();
                        if (json.has(fspd)) {
                            // configure fan speeds
                            speedRLayout.setVisibility(View.VISIBLE);
                            speedEditText.setVisibility(View.VISIBLE);
                            speedMinusButton.setVisibility(View.VISIBLE);
                            speedPlusButton.setVisibility(View.VISIBLE);
                            speedEditText.setText(String.valueOf(json.getInt(fspd)));
                        }
                        if (json.has(modeKey)){
                            modeSwitch.setChecked(true);
                            modeRLayout.setVisibility(View.VISIBLE);
                            modeSpinner.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // configure values for speed and mode
                JSONObject values = fanComponent.getJSONObject("config");
                Iterator<String> keys = values.keys();
                while (keys.hasNext()){
                    String key = keys.next();
                    /*
                     * handling speed
                     * */
                    if (key.equalsIgnoreCase("fspd")){
                        speedRLayout.setVisibility(View.VISIBLE);
                        // default starting speed values
                        final int max, min;
                        // Expects the layout config.fspd.data.values with integer "min" and "max".
                        // A missing part throws and ends setup through the outer catch.
                        JSONObject data = values.getJSONObject("fspd").getJSONObject("data");
                        JSONObject valuesJson = data.getJSONObject("values");
                        max = valuesJson.getInt("max");
                        min = valuesJson.getInt("min");
                        speedEditText.setVisibility(View.VISIBLE);
                        speedMinusButton.setVisibility(View.VISIBLE);
                        speedPlusButton.setVisibility(View.VISIBLE);
                        // Unsaved speed falls back to min. Example with min 1 and max 5 and
                        // nothing saved: the field shows "1".
                        if (device.isBridge()) speedEditText.setText(String.valueOf(savedState.optInt(fspd, min)));
                        else {
                            // Non-bridge speed is read from the "fan" sub-object, as in the earlier
                            // block.
                            JSONObject subState = savedState.optJSONObject("fan");
                            if (subState != null && subState.has(fspd)){
                                try {
                                    speedEditText.setText(String.valueOf(subState.getInt(fspd)));
                                } catch (JSONException e) {
                                    Logger.error(e);
                                    speedEditText.setText(String.valueOf(min));
                                }
                            }else {
                                speedEditText.setText(String.valueOf(min));
                            }
                        }
                        // The buttons keep the value within [min, max] by using the bounds read
                        // from the config.
                        speedPlusButton.setOnClickListener(v -> incrementValue(speedEditText, max, v));
                        speedMinusButton.setOnClickListener(v -> decrementValue(speedEditText, min, v));
                    }

                    /*
                     * handling modes
                     * */
                    if (key.equalsIgnoreCase("mode")) {
                        modeRLayout.setVisibility(View.VISIBLE);
                         try {
                             // Expects data.labels mapping mode values to names, and data.values
                             // listing the modes in display order.
                             JSONObject data = values.getJSONObject("mode").getJSONObject("data");
                             labelsJson = data.getJSONObject("labels");
                             JSONArray valuesKeys = data.getJSONArray("values");
                             for (int i = 0; i < valuesKeys.length(); i++){
                                 String fanMode = valuesKeys.getString(i);
                                 // Values with no label are skipped. Example: values ["0","1"]
                                 // with labels {"0":"auto","1":"sleep"} give ["AUTO","SLEEP"].
                                 if (labelsJson.has(fanMode)) {
                                     String modeAll = labelsJson.getString(fanMode).toUpperCase();
                                     labels.add(modeAll); // add label of each fan mode
                                 }
                             }

                             // Spinner positions equal indexes into labels; the save handler uses
                             // this to map the selection back.
                             ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getContext(), R.layout.support_simple_spinner_dropdown_item, labels);
                             modeSpinner.setAdapter(spinnerAdapter);
                             modeRLayout.setVisibility(View.VISIBLE);
                             modeSwitch.setVisibility(View.VISIBLE);

                             // The listener is set before the setChecked calls below, so those
                             // calls also show or hide the spinner.
                             modeSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
                                 if (b){
                                     modeSpinner.setVisibility(View.VISIBLE);
                                 }else {
                                     modeSpinner.setVisibility(View.GONE);
                                 }
                             });
                             if (device.isBridge()) {
                                 // The saved mode value is looked up as a key in labelsJson to
                                 // find the spinner position. Example: saved 1 with labels
                                 // {"1":"sleep"} finds "SLEEP" at index 1.
                                 String savedStateModeValue = savedState.optString(modeKey, "");
                                 if (savedStateModeValue.equals("")) {
                                     modeSwitch.setChecked(false);
                                     modeSpinner.setVisibility(View.GONE);
                                 }else {
                                     modeSwitch.setChecked(true);
                                     // getString throws when the saved mode has no label; the
                                     // catch below then hides the mode row.
                                     int idx = labels.indexOf(labelsJson.getString(savedStateModeValue).toUpperCase());
                                     if (idx != -1) modeSpinner.setSelection(idx);
                                 }
                             } else {
                                 // A missing "fan" object means no mode was saved.
                                 JSONObject subState = savedState.optJSONObject("fan");
                                 if (subState != null && subState.has(modeKey)) {
                                     modeSwitch.setChecked(true);
                                     int idx = labels.indexOf(labelsJson.getString(subState.getString(modeKey)).toUpperCase());
                                     if (idx != -1) modeSpinner.setSelection(idx);
                                 }else {
                                     modeSwitch.setChecked(false);
                                     modeSpinner.setVisibility(View.GONE);
                                 }
                             }
                         } catch (JSONException | NullPointerException e) {
                             Logger.warn(e);
                             modeRLayout.setVisibility(View.GONE);
                             // this means no configurations for mode
                         }
                    }
                }

            }

            //handling curtain setup
            JSONObject curtain = curtainComponent;
            if (curtain != null) {
                if (savedState.has(action)) {
                    curtainSwitchCompat.setChecked(true);
                    curtainSpinner.setVisibility(View.VISIBLE);
                }else {
                    curtainSwitchCompat.setChecked(false);
                    curtainSpinner.setVisibility(View.GONE);
                }
                // Position 0 is Open and 1 is Close. A saved action of 1 selects Open, and any
                // other value selects Close. Saving writes 1 for Open and 2 for Close.
                List<String> curtainLables = new ArrayList<>();
                curtainLables.add("Open"); // label for positive action
                curtainLables.add("Close");
                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getContext(), R.layout.support_simple_spinner_dropdown_item, curtainLables);
                curtainSpinner.setAdapter(spinnerAdapter);
                // A missing action defaults to 1, so Open is preselected.
                int value = savedState.optInt(action, 1);
                if (value == 1) {
                    curtainSpinner.setSelection(0);
                }else {
                    curtainSpinner.setSelection(1);
                }
                curtainSwitchCompat.setOnCheckedChangeListener((compoundButton, b) -> {
                    if (b){
                        curtainSpinner.setVisibility(View.VISIBLE);
                    }else {
                        curtainSpinner.setVisibility(View.GONE);
                    }
                });
            }

            // Dimmer section
            if (!dimmerComponents.isEmpty()) {
                for(DimmerConfig component: dimmerComponents){
                    // Dimmer values are flat "<key>.pow" and "<key>.dim" entries in the state, for
                    // bridge and non-bridge devices alike.
                    String powKey = component.getKey()+".pow";
                    String dimKey = component.getKey()+".dim";
                    // Missing power or level defaults to 1. These maps then hold the current
                    // values that the widget callbacks update.
                    int currentPowerValue = savedState.optInt(powKey, 1);
                    int dimVal = savedState.optInt(dimKey,1);
                    powerMap.put(powKey, currentPowerValue);
                    dimMap.put(dimKey, dimVal);
                    RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    DimerWidget widget = new DimerWidget(getContext(), component, device.getUserConfigJson());
                    dimmerLayout.addView(widget, relativeParams);
                    // The include switch is checked only when power was saved; the power value
                    // sets the widget's on or off state.
                    widget.setSwitchState(savedState.has(powKey), currentPowerValue);
                    // The three callbacks keep dimMap and powerMap current and keep the widget
                    // display in step. The save handler reads those maps.
                    widget.setListeners(
                            (dimVal2, component1) -> dimMap.put(component1.getKey()+".dim", dimVal2), // dimmer level listener
                            (isOn, component2) -> { // switch togle listener
                                powerMap.put(component2.getKey()+".pow", isOn ? 1 : 0);
                                widget.setPowerState(isOn ? 1 : 0);
                            },
                            (isOn, component3) -> { // change listener for compound button
                                widget.setSwitchState(isOn, powerMap.get(component3.getKey()+".pow"));
                            }
                    );
                    dimmers.put(widget.getFeatureConfigDimmer().getKey(), widget);
                }
                // going over saved state to display the sliders in states for which they have been configured
                for (DimmerConfig component: dimmerComponents){
                    DimerWidget widget = dimmers.get(component.getKey());
                    String dimKey = component.getKey()+".dim";
                    if (savedState.has(dimKey)){
                        widget.setVisibility(View.VISIBLE);
                        widget.setDimerProgress(savedState.optInt(dimKey, 1));
                    }
                }
            }

        }catch (JSONException e) {
            // Logged only; setup continues with the switches and tabs below.
            Logger.error(e);
        }

        // Final section: Saving configuration for all section
        // switch adapter handles the switch components
        JSONObject config = device.getConfig();
        // The switch adapter gets the full components array, the saved state and the device. Its
        // getPowerStates result is the base of the state built on save.
        JSONArray components = config.optJSONArray("components");
         // holds configuration specified by user
        SwitchPowerAdapter sAdapter = new SwitchPowerAdapter(getContext(), components, savedState, device);
        switchesRecyclerView.setAdapter(sAdapter);
         // Lending priority layout to see the switches layout first
        switchesLayout.setVisibility(View.VISIBLE);
        fanLayout.setVisibility(View.GONE);
        curtainLayout.setVisibility(View.GONE);
        dimmerLayout.setVisibility(View.GONE);
        // The tab label is lowercased before matching. A label that matches no case leaves the
        // visible section unchanged.
        tabsRecyclerView.setAdapter(new RoutineTabAdapter(getContext(), componentTypes,
                t -> {
                    switch (t.toLowerCase()){
                        case "switches":
                            switchesLayout.setVisibility(View.VISIBLE);
                            fanLayout.setVisibility(View.GONE);
                            curtainLayout.setVisibility(View.GONE);
                            dimmerLayout.setVisibility(View.GONE);
                            break;
                        case "fan":
                            switchesLayout.setVisibility(View.GONE);
                            fanLayout.setVisibility(View.VISIBLE);
                            curtainLayout.setVisibility(View.GONE);
                            dimmerLayout.setVisibility(View.GONE);
                            break;
                        case "curtain":
                            switchesLayout.setVisibility(View.GONE);
                            fanLayout.setVisibility(View.GONE);
                            curtainLayout.setVisibility(View.VISIBLE);
                            dimmerLayout.setVisibility(View.GONE);
                            break;
                        case "dimmer":
                            switchesLayout.setVisibility(View.GONE);
                            fanLayout.setVisibility(View.GONE);
                            curtainLayout.setVisibility(View.GONE);
                            dimmerLayout.setVisibility(View.VISIBLE);
                            break;
                    }
                }));
        // Copy of labelsJson for the save lambda, which needs a variable that is not reassigned.
        JSONObject modeLabels = labelsJson;
        saveChange.setOnClickListener(view -> {
            // Each other section adds its keys to this state only when its include switch is
            // checked, so an excluded section leaves no keys here.
            JSONObject newState = sAdapter.getPowerStates();
            try {
                if (fanComponent != null && fanOnOffSwitch.isChecked()) {
                    JSONObject fanJson = new JSONObject();
                    // Bridge power is saved under "fan.pow". Non-bridge power, speed and mode go
                    // in the separate "fan" object, apart from the device's own "pow"; speed and
                    // mode are added below only when power is 1.
                    if (device.bridge) newState.put(powVal, powerValue.get());
                    else newState.put(powVal, fanJson.put("pow", powerValue.get()));
                    if (powerValue.get() == 1) {
                        if (modeSwitch.isChecked()) {
                            // The selected label is mapped back by finding the labels key whose
                            // text matches it, ignoring case, and parsing that key as an int.
                            // Example: "SLEEP" with {"1":"sleep"} saves 1. The value stays 0 if no
                            // label matches.
                            String selectedValue = labels.get(modeSpinner.getSelectedItemPosition());
                            int val = 0;
                            Iterator < String > iterator = modeLabels.keys();
                            while(iterator.hasNext()){
                                String key = iterator.next();
                                if (modeLabels.getString(key).equalsIgnoreCase(selectedValue)){
                                    val = Integer.parseInt(key);
                                    break;
                                }
                            }
                            if (device.bridge) newState.put(modeKey, val);
                            else fanJson.put(modeKey, val);
                        }else {
                            // If mode exists for previous state, remove it
                            if (newState.has(modeKey)){
                                newState.remove(modeKey);
                            }
                        }
                        // Speed is saved only while the power toggle is on and the field is not
                        // empty.
                        if (powerToggle.isOn()) {
                            if (speedEditText.getText() != null && speedEditText.getText().length() > 0) {
                                // parseInt throws NumberFormatException on empty text, so empty
                                // text is skipped; that exception is not caught here.
                                if (device.bridge) newState.put(fspd, Integer.parseInt(speedEditText.getText().toString()));
                                else fanJson.put(fspd, Integer.parseInt(speedEditText.getText().toString()));
                            }
                        } else {
                            // If speed exists for previous state, remove it
                            if (newState.has(fspd)){
                                newState.remove(fspd);
                            }
                        }
                    }
                }

                // Updating current state for switches
                // handling dimmer
                for (String key : dimmers.keySet()){
                    DimerWidget widget = dimmers.get(key);
                    if (widget == null) continue;
                    String powerKey = widget.getFeatureConfigDimmer().getKey()+".pow";
                    String dimKey = widget.getFeatureConfigDimmer().getKey() + ".dim";
                    if (widget.getDimmerSwitch().isChecked()) {
                        newState.put(powerKey, powerMap.get(powerKey));
                        if (powerMap.get(powerKey) == 1) newState.put(dimKey, dimMap.get(dimKey));
                    }
                }

                //handling curtain curtain
                if (curtainSwitchCompat.isChecked()){
                    newState.put(action, curtainSpinner.getSelectedItemPosition() == 0 ? 1 : 2);
                }

            }catch (JSONException e){
                Logger.error(e);
            }

            // Updating currently changed state to pow for device
            if(device.hasMasterPower()) {
                if (device.getPowerValue(newState) == -1) {
                    newState.remove("pow");
                } else {
                    // isAllOff deletes "pow" from newState before scanning, which is why it is
                    // written again right after.
                    boolean ifAllOff = isAllOff(newState, device);
                    if (ifAllOff) {
                        try {
                            newState.put("pow", 0);
                            changeListener.onAllComponentsOff();
                        } catch (JSONException e) {
                            Logger.error(e);
                        }
                    } else {
                        try {
                            newState.put("pow", 1);
                        } catch (JSONException e) {
                            Logger.error(e);
                        }
                    }
                }
            }
            // updating list of states
            states.set(index, newState);
            try {
                // The routine gets the same object now held in states, keyed by the device's udid.
                routineActivity.getRoutine().setAction(device.getUdid(), states.get(index));

            } catch (JSONException e) {
                Logger.error(e);
            }
            dismiss();
        });

        // Cancel only dismisses; states and the routine keep their previous values.
        cancelChange.setOnClickListener(this::onCancelClicked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_routine_switchboard_config_v2);
        if (getWindow() != null) {
            // A transparent window background removes the default dialog background, so only the
            // layout's own background shows.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        JSONArray componentsJsonArray = device.getConfig().optJSONArray("components");
        // With no components array, only the switches tab is created.
        if (componentsJsonArray == null) componentsJsonArray = new JSONArray();
        componentTypes.add("switches");
        for (int i = 0; i < componentsJsonArray.length(); i++) {
            try {
                JSONObject component = componentsJsonArray.getJSONObject(i);
                String type = component.getString("type");
                // Types are matched ignoring case. The tab keeps the config's spelling, and the
                // tab callback lowercases it before comparing.
                if (type.equalsIgnoreCase("fan")) {
                    fanComponent = component;
                    componentTypes.add(type);
                }else if(type.equalsIgnoreCase("curtain")){
                    curtainComponent = component;
                    componentTypes.add(type);
                }else if(type.equalsIgnoreCase("dimmer")){
                    // adding it to dimmer
                    DimmerConfig current = new DimmerConfig(component.getString("name"), component);
                    this.dimmerComponents.add(current);
                    // Several dimmers still add only one dimmer tab, since every dimmer widget
                    // goes into the same layout.
                    if (!componentTypes.contains(type)) componentTypes.add(type);
                }
            } catch (JSONException e) {
                // A malformed component is logged and skipped; the remaining components are still
                // scanned.
                Logger.error(e);
            }
        }
        // Called only after the scan, once the fields and componentTypes are complete.
        setUpViews();
    }
}
