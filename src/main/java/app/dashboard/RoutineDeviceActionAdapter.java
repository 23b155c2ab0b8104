/*
 * Backs the device-action list of the routine editor: each row shows a device's name, an on/off
 * pill, and settings and remove icons, and each edit is written both to this adapter's lists and
 * to the activity's routine through setAction or removeAction. Two parallel lists hold device ids
 * and their action JSON at matching indexes, and the click lambdas bound to a row capture that
 * index. Tapping settings routes by device type code to a dialog builder that reads the device's
 * feature config, prefills controls from the current action and wires a save handler, which
 * replaces the list entry and dismisses.
 */
package app.dashboard;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.device.AppStore;
import app.model.FanSpeedCapability;
import app.model.FanSpeedFeatureConfig;
import app.model.FeatureConfig;
import app.model.LevelSetting;
import app.model.ModeSetting;
import app.model.ToggleFeatureConfig;

import com.divyanshu.colorseekbar.ColorSeekBar;
import com.galvoza.db.dbModels.Device;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.user.ui.CreateOrEditRoutineActivity;
import com.joanzapata.iconify.widget.IconButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

/**
 * Also acts as the RoutineSaveCallback given to RoutineSwitchboardDialog and FanRoutineDialog, so
 * those dialogs, which write into the same actions list, can ask this adapter to redraw its rows.
 */
public class RoutineDeviceActionAdapter extends RecyclerView.Adapter<RoutineDeviceActionAdapter.ViewHolder> implements RoutineSaveCallback {
    /**
     * Parallel to actions: entry i is the device id whose action JSON is actions.get(i). Both
     * lists are always added to, removed from and cleared together, because binding, toggling and
     * saving all look up one by the index of the other.
     */
    private final List<String> deviceIds = new ArrayList<>();
    /**
     * Action JSON per row, such as {"pow":0} or {"pow":1,"i":40}. getItemCount reads the size of
     * this list, and the save handlers replace entries here after building a new object.
     */
    private final List<JSONObject> actions = new ArrayList<>();
    /**
     * Used for resources and dialog contexts, for AppStore device lookups, and as the owner of the
     * routine that every add, change or removal of an action is written to.
     */
    private final CreateOrEditRoutineActivity activity;

    /**
     * Keeps only map entries whose key AppStore can resolve to a Device, so a routine that names a
     * device no longer known to the app gets no row. The order of rows follows the map's iteration
     * order.
     */
    RoutineDeviceActionAdapter(Map<String, JSONObject> devices, CreateOrEditRoutineActivity activity) {
        this.activity = activity;
        for(Map.Entry<String, JSONObject> entry : devices.entrySet()){
            Device d = AppStore.getThingById(activity, entry.getKey());
            if(d != null){
                deviceIds.add(entry.getKey());
                actions.add(entry.getValue());
            }
        }
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because the RecyclerView attaches each row view itself
        // when it lays out the holder.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_routine_device_action, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int index) {
        // The device is fetched again on each bind rather than cached. If AppStore no longer has
        // it, the method returns before setting text or listeners, so the holder keeps whatever it
        // last showed.
        String deviceId = deviceIds.get(index);
        JSONObject action = actions.get(index);
        Device device = AppStore.getThingById(activity, deviceId);

        if (device == null)
            return;

        holder.deviceName.setText(device.getDisplayName());

        // A missing "pow" key counts as on, so an action that only carries settings (for example
        // {"i":40}) is drawn with the green ON pill.
        if(action.optInt("pow", 1) == 1){
            holder.onOffView.setBackground(activity.getResources().getDrawable(R.drawable.tab_background_selected_green));
            holder.onOffText.setText(R.string.dialog_switch_board_on_tv);

            // The settings icon needs both a type that supportsSettings accepts and a config
            // version other than "0"; off rows never show it, since an off action has no settings
            // to edit.
            if(supportsSettings(device.getType(), device.getConfig()) && !device.getConfigVersion().equalsIgnoreCase("0")) {
                holder.settingsImage.setVisibility(View.VISIBLE);
            }else {
                holder.settingsImage.setVisibility(View.GONE);
            }
        }else{
            holder.onOffView.setBackground(activity.getResources().getDrawable(R.drawable.rounded_corners));
            holder.onOffText.setText(R.string.user_room_adpter_off_tv);
            holder.settingsImage.setVisibility(View.GONE);
        }

        // These lambdas capture the bind-time index. That stays correct because removeDevice calls
        // notifyDataSetChanged, which rebinds every row and so recaptures shifted positions.
        holder.onOffView.setOnClickListener(view -> toggleDevice(device, holder, index, view));

        holder.removeImage.setOnClickListener(view -> onRemoveClicked(index, view));

        // Runs after the pow branch above, so a device with no config has its icon hidden even
        // when that branch made it visible.
        if(device.getConfig() == null)
            holder.settingsImage.setVisibility(View.GONE);
        holder.settingsImage.setOnClickListener(view -> onSettingsClicked(index, view));
    }

