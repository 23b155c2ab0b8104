/*
 * Shows a fan device's dashboard. Its controls depend on which features the host activity's device
 * status lists. onCreate sorts the status entries into typed attribute fields and lists.
 * onCreateView builds views and adapters only for the features it found. onEvent repaints
 * everything from a DeviceState's settings and data JSON. Taps on the controls go to private
 * handlers. Each handler reads the current state from deviceHost.getDeviceState() and may send a
 * small JSON change through applyState. The attribute fields work as feature flags that every
 * later method checks, so onCreate must run before onCreateView, and both must run before onEvent.
 * A metric PollingHandler runs only between onResume and onPause.
 */
package app.dashboard.fan;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.GroupDashboardActivity;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;

import app.device.DeviceBaseActivity;

import app.chart.PollingHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.model.FanSpeedCapability;
import app.model.FeatureConfig;
import app.model.MetricAttribute;
import app.model.ModeSetting;
import app.model.PowerAttribute;
import app.model.TimerFeatureConfig;
import app.model.ToggleFeatureConfig;

import app.adapter.BaseDashboardFragment;
import app.adapter.ThingToggleAdapter;
import app.adapter.ThingToggleAdapter2;
import app.adapter.ThingOptionAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

/**
 * The fragment only repaints when onEvent is called, and only sends changes through deviceHost. It
 * holds no device state of its own beyond the feature configuration parsed in onCreate.
 */
public class FanDashboardFragment extends BaseDashboardFragment {
    private ImageButton powerButton;
    private Button speedIncreaseButton, speedDecreaseButton;
    private TextView temperatureText, humidityText, powerOffText, speedText, timerText;
    private ImageView fanImage;
    private RelativeLayout temperatureLayout, humidityLayout, feedbackLayout;
    /**
     * modeAttribute, timerAttribute and speedAttribute each hold only the last status entry of
     * their type. A device with two "mode" entries gets a single modes adapter, built from the
     * later one.
     */
    private ModeSetting modeAttribute;
    private TimerFeatureConfig timerAttribute;
    private FanSpeedCapability speedAttribute;
    /**
     * Holds the last toggle found. Other methods use it only as a non-null flag meaning at least
     * one toggle exists. The full set is in toggleAttributes.
     */
    private ToggleFeatureConfig toggleAttribute;
    private LinearLayout speedLayout, timerLayout;
    private ThingToggleAdapter2 modesAdapter;
    private ThingToggleAdapter functionsAdapter;
    private List<ToggleFeatureConfig> toggleAttributes;
    private ThingOptionAdapter timerAdapter;
    private DeviceBaseActivity deviceHost;
    private PollingHandler refreshTimer;
    private List<MetricAttribute> metricAttributes;
    /**
     * Holds the last metric parsed. Like toggleAttribute, it is tested only for null as an "any
     * metrics" flag, while the loop in onEvent walks metricAttributes.
     */
    private MetricAttribute metricAttribute;
    private PowerAttribute powerAttribute;


    // Builds the feature lists from the device's attribute configuration
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a DeviceBaseActivity, or this cast throws. Every handler below reads
        // and writes device state through this reference.
        deviceHost = (DeviceBaseActivity) getActivity();
        toggleAttributes = new ArrayList<>();
        metricAttributes = new ArrayList<>();
        JSONObject deviceStatus = deviceHost.getDeviceStatus();
        if (deviceStatus!=null) {
            Iterator<String> iterator = deviceStatus.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                FeatureConfig temp;
                try {
                    // Each entry is parsed once as a generic FeatureConfig, only to read its type,
                    // and then parsed again from the same JSON as the specific class. A
                    // JSONException on one key is logged, and the loop goes on with the next key.
                    temp = new FeatureConfig(key, deviceStatus.getJSONObject(key));
                    if (temp.getType().equalsIgnoreCase("mode")) {
                        modeAttribute = new ModeSetting(key, deviceStatus.getJSONObject(key));
                    } else if (temp.getType().equalsIgnoreCase("toggle")) {
                        // Every toggle is kept in the list, so the functions grid can show all of
                        // them, while toggleAttribute is simply overwritten.
                        toggleAttribute = new ToggleFeatureConfig(key, deviceStatus.getJSONObject(key));
                        toggleAttributes.add(toggleAttribute);
                    } else if (temp.getType().equalsIgnoreCase("timer")) {
                        timerAttribute = new TimerFeatureConfig(key, deviceStatus.getJSONObject(key));
                    } else if (temp.getType().equalsIgnoreCase("power")) {
                        powerAttribute = new PowerAttribute(key, deviceStatus.getJSONObject(key));
                    }

                    // A type string can equal at most one of these names, so splitting the checks
                    // into two chains does not change which object gets built.
                    if (temp.getType().equalsIgnoreCase("fanSpeed")) {
                        speedAttribute = new FanSpeedCapability(key, deviceStatus.getJSONObject(key));
                    } else if (temp.getType().equalsIgnoreCase("metric")) {
                        metricAttribute = new MetricAttribute(key, deviceStatus.getJSONObject(key));
                        // All metrics are collected so that onEvent can route temperature,
                        // humidity and timer readings by their names.
                        metricAttributes.add(metricAttribute);
                    }
                } catch (JSONException e) {
                    Logger.logException(e);
                }
            }

