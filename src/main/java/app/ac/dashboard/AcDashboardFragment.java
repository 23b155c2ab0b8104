/*
 * Renders an air-conditioner dashboard inside a device activity and turns taps, seek-bar releases
 * and scene choices into small JSON state patches passed to activity.applyState. onCreate builds
 * the parsed device model held in state and merges the scenes saved under the thing's "scene" user
 * config into its sensor and config maps. onCreateView then binds the views and wires each
 * control. onResume redraws everything through onEvent before starting polling, which onPause
 * stops. onEvent reads a snapshot of the device and decides which indicators, timers and controls
 * are shown or enabled, with an active scene's saved values overriding the displayed temperature,
 * mode and speed. Long-pressing a scene opens an edit dialog whose save path sends the merged
 * scene map to the server through IaceApi and, on success, stores it on the local thing and
 * applies the scene.
 */
package app.ac.dashboard;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.db.dbModels.Room;
import com.galvoza.db.dbModels.Device;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.GroupDashboardActivity;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;
import com.joanzapata.iconify.widget.IconButton;

import app.adapter.BaseDashboardFragment;
import app.adapter.ThingToggleAdapter2;
import app.chart.PollingHandler;
import app.device.AppStore;
import app.device.DeviceBaseActivity;
import app.rallelor.api.IaceApi;
import app.model.ControllerComponent;
import app.model.MetricAttribute;
import app.model.TimerFeatureConfig;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate must have built state before onCreateView and onEvent run, because both read it
 * directly. The view fields are assigned only in onCreateView and stay null until then.
 */
public class AcDashboardFragment extends BaseDashboardFragment {

    public final static String LOG_TAG = AcDashboardFragment.class.getSimpleName();
    private ImageButton powerButton;
    private TextView roomTempText;
    private ImageView acIcon ,roomTempIcon;
    private TextView onTimerText;
    private RelativeLayout onTimerLayout;
    private TextView offTimerText;
    private TextView powerOffText;
    private RelativeLayout offTimerLayout;
    private RelativeLayout timerLayout;
    private LinearLayout powerLayout;
    private LinearLayout coolerModesLayout;
    private RelativeLayout coandaLayout;
    private RelativeLayout swingLayout;
    private RecyclerView timerRecyclerView;
    private RecyclerView modesRecyclerView;
    private RecyclerView swingRecyclerView;
    /**
     * Created in onCreateView only when state.hasMode() is true, so its callers check that first.
     */
    private ThingToggleAdapter2 modesAdapter;
    /**
     * Created in onCreateView only when state.hasScenes() is true and building it does not throw.
     */
    private SceneToggleAdapter scenesAdapter;
    /**
     * Shows the setpoint text written by onEvent. Temperature steps are computed from device state
     * and scene data, not parsed back from this text.
     */
    private EditText tempEditText;
    private TextView speedText, faultText;
    private RelativeLayout cleanFilterLayout, speedLayout;
    private Button increaseButton, decreaseButton;
    /**
     * Created in onCreate only when the model reports metrics and the host is a
     * ThingDashboardActivity. Otherwise it stays null, which is why onResume and onPause check it.
     */
    private PollingHandler pollingHandler;
    private SeekBar speedSeekBar;
    private TextView speedMinLabel, speedMaxLabel;
    private RelativeLayout feedbackLayout;
    /**
     * The thing's user config JSON for a ThingDashboardActivity, or an empty object for other
     * hosts. onCreate reads saved scenes from its "scene" key.
     */
    private JSONObject thingConfig;
    /**
     * Parsed dashboard model built in onCreate from the activity's device status. It supplies
     * property names, ranges, feature flags, scenes and the per-update snapshot that onEvent draws
     * from.
     */
    private app.ac.dashboard.DeviceState state;
    /**
     * Taken from the thing's bridge flag in onCreate; it stays false for non-thing hosts.
     */
    private boolean bridge;
    /**
     * The editor most recently built by showEditSceneDialog. The cancel button and both upload
     * callbacks dismiss it, and opening the editor again replaces it.
     */
    private Dialog editSceneDialog;
    /**
     * Host activity, cast in onCreate. It is used to read device state and to send patches through
     * applyState.
     */
    private DeviceBaseActivity activity;

