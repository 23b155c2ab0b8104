/*
 * Drives a device dashboard screen that adapts to the features listed in the host activity's
 * device config. onCreate scans that config for timer, temperature, metric and mode entries, and
 * onCreateView and onViewCreated build only the sections and adapters for the features found.
 * onEvent repaints the controls from each DeviceState, and refreshReadings then fills in reported
 * values and fault text. Power, temperature, timer and mode taps each build a small JSON payload,
 * compare it with the activity's desired state, and pass it to sendCommand. onResume and onPause
 * start and stop polling, but only when the host is a single-thing dashboard.
 */
package app.geyser.dashboard;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseDashboardFragment;
import app.adapter.ThingOptionAdapter;
import app.adapter.ThingToggleAdapter2;
import app.chart.PollingHandler;
import app.device.DeviceBaseActivity;
import app.model.FanSpeedFeatureConfig;
import app.model.FeatureConfig;
import app.model.MetricAttribute;
import app.model.ModeSetting;
import app.model.TimerFeatureConfig;

import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.GroupDashboardActivity;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

import androidx.core.content.res.ResourcesCompat;

public class GeyserDashboardFragment extends BaseDashboardFragment {

    /**
     * Host activity, cast once in onCreate. Every command, desired-state read and config read goes
     * through it, so it is null until onCreate runs, which is why onEvent checks it first.
     */
    private DeviceBaseActivity dashboardActivity;
    private TextView powerOffText;
    private LinearLayout powerButtonLayout;
    private Button tempIncreaseButton;
    private ThingOptionAdapter timerAdapter;
    private ImageView powerOnOffIcon;
    private ConstraintLayout feedbackLayout;
    private Button tempDecreaseButton;
    private EditText temperatureEdit;
    private RecyclerView timerRecycler;
    private TextView currentTemperatureText;
    private ImageView powerImage;

    /**
     * Each feature field stays null when the device config has no entry of that type, and each use
     * is guarded by a null check. When several keys share a type, the last key iterated in
     * onCreate wins.
     */
    private FanSpeedFeatureConfig temperatureData;
    private TimerFeatureConfig timerData;
    private ModeSetting modeData;
    /**
     * Built only for ThingDashboardActivity hosts, so it stays null on group dashboards and the
     * lifecycle hooks skip it.
     */
    private PollingHandler deviceTimer;
    private List<MetricAttribute> metricList;
    private ThingToggleAdapter2 modeAdapter;

    private TextView faultText;

    private TextView voltageLabel, currentLabel, powerLabel, powerFactorLabel;
    private TextView voltageValue, currentValue, powerValue, powerFactorValue;

    /**
     * Switches all eight reading views at once. refreshReadings afterwards hides the pairs whose
     * key is absent from the config, so the call must come first.
     */
    private void setReadingsVisibility(int visibility){
        voltageLabel.setVisibility(visibility);
        currentLabel.setVisibility(visibility);
        powerLabel.setVisibility(visibility);
        powerFactorLabel.setVisibility(visibility);
        voltageValue.setVisibility(visibility);
        currentValue.setVisibility(visibility);
        powerValue.setVisibility(visibility);
        powerFactorValue.setVisibility(visibility);
    }

    /**
     * Adapters are touched only when their feature exists, because modeAdapter and timerAdapter
     * are created only in that case. The temperature buttons exist in the layout either way.
     */
    private void disableControls(){
        tempDecreaseButton.setEnabled(false);
        tempIncreaseButton.setEnabled(false);

        if(timerData != null){
            timerAdapter.disableAll();
        }

        if(modeData != null){
            modeAdapter.disableAll();
        }

    }

    private void enableControls(){
        if(timerData != null){
            timerAdapter.enableAll();
        }
        tempDecreaseButton.setEnabled(true);
        tempIncreaseButton.setEnabled(true);

        if(modeData != null){
            modeAdapter.enableAll();
        }

    }