    /**
     * Flips a row between on and off in place, updating the action, the routine and the row's
     * views without a rebind. Devices that report not controllable ignore the tap.
     */
    private void toggleDevice(Device device, ViewHolder holder, int index, View v){
        if(device.isControllable()) {
            // The current state is read from the label text, so this relies on the on-string
            // resource rendering exactly as "ON"; any other text is treated as off and the tap
            // turns the device on.
            if (holder.onOffText.getText().toString().equals("ON")) {
                // turnOff replaces the whole action with {"pow":0}, so any brightness, speed or
                // mode saved earlier for this device is dropped rather than kept.
                turnOff(index);
                holder.onOffView.setBackground(activity.getResources().getDrawable(R.drawable.rounded_corners));
                holder.onOffText.setText(R.string.user_room_adpter_off_tv);
                holder.settingsImage.setVisibility(View.GONE);
            } else {
                // turnOn likewise writes a bare {"pow":1}; settings must be chosen again through
                // the dialog after switching back on.
                turnOn(index);
                holder.onOffView.setBackground(activity.getResources().getDrawable(R.drawable.tab_background_selected_green));
                holder.onOffText.setText(R.string.dialog_switch_board_on_tv);

                // Same visibility rule as onBindViewHolder, repeated here because this path
                // updates the views directly without rebinding.
                if (supportsSettings(device.getType(), device.getConfig()) && !device.getConfigVersion().equalsIgnoreCase("0")) {
                    holder.settingsImage.setVisibility(View.VISIBLE);
                } else {
                    holder.settingsImage.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The clicked view is passed only to match the listener shape; removal works from the captured
     * index alone.
     */
    private void onRemoveClicked(int index, View v){
        removeDevice(index);
    }

    private void onSettingsClicked(int index, View v){
        showConfigDialog(index);
    }

    /**
     * Removes the action from the routine first and only then from the two lists. If the routine
     * throws, the method returns early, so the lists and the routine stay in step with the row
     * still shown.
     */
    private void removeDevice(int index) {
        String deviceId = deviceIds.get(index);
        try {
            activity.getRoutine().removeAction(deviceId);
        } catch (JSONException e) {
            Logger.error(e);
            return;
        }

        // Both lists are trimmed at the same index to keep them parallel; removing from only one
        // would pair later device ids with the wrong actions.
        deviceIds.remove(index);
        actions.remove(index);
        // A full refresh rather than notifyItemRemoved, which also rebinds every later row so its
        // click lambdas capture the new, shifted index.
        notifyDataSetChanged();
    }

    // Device type codes that have a settings dialog
    private boolean supportsSettings(int type, JSONObject config){
        // For the listed codes the answer comes from the code alone; codes 16 and 10 need a look
        // at the config, and every other code returns false.
        if(type == 1 || type == 2 || type == 4 || type == 5 || type == 12
                || type == 8 || type == 9 || type == 19 || type == 20 || type == 21
                || type == 101)
            return true;
        else if(type == 16 || type == 10){
            // For codes 16 and 10, a settings dialog is offered when the config has a "components"
            // array with at least two entries or when a top-level value is an object whose "type"
            // is "dimmer" (case-insensitive).
            try {
                JSONArray components = config.optJSONArray("components");
                if (components != null && components.length() > 1) {
                    return true;
                }

                // Keys are visited in the config's own order; the first key whose value is not a
                // JSON object makes getJSONObject throw, which ends the check with false even if a
                // later key is a dimmer.
                for (Iterator<String> it = config.keys(); it.hasNext();) {
                    String key = it.next();
                    JSONObject component = config.getJSONObject(key);
                    if (component.optString("type", "").equalsIgnoreCase("dimmer")) {
                        return true;
                    }
                }
            }catch (JSONException e){
                return false;
            }
        }

        return false;
    }

    /**
     * Builds a fresh {"pow":0}. The list entry is replaced only after setAction succeeds, so a
     * JSONException leaves both the list and the routine with the old action.
     */
    private void turnOff(int index) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pow", 0);
        } catch (JSONException e) {
            Logger.error(e);
        }

        try {
            activity.getRoutine().setAction(deviceIds.get(index), jsonObject);
            actions.set(index, jsonObject);
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    /**
     * Mirror of turnOff with {"pow":1}; the same order, routine first and list second, keeps them
     * consistent on failure.
     */
    private void turnOn(int index) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pow", 1);
        } catch (JSONException e) {
            Logger.error(e);
        }

        try {
            activity.getRoutine().setAction(deviceIds.get(index), jsonObject);
            actions.set(index, jsonObject);
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    /**
     * Rebuilds both lists from scratch with the same AppStore filter as the constructor, then
     * redraws every row. Passing an empty map leaves the adapter with no rows.
     */
    public void setDevices(Map<String, JSONObject> devices){
        actions.clear();
        deviceIds.clear();

        for(Map.Entry<String, JSONObject> entry : devices.entrySet()){
            Device d = AppStore.getThingById(activity, entry.getKey());
            if(d != null){
                deviceIds.add(entry.getKey());
                actions.add(entry.getValue());
            }
        }

        notifyDataSetChanged();
    }

    /** A dialog saved a device with all its components off: its row shows off. */
    @Override
    public void onAllComponentsOff() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Row count comes from actions; it always equals deviceIds.size() because the two lists
        // are only changed together.
        return actions.size();
    }

    /**
     * Caches the row's subviews once per inflated view so each bind does no lookups; the fields
     * are reassigned nowhere else.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        View onOffView;
        TextView onOffText;
        TextView deviceName;
        ImageView settingsImage;
        ImageView removeImage;

        ViewHolder(View v) {
            super(v);
            onOffView = v.findViewById(R.id.fragment_routine_device_action_on_off_view);
            onOffText = v.findViewById(R.id.fragment_routine_device_action_on_off_text);
            deviceName = v.findViewById(R.id.fragment_routine_device_action_device_name);
            settingsImage = v.findViewById(R.id.fragment_routine_device_action_settings_imageView);
            removeImage = v.findViewById(R.id.device_action_remove_imageView);
        }
    }

    /**
     * Builds the per-type settings dialog for the row at index, then sizes and shows it. Type
     * codes not handled below leave dialog null and nothing is shown.
     */
    private void showConfigDialog(int index) {
        Device device = AppStore.getThingById(activity, deviceIds.get(index));
        JSONObject actionConfig = actions.get(index);
        Dialog dialog = null;

        // Dispatch by the device's type code; the pass-through cases share a branch so several
        // codes reach the same builder.
        switch (device.getType()){
            case 4:
                dialog = createAcDialog(device, actionConfig, index);
                break;
            case 10:
            case 12:
            case 16: {
                // Scans channels in config order for the first whose "type" is "dimmer". A channel
                // whose value is not an object throws JSONException, which is swallowed so the
                // scan moves on to the next key.
                Iterator<String> keys = device.getConfig().keys();
                while (keys.hasNext()){
                    String channel = keys.next();
                    try {
                        if (device.getConfig().getJSONObject(channel).optString("type", "").equalsIgnoreCase("dimmer")) {
                            dialog = createDimmerDialog(device, actionConfig, index);
                            // This break leaves only the while loop, not the switch, so the check
                            // below still runs and sees the dimmer dialog already built.
                            break;
                        }
                    }catch (JSONException e){}
                }
                // No dimmer channel found: the switchboard dialog edits the shared actions list
                // itself and reports back through this adapter's RoutineSaveCallback methods.
                if(dialog == null){
                    dialog = new RoutineSwitchboardDialog(activity, device, actionConfig, index, actions, this);
                }
                break;
            }
            case 1:
            case 8:
            case 9:
            case 19:
                dialog = createLedDialog(device, actionConfig, index);
                break;
            case 2:
                dialog = createCoolerDialog(device, actionConfig, index);
                break;
            case 5:
                // A fan config with a "components" key goes to FanRoutineDialog, which, like the
                // switchboard dialog, receives the actions list and this adapter; other fans use
                // the single-speed builder below.
                if(device.getConfig().has("components")) {
                    dialog = new FanRoutineDialog(activity, device, actionConfig, index, actions, this);
                }else {
                    dialog = createFanDialog(device, actionConfig, index);
                }
                break;
            case 20:
                dialog = createCurtainDialog(device, actionConfig, index);
                break;
            case 21:
                dialog = createHeaterDialog(device, actionConfig, index);
                break;
            case 101:
                dialog = createMagicBoardDialog(device, actionConfig, index);
                break;
        }

        if(dialog == null){
            return;
        }

        // Width is set to fill the screen and content height after the builder called
        // setContentView, so the layout applies to the dialog's final window before show.
        Window window = dialog.getWindow();
        if(window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
        dialog.show();
    }

    /**
     * Edits a single open-percentage for the row. The slider has 11 steps (0..10) and each step is
     * ten percent, so the saved value moves in multiples of 10 once the slider is touched.
     */
    private Dialog createCurtainDialog(Device device, JSONObject config, int index) {
        final Dialog openCurtainDialog = new Dialog(activity);
        openCurtainDialog.setContentView(R.layout.dialog_routine_curtain_config);
        Window window = openCurtainDialog.getWindow();

        if(window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button cancel = openCurtainDialog.findViewById(R.id.dialog_routine_curtain_config_cancel_button);
        Button save = openCurtainDialog.findViewById(R.id.dialog_routine_curtain_config_saveChanges_button);

        SeekBar seekBar = openCurtainDialog.findViewById(R.id.fragment_curtain_controller_seekbar);
        seekBar.setMax(10);
        // Five steps, that is 50 percent, is the starting position when the action has no saved
        // "op".
        seekBar.setProgress(5);

        TextView positionTv = openCurtainDialog.findViewById(R.id.fragment_curtain_controller_progress_textView);

        if(config.has("op")){
            int position = config.optInt("op", 0);
            // Integer division drops the ones digit: a saved "op" of 45 puts the slider at 4 but
            // the label still reads "Open: 45%".
            seekBar.setProgress(position/10);
            String op = "Open: " + position + "%";
            positionTv.setText(op);
        }

        // One-element array so the listener and save lambda can share a mutable value. Without a
        // saved "op" it starts at 5 * 10 = 50; with "op" 45 it stays 45 until the slider moves.
        final int[] openPercentage = new int[]{config.optInt("op", seekBar.getProgress() * 10)};
        // The listener is attached after the initial setProgress, so prefilling the slider does
        // not overwrite openPercentage with the rounded value (40 instead of 45).
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Moving the slider stores a multiple of 10 between 0 and 100. If the user never
                // moves the slider, openPercentage keeps the saved or initially shown value.
                openPercentage[0] = i*10;
                String op = "Open: " + (i*10) + "%";
                positionTv.setText(op);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        save.setOnClickListener(view -> saveCurtainPosition(openPercentage, index, openCurtainDialog, view));
        cancel.setOnClickListener(view -> dismissCurtainDialog(openCurtainDialog, view));
        return openCurtainDialog;
    }

    /**
     * Writes an action holding only "op", with no "pow" key. onBindViewHolder reads a missing
     * "pow" as 1, so the row still shows ON.
     */
    private void saveCurtainPosition(final int[] openPercentage, int index, Dialog openCurtainDialog, View view) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("op", openPercentage[0]);
            actions.set(index, jsonObject);
            // The list entry is replaced before setAction, so if the routine throws the list
            // already holds the new object; the dialog is dismissed either way.
            activity.getRoutine().setAction(deviceIds.get(index), actions.get(index));
        } catch (JSONException e) {
            Logger.error(e);
        }

        openCurtainDialog.dismiss();
    }

    private static void dismissCurtainDialog(Dialog openCurtainDialog, View view) {
        openCurtainDialog.dismiss();
    }

    /**
     * Builds a heater dialog with an optional level stepper and an optional mode spinner, each
     * shown only when the device config declares the matching feature. The two switches uncheck
     * each other, so at most one of level or mode is on at a time.
     */
    private Dialog createHeaterDialog(Device device, JSONObject heaterConfig, int index) {
        final Dialog configHeaterDialog = new Dialog(activity);
        configHeaterDialog.setContentView(R.layout.dialog_routine_heater_config);
        final Window window = configHeaterDialog.getWindow();

        if(window != null)
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        TextView dialogHeading = configHeaterDialog.findViewById(R.id.dialog_device_config_heater_name);
        final RelativeLayout heaterSpeedLayout = configHeaterDialog.findViewById(R.id.dialog_device_config_heater_speed_layout);
        Switch heaterSpeedSwitch = configHeaterDialog.findViewById(R.id.dialog_device_config_heater_speed_switch);
        final EditText heaterSpeedEditText = configHeaterDialog.findViewById(R.id.dialog_device_config_fan_speed_editText);
        final Button heaterMinusSpeedButton = configHeaterDialog.findViewById(R.id.dialog_device_config_heater_speed_minus);
        final Button heaterPlusSpeedButton = configHeaterDialog.findViewById(R.id.dialog_device_config_heater_speed_plus);
        ModeSetting mode;
        LevelSetting level;
        RelativeLayout heaterModeLayout = configHeaterDialog.findViewById(R.id.dialog_device_config_heater_mode_linearLayout);
        final Switch heaterModeSwitch = configHeaterDialog.findViewById(R.id.dialog_show_device_config_heater_mode_switch);
        final Spinner heaterModeSpinner = configHeaterDialog.findViewById(R.id.dialog_show_device_config_heater_mode_spinner);
        IconButton heaterSaveChangesButton = configHeaterDialog.findViewById(R.id.dialog_device_config_heater_saveChanges_button);
        Button heaterCancelButton = configHeaterDialog.findViewById(R.id.dialog_device_config_heater_cancel_button);

        dialogHeading.setText(device.getDisplayName());

        // Finds the heater's feature keys by type rather than by fixed name; if several entries
        // share a type, the last one iterated wins. Entries whose value is not an object are
        // logged and skipped.
        JSONObject deviceConfig = device.getConfig();
        if(deviceConfig != null){
            String key;

            Iterator<String> keys = deviceConfig.keys();
            mode = null;
            level = null;
            while (keys.hasNext()){
                key = keys.next();
                try{
                    FeatureConfig baseFeatureConfig = new FeatureConfig(key, deviceConfig.getJSONObject(key));
                    if (baseFeatureConfig.getType().equalsIgnoreCase("mode")){
                        mode = new ModeSetting(key, deviceConfig.getJSONObject(key));
                    }else if (baseFeatureConfig.getType().equalsIgnoreCase("levels")){
                        level = new LevelSetting(key, deviceConfig.getJSONObject(key));
                    }
                } catch (JSONException e){
                    Logger.error(e);
                }
            }
        }else {
            level = null;
            mode = null;
        }

        // A heater config without a "levels" or "mode" feature, or with no config at all, leaves
        // the matching name empty, so that setting is not offered.
        String levelSettingName = level != null ? level.getName() : "";
        String modeKey = mode != null ? mode.getName() : "";
        // With no levels feature the range stays 0..0, and a range missing "min" or "max" keeps
        // whatever was read before the throw.
        int max = 0, min = 0;
        if (level != null) {
            try {
                JSONObject values = level.getRange();
                min = values.getInt("min");
                max = values.getInt("max");
            } catch (JSONException e) {
                Logger.error(e);
            }
        }
        final int finalMax = max;
        final int finalMin = min;

        // The level row is shown only for a device with a levels feature; its stepper controls are
        // then hidden or shown by the switch.
        heaterSpeedLayout.setVisibility(level != null ? View.VISIBLE : View.GONE);
        // Listener for heater level
        heaterSpeedSwitch.setOnCheckedChangeListener((compoundButton, b) -> setHeaterLevelVisibility(heaterSpeedEditText, heaterMinusSpeedButton, heaterPlusSpeedButton, heaterConfig, levelSettingName, finalMin, heaterModeSwitch, compoundButton, b));
        // The plus and minus buttons clamp to the device's declared range; for example with min 1
        // and max 5, plus at 5 does nothing.
        heaterPlusSpeedButton.setOnClickListener(view -> incrementHeaterLevel(heaterSpeedEditText, finalMax, view));
        heaterMinusSpeedButton.setOnClickListener(view -> decrementHeaterLevel(heaterSpeedEditText, finalMin, view));

        if(heaterConfig.has(levelSettingName)){
            heaterSpeedSwitch.setChecked(true);

            try {
                // Overwrites the text the switch listener just set, using getString so a saved
                // level of 3 reads "3".
                heaterSpeedEditText.setText(heaterConfig.getString(levelSettingName));
            } catch (JSONException e) {
                Logger.error(e);
                heaterSpeedEditText.setText(min);
            }
        }else{
            heaterSpeedSwitch.setChecked(false);
            heaterSpeedEditText.setVisibility(View.GONE);
            heaterMinusSpeedButton.setVisibility(View.GONE);
            heaterPlusSpeedButton.setVisibility(View.GONE);
        }

        // Spinner entries are the upper-cased labels of the mode's "values" list, in that list's
        // order; values with no matching label get no entry.
        List<String> modeValueName = new ArrayList<>();

        JSONObject modeValueNameJSONObject = null;
        if(deviceConfig != null && deviceConfig.has(modeKey)){
            try {
                // Reads data.labels (value to label) and data.values (allowed values). A missing
                // "data", "labels" or "values" throws and hides the whole mode row through the
                // catch below.
                JSONObject jsonObject = deviceConfig.getJSONObject(modeKey).getJSONObject("data");
                JSONObject modeLabelsJsonObject = jsonObject.getJSONObject("labels");
                modeValueNameJSONObject = modeLabelsJsonObject;
                JSONArray valuesJsonArray = jsonObject.getJSONArray("values");

                String modeValue;
                for (int i = 0; i < valuesJsonArray.length(); i++) {
                    modeValue = valuesJsonArray.getString(i);
                    if (modeLabelsJsonObject.has(modeValue)) {
                        modeValueName.add(modeLabelsJsonObject.getString(modeValue).toUpperCase());
                    }
                }
                ArrayAdapter<String> modeSpinnerAdapter = new ArrayAdapter<>(configHeaterDialog.getContext(), R.layout.support_simple_spinner_dropdown_item, modeValueName);
                heaterModeSpinner.setAdapter(modeSpinnerAdapter);
                heaterModeLayout.setVisibility(View.VISIBLE);
                heaterModeSwitch.setVisibility(View.VISIBLE);

                // Checking mode unchecks the level switch, whose listener then hides the stepper;
                // unchecking mode only hides the spinner.
                heaterModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if(b) {
                            heaterModeSpinner.setVisibility(View.VISIBLE);
                            heaterSpeedSwitch.setChecked(false);
                        }else {
                            heaterModeSpinner.setVisibility(View.GONE);
                        }
                    }
                });

                // Prefills the spinner from the saved mode value. For example labels
                // {"1":"Low","2":"High"} with saved mode 2 looks up "High", upper-cases it and
                // selects "HIGH"; an unmatched label leaves the default selection.
                if (heaterConfig.has(modeKey)) {
                    heaterModeSwitch.setChecked(true);
                    int position = modeValueName.indexOf(modeLabelsJsonObject.getString(heaterConfig.getString(modeKey)).toUpperCase());
                    if(position != -1)
                        heaterModeSpinner.setSelection(position);
                }else{
                    heaterModeSwitch.setChecked(false);
                    heaterModeSpinner.setVisibility(View.GONE);
                }
            } catch (JSONException | NullPointerException e) {
                Logger.warn(e);
                heaterModeLayout.setVisibility(View.GONE);
            }
        }else{
            heaterModeLayout.setVisibility(View.GONE);
        }

        final JSONObject finalModeValueNameJSONObject = modeValueNameJSONObject;
        // The save lambda receives the label map captured here, which stays null when the device
        // has no usable mode feature, and saveHeaterConfig then skips mode.
        heaterSaveChangesButton.setOnClickListener(view -> saveHeaterConfig(heaterSpeedSwitch, heaterSpeedEditText, levelSettingName, deviceConfig, modeKey, heaterModeSwitch, finalModeValueNameJSONObject, heaterModeSpinner, modeValueName, index, configHeaterDialog, view));
        heaterCancelButton.setOnClickListener(view -> dismissHeaterDialog(configHeaterDialog, view));

        return configHeaterDialog;
    }

