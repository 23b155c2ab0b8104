/*
 * Builds and refreshes a heater control screen from a device's feature config and its live
 * settings JSON. onCreate reads the host activity's config and sorts each entry by its type into
 * mode, toggle, timer, power, level and metric settings. onCreateView then hides each section
 * whose setting is missing, creates adapters for the rest, and wires click handlers. Every user
 * action builds a small JSONObject of changed attributes and hands it to host.applyState. onEvent
 * redraws everything from the device's settings: with power off it greys out and disables the
 * controls, and with power on it shows level, mode, timer and toggle state.
 */
package ui.heater;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.GroupDashboardActivity;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.model.FeatureConfig;
import app.model.LevelSetting;
import app.model.MetricAttribute;
import app.model.ModeSetting;
import app.model.PowerAttribute;
import app.model.TimerFeatureConfig;
import app.model.ToggleFeatureConfig;

import app.adapter.ThingToggleAdapter2;
import app.adapter.ThingOptionAdapter;
import app.adapter.BaseDashboardFragment;

import app.dashboard.fan2.FunctionAdapter;
import app.device.DeviceBaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Depends on fragment lifecycle order: fields set in onCreate decide which views and adapters
 * onCreateView builds, and onEvent and onResume assume both have run.
 */
public class HeaterDashboardFragment extends BaseDashboardFragment {

    private static final String TAG = HeaterDashboardFragment.class.getSimpleName();
    private TextView showTimeText;
    private LinearLayout powerButtonLayout;
    private Button speedIncreaseButton;
    /**
     * Holds the last toggle entry seen in onCreate; elsewhere it only serves as a non-null flag
     * meaning at least one toggle exists, while the full set lives in toggleSettings.
     */
    private ToggleFeatureConfig toggleSetting;
    private FunctionAdapter toggleAdapter;
    private TimerFeatureConfig timerSetting;
    private RelativeLayout feedbackLayout;

    private ThingOptionAdapter timerAdapter;
    private TextView powerOffText;
    private LinearLayout timerLayout;
    private ImageButton powerButton;
    private ImageView speedImage;
    private TextView speedText;
    private LevelSetting levelSetting;
    private ImageView powerImage;
    private ThingToggleAdapter2 modeAdapter;
    private ModeSetting modeSetting;
    private PowerAttribute powerSetting;
    /**
     * Set in onCreate by casting the attached activity, so the fragment must be hosted by a
     * DeviceBaseActivity; every command and state read goes through it.
     */
    private DeviceBaseActivity host;
    private Button speedDecreaseButton;
    private MetricAttribute metricSetting;

    /**
     * Collects every toggle entry in config order; an empty list means the functions section was
     * never built and toggleAdapter stays null.
     */
    private List<ToggleFeatureConfig> toggleSettings;
    private List<MetricAttribute> metricSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container, since the fragment manager adds the returned
        // view itself.
        View view = inflater.inflate(R.layout.fragment_heater_dashboard, container, false);

        powerButtonLayout = view.findViewById(R.id.fragment_heater_dashboard_btnPower_linearLayout);
        showTimeText = view.findViewById(R.id.fragment_heater_dashboard_showTime_textView);
        /*Modes*/
        LinearLayout modeslinearLayout = view.findViewById(R.id.fragment_heater_dashboard_heaterModes_linearLayout);
        // Config is parsed in onCreate, which runs before this view is built, so a null setting here
        // means the device has no such feature and its section is hidden.
        if (modeSetting == null) {
            modeslinearLayout.setVisibility(View.GONE);
        } else {
            RecyclerView modeRecyclerView = view.findViewById(R.id.fragment_heater_dashboard_modes_recyclerView);
            // Disabling nested scrolling lets the outer scroll container scroll these grids as
            // part of the page.
            modeRecyclerView.setNestedScrollingEnabled(false);

            // Starts with an empty status object; real selection state arrives later through
            // setStatus in onEvent. A tapped mode index is forwarded to setMode.
            modeAdapter = new ThingToggleAdapter2(host, modeSetting, new JSONObject(), (int i) -> { setMode(i); });

            // Modes are laid out two per row.
            RecyclerView.LayoutManager modeLayoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
            modeRecyclerView.setLayoutManager(modeLayoutManager);
            modeRecyclerView.setAdapter(modeAdapter);
        }

