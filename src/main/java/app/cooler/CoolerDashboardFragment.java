/*
 * Shows a cooler device's dashboard and turns button presses into state changes that go through
 * the host activity. onCreate reads the host's device status JSON and fills one of two feature
 * sets, chosen by whether the device model is "0". onCreateView then builds the toggle and timer
 * adapters from whichever set was filled, so it depends on onCreate having run first. onResume
 * sets the offline overlay and calls onEvent, which clears the display and redraws it from the
 * device's settings JSON. Each control builds a JSONObject holding only the changed key and passes
 * it to host.applyState.
 */
package app.cooler;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.GroupDashboardActivity;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;

import app.device.DeviceBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.model.FeatureConfig;
import app.model.FanSpeedCapability;
import app.model.LevelSetting;
import app.model.ModeSetting;
import app.model.TimerFeatureConfig;
import app.model.ToggleFeatureConfig;

import app.adapter.ThingToggleAdapter;
import app.adapter.ThingOptionAdapter;
import app.adapter.BaseDashboardFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoolerDashboardFragment extends BaseDashboardFragment {
    /**
     * These views are assigned in onCreateView, and onEvent and the enable, disable and reset
     * helpers use them without null checks.
     */
    private TextView waterTankEmptyText, levelText, speedText, powerOffText;
    private ImageButton powerButton;
    private ImageView coolerImage, swingImage,coolerSpeedImage;
    RelativeLayout feedbackLayout;

    /**
     * Always created in onCreateView, from toggleSettings for model "0" or from toggleSettingsList
     * for other models.
     */
    private ThingToggleAdapter controlAdapter;
    /**
     * Stays null when neither timerSetting nor timerOptions exists, and every use is guarded by
     * that same pair of null checks.
     */
    private ThingOptionAdapter timerAdapter;
    private RelativeLayout levelLayout;

    /**
     * feature set for model "0"
     */
    private List<FeatureConfig> toggleSettings;
    /**
     * currentSetting holds only the entry most recently parsed in onCreate's loop; it is kept so
     * that its type can be checked before the per-model field is chosen.
     */
    private FeatureConfig modeSettingAlt, fanSpeedSetting, currentSetting;
    /**
     * Non-null only for model "0" when the config has an entry of type "timer", and then holds
     * four fixed name/value options.
     */
    private List<Map<String, String>> timerOptions;

    /**
     * feature set for other models
     */
    private ModeSetting modeSetting;
    /**
     * Holds the last toggle parsed; each parsed toggle is also appended to toggleSettingsList.
     */
    private ToggleFeatureConfig lastToggle;
    private List<ToggleFeatureConfig> toggleSettingsList;
    private FanSpeedCapability fanSpeedOption;
    private TimerFeatureConfig timerSetting;
    private Button speedIncreaseButton, speedDecreaseButton, levelDecreaseButton, levelIncreaseButton;

    private static final String TAG = CoolerDashboardFragment.class.getSimpleName();
    /**
     * Set by casting getActivity() in onCreate, so the fragment must be attached to a
     * DeviceBaseActivity or that cast throws.
     */
    private DeviceBaseActivity host;
    /**
     * Non-null only for non-"0" models whose config has a "levels" entry; it gates the level
     * buttons, the level layout and the level text.
     */
    private LevelSetting levelSetting;

    public CoolerDashboardFragment() {
    }

    /**
     * Called from onEvent's power-off branch. The level buttons are touched only when levelSetting
     * exists, and the timer adapter only when it was created.
     */
    private void disableControls() {
        speedDecreaseButton.setEnabled(false);
        speedIncreaseButton.setEnabled(false);
        if (null != levelSetting) {
            levelDecreaseButton.setEnabled(false);
            levelIncreaseButton.setEnabled(false);
        }

        if (null != timerSetting || null != timerOptions) {
            timerAdapter.disableAll();
        }

        // onCreate fills at most one of the two lists, chosen by model, so this OR covers either
        // model with a single check.
        if (!toggleSettings.isEmpty() || !toggleSettingsList.isEmpty()) {
            controlAdapter.disableButtons();
        }
    }

    /**
     * Mirror of disableControls, called in the power-on branch before the per-model status updates
     * refresh the adapters.
     */
    private void enableControls() {
        speedIncreaseButton.setEnabled(true);
        speedDecreaseButton.setEnabled(true);
        if (null != levelSetting) {
            levelDecreaseButton.setEnabled(true);
            levelIncreaseButton.setEnabled(true);
        }

        if (null != timerSetting || null != timerOptions) {
            timerAdapter.enableAll();
        }

        if (!toggleSettings.isEmpty() || !toggleSettingsList.isEmpty()) {
            controlAdapter.enableButtons();
        }
    }

    /**
     * Runs at the start of every onEvent so that speed text and adapter indicators from the
     * previous state do not carry over; the power button's black filter is replaced later in
     * onEvent once resources are available.
     */
    private void resetDisplay() {

        powerButton.setColorFilter(Color.BLACK);
        swingImage.setVisibility(View.INVISIBLE);
        speedText.setText("");
        coolerSpeedImage.setVisibility(View.INVISIBLE);

        if (null != timerSetting || null != timerOptions) {
            timerAdapter.resetIndicators();
        }

        if (!toggleSettings.isEmpty() || !toggleSettingsList.isEmpty()) {
            controlAdapter.clearIndicators();
        }
    }



    private void selectTimer(int option) {
        // set timer count down, or clear it if this option is already active
        JSONObject settings = host.getDeviceState();

        JSONObject data = new JSONObject();
        try {
            // Example: if the state's "timer" is 7200 and option 7200 is tapped, {"timer":0} is
            // sent; if "timer" is absent it counts as 0, so any nonzero option is sent as is.
            if (settings.optInt("timer", 0) == option) {
                data.put("timer", 0);
            } else {
                data.put("timer", option);
            }

            host.applyState(data);

        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }



    /**
     * Group hosts always pass true (online: no overlay). Single-thing hosts pass whether they are
     * online. The host must be one of these two activities, or the cast fails.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(host instanceof GroupDashboardActivity)
            setOfflineState(true, host.getDeviceUdid());
        else {
            boolean isOffline = ((ThingDashboardActivity)host).isOffline();
            setOfflineState(!isOffline, host.getDeviceUdid());
        }
        // Redraws right away from host.getDevice(); if that returns null, onEvent returns without
        // touching the views.
        onEvent(host.getDevice());
    }

    @Override
    public void onEvent(DeviceState deviceState) {
        // Events that arrive before onCreate has set host, or that carry no state, are ignored.
        if (null == host || null == deviceState) {
            return;
        }
        resetDisplay();
        JSONObject info;
        try {
            // Any JSONException or NullPointerException, such as a null device, leaves an empty
            // object, which reads as power 0 and draws the off display.
            info = host.getDevice().getSettingsJson();
            Log.d(TAG, "Settings = " + info.toString());
        } catch (JSONException | NullPointerException e) {
            Log.e(TAG, e.toString());
            info = new JSONObject();
        }
        int powerValue;
        try {
            // getInt throws when "pow" is missing or not numeric, and that case also falls back to
            // the off state.
            powerValue = info.getInt("pow");

        } catch (JSONException e) {
            Log.w(TAG, e.toString());
            powerValue = 0;
        }

        Resources res = null;
        Context context = getContext();
        if (context != null) {
            res = context.getResources();
        } else {
            Log.w(TAG, "Context lost");
        }

        // Without a context nothing can be colored, so onEvent stops after resetDisplay and the
        // views stay in their cleared state.
        if (res == null) return;
        // process control and indicator view
        int speedValue = 0;
        if (powerValue == 0) {
            // off state
            powerButton.setColorFilter(res.getColor(R.color.powerOffColor));
            feedbackLayout.setBackgroundColor(res.getColor(R.color.feedbackViewOff));
            coolerImage.setVisibility(View.INVISIBLE);
            powerOffText.setVisibility(View.VISIBLE);
            // The level layout is hidden while off and is shown again only in the on branch, and
            // only when levelSetting exists.
            levelLayout.setVisibility(View.GONE);
            coolerSpeedImage.setVisibility(View.INVISIBLE);
            speedText.setVisibility(View.INVISIBLE);
            waterTankEmptyText.setVisibility(View.GONE);
            disableControls();
        } else {
            coolerImage.setVisibility(View.VISIBLE);
            powerOffText.setVisibility(View.INVISIBLE);
            powerButton.setColorFilter(res.getColor(R.color.powerOnColor));
            feedbackLayout.setBackground(res.getDrawable(R.drawable.thing_feedback_view_background));
            // refresh control
            enableControls();
            // The model chosen here must match the one onCreate used, because only that model's
            // fields and lists are filled.
            if(host.getDeviceModel().equalsIgnoreCase("0")) {
                if (!toggleSettings.isEmpty()) {
                    controlAdapter.updateStatus(info);
                }
                if (null != timerOptions) {
                    timerAdapter.setStatus(info);
                }
                try {
                    speedValue = info.getInt("fspd");
                } catch (JSONException e) {
                    Log.w(TAG, e.toString());
                }
            } else {
                if (!toggleSettingsList.isEmpty()) {
                    controlAdapter.updateStatus(info);
                }
                if (null != timerSetting) {
                    timerAdapter.setStatus(info);
                }
                if (null != fanSpeedOption) {
                    try {
                        // The settings key for speed comes from the fanSpeed capability rather
                        // than a fixed name.
                        speedValue = info.getInt(fanSpeedOption.getKey());
                    } catch (JSONException e) {
                        Log.w(TAG, e.toString());
                    }
                }

                if (null != levelSetting) {
                    levelLayout.setVisibility(View.VISIBLE);
                    // optInt gives 0 when the level key is absent, so the text then shows level 0.
                    levelText.setText(getString(R.string.cooler_dashboard_tv_feedbackView_level,info.optInt(levelSetting.getKey(),0) ));
                }

                // first alert flag "1" means the water tank is empty
                try {
                    // Example: an alerts string of ["1","0"] shows the empty-tank text and ["0"]
                    // hides it. When alerts are null or empty, the text keeps whatever visibility
                    // it had before. An empty array "[]" makes getString(0) throw, which is logged
                    // and also leaves the visibility unchanged.
                    if(deviceState.getAlertsJson() != null && !deviceState.getAlertsJson().isEmpty()){
                        JSONArray alert = new JSONArray(deviceState.getAlertsJson());
                        if(alert.getString(0).equalsIgnoreCase("1")){
                            waterTankEmptyText.setVisibility(View.VISIBLE);
                        }else {
                            waterTankEmptyText.setVisibility(View.GONE);
                        }

                    }
                }catch (JSONException e){
                    Log.d(TAG, e.toString());
                }
            }


            // Both branches reach this point, so speedValue is the model "0" "fspd" value, the
            // capability key's value, or 0.
            speedText.setText(getString(R.string.fragment_dashboard_tv_feedbackView_speed, speedValue));


            speedText.setVisibility(View.VISIBLE);
            coolerSpeedImage.setVisibility(View.VISIBLE);

        }



    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = (DeviceBaseActivity) getActivity();

        toggleSettings = new ArrayList<>();
        toggleSettingsList = new ArrayList<>();
        // Each key in the status object should map to a JSON object describing one feature; a
        // FeatureConfig is built from it first only to read its type.
        JSONObject configObj = host.getDeviceStatus();

        if (null != configObj) {
            Log.d(TAG, "config is ==" + configObj.toString());

            Iterator<String> keys = configObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // If a key's value is not a JSON object, getJSONObject throws, the key is
                    // logged and skipped, and the loop continues with the next key.
                    currentSetting = new FeatureConfig(key, configObj.getJSONObject(key));
                    if(host.getDeviceModel().equalsIgnoreCase("0")) {
                        if (currentSetting.getType().equalsIgnoreCase("mode")) {
                            modeSettingAlt = currentSetting;
                        } else if (currentSetting.getType().equalsIgnoreCase("toggle")) {
                            toggleSettings.add(currentSetting);
                        } else if (currentSetting.getType().equalsIgnoreCase("timer")) {
                            // The list is rebuilt for every entry of type "timer", so repeated
                            // timer entries still leave the same four options.
                            timerOptions = new ArrayList<>();
                            Map<String, String> op1 = new HashMap<>();
                            op1.put("name", "1hr");
                            op1.put("value", String.valueOf(3600));
                            Map<String, String> op2 = new HashMap<>();
                            op2.put("name", "2hr");
                            op2.put("value", String.valueOf(7200));
                            Map<String, String> op3 = new HashMap<>();
                            op3.put("name", "4hr");
                            op3.put("value", String.valueOf(14400));
                            Map<String, String> op4 = new HashMap<>();
                            op4.put("name", "6hr");
                            op4.put("value", String.valueOf(21600));
                            timerOptions.add(op1);
                            timerOptions.add(op2);
                            timerOptions.add(op3);
                            timerOptions.add(op4);
                        } else if (key.equalsIgnoreCase("fspd")) {
                            fanSpeedSetting = currentSetting;
                        }
                    } else {
                        Log.d(TAG, "config ver "+ host.getDeviceModel());
                        if (currentSetting.getType().equalsIgnoreCase("mode")) {
                            // The typed config classes are built from the same JSON object that
                            // was already parsed into currentSetting.
                            modeSetting = new ModeSetting(key, configObj.getJSONObject(key));
                        } else if (currentSetting.getType().equalsIgnoreCase("toggle")) {
                            lastToggle = new ToggleFeatureConfig(key, configObj.getJSONObject(key));
                            toggleSettingsList.add(lastToggle);
                        } else if (currentSetting.getType().equalsIgnoreCase("timer")) {
                            timerSetting = new TimerFeatureConfig(key, configObj.getJSONObject(key));
                        } else if (currentSetting.getType().equalsIgnoreCase("fanSpeed")) {
                            fanSpeedOption = new FanSpeedCapability(key, configObj.getJSONObject(key));
                        } else if (currentSetting.getType().equalsIgnoreCase("levels")) {
                            // Only this branch can set levelSetting, so model "0" devices never
                            // show the level controls.
                            levelSetting = new LevelSetting(key, configObj.getJSONObject(key));
                        }
                    }

                } catch(JSONException e){
                    Log.w(TAG, e.toString());
                }

            }
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_cooler_dashboard, container, false);


        LinearLayout powerLayout = view.findViewById(R.id.fragment_cooler_dashboard_powerLayout);
        swingImage = view.findViewById(R.id.fragment_cooler_dashboard_Swing_imageView);
        speedText = view.findViewById(R.id.fragment_cooler_dashboard_Speed_textView);
        coolerImage = view.findViewById(R.id.cooler_iv);
        powerOffText = view.findViewById(R.id.fragment_cooler_dashboard_powerOff_textView);
        coolerSpeedImage = view.findViewById(R.id.fragment_cooler_dashboard_CoolerSpeed_imageView);
        powerButton = view.findViewById(R.id.fragment_cooler_dashboard_powerOnOff);
        feedbackLayout = view.findViewById(R.id.fragment_cooler_dashboard_feedbackLayout);
        speedIncreaseButton = view.findViewById(R.id.fragment_cooler_dashboard_SpeedIncrease);
        speedDecreaseButton = view.findViewById(R.id.fragment_cooler_dashboard_SpeedDecrease);
        speedDecreaseButton.setBackground(getActivity().getResources().getDrawable(R.drawable.power_button_gradient));
        speedIncreaseButton.setBackground(getActivity().getResources().getDrawable(R.drawable.power_button_gradient));
        RecyclerView functionRecyclerViewView = view.findViewById(R.id.fragment_cooler_dashboard_function_recyclerView);
        functionRecyclerViewView.setNestedScrollingEnabled(false);

        LinearLayout humidityLayout = view.findViewById(R.id.fragment_cooler_dash_humidity_LL);
        levelDecreaseButton = view.findViewById(R.id.fragment_cooler_dashboard_levelDecrease);
        levelIncreaseButton = view.findViewById(R.id.fragment_cooler_dashboard_levelIncrease);
        levelDecreaseButton.setBackground(getActivity().getResources().getDrawable(R.drawable.power_button_gradient));
        levelIncreaseButton.setBackground(getActivity().getResources().getDrawable(R.drawable.power_button_gradient));
        levelLayout = view.findViewById(R.id.cooler_dash_level_RL);
        levelText = view.findViewById(R.id.fragment_cooler_dashboard_level_textView);

        waterTankEmptyText = view.findViewById(R.id.cooler_dash_water_tank_empty_txt);

        // Model "0" toggles call toggleKey and other models call toggleKeyAlt; only the second
        // form passes the extra argument 1.
        if(host.getDeviceModel().equalsIgnoreCase("0")){
            controlAdapter = new ThingToggleAdapter(host, toggleSettings, new JSONObject(), host.getDeviceModel(), key -> toggleKey(key));
        } else {
            controlAdapter = new ThingToggleAdapter(host, toggleSettingsList, new JSONObject(), host.getDeviceModel(), key -> toggleKeyAlt(key), 1);
        }
        // Toggle buttons are laid out in a two-column vertical grid, as the timer options are
        // below.
        functionRecyclerViewView.setLayoutManager(new GridLayoutManager(host, 2, RecyclerView.VERTICAL, false));
        functionRecyclerViewView.setAdapter(controlAdapter);
        LinearLayout timerLinearLayout = view.findViewById(R.id.fragment_cooler_dashboard_Timer_linearLayout);
        // With no timer configuration for either model, the timer section is removed and
        // timerAdapter stays null.
        if (null == timerSetting && null == timerOptions) {
            timerLinearLayout.setVisibility(View.GONE);
        } else {
            RecyclerView timerRecyclerView = view.findViewById(R.id.fragment_cooler_dashboard_timer_recyclerView);
            timerRecyclerView.setNestedScrollingEnabled(false);
            // Models other than "0" build timer options from their TimerFeatureConfig. Model "0"
            // uses the fixed list built in onCreate.
            if(!host.getDeviceModel().equalsIgnoreCase("0")) {
                timerAdapter = new ThingOptionAdapter(host, timerSetting, new JSONObject(), new ThingOptionAdapter.OptionListener() {
                    @Override
                    public void onOptionSelected(int option) {
                        selectTimer(option);
                    }
                });
            } else {
                timerAdapter = new ThingOptionAdapter(host, timerOptions, new JSONObject(), new ThingOptionAdapter.OptionListener() {
                    @Override
                    public void onOptionSelected(int option) {
                        selectTimer(option);
                    }
                });
            }
            timerRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false));
            timerRecyclerView.setAdapter(timerAdapter);

        }

        powerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The power toggle reads the settings JSON and falls back to an empty object if
                // that read fails.
                JSONObject settings = null;

                try {
                    settings = host.getDevice().getSettingsJson();
                } catch (JSONException | NullPointerException e) {
                    Log.w(TAG, e.toString());
                    settings = new JSONObject();
                }

                JSONObject data = new JSONObject();
                try {
                    // Example: "pow" missing or 0 sends {"pow":1}, and any other value, such as 2,
                    // sends {"pow":0}.
                    if (settings.optInt("pow") == 0) {
                        data.put("pow", 1);
                    } else {
                        data.put("pow", 0);
                    }

                    host.applyState(data);
                } catch (JSONException e) {
                    Log.w(TAG, e.toString());
                }

            }
        });

        speedIncreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                JSONObject data = new JSONObject();
                try {
                    JSONObject settings = host.getDevice().getSettingsJson();
                    if(host.getDeviceModel().equalsIgnoreCase("0")) {
                        // For model "0", the speed values listed in the "fspd" config act as the
                        // allowed set, and a step outside that set sends nothing.
                        if (null == fanSpeedSetting) return; // cannot find speed setting from status, do nothing
                        List<Integer> speedSettings = fanSpeedSetting.getValues();
                        if (null == speedSettings || speedSettings.isEmpty()) return;
                        // Example: with values [1,2,3] and "fspd" 2, it sends 3; at 3 the next
                        // value, 4, is not listed and nothing happens. A missing "fspd" counts as
                        // 1, so the first press sends 2.
                        int newSpeed = settings.optInt("fspd", 1) + 1;
                        if (speedSettings.contains(newSpeed)) {
                            // send increase command, else do nothing since this is the highest
                            data.put("fspd", newSpeed);

                            host.applyState(data);
                        }
                    } else {
                        if(null == fanSpeedOption) return;
                        JSONObject cap = fanSpeedOption.getCapability();
                        // getInt throws if the capability has no "max", and that exception is
                        // caught below and only logged.
                        int max = cap.getInt("max");
                        int newSpeed = settings.optInt(fanSpeedOption.getKey(), 1) + 1;
                        // Example: with max 5 and a current value of 5, newSpeed 6 exceeds max and
                        // the max-speed message is shown instead of sending.
                        if (newSpeed <= max ) {
                            data.put(fanSpeedOption.getKey(), newSpeed);
                            host.applyState(data);
                        } else {
                            host.showMessage(R.string.fragment_fan_dashboard_Max_Speed, 0);
                        }
                    }

                } catch (JSONException e) {
                    Log.w(TAG, e.toString());
                }

            }
        });

        speedDecreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                JSONObject data = new JSONObject();
                try {
                    JSONObject settings = host.getDevice().getSettingsJson();
                    if(host.getDeviceModel().equalsIgnoreCase("0")) {
                        if (null == fanSpeedSetting) return; // cannot find speed setting from status, do nothing
                        List<Integer> speedSettings = fanSpeedSetting.getValues();
                        if (null == speedSettings || speedSettings.isEmpty()) return;
                        // Example: with values [1,2,3] and "fspd" 1, newSpeed 0 is not listed and
                        // nothing is sent.
                        int newSpeed = settings.optInt("fspd", 1) - 1;
                        if (speedSettings.contains(newSpeed)) {
                            // send decrease command, else do nothing since this is the lowest
                            data.put("fspd", newSpeed);

                            host.applyState(data);
                        }
                    } else {
                        if(null == fanSpeedOption) return;
                        JSONObject cap = fanSpeedOption.getCapability();
                        int min = cap.getInt("min");
                        // A missing value counts as 1, so the first press tries 0, which is sent
                        // only when the capability's min is 0 or lower; unlike the increase path,
                        // no message appears at the limit.
                        int newSpeed = settings.optInt(fanSpeedOption.getKey(), 1) - 1;
                        if (newSpeed >= min) {
                            data.put(fanSpeedOption.getKey(), newSpeed);
                            host.applyState(data);
                        }
                    }

                } catch (JSONException e) {
                    Log.w(TAG, e.toString());
                }

            }
        });

        // The humidity section appears only when levelSetting exists, but levelLayout starts
        // hidden until onEvent sees the device powered on.
        if(null != levelSetting ) {
            levelLayout.setVisibility(View.GONE);
            humidityLayout.setVisibility(View.VISIBLE);
        } else {
            humidityLayout.setVisibility(View.GONE);
        }

        // These listeners are set for every model; increaseLevel and decreaseLevel return without
        // sending when levelSetting is null.
        levelIncreaseButton.setOnClickListener(v -> increaseLevel(v));
        levelDecreaseButton.setOnClickListener(v -> decreaseLevel(v));

        return view;
    }

    /**
     * Reads the current value from host.getDeviceState(), the same source selectTimer uses, rather
     * than the settings JSON that onEvent draws from.
     */
    private void toggleKey(String key) {
        JSONObject control = new JSONObject();
        try {
            int value = host.getDeviceState().optInt(key, 0);
            int newValue = 0;
            // value is absent on first toggle and then counts as 0
           if(value == 0) {
               newValue = 1;
           }

            control.put(key, newValue);
            host.applyState(control);
        } catch (JSONException e) {
            Log.w(TAG, e.toString());
        }
    }

    /**
     * Used by the toggle adapter of non-"0" models and applies the same flip rule as toggleKey.
     */
    private void toggleKeyAlt(String key) {
        JSONObject control = new JSONObject();
        try {
            int value = host.getDeviceState().optInt(key, 0);
            int newValue = 0;
            // value is absent on first toggle and then counts as 0
            if(value == 0) {
                newValue = 1;
            }

            control.put(key, newValue);
            host.applyState(control);
        } catch (JSONException e) {
            Log.w(TAG, e.toString());
        }
    }

    /**
     * Steps the level up by one within the capability's "max". A missing level counts as 1, so
     * with max 3 and no current value it sends 2, and at 3 it sends nothing.
     */
    private void increaseLevel(View v) {
        JSONObject data = new JSONObject();
        try {
            JSONObject settings = host.getDevice().getSettingsJson();
            if (null == levelSetting) return;
            // getCapability().getInt throws if "max" is absent, which is caught and logged, and
            // nothing is sent.
            int max = levelSetting.getCapability().getInt("max");
            int newLevel = settings.optInt(levelSetting.getKey(), 1) + 1;
            if (newLevel <= max) {
                // send increase command, else do nothing since this is the highest
                data.put(levelSetting.getKey(), newLevel);
                host.applyState(data);
            }

        } catch (JSONException e) {
            Log.w(TAG, e.toString());
        }
    }

    /**
     * Steps the level down by one, but not below the capability's "min". Example: with min 1 and a
     * current level of 2 it sends 1, and at 1 newLevel 0 is below min, so nothing is sent.
     */
    private void decreaseLevel(View v) {
        JSONObject data = new JSONObject();
        try {
            JSONObject settings = host.getDevice().getSettingsJson();
            if (null == levelSetting) return;
            int min = levelSetting.getCapability().getInt("min");
            int newLevel = settings.optInt(levelSetting.getKey(), 1) - 1;
            if (newLevel >= min) {
                // send decrease command, else do nothing since this is the lowest
                data.put(levelSetting.getKey(), newLevel);
                host.applyState(data);
            }

        } catch (JSONException e) {
            Log.w(TAG, e.toString());
        }
    }


}