    private static void dismissHeaterDialog(Dialog configHeaterDialog, View view) {
        configHeaterDialog.dismiss();
    }

    /**
     * Builds a new heater action from the dialog state: "pow" 1, the level when its switch is on
     * and the field is not empty, and the mode when its switch is on and labels were loaded.
     */
    private void saveHeaterConfig(Switch fanSwitch, EditText fanSpeedEditText, String fanSettingName, JSONObject deviceConfig, String modeName, Switch modeSelectionSwitch, JSONObject modeValueNameJSONObject, Spinner modeSelectionSpinner, List<String> modeValuesName, int index, Dialog configHeaterDialog, View view) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pow", 1);
            if(fanSwitch.isChecked() && fanSpeedEditText.getText() != null && fanSpeedEditText.getText().length() > 0){
                // Empty text is skipped; non-numeric text still throws NumberFormatException, which
                // this catch block does not handle.
                jsonObject.put(fanSettingName, Integer.parseInt(fanSpeedEditText.getText().toString()));

            }

            // The spinner shows labels, so the chosen label is turned back into its value by
            // scanning the label map. With labels {"1":"Low","2":"High"}, "HIGH" matches key "2"
            // and the action gets mode 2.
            if(deviceConfig != null && deviceConfig.has(modeName) && modeSelectionSwitch.isChecked() && modeValueNameJSONObject != null){
                String selectedModeName = modeValuesName.get(modeSelectionSpinner.getSelectedItemPosition());
                String k;
                // Stays 0 when no label matches the selection.
                int selectedModeValue = 0;
                for (Iterator<String> it = modeValueNameJSONObject.keys(); it.hasNext();){
                    k = it.next();
                    if (modeValueNameJSONObject.getString(k).equalsIgnoreCase(selectedModeName)){
                        selectedModeValue = Integer.parseInt(k);
                        break;
                    }
                }
                jsonObject.put(modeName, selectedModeValue);
            }