    /**
     * Sends only when the value differs from the desired "mode". An absent key reads as -1, so a
     * tap on 2 with no stored mode sends {"mode":2}, while tapping 2 again once the state holds 2
     * sends nothing. Unlike setTimer, a repeat tap never clears the value.
     */
    private void setMode(int val){
        JSONObject payloadJsonObject = new JSONObject();
        JSONObject stateJsonObject = dashboardActivity.getDesiredState();
        try{
            int currentTimer = stateJsonObject.optInt("mode",-1);
            if(currentTimer != val) {
                payloadJsonObject.put("mode", val);
                dashboardActivity.sendCommand(payloadJsonObject);
            }
        } catch (JSONException e){
            Logger.logError(e.toString());
        }
    }

    private void setTimer(int val){
        JSONObject desiredObject = dashboardActivity.getDesiredState();
        JSONObject payloadJsonObject = new JSONObject();
        try {
            // Example: with a desired timer of 30, a tap on 30 sends {"timer":0} and a tap on 60
            // sends {"timer":60}. A missing timer reads as 0.
            int currentTimer = desiredObject.optInt("timer",0);
            //if the user selects the same option to toggle the option
            if(currentTimer == val){
                payloadJsonObject.put("timer",0);
            } else {
                payloadJsonObject.put("timer",val);
            }
            dashboardActivity.sendCommand(payloadJsonObject);
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    //Event listener of powerButtonLayout
    private void togglePower(View view) {
        JSONObject payloadJsonObject = new JSONObject();

        try
        {
            // A missing "pow" reads as 0, so the first tap sends {"pow":1}, and any non-zero value
            // sends {"pow":0}.
            if(dashboardActivity.getDesiredState().optInt("pow",0) == 0)
                payloadJsonObject.put("pow", 1);
            else
                payloadJsonObject.put("pow", 0);

            dashboardActivity.sendCommand(payloadJsonObject);

        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    //Event listener of tempIncreaseButton
    private void increaseTemperature(View view){
        try {
            JSONObject payloadJsonObject = new JSONObject();
            int currentSliderValue;
            int max;

            if(temperatureData != null) {
                // getInt throws when the range has no "max". The catch only logs it, so nothing is
                // sent.
                max = temperatureData.getRange().getInt("max");
                // With no desired value the step starts from the config's "default" (1 if it has
                // none), as shown on screen; the new value must not exceed the range's "max", or a
                // message is shown and nothing is sent.
                currentSliderValue = dashboardActivity.getDesiredState().optInt(temperatureData.getKey(), temperatureData.getDefaults().optInt("default", 1)) + 1;
                // Example: with a desired value of 60 and a max of 75, 61 is sent. With a desired
                // value of 75, the step gives 76, which is above 75, so the message appears
                // instead.
                if (currentSliderValue <= max) {
                    payloadJsonObject.put(temperatureData.getKey(), currentSliderValue);
                    // When a mode feature exists, its key is set to 0 in the same payload, so a
                    // single command carries both the new temperature and the mode value.
                    if(modeData != null){
                        payloadJsonObject.put(modeData.getKey(),0);
                    }
                    dashboardActivity.sendCommand(payloadJsonObject);
                } else {
                    dashboardActivity.showMessage(getResources().getString(R.string.fragment_geyser_max_temp_txt),0);
                }
            }
        } catch (JSONException e) {
            Logger.logException(e);
        }

    }

    //Event listener of tempDecreaseButton
    private void decreaseTemperature(View view){
        try {
            JSONObject payloadJsonObject = new JSONObject();
            int currentSliderValue;
            int min;

            if(temperatureData != null){
                // getInt throws when the range has no "min", so the catch logs it and nothing is
                // sent.
                min = temperatureData.getRange().getInt("min");
                // With no desired value the step starts from the config's "default" (1 if it has
                // none), as shown on screen; the new value must be at least the range's "min", or
                // a message is shown and nothing is sent.
                currentSliderValue = dashboardActivity.getDesiredState().optInt(temperatureData.getKey(), temperatureData.getDefaults().optInt("default", 1)) - 1;
                // Example: with a min of 30, a desired value of 31 sends 30. A desired value of 30
                // gives 29, which is below 30, so the message is shown.
                if (currentSliderValue >= min) {
                    payloadJsonObject.put(temperatureData.getKey(), currentSliderValue);
                    if(modeData != null){
                        payloadJsonObject.put(modeData.getKey(),0);
                    }
                    dashboardActivity.sendCommand(payloadJsonObject);
                } else {
                    dashboardActivity.showMessage(getResources().getString(R.string.fragment_geyser_min_temp_txt),0);
                }
            }
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    /**
     * Clears the adapters' indicators before onEvent applies a fresh status. This needs both
     * adapters to exist, which holds only after onCreateView and onViewCreated have run.
     */
    private void pauseAdapters(){
        if(timerData != null) {
            timerAdapter.resetIndicators();
        }

        if(modeData != null){
            modeAdapter.resetIndicators();
        }
    }

    private void refreshReadings(){
        // Group hosts show no readings, current temperature or fault text, and no reported state
        // is read for them.
        if(dashboardActivity instanceof GroupDashboardActivity) {
            setReadingsVisibility(View.GONE);
            currentTemperatureText.setVisibility(View.GONE);
            faultText.setVisibility(View.GONE);
            return;
        }

        JSONObject deviceConfig = dashboardActivity.getDeviceConfig();
        JSONObject reportedJsonObject = null;
        try {
            // If this read fails, an empty object is used instead. "flt" then reads 0, and each
            // metric present in the config is shown as 0.
            reportedJsonObject = dashboardActivity.getThingState().getDataJson();
        } catch (JSONException | NullPointerException e) {
            Logger.logError(e.toString());
            reportedJsonObject = new JSONObject();
        }

        // A non-zero fault code replaces the readings and current temperature with the fault text.
        // Codes 1 to 5 each select a string resource. Any other non-zero code hides the fault text
        // too, which leaves that area empty.
        int currentFaultcode = reportedJsonObject.optInt("flt",0);
        if (currentFaultcode != 0) {
            setReadingsVisibility(View.GONE);
            currentTemperatureText.setVisibility(View.GONE);
            faultText.setVisibility(View.VISIBLE);
            switch (currentFaultcode) {
                case 1:
                    faultText.setText(R.string.fragment_geyser_dash_low_voltage_cutoff_fault);
                    break;
                case 2:
                    faultText.setText(R.string.fragment_geyser_dash_high_voltage_cutoff_fault);
                    break;
                case 3:
                    faultText.setText(R.string.fragment_geyser_dash_over_current_cutoff_fault);
                    break;
                case 4:
                    faultText.setText(R.string.fragment_geyser_dash_open_sensor_fault);
                    break;
                case 5:
                    faultText.setText(R.string.fragment_geyser_dash_short_sensor_fault);
                    break;
                default:
                    faultText.setVisibility(View.GONE);
                    break;
            }
        } else {
            faultText.setVisibility(View.GONE);
            //set current temperature
            if(deviceConfig.has("ctemp") && reportedJsonObject.has("ctemp")){
                int currentTemperature = reportedJsonObject.optInt("ctemp");
                String tempCelsius = String.valueOf(currentTemperature) + " \u00B0C";
                currentTemperatureText.setVisibility(View.VISIBLE);
                currentTemperatureText.setText(tempCelsius);
            } else {
                currentTemperatureText.setVisibility(View.GONE);
            }

            // Everything is made visible first, and then each metric missing from the config hides
            // its own label and value.
            setReadingsVisibility(View.VISIBLE);

            if(deviceConfig.has("mv")) {
                // Formatting uses Locale.ENGLISH so decimals always use a dot. For example, 229.6
                // shows as "230 V", a current of 4.26 as "4.3 A", and a power factor of 0.987 as
                // "0.99". A configured metric that is not reported shows as 0.
                Double mainsVoltage = reportedJsonObject.optDouble("mv", 0);
                voltageValue.setText(String.format(Locale.ENGLISH, "%.0f", mainsVoltage) + " V");
            } else {
                voltageLabel.setVisibility(View.GONE);
                voltageValue.setVisibility(View.GONE);
            }

            if(deviceConfig.has("mi")) {
                Double mainsCurrent = reportedJsonObject.optDouble("mi", 0);
                currentValue.setText(String.format(Locale.ENGLISH, "%.1f", mainsCurrent) + " A");
            } else {
                currentLabel.setVisibility(View.GONE);
                currentValue.setVisibility(View.GONE);
            }

            if(deviceConfig.has("mp")) {
                Double mainsPower = reportedJsonObject.optDouble("mp", 0);
                powerValue.setText(String.format(Locale.ENGLISH, "%.1f", mainsPower) + " W");
            } else {
                powerLabel.setVisibility(View.GONE);
                powerValue.setVisibility(View.GONE);
            }

            if(deviceConfig.has("mpf")) {
                Double mainsPowerFactor = reportedJsonObject.optDouble("mpf", 0);
                powerFactorValue.setText(String.format(Locale.ENGLISH, "%.2f", mainsPowerFactor));
            } else {
                powerFactorLabel.setVisibility(View.GONE);
                powerFactorValue.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onPause() {
        // Polling is stopped before the superclass pause. deviceTimer is null for group hosts.
        if(deviceTimer != null) {
            deviceTimer.stop();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Group hosts are always passed as online. A single-thing host passes its own online flag.
        if(dashboardActivity instanceof GroupDashboardActivity) {
            setOfflineState(true, dashboardActivity.getConnectionInfo());
        } else {
            setOfflineState(((ThingDashboardActivity)dashboardActivity).isOnline(), dashboardActivity.getConnectionInfo());
        }

        // Repaints from the thing's current state before polling restarts, so the screen matches
        // the latest known state on return.
        onEvent(dashboardActivity.getThingState());

        if(deviceTimer != null){
            deviceTimer.start();
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // The timer section is hidden when there is no timer feature. Otherwise the adapter is
        // built here, because timerRecycler is bound in onCreateView. It uses a two-column
        // vertical grid and starts with an empty status that onEvent later fills in.
        LinearLayout timerLayout = v.findViewById(R.id.fragment_geyser_dashboard_TimerLL);
        if(timerData == null){
            timerLayout.setVisibility(View.GONE);
        } else {
            timerRecycler.setNestedScrollingEnabled(false);
            // Each timer option tap passes its value to setTimer, which handles the toggle-off
            // rule.
            timerAdapter = new ThingOptionAdapter(dashboardActivity, timerData, new JSONObject(), value -> setTimer(value));
            timerRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 2,GridLayoutManager.VERTICAL, false));
            timerRecycler.setAdapter(timerAdapter);
        }

        // The power listener is attached whatever features exist.
        powerButtonLayout.setOnClickListener(v1 -> togglePower(v1));

        RelativeLayout temperatureLayout = v.findViewById(R.id.geyser_fragment_tempreture_layout);
        // The temperature section is shown only with a temperature feature. The buttons below
        // still get listeners, but their handlers do nothing while temperatureData is null.
        if(temperatureData == null){
            temperatureLayout.setVisibility(View.GONE);
        } else {
            temperatureLayout.setVisibility(View.VISIBLE);
        }

        tempIncreaseButton.setOnClickListener(v2 -> increaseTemperature(v2));
        tempDecreaseButton.setOnClickListener(v6 -> decreaseTemperature(v6));
    }


    @Override
    public void onEvent(DeviceState deviceStateEvent) {
        // Events arriving before onCreate, or with no state, are ignored.
        if(dashboardActivity == null || deviceStateEvent == null)
            return;

        JSONObject desiredJsonObject;

        try {
            // When settings cannot be read, an empty object is used, and the state is then drawn
            // as powered off.
            desiredJsonObject = deviceStateEvent.getSettingsJson();
        } catch (JSONException | NullPointerException e) {
            Logger.logDebug(e);
            desiredJsonObject = new JSONObject();
        }

        // Indicators are reset before any status is applied, so options that are no longer
        // selected stop showing as active.
        pauseAdapters();

        int relayPower = 0;

        try {
            // getInt throws when "pow" is missing, which leaves relayPower at 0, so such a state
            // is drawn as off.
            relayPower = desiredJsonObject.getInt("pow");
        } catch (JSONException e) {
            Logger.logDebug(e);
        }

        // Returns before touching any view when getContext() yields null or has no resources.
        if(getContext()==null)
            return;
        Resources resources = getContext().getResources();

        if(resources == null)
            return;

        // In the off state, controls are disabled and readings and fault text are hidden. The
        // current temperature is set to INVISIBLE rather than GONE, so it keeps its space in the
        // layout.
        if(relayPower == 0) {
            powerOnOffIcon.setColorFilter(resources.getColor(R.color.powerOffColor));
            feedbackLayout.setBackgroundColor(resources.getColor(R.color.feedbackViewOff));
            powerOffText.setVisibility(View.VISIBLE);
            powerImage.setVisibility(View.INVISIBLE);
            disableControls();
            currentTemperatureText.setVisibility(View.INVISIBLE);
            faultText.setVisibility(View.GONE);
            setReadingsVisibility(View.GONE);
        } else {
            powerOnOffIcon.setColorFilter(resources.getColor(R.color.powerOnColor));
            feedbackLayout.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.thing_feedback_view_background, null));
            powerOffText.setVisibility(View.INVISIBLE);
            powerImage.setVisibility(View.VISIBLE);
            // In the on state, controls are re-enabled before the adapters receive the desired
            // status.
            enableControls();

            try {
                if(temperatureData != null) {
                    // getInt on the defaults runs before optInt, whatever the desired state holds.
                    // So a config with no "default" entry jumps to the catch and leaves the shown
                    // temperature text unchanged.
                    int temperatureValue = desiredJsonObject.optInt(temperatureData.getKey(), temperatureData.getDefaults().getInt("default"));
                    String temperatureDisplayValue = String.valueOf(temperatureValue) + " \u00B0C";
                    temperatureEdit.setText(temperatureDisplayValue);
                }
            } catch (JSONException e) {
                Logger.logDebug(e);
            }

            if(timerData != null) {
                timerAdapter.setStatus(desiredJsonObject);
            }

            if(modeData != null){
                modeAdapter.setStatus(desiredJsonObject);
            }
            // Reported readings are refreshed only while power is on.
            refreshReadings();
        }
    }

    // Reads the feature configuration of the thing
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cast to DeviceBaseActivity. Every later feature read depends on the config this host
        // returns.
        dashboardActivity = (DeviceBaseActivity) getActivity();

        metricList = new ArrayList<>();

        JSONObject deviceConfigJsonObject = dashboardActivity.getDeviceConfig();

        if(deviceConfigJsonObject != null){
            // Each config key is first parsed as a FeatureConfig just to read its type, which is
            // compared without regard to case. Unknown types are ignored. A key whose value is not
            // a JSON object throws, is logged as a warning, and is skipped without stopping the
            // loop.
            Iterator<String> iter = deviceConfigJsonObject.keys();
            while(iter.hasNext()){
                String key = iter.next();
                try{
                    FeatureConfig temp = new FeatureConfig(key, deviceConfigJsonObject.getJSONObject(key));
                    if(temp.getType().equalsIgnoreCase("timer")) {
                        timerData = new TimerFeatureConfig(key, deviceConfigJsonObject.getJSONObject(key));
                    } else if(temp.getType().equalsIgnoreCase("temperature")){
                        temperatureData = new FanSpeedFeatureConfig(key, deviceConfigJsonObject.getJSONObject(key));
                    } else if(temp.getType().equalsIgnoreCase("metric")){
                        // Every metric entry is collected, so unlike the other features,
                        // duplicates of this type are all kept.
                        MetricAttribute metric = new MetricAttribute(key, deviceConfigJsonObject.getJSONObject(key));
                        metricList.add(metric);
                    } else if(temp.getType().equalsIgnoreCase("mode")){
                        modeData = new ModeSetting(key, deviceConfigJsonObject.getJSONObject(key));
                    }
                } catch (JSONException e){
                    Logger.logWarning(e.toString());
                }
            }
        }

        if(dashboardActivity instanceof ThingDashboardActivity) {
            // Polling is keyed by the thing's udid. Group hosts get no poller.
            deviceTimer = new PollingHandler(((ThingDashboardActivity) dashboardActivity).getThing().getUdid());
        }
    }

    // Inflates the layout and binds its views
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound here, so all feature data must already be read in onCreate.
        View fragmentLayout = inflater.inflate(R.layout.fragment_geyser_dashboard, container, false);

        powerImage = fragmentLayout.findViewById(R.id.fragment_geyser_dashboard_imageView);
        powerOffText = fragmentLayout.findViewById(R.id.fragment_geyser_dashboard_PowerOff_textView);
        powerButtonLayout = fragmentLayout.findViewById(R.id.fragment_geyser_dashboard_btnPower_linearLayout);
        temperatureEdit = fragmentLayout.findViewById(R.id.fragment_geyser_dashboard_temp_editText);
        tempDecreaseButton = fragmentLayout.findViewById(R.id.fragment_geyser_dashboard_tempDecrease_button);
        tempIncreaseButton = fragmentLayout.findViewById(R.id.fragment_geyser_dashboard_tempIncrease_button);
        timerRecycler = fragmentLayout.findViewById(R.id.fragment_geyser_dashboard_TimerRv);
        currentTemperatureText = fragmentLayout.findViewById(R.id.fragment_geyser_dash_current_temperature_tv);
        powerOnOffIcon = fragmentLayout.findViewById(R.id.fragment_geyser_dashboard_powerOnOff);
        feedbackLayout = fragmentLayout.findViewById(R.id.fragment_geyser_dashboard_feedbackLayout);

        voltageLabel = fragmentLayout.findViewById(R.id.fragment_geyser_voltage);
        voltageValue = fragmentLayout.findViewById(R.id.fragment_geyser_voltage_value_tv);

        powerLabel = fragmentLayout.findViewById(R.id.fragment_geyser_power);
        powerValue = fragmentLayout.findViewById(R.id.fragment_geyser_power_value_tv);

        currentLabel = fragmentLayout.findViewById(R.id.fragment_geyser_current);
        currentValue = fragmentLayout.findViewById(R.id.fragment_geyser_current_value_tv);

        powerFactorLabel = fragmentLayout.findViewById(R.id.fragment_geyser_power_factor);
        powerFactorValue = fragmentLayout.findViewById(R.id.fragment_geyser_power_factor_value_tv);

        faultText = fragmentLayout.findViewById(R.id.fragment_geyser_dashboard_fault_tv);

        LinearLayout modesLayout = fragmentLayout.findViewById(R.id.fragment_geyser_dashboard_modes_linearLayout);

        // The modes section is hidden when there is no mode feature. Otherwise its adapter is
        // built here, in onCreateView, unlike the timer adapter, which is built in onViewCreated.
        // It uses a two-column grid, and each tap is passed to setMode.
        if(modeData == null){
            modesLayout.setVisibility(View.GONE);
        } else {
            RecyclerView modeRecycler = fragmentLayout.findViewById(R.id.fragment_geyser_dashboard_modes_recyclerView);
            modeRecycler.setNestedScrollingEnabled(false);
            modeAdapter = new ThingToggleAdapter2(dashboardActivity, modeData, new JSONObject(), value -> setMode(value));
            modeRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 2,GridLayoutManager.VERTICAL, false));
            modeRecycler.setAdapter(modeAdapter);
        }

        return fragmentLayout;
    }
}