    /**
     * Sends a setpoint one degree higher than the value it treats as current. Current starts as
     * the device state's temperature (minRange if absent) and is replaced by the active scene's
     * saved temperature. If it is zero, it becomes the range max (default 30). With maxRange 30, a
     * current of 29 sends 30, while a current of 30 returns without sending because 30 > 29.
     */
    private void increaseTemperature(int minRange, int maxRange, View v) {
        try {
            JSONObject newState = new JSONObject();
            JSONObject devState = activity.getDeviceState();
            int current;
            FunctionInfo sceneInfo;
            // Step size; the upper-bound check below subtracts it so the step never goes past
            // maxRange.
            int op = 1;

            current = devState.optInt(state.getTemperature().getName(), minRange);
            String sceneId = state.getSnapshot(activity.getDevice()).getSceneId();
            // An active scene dictates the temperature to step from
            if (!sceneId.equalsIgnoreCase("0")) {
                // A scene id not in the sensor map, or one with no states, ends the tap without
                // sending anything. Only the first states entry is read, and if it lacks the
                // temperature key the JSONException is logged and the device value is kept.
                try {
                    sceneInfo = state.getSensors().get(sceneId);
                    if (sceneInfo != null) {
                        if (sceneInfo.getStates() != null && sceneInfo.getStates().length() != 0) {
                            JSONObject jsonObject = sceneInfo.getStates().getJSONObject(0);
                            current = jsonObject.getInt(state.getTemperature().getName());
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } catch (JSONException jsonException) {
                    Log.d(LOG_TAG, jsonException.toString());
                }
            }

            try {
                // Zero is treated as unset, so stepping starts from the range max. For example, 0
                // with a max of 28 becomes 28, and the bound check then stops the step if maxRange
                // is also 28.
                if (current == 0 && state.getTemperature() != null) {
                    current = state.getTemperature().getRange().optInt("max", 30);
                }
            } catch (JSONException jsonException) {
                Log.d(LOG_TAG, jsonException.toString());
            }

            if (current > maxRange - op) {
                return;
            }

            // Only the temperature key is sent, as a one-key patch such as {"<temperature
            // property>": 25}, and the device state is left to applyState.
            newState.put(state.getTemperature().getName(), ++current);
            activity.applyState(newState);
        } catch (JSONException e) {
            Log.w(LOG_TAG, e.toString());
        }
    }

    /**
     * Builds one label per fan speed step under the speed seek bar. It is posted from onCreateView so that
     * the bar has a measured width when this runs.
     */
    private void populateSpeedLabels(LinearLayout ll) {
        Map<String, String> labels = new HashMap<>();
        // With no fan speed property or a max of zero, no labels are built; the zero check also
        // keeps the width division below from dividing by zero.
        if (state.getFanSpeedProperty() == null || state.getMaxFanSpeed() == 0) {
            return;
        }
        try {
            labels = new HashMap<>();
            // Labels are read from the property's options "labels" object, keyed by step number as
            // a string. If that object is missing, the exception is logged and the map stays
            // empty.
            JSONObject label = state.getFanSpeedProperty().getOptions().getJSONObject("labels");
            Log.d(LOG_TAG, label.toString());
            Iterator<String> keys = label.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                labels.put(key, label.optString(key, ""));
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.toString());
        }

        int width = speedSeekBar.getWidth();
        // Padding is subtracted so the labels line up with the track rather than the whole view;
        // for example, a width of 600 with 20 px padding on each side leaves 560.
        int seekBarThumbOffset = speedSeekBar.getPaddingLeft() + speedSeekBar.getPaddingRight();
        int availableWidth = width - seekBarThumbOffset;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // One label per speed step, spread evenly under the seek bar
        for (int itemPosition = 0; itemPosition <= state.getMaxFanSpeed(); itemPosition++) {
            TextView tv = new TextView(activity);
            tv.setLayoutParams(layoutParams);
            try {
                tv.setText(Room.toTitleCase(labels.get(String.valueOf(itemPosition))));
            } catch (Exception e) {
                tv.setText(String.valueOf(itemPosition));
            }
            // Each label's width is availableWidth divided by the max step using integer division.
            // For example, 560 / 4 gives 140 px, while steps run from 0 to max inclusive, so max 4
            // adds five labels.
            tv.setWidth(availableWidth / state.getMaxFanSpeed());
            tv.setTextSize(12);

            ll.addView(tv);
        }
    }

    /**
     * Success callback for the scene upload. It re-enables save, applies the edited scene to the
     * device, and then mirrors the saved scene into the local thing's user config and persists it
     * through AppStore.updateThing. Existing scenes are copied key by key, and the edited one
     * overwrites the entry stored under its name. The cast to ThingDashboardActivity holds because
     * sendSceneUpdate only issues the request for that host.
     */
    private void onSceneUpdated(IconButton btnSave, FunctionInfo function, String response) {
        btnSave.setEnabled(true);
        // The scene is applied before the local config is touched, so the device receives it even
        // if writing the config below fails.
        sendSceneSelection(function);
        try {
            JSONObject config = ((ThingDashboardActivity) activity).getThing().getUserConfigJson();
            JSONObject scenes = new JSONObject();
            Log.d(LOG_TAG, config.toString());
            if (config.has("scene")) {
                Iterator<String> iterator = config.getJSONObject("scene").keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    scenes.put(key, config.getJSONObject("scene").getJSONObject(key));
                }
            }
            scenes.put(function.getName(), function.toJson());
            config.put("scene", scenes);
            ((ThingDashboardActivity) activity).getThing().setUserConfigJson(config.toString());
            AppStore.updateThing(activity, ((ThingDashboardActivity) activity).getThing());
        } catch (JSONException e) {
            activity.showSimpleErrorDialog(getString(R.string.fragment_edit_scene_unable_update_msg));
            Log.d(LOG_TAG, e.toString());
        }

        // Dismissed last, after both the apply and the local save. A JSON failure above shows an
        // error dialog but still closes the editor.
        if (editSceneDialog != null && editSceneDialog.isShowing()) {
            editSceneDialog.dismiss();
        }
    }

    /**
     * Closes the editor and picks a message by error type. No connection and timeout get their own
     * strings. A client error uses the response body decoded as UTF-8 when it has one, and
     * anything else gets the generic server error.
     */
    private void onSceneError(VolleyError error) {
        Log.e(LOG_TAG, error.toString());
        if (editSceneDialog != null && editSceneDialog.isShowing()) {
            editSceneDialog.dismiss();
        }
        CharSequence msg = getText(R.string.app_server_error);
        if (error instanceof NoConnectionError) {
            msg = getText(R.string.app_no_internet);
        } else if (error instanceof TimeoutError) {
            msg = getText(R.string.app_timeout_error);
        } else if (error instanceof ClientError) {
            if (error.networkResponse.data != null) {
                msg = new String(error.networkResponse.data, StandardCharsets.UTF_8);

                Log.e(LOG_TAG, msg.toString());
            }
        }

        try {

            // If the chosen text parses as JSON with a "message" field, only that field is shown;
            // for example, a body {"message":"Name taken"} shows "Name taken". Plain text, or JSON
            // without that field, throws and is shown unchanged by the catch.
            JSONObject msgJson = new JSONObject(msg.toString());
            Log.e(LOG_TAG, msg.toString());
            activity.showSimpleErrorDialog(msgJson.getString("message"));

        } catch (JSONException e) {
            activity.showSimpleErrorDialog(msg.toString());
            Log.e(LOG_TAG, e.toString());
        }

    }

    /**
     * Shows the mode spinner when the switch is on and hides it otherwise. It also sets the switch
     * to the state the listener was called with, which leaves it unchanged.
     */
    private static void toggleModeSpinner(Spinner spinner, SwitchCompat toggle, CompoundButton buttonView,
                                          boolean isChecked) {
        if (isChecked) {
            spinner.setVisibility(View.VISIBLE);
            toggle.setChecked(true);
        } else {
            spinner.setVisibility(View.GONE);
            toggle.setChecked(false);
        }
    }