            // The whole action is replaced, so any key the new object lacks, such as a level whose
            // switch was turned off, is removed from the routine.
            actions.set(index, jsonObject);
            activity.getRoutine().setAction(deviceIds.get(index), actions.get(index));
        } catch (JSONException e) {
            Logger.error(e);
        }

        // Dismissed even when the routine rejects the action; the error is only logged.
        configHeaterDialog.dismiss();
    }


    /**
     * Steps the typed level up by one, stopping at max. An empty field is left untouched so the
     * button cannot turn blank into a number.
     */
    private static void incrementHeaterLevel(EditText heaterSpeedEditText, int max, View view) {
        if(heaterSpeedEditText.getText() == null || heaterSpeedEditText.getText().length() == 0)
            return;

        // The plus and minus buttons parse the text field directly. An empty entry is left alone;
        // a non-numeric one throws NumberFormatException.
        int value = Integer.parseInt(heaterSpeedEditText.getText().toString());
        if(value < max) {
            value++;
            heaterSpeedEditText.setText(String.valueOf(value));
        }
    }

    /**
     * Steps the typed level down by one, stopping at min; an empty field returns without change.
     */
    private static void decrementHeaterLevel(EditText heaterSpeedEditText, int min, View view) {
        if(heaterSpeedEditText.getText() == null || heaterSpeedEditText.getText().length() == 0)
            return;

        int value = Integer.parseInt(heaterSpeedEditText.getText().toString());
        if(value > min) {
            value--;
            heaterSpeedEditText.setText(String.valueOf(value));
        }
    }

    /**
     * Shows or hides the level stepper. On, it prefills the field from the saved level or falls
     * back to min when none is saved or it is not an int, and unchecks the mode switch so level
     * and mode are not both chosen.
     */
    static void setHeaterLevelVisibility(EditText heaterSpeedEditText, Button heaterMinusSpeedButton, Button heaterPlusSpeedButton, JSONObject heaterConfig, String levelSettingName, int min, Switch heaterModeSwitch, CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            heaterSpeedEditText.setVisibility(View.VISIBLE);
            heaterMinusSpeedButton.setVisibility(View.VISIBLE);
            heaterPlusSpeedButton.setVisibility(View.VISIBLE);

            if(heaterConfig.has(levelSettingName)){
                try {
                    heaterSpeedEditText.setText(String.valueOf(heaterConfig.getInt(levelSettingName)));
                } catch (JSONException e) {
                    Logger.error(e);
                    heaterSpeedEditText.setText(String.valueOf(min));
                }
            }else{
                heaterSpeedEditText.setText(String.valueOf(min));
            }

            heaterModeSwitch.setChecked(false);
        } else {
            heaterSpeedEditText.setVisibility(View.GONE);
            heaterMinusSpeedButton.setVisibility(View.GONE);
            heaterPlusSpeedButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds an AC dialog with one optional temperature stepper. The current temperature lives in
     * an AtomicInteger shared by the switch, plus, minus and save lambdas, and the text field only
     * displays it with a degree suffix.
     */
    private Dialog createAcDialog(Device device, JSONObject acConfig, int index) {
        final Dialog configAcDialog = new Dialog(activity);
        configAcDialog.setContentView(R.layout.dialog_routine_ac_config);
        final Window window = configAcDialog.getWindow();

        if(window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView deviceName =  configAcDialog.findViewById(R.id.dialog_device_config_ac_name);
        final RelativeLayout acTempLayout = configAcDialog.findViewById(R.id.dialog_device_config_ac_temp_layout);
        final Switch acTempSwitch = configAcDialog.findViewById(R.id.dialog_device_config_ac_temp_switch);
        final EditText acTempEditText = configAcDialog.findViewById(R.id.dialog_device_config_temp_editText);
        final Button acTempMinusButton = configAcDialog.findViewById(R.id.dialog_device_config_temp_minus);
        final Button acTempPlusButton = configAcDialog.findViewById(R.id.dialog_device_config_temp_plus);
        IconButton acSaveChangesButton = configAcDialog.findViewById(R.id.dialog_device_config_ac_saveChanges_button);
        Button acCancelButton = configAcDialog.findViewById(R.id.dialog_device_config_ac_cancel_button);

        // The field is display-only; edits go through the plus and minus buttons, which update the
        // shared counter rather than reading text.
        acTempEditText.setClickable(false);

        deviceName.setText(device.getDisplayName());

        // The first pass finds the feature whose type is "temperature"; if several exist the last
        // one iterated wins.
        FanSpeedFeatureConfig temperature = null;
        JSONObject deviceConfig = device.getConfig();
        if (deviceConfig != null) {
            Iterator<String> keys = deviceConfig.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    FeatureConfig baseFeatureConfig = new FeatureConfig(key, deviceConfig.getJSONObject(key));
                    if (baseFeatureConfig.getType().equalsIgnoreCase("temperature")) {
                        temperature = new FanSpeedFeatureConfig(key, deviceConfig.getJSONObject(key));
                    }
                } catch (JSONException e) {
                    Logger.error(e);
                }
            }
        }

        // Without a temperature feature the key falls back to "stemp" and the range falls back to
        // 17..30.
        String temperatureFeatureName = "stemp";
        if (temperature != null) {
            temperatureFeatureName = temperature.getName();
        }
        final String tempFeatureName = temperatureFeatureName;

        int maxTemp = 30, minTemp = 17;
        // A temperature feature whose values lack "min" or "max" keeps the value read before the
        // throw and the default for the rest.
        if(temperature != null) {
            try {
                JSONObject values = temperature.getValues();
                minTemp = values.getInt("min");
                maxTemp = values.getInt("max");
            } catch (JSONException e) {
                Logger.error(e);
            }
        }
        final int finalMaxTemp = maxTemp;
        final int finalMinTemp = minTemp;

        // Starts at 0 and is only set from the action when the switch is turned on, so the counter
        // and the shown text agree after prefill.
        AtomicInteger temp = new AtomicInteger();
        acTempLayout.setVisibility(View.VISIBLE);
        // Attached before setChecked below, so checking the switch for a saved temperature runs
        // setAcTempVisibility, which loads the counter from the action.
        acTempSwitch.setOnCheckedChangeListener((compoundButton, b) -> setAcTempVisibility(acTempEditText, acTempMinusButton, acTempPlusButton, temp, acConfig, tempFeatureName, compoundButton, b));

        acTempPlusButton.setOnClickListener(view -> incrementAcTemp(acTempEditText, temp, finalMaxTemp, view));
        acTempMinusButton.setOnClickListener(view -> decrementAcTemp(acTempEditText, temp, finalMinTemp, view));

        if(acConfig.has(temperatureFeatureName)){
            acTempSwitch.setChecked(true);
            // Rewrites the label from the action, e.g. a saved 24 shows "24 °C"; the counter was
            // already set to 24 by the switch listener.
            acTempEditText.setText(acConfig.optInt(temperatureFeatureName, 17)+" "+"\u00B0C");
        }else{
            acTempSwitch.setChecked(false);
            acTempEditText.setVisibility(View.GONE);
            acTempMinusButton.setVisibility(View.GONE);
            acTempPlusButton.setVisibility(View.GONE);
        }

        acSaveChangesButton.setOnClickListener(view -> saveAcConfig(acTempSwitch, acTempEditText, tempFeatureName, temp, index, configAcDialog, view));
        acCancelButton.setOnClickListener(view -> dismissAcDialog(configAcDialog, view));

        return configAcDialog;
    }

    private static void dismissAcDialog(Dialog configAcDialog, View view) {
        configAcDialog.dismiss();
    }

    /**
     * Saves "pow" 1 plus the counter value under the temperature key when the switch is on; the
     * text field is not parsed, so its degree suffix does not matter.
     */
    private void saveAcConfig(Switch acTempSwitch, EditText acTempEditText, String temperatureFeatureKey, AtomicInteger temp, int index, Dialog configAcDialog, View view) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pow", 1);
            if(acTempSwitch.isChecked() && acTempEditText.getText() != null)
                jsonObject.put(temperatureFeatureKey, temp.get());
            actions.set(index, jsonObject);
            activity.getRoutine().setAction(deviceIds.get(index), actions.get(index));
        } catch (JSONException e) {
            Logger.error(e);
        }

        configAcDialog.dismiss();
    }

    /**
     * On turning the switch on, the counter and label are loaded from the saved temperature, or 16
     * when none is saved. Turning it off only hides the controls and leaves the counter as it was.
     */
    private static void setAcTempVisibility(EditText tempEditText, Button acTempMinusButton, Button acTempPlusButton, AtomicInteger temp, JSONObject acConfig, String temperatureFeatureName, CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            tempEditText.setVisibility(View.VISIBLE);
            acTempMinusButton.setVisibility(View.VISIBLE);
            acTempPlusButton.setVisibility(View.VISIBLE);
            temp.set(acConfig.optInt(temperatureFeatureName, 16));
            tempEditText.setText(acConfig.optInt(temperatureFeatureName, 16)+" "+"\u00B0C");
        } else {
            tempEditText.setVisibility(View.GONE);
            acTempMinusButton.setVisibility(View.GONE);
            acTempPlusButton.setVisibility(View.GONE);
        }
    }

    /**
     * Raises the shared counter by one up to max and redraws the label; e.g. at 29 with max 30
     * plus gives "30 °C", and a further press does nothing.
     */
    private static void incrementAcTemp(EditText tempEditText, AtomicInteger temp, int max, View view) {
        if(tempEditText.getText() == null)
            return;

        int value = temp.get();
        if(value < max) {
            value++;
            temp.set(value);
            tempEditText.setText(value+" "+"\u00B0C");
        }
    }

    /**
     * Lowers the counter by one down to min; with min 17, minus at 17 is ignored.
     */
    private static void decrementAcTemp(EditText tempEditText, AtomicInteger temp, int min, View view) {
        if(tempEditText.getText() == null)
            return;

        int value = temp.get();
        if(value > min) {
            value--;
            temp.set(value);
            tempEditText.setText(value+" "+"\u00B0C");
        }
    }

    /**
     * Builds a cooler dialog with a speed stepper and a two-column grid of toggle features. Toggle
     * states are held by RoutineSwitchAdapter and merged into the action on save.
     */
    private Dialog createCoolerDialog(Device device, JSONObject coolerConfig, int index) {
        final Dialog configCoolerDialog = new Dialog(activity);
        configCoolerDialog.setContentView(R.layout.dialog_routine_cooler_config);
        Window window = configCoolerDialog.getWindow();

        if(window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView dialogHeading = configCoolerDialog.findViewById(R.id.dialog_device_config_cooler_name);
        final RelativeLayout fanSpeedLayout = configCoolerDialog.findViewById(R.id.dialog_device_config_cooler_speed_layout);
        Switch fanSpeedSwitch = configCoolerDialog.findViewById(R.id.dialog_device_config_cooler_speed_switch);
        final EditText fanSpeedEditText = configCoolerDialog.findViewById(R.id.dialog_device_config_cooler_speed_editText);
        final Button fanMinusSpeedButton = configCoolerDialog.findViewById(R.id.dialog_device_config_cooler_speed_minus);
        final Button fanPlusSpeedButton = configCoolerDialog.findViewById(R.id.dialog_device_config_cooler_speed_plus);
        RecyclerView featureSwitchRecyclerView = configCoolerDialog.findViewById(R.id.dialog_routine_cooler_config_switchRecycler);
        RelativeLayout fanModeLayout = configCoolerDialog.findViewById(R.id.dialog_device_config_cooler_mode_linearLayout);
        IconButton coolerSaveChangesButton = configCoolerDialog.findViewById(R.id.dialog_device_config_cooler_saveChanges_button);
        Button coolerCancelButton = configCoolerDialog.findViewById(R.id.dialog_device_config_cooler_cancel_button);

        // Two columns so toggle features sit side by side in the grid.
        featureSwitchRecyclerView.setLayoutManager(new GridLayoutManager(activity, 2));

        dialogHeading.setText(device.getDisplayName());

        FanSpeedCapability fanSpeedCapability = null;
        final List<ToggleFeatureConfig> toggleFeatureConfigs = new ArrayList<>();
        JSONObject deviceConfig = device.getConfig();
        if(deviceConfig != null){
            String key;

            Iterator<String> keys = deviceConfig.keys();
            while (keys.hasNext()){
                key = keys.next();
                try{
                    FeatureConfig baseFeatureConfig = new FeatureConfig(key, deviceConfig.getJSONObject(key));
                    // Every "toggle" feature becomes a grid switch; the last "fanSpeed" feature
                    // iterated supplies the speed key and range.
                    if (baseFeatureConfig.getType().equalsIgnoreCase("toggle")){
                        toggleFeatureConfigs.add(new ToggleFeatureConfig(key, deviceConfig.getJSONObject(key)));
                    }else if (baseFeatureConfig.getType().equalsIgnoreCase("fanSpeed")){
                        fanSpeedCapability = new FanSpeedCapability(key, deviceConfig.getJSONObject(key));
                    }
                } catch (JSONException e){
                    Logger.error(e);
                }
            }
        }

        String fanSpeedSettingNameTemp = "";
        if(fanSpeedCapability != null)
            fanSpeedSettingNameTemp = fanSpeedCapability.getName();
        final String fanSpeedSettingName = fanSpeedSettingNameTemp;

        // Without a fanSpeed feature the range is 0..0 and the key is empty; with one, a range
        // missing "min" or "max" falls back to 1.
        int max = 0, min = 0;
        if (fanSpeedCapability != null) {
            try {
                JSONObject values = fanSpeedCapability.getRange();
                min = values.optInt("min", 1);
                max = values.optInt("max", 1);
            } catch (JSONException e) {
                Logger.error(e);
            }
        }

        // The speed row is always shown for coolers, unlike the heater, which hides it when no
        // level feature exists.
        fanSpeedLayout.setVisibility(View.VISIBLE);
        final int finalMax = max;
        final int finalMin = min;
        // Listener for Fan Speed
        fanSpeedSwitch.setOnCheckedChangeListener((compoundButton, b) -> setCoolerSpeedVisibility(fanSpeedEditText, fanMinusSpeedButton, fanPlusSpeedButton, coolerConfig, fanSpeedSettingName, finalMin, compoundButton, b));
        fanPlusSpeedButton.setOnClickListener(view -> incrementCoolerSpeed(fanSpeedEditText, finalMax, view));
        fanMinusSpeedButton.setOnClickListener(view -> decrementCoolerSpeed(fanSpeedEditText, finalMin, view));

        if(coolerConfig.has(fanSpeedSettingName)){
            fanSpeedSwitch.setChecked(true);

            try {
                fanSpeedEditText.setText(coolerConfig.getString(fanSpeedSettingName));
            } catch (JSONException e) {
                Logger.error(e);
                fanSpeedEditText.setText(finalMin);
            }
        }else{
            fanSpeedSwitch.setChecked(false);
            fanSpeedEditText.setVisibility(View.GONE);
            fanMinusSpeedButton.setVisibility(View.GONE);
            fanPlusSpeedButton.setVisibility(View.GONE);
        }

        // The switch adapter is seeded with the device's toggle features and the current action,
        // from which it takes initial states.
        final RoutineSwitchAdapter switchAdapter = new RoutineSwitchAdapter(activity, toggleFeatureConfigs, coolerConfig);
        featureSwitchRecyclerView.setAdapter(switchAdapter);
        // Each toggle's state is refreshed once by name; with no toggle features the mode row is
        // hidden instead.
        if(!toggleFeatureConfigs.isEmpty()){
            for(ToggleFeatureConfig config : toggleFeatureConfigs){
                switchAdapter.updateSwitchState(config.getName());
            }
        } else {
            fanModeLayout.setVisibility(View.GONE);
        }

        coolerSaveChangesButton.setOnClickListener(view -> saveCoolerConfig(fanSpeedSwitch, fanSpeedEditText, fanSpeedSettingName, switchAdapter, index, configCoolerDialog, view));
        coolerCancelButton.setOnClickListener(view -> dismissCoolerDialog(configCoolerDialog, view));

        return configCoolerDialog;
    }

    private static void dismissCoolerDialog(Dialog configFanCoolerDialog, View view) {
        configFanCoolerDialog.dismiss();
    }

    /**
     * Builds a new cooler action: "pow" 1, the typed speed when its switch is on and the field is
     * not empty, then every state the switch adapter reports.
     */
    private void saveCoolerConfig(Switch fanSwitch, EditText fanSpeedEditText, String fanSettingName, RoutineSwitchAdapter switchAdapter, int index, Dialog configFanCoolerDialog, View view) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pow", 1);
            if(fanSwitch.isChecked() && fanSpeedEditText.getText() != null && fanSpeedEditText.getText().length() > 0){
                // Empty text is skipped; non-numeric text still throws NumberFormatException, which
                // this catch block does not handle.
                jsonObject.put(fanSettingName, Integer.parseInt(fanSpeedEditText.getText().toString()));
            }
            // Switch states are copied key by key with optInt, so a state that is not a number is
            // written as 0; a switch key equal to the speed key overwrites the speed.
            JSONObject switchStates = switchAdapter.getSwitchStates();
            String key;
            Iterator<String> it = switchStates.keys();
            while (it.hasNext()){
                key = it.next();
                jsonObject.put(key, switchStates.optInt(key));
            }

            actions.set(index, jsonObject);
            activity.getRoutine().setAction(deviceIds.get(index), actions.get(index));
        } catch (JSONException e) {
            Logger.error(e);
        }

        configFanCoolerDialog.dismiss();
    }

    /**
     * Builds a single-speed fan dialog using the fixed keys "fspd" and "mode". Speed and mode
     * switches uncheck each other, so a saved fan action carries at most one of them.
     */
    private Dialog createFanDialog(Device device, JSONObject fanConfig, int index) {
        final Dialog configFanDialog = new Dialog(activity);
        configFanDialog.setContentView(R.layout.dialog_routine_fan_config);
        Window window = configFanDialog.getWindow();

        if(window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView dialogHeading = configFanDialog.findViewById(R.id.dialog_device_config_fan_name);
        final RelativeLayout fanSpeedLayout = configFanDialog.findViewById(R.id.dialog_device_config_fan_speed_layout);
        Switch fanSpeedSwitch = configFanDialog.findViewById(R.id.dialog_device_config_fan_speed_switch);
        final EditText fanSpeedEditText = configFanDialog.findViewById(R.id.dialog_device_config_fan_speed_editText);
        final Button fanMinusSpeedButton = configFanDialog.findViewById(R.id.dialog_device_config_fan_speed_minus);
        final Button fanPlusSpeedButton = configFanDialog.findViewById(R.id.dialog_device_config_fan_speed_plus);
        RelativeLayout fanModeLayout = configFanDialog.findViewById(R.id.dialog_device_config_fan_mode_linearLayout);
        final Switch fanModeSelectionSwitch = configFanDialog.findViewById(R.id.dialog_show_device_config_fan_mode_switch);
        final Spinner fanModeSelectionSpinner = configFanDialog.findViewById(R.id.dialog_show_device_config_fan_mode_spinner);
        IconButton configFanSaveChangesButton = configFanDialog.findViewById(R.id.dialog_device_config_fan_saveChanges_button);
        Button fanCancelButton = configFanDialog.findViewById(R.id.dialog_device_config_fan_cancel_button);

        dialogHeading.setText(device.getDisplayName());

        JSONObject modeValueNameJSONObject = null;
        List<String> modeValueName = new ArrayList<>();
        JSONObject deviceConfig = device.getConfig();

        // Feature keys for fan
        String fanSpeedSettingName = "fspd";
        String modeKey = "mode";

        // The device config is used without a null check here, so fans reaching this builder are
        // expected to have one.
        boolean hasFanSpeed = deviceConfig.has(fanSpeedSettingName);
        if(hasFanSpeed){
            fanSpeedLayout.setVisibility(View.VISIBLE);
            int max = 0, min = 0;
            try {
                // The speed range comes from fspd.data.values; missing "min" or "max" inside
                // values gives 0, while a missing intermediate object throws and leaves both at 0.
                min = device.getConfig().getJSONObject("fspd").getJSONObject("data").getJSONObject("values").optInt("min", 0);
                max = device.getConfig().getJSONObject("fspd").getJSONObject("data").getJSONObject("values").optInt("max", 0);
            } catch (JSONException e) {
                Logger.error(e);
            }
            final int finalMax = max;
            final int finalMin = min;

            // Listener for Fan Speed
            fanSpeedSwitch.setOnCheckedChangeListener((compoundButton, b) -> onFanSpeedToggled(fanSpeedEditText, fanMinusSpeedButton, fanPlusSpeedButton, fanConfig, "fspd", finalMin, fanModeSelectionSwitch, compoundButton, b));
            fanPlusSpeedButton.setOnClickListener(view -> incrementFanSpeed(fanSpeedEditText, finalMax, view));
            fanMinusSpeedButton.setOnClickListener(view -> decrementFanSpeed(fanSpeedEditText, finalMin, view));

            if(fanConfig.has("fspd")){
                fanSpeedSwitch.setChecked(true);
                try {
                    // Shows the saved speed as text, e.g. fspd 2 reads "2".
                    fanSpeedEditText.setText(fanConfig.getString("fspd"));
                } catch (JSONException e) {
                    fanSpeedEditText.setText(min);
                    Logger.error(e);
                }
            }else{
                fanSpeedSwitch.setChecked(false);
                fanSpeedEditText.setVisibility(View.GONE);
                fanMinusSpeedButton.setVisibility(View.GONE);
                fanPlusSpeedButton.setVisibility(View.GONE);
            }
        } else {
            // The speed layout is hidden when the device has no "fspd" feature, since its
            // listeners are then never attached.
            fanSpeedLayout.setVisibility(View.GONE);
        }

        // Same label-to-spinner build as the heater: values in list order, labels upper-cased, and
        // any parse failure or null hides the mode row.
        if(deviceConfig.has(modeKey)){
            try {
                JSONObject jsonObject = deviceConfig.getJSONObject(modeKey).getJSONObject("data");
                JSONObject modeLabelsJsonObject = jsonObject.getJSONObject("labels");
                modeValueNameJSONObject = modeLabelsJsonObject;
                JSONArray valuesJsonArray = jsonObject.getJSONArray("values");

                String modeValue;
                for (int i = 0; i < valuesJsonArray.length(); i++) {
                    modeValue = valuesJsonArray.getString(i);
                    if (modeLabelsJsonObject.has(modeValue)) {
                        modeValueName.add(modeLabelsJsonObject.getString(modeValue).toUpperCase());
                    }
                }
                ArrayAdapter<String> modeSpinnerAdapter = new ArrayAdapter<>(configFanDialog.getContext(), R.layout.support_simple_spinner_dropdown_item, modeValueName);
                fanModeSelectionSpinner.setAdapter(modeSpinnerAdapter);
                fanModeLayout.setVisibility(View.VISIBLE);
                fanModeSelectionSwitch.setVisibility(View.VISIBLE);

                // Attached before the mode switch is set below, so checking it for a saved mode
                // shows the spinner and unchecks the speed switch.
                fanModeSelectionSwitch.setOnCheckedChangeListener((compoundButton, b) -> onModeToggled(fanModeSelectionSpinner, fanSpeedSwitch, compoundButton, b));

                if (fanConfig.has("mode")) {
                    fanModeSelectionSwitch.setChecked(true);
                    // Maps the saved mode value to its label and then to a spinner position; an
                    // unknown label leaves the spinner at its default.
                    int position = modeValueName.indexOf(modeLabelsJsonObject.getString(fanConfig.getString("mode")).toUpperCase());
                    if(position != -1)
                        fanModeSelectionSpinner.setSelection(position);
                }else{
                    fanModeSelectionSwitch.setChecked(false);
                    fanModeSelectionSpinner.setVisibility(View.GONE);
                }
            } catch (JSONException | NullPointerException e) {
                Logger.warn(e);
                fanModeLayout.setVisibility(View.GONE);
            }
        }else{
            fanModeLayout.setVisibility(View.GONE);
        }

        final JSONObject finalModeValueNameJSONObject = modeValueNameJSONObject;
        configFanSaveChangesButton.setOnClickListener(view -> saveFanConfig(fanSpeedSwitch, fanSpeedEditText, fanSpeedSettingName, deviceConfig, modeKey, fanModeSelectionSwitch, finalModeValueNameJSONObject, fanModeSelectionSpinner, modeValueName, index, configFanDialog, view));
        fanCancelButton.setOnClickListener(view -> dismissFanDialog(configFanDialog, view));
        return configFanDialog;
    }


    private static void dismissFanDialog(Dialog configFanDialog, View view) {
        configFanDialog.dismiss();
    }

    /**
     * Shows or hides the fan speed stepper. On, it prefills the field with the saved speed, or min
     * when none is saved or it is not an int, and unchecks the mode switch.
     */
    private static void onFanSpeedToggled(EditText fanSpeedEditText, Button fanMinusSpeedButton, Button fanPlusSpeedButton, JSONObject fanConfig, String fanSettingName, int min, Switch fanModeSelectionSwitch, CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            fanSpeedEditText.setVisibility(View.VISIBLE);
            fanMinusSpeedButton.setVisibility(View.VISIBLE);
            fanPlusSpeedButton.setVisibility(View.VISIBLE);

            if(fanConfig.has(fanSettingName)){
                try {
                    fanSpeedEditText.setText(String.valueOf(fanConfig.getInt(fanSettingName)));
                } catch (JSONException e) {
                    Logger.error(e);
                    fanSpeedEditText.setText(String.valueOf(min));
                }
            }else{
                fanSpeedEditText.setText(String.valueOf(min));
            }

            fanModeSelectionSwitch.setChecked(false);
        } else {
            fanSpeedEditText.setVisibility(View.GONE);
            fanMinusSpeedButton.setVisibility(View.GONE);
            fanPlusSpeedButton.setVisibility(View.GONE);
        }
    }

    /**
     * Steps the typed speed up to max; an empty field is left alone.
     */
    private static void incrementFanSpeed(EditText fanSpeedEditText, int max, View view) {
        if(fanSpeedEditText.getText() == null || fanSpeedEditText.getText().length() == 0)
            return;

        // The plus and minus buttons parse the text field directly. An empty entry is ignored and
        // a non-numeric entry throws NumberFormatException.
        int value = Integer.parseInt(fanSpeedEditText.getText().toString());
        if(value < max) {
            value++;
            fanSpeedEditText.setText(String.valueOf(value));
        }
    }

    /**
     * Steps the typed speed down to min; an empty field is left alone.
     */
    private static void decrementFanSpeed(EditText fanSpeedEditText, int min, View view) {
        if(fanSpeedEditText.getText() == null || fanSpeedEditText.getText().length() == 0)
            return;

        int value = Integer.parseInt(fanSpeedEditText.getText().toString());
        if(value > min) {
            value--;
            fanSpeedEditText.setText(String.valueOf(value));
        }
    }

    /**
     * Same stepping rule as the fan buttons, bound to the cooler's own range.
     */
    private static void incrementCoolerSpeed(EditText fanSpeedEditText, int max, View view) {
        if(fanSpeedEditText.getText() == null || fanSpeedEditText.getText().length() == 0)
            return;

        int value = Integer.parseInt(fanSpeedEditText.getText().toString());
        if(value < max) {
            value++;
            fanSpeedEditText.setText(String.valueOf(value));
        }
    }

    private static void decrementCoolerSpeed(EditText fanSpeedEditText, int min, View view) {
        if(fanSpeedEditText.getText() == null || fanSpeedEditText.getText().length() == 0)
            return;

        int value = Integer.parseInt(fanSpeedEditText.getText().toString());
        if(value > min) {
            value--;
            fanSpeedEditText.setText(String.valueOf(value));
        }
    }

    /**
     * Shows or hides the cooler speed stepper and prefills it like the fan version; there is no
     * mode switch to clear because the cooler dialog has none.
     */
    private static void setCoolerSpeedVisibility(EditText fanSpeedEditText, Button fanMinusSpeedButton, Button fanPlusSpeedButton, JSONObject coolerConfig, String coolerSpeedSettingName, int min, CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            fanSpeedEditText.setVisibility(View.VISIBLE);
            fanMinusSpeedButton.setVisibility(View.VISIBLE);
            fanPlusSpeedButton.setVisibility(View.VISIBLE);

            if(coolerConfig.has(coolerSpeedSettingName)){
                try {
                    fanSpeedEditText.setText(String.valueOf(coolerConfig.getInt(coolerSpeedSettingName)));
                } catch (JSONException e) {
                    Logger.error(e);
                    fanSpeedEditText.setText(String.valueOf(min));
                }
            }else{
                fanSpeedEditText.setText(String.valueOf(min));
            }
        } else {
            fanSpeedEditText.setVisibility(View.GONE);
            fanMinusSpeedButton.setVisibility(View.GONE);
            fanPlusSpeedButton.setVisibility(View.GONE);
        }
    }

    /**
     * Makes mode and speed exclusive: checking mode shows the spinner and unchecks the speed
     * switch, whose listener then hides the stepper.
     */
    private static void onModeToggled(Spinner fanModeSelectionSpinner, Switch fanSpeedSwitch, CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            fanModeSelectionSpinner.setVisibility(View.VISIBLE);
            fanSpeedSwitch.setChecked(false);
        }else {
            fanModeSelectionSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new fan action with "pow" 1, the typed speed when its switch is on and the field is
     * not empty, and the mode value found by reverse label lookup, defaulting to 0 when no label
     * matches.
     */
    private void saveFanConfig(Switch fanSwitch, EditText fanSpeedEditText, String fanSettingName, JSONObject deviceConfig, String modeName, Switch modeSelectionSwitch, JSONObject modeValueNameJSONObject, Spinner modeSelectionSpinner, List<String> modeValuesName, int index, Dialog configFanDialog, View view) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pow", 1);
            if(fanSwitch.isChecked() && fanSpeedEditText.getText() != null && fanSpeedEditText.getText().length() > 0){
                jsonObject.put(fanSettingName, Integer.parseInt(fanSpeedEditText.getText().toString()));
            }

            // The label map is null when the mode controls failed to build, which skips mode even
            // if the device config has it.
            if(deviceConfig.has(modeName) && modeSelectionSwitch.isChecked() && modeValueNameJSONObject != null){
                String selectedModeName = modeValuesName.get(modeSelectionSpinner.getSelectedItemPosition());
                String k;
                int selectedModeValue = 0;
                for (Iterator<String> it = modeValueNameJSONObject.keys(); it.hasNext();){
                    k = it.next();
                    if (modeValueNameJSONObject.getString(k).equalsIgnoreCase(selectedModeName)){
                        selectedModeValue = Integer.parseInt(k);
                        break;
                    }
                }
                jsonObject.put(modeName, selectedModeValue);
            }

            actions.set(index, jsonObject);
            activity.getRoutine().setAction(deviceIds.get(index), actions.get(index));
        } catch (JSONException e) {
            Logger.error(e);
        }

        configFanDialog.dismiss();
    }

    /**
     * Builds a dialog with a brightness slider under key "i" and, when the device config has
     * "color", a colour picker with a preview card. Saving packs the chosen colour into a plain
     * RGB integer.
     */
    private Dialog createMagicBoardDialog(Device device, JSONObject rgbSoloConfig, int index) {
        final Dialog configMagicBoardDialog = new Dialog(activity);
        configMagicBoardDialog.setContentView(R.layout.dialog_routine_magic_board_config);
        Window window = configMagicBoardDialog.getWindow();

        if(window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView dialogHeading = configMagicBoardDialog.findViewById(R.id.dialog_device_config_magic_board_name);
        RelativeLayout magicBoardBrightnessLayout = configMagicBoardDialog.findViewById(R.id.dialog_show_device_config_magic_board_brightness_layout);
        final Switch brightnessSwitch = configMagicBoardDialog.findViewById(R.id.dialog_show_device_config_brightness_switch);
        final AppCompatSeekBar brightnessSeekBar = configMagicBoardDialog.findViewById(R.id.dialog_device_config_magic_board_brightness_slider);
        final TextView brightnessTextView = configMagicBoardDialog.findViewById(R.id.dialog_device_config_magic_board_brightness_tv);

        final RelativeLayout colorLayout = configMagicBoardDialog.findViewById(R.id.dialog_show_device_config_magic_board_color_layout);
        final Switch colorSwitch = configMagicBoardDialog.findViewById(R.id.dialog_device_config_magic_board_color_switch);
        final CardView colorImageView = configMagicBoardDialog.findViewById(R.id.dialog_device_config_magic_board_color_image);
        final ColorSeekBar magicBoardColorPicker = configMagicBoardDialog.findViewById(R.id.dialog_device_config_magic_board_color_vertical_color_picker);
        IconButton magicBoardSaveButton = configMagicBoardDialog.findViewById(R.id.dialog_device_config_magic_board_color_SaveChange_button);
        Button magicBoardCancelButton = configMagicBoardDialog.findViewById(R.id.dialog_device_config_magic_board_color_cancel_button);

        dialogHeading.setText(device.getDisplayName());

        JSONObject deviceConfig = device.getConfig();

        // The brightness row is always offered; whether the slider is shown depends on the switch.
        magicBoardBrightnessLayout.setVisibility(View.VISIBLE);
        brightnessSwitch.setOnCheckedChangeListener((compoundButton, b) -> onMagicBoardBrightnessToggled(brightnessSeekBar, brightnessTextView, rgbSoloConfig, "i", compoundButton, b));
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label is clamped: a slider at 0 reads "1", matching the minimum the
                // save handler writes.
                if(progress < 1)
                    progress = 1;
                brightnessTextView.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // A saved "i" that is not an int leaves brightness at 1 for both slider and label.
        if(rgbSoloConfig.has("i")) {
            brightnessSwitch.setChecked(true);

            int brightness = 1;
            try {
                brightness = rgbSoloConfig.getInt("i");
            } catch (JSONException e) {
                Logger.error(e);
            }

            brightnessSeekBar.setVisibility(View.VISIBLE);
            brightnessSeekBar.setProgress(brightness);
            brightnessTextView.setVisibility(View.VISIBLE);
            brightnessTextView.setText(String.valueOf(brightness));
        }else{
            brightnessSwitch.setChecked(false);
            brightnessSeekBar.setVisibility(View.GONE);
            brightnessTextView.setVisibility(View.GONE);
        }

        if(deviceConfig.has("color")){
            colorLayout.setVisibility(View.VISIBLE);
            colorSwitch.setOnCheckedChangeListener((compoundButton, b) -> onMagicBoardColorToggled(magicBoardColorPicker, colorImageView, compoundButton, b));

            if(rgbSoloConfig.has("color")) {
                colorSwitch.setChecked(true);
                magicBoardColorPicker.setVisibility(View.VISIBLE);
                colorImageView.setVisibility(View.VISIBLE);
                try {
                    // Unpacks the stored RGB into channels for the preview card, e.g. 16744448
                    // gives r 255, g 128, b 0. A stored 0 leaves the card's existing background.
                    int rgb = rgbSoloConfig.getInt("color");
                    if(rgb != 0) {
                        int r = (rgb & 0x00FF0000) >> 16;
                        int g = (rgb & 0x0000FF00) >> 8;
                        int b = (rgb & 0x000000FF);
                        colorImageView.setCardBackgroundColor(Color.rgb(r, g, b));
                    }
                } catch (JSONException e) {
                    Logger.error(e);
                }
            }else{
                colorSwitch.setChecked(false);
                magicBoardColorPicker.setVisibility(View.GONE);
                colorImageView.setVisibility(View.GONE);
            }

            // Moving the picker recolours the preview card through applyMagicBoardCardColor; the
            // picker value itself is read again at save time.
            magicBoardColorPicker.setOnColorChangeListener(color -> applyMagicBoardCardColor(colorImageView, color));
        }else {
            colorLayout.setVisibility(View.GONE);
        }

        magicBoardSaveButton.setOnClickListener(view -> saveMagicBoardConfig(brightnessSwitch, brightnessSeekBar, "i", deviceConfig, "color", colorSwitch, magicBoardColorPicker, rgbSoloConfig, index, configMagicBoardDialog, view));
        magicBoardCancelButton.setOnClickListener(view -> dismissMagicBoardDialog(configMagicBoardDialog, view));

        return configMagicBoardDialog;
    }

    private static void dismissMagicBoardDialog(Dialog configMagicBoardDialog, View view) {
        configMagicBoardDialog.dismiss();
    }


    /**
     * Builds a new action with "pow" 1, brightness clamped to at least 1 when its switch is on,
     * and the picker colour when the device supports colour and the colour switch is on.
     */
    private void saveMagicBoardConfig(Switch brightnessSwitch, AppCompatSeekBar brightnessSeekBar, String brightnessKey, JSONObject deviceConfig, String coolorKey, Switch colorSwitch, ColorSeekBar magicBoardColorPicker, JSONObject ledConfig, int index, Dialog configLedDialog, View view) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pow", 1);
            if(brightnessSwitch.isChecked()) {
                int brightness = brightnessSeekBar.getProgress();
                if(brightness < 1)
                    brightness = 1;
                jsonObject.put(brightnessKey, brightness);
            }

            if(deviceConfig.has(coolorKey)) {
                if (colorSwitch.isChecked()) {
                    int color = magicBoardColorPicker.getColor();
                    // A picker value of 0 falls back to the saved colour, or to the app's primary
                    // colour when none is saved.
                    if(color == 0)
                        color = ledConfig.optInt("color", activity.getResources().getColor(R.color.colorPrimary));
                    // Packs the channels into 0xRRGGBB and drops alpha, e.g. red 255, green 128,
                    // blue 0 gives 16711680 + 32768 + 0 = 16744448.
                    int rgb = ((Color.red(color)) << 16);
                    rgb += (Color.green(color) << 8);
                    rgb += Color.blue(color);
                    jsonObject.put(coolorKey, rgb);
                }
            }

            actions.set(index, jsonObject);
            activity.getRoutine().setAction(deviceIds.get(index), actions.get(index));
        } catch (JSONException e) {
            Logger.error(e);
        }

        configLedDialog.dismiss();
    }

    /**
     * Shows or hides the picker and preview card. When the picker still reports 0, the card is
     * painted with the primary colour so it does not appear empty.
     */
    private void onMagicBoardColorToggled(ColorSeekBar magicBoardColorPicker, CardView magicBoardColorImageView, CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            magicBoardColorPicker.setVisibility(View.VISIBLE);
            magicBoardColorImageView.setVisibility(View.VISIBLE);
            if(magicBoardColorPicker.getColor() == 0)
                magicBoardColorImageView.setCardBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
        } else {
            magicBoardColorPicker.setVisibility(View.GONE);
            magicBoardColorImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Picker values 0 and -65536 are ignored, so the card keeps its current colour for those two
     * values.
     */
    private static void applyMagicBoardCardColor(CardView magicBoardColorImageView, int color) {
        if(color == 0 || color == -65536)
            return;
        magicBoardColorImageView.setCardBackgroundColor(color);
    }

    /**
     * Turning brightness on restores the saved "i", or 1 when none is saved or it is not an int;
     * turning it off also resets the slider and label to 1.
     */
    private static void onMagicBoardBrightnessToggled(AppCompatSeekBar magicBoardBrightnessSeekBar, TextView magicBoardBrightnessProgress, JSONObject rgbSoloConfig, String brightnessKey, CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            magicBoardBrightnessSeekBar.setVisibility(View.VISIBLE);
            magicBoardBrightnessProgress.setVisibility(View.VISIBLE);

            int brightness = 1;
            if(rgbSoloConfig.has(brightnessKey)) {
                try {
                    brightness = rgbSoloConfig.getInt(brightnessKey);
                } catch (JSONException e) {
                    Logger.error(e);
                }
            }
            magicBoardBrightnessSeekBar.setProgress(brightness);
            magicBoardBrightnessProgress.setText(String.valueOf(brightness));
        }else {
            magicBoardBrightnessSeekBar.setVisibility(View.GONE);
            magicBoardBrightnessSeekBar.setProgress(1);
            magicBoardBrightnessProgress.setVisibility(View.GONE);
            magicBoardBrightnessProgress.setText("1");
        }
    }

    /**
     * Builds an LED dialog with brightness ("i"), and, when the device config declares them, white
     * balance ("colorTemp") and colour ("color"). White balance and colour uncheck each other, so
     * a saved action carries at most one of them.
     */
    private Dialog createLedDialog(Device device, JSONObject ledConfig, int index) {
        final Dialog configLedDialog = new Dialog(activity);
        configLedDialog.setContentView(R.layout.dialog_routine_led_config);
        final Window window = configLedDialog.getWindow();

        if(window != null)
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        TextView dialogHeading = configLedDialog.findViewById(R.id.dialog_device_config_led_name);
        RelativeLayout ledBrightnessLayout = configLedDialog.findViewById(R.id.dialog_show_device_config_led_brightness_layout);
        final Switch brightnessSwitch = configLedDialog.findViewById(R.id.dialog_show_device_config_brightness_switch);
        final AppCompatSeekBar brightnessSeekBar = configLedDialog.findViewById(R.id.dialog_device_config_led_brightness_slider);
        final TextView brightnessTextView = configLedDialog.findViewById(R.id.dialog_device_config_led_brightness_tv);

        RelativeLayout ledWhiteBalanceLayout = configLedDialog.findViewById(R.id.dialog_device_config_led_whitebal_layout);
        final Switch whiteBalanceSwitch = configLedDialog.findViewById(R.id.dialog_device_config_led_whitebal_switch);
        final AppCompatSeekBar whiteBalanceSeekBar = configLedDialog.findViewById(R.id.dialog_device_config_led_whitebal_slider);
        TextView coolTextView = configLedDialog.findViewById(R.id.dialog_device_config_led_cool_textView);
        TextView warmTextView = configLedDialog.findViewById(R.id.dialog_device_config_led_warm_textView);

        final RelativeLayout colorLayout = configLedDialog.findViewById(R.id.dialog_show_device_config_led_color_layout);
        final Switch colorSwitch = configLedDialog.findViewById(R.id.dialog_device_config_led_color_switch);
        final CardView colorImageView = configLedDialog.findViewById(R.id.dialog_device_config_led_color_image);
        final ColorSeekBar ledColorPicker = configLedDialog.findViewById(R.id.dialog_device_config_led_color_vertical_color_picker);
        IconButton ledSaveButton = configLedDialog.findViewById(R.id.dialog_device_config_led_color_SaveChange_button);
        Button ledCancelButton = configLedDialog.findViewById(R.id.dialog_device_config_led_color_cancel_button);

        dialogHeading.setText(device.getDisplayName());

        JSONObject deviceConfig = device.getConfig();

        ledBrightnessLayout.setVisibility(View.VISIBLE);
        brightnessSwitch.setOnCheckedChangeListener((compoundButton, b) -> onLedBrightnessToggled(brightnessSeekBar, brightnessTextView, ledConfig, "i", compoundButton, b));
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(progress < 1)
                    progress = 1;
                brightnessTextView.setText(String.valueOf(progress));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Same brightness prefill as the magic board: switch checked, slider and label set from
        // "i", with 1 when the value is not an int.
        if(ledConfig.has("i")) {
            brightnessSwitch.setChecked(true);
            int progress = 1;
            try {
                progress = ledConfig.getInt("i");
            } catch (JSONException e) {
                Logger.error(e);
            }
            brightnessSeekBar.setVisibility(View.VISIBLE);
            brightnessSeekBar.setProgress(progress);
            brightnessTextView.setVisibility(View.VISIBLE);
            brightnessTextView.setText(String.valueOf(progress));
        }else{
            brightnessSwitch.setChecked(false);
            brightnessSeekBar.setVisibility(View.GONE);
            brightnessTextView.setVisibility(View.GONE);
        }

        if(deviceConfig.has("colorTemp")){
            ledWhiteBalanceLayout.setVisibility(View.VISIBLE);

            // Attached before setChecked below, so checking the switch for a saved colour
            // temperature shows the slider and unchecks the colour switch.
            whiteBalanceSwitch.setOnCheckedChangeListener((compoundButton, b) -> onLedWhiteBalanceToggled(coolTextView, warmTextView, whiteBalanceSeekBar, colorSwitch, compoundButton, b));
            // Worked load: a saved colorTemp of 4800 gives (1800 * 100) / 3000 = 60, so the slider
            // is placed at 100 - 60 = 40.
            if(ledConfig.has("colorTemp")) {
                whiteBalanceSwitch.setChecked(true);
                try {
                    // Colour temperature 3000..6000 maps onto slider 100..0
                    whiteBalanceSeekBar.setProgress(100 - ((ledConfig.getInt("colorTemp") - 3000) * 100) / 3000);
                } catch (JSONException e) {
                    Logger.error(e);
                }
            }else{
                whiteBalanceSwitch.setChecked(false);
                coolTextView.setVisibility(View.GONE);
                warmTextView.setVisibility(View.GONE);
                whiteBalanceSeekBar.setVisibility(View.GONE);
            }
        }else{
            ledWhiteBalanceLayout.setVisibility(View.GONE);
        }

        if(deviceConfig.has("color")){
            colorLayout.setVisibility(View.VISIBLE);
            // Attached before setChecked below, so a saved colour also unchecks the white-balance
            // switch through onLedColorToggled.
            colorSwitch.setOnCheckedChangeListener((compoundButton, b) -> onLedColorToggled(ledColorPicker, colorImageView, whiteBalanceSwitch, compoundButton, b));

            if(ledConfig.has("color")) {
                colorSwitch.setChecked(true);
                ledColorPicker.setVisibility(View.VISIBLE);
                colorImageView.setVisibility(View.VISIBLE);
                try {
                    // Unpacks the stored 0xRRGGBB into channels for the preview, e.g. 16744448
                    // gives r 255, g 128, b 0; a stored 0 leaves the card as it is.
                    int rgb = ledConfig.getInt("color");
                    if(rgb != 0) {
                        int r = (rgb & 0x00FF0000) >> 16;
                        int g = (rgb & 0x0000FF00) >> 8;
                        int b = (rgb & 0x000000FF);
                        colorImageView.setCardBackgroundColor(Color.rgb(r, g, b));
                    }
                } catch (JSONException e) {
                    Logger.error(e);
                }
            }else{
                colorSwitch.setChecked(false);
                ledColorPicker.setVisibility(View.GONE);
                colorImageView.setVisibility(View.GONE);
            }

            ledColorPicker.setOnColorChangeListener(color -> applyCardColor(colorImageView, color));
        }else {
            colorLayout.setVisibility(View.GONE);
        }

        ledSaveButton.setOnClickListener(view -> saveLedConfig(brightnessSwitch, brightnessSeekBar, "i", deviceConfig, "colorTemp", whiteBalanceSwitch, whiteBalanceSeekBar, "color", colorSwitch, ledColorPicker, ledConfig, index, configLedDialog, view));
        ledCancelButton.setOnClickListener(view -> dismissLedDialog(configLedDialog, view));
        return configLedDialog;
    }

    private static void dismissLedDialog(Dialog configLedDialog, View view) {
        configLedDialog.dismiss();
    }

    /**
     * Turning brightness on restores the saved "i" or 1; turning it off resets slider and label to
     * 1 so a later re-enable starts from the minimum.
     */
    private static void onLedBrightnessToggled(AppCompatSeekBar ledBrightnessSeekBar, TextView ledBrightnessProgress, JSONObject ledConfig, String brightnessKey, CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            ledBrightnessSeekBar.setVisibility(View.VISIBLE);
            ledBrightnessProgress.setVisibility(View.VISIBLE);

            int brightness = 1;
            if(ledConfig.has(brightnessKey)) {
                try {
                    brightness = ledConfig.getInt(brightnessKey);
                } catch (JSONException e) {
                    Logger.error(e);
                }
            }
            ledBrightnessSeekBar.setProgress(brightness);
            ledBrightnessProgress.setText(String.valueOf(brightness));
        }else {
            ledBrightnessSeekBar.setVisibility(View.GONE);
            ledBrightnessSeekBar.setProgress(1);
            ledBrightnessProgress.setVisibility(View.GONE);
            ledBrightnessProgress.setText("1");
        }
    }

    /**
     * Checking white balance shows its labels and slider and unchecks colour. Unchecking resets
     * the slider to 0, which maps to 6000 if white balance is turned on again and saved untouched.
     */
    private static void onLedWhiteBalanceToggled(TextView coolTextView, TextView warmTextView, AppCompatSeekBar ledWhiteBalanceSeekBar, Switch colorSwitch, CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            coolTextView.setVisibility(View.VISIBLE);
            warmTextView.setVisibility(View.VISIBLE);
            ledWhiteBalanceSeekBar.setVisibility(View.VISIBLE);
            colorSwitch.setChecked(false);
        }else {
            coolTextView.setVisibility(View.GONE);
            warmTextView.setVisibility(View.GONE);
            ledWhiteBalanceSeekBar.setVisibility(View.GONE);
            ledWhiteBalanceSeekBar.setProgress(0);
        }
    }

    /**
     * Checking colour unchecks white balance, whose listener then hides and resets its slider; a
     * picker still at 0 paints the preview with the primary colour.
     */
    private void onLedColorToggled(ColorSeekBar ledColorPicker, CardView ledColorImageView, Switch whiteBalanceSwitch, CompoundButton buttonView, boolean isChecked) {
        if(isChecked) {
            ledColorPicker.setVisibility(View.VISIBLE);
            ledColorImageView.setVisibility(View.VISIBLE);
            whiteBalanceSwitch.setChecked(false);

            if(ledColorPicker.getColor() == 0)
                ledColorImageView.setCardBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
        }else {
            ledColorPicker.setVisibility(View.GONE);
            ledColorImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Same filter as the magic board preview: values 0 and -65536 leave the card unchanged.
     */
    private static void applyCardColor(CardView ledColorImageView, int color) {
        if(color == 0 || color == -65536)
            return;
        ledColorImageView.setCardBackgroundColor(color);
    }

    /**
     * Builds a new LED action from the checked switches only; each optional key is written only
     * when the device config declares it and its switch is on.
     */
    private void saveLedConfig(Switch brightnessSwitch, AppCompatSeekBar brightnessSeekBar, String brightnessKey, JSONObject deviceConfig, String whiteBalanceKey, Switch whiteBalanceSwitch, AppCompatSeekBar whiteBalanceSeekBar, String coolorKey, Switch colorSwitch, ColorSeekBar ledColorPicker, JSONObject ledConfig, int index, Dialog configLedDialog, View view) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pow", 1);
            if(brightnessSwitch.isChecked()) {
                int brightness = brightnessSeekBar.getProgress();
                if(brightness < 1)
                    brightness = 1;
                jsonObject.put(brightnessKey, brightness);
            }

            if(deviceConfig.has(whiteBalanceKey)) {
                if (whiteBalanceSwitch.isChecked()) {
                    // Slider 0..100 maps to 6000..3000 in integer steps, e.g. progress 40 gives 40
                    // * 3000 / 100 = 1200 and 6000 - 1200 = 4800, the inverse of the prefill
                    // mapping.
                    int value = (whiteBalanceSeekBar.getProgress() * 3000) / 100;
                    value = 6000 - value;
                    jsonObject.put(whiteBalanceKey, value);
                }
            }

            if(deviceConfig.has(coolorKey)) {
                if (colorSwitch.isChecked()) {
                    int color = ledColorPicker.getColor();
                    // A picker value of 0 falls back to the saved colour, or the app's primary
                    // colour, before packing into 0xRRGGBB without alpha.
                    if(color == 0)
                        color = ledConfig.optInt("color", activity.getResources().getColor(R.color.colorPrimary));
                    int rgb = ((Color.red(color)) << 16);
                    rgb += (Color.green(color) << 8);
                    rgb += Color.blue(color);
                    jsonObject.put(coolorKey, rgb);
                }
            }

            actions.set(index, jsonObject);
            activity.getRoutine().setAction(deviceIds.get(index), actions.get(index));
        } catch (JSONException e) {
            Logger.error(e);
        }

        configLedDialog.dismiss();
    }

    /**
     * Builds a single-slider dimmer dialog for switchboard-type devices with a dimmer channel.
     * Brightness runs 0..100 percent and is stored nested, as {"dim":{"dim":N}}.
     */
    private Dialog createDimmerDialog(Device device, JSONObject switchboardConfig, int index) {
        final Dialog configDimmerDialog = new Dialog(activity);
        configDimmerDialog.setContentView(R.layout.dialog_routine_dimmer_config);
        Window window = configDimmerDialog.getWindow();

        if(window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button cancel = configDimmerDialog.findViewById(R.id.dialog_routine_dimmer_config_cancel_button);
        Button save = configDimmerDialog.findViewById(R.id.dialog_routine_dimmer_config_saveChanges_button);

        final SeekBar seekBar = configDimmerDialog.findViewById(R.id.dimmer_seekbar);
        final TextView brightnessTextView =  configDimmerDialog.findViewById(R.id.dimmer_progress_textView);
        seekBar.setMax(100);

        // Without a "dim" object, or without "dim" inside it, the slider starts at 100.
        JSONObject dim = switchboardConfig.optJSONObject("dim");
        int brightness = 100;
        if(dim != null) {
            brightness = dim.optInt("dim", 100);
        }
        // Set before the listener is attached, so the label is written once below rather than by
        // the listener.
        seekBar.setProgress(brightness);
        String progressStr = "Brightness: " + brightness + " %";
        brightnessTextView.setText(progressStr);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                String progressStr = "Brightness: " + i + " %";
                brightnessTextView.setText(progressStr);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        save.setOnClickListener(view -> saveDimmerLevel(seekBar, index, configDimmerDialog, view));
        cancel.setOnClickListener(view -> dismissDimmerDialog(configDimmerDialog, view));

        return configDimmerDialog;
    }

    private static void dismissDimmerDialog(Dialog configDimmerDialog, View view) {
        configDimmerDialog.dismiss();
    }

    /**
     * Writes {"pow":1,"dim":{"dim":N}} from the slider, e.g. progress 65 gives
     * {"pow":1,"dim":{"dim":65}}, replacing the whole action including any other channel keys it
     * held.
     */
    private void saveDimmerLevel(final SeekBar seekBar, int index, Dialog configDimmerDialog, View view) {
        JSONObject jsonObject = new JSONObject();

        JSONObject levelObject = new JSONObject();

        try {
            levelObject.put("dim", seekBar.getProgress());
            jsonObject.put("pow", 1);
            jsonObject.put("dim", levelObject);
            actions.set(index, jsonObject);
            activity.getRoutine().setAction(deviceIds.get(index), actions.get(index));
        } catch (JSONException e) {
            Logger.error(e);
        }
        configDimmerDialog.dismiss();
    }

}
