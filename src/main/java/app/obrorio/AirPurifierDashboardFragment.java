/*
 * Builds an air purifier control screen from a device's feature configuration and keeps it in step
 * with device state. onCreate reads the host activity's configuration once and records which
 * features exist: power, mode, timer, fan speed, toggles, metrics and filter components.
 * onCreateView then shows only the cards for those features and wires each control to a handler
 * that sends a small JSON change through the activity's applyState. onEvent redraws from a
 * DeviceState, using settings for the controls and data for the metric and filter lists, and greys
 * the controls out while power is off. onResume replays the activity's current device into onEvent
 * and starts polling when there is a poller, and onPause stops it.
 */
package app.obrorio;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.db.dbModels.Room;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.GroupDashboardActivity;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;

import app.chart.PollingHandler;
import app.device.DeviceBaseActivity;
import app.adapter.BaseDashboardFragment;
import app.adapter.ThingOptionAdapter;
import app.adapter.ThingToggleAdapter2;
import app.dashboard.fan2.FunctionAdapter;
import logging.Logger;
import app.model.FanSpeedCapability;
import app.model.MetricAttribute;
import app.model.ModeSetting;
import app.model.PowerAttribute;
import app.model.TimerFeatureConfig;
import app.model.ToggleFeatureConfig;
import app.navigation.Navigator;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirPurifierDashboardFragment extends BaseDashboardFragment {

    private static final String TAG = AirPurifierDashboardFragment.class.getSimpleName();
    private ImageButton powerButton;
    /**
     * Host activity, cast in onCreate; null until then, and every handler reads and writes device
     * state through it.
     */
    private DeviceBaseActivity activity;
    private TextView powerOffText;
    private ImageView feedbackImage;
    private RelativeLayout feedbackLayout;
    /**
     * Feature descriptions found in onCreate; each stays null when the configuration has no entry
     * of that type, and its card is then hidden.
     */
    private PowerAttribute powerAction;
    private ModeSetting modeAction;
    private ThingToggleAdapter2 modeAdapter;
    private ThingOptionAdapter timerAdapter;
    private FanSpeedCapability fanSpeedAction;
    /**
     * Holds only the last toggle entry seen in onCreate, while toggleActions holds all of them.
     */
    private ToggleFeatureConfig toggleAction;
    private SeekBar speedSeekBar;
    /**
     * Metric entries, passed by reference to attributeAdapter in onCreateView, so they must be
     * filled before that.
     */
    private List<MetricAttribute> metricActions = new ArrayList<>();
    private FunctionAdapter functionAdapter;
    private PurifierAttributeAdapter attributeAdapter;
    private TimerFeatureConfig timerAction;
    private TextView minSpeedText;
    private TextView maxSpeedText;
    private List<ToggleFeatureConfig> toggleActions = new ArrayList<>();
    /**
     * Array under the configuration key "components"; null when absent, which hides the filter
     * card.
     */
    private JSONArray filters;
    /**
     * Created only for a ThingDashboardActivity with at least one metric; otherwise onPause and
     * onResume skip it.
     */
    private PollingHandler refreshTimer;
    private FilterAdapter filterAdapter;

    /**
     * Each adapter exists only when its feature was found in onCreate, so every call is guarded by the
     * same null or empty check used when creating it.
     */
    private void disableControls() {

        if (modeAction != null) {
            modeAdapter.disableAll();
        }

        if (timerAction != null) {
            timerAdapter.disableAll();
        }

        if (fanSpeedAction != null) {
            speedSeekBar.setEnabled(false);
        }

        if (!toggleActions.isEmpty()) {
            functionAdapter.disableAll();
        }
    }

    /**
     * Mirror of disableControls, called from onEvent when the device reports power on, with the
     * same guards.
     */
    private void enableControls() {

        if (modeAction != null) {
            modeAdapter.enableAll();
        }

        if (timerAction != null) {
            timerAdapter.enableAll();
        }

        if (fanSpeedAction != null) {
            speedSeekBar.setEnabled(true);
        }

        if (!toggleActions.isEmpty()) {
            functionAdapter.enableAll();
        }
    }

    /**
     * Toggles power by reading the current value under the power key and sending the opposite: a
     * stored 0 or a missing key sends 1, and any other number sends 0. If reading the state throws
     * a NullPointerException, the state counts as empty, so the click turns power on. This
     * listener is only attached when a power feature exists.
     */
    private void onPowerClicked(View v) {

        JSONObject newState = new JSONObject();

        try {

            JSONObject state;

            try {
                state = activity.getDeviceState();
            } catch (NullPointerException exp) {
                Logger.error(exp.toString());
                state = new JSONObject();
            }

            if (state.optInt(powerAction.getKey(), 0) == 0) {
                newState.put(powerAction.getKey(), 1);
            } else {
                newState.put(powerAction.getKey(), 0);
            }

            activity.applyState(newState);

        } catch (JSONException exp) {
            Logger.error(exp.toString());
        }
    }

    /**
     * Sends the chosen mode only when it differs from the current one; a missing key reads as -1,
     * so any choice is sent then.
     */
    private void onModeSelected(int value) {

        JSONObject newState = new JSONObject();

        try {
            JSONObject state = activity.getDeviceState();

            if (state.optInt(modeAction.getKey(), -1) == value) {
            } else {
                newState.put(modeAction.getKey(), value);
                activity.applyState(newState);
            }

        } catch (JSONException exp) {
            Logger.warn(exp.toString());
        }
    }

    /**
     * Choosing the timer value that is already active sends 0, clearing it, and any other value is
     * sent as is; for example, with 30 active, tapping 30 sends 0 and tapping 60 sends 60.
     */
    private void onTimerSelected(int value) {

        JSONObject state = activity.getDeviceState();
        JSONObject newState = new JSONObject();

        try {
            if (state.optInt(timerAction.getName(), 0) == value) {
                newState.put(timerAction.getName(), 0);
            } else {
                newState.put(timerAction.getName(), value);
            }
            activity.applyState(newState);

        } catch (JSONException exp) {
            Log.e(TAG, exp.toString());
        }


    }

    /**
     * Turns the switch state into 1 or 0 under the toggle's name, the same numeric on and off form
     * the power and status checks in this class read.
     */
    private void onToggleChanged(String name, boolean value) {

        JSONObject newState = new JSONObject();

        try {
            if (value) {
                newState.put(name, 1);
            } else {
                newState.put(name, 0);
            }
            activity.applyState(newState);
        } catch (JSONException exp) {
            Logger.warn(exp.toString());
        }
    }

    /**
     * Fills the row under the seek bar with step + 1 labels of equal width, one for each integer
     * speed from 0 to step. Custom text comes from the fan speed config's "labels" object, keyed
     * by the speed written as text. For example, width 600 with padding 20 on each side leaves
     * 560, and step 5 gives six labels 112 wide.
     */
    private void addSpeedLabels(int step, LinearLayout layout) {

        if (fanSpeedAction == null) {
            return;
        }

        Map<String, String> customLabels = new HashMap<>();

        try {
            // A missing "labels" object throws and is logged, leaving customLabels empty so every
            // label falls back to its number.
            JSONObject labels = fanSpeedAction.getConfig().getJSONObject("labels");

            Logger.debug(labels.toString());

            Iterator<String> iterator = labels.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                customLabels.put(key, labels.optString(key, ""));
            }
        } catch (JSONException exp) {
            Logger.warn(exp.toString());
        }

        int padding = speedSeekBar.getWidth() - speedSeekBar.getPaddingLeft() - speedSeekBar.getPaddingRight();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        for (int i = 0; i <= step; ++i) {

            TextView label = new TextView(activity);
            label.setLayoutParams(layoutParams);

            try {
                // customLabels.get gives null for a speed with no custom text; if the title-case
                // call then throws, the catch shows the bare number.
                label.setText(Room.toTitleCase(customLabels.get(String.valueOf(i))));
            } catch (Exception exp) {
                label.setText(String.valueOf(i));
            }

            // The step > 0 check avoids dividing by zero when the range gives max 0; a single
            // label then spans the whole track.
            int width = step > 0 ? padding / step : padding;
            label.setWidth(width);
            label.setTextSize(12);

            layout.addView(label);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Polling is stopped here and restarted in onResume.
        if (refreshTimer != null) {
            refreshTimer.stop();
        }
    }

    /**
     * Group dashboards are always treated as online; any other host is cast to
     * ThingDashboardActivity and uses its own online flag, so a host of another type would fail
     * the cast.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (activity instanceof GroupDashboardActivity) {
            setOfflineState(true, activity.getDeviceUdid());
        } else {
             setOfflineState((((ThingDashboardActivity) activity)).isOnline(), activity.getDeviceUdid());
        }

        // Replays the activity's current device so the view matches any state that changed while
        // paused.
        onEvent(activity.getDevice());

        if (refreshTimer != null) {
            refreshTimer.start();
        }
    }

    /**
     * Redraws from a state snapshot, stopping early when there is no host, state or context.
     * Settings drive power and the controls, data drives metrics and filters, and each falls back
     * to an empty object when reading it throws. Indicators are reset first so the adapters
     * repaint from the new settings.
     */
    @Override
    public void onEvent(DeviceState deviceState) {

        if (activity == null || deviceState == null) {
            return;
        }

        Context context = getContext();

        Resources resources = null;

        if (context != null) {
            resources = context.getResources();
        } else {
            Log.w(TAG, "Context lost");
        }

        if (resources == null) {
            return;
        }

        resetAdapters();

        JSONObject status;

        try {
            status = deviceState.getSettingsJson();
        } catch (JSONException | NullPointerException exp) {
            Logger.warn(exp.toString());
            status = new JSONObject();
        }

        // With no power feature the device is treated as always on, and enableControls is not
        // called on this path.
        if (powerAction == null) {
            powerButton.setColorFilter(ContextCompat.getColor(activity, R.color.powerOnColor));
            powerOffText.setVisibility(View.GONE);
            feedbackImage.setVisibility(View.VISIBLE);
            feedbackLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.dashboard_feedback_view_gradient, null));

        } else {

            // A power value of 0 or a missing key counts as off. The return on that branch also
            // skips the metric and filter refresh, so those lists keep their last data until power
            // comes back.
            if (status.optInt(powerAction.getKey(), 0) == 0) {
                  powerButton.setColorFilter(ContextCompat.getColor(activity, R.color.powerOffColor));
                  powerOffText.setVisibility(View.VISIBLE);
                  feedbackImage.setVisibility(View.INVISIBLE);
                  feedbackLayout.setBackgroundColor(getResources().getColor(R.color.feedbackViewOff));
                  disableControls();
                  // the controls are not refreshed while the device is off
                  return;
            } else {
                  powerButton.setColorFilter(ContextCompat.getColor(activity, R.color.powerOnColor));
                  powerOffText.setVisibility(View.GONE);
                  feedbackImage.setVisibility(View.VISIBLE);
                  feedbackLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.dashboard_feedback_view_gradient, null));
                  enableControls();
            }
        }

        if (fanSpeedAction != null) {
            // A missing speed reads as 0; setProgress keeps the value within the seek bar's range.
            int value = status.optInt(fanSpeedAction.getKey(), 0);
            speedSeekBar.setProgress(value);
        }

        if (modeAction != null) {
            modeAdapter.setStatus(status);
        }

        if (timerAction != null) {
            timerAdapter.setStatus(status);
        }

        if (!toggleActions.isEmpty()) {
            functionAdapter.setStatus(status);
        }

        JSONObject data;

        try {
            data = deviceState.getDataJson();
        } catch (JSONException | NullPointerException exp) {
            data = new JSONObject();
        }

        // attributeAdapter is always created in onCreateView, whereas filterAdapter exists only
        // when there are filter components.
        attributeAdapter.updateConfig(data);
        if (filterAdapter != null) {
            filterAdapter.updateSettings(data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On failure, this method returns early and leaves every feature field null and the lists
        // empty.
        super.onCreate(savedInstanceState);

        activity = (DeviceBaseActivity) getActivity();

        if (activity == null) {
            return;
        }

        // Configuration object whose keys name features, each value being an object with a "type"
        // field.
        JSONObject config = activity.getDeviceStatus();

        if (config == null) {
            Log.e(TAG, "No Config defined. UI cannot be generated");
            Navigator.openUserDashboard(activity);
            return;
        }

        // The lists are replaced so entries from any earlier call are not kept.
        metricActions = new ArrayList<>();
        toggleActions = new ArrayList<>();

        Iterator<String> iterator = config.keys();

        while (iterator.hasNext()) {

            String key = iterator.next();

            try {

                JSONObject data = config.getJSONObject(key);

                String type = data.getString("type");

                // The type match ignores case. Later mode, timer, fanSpeed or power entries
                // replace earlier ones, toggle and metric entries accumulate, and other types are
                // ignored.
                if (type.equalsIgnoreCase("mode")) {
                    modeAction = new ModeSetting(key, config.getJSONObject(key));
                } else if (type.equalsIgnoreCase("toggle")) {
                    toggleAction = new ToggleFeatureConfig(key, config.getJSONObject(key));
                    toggleActions.add(toggleAction);
                } else if (type.equalsIgnoreCase("timer")) {
                    timerAction = new TimerFeatureConfig(key, config.getJSONObject(key));
                } else if (type.equalsIgnoreCase("fanSpeed")) {
                    fanSpeedAction = new FanSpeedCapability(key, config.getJSONObject(key));
                } else if (type.equalsIgnoreCase("power")) {
                    powerAction = new PowerAttribute(key, config.getJSONObject(key));
                } else if (type.equalsIgnoreCase("metric")) {
                    metricActions.add(new MetricAttribute(key, data));
                }

            } catch (JSONException exp) {
                // entries that are not feature objects are skipped
            }
        }

        // The "components" value is an array, so the loop above skips it through JSONException; it
        // is read here as the filter list.
        filters = config.optJSONArray("components");

        if (activity instanceof  ThingDashboardActivity && !metricActions.isEmpty()) {
            // Polling is set up only for a single thing that has metrics, using that thing's udid
            // and 60000; group dashboards never poll.
            refreshTimer = new PollingHandler(((ThingDashboardActivity) activity).getThing().getUdid(), 60000);
        }
    }

    /**
     * Clears the mode and timer highlights before onEvent applies new settings, guarded the same
     * way as disableControls because those adapters exist only for configured features.
     */
    public void resetAdapters() {

        if (modeAction != null) {
            modeAdapter.resetIndicators();
        }

        if (timerAction != null) {
            timerAdapter.resetIndicators();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.fragment_air_purifier_dashboard, container, false);

        powerOffText = v.findViewById(R.id.fragment_air_purifier_dashboard_powerOff_textView);
        feedbackImage = v.findViewById(R.id.fragment_air_purifier_dashboard_imageView);
        feedbackLayout = v.findViewById(R.id.fragment_air_purifier_dashboard_FeedbackLayout);
        RecyclerView timerRecycler = v.findViewById(R.id.fragment_air_purifier_dashboard_timer_recyclerView);
        LinearLayout timerCard = v.findViewById(R.id.fragment_air_purifier_dashboard_timer_linearLayout);
        LinearLayout mainTimerCard = v.findViewById(R.id.fragment_air_purifier_dashboard_modes_linearLayout);
        RecyclerView modeRecycler = v.findViewById(R.id.fragment_air_purifier_dashboard_modes_relativeLayout);
        RelativeLayout speedCard = v.findViewById(R.id.air_purifier_speed_bar_RL);
        speedSeekBar = v.findViewById(R.id.air_purifier_speed_Seekbar);
        minSpeedText = v.findViewById(R.id.air_purifier_min_fan_speed);
        maxSpeedText = v.findViewById(R.id.air_purifier_max_fan_speed);
        powerButton = v.findViewById(R.id.fragment_air_purifier_dashboard_powerOnOff_imageView);
        LinearLayout mainFunctionCard = v.findViewById(R.id.fragment_air_purifier_dashboard_functions_linearLayout);
        RecyclerView functionRecycler = v.findViewById(R.id.fragment_air_purifier_dashboard_functions_recyclerView);
        CardView powerCard = v.findViewById(R.id.fragment_air_purifier_dashboard_powerOnOff_cardView);

        // onCreate runs before this method, so each card is hidden or wired according to the
        // features found there. As a result, an adapter or listener exists exactly when its
        // feature field is set.
        if (powerAction == null) {
            powerCard.setVisibility(View.GONE);
        } else {

            LinearLayout powerBtnLayout = v.findViewById(R.id.fragment_air_purifier_dashboard_btnPower_linearLayout);

            powerCard.setVisibility(View.VISIBLE);

            powerBtnLayout.setOnClickListener(this::onPowerClicked);
        }

        if (modeAction == null) {
            mainTimerCard.setVisibility(View.GONE);
        } else {

            modeRecycler.setNestedScrollingEnabled(false);

            // Adapters start with an empty status object; real values arrive with the first
            // onEvent, from onResume.
            modeAdapter = new ThingToggleAdapter2(activity, modeAction, new JSONObject(), this::onModeSelected);

            modeRecycler.setLayoutManager(new GridLayoutManager(activity, 2, GridLayoutManager.VERTICAL, false));

            modeRecycler.setAdapter(modeAdapter);
        }

        if (timerAction == null) {
            timerCard.setVisibility(View.GONE);
        } else {

            timerRecycler.setNestedScrollingEnabled(false);

            timerAdapter = new ThingOptionAdapter(activity, timerAction, new JSONObject(), this::onTimerSelected);

            timerRecycler.setLayoutManager(new GridLayoutManager(activity, 2, GridLayoutManager.VERTICAL, false));

            timerRecycler.setAdapter(timerAdapter);
        }

        if (toggleActions.isEmpty()) {
            mainFunctionCard.setVisibility(View.GONE);
        } else {

            mainFunctionCard.setVisibility(View.VISIBLE);

            functionRecycler.setNestedScrollingEnabled(false);

            functionAdapter = new FunctionAdapter(activity, toggleActions, new JSONObject(), this::onToggleChanged);

            functionRecycler.setLayoutManager(new LinearLayoutManager(activity));

            functionRecycler.setAdapter(functionAdapter);
        }

        // Both stay 0 when there is no fan speed feature or getRange throws, and the listener and
        // label row below then work with 0.
        int maxValue = 0;
        int minValue = 0;

        if (fanSpeedAction == null) {
            speedCard.setVisibility(View.GONE);
        } else {

            speedCard.setVisibility(View.VISIBLE);

            try {
                JSONObject range = fanSpeedAction.getRange();

                // Each missing bound has its own default: a range without "max" gives 5, and one
                // without "min" gives 1.
                maxValue = range.optInt("max", 5);
                minValue = range.optInt("min", 1);

                maxSpeedText.setText(String.valueOf(maxValue));
                // The low end shows a fixed resource string, not minValue.
                minSpeedText.setText(activity.getString(R.string.fan_widget_intensity_min_tv));

                speedSeekBar.setMax(maxValue);

            } catch (JSONException exp) {
                Logger.debug(exp.toString());
            }
        }

        // Copied into effectively final locals so the anonymous listener can capture them.
        int finalMinValue = minValue;
        int finalMaxValue = maxValue;
        // The speed is sent only when the user lets go of the thumb, not on every progress change.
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
                    int value = seekBar.getProgress();

                    // keep the speed inside the configured range
                    if (value <= finalMinValue) {
                        speedSeekBar.setProgress(finalMinValue);
                    }

                    if (value >= finalMaxValue) {
                        speedSeekBar.setProgress(finalMaxValue);
                    }

                    // Progress is read again because the clamp above may have changed it; for
                    // example, with range 1 to 5, a release at 0 is moved to 1 and 1 is sent.
                    newState.put(fanSpeedAction.getKey(), speedSeekBar.getProgress());
                    activity.applyState(newState);

                } catch (JSONException exp) {
                    Log.w(TAG, exp.toString());
                }
            }
        });

        LinearLayout speedLayout = v.findViewById(R.id.air_purifier_speed_ll);

        int finalMaxValue1 = maxValue;
        LinearLayout finalSpeedLayout = speedLayout;
        // Posting delays the labels until the seek bar has been laid out, because before that its
        // width is 0.
        speedSeekBar.post(() -> addSpeedLabels(finalMaxValue1, finalSpeedLayout));

        RecyclerView attributeRecycler = v.findViewById(R.id.fragment_air_purifier_attributes_recyclerview);

        attributeRecycler.setLayoutManager(new GridLayoutManager(activity, 2));
        // The adapter holds the same list object as metricActions and starts with empty data.
        attributeAdapter = new PurifierAttributeAdapter(metricActions, new JSONObject());
        attributeRecycler.setAdapter(attributeAdapter);

        LinearLayout filterCard = v.findViewById(R.id.fragment_air_purifier_filters_linearlayout);
        RecyclerView filterRecycler = v.findViewById(R.id.fragment_air_purifier_filter_recyclerview);

        // The filter card shows only for a non-empty components array; otherwise filterAdapter
        // stays null, which onEvent checks.
        if (filters == null || filters.length() == 0) {
            filterCard.setVisibility(View.GONE);
            filterRecycler.setVisibility(View.GONE);
        } else {
            filterCard.setVisibility(View.VISIBLE);
            filterRecycler.setVisibility(View.VISIBLE);
            filterRecycler.setLayoutManager(new GridLayoutManager(activity, 2));
            filterAdapter = new FilterAdapter(filters, new JSONObject());

            filterRecycler.setAdapter(filterAdapter);
        }

        return v;
    }
}