    /**
     * Turning the temperature section on reloads atomicTemp and the text from the scene's saved
     * temperature, or minRange if the scene has none. Switching off and on again therefore
     * discards any +/- changes made in between. Turning it off only hides the controls, and
     * saveScene ignores atomicTemp while the switch is off.
     */
    private static void toggleTempControls(EditText tempEditText, Button tempMinus, Button tempPlus,
                                           AtomicInteger atomicTemp, JSONObject sceneVars, String tempProperty,
                                           int minRange, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            tempEditText.setVisibility(View.VISIBLE);
            tempMinus.setVisibility(View.VISIBLE);
            tempPlus.setVisibility(View.VISIBLE);
            atomicTemp.set(sceneVars.optInt(tempProperty, minRange));
            tempEditText.setText(sceneVars.optInt(
                    tempProperty, minRange) + " \u00b0C");
        } else {
            tempEditText.setVisibility(View.GONE);
            tempMinus.setVisibility(View.GONE);
            tempPlus.setVisibility(View.GONE);
        }
    }

    /**
     * Steps the dialog's pending temperature up by one, stopping at maxRange, and rewrites the
     * text as "N °C". The value lives in atomicTemp, a mutable holder that the dialog's lambdas
     * share; the text is display only. With maxRange 30, 29 becomes 30 and a further press does
     * nothing.
     */
    private static void increaseSceneTemp(EditText tempEditText, AtomicInteger atomicTemp,
                                          int maxRange, View view) {
        if (tempEditText.getText() == null) {
            return;
        }
        int temp = atomicTemp.get();
        if (temp >= maxRange)
            return;
        atomicTemp.set(++temp);
        tempEditText.setText(temp + " \u00b0C");
    }

    /**
     * Mirror of increaseSceneTemp, stopping at minRange: with minRange 16, 17 becomes 16 and
     * further presses do nothing.
     */
    private static void decreaseSceneTemp(EditText tempEditText, AtomicInteger atomicTemp,
                                          int minRange, View view) {
        if (tempEditText.getText() == null) {
            return;
        }
        int temp = atomicTemp.get();
        if (temp <= minRange)
            return;
        atomicTemp.set(--temp);
        tempEditText.setText(temp + " \u00b0C");
    }

    /**
     * Shows or hides the seek bar row only. atomicSpeed keeps its value either way, and saveScene
     * uses it only while the switch is checked.
     */
    private static void toggleSpeedBar(RelativeLayout speedBarLayout, CompoundButton buttonView,
                                       boolean isChecked) {
        if (isChecked) {
            speedBarLayout.setVisibility(View.VISIBLE);
        } else {
            speedBarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Cancel only closes the dialog; it sends nothing.
     */
    private void dismissEditDialog(View view) {
        editSceneDialog.dismiss();
    }

    /**
     * Validates the name, writes the chosen values into the scene object, and uploads the whole
     * scene map as a user preference. Only sections whose switch is checked contribute a key. For
     * example, a scene saved with just temperature 24 gets states [{"<temperature property>":24}].
     * The scene object is changed in place before the upload, and nothing is sent unless the host
     * is a ThingDashboardActivity.
     */
    void saveScene(TextInputEditText sceneNameEdit, FunctionInfo sceneInfo, SwitchCompat tempToggle,
                           String tempProperty, AtomicInteger atomicTemp, SwitchCompat speedToggle,
                           String speedProperty, AtomicInteger atomicSpeed, SwitchCompat modeToggle,
                           Spinner modeSpinner, Map<String, Integer> modeValues, String modeProperty,
                           IconButton btnSave, View view) {
        // The trimmed name must be 3 to 15 characters: "AB" shows an error and stops, while
        // "Night" is accepted. If the text is null, the label is left unchanged and saving
        // continues.
        if (sceneNameEdit.getText() != null) {
            String temp = sceneNameEdit.getText().toString().trim();
            if (temp.length() < 3 || temp.length() > 15) {
                sceneNameEdit.setError("\"Scene name must be of 3 to 15 letters\"");
                return;
            } else {
                sceneInfo.setLabel(temp);
            }
        }

        JSONObject values = new JSONObject();
        JSONArray states = new JSONArray();

        try {
            // An exception while building values is logged, and states is then not replaced on the
            // scene.
            if (tempToggle.isChecked()) {
                values.put(tempProperty, atomicTemp.get());
            }
            if (speedToggle.isChecked()) {
                values.put(speedProperty, atomicSpeed.get());
            }
            if (modeToggle.isChecked()) {
                // The spinner shows upper-case labels while modeValues is keyed by lower case, so
                // the selection is lower-cased for the lookup; for example, "COOL" finds "cool". A
                // label with no entry leaves mode out of the scene.
                String selectedMode = (String) modeSpinner.getSelectedItem();
                if (!modeValues.isEmpty() && modeValues.containsKey(selectedMode.toLowerCase()))
                    values.put(modeProperty, modeValues.get(selectedMode.toLowerCase()));
            }
            // states holds this one object, the same single entry that the dashboard later reads
            // with getJSONObject(0).
            states.put(values);
            sceneInfo.setStates(states);
        } catch (JSONException e) {
            Log.d(LOG_TAG, e.toString());
        }

        JSONObject prefs = new JSONObject();
        JSONObject sceneCfg = new JSONObject();

        if (activity instanceof ThingDashboardActivity) {
            try {
                // Existing scenes are copied first so the upload carries every saved scene, with
                // this scene's entry replacing the one stored under its name.
                if (((ThingDashboardActivity) activity).getThing().getUserConfigJson().has("scene")) {
                    JSONObject scenes = ((ThingDashboardActivity) activity).getThing().getUserConfigJson().getJSONObject("scene");
                    Iterator<String> iterator = scenes.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        sceneCfg.put(key, scenes.getJSONObject(key));
                    }
                }

                sceneCfg.put(sceneInfo.getName(), sceneInfo.toJson());
                // The preference names the thing by udid and the config key "scene". Its value is
                // the complete scene map, not only the edited scene.
                prefs.put("udid", ((ThingDashboardActivity) activity).getThing().getUdid());
                prefs.put("key", "scene");
                prefs.put("value", sceneCfg);

                sendSceneUpdate(prefs, sceneInfo, btnSave);
                Log.d(LOG_TAG, prefs.toString());

            } catch (JSONException e) {
                activity.showSimpleErrorDialog(getString(R.string.fragment_edit_scene_unable_update_msg));
                Log.d(LOG_TAG, e.toString());
            }
        }
    }

    /**
     * Clears the power tint to black and the mode highlights at the start of each onEvent, so the
     * branches after it only need to set what applies.
     */
    private void resetPowerState() {
        powerButton.setColorFilter(Color.parseColor("#000000"));
        if (state.hasMode()) {
            modesAdapter.resetIndicators();
        }
    }

    /**
     * Disables save and changes its text while the request runs; onSceneUpdated re-enables it on
     * success. The request is made only for a ThingDashboardActivity host.
     */
    private void sendSceneUpdate(JSONObject prefs, FunctionInfo function, IconButton btnSave) {
        btnSave.setText(getString(R.string.dialog_change_room_btn_txt));
        btnSave.setEnabled(false);
        if (activity instanceof ThingDashboardActivity) {
            IaceApi.updateUserPrefs(activity.getInstance(), prefs, response -> onSceneUpdated(btnSave, function, response), error -> onSceneError(error));
        }
    }


    /**
     * Builds a fresh scene editor each time and preloads each section from the scene's first saved
     * state. A section whose key is present starts switched on with that value; otherwise it
     * starts off and hidden. The mode, temperature and speed sections are shown only when state
     * reports the matching feature. Chosen values stay in atomicTemp, atomicSpeed and the spinner
     * until save, which passes them all to saveScene.
     */
    private void showEditSceneDialog(FunctionInfo function) {
        editSceneDialog = new Dialog(activity);
        editSceneDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editSceneDialog.setCancelable(true);
        editSceneDialog.setContentView(R.layout.dialog_ac_edit_scene);

        Window window = editSceneDialog.getWindow();
        // Without a window, the dialog is never wired or shown.
        if (window == null)
            return;

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        RelativeLayout tempLayout = editSceneDialog.findViewById(R.id.dialog_ac_scene_temp_layout);
        SwitchCompat tempSwitch = editSceneDialog.findViewById(R.id.dialog_ac_scene_temp_switch);
        EditText tempEditText = editSceneDialog.findViewById(R.id.dialog_ac_scene_temp_editText);
        Button tempPlus = editSceneDialog.findViewById(R.id.dialog_ac_scene_temp_plus);
        Button tempMinus = editSceneDialog.findViewById(R.id.dialog_ac_scene_temp_minus);

        RelativeLayout modeLayout = editSceneDialog.findViewById(R.id.dialog_ac_scene_mode_rl);
        Spinner modeSpinner = editSceneDialog.findViewById(R.id.dialog_ac_scene_mode_spinner);
        SwitchCompat modeSwitch = editSceneDialog.findViewById(R.id.dialog_ac_scene_mode_switch);

        RelativeLayout speedLayout = editSceneDialog.findViewById(R.id.dialog_ac_scene_speed_rl);
        SwitchCompat speedSwitch = editSceneDialog.findViewById(R.id.dialog_ac_scene_speed_toggle);
        RelativeLayout speedSeekBarLayout = editSceneDialog.findViewById(R.id.dialog_ac_scene_speed_bar_rl);
        TextView minSpeedTv = editSceneDialog.findViewById(R.id.dialog_ac_scene_min_speed_tv);
        TextView maxSpeedTv = editSceneDialog.findViewById(R.id.dialog_ac_scene_max_speed_tv);
        SeekBar speedSeekBar = editSceneDialog.findViewById(R.id.dialog_ac_scene_speed_seekbar);

        TextInputEditText sceneNameEdit = editSceneDialog.findViewById(R.id.dialog_ac_scene_sceneName_edt);

        IconButton btnSave = editSceneDialog.findViewById(R.id.dialog_device_config_ac_saveChanges_button);
        Button btnCancel = editSceneDialog.findViewById(R.id.dialog_device_config_ac_cancel_button);

        // A null scene returns without wiring or showing the dialog.
        if (function == null) {
            return;
        }

        sceneNameEdit.setText(function.getLabel());
        String tempProperty = "";
        String speedProperty = "";
        String modeProperty = "";

        JSONObject sceneVars = new JSONObject();
        // A scene with no states leaves sceneVars empty, so every section starts switched off.
        if (function.getStates() == null || function.getStates().length() == 0) {
        } else {
            try {
                sceneVars = function.getStates().getJSONObject(0);
            } catch (JSONException jsonException) {
                Log.d(LOG_TAG, jsonException.toString());
            }
        }

        AtomicInteger atomicTemp = new AtomicInteger();
        AtomicInteger atomicSpeed = new AtomicInteger();
        // The 0 and 1 temperature bounds apply only when the range cannot be read. The speed
        // bounds are used only inside the try that reads them.
        int minTempRange = 0, maxTempRange = 1, minSpeedRange, maxSpeedRange;

        List<String> modes = new ArrayList<>();
        Map<String, Integer> modeValues = new HashMap<>();

        if (state.hasMode()) {
            modeLayout.setVisibility(View.VISIBLE);
            try {
                JSONObject modeProps = state.getModeProperty().getOptions();
                // Map lower-case mode labels to their numeric values for saving
                if (modeProps.has("values") && modeProps.has("labels") &&
                        modeProps.get("values") instanceof JSONArray) {
                    // Example: values [1,2] with labels {"1":"cool","2":"heat"} give modeValues
                    // {cool=1, heat=2}. A value with no label is skipped.
                    for (int i = 0; i < modeProps.getJSONArray("values").length(); i++) {
                        int modeValue = modeProps.getJSONArray("values").getInt(i);
                        if (modeProps.getJSONObject("labels").has(String.valueOf(modeValue)))
                            modeValues.put(modeProps.getJSONObject("labels").getString(String.valueOf(modeValue)).toLowerCase(), modeValue);
                    }
                }
                modeProperty = state.getModeProperty().getName();
                modeProps = state.getModeProperty().getOptions();
                JSONObject modeLabels = modeProps.getJSONObject("labels");
                JSONArray modeValueJson = modeProps.getJSONArray("values");
                // The same options build the spinner list in values order and in upper case, such
                // as ["COOL","HEAT"]. The values are read as strings here so they can index the
                // labels object.
                for (int i = 0; i < modeValueJson.length(); i++) {
                    String modeValue = modeValueJson.getString(i);
                    if (modeLabels.has(modeValue)) {
                        modes.add(modeLabels.getString(modeValue).toUpperCase());
                    }
                }
                // The spinner list and modeValues must come from the same labels, because
                // saveScene maps the spinner text back through modeValues.
                ArrayAdapter spinnerAdapter = new ArrayAdapter<>(editSceneDialog.getContext(), R.layout.support_simple_spinner_dropdown_item, modes);
                modeSpinner.setAdapter(spinnerAdapter);
                modeLayout.setVisibility(View.VISIBLE);
                modeSwitch.setVisibility(View.VISIBLE);
                modeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> toggleModeSpinner(modeSpinner, modeSwitch, buttonView, isChecked));
                // The scene's stored mode number is turned back into its label and looked up in
                // the spinner list. An unknown number throws and is logged, leaving the switch on
                // with the spinner at its default selection.
                if (sceneVars.has(modeProperty)) {
                    modeSwitch.setChecked(true);
                    int index = modes.indexOf(modeLabels
                            .getString(sceneVars.getString(modeProperty))
                            .toUpperCase());
                    if (index != -1) {
                        modeSpinner.setSelection(index);
                    }
                } else {
                    modeSwitch.setChecked(false);
                    modeSpinner.setVisibility(View.GONE);
                }

            } catch (JSONException | NullPointerException e) {
                Log.e(LOG_TAG, e.toString());
            }
        } else {
            modeLayout.setVisibility(View.GONE);
        }

        if (state.getTemperature() != null) {
            tempLayout.setVisibility(View.VISIBLE);
            try {
                JSONObject temperature;
                tempProperty = state.getTemperature().getName();
                temperature = state.getTemperature().getRange();
                // getInt throws if a bound is missing, so the earlier defaults remain for
                // whichever bound was not read.
                minTempRange = temperature.getInt("min");
                maxTempRange = temperature.getInt("max");
            } catch (JSONException jsonException) {
                Log.d(LOG_TAG, jsonException.toString());
            }

            // The lambdas below need effectively final captures, so the values settled by the try
            // are copied into finals.
            final JSONObject finalSceneVars = sceneVars;
            final String finalTempProperty = tempProperty;
            final int finalMinTempRange = minTempRange, finalMaxTempRange = maxTempRange;
            tempLayout.setVisibility(View.VISIBLE);
            tempSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> toggleTempControls(tempEditText, tempMinus, tempPlus, atomicTemp,
                    finalSceneVars, finalTempProperty, finalMinTempRange, buttonView, isChecked));
            tempPlus.setOnClickListener(v -> increaseSceneTemp(tempEditText, atomicTemp, finalMaxTempRange, v));
            tempMinus.setOnClickListener(v -> decreaseSceneTemp(tempEditText, atomicTemp, finalMinTempRange, v));
            // The switch is checked after its listener is attached, so if its state changes,
            // toggleTempControls loads atomicTemp. The text is also set here.
            if (sceneVars.has(tempProperty)) {
                tempSwitch.setChecked(true);
                tempEditText.setText(sceneVars.optInt(
                        tempProperty, minTempRange) + " \u00b0C");
            } else {
                tempSwitch.setChecked(false);
                tempEditText.setVisibility(View.GONE);
                tempMinus.setVisibility(View.GONE);
                tempPlus.setVisibility(View.GONE);
            }
        } else {
            tempLayout.setVisibility(View.GONE);
        }

        if (state.hasFanSpeed()) {
            speedLayout.setVisibility(View.VISIBLE);
            try {
                speedProperty = state.getFanSpeedProperty().getName();
                JSONObject fanSpeedConfig = state.getFanSpeedProperty().getRange();
                minSpeedRange = fanSpeedConfig.getInt("min");
                maxSpeedRange = fanSpeedConfig.getInt("max");
                minSpeedTv.setText(String.valueOf(minSpeedRange));
                maxSpeedTv.setText(String.valueOf(maxSpeedRange));
                // Only the max is applied to the bar; the min is shown as text.
                speedSeekBar.setMax(maxSpeedRange);
            } catch (JSONException e) {
                Log.d(LOG_TAG, e.toString());
            }

            // The speed switch only toggles the bar's row; the value itself is taken from the seek
            // bar on release.
            speedSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> toggleSpeedBar(speedSeekBarLayout,
                    buttonView, isChecked));
            speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The pending speed is taken only when the user lifts the thumb; changes while
                    // dragging are not recorded.
                    atomicSpeed.set(seekBar.getProgress());
                }
            });

            if (sceneVars.has(speedProperty)) {
                speedSwitch.setChecked(true);
                speedSeekBarLayout.setVisibility(View.VISIBLE);
                // The stored speed becomes 0 if the value cannot be read as an integer.
                atomicSpeed.set(sceneVars.optInt(
                        speedProperty, 0));
                speedSeekBar.setProgress(atomicSpeed.get());
            } else {
                speedSwitch.setChecked(false);
                speedSeekBarLayout.setVisibility(View.GONE);
            }

        } else {
            speedLayout.setVisibility(View.GONE);
        }

        btnCancel.setOnClickListener(this::dismissEditDialog);
        // The property names are copied into finals for the save lambda. Each stays "" when its
        // feature is absent or its lookup failed before the name was set.
        final String saveTempProperty = tempProperty;
        final String saveSpeedProperty = speedProperty;
        final String saveModeProperty = modeProperty;
        btnSave.setOnClickListener(v -> saveScene(sceneNameEdit, function, tempSwitch, saveTempProperty, atomicTemp,
                speedSwitch, saveSpeedProperty, atomicSpeed, modeSwitch, modeSpinner, modeValues, saveModeProperty,
                btnSave, v));

        // The dialog is not shown if the activity is finishing.
        if (!activity.isFinishing()) {
            editSceneDialog.show();
        }
    }

    /**
     * Formats a duration in seconds as hours and minutes, dropping seconds and zero parts. For
     * example, 5400 gives "1h 30m", 7200 gives "2h" and 1500 gives "25m". Only an exact 0 returns
     * an empty string, so 45 gives "0m".
     */
    private String formatDuration(int duration) {
        if (duration == 0) {
            return "";
        }
        int hrs = duration / 3600;
        int mins = (duration / 60) % 60;
        if (hrs == 0) {
            return mins + "m";
        } else if (mins == 0) {
            return hrs + "h";
        } else {
            return hrs + "h " + mins + "m";
        }

    }

    /**
     * Disables the temperature buttons, the speed bar, and any mode and scene buttons. onEvent
     * calls it when power is off and when the secondary level equals 1.
     */
    private void disableControls() {
        decreaseButton.setEnabled(false);
        increaseButton.setEnabled(false);
        speedSeekBar.setEnabled(false);

        if (state.hasMode()) {
            modesAdapter.disableAll();
        }

        if (state.hasScenes()) {
            scenesAdapter.disableAll();
        }
    }

    /**
     * Exact inverse of disableControls. onEvent runs it on every powered-on update, before later
     * checks there may disable the controls again.
     */
    private void enableControls() {
        decreaseButton.setEnabled(true);
        increaseButton.setEnabled(true);
        speedSeekBar.setEnabled(true);

        if (state.hasMode()) {
            modesAdapter.enableAll();
        }

        if (state.hasScenes()) {
            scenesAdapter.enableAll();
        }
    }

    /**
     * Called by the modes adapter with the chosen mode number. It sends {"mode": n} only when that
     * differs from the device state's "mode", which counts as -1 when absent, so the first choice
     * on such a device is sent.
     */
    private void setMode(int mode) {
        try {
            JSONObject newState = new JSONObject();
            JSONObject devState = activity.getDeviceState();
            if (devState.optInt("mode", -1) != mode) {
                newState.put("mode", mode);
                activity.applyState(newState);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    /**
     * Stops polling only if it was created for this host.
     */
    @Override
    public void onPause() {
        if (pollingHandler != null)
            pollingHandler.stop();
        super.onPause();
    }

    /**
     * Applies a scene to the device with the patch {"scene":{"value":<name>,"states":<states
     * array>}}, the same shape the scenes adapter sends on a tap. A null scene sends {"scene":{}}.
     */
    public void sendSceneSelection(FunctionInfo function) {
        JSONObject prefs = new JSONObject();
        JSONObject scene = new JSONObject();
        try {
            if (function != null) {
                scene.put("value", function.getName());
                scene.put("states", function.getStates());
            }
            prefs.put("scene", scene);
            activity.applyState(prefs);
        } catch (JSONException e) {
            Log.d(LOG_TAG, e.toString());
        }
    }

    /**
     * Redraws from the current device data before polling restarts. A GroupDashboardActivity is
     * marked online; any other host is cast to ThingDashboardActivity for its connection flag.
     */
    @Override
    public void onResume() {
        if (activity instanceof GroupDashboardActivity) {
            setOfflineState(true, activity.getDeviceUdid());
        } else {
            setOfflineState(((ThingDashboardActivity) activity).isConnected(), activity.getDeviceUdid());
        }
        onEvent(activity.getDevice());
        if (pollingHandler != null)
            pollingHandler.start();
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Redraws the dashboard from one device update. With power on, it enables controls and sets
     * speed, timers, mode, power metric, swing, coanda, room temperature and scene highlights. An
     * active scene then overrides the shown temperature, mode and speed. Later checks for
     * cleaning, the secondary level and a fault code may hide parts again. With power off, it
     * hides most indicators, keeps only a pending on-timer and disables controls.
     */
    @Override
    public void onEvent(DeviceState device) {
        if (activity == null || device == null)
            return;
        resetPowerState();
        Resources r = null;
        // A detached fragment has no context, so nothing is drawn.
        Context context = getContext();
        if (context != null) {
            r = context.getResources();
        } else {
            return;
        }

        if (r == null)
            return;
        app.ac.dashboard.DeviceState.DeviceSnapshot dev = state.getSnapshot(device);
        String sceneId = dev.getSceneId();
        // The setpoint text uses the snapshot's temperature when it is non-zero. Otherwise it uses
        // the active scene's saved temperature, or the range max (default 30) when no scene is
        // active.
        if (state.getTemperature() != null && dev.getMinTemperature() != 0) {
            tempEditText.setText(activity.getString(R.string.ac_dash_temp_txt, dev.getMinTemperature()));
        } else if (!sceneId.equalsIgnoreCase("0")) {
            FunctionInfo function;
            try {
                function = state.getSensors().get(sceneId);
                if (function != null) {
                    // Returning here ends the whole redraw. With an unknown or empty active scene,
                    // everything below keeps what the previous update showed, apart from the power
                    // tint and mode highlights cleared by resetPowerState.
                    if (function.getStates() == null || function.getStates().length() == 0) {
                        return;
                    }
                } else {
                    return;
                }
                JSONObject states = function.getStates().getJSONObject(0);
                if (state.getTemperature() != null) {
                    if (states.has(state.getTemperature().getName())) {
                        tempEditText.setText(activity.getString(R.string.ac_dash_temp_txt, states.getInt(state.getTemperature().getName())));
                    }
                }
            } catch (JSONException jsonException) {
                Log.d(LOG_TAG, jsonException.toString());
            }
        } else {
            try {
                int temp = 30;
                if (state.getTemperature() != null) {
                    temp = state.getTemperature().getRange().optInt("max", 30);
                    tempEditText.setText(activity.getString(R.string.ac_dash_temp_txt, temp));
                }
            } catch (JSONException jsonException) {
                Log.d(LOG_TAG, jsonException.toString());
            }
        }

        if (dev.isOn()) {
            powerButton.setColorFilter(r.getColor(R.color.powerOnColor));
            powerOffText.setVisibility(View.INVISIBLE);
            acIcon.setVisibility(View.VISIBLE);
            feedbackLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.thing_feedback_view_background));
            enableControls();
            if (state.hasFanSpeed()) {
                speedSeekBar.setProgress(dev.getFanSpeed());
            }
            // Only timers named ontimer or offtimer (any case) are handled, each showing its time
            // left through formatDuration; for example, 5400 shows "1h 30m". Both timer layouts
            // start invisible on each update.
            if (state.hasTimer()) {
                onTimerLayout.setVisibility(View.INVISIBLE);
                offTimerLayout.setVisibility(View.INVISIBLE);
                for (TimerFeatureConfig timer : state.getTimers()) {
                    if (timer.getName().equalsIgnoreCase("ontimer")) {
                        int onTimer = dev.getOptionValue(timer.getName());
                        if (onTimer != 0) {
                            onTimerLayout.setVisibility(View.VISIBLE);
                            onTimerText.setText(getString(R.string.ac_dash_on_timer_left, formatDuration(onTimer)));
                        }
                    } else if (timer.getName().equalsIgnoreCase("offtimer")) {
                        int offTimer = dev.getOptionValue(timer.getName());
                        if (offTimer != 0) {
                            offTimerText.setText(getString(R.string.ac_dash_off_timer_left, formatDuration(offTimer)));
                        }
                    }
                }
            } else {
                onTimerLayout.setVisibility(View.INVISIBLE);
                offTimerLayout.setVisibility(View.INVISIBLE);
            }
            if (state.hasMode()) {
                modesAdapter.selectIndicator(dev.getMode());
            }
            // This row shows the power metric label, not the fan speed, and is visible only when
            // the model has a power metric.
            if (state.hasPowerMetric()) {
                speedLayout.setVisibility(View.VISIBLE);
                speedText.setText(dev.getPowerLabel());
            } else {
                speedLayout.setVisibility(View.INVISIBLE);
            }

            if (dev.isVSwing()) {
                swingLayout.setVisibility(View.VISIBLE);
            } else {
                swingLayout.setVisibility(View.INVISIBLE);
            }

            if (dev.isCoanda()) {
                coandaLayout.setVisibility(View.VISIBLE);
            } else {
                coandaLayout.setVisibility(View.INVISIBLE);
            }
            // Visibility is set on every pass of this loop, so the metric processed last decides
            // whether the room temperature shows. Only a metric labelled "room temperature" (any
            // case) shows it.
            if (!state.getMetrics().isEmpty()) {
                for (MetricAttribute attribute : state.getMetrics()) {
                    try {
                        if (attribute.getLabel().equalsIgnoreCase("room temperature")) {
                            roomTempIcon.setVisibility(View.VISIBLE);
                            roomTempText.setVisibility(View.VISIBLE);
                            int currentTemp = dev.getRoomTemperature();
                            roomTempText.setText(currentTemp + " \u00b0C");
                        } else {
                            roomTempIcon.setVisibility(View.GONE);
                            roomTempText.setVisibility(View.GONE);
                        }
                    } catch (JSONException jsonException) {
                        Log.d(LOG_TAG, jsonException.toString());
                    }
                }
            }
            // The scene buttons are refreshed from the latest full device state.
            if (state.hasScenes()) {
                scenesAdapter.updateConfig(activity.getDeviceState());
            }
            // An active scene overrides the shown temperature, mode and speed
            if (!sceneId.equalsIgnoreCase("0")) {
                FunctionInfo function;
                try {
                    function = state.getSensors().get(sceneId);
                    if (function != null) {
                        if (function.getStates() == null || function.getStates().length() == 0) {
                            // As above, an unknown or empty scene ends the redraw here and skips
                            // the cleaning, secondary-level and fault checks.
                            return;
                        }
                    } else {
                        return;
                    }
                    JSONObject states = function.getStates().getJSONObject(0);
                    if (state.getTemperature() != null) {
                        if (states.has(state.getTemperature().getName())) {
                            tempEditText.setText(activity.getString(R.string.ac_dash_temp_txt, states.getInt(state.getTemperature().getName())));
                        }
                    }
                    if (state.getModeProperty() != null) {
                        if (states.has(state.getModeProperty().getName())) {
                            modesAdapter.resetIndicators();
                            // The scene's mode replaces the snapshot's highlight; a value that is
                            // not an integer falls back to mode 1.
                            modesAdapter.selectIndicator(states.optInt(state.getModeProperty().getName(), 1));
                        }
                    }
                    if (state.getFanSpeedProperty() != null) {
                        if (states.has(state.getFanSpeedProperty().getName())) {
                            int speed = states.optInt(state.getFanSpeedProperty().getName(), 1);
                            speedSeekBar.setProgress(speed);
                        }
                    }
                } catch (JSONException jsonException) {
                    Log.d(LOG_TAG, jsonException.toString());
                }
            }
            // A power level of 1 shows the clean-filter notice and hides both timers and the speed
            // row.
            if (state.getLevelProperty() != null) {
                if (dev.getPowerLevel() == 1) {
                    cleanFilterLayout.setVisibility(View.VISIBLE);
                    onTimerLayout.setVisibility(View.GONE);
                    offTimerLayout.setVisibility(View.GONE);
                    speedLayout.setVisibility(View.INVISIBLE);
                } else {
                    cleanFilterLayout.setVisibility(View.GONE);
                }
            }
            if (state.getRangeProperty() != null) {
                // A secondary level of 1 disables every control even though power is on.
                if (dev.getSecondaryLevel() == 1) {
                    disableControls();
                }
            }
            // A non-empty filter value is shown as a fault code and hides swing, coanda, timers,
            // cleaning and speed. It is checked last, so it overrides the visibility set above.
            if (dev.getFilter() != null && !dev.getFilter().isEmpty()) {
                faultText.setVisibility(View.VISIBLE);
                swingLayout.setVisibility(View.GONE);
                coandaLayout.setVisibility(View.GONE);
                onTimerLayout.setVisibility(View.INVISIBLE);
                offTimerLayout.setVisibility(View.INVISIBLE);
                cleanFilterLayout.setVisibility(View.INVISIBLE);
                speedLayout.setVisibility(View.INVISIBLE);
                faultText.setText(activity.getString(R.string.ac_dash_fault_code_tv, dev.getFilter()));
            } else {
                faultText.setVisibility(View.INVISIBLE);

            }
        } else {
            // Off state: room temperature, swing, coanda, fault, the AC icon, speed and cleaning
            // are hidden. Only a non-zero ontimer stays visible, read by its literal name rather
            // than through the model's timer list.
            powerButton.setColorFilter(r.getColor(R.color.powerOffColor));
            powerOffText.setVisibility(View.VISIBLE);
            roomTempText.setVisibility(View.GONE);
            roomTempIcon.setVisibility(View.GONE);
            int onTimer = dev.getOptionValue("ontimer");
            if (onTimer != 0) {
                onTimerLayout.setVisibility(View.VISIBLE);
                onTimerText.setText(getString(R.string.ac_dash_on_timer_left, formatDuration(onTimer)));
            } else {
                onTimerLayout.setVisibility(View.INVISIBLE);
            }
            offTimerLayout.setVisibility(View.INVISIBLE);
            swingLayout.setVisibility(View.INVISIBLE);
            coandaLayout.setVisibility(View.INVISIBLE);
            faultText.setVisibility(View.INVISIBLE);
            acIcon.setVisibility(View.INVISIBLE);
            speedLayout.setVisibility(View.GONE);
            cleanFilterLayout.setVisibility(View.GONE);
            feedbackLayout.setBackgroundColor(r.getColor(R.color.feedbackViewOff));
            disableControls();
        }

    }

    /**
     * Builds the dashboard model and loads saved scenes before any view exists. It returns early,
     * leaving state null, if the activity is missing or finishing, or if its status text is empty.
     * When a ThingDashboardActivity has no thing, it sends the user back.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (DeviceBaseActivity) getActivity();
        if (activity == null || activity.isFinishing())
            return;
        JSONObject json = activity.getDeviceStatus();
        if (json.toString().isEmpty())
            return;

        state = new app.ac.dashboard.DeviceState(json, activity.getDevice());
        if (activity instanceof ThingDashboardActivity) {
            Device thing = ((ThingDashboardActivity) activity).getThing();
            if (thing == null) {
                activity.onBackPressed();
                return;
            }
            thingConfig = thing.getUserConfigJson();
        } else {
            thingConfig = new JSONObject();
        }
        // Each key under the thing's "scene" config becomes a FunctionInfo built from that key,
        // the label state.getConfig() holds for it, and the saved JSON. The model's label is then
        // replaced by the scene's own label. A missing "scene" object, or a key absent from
        // state.getConfig(), throws, is logged, and stops the remaining scenes from loading.
        if (state.hasScenes()) {
            try {
                JSONObject json1 = thingConfig.getJSONObject("scene");
                Iterator<String> iterator = json1.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONObject value = json1.getJSONObject(key);

                    FunctionInfo function = new FunctionInfo(key, state.getConfig().getString(key), value);
                    state.getSensors().put(key, function);
                    state.getConfig().put(key, function.getLabel());
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, e.toString());
            }
        }
        bridge = false;
        if (activity instanceof ThingDashboardActivity) {
            bridge = ((ThingDashboardActivity) activity).getThing().isBridge();
        }

        if (!state.getMetrics().isEmpty() && activity instanceof ThingDashboardActivity) {
            // Polling exists only for things with metrics, and the interval passed is 100000.
            pollingHandler = new PollingHandler(((ThingDashboardActivity) activity).getThing().getUdid(), 100000);
        }
    }


    /**
     * Binds the layout's views and wires each control to a state patch. Whole feature rows are
     * shown or hidden here from the model, while per-update visibility is left to onEvent. Speed
     * defaults to 0..3 and temperature to 17..30 when the model lacks those features.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int maxTempRange, minTempRange;
        View view = inflater.inflate(R.layout.fragment_ac_dashboard, container, false);
        feedbackLayout = view.findViewById(R.id.fragment_ac_dashboard_feedback_layout);
        powerButton = view.findViewById(R.id.fragment_ac_dashboard_power_imageView);
        coolerModesLayout = view.findViewById(R.id.fragment_ac_dashboard_cooler_modes);
        modesRecyclerView = view.findViewById(R.id.fragment_ac_dashboard_modes_recyclerView);
        timerLayout = view.findViewById(R.id.fragment_ac_dashboard_timer_relativeLayout);
        timerRecyclerView = view.findViewById(R.id.fragment_ac_dashboard_timer_recyclerView);
        powerLayout = view.findViewById(R.id.fragment_ac_dashboard_powerLayout);
        roomTempText = view.findViewById(R.id.fragment_ac_dashboard_roomTemp_textView);
        roomTempIcon = view.findViewById(R.id.fragment_ac_dashboard_roomTemp_imageView);
        onTimerText = view.findViewById(R.id.fragment_ac_dashboard_ontimerIndicator_textView);
        LinearLayout speedLinear = view.findViewById(R.id.ac_dashboard_speed_LL);
        swingRecyclerView = view.findViewById(R.id.fragment_ac_dashboard_swing_recyclerView);
        tempEditText = view.findViewById(R.id.fragment_ac_dashboard_temp_editText);
        coandaLayout = view.findViewById(R.id.fragment_ac_dash_caonda_RL);
        swingLayout = view.findViewById(R.id.fragment_ac_dash_swing_RL);
        acIcon = view.findViewById(R.id.ac_frag_dash_ac_iv);
        offTimerLayout = view.findViewById(R.id.ac_off_timer_RL);
        onTimerLayout = view.findViewById(R.id.ac_on_timer_RL);
        faultText = view.findViewById(R.id.ac_dash_flt_tv);
        offTimerText = view.findViewById(R.id.fragment_ac_dashboard_offtimerIndicator_textView);
        speedSeekBar = view.findViewById(R.id.fragment_ac_dashboard_speed_seekbar);
        speedMinLabel = view.findViewById(R.id.fragment_ac_dashboard_speed_seekbar_min_label);
        speedMaxLabel = view.findViewById(R.id.fragment_ac_dashboard_speed_seekbar_max_label);
        LinearLayout tempLinear = view.findViewById(R.id.ac_temprature_Ll);
        RelativeLayout scenesRelative = view.findViewById(R.id.fragment_ac_dashboard_scenes_relativeLayout);
        TextView scenesTextVeiw = view.findViewById(R.id.fragment_ac_dashboard_ac_scenes_textView);
        RecyclerView scenesRecycler = view.findViewById(R.id.fragment_ac_dashboard_scenes_recyclerView);
        cleanFilterLayout = view.findViewById(R.id.ac_dash_clean_filter_RL);
        speedLayout = view.findViewById(R.id.ac_dash_speed_RL);
        speedText = view.findViewById(R.id.ac_dash_speed_tv);

        // The clean-filter row is kept only for models with a level property.
        if (state.getLevelProperty() == null) {
            cleanFilterLayout.setVisibility(View.GONE);
        }

        powerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject newState = new JSONObject();
                try {
                    JSONObject devState = activity.getDeviceState();
                    // Power toggles from the device's current "pow": 0 or missing sends {"pow":1},
                    // and anything else sends {"pow":0}.
                    if (devState.optInt("pow", 0) == 0) {
                        newState.put("pow", 1);
                    } else {
                        newState.put("pow", 0);
                    }
                    activity.applyState(newState);
                } catch (JSONException e) {
                    Log.w(LOG_TAG, e.toString());
                }
            }
        });

        if (!state.hasMode()) {
            coolerModesLayout.setVisibility(View.GONE);
        } else {
            coolerModesLayout.setVisibility(View.VISIBLE);
            // Mode buttons, laid out in a two-column grid, start from the current device state and
            // report a tapped mode number to setMode.
            modesAdapter = new ThingToggleAdapter2(activity, state.getModeProperty(), activity.getDeviceState(),
                    mode -> setMode(mode));
            GridLayoutManager modesLayoutManager = new GridLayoutManager(getActivity(), 2,
                    LinearLayoutManager.VERTICAL, false);
            modesRecyclerView.setLayoutManager(modesLayoutManager);
            modesRecyclerView.setAdapter(modesAdapter);
        }
        powerOffText = view.findViewById(R.id.fragment_ac_dashboard_powerOff_textView);
        int maxSpeedRange = 3, minSpeedRange = 0;
        if (!state.hasFanSpeed()) {
            speedLinear.setVisibility(View.GONE);
        } else {
            speedLinear.setVisibility(View.VISIBLE);
            minSpeedRange = state.getMinFanSpeed();
            maxSpeedRange = state.getMaxFanSpeed();
            speedMinLabel.setText(String.valueOf(minSpeedRange));
            speedMaxLabel.setText(String.valueOf(maxSpeedRange));
            // The numeric min and max labels are filled in but kept invisible; populateSpeedLabels
            // draws the per-step labels instead.
            speedMinLabel.setVisibility(View.INVISIBLE);
            speedMaxLabel.setVisibility(View.INVISIBLE);
            speedSeekBar.setMax(maxSpeedRange);
        }
        final int finalMinSpeedRange = minSpeedRange, finalMaxSpeedRange = maxSpeedRange;
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                JSONObject newState = new JSONObject();
                try {
                    int progress = seekBar.getProgress();

                    // Progress is clamped into the speed range before sending, since the bar's own
                    // minimum is 0. For example, with a min of 1, releasing at 0 snaps to 1 and
                    // sends 1. Only the release sends a patch, not each drag step.
                    if (progress <= finalMinSpeedRange) {
                        speedSeekBar.setProgress(finalMinSpeedRange);
                    }
                    if (progress >= finalMaxSpeedRange) {
                        speedSeekBar.setProgress(finalMaxSpeedRange);
                    }
                    newState.put(state.getFanSpeedProperty().getName(), speedSeekBar.getProgress());
                    activity.applyState(newState);
                } catch (JSONException e) {
                    Log.w(LOG_TAG, e.toString());
                }
            }
        });
        if (state.getTemperature() != null) {
            tempLinear.setVisibility(View.VISIBLE);
        } else {
            tempLinear.setVisibility(View.GONE);
        }
        // 17 is the minimum when there is no temperature feature, but 16 when the feature exists
        // without a "min".
        minTempRange = 17;
        maxTempRange = 30;
        try {
            if (state.getTemperature() != null) {
                minTempRange = state.getTemperature().getRange().optInt("min", 16);
                maxTempRange = state.getTemperature().getRange().optInt("max", 30);
            }
        } catch (JSONException jsonException) {
            Log.d(LOG_TAG, jsonException.toString());
        }

        final int finalMaxTempRange, finalMinTempRange;
        finalMinTempRange = minTempRange;
        finalMaxTempRange = maxTempRange;
        increaseButton = view.findViewById(R.id.fragment_ac_dashboard_tempIncrease_button);
        increaseButton.setOnClickListener(v -> increaseTemperature(finalMinTempRange,
                finalMaxTempRange, v));
        LinearLayout speedLinearLayout = view.findViewById(R.id.ac_speed_ll);
        speedSeekBar.post(() -> populateSpeedLabels(speedLinearLayout));
        decreaseButton = view.findViewById(R.id.fragment_ac_dashboard_tempDecrease_button);
        // Mirror of increaseTemperature, stepping down. With finalMinTempRange 16, a current of 17
        // sends 16 and a current of 16 sends nothing. Zero still maps to the range max first, so a
        // device reporting 0 steps down from the max, for example from 30 to 29.
        decreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONObject newState = new JSONObject();
                    JSONObject devState = activity.getDeviceState();
                    int current;
                    FunctionInfo sceneInfo;
                    current = devState.optInt(state.getTemperature().getName(), finalMinTempRange);
                    String sceneId = state.getSnapshot(activity.getDevice()).getSceneId();
                    if (!sceneId.equalsIgnoreCase("0")) {
                        try {
                            sceneInfo = state.getSensors().get(sceneId);
                            if (sceneInfo != null) {
                                if (sceneInfo.getStates() != null && sceneInfo.getStates().length() != 0) {
                                    JSONObject states = sceneInfo.getStates().getJSONObject(0);
                                    current = states.getInt(state.getTemperature().getName());
                                } else {
                                    return;
                                }
                            } else {
                                return;
                            }
                        } catch (JSONException jsonException) {
                            Log.d(LOG_TAG, jsonException.toString());
                        }
                    }

                    try {
                        if (current == 0 && state.getTemperature() != null) {
                            current = state.getTemperature().getRange().optInt("max", 30);
                        }
                    } catch (JSONException jsonException) {
                        Log.d(LOG_TAG, jsonException.toString());
                    }

                    if (current <= finalMinTempRange) {
                        return;
                    }

                    newState.put(state.getTemperature().getName(), --current);
                    activity.applyState(newState);
                } catch (JSONException e) {
                    Log.w(LOG_TAG, e.toString());
                }
            }
        });
        // The scenes section is shown only when the model has scenes; scenesAdapter stays null
        // otherwise.
        if (!state.hasScenes()) {
            scenesRelative.setVisibility(View.GONE);
        } else {
            scenesRelative.setVisibility(View.VISIBLE);
            ControllerComponent scenes = state.getScenes();
            try {
                scenesTextVeiw.setText(scenes.getLabel());
                // The adapter gets the model's label map and the scenes loaded in onCreate. Its
                // listener turns a tap into an applied scene and a long press into the editor.
                scenesAdapter = new SceneToggleAdapter(activity, state.getConfig(), state.getSensors(), activity.getDeviceState(), new SceneToggleAdapter.SceneListener() {
                    @Override
                    public void onSceneSelected(String sceneId) {
                        try {
                            FunctionInfo function = state.getSensors().get(sceneId);
                            JSONObject prefs = new JSONObject();
                            JSONObject functions = new JSONObject();
                            // The tapped id is looked up directly, so the adapter must report only
                            // ids present in state.getSensors(). The patch has the same shape
                            // sendSceneSelection builds.
                            functions.put("value", function.getName());
                            functions.put("states", function.getStates());
                            prefs.put("scene", functions);
                            activity.applyState(prefs);
                        } catch (JSONException e) {
                            Log.d(LOG_TAG, e.toString());
                        }
                    }

                    @Override
                    public void onSceneLongSelected(String sceneId) {
                        FunctionInfo function = state.getSensors().get(sceneId);
                        // For an id with no scene, showEditSceneDialog returns without showing
                        // anything.
                        showEditSceneDialog(function);
                    }
                });
                GridLayoutManager scenesLayoutManager = new GridLayoutManager(activity, 2);
                scenesRecycler.setLayoutManager(scenesLayoutManager);
                scenesRecycler.setAdapter(scenesAdapter);
            } catch (JSONException e) {
                Log.d(LOG_TAG, e.toString());
            }
        }

        return view;
    }

}