        LinearLayout toggleLinearLayout = view.findViewById(R.id.fragment_heater_dashboard_functions_linearLayout);
        if (toggleSetting == null) {
            toggleLinearLayout.setVisibility(View.GONE);
        } else {
            RecyclerView toggleRecyclerView = view.findViewById(R.id.fragment_heater_dashboard_functions_recyclerView);
            toggleRecyclerView.setNestedScrollingEnabled(false);

            // Receives the whole toggleSettings list, one row per toggle, and reports each flip as
            // an attribute name plus boolean to setToggle.
            toggleAdapter = new FunctionAdapter(host, toggleSettings, new JSONObject(), (String attribute, boolean value) -> { setToggle(attribute, value); });

            RecyclerView.LayoutManager toggleLayoutManager = new LinearLayoutManager(host);
            toggleRecyclerView.setLayoutManager(toggleLayoutManager);
            toggleRecyclerView.setAdapter(toggleAdapter);
        }


        LinearLayout timerLinearLayout = view.findViewById(R.id.fragment_heater_dashboard_thingSchedule_layout);
        timerLayout = view.findViewById(R.id.fragment_heater_dashboard_timer_linearLayout);
        // Both the schedule header and the timer readout are hidden when the device has no timer
        // entry.
        if (timerSetting == null) {
            timerLinearLayout.setVisibility(View.GONE);
            timerLayout.setVisibility(View.GONE);
        } else {
            RecyclerView timerRecyclerView = view.findViewById(R.id.fragment_heater_dashboard_Timer_recyclerView);
            timerRecyclerView.setNestedScrollingEnabled(false);

            // Each option tap passes its timer value to setTimer, which decides whether to set or
            // clear it.
            timerAdapter = new ThingOptionAdapter(host, timerSetting, new JSONObject(), (int timer) -> { setTimer(timer); });
            RecyclerView.LayoutManager timerLayoutManager = new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);
            timerRecyclerView.setLayoutManager(timerLayoutManager);
            timerRecyclerView.setAdapter(timerAdapter);
        }


        powerButton = view.findViewById(R.id.fragment_heater_dashboard_powerOnOff);
        speedText = view.findViewById(R.id.fragment_heater_dashboard_speed_textView);
        showTimeText = view.findViewById(R.id.fragment_heater_dashboard_showTime_textView);
        powerImage = view.findViewById(R.id.fragmentHeaterDashIv);
        speedImage = view.findViewById(R.id.fragment_heater_dashboard_Speed_imageView);
        feedbackLayout = view.findViewById(R.id.fragment_heater_dashboard_feedbackLayout);
        powerOffText = view.findViewById(R.id.fragment_heater_dashboard_powerOff_textView);

        // The click area is the surrounding layout, not powerButton itself, so taps anywhere in
        // the row toggle power.
        powerButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject attributes = new JSONObject();
                try {
                        JSONObject settings;
                    try {
                        // If settings cannot be read, an empty object is used, so the device reads
                        // as off and the tap sends power on.
                        settings = host.getDevice().getSettingsJson();
                    } catch (JSONException | NullPointerException e) {
                        Log.w(TAG, e.toString());
                        settings = new JSONObject();
                    }

                    if (powerSetting == null) {
                        return;
                    }
                    // Flips power from the last known settings: a stored 0 or missing key sends 1,
                    // and any non-zero value, for example 2, sends 0.
                    if (settings.optInt(powerSetting.getKey(), 0) == 0) {
                        attributes.put(powerSetting.getKey(), 1);
                    } else {
                        attributes.put(powerSetting.getKey(), 0);
                    }
                    // A device without a power entry leaves powerSetting null and the tap is
                    // ignored.
                    host.applyState(attributes);
              } catch (JSONException e) {
                    Log.w(TAG, e.toString());
                }
            }
        });
        speedIncreaseButton = view.findViewById(R.id.fragment_heater_dashboard_SpeedIncrease_button);

        speedIncreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject attributes = new JSONObject();
                try {
                    if (levelSetting == null) {
                        return;
                    }
                    // Throws JSONException if the range lacks "max", which the catch below only
                    // logs, so the tap does nothing.
                    int maxSpeed  = levelSetting.getRange().getInt("max");
                    // Reads the current level from getDeviceState, not from the settings JSON used
                    // for power; a missing level counts as 0.
                    int currentSpeed  = host.getDeviceState().optInt(levelSetting.getKey(), 0);
                    // With max 5, a current level of 4 sends 5, while a current level of 5 would
                    // reach 6 and shows the max-level message instead.
                    if (currentSpeed + 1 <= maxSpeed) {
                        attributes.put(levelSetting.getKey(), currentSpeed + 1);
                        if (modeSetting != null) {
                            // A level change also writes mode 0, the only mode in which onEvent
                            // keeps the level readout visible.
                            attributes.put(modeSetting.getModeKey(), 0);
                        }
                        host.applyState(attributes);
                    } else {
                        // The 0 passed here is a second argument to showMessage whose meaning is
                        // defined by the host.
                        host.showMessage(R.string.fragment_heater_dashboard_Max_level, 0);
                    }
                } catch (JSONException e) {
                    Log.w(TAG, e.toString());
                }
            }
        });
        speedDecreaseButton = view.findViewById(R.id.fragment_heater_dashboard_SpeedDecrease_button);

        speedDecreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject attributes = new JSONObject();
                try {
                    if (levelSetting == null) {
                        return;
                    }
                    int minSpeed  = levelSetting.getRange().getInt("min");
                    int currentSpeed  = host.getDeviceState().optInt(levelSetting.getKey(), 0);

                    // With min 1, a current level of 1 would go to 0 and the tap is dropped
                    // without any message, unlike the increase button.
                    if (currentSpeed - 1 >= minSpeed) {
                        attributes.put(levelSetting.getKey(), currentSpeed - 1);
                        if (modeSetting != null) {
                            attributes.put(modeSetting.getModeKey(), 0);
                        }
                        host.applyState(attributes);
                    }
                } catch (JSONException e) {
                    Log.w(TAG, e.toString());
                }
            }
        });
        return view;
    }

    /**
     * Called from onEvent when power is off; each adapter is touched only when its section was
     * built, so null adapters are never dereferenced.
     */
    private void disableControls() {
        speedDecreaseButton.setEnabled(false);
        speedIncreaseButton.setEnabled(false);
        if (modeSetting != null) modeAdapter.disableAll();
        if (timerSetting != null) timerAdapter.disableAll();
        if (! toggleSettings.isEmpty()) toggleAdapter.disableAll();
    }

    /**
     * Mirror of disableControls, used on every power-on refresh so controls disabled earlier
     * become usable again.
     */
    private void enableControls() {
        speedDecreaseButton.setEnabled(true);
        speedIncreaseButton.setEnabled(true);
        if (modeSetting != null) modeAdapter.enableAll();
        if (timerSetting != null) timerAdapter.enableAll();
        if (! toggleSettings.isEmpty()) toggleAdapter.enableAll();
    }

    /**
     * Only reachable through modeAdapter, which exists only when modeSetting is non-null, so
     * modeSetting is never null here.
     */
    private void setMode (int mode) {
        JSONObject attributes = new JSONObject();
        try {
            // Writes use modeSetting.getModeKey(); the same mode is
            // not resent when already active, and a missing value counts as -1 so any mode is
            // sent.
            if(host.getDeviceState().optInt(modeSetting.getModeKey(), -1) != mode) {
                attributes.put(modeSetting.getModeKey(), mode);
                host.applyState(attributes);
            }
        } catch (JSONException e){
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Sends the flipped toggle as 1 or 0 under its own attribute name, with no comparison against
     * the current state.
     */
    private void setToggle (String attribute, boolean value) {
        JSONObject attributes = new JSONObject();
        try {
            if (value) {
                attributes.put(attribute, 1);
            } else {
                attributes.put(attribute, 0);
            }
            host.applyState(attributes);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    // Selecting the active timer again switches it off.
    private void setTimer(int timer) {
        // Compares against getDeviceState, the same source the level buttons read; with an active
        // timer of 3600, tapping 3600 sends 0, while tapping 7200 sends 7200.
        JSONObject currentState = host.getDeviceState();
        JSONObject attributes = new JSONObject();
        try {
            // Reads timerSetting.getTimerKey() from device state, the same key the UI reads
            // from settings.
            if (currentState.optInt(timerSetting.getTimerKey(), 0) == timer) {
                attributes.put(timerSetting.getTimerKey(), 0);
            } else {
                attributes.put(timerSetting.getTimerKey(), timer);
            }
            host.applyState(attributes);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Clears indicators left by the previous update so onEvent draws only from the new settings;
     * the black power tint is always replaced later in onEvent.
     */
    private void resetUi() {
        powerButton.setColorFilter(Color.BLACK);
        speedImage.setVisibility(View.INVISIBLE);
        speedText.setText("");
        if(modeSetting != null) modeAdapter.resetIndicators();
        if(timerSetting != null) {
            timerAdapter.resetIndicators();
            timerLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adds nothing beyond the base class behaviour.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A group dashboard always passes true here, while any other host is assumed to be a
        // ThingDashboardActivity and supplies its own connection state.
        if(host instanceof GroupDashboardActivity){
            setOfflineState(true, host.getDeviceUdid());
        }else {
            setOfflineState(((ThingDashboardActivity) host).getConnectionState(), host.getDeviceUdid());
        }
        // Replays the current device through onEvent so a resumed screen reflects changes made
        // while it was paused.
        onEvent(host.getDevice());
    }

    @Override
    public void onEvent(DeviceState device) {
        Log.d(TAG, "update ui called");
        // Events can arrive before onCreate set host or with no device; both cases leave the UI
        // untouched.
        if (host == null || device == null) {
            return;
        }
        // Runs before settings or context are checked, so an early return below still leaves the
        // UI in its reset state.
        resetUi();
        JSONObject settings;
        try {
            // A throwing getSettingsJson falls back to an empty object, which then renders as
            // power off.
            settings = device.getSettingsJson();
            Log.d(TAG, "Settings = " + settings.toString());
        } catch (JSONException | NullPointerException e) {
            Log.e(TAG, e.toString());
            settings = new JSONObject();
        }

        Resources resources = null;
        Context context = getContext();
        if(context!=null){
            resources = context.getResources();
        }else{
            Log.w(TAG, "Context lost"  );
        }
        // Without a context the colours and drawables cannot be loaded, so the update stops here.
        if (resources ==  null){
            return;
        }
        // Update power button status.
        int powerStatus = 0;
        // getInt throws on a missing or non-numeric value; the catch keeps powerStatus at 0.
        try {
            // A missing power key leaves powerStatus at 0 and shows the off view with controls
            // disabled; powerSetting.getKey() is read here, or "pow" when no power entry exists.
            powerStatus = settings.getInt(powerSetting != null ? powerSetting.getKey() : "pow");
        } catch (JSONException e) {
            Log.w(TAG, e.toString());
        }

        // Any non-zero power value counts as on, so 1 and 2 both take the on branch.
        if(powerStatus == 0) {
            powerButton.setColorFilter(resources.getColor(R.color.powerOffColor));

            powerOffText.setVisibility(View.VISIBLE);
            powerImage.setVisibility(View.INVISIBLE);
            speedImage.setVisibility(View.INVISIBLE);
            speedText.setVisibility(View.INVISIBLE);

            feedbackLayout.setBackgroundColor(resources.getColor(R.color.feedbackViewOff));
            // Power off disables the level, mode, timer and toggle controls, but the power row
            // stays clickable so the heater can be switched back on.
            disableControls();
        } else {
            powerImage.setVisibility(View.VISIBLE);
            powerButton.setColorFilter(resources.getColor(R.color.powerOnColor));
            powerOffText.setVisibility(View.GONE);
            feedbackLayout.setBackground(resources.getDrawable(R.drawable.thing_feedback_view_background));
            // Every power-on update re-enables the controls, undoing any earlier disableControls
            // call.
            enableControls();

            if(levelSetting != null) {
                int level;
                try {
                    // A missing or invalid level shows as 0 instead of hiding the readout.
                    level = settings.getInt(levelSetting.getKey());
                } catch (JSONException e) {
                    Log.w(TAG, e.toString());
                    level = 0;
                }

                speedImage.setVisibility(View.VISIBLE);
                speedText.setVisibility(View.VISIBLE);
                // The level is inserted into a formatted string resource, so the display text is
                // defined there.
                speedText.setText(getResources().getString(R.string.fragment_heater_dashboard_heat_level_txt, level));
            } else {
                speedImage.setVisibility(View.INVISIBLE);
                speedText.setVisibility(View.INVISIBLE);
            }

            if(modeSetting != null) {
                try {
                    // Runs before the mode check, so the mode grid still updates when the value
                    // check below throws.
                    modeAdapter.setStatus(settings);
                    // A non-zero mode hides the level display, since level is only shown in manual
                    // mode 0; a missing mode key skips this check and leaves the level visible.
                    if(settings.getInt(modeSetting.getModeKey()) != 0) {
                        speedImage.setVisibility(View.INVISIBLE);
                        speedText.setVisibility(View.INVISIBLE);
                    }
                } catch (JSONException e) {
                    Log.w(TAG, e.toString());
                }
            }

            if(timerSetting != null){
                int timer;
                try {
                    // A missing timer key is treated as 0, meaning no timer running.
                    timer  = settings.getInt(timerSetting.getTimerKey());
                } catch (JSONException e) {
                    Log.w(TAG, e.toString());
                    timer = 0;
                }
                if(timer == 0){
                    timerLayout.setVisibility(View.INVISIBLE);
                }else{
                    timerLayout.setVisibility(View.VISIBLE);
                    // Shows whole hours by integer division: 5400 becomes 1, and any non-zero
                    // value below 3600 shows 0 while the layout is still visible.
                    showTimeText.setText(getString(R.string.heater_dash_timer, timer / 3600));
                }
                // Always true inside this block, so the timer options are refreshed on every
                // power-on update.
                if(timerSetting != null) timerAdapter.setStatus(settings);
            }

            // Checks the list rather than toggleSetting; both are set together in onCreate, so
            // toggleAdapter exists whenever the list is non-empty.
            if (! toggleSettings.isEmpty()) {
                toggleAdapter.setStatus(settings);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken once here; every later method relies on this reference instead of calling
        // getActivity again.
        host = (DeviceBaseActivity) getActivity();

        // Created before parsing so the lists are non-empty checkable even when the config is null
        // or empty.
        toggleSettings = new ArrayList<>();
        metricSettings = new ArrayList<>();

        // A null config leaves every setting null, so onCreateView hides every optional section
        // and onEvent shows only power state.
        JSONObject thingConfig = host.getDeviceStatus();
        if(thingConfig != null) {
            Log.d(TAG,"thing config ="+thingConfig.toString());
            Iterator<String> keys = thingConfig.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // Parsed first only to read the type; the specific setting class is then built
                    // again from the same JSON entry.
                    FeatureConfig config = new FeatureConfig(key, thingConfig.getJSONObject(key));
                    // Type names match case-insensitively, so "Mode" and "MODE" count as well.
                    // When several entries share a single-valued type, the last one read replaces
                    // the earlier ones.
                    if (config.getType().equalsIgnoreCase("mode")) {
                        modeSetting = new ModeSetting(key, thingConfig.getJSONObject(key));
                    } else if (config.getType().equalsIgnoreCase("toggle")) {
                        toggleSetting = new ToggleFeatureConfig(key, thingConfig.getJSONObject(key));
                        // Unlike the other types, toggles accumulate, so each toggle entry gets
                        // its own row in the functions list.
                        toggleSettings.add(toggleSetting);
                    } else if (config.getType().equalsIgnoreCase("timer")) {
                        timerSetting = new TimerFeatureConfig(key, thingConfig.getJSONObject(key));
                    } else if(config.getType().equalsIgnoreCase("power")){
                        powerSetting = new PowerAttribute(key, thingConfig.getJSONObject(key));
                    }
                    // A separate chain from the one above; since an entry has one type, at most
                    // one branch across both chains matches.
                    if(config.getType().equalsIgnoreCase("levels")){
                        levelSetting = new LevelSetting(key, thingConfig.getJSONObject(key));
                    } else if (config.getType().equalsIgnoreCase("metric")) {
                        metricSetting = new MetricAttribute(key, thingConfig.getJSONObject(key));
                        metricSettings.add(metricSetting);
                    }
                } catch (JSONException e){
                     // A bad entry is logged and skipped, and the loop goes on with the remaining
                     // keys.
                     Log.w(TAG, e.toString());
                }
            }
        }
    }
}