            // Polling only starts on a single-thing dashboard that reports at least one metric. A
            // group dashboard, or a device without metrics, never gets a refreshTimer, so the null
            // checks in onPause and onResume are required.
            if (deviceHost instanceof ThingDashboardActivity && metricAttributes.size() > 0) {
                // The second argument, 30000, is the polling interval passed to PollingHandler.
                // The handler is created here but only started in onResume and stopped in onPause.
                refreshTimer = new PollingHandler(((ThingDashboardActivity) deviceHost).getThing().getUdid(),
                        30000);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView =  inflater.inflate(R.layout.fragment_chimney, container, false);
        LinearLayout powerButtonLayout = rootView.findViewById(R.id.fragment_chimney_btnPower_linearLayout);
        powerButton = rootView.findViewById(R.id.fragment_chimney_powerOnOff);
        feedbackLayout = rootView.findViewById(R.id.fragment_chimney_dashFeedbackLayout);
        fanImage = rootView.findViewById(R.id.fragment_chimney_imageView);
        temperatureLayout = rootView.findViewById(R.id.fragment_chimney_tempratureLayout);
        temperatureText = rootView.findViewById(R.id.fragment_chimney_tempValue);
        humidityLayout = rootView.findViewById(R.id.fragment_chimney_humidityLayout);
        humidityText = rootView.findViewById(R.id.fragment_chimney_humidityValue);
        speedDecreaseButton = rootView.findViewById(R.id.fragment_chimney_speedDecrease);
        speedIncreaseButton = rootView.findViewById(R.id.fragment_chimney_dashboard_SpeedIncrease);
        powerOffText = rootView.findViewById(R.id.fragment_chimney_dashPowerOffTV);
        timerLayout = rootView.findViewById(R.id.fragment_chimney_timer_linearLayout);
        speedLayout = rootView.findViewById(R.id.fragment_chimney_dashSpeed_linearLayout);
        speedText = rootView.findViewById(R.id.fragment_chimney_showSpeed_textView);
        timerText = rootView.findViewById(R.id.fragment_chimney_showTime_textView);
        LinearLayout modesLayout = rootView.findViewById(R.id.fragment_chimney_dashboard_modes_linearLayout);
        LinearLayout functionsLayout = rootView.findViewById(R.id.fragment_chimney_dashboard_functions_linearLayout);
        RecyclerView modesRecyclerView = rootView.findViewById(R.id.fragment_chimney_dashboard_modes_recyclerView);
        // This local shadows the timerLayout field. The local is the section holding the timer
        // option grid, hidden when no timer attribute exists. The field, assigned above, is the
        // remaining-time display that onEvent shows and hides.
        LinearLayout timerLayout = rootView.findViewById(R.id.fragment_chimney_dashboard_timer_linearLayout);
        RecyclerView functionsRecyclerView = rootView.findViewById(R.id.fragment_chimney_dashboard_functions_recyclerView);
        RecyclerView timerRecyclerView = rootView.findViewById(R.id.fragment_chimney_dashboard_timer_recyclerView);

        if(modeAttribute == null){
            modesLayout.setVisibility(View.GONE);
        }else{
            modesRecyclerView.setNestedScrollingEnabled(false);
            // The adapter starts with an empty status JSON; onEvent later fills it through
            // setStatus. A tapped mode value goes to setMode, which sends it only if it differs
            // from the current mode.
            modesAdapter = new ThingToggleAdapter2(deviceHost, modeAttribute, new JSONObject(), mode -> {
                setMode(mode);
            });
            // Two columns, laid out vertically. Nested scrolling is turned off so the grid scrolls
            // together with the page instead of on its own.
            modesRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false));
            modesRecyclerView.setAdapter(modesAdapter);
        }
        if(timerAttribute == null){
            timerLayout.setVisibility(View.GONE);
        }else{
            timerRecyclerView.setNestedScrollingEnabled(false);
            timerAdapter = new ThingOptionAdapter(deviceHost, timerAttribute, new JSONObject(), minute -> {
                setTimer(minute);
            });
            timerRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false));
            timerRecyclerView.setAdapter(timerAdapter);
        }
        if(toggleAttribute == null){
            functionsLayout.setVisibility(View.GONE);
        }else{
            functionsRecyclerView.setNestedScrollingEnabled(false);
            // Receives the whole toggleAttributes list. Each tap passes that toggle's key to
            // toggleFunction, which flips it between 0 and 1.
            functionsAdapter = new ThingToggleAdapter(deviceHost, toggleAttributes, new JSONObject(), deviceHost
                    .getDeviceModel(), function -> {toggleFunction(function);},1);
            // The column count equals the item count, so all toggles sit on a single row. With
            // three toggles the grid has three columns and one row.
            functionsRecyclerView.setLayoutManager(new GridLayoutManager
                    (getActivity(), functionsAdapter.getItemCount(), RecyclerView.VERTICAL, false));
            functionsRecyclerView.setAdapter(functionsAdapter);
        }
        // Sets only the starting visibility. onEvent recomputes both layouts from live data on
        // every update.
        if(metricAttribute == null){
            temperatureLayout.setVisibility(View.INVISIBLE);
            humidityLayout.setVisibility(View.INVISIBLE);
        }else{
            temperatureLayout.setVisibility(View.VISIBLE);
            humidityLayout.setVisibility(View.VISIBLE);
        }
        // The click listener sits on the surrounding layout rather than on powerButton, so a tap
        // anywhere in that area toggles power.
        powerButtonLayout.setOnClickListener((View view) -> { togglePower(view);});
        speedIncreaseButton.setOnClickListener((View view) -> { increaseSpeed(view); });
        speedDecreaseButton.setOnClickListener((View view) -> { decreaseSpeed(view); });
        return rootView;
    }

    // Stops metric polling
    @Override
    public void onPause() {
        if (refreshTimer != null) {
            refreshTimer.stop();
        }
        super.onPause();
    }

    // Refreshes the view from the current device and restarts metric polling
    @Override
    public void onResume() {
        super.onResume();
        // A group dashboard is always drawn as online. A thing dashboard uses its own isOnline
        // flag. Any other host type fails this cast.
        if (deviceHost instanceof GroupDashboardActivity) {
            setOfflineState(true, deviceHost.getDeviceUdid());
        } else {
            ThingDashboardActivity thingDashboardActivity = (ThingDashboardActivity) deviceHost;
            setOfflineState(thingDashboardActivity.isOnline(), deviceHost.getDeviceUdid());
        }
        // Repaints at once from the device the host already holds, so the view is current before
        // the next event or poll arrives.
        onEvent(deviceHost.getDevice());
        if (refreshTimer != null) {
            refreshTimer.start();
        }
    }

    @Override
    public void onEvent(DeviceState deviceState) {
        // Events that arrive before the host is set, or with no state, are ignored.
        if (deviceHost != null && deviceState != null) {
            // Clearing first means each event starts from a blank view. Features that this state
            // doesn't mention end up hidden instead of showing stale values.
            resetFeedbackView();
            JSONObject settingsJson;
            try {
                settingsJson = deviceState.getSettingsJson();
            } catch (JSONException | NullPointerException e) {
                Logger.reportException(e);
                // If the settings cannot be read, an empty object is used. Then getInt("pow")
                // below throws and powerValue stays 0, so the view shows the device as off.
                settingsJson = new JSONObject();
            }
            Context context = getContext();
            Resources resources = null;
            if (context != null) {
                resources = context.getResources();
            } else {
                Logger.error("Context lost");
            }

            // Without a context the fragment is detached. Returning here keeps the method from
            // touching resources or views it cannot use.
            if (resources == null) { return; }
            int powerValue = 0;
            try { powerValue = settingsJson.getInt("pow");
            } catch (JSONException e) {
                Logger.error(e.toString());
            }
            // Only 0 counts as off; any other value of "pow" is treated as on. The off branch
            // hides every live reading, disables the controls, and returns before the speed, mode
            // and metric sections.
            if (powerValue == 0) {

                powerButton.setColorFilter(resources.getColor(R.color.powerOffColor));
                powerOffText.setVisibility(View.VISIBLE);
                fanImage.setVisibility(View.INVISIBLE);
                humidityLayout.setVisibility(View.INVISIBLE);
                speedLayout.setVisibility(View.INVISIBLE);
                timerLayout.setVisibility(View.INVISIBLE);
                temperatureLayout.setVisibility(View.INVISIBLE);
                feedbackLayout.setBackgroundColor(resources.getColor(R.color.feedbackViewOff));
                disableControls();
                return;
            } else {
                fanImage.setVisibility(View.VISIBLE);
                powerButton.setColorFilter(resources.getColor(R.color.powerOnColor));
                powerOffText.setVisibility(View.GONE);
                feedbackLayout.setBackground(androidx.core.content.res.ResourcesCompat
                        .getDrawable(resources, R.drawable.thing_feedback_view_background, null));
                // Controls are enabled again on every powered-on event, which undoes a
                // disableControls call made by an earlier off event.
                enableControls();
            }

            // If the speed key is missing from the settings, the display shows 0.
            int speedValue = 0;
            if(speedAttribute != null){
                try {
                    speedValue = settingsJson.getInt(speedAttribute.getKey());
                } catch (JSONException e) {
                    Logger.error(e.toString());
                }

                speedLayout.setVisibility(View.VISIBLE);
                speedText.setText(getResources().getString(R.string.
                            fragment_dashboard_tv_feedbackView_speed, speedValue));
            }else{
                speedLayout.setVisibility(View.INVISIBLE);
            }

            if(modeAttribute != null) {
                try {
                    modesAdapter.setStatus(settingsJson);
                    // Any non-zero mode hides the speed display that was just shown. This matches
                    // increaseSpeed and decreaseSpeed, which send mode 0 with every speed change.
                    // If "mode" is missing, the adapter has already been updated and the speed
                    // display stays visible.
                    int mode = settingsJson.getInt("mode");
                    if (mode != 0) {
                        speedLayout.setVisibility(View.INVISIBLE);
                    }
                } catch (JSONException e) {
                    Logger.error(e.toString());
                }
            }
            if(timerAttribute != null) {
                timerAdapter.setStatus(settingsJson);
            }
            // Checks the list rather than toggleAttribute. Both are empty or set together, so this
            // matches the check used when the functions adapter was created.
            if(!toggleAttributes.isEmpty()){
                functionsAdapter.updateStatus(settingsJson);
            }

            JSONObject dataJson;
            try {
                // If the data JSON cannot be read, the method returns here. The metric layouts
                // keep the hidden state that resetFeedbackView gave them.
                dataJson = deviceState.getDataJson();
            } catch (JSONException e) {
                Logger.error("Metric information missing");
                dataJson = new JSONObject();
                return;
            }

            if(metricAttribute != null) {
                for (MetricAttribute metricAttribute : metricAttributes) {
                    if (metricAttribute.getName().equalsIgnoreCase("temperature")) {
                        temperatureLayout.setVisibility(View.VISIBLE);
                        String temperature = "-";
                        String temperatureValue;
                        try{
                            temperatureValue = dataJson.getString(metricAttribute.getName());
                            // The accepted range comes from the metric's "values" config, and a
                            // missing bound defaults to 0. With min 0 and max 50, a reading of
                            // "23" shows as 23 ℃, while "60" shows "-". A reading that is not an
                            // integer, or a missing "values" object, also leads to "-".
                            int tempMax = metricAttribute.getConfig().getJSONObject("values").optInt("max", 0);
                            int tempMin = metricAttribute.getConfig().getJSONObject("values").optInt("min", 0);
                            if (Integer.parseInt(temperatureValue) >= tempMin && Integer.parseInt(temperatureValue) <= tempMax){
                                temperature = temperatureValue;
                            }
                        } catch (JSONException | NumberFormatException e) {
                            Logger.error("Temperature value not reported");
                        }
                        temperatureText.setText(temperature + " \u2103");
                    } else if (metricAttribute.getName().equalsIgnoreCase("humidity")) {
                        humidityLayout.setVisibility(View.VISIBLE);
                        String humidity = "-";
                        String humidityValue;
                        try{
                            humidityValue = dataJson.getString(metricAttribute.getName());
                            int humidityMax = metricAttribute.getConfig().getJSONObject("values").optInt("max", 0);
                            int humidityMin = metricAttribute.getConfig().getJSONObject("values").optInt("min", 0);
                            // Humidity uses the same rule as temperature: a reading outside its
                            // [min, max] range, or one that cannot be parsed, is shown as "-"
                            // followed by a percent sign.
                            if (Integer.parseInt(humidityValue) >= humidityMin && Integer.parseInt(humidityValue) <= humidityMax){
                                humidity = humidityValue;
                            }
                        } catch (JSONException | NumberFormatException e) {
                            Logger.error("Humidity value not reported");
                        }
                        humidityText.setText(humidity + " %");
                    } else if (metricAttribute.getName().contains("rtimer")) {
                        // optInt gives 0 for a missing or non-numeric value, so the countdown is
                        // then hidden, just as when no time is left.
                        int timerValue = dataJson.optInt(metricAttribute.getName());
                        if (timerValue == 0) {
                            timerLayout.setVisibility(View.INVISIBLE);
                        } else {
                            timerLayout.setVisibility(View.VISIBLE);
                            int hours, minutes;
                            // The value is treated as seconds. For 5400, hours is 1 and minutes is
                            // 30, so the hours-and-minutes string is used. 3600 gives the
                            // hours-only string, and 1800 gives "30 minutes". Anything under 60
                            // seconds shows 0 minutes.
                            hours = ((timerValue / 60) / 60);
                            minutes = (timerValue / 60) % 60;
                            if (hours == 0) {
                                timerText.setText(getString(R.string.fan_dash_timer_minutes_left, minutes));
                            } else if(minutes == 0) {
                                timerText.setText(getString(R.string.fan_dash_timer_hours_left, hours));
                            } else {
                                timerText.setText(getString(R.string.fan_dash_timer, hours, minutes));
                            }
                        }
                    }
                }
            }else {
                // With no metrics configured, all three reading areas stay hidden on every event.
                humidityLayout.setVisibility(View.INVISIBLE);
                temperatureLayout.setVisibility(View.INVISIBLE);
                timerLayout.setVisibility(View.INVISIBLE);
            }
        }
    }
    /**
     * Adapters exist only for features found in onCreate, so each call uses the same guard that
     * was used when that adapter was created.
     */
    private void disableControls(){
        speedDecreaseButton.setEnabled(false);
        speedIncreaseButton.setEnabled(false);
        if (modeAttribute != null) {
            modesAdapter.disableAll();
        }
        if(timerAttribute != null) {
            timerAdapter.disableAll();
        }
        if(!toggleAttributes.isEmpty()){
            functionsAdapter.disableButtons();
        }
    }

    private void enableControls(){
        speedDecreaseButton.setEnabled(true);
        speedIncreaseButton.setEnabled(true);
        if (modeAttribute != null) {
            modesAdapter.enableAll();
        }
        if(timerAttribute != null){
            timerAdapter.enableAll();
        }
        if(!toggleAttributes.isEmpty()){
            functionsAdapter.enableButtons();
        }
    }

    /**
     * When the state has no "mode" key, -1 is used, so any selection is sent. Tapping the mode
     * that is already active sends nothing.
     */
    private void setMode(int modeValue) {
        JSONObject jsonObject = new JSONObject();
        try {
            int mode = deviceHost.getDeviceState().optInt("mode", -1);
            if(mode != modeValue){
                jsonObject.put("mode", modeValue);
                deviceHost.applyState(jsonObject);
            }

        } catch (JSONException e) {
            Logger.debug(e.toString());
        }
    }

    /**
     * Tapping the option that equals the current "timer" value sends 0, which clears the timer.
     * For example, with 30 active, tapping 30 sends 0, and tapping 60 sends 60.
     */
    private void setTimer(int minute) {

        JSONObject currentState = deviceHost.getDeviceState();

        JSONObject jsonObject = new JSONObject();
        try {
            int rtimeValue = currentState.optInt("timer", 0);
            if(rtimeValue == minute){
                jsonObject.put("timer",0);
            }
            else{
                jsonObject.put("timer", minute);
            }
            deviceHost.applyState(jsonObject);
        } catch (JSONException e) {
            Logger.debug(e.toString());
        }
    }

    /**
     * A missing key counts as 0, so the first tap on a toggle the state doesn't report sends 1.
     */
    private void toggleFunction(String toggleAttribute) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (deviceHost.getDeviceState().optInt(toggleAttribute, 0) == 0) {
                jsonObject.put(toggleAttribute, 1);
            } else {
                jsonObject.put(toggleAttribute, 0);
            }
            deviceHost.applyState(jsonObject);
        } catch (JSONException e) {
            Logger.debug(e.toString());
        }
    }

    private void togglePower(View v){
        JSONObject state = new JSONObject();
        try {
            // powerAttribute is only set when the status has a "power" entry. Without one, the
            // tap sends nothing.
            if(powerAttribute == null){return;}
            // A missing power value counts as off, so the tap sends 1. Any non-zero value sends 0.
            if (deviceHost.getDeviceState().optInt(powerAttribute.getKey(), 0) == 0) {
                state.put(powerAttribute.getKey(), 1);
            } else {
                state.put(powerAttribute.getKey(), 0);
            }
            deviceHost.applyState(state);
        } catch (JSONException jE) {
            Logger.error(jE.toString());
        }
    }
    /**
     * A missing current speed counts as 1, so the first press proposes 2. With max 5 and a current
     * speed of 5, the proposal is 6 and only the max-speed toast appears. A range without "max"
     * throws a JSONException, which is logged.
     */
    private void increaseSpeed(View v) {
        JSONObject jsonObject = new JSONObject();
        try {
            if(speedAttribute == null){return;}
            int maxValue, speedValue;
            JSONObject currentState = deviceHost.getDeviceState();
            maxValue = speedAttribute.getRange().getInt("max");
            speedValue = currentState.optInt(speedAttribute.getKey(), 1) + 1;
            if (speedValue <= maxValue) {
                jsonObject.put(speedAttribute.getKey(), speedValue);
                // Sending mode 0 together with the new speed makes the device leave any preset
                // mode. onEvent then shows the speed display again.
                if (modeAttribute != null) {
                    jsonObject.put(modeAttribute.getKey(), 0);
                }
                deviceHost.applyState(jsonObject);
            } else {
                deviceHost.showToast(R.string.fragment_fan_dashboard_Max_Speed, Toast.LENGTH_SHORT);
            }
        } catch (JSONException e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Mirrors increaseSpeed but without a toast. With min 1 and a current speed of 1, the proposal
     * is 0, so nothing is sent and nothing is shown. A missing speed also counts as 1.
     */
    private void decreaseSpeed(View v) {
        JSONObject jsonObject = new JSONObject();
        try {
            if(speedAttribute == null){return;}
            int minValue, speedValue;
            JSONObject currentState = deviceHost.getDeviceState();
            minValue = speedAttribute.getRange().getInt("min");
            speedValue = currentState.optInt(speedAttribute.getKey(), 1) - 1;
            if (speedValue >= minValue) {
                jsonObject.put(speedAttribute.getKey(), speedValue);
                if (modeAttribute != null) {
                    jsonObject.put(modeAttribute.getKey(), 0);
                }
                deviceHost.applyState(jsonObject);
            }
        } catch (JSONException e) {
            Logger.error(e.toString());
        }
    }

    /**
     * This clears everything that onEvent sets. Adapters exist only for the features found in onCreate,
     * so each call is guarded the same way it was when the adapter was created.
     */
    private void resetFeedbackView() {

        // Black stands for "unknown" until onEvent applies the on or off color. This happens only
        // if the event gets past the context check.
        powerButton.setColorFilter(Color.BLACK);
        fanImage.setVisibility(View.INVISIBLE);
        temperatureLayout.setVisibility(View.INVISIBLE);
        humidityLayout.setVisibility(View.INVISIBLE);
        if (modeAttribute != null) {
            modesAdapter.resetIndicators();
        }

        if(timerAttribute != null) {
            timerAdapter.resetIndicators();
        }

        if(!toggleAttributes.isEmpty()){
            functionsAdapter.clearIndicators();
        }
    }
}
