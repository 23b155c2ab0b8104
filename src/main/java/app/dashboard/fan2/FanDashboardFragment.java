/*
 * Renders a device dashboard fragment with fan controls (power, speed, modes, timers, toggle
 * functions) and temperature and humidity readouts, plus optional fan, dimmer and light widgets.
 * onCreate reads the host activity's device status JSON into feature fields, using one schema when
 * the device model is "0" and another otherwise, and also collects entries of a "components"
 * array. onCreateView then builds either the built-in control sections or the component widgets,
 * depending on whether a fan component exists. onEvent redraws everything from a DeviceState. Each
 * user action becomes a small JSON patch handed to deviceActivity.applyState, nested under a
 * component key or flattened to "component.property" as useDotKeys selects. onCreate must run
 * before onCreateView, and onEvent uses the views that onCreateView found.
 */
package app.dashboard.fan2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.galvoza.IACEApp;
import com.galvoza.db.AppDatabase;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.GroupDashboardActivity;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.adapter.BaseDashboardFragment;
import app.adapter.ThingOptionAdapter;
import app.adapter.ThingToggleAdapter2;
import app.chart.PollingHandler;
import pending.store.PendingRequest;
import app.device.AppStore;
import app.device.DeviceBaseActivity;
import app.rallelor.api.IaceApi;
import app.model.DimmerConfig;
import app.model.FanSpeedCapability;
import app.model.FeatureConfig;
import app.model.LightConfig;
import app.model.MetricAttribute;
import app.model.ModeSetting;
import app.model.PowerAttribute;
import app.model.TimerFeatureConfig;
import app.model.ToggleFeatureConfig;
import logging.Logger;
import app.widget.DimmerWidget;
import app.widget.FanWidget;
import app.widget.LightWidget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feature fields are filled only in onCreate and view fields only in onCreateView. A null feature
 * field means the device did not declare that feature, and later code uses that null to hide a
 * section or skip an update.
 */
public class FanDashboardFragment extends BaseDashboardFragment {

    private TextView speedText;
    private TextView timerText;
    private TextView tempText;
    private TextView humidityText;
    private TextView powerOffText;
    private ImageView speedIcon;
    private ImageView powerIcon;
    private ImageButton powerButton;
    private Button speedUpButton;
    private Button speedDownButton;
    private LinearLayout timerLayout;
    private RelativeLayout feedbackLayout;
    private RelativeLayout temperatureLayout;
    private RelativeLayout humidityLayout;

    /**
     * Holds the last toggle entry seen during parsing. setupFunctions only checks whether it is
     * null; the adapter receives the full toggleFeatures list.
     */
    private ToggleFeatureConfig toggleFeature;
    private List<ToggleFeatureConfig> toggleFeatures;
    /**
     * Holds the last metric entry parsed for non-"0" models. onEvent only checks it for null and
     * then walks every entry in metricFeatures.
     */
    private MetricAttribute metricFeature;
    private List<MetricAttribute> metricFeatures;
    private PowerAttribute powerFeature;
    /**
     * fanSpeedFeature, modeFeature and timerFeature are filled only for models other than "0".
     * Their model "0" counterparts are speedFeature, modeConfig and timerOptions.
     */
    private FanSpeedCapability fanSpeedFeature;
    private ModeSetting modeFeature;
    private TimerFeatureConfig timerFeature;
    /**
     * speedFeature, modeConfig and metricsFeature are set only on the model "0" path in onCreate.
     */
    private FeatureConfig speedFeature;
    private FeatureConfig modeConfig;
    private FeatureConfig metricsFeature;
    /**
     * Four fixed timer presets with values in seconds. The list is non-null only when a model "0"
     * device declares a "timer" entry.
     */
    private List<Map<String,String>> timerOptions;
    private ThingToggleAdapter2 modeAdapter;
    private ThingOptionAdapter timerAdapter;
    private FunctionAdapter functionsAdapter;
    /**
     * True when the power feature's modifier is "master". This changes how onEvent and togglePower
     * read power through readActivityPower.
     */
    private boolean hasMasterPower;
    /**
     * Created only on a thing dashboard that has at least one metric feature. It is started in
     * onResume and stopped in onPause.
     */
    private PollingHandler metricsReporter;
    /**
     * A single field shared by the rename and timer dialogs. dismissDialog, onTimerSet and
     * onTimerReset close whichever dialog was assigned last.
     */
    private Dialog dialog;
    private DeviceBaseActivity deviceActivity;
    // state keys are flat "component.property" instead of nested component objects
    private boolean useDotKeys;
    /**
     * The raw "fan" entry from the components array. When it is non-null, onCreateView adds a
     * FanWidget instead of running the setup methods for the built-in controls.
     */
    private JSONObject fanJson;
    /**
     * The label shown on the fan widget. It is the user's name for the component when one exists,
     * otherwise the component's own "label".
     */
    private String fanLabel;
    private FanWidget fanComponent;
    /**
     * dimmerJson and lightJson come from "dimmer" and "light" entries in the components array. A
     * widget is created only for the ones present.
     */
    private DimmerConfig dimmerJson;
    private DimmerWidget dimmerComponent;
    private LightConfig lightJson;
    private LightWidget lightComponent;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a DeviceBaseActivity; any other activity makes this cast throw.
        deviceActivity = (DeviceBaseActivity) getActivity();
        // Both lists are created before the early return below, so later isEmpty checks never see
        // null, even when the status is empty.
        toggleFeatures = new ArrayList<>();
        metricFeatures = new ArrayList<>();
        JSONObject ff = deviceActivity.getDeviceStatus();
        // With no status, every feature field stays null and each section is later hidden.
        if (ff == null || ff.length() == 0) {
            return;
        }
        Logger.debug(String.valueOf(ff));
        // Each top-level key is treated as one feature whose value is an object. A non-object
        // value, such as the components array, makes getJSONObject throw; the catch logs it and
        // the loop continues with the next key.
        Iterator<String> iterator = ff.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                FeatureConfig f = new FeatureConfig(key, ff.getJSONObject(key));
                // The device model string picks the parsing scheme. Model "0" matches by type
                // first, and matches keys "fspd" and "metrics" only when the type is none of mode,
                // toggle or timer.
                if (deviceActivity.getDeviceModel().equalsIgnoreCase("0")) {
                    if (f.getType().equalsIgnoreCase("mode")) {
                        modeConfig = f;
                    } else if(f.getType().equalsIgnoreCase("toggle")) {
                        toggleFeature = new ToggleFeatureConfig(key, ff.getJSONObject(key));
                        toggleFeatures.add(toggleFeature);
                    } else if(f.getType().equalsIgnoreCase("timer")) {
                        // Preset values are in seconds: "1hr" is 3600, "2hr" is 7200, "4hr" is
                        // 14400 and "6hr" is 21600. A second timer entry rebuilds the same list,
                        // so at most one list exists.
                        timerOptions=new ArrayList<>();
                        Map<String,String> timerOption1=new HashMap<>();
                        timerOption1.put("name","1hr");
                        timerOption1.put("value",String.valueOf(3600));
                        Map<String,String> timerOption2=new HashMap<>();
                        timerOption2.put("name","2hr");
                        timerOption2.put("value",String.valueOf(3600*2));
                        Map<String,String> timerOption3=new HashMap<>();
                        timerOption3.put("name","4hr");
                        timerOption3.put("value",String.valueOf(3600*4));
                        Map<String,String> timerOption4=new HashMap<>();
                        timerOption4.put("name","6hr");
                        timerOption4.put("value",String.valueOf(3600*6));
                        timerOptions.add(timerOption1);
                        timerOptions.add(timerOption2);
                        timerOptions.add(timerOption3);
                        timerOptions.add(timerOption4);
                    } else if(key.equalsIgnoreCase("fspd")) {
                        speedFeature = f;
                    } else if(key.equalsIgnoreCase("metrics")) {
                        metricsFeature = f;
                    }
                } else {
                    // Other models are parsed by type alone. This first chain covers mode, toggle,
                    // timer and power; the independent chain below covers fanSpeed and metric.
                    if (f.getType().equalsIgnoreCase("mode")) {
                        modeFeature = new ModeSetting(key, ff.getJSONObject(key));
                    } else if(f.getType().equalsIgnoreCase("toggle")) {
                        toggleFeature = new ToggleFeatureConfig(key, ff.getJSONObject(key));
                        toggleFeatures.add(toggleFeature);
                    } else if(f.getType().equalsIgnoreCase("timer")) {
                        timerFeature = new TimerFeatureConfig(key, ff.getJSONObject(key));
                    } else if(f.getType().equalsIgnoreCase("power")) {
                        powerFeature = new PowerAttribute(key, ff.getJSONObject(key));
                        // The master flag is taken from the generic FeatureConfig of the power
                        // entry, not from the PowerAttribute built just above.
                        hasMasterPower = f.getModifier().equalsIgnoreCase("master");
                    }
                    if(f.getType().equalsIgnoreCase("fanSpeed")) {
                        fanSpeedFeature = new FanSpeedCapability(key, ff.getJSONObject(key));
                    } else if(f.getType().equalsIgnoreCase("metric")) {
                        // Every metric entry is kept in metricFeatures. metricFeature is simply
                        // overwritten, so it ends as the last one parsed.
                        metricFeature = new MetricAttribute(key, ff.getJSONObject(key));
                        metricFeatures.add(metricFeature);
                    }
                }
            } catch (JSONException e) {
                Logger.logWarning(e);
            }
        }

        // optJSONArray yields null when "components" is not an array. The empty replacement then
        // makes the loop run zero times. If several components share a type, the last one wins.
        if(ff.has("components")) {
            JSONArray comps = ff.optJSONArray("components");
            if(comps==null) {
                comps=new JSONArray();
            }
            for(int i=0;i<comps.length();i++) {
                try {
                    JSONObject comp = comps.getJSONObject(i);
                    String type = comp.optString("type", "");
                    if(type.equalsIgnoreCase("fan")) {
                        fanJson = comp;
                    } else if(type.equalsIgnoreCase("dimmer")) {
                        // getString throws when "name" is missing. That component is then skipped
                        // and logged, and the loop moves on.
                        dimmerJson = new DimmerConfig(comp.getString("name"), comp);
                    } else if(type.equalsIgnoreCase("light")) {
                        lightJson = new LightConfig(comp.getString("name"), comp);
                    }
                } catch (JSONException e) {
                    Logger.logWarning(e);
                }
            }
        }

        // Flat dotted keys are used only for bridge things on a thing dashboard. Group dashboards
        // always build nested patches.
        useDotKeys = false;
        if(deviceActivity instanceof ThingDashboardActivity) {
            useDotKeys = ((ThingDashboardActivity)deviceActivity).getThing().isBridge();
        }
        // Polling is keyed by the thing's udid. Group dashboards and things without metrics get no
        // metricsReporter, so onResume requests state once instead.
        if((deviceActivity instanceof ThingDashboardActivity) && metricFeatures != null && !metricFeatures.isEmpty()) {
            metricsReporter = new PollingHandler(((ThingDashboardActivity) deviceActivity).getThing().getUdid());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fan_dashboard, container, false);

        LinearLayout btnPowerLL = rootView.findViewById(R.id.fragment_fan_dashboard_btnPower_linearLayout);
        timerText = rootView.findViewById(R.id.fragment_fan_dashboard_showTime_textView);

        powerButton = rootView.findViewById(R.id.fragment_fan_dashboard_powerOnOff);
        // The whole power row is the click target, not only the powerButton image.
        btnPowerLL.setOnClickListener(this::togglePower);

        feedbackLayout = rootView.findViewById(R.id.fragment_fan_dashboard_feedbackLayout);

        humidityLayout = rootView.findViewById(R.id.fragment_fan_dashboard_humidityLayout);
        temperatureLayout = rootView.findViewById(R.id.fragment_fan_dashboard_tempratureLayout);
        tempText = rootView.findViewById(R.id.fragment_fan_dashboard_tempValue);
        humidityText = rootView.findViewById(R.id.fragment_fan_dashboard_humidityValue_textView);

        // This first visibility depends on the model "0" metrics entry. onEvent recomputes it on
        // every state update.
        if (metricsFeature == null) {
            temperatureLayout.setVisibility(View.INVISIBLE);
            humidityLayout.setVisibility(View.INVISIBLE);
        } else {
            temperatureLayout.setVisibility(View.VISIBLE);
            humidityLayout.setVisibility(View.VISIBLE);
        }
        speedText = rootView.findViewById(R.id.fragment_fan_dashboard_speed_textView);
        timerText = rootView.findViewById(R.id.fragment_fan_dashboard_showTime_textView);
        powerIcon = rootView.findViewById(R.id.fragmentFanDashIv);
        speedIcon = rootView.findViewById(R.id.fragment_fan_dashboard_Speed_imageView);
        powerOffText = rootView.findViewById(R.id.fragment_fan_dashboard_powerOff_textView);
        timerLayout = rootView.findViewById(R.id.fragment_fan_dashboard_timer_linearLayout);


        // User-chosen component names, keyed by component name. On a group dashboard this stays an
        // empty object, so the defaults from the component JSON apply.
        JSONObject jCompsName = new JSONObject();
        if(deviceActivity instanceof ThingDashboardActivity) {
            jCompsName = ((ThingDashboardActivity) deviceActivity).getThing().getUserConfigJson();
        }

        // The setup methods run only without a fan component. They rely on timerLayout and the
        // other fields looked up above; setupTimer changes timerLayout's visibility.
        if(fanJson == null) {
            setupSpeed(rootView);
            setupModes(rootView);
            setupTimer(rootView);
            setupFunctions(rootView);
        } else {
            // A user-given name under the component's "name" takes precedence over the component's
            // built-in "label".
            String compName=fanJson.optString("name");
            if(jCompsName.has(compName)) {
                fanLabel = jCompsName.optString(compName);
            } else {
                fanLabel = fanJson.optString("label");
            }
            LinearLayout parent = rootView.findViewById(R.id.fragment_fan_dashboard_fan_component_ll);

            RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rParams.addRule(RelativeLayout.BELOW, R.id.fragment_switchboard_components_ll);
            // The widget starts from the current device state. Later changes reach it through
            // applyFanComponents.
            fanComponent = new FanWidget(deviceActivity, fanJson, deviceActivity.getDeviceState(), fanLabel);
            parent.addView(fanComponent, rParams);
            parent.setVisibility(View.VISIBLE);
            // The callbacks are passed by position: speed, power, toggle, timer, mode value, timer
            // dialog, rename dialog. Each one turns a widget action into a state patch or opens a
            // dialog in this fragment.
            fanComponent.setListeners(
                    this::setFanSpeed,
                    this::setFanPower,
                    this::setFanToggle,
                    this::setFanTimer,
                    this::setFanModeValue,
                    this::showFanTimerDialog,
                    this::showFanRenameDialog
            );
        }
        // dimmer parent
        if(dimmerJson != null) {
            // The dimmer widget receives the full user-name map and resolves its own label, unlike
            // the fan, whose label is chosen here.
            LinearLayout parent = rootView.findViewById(R.id.fragment_fan_dashboard_dimmer_component_ll);
            RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            dimmerComponent = new DimmerWidget(deviceActivity, dimmerJson, jCompsName);
            parent.addView(dimmerComponent, rParams);
            parent.setVisibility(View.VISIBLE);
            dimmerComponent.setListeners(
                    this::setDimmerLevel, this::setDimmerPower
                    , this::showDimmerRenameDialog);
        }

        if(lightJson != null) {
            LinearLayout parent = rootView.findViewById(R.id.fragment_fan_dashboard_light_component_ll);
            // When the user config has the light's key, its value is used, with "Light" as the
            // fallback from optString. Otherwise the light config's own label is used.
            String label=jCompsName.has(lightJson.getKey()) ? jCompsName.optString(lightJson.getKey(), "Light") : lightJson.getLabel();
            lightComponent = new LightWidget(deviceActivity, lightJson ,label);
            parent.addView(lightComponent);
            parent.setVisibility(View.VISIBLE);
            // Power changes go through sendPower. Renaming goes through the shared rename dialog.
            lightComponent.setListeners(
                    this::sendPower,
                    this::showLightRenameDialog
            );
        }
        return rootView;
    }

    @Override
    public void onPause() {
        // Polling stops before the fragment leaves the foreground and is started again in
        // onResume.
        if(metricsReporter != null) {
            metricsReporter.stop();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Group dashboards are always treated as reachable. Any host that is not a group dashboard
        // is cast to ThingDashboardActivity to ask whether it is reachable.
        if (deviceActivity instanceof GroupDashboardActivity) {
            setOfflineState(true, deviceActivity.getDeviceUdid());
        } else {
            setOfflineState(((ThingDashboardActivity)deviceActivity).isReachable(), deviceActivity.getDeviceUdid());
        }
        // Draws the cached device state right away, before any fresh state arrives.
        onEvent(deviceActivity.getDevice());
        // Either polling runs, or a thing dashboard asks the connection manager once for current
        // state. A group dashboard without polling does neither.
        if(metricsReporter != null) {
            metricsReporter.start();
        } else if(deviceActivity instanceof ThingDashboardActivity) {
            IACEApp.getInstance().getConnectionManager().requestState(((ThingDashboardActivity) deviceActivity).getThing().getUdid(), null);
        }
    }

    @Override
    public void onEvent(DeviceState deviceState) {
        // Updates can arrive before onCreate has run or with no state. Both cases are ignored.
        if (deviceActivity == null || deviceState == null) {
            return;
        }

        JSONObject cfg;
        try {
            // Settings hold the controlled values such as pow, speed, mode and timer. Data holds
            // readings such as rtimer. If either fails to parse, an empty object is used, so
            // rendering continues with defaults; for example, missing pow shows the device as off.
            cfg = deviceState.getSettingsJson();
        } catch (JSONException | NullPointerException e) {
            Logger.warn(e.toString());
            cfg = new JSONObject();
        }

        JSONObject data;
        try {
            data = deviceState.getDataJson();
        } catch (JSONException | NullPointerException e) {
            Logger.warn(e.toString());
            data = new JSONObject();
        }

        // Clears the speed, metric, mode and timer indicators first, so values from an earlier
        // state do not linger when the new state lacks them.
        resetFeedback();
        Resources res=null;
        Context c = getContext();
        if (c != null) {
            res = c.getResources();
        } else {
            Logger.warn("Context lost");
        }
        // The helpers call getResources and getString, which need an attached context, so drawing
        // stops here without one.
        if(res == null)return;
        if (deviceActivity.getDeviceModel().equalsIgnoreCase("0")) {
            applyFanState(cfg);
        } else {
            // A missing "pow" leaves 0, and the legacy branch below then shows the device as off
            // with its controls disabled.
            int pow = 0;
            try {
                pow=cfg.getInt("pow");
            } catch (JSONException e) {
                Logger.warn(e.toString());
            }

            // In the component layout, all three component updaters run in turn; each one returns
            // early only when its own component is absent. The power feedback is decided
            // afterwards from readActivityPower.
            if(fanJson != null) {
                applyFanComponents(cfg, data);
                applyDimmerState(cfg);
                applyPowerState(cfg);
                // With master power, a -1 result (activity missing or finishing) marks the state
                // on without changing the button colour. 0 means off, and any other value means
                // on.
                if(hasMasterPower){
                    int powerStatus = readActivityPower(cfg);
                    if (powerStatus == -1) {
                        setPowerState(true);
                    } else if (powerStatus == 0) {
                        setPowerColor(false);
                        setPowerState(false);
                    } else {
                        setPowerColor(true);
                        setPowerState(true);
                    }
                } else {
                    // Without master power, only 0 counts as off, so a -1 result is drawn as on.
                    if (readActivityPower(cfg) == 0) {
                        setPowerColor(false);
                        setPowerState(false);
                    } else {
                        setPowerColor(true);
                        setPowerState(true);
                    }
                }
            } else {
                // Legacy layout for models other than "0": pow alone decides whether the controls
                // are enabled and the feedback is filled in.
                if (pow == 0) {
                    setPowerColor(false);
                    setPowerState(false);
                    disableControls();
                } else {
                    setPowerColor(true);
                    setPowerState(true);

                    enableControls();

                    // The speed is read under the fan speed feature's own key. When the key is
                    // missing, 0 hides the speed text.
                    if(fanSpeedFeature != null){
                        int fspd = 0;
                        try {
                            fspd = cfg.getInt(fanSpeedFeature.getKey());
                        } catch (JSONException e) {
                            Logger.warn(e.toString());
                        }
                        setSpeedText(fspd);
                    } else {
                        setSpeedText(0);
                    }

                    // modeAdapter exists here because setupModes builds it whenever modeFeature is
                    // set. Any nonzero "mode" hides the speed text; for example, mode 2 with speed
                    // 3 shows no speed.
                    if (modeFeature != null) {
                        try {
                            modeAdapter.setStatus(cfg);
                            int i = cfg.getInt("mode");
                            if (i != 0) {
                                setSpeedText(0);
                            }
                        } catch (JSONException e) {
                            Logger.warn(e.toString());
                        }
                    }

                    // The remaining time comes from the data JSON's "rtimer". timerAdapter was
                    // built by setupTimer because timerFeature is non-null.
                    if (timerFeature != null) {
                        try {
                            showTimer(deviceState.getDataJson().optInt("rtimer", 0));
                        } catch (JSONException e) {
                            Logger.logWarning(e);
                        }
                        timerAdapter.setStatus(cfg);
                    }

                    if (metricFeature != null) {
                        humidityLayout.setVisibility(View.VISIBLE);
                        temperatureLayout.setVisibility(View.VISIBLE);
                        try {
                            // Readings come from deviceActivity.getDevice(), not from the
                            // deviceState passed in, so they reflect whatever the activity
                            // currently holds.
                            JSONObject data1 = deviceActivity.getDevice().getDataJson();
                            for (MetricAttribute mf : metricFeatures) {
                                // Metrics are matched by substring, so any key containing
                                // "temperature" or "humidity" is used. A key containing both is
                                // treated as temperature.
                                if (mf.getKey().contains("temperature")) {
                                    String temperature = data1.getString(mf.getKey());
                                    int temperatureMax = 0, temperatureMin = 0;
                                    // The limits come from the explicit range first, then the
                                    // default range; each bound falls back to 0 on its own.
                                    if (mf.getRange().has("max")) {
                                        temperatureMax = mf.getRange().optInt("max", 0);
                                    } else if (mf.getDefaultRange().has("max")) {
                                        temperatureMax = mf.getDefaultRange().optInt("max", 0);
                                    }
                                    if (mf.getRange().has("min")) {
                                        temperatureMin = mf.getRange().optInt("min", 0);
                                    } else if (mf.getDefaultRange().has("min")) {
                                        temperatureMin = mf.getDefaultRange().optInt("min", 0);
                                    }

                                    // A reading is shown only when strictly above the minimum and
                                    // at most the maximum; with no range given both default to 0
                                    // and every value shows "-". A non-numeric reading throws
                                    // NumberFormatException, which the catch below logs.
                                    if (Double.parseDouble(temperature) > temperatureMin && Double.parseDouble(temperature) <= temperatureMax) {
                                        String temperatureText = temperature + " " + "°C";
                                        tempText.setText(temperatureText);
                                    } else {
                                        tempText.setText("-");
                                    }

                                } else if (mf.getKey().contains("humidity")) {
                                    String humidity = data1.getString(mf.getKey());
                                    int humidityMax = 0, humidityMin = 0;
                                    if (mf.getRange().has("max")) {
                                        humidityMax = mf.getRange().optInt("max", 0);
                                    } else if (mf.getDefaultRange().has("max")) {
                                        humidityMax = mf.getDefaultRange().optInt("max", 0);
                                    }
                                    if (mf.getRange().has("min")) {
                                        humidityMin = mf.getRange().optInt("min", 0);
                                    } else if (mf.getDefaultRange().has("min")) {
                                        humidityMin = mf.getDefaultRange().optInt("min", 0);
                                    }

                                    // Same rule as temperature. For example, with min 0 and max
                                    // 100, "45" shows "45 %", while "0" or "120" shows "-".
                                    if (Double.parseDouble(humidity) > humidityMin && Double.parseDouble(humidity) <= humidityMax) {
                                        String humidityText = humidity + " " + "%";
                                        this.humidityText.setText(humidityText);
                                    } else {
                                        this.humidityText.setText("-");
                                    }

                                }
                            }

                        } catch (JSONException | NumberFormatException e) {
                            Logger.warn(e.toString());
                        }
                    } else {
                        humidityLayout.setVisibility(View.INVISIBLE);
                        temperatureLayout.setVisibility(View.INVISIBLE);

                    }
                    // functionsAdapter exists here because a non-empty toggleFeatures list means
                    // toggleFeature was set and setupFunctions built the adapter.
                    if (!toggleFeatures.isEmpty()) {
                        functionsAdapter.setStatus(cfg);
                    }
                }
            }


        }
    }

    /**
     * Shows the speed section for model "0" when speedFeature is set, otherwise when
     * fanSpeedFeature is set. In the hidden case the buttons are never looked up and stay null.
     */
    private void setupSpeed(@NonNull View rootView) {
        LinearLayout speedLL = rootView.findViewById(R.id.fragment_fan_dashboard_speed_linearLayout);
        RelativeLayout speedRL = rootView.findViewById(R.id.fragment_fan_dashboard_speed_control_rl);
        // A model "0" device without speedFeature falls into the else branch. fanSpeedFeature is
        // null for that model, so the section is hidden.
        if(deviceActivity.getDeviceModel().equalsIgnoreCase("0") && speedFeature != null){
            speedRL.setVisibility(View.VISIBLE);
            speedLL.setVisibility(View.VISIBLE);
        } else {
            if(fanSpeedFeature == null){
                speedRL.setVisibility(View.GONE);
                speedLL.setVisibility(View.GONE);
                return;
            } else {
                speedRL.setVisibility(View.VISIBLE);
                speedLL.setVisibility(View.VISIBLE);
            }
        }
        speedUpButton = rootView.findViewById(R.id.fragment_fan_dashboard_SpeedIncrease_button);
        // Both buttons send a patch only after checking the next value against the allowed values
        // or the range.
        speedUpButton.setOnClickListener(this::increaseSpeed);
        speedDownButton = rootView.findViewById(R.id.fragment_fan_dashboard_SpeedDecrease_button);
        speedDownButton.setOnClickListener(this::decreaseSpeed);
    }

    /**
     * Both branches use a two-column grid and start the adapter with an empty status; onEvent or
     * applyFanState fills in the status later.
     */
    private void setupModes(@NonNull View rootView) {
        LinearLayout modesLL = rootView.findViewById(R.id.fragment_fan_dashboard_fanModes_linearLayout);
        RecyclerView mRecyclerView = rootView.findViewById(R.id.fragment_fan_dashboard_modes_recyclerView);
        mRecyclerView.setNestedScrollingEnabled(false);

        if (deviceActivity.getDeviceModel().equalsIgnoreCase("0") && modeConfig != null) {
            modesLL.setVisibility(View.VISIBLE);
            // Model "0" modes are handled by setFanMode, and other models by setModeOther; both
            // send "mode" only when it changes.
            modeAdapter = new ThingToggleAdapter2(deviceActivity, modeConfig, new JSONObject(), this::setFanMode);
            mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false));
            mRecyclerView.setAdapter(modeAdapter);
        } else  if (modeFeature != null) {
            modesLL.setVisibility(View.VISIBLE);
            modeAdapter = new ThingToggleAdapter2(deviceActivity, modeFeature, new JSONObject(), this::setModeOther);
            mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false));
            mRecyclerView.setAdapter(modeAdapter);
        } else {
            modesLL.setVisibility(View.GONE);
        }
    }


    /**
     * timerOptions exists only for model "0" and timerFeature only for other models, so the model
     * check below selects the matching one. timerLayout is the countdown row in the feedback area,
     * separate from the preset grid.
     */
    private void setupTimer(@NonNull View rootView) {
        LinearLayout timerLL = rootView.findViewById(R.id.fragment_fan_dashboard_thingSchedule_layout);
        if (timerFeature != null ||timerOptions != null) {
            timerLL.setVisibility(View.VISIBLE);
            timerLayout.setVisibility(View.VISIBLE);
            RecyclerView mTimerRecyclerView = rootView.findViewById(R.id.fan_widget_Timer_recyclerView);
            mTimerRecyclerView.setNestedScrollingEnabled(false);
            if (deviceActivity.getDeviceModel().equalsIgnoreCase("0")) {
                // Both adapters report taps to toggleTimer, which treats tapping the active preset
                // again as clearing it.
                timerAdapter = new ThingOptionAdapter(deviceActivity, timerOptions, new JSONObject(), this::toggleTimer);
            } else {
                timerAdapter = new ThingOptionAdapter(deviceActivity, timerFeature, new JSONObject(), this::toggleTimer);
            }
            mTimerRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false));
            mTimerRecyclerView.setAdapter(timerAdapter);
        } else {
            timerLL.setVisibility(View.GONE);
            timerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Functions appear as a vertical list of toggles, and each toggle is sent through setToggle as
     * 1 or 0.
     */
    private void setupFunctions(@NonNull View rootView) {
        LinearLayout functionsLL = rootView.findViewById(R.id.fragment_fan_dashboard_functions_linearLayout);
        if (toggleFeature == null) {
            functionsLL.setVisibility(View.GONE);
        } else {
            functionsLL.setVisibility(View.VISIBLE);
            RecyclerView mTimerRecyclerView = rootView.findViewById(R.id.fragment_fan_dashboard_functions_recyclerView);
            mTimerRecyclerView.setNestedScrollingEnabled(false);
            functionsAdapter = new FunctionAdapter(deviceActivity, toggleFeatures, new JSONObject(), this::setToggle);
            mTimerRecyclerView.setLayoutManager(new LinearLayoutManager(deviceActivity));
            mTimerRecyclerView.setAdapter(functionsAdapter);
        }
    }

    /**
     * Called with an empty dev for a top-level key, or with a component name to reach that
     * component's timer. Flat or nested form follows useDotKeys for both reading and writing. For
     * example, dev "fan", key "timer", flat keys, stored 3600 and a tap on 3600 sends
     * {"fan.timer":0}.
     */
    public void setTimer(String dev, String key, int timer) {
        JSONObject cfg = deviceActivity.getDeviceState();
        JSONObject newCfg = new JSONObject();
        int currentVal = 0;
        if(dev == null || dev.isEmpty()) {
            currentVal = cfg.optInt(key, 0);
        } else {
            if(useDotKeys) {
                currentVal = cfg.optInt(dev + "." + key, 0);
            } else {
                // When the component object is absent, temp is null; the caught exception leaves
                // currentVal at 0.
                JSONObject temp = cfg.optJSONObject(dev);
                try {
                    currentVal = temp.optInt(key, 0);
                } catch (NullPointerException n) {

                }
            }
        }
        // selecting the active timer again clears it
        if (currentVal == timer) {
            timer = 0;
        }
        try {
            if(dev == null || dev.isEmpty()) {
                newCfg.put(key, timer);
            } else {
                if(useDotKeys) {
                    newCfg.put(dev + "." +key, timer);
                } else {
                    JSONObject temp = new JSONObject();
                    temp.put(key, timer);
                    newCfg.put(dev, temp);
                }
            }

            deviceActivity.applyState(newCfg);
        } catch (JSONException e) {
            Logger.error(e.toString());
        }
    }

    /**
     * The -1 default means any mode is sent when the state has no "mode" yet. Tapping the mode
     * already active sends nothing.
     */
    private void setFanMode(int mode) {
        JSONObject args = new JSONObject();
        try {
            int currentMode = deviceActivity.getDeviceState().optInt("mode", -1);
            if (currentMode != mode) {
                args.put("mode", mode);
                deviceActivity.applyState(args);
            }
        } catch (JSONException e) {
            Logger.warn(e.toString());
        }
    }

    /**
     * Uses the same compare-and-send rule as setFanMode, but for models other than "0".
     */
    private void setModeOther(int mode) {
        JSONObject args = new JSONObject();
        try {
            int currentMode = deviceActivity.getDeviceState().optInt("mode", -1);
            if (currentMode != mode) {
                args.put("mode", mode);
                deviceActivity.applyState(args);
            }
        } catch (JSONException e) {
            Logger.warn(e.toString());
        }
    }

    /**
     * Model "0" accepts the next speed only if it is in the allowed values. For example, with
     * values [1,2,3] and "fspd" 3, 4 is missing and the max-speed toast shows. Each accepted step
     * also sends mode 0 so that manual speed takes effect.
     */
    private void increaseSpeed(View v) {
        JSONObject cfg = new JSONObject();
        try {
            if(deviceActivity.getDeviceModel().equalsIgnoreCase("0")) {
                if(speedFeature==null) {
                    return;
                }
                List<Integer> speedValues = speedFeature.getValues();
                if(speedValues==null || speedValues.isEmpty()) {
                    return;
                }
                int newSpeed = deviceActivity.getDeviceState().optInt("fspd", 0) + 1;
                if (speedValues.contains(newSpeed)) {
                    cfg.put("fspd", newSpeed);
                    cfg.put("mode", 0);
                    deviceActivity.applyState(cfg);
                } else {
                    deviceActivity.showToast(R.string.fragment_fan_dashboard_Max_Speed, Toast.LENGTH_SHORT);
                }
            } else {
                if (fanSpeedFeature == null) {
                    return;
                } else {
                    // getInt throws when the range has no "max". The catch then logs it and
                    // nothing is sent. A missing current speed counts as 0, so the first step
                    // sends 1.
                    int max = fanSpeedFeature.getRange().getInt("max");
                    int newSpeed = deviceActivity.getDeviceState().optInt(fanSpeedFeature.getKey(), 0) + 1;
                    if (newSpeed <= max) {
                        cfg.put(fanSpeedFeature.getKey(), newSpeed);
                        if(modeFeature != null){
                            // Mode is reset to 0 only if the device declares a mode feature.
                            cfg.put(modeFeature.getKey(), 0);
                        }
                        deviceActivity.applyState(cfg);
                    } else {
                        deviceActivity.showToast(R.string.fragment_fan_dashboard_Max_Speed, Toast.LENGTH_SHORT);
                    }
                }
            }

        } catch (JSONException e) {
            Logger.warn(e.toString());
        }
    }

    /**
     * Mirrors increaseSpeed, going downward. For example, with values [1,2,3] and "fspd" 1, 0 is
     * missing and the minimum-speed toast shows.
     */
    private void decreaseSpeed(View v) {
        JSONObject cfg = new JSONObject();
        try {
            if(deviceActivity.getDeviceModel().equalsIgnoreCase("0")) {
                if(speedFeature==null) {
                    return;
                }
                List<Integer> speedValues = speedFeature.getValues();
                if(speedValues==null || speedValues.isEmpty()) {
                    return;
                }
                int newSpeed = deviceActivity.getDeviceState().optInt("fspd", 0) - 1;
                if (speedValues.contains(newSpeed)) {
                    cfg.put("fspd", newSpeed);
                    cfg.put("mode", 0);
                    deviceActivity.applyState(cfg);
                } else {
                    deviceActivity.showToast(R.string.fragment_fan_dashboard_Min_Speed, Toast.LENGTH_SHORT);
                }
            } else {
                if (fanSpeedFeature == null) {
                    return;
                } else {
                    // Against the range, a current speed of 1 with min 1 gives 0, which is below
                    // min, so the toast shows. A missing "min" throws, and the catch logs it.
                    int min = fanSpeedFeature.getRange().getInt("min");
                    int newSpeed = deviceActivity.getDeviceState().optInt(fanSpeedFeature.getKey(), 0) - 1;
                    if (newSpeed >= min) {
                        cfg.put(fanSpeedFeature.getKey(), newSpeed);
                        if(modeFeature != null){
                            cfg.put(modeFeature.getKey(), 0);
                        }
                        deviceActivity.applyState(cfg);
                    } else {
                        deviceActivity.showToast(R.string.fragment_fan_dashboard_Min_Speed, Toast.LENGTH_SHORT);
                    }
                }
            }
        } catch (JSONException e) {
            Logger.warn(e.toString());
        }
    }

    /**
     * The device state is written as integers, so true becomes 1 and false becomes 0, under the
     * toggle's top-level key.
     */
    private void setToggle(String key, boolean val) {
        JSONObject cfg = new JSONObject();
        try {
            if (val) {
                cfg.put(key, 1);
            } else {
                cfg.put(key, 0);
            }
            deviceActivity.applyState(cfg);
        } catch (JSONException e) {
            Logger.warn(e.toString());
        }
    }



    /**
     * Flips the top-level "pow". With master power, the thing's computed power value replaces the
     * raw "pow" unless readActivityPower returns -1.
     */
    private void togglePower(View v) {
        JSONObject args = new JSONObject();
        int pow = 0;
        JSONObject currentState = deviceActivity.getDeviceState();
        pow = currentState.optInt("pow", 0);
        if(hasMasterPower){
            int activityPower = readActivityPower(currentState);
            if(activityPower != -1){
                pow = activityPower;
            }
        }
        try {
            if (pow == 0) {
                args.put("pow", 1);

            } else {
                args.put("pow", 0);
            }
            deviceActivity.applyState(args);
        } catch (JSONException e) {
            Logger.warn(e.toString());
        }
    }

    /**
     * Drawing path for model "0". A missing "fspd" keeps the default 1, so a powered-on fan with
     * no speed reading shows speed 1.
     */
    private void applyFanState(JSONObject state) {
        int fspd = 1;
        int pow = 0;
        int timer = 0;
        int rtimer = 0;

        String temperature = "";
        String humidity = "";

        try {
            pow = state.getInt("pow");
        } catch (JSONException e) {
            Logger.warn(e.toString());
        }

        if (pow == 0) {
            setPowerState(false);
            disableControls();
        } else {
            setPowerState(true);
            enableControls();
            try {
                fspd = state.getInt("fspd");
            } catch (JSONException e) {
                Logger.warn(e.toString());
            }
            setSpeedText(fspd);

            // modeAdapter was built by setupModes because modeConfig is set. A nonzero mode hides
            // the speed text.
            if (modeConfig != null) {
                try {
                    modeAdapter.setStatus(state);
                    int i = state.getInt("mode");
                    if (i != 0) {
                        setSpeedText(0);
                    }
                } catch (JSONException e) {
                    Logger.warn(e.toString());
                }
            }

            // The preset "timer" value is shown first. If metricsFeature is set, the later
            // showTimer(rtimer) call replaces it; for example, timer 7200 and rtimer 3540 ends
            // showing 59 minutes.
            if (timerOptions != null) {
                try
                {
                    timer = state.getInt("timer");
                } catch (JSONException e)
                {
                    Logger.debug(e.toString());
                }
                showTimer(timer);
                if(!timerOptions.isEmpty()){
                    timerAdapter.setStatus(state);
                }
            }

            if (metricsFeature != null) {
                humidityLayout.setVisibility(View.VISIBLE);
                temperatureLayout.setVisibility(View.VISIBLE);

                try {
                    // getString throws on the first missing key, so readings after it keep their
                    // defaults: an empty string for the texts and 0 for rtimer.
                    JSONObject data = deviceActivity.getDevice().getDataJson();
                    temperature = data.getString("temperature");
                    humidity = data.getString("humidity");
                    rtimer = data.optInt("rtimer", 0);

                } catch (JSONException e) {
                    Logger.warn(e.toString());
                }

                // A reading of exactly "0" is shown as "-". This path applies no range check.
                if (temperature.equalsIgnoreCase("0")) {
                    tempText.setText("-");
                } else {
                    tempText.setText(temperature + "°C");
                }

                if (humidity.equalsIgnoreCase("0")) {
                    humidityText.setText("-");
                } else {
                    humidityText.setText(humidity + "%");
                }

                showTimer(rtimer);
            } else {
                humidityLayout.setVisibility(View.INVISIBLE);
                temperatureLayout.setVisibility(View.INVISIBLE);
            }


            // Toggle states come from the same settings object that holds pow and fspd.
            if (!toggleFeatures.isEmpty()) {
                functionsAdapter.setStatus(state);
            }
        }
    }

    /**
     * Converts seconds to whole hours and minutes and drops the leftover seconds. For example,
     * 5400 gives minutes 90 and hours 1, then minutes 30, so the hours-and-minutes string is used.
     * 3599 gives 59 minutes only, and 59 gives "0 minutes".
     */
    private void showTimer(int time) {
        if (time == 0) {
            timerLayout.setVisibility(View.INVISIBLE);
        } else {
            timerLayout.setVisibility(View.VISIBLE);
            int minutes = (time / 60);
            int hours = (minutes / 60);
            int hourMinutes = (hours * 60);
            minutes = (minutes - hourMinutes);
            if (hours == 0) {
                timerText.setText(getString(R.string.fan_dash_timer_minutes_left, minutes));
            } else if (minutes == 0){
                timerText.setText(getString(R.string.fan_dash_timer_hours_left, hours));
            }else {
                timerText.setText(getString(R.string.fan_dash_timer, hours, minutes));
            }
        }
    }

    /**
     * Turning off also hides the metric rows, speed and countdown. Turning on does not show them
     * again; the callers do that after this call.
     */
    private void setPowerState(boolean on) {
        if (on) {
            powerOffText.setVisibility(View.GONE);
            powerIcon.setVisibility(View.VISIBLE);
            feedbackLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.thing_feedback_view_background, null));

        } else {
            powerOffText.setVisibility(View.VISIBLE);
            powerIcon.setVisibility(View.INVISIBLE);
            feedbackLayout.setBackgroundColor(getResources().getColor(R.color.feedbackViewOff));
            humidityLayout.setVisibility(View.INVISIBLE);
            temperatureLayout.setVisibility(View.INVISIBLE);
            setSpeedText(0);
            showTimer(0);
        }
    }

    /**
     * A level of 0 or less hides both the icon and the text. Callers pass 0 to mean "do not show a
     * speed".
     */
    private void setSpeedText(int level) {
        if (level > 0) {
            speedIcon.setVisibility(View.VISIBLE);
            speedText.setVisibility(View.VISIBLE);
            speedText.setText(getResources().getString(R.string.fragment_dashboard_tv_feedbackView_speed, level));
        } else {
            speedIcon.setVisibility(View.INVISIBLE);
            speedText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each guard matches the condition under which setupSpeed, setupModes, setupTimer or
     * setupFunctions created those buttons or adapters.
     */
    private void disableControls() {
        if(speedFeature != null || fanSpeedFeature != null) {
            speedDownButton.setEnabled(false);
            speedUpButton.setEnabled(false);
        }
        if (modeConfig != null || modeFeature != null) {
            modeAdapter.disableAll();
        }
        if (timerFeature != null || timerOptions != null) {
            timerAdapter.disableAll();
        }
        if(!toggleFeatures.isEmpty()) {
            functionsAdapter.disableAll();
        }
    }

    private void enableControls() {
        if(speedFeature != null || fanSpeedFeature != null) {
            speedDownButton.setEnabled(true);
            speedUpButton.setEnabled(true);
        }
        if (modeConfig != null || modeFeature != null) {
            modeAdapter.enableAll();
        }
        if (timerFeature != null || timerOptions != null) {
            timerAdapter.enableAll();
        }
        if(!toggleFeatures.isEmpty()) {
            functionsAdapter.enableAll();
        }
    }

    /**
     * The black filter is a neutral start. The non-"0" paths then set a power colour, but
     * applyFanState never calls setPowerColor, so on model "0" the button keeps this filter.
     */
    private void resetFeedback() {
        powerButton.setColorFilter(Color.BLACK);
        temperatureLayout.setVisibility(View.INVISIBLE);
        humidityLayout.setVisibility(View.INVISIBLE);
        setSpeedText(0);
        if (modeConfig != null || modeFeature != null) {
            modeAdapter.resetIndicators();
        }
        // The timer countdown is cleared only when a timer section exists; without one,
        // timerLayout was hidden during setup.
        if (timerFeature != null || timerOptions != null) {
            timerAdapter.resetIndicators();
            showTimer(0);
        }
    }

    private void setPowerColor(boolean on) {
        if (on) {
            powerButton.setColorFilter(getResources().getColor(R.color.powerOnColor));
        } else {
            powerButton.setColorFilter(getResources().getColor(R.color.powerOffColor));
        }
    }

    /**
     * Returns -1 when the activity is missing or finishing. Group dashboards return the raw "pow"
     * (0 if absent), and thing dashboards return the thing's own power reading of the state.
     */
    private int readActivityPower(JSONObject state) {
        Activity act = (DeviceBaseActivity)getActivity();
        if(act==null || act.isFinishing()) {
            return -1;
        }
        if(act instanceof GroupDashboardActivity) {
            return state.optInt("pow", 0);
        }
        return ((ThingDashboardActivity)act).getThing().getPowerValue(state);
    }

    /**
     * Preset taps for model "0". Choosing the preset already stored in "timer" sends 0. For
     * example, with timer 7200, tapping "2hr" clears it and tapping "4hr" sends 14400.
     */
    private void toggleTimer(int time) {
        JSONObject state = deviceActivity.getDeviceState();
        JSONObject cfg = new JSONObject();
        try {
            if (state.optInt("timer", 0) == time) {
                cfg.put("timer", 0);
            } else {
                cfg.put("timer", time);
            }
            deviceActivity.applyState(cfg);
        } catch (JSONException e) {
            Logger.warn(e.toString());
        }
    }
    /**
     * These small callbacks connect FanWidget actions to the shared dialogs, passing the widget's
     * key and label as the dialog's target.
     */
    private void showFanRenameDialog() {
        showRenameDialog(fanComponent.getFanKey(), fanComponent.getFanLabel());
    }

    private void showFanTimerDialog() {
        showTimerDialog(fanComponent.getFanKey(), fanComponent.getFanLabel());
    }

    private void setFanTimer(int timer) {
        // The component's "name" (default "fan") is the device key, and the timer feature's name
        // is the property inside it.
        setTimer(fanJson.optString("name", "fan"), fanComponent.getTimerFeatureConfig().getName(), timer);
    }

    private void showLightRenameDialog() {
        showRenameDialog(lightJson.getKey(), lightComponent.getLabel());
    }

    private void showDimmerRenameDialog() {
        showRenameDialog(dimmerJson.getKey(), dimmerComponent.getDimerLabel());
    }

    /**
     * The light's power patch is nested under the light's key, or flat as "key.pow", with 1 or 0
     * as the value.
     */
    private void sendPower(boolean val) {
        JSONObject state = new JSONObject();
        try {
            if(useDotKeys) {
                state.put(lightJson.getKey() + "." + "pow", val ? 1 : 0);
            } else {
                JSONObject temp = new JSONObject();
                temp.put("pow", val ? 1 : 0);
                state.put(lightJson.getKey(), temp);
            }
            deviceActivity.applyState(state);
        } catch (JSONException e) {
            Logger.error(e.toString());
        }
    }

    /**
     * If the nested light object is missing, the warning is logged and pow stays 0, so the light
     * widget is shown as off.
     */
    private void applyPowerState(JSONObject deviceState) {
        if(lightJson == null) return;
        int pow = 0;
        if(useDotKeys) {
            pow = deviceState.optInt(lightJson.getKey() + "." + "pow", 0);
        } else {
            try {
                pow = deviceState.getJSONObject(lightJson.getKey()).optInt("pow", 0);
            } catch (JSONException e) {
                Logger.logWarning(e);
            }
        }
        lightComponent.setPower(pow != 0);
    }

    /**
     * Reads the fan state under the literal key "fan", either nested or as "fan.property". When a
     * power feature exists and reads 0, the widget is switched off and the method returns before
     * timer, toggles, mode and speed are updated.
     */
    private void applyFanComponents(JSONObject deviceState, JSONObject data) {
        if(fanJson == null) return;
        int power = 0;
        int speed = 1;
        if(fanComponent.getFeatureConfigFanPower() != null) {
            if (useDotKeys) {
                String majorKey = "fan.";
                // optInt defaults to 0 here, so a missing power value counts as off.
                power = deviceState.optInt(majorKey + fanComponent.getFeatureConfigFanPower().getKey());
            } else {
                try {
                    power = deviceState.getJSONObject("fan").optInt(fanComponent.getFeatureConfigFanPower().getKey());
                } catch ( JSONException ignore ) {
                }
            }
            if (power == 0) {
                fanComponent.setFanPower(false);
                setSpeedText(0);
                showTimer(0);
                fanComponent.disableControls();
                return;
            } else {
                fanComponent.setFanPower(true);
                fanComponent.enableControls();
            }
        }

        // "rtimer" is read only in the nested form; with flat keys it stays 0 and the stored timer
        // is shown. If data has no "fan" object, the exception comes after timer was read, so the
        // stored timer is still shown.
        int timer = 0;
        int rtimer = 0;
        if(fanComponent.getTimerFeatureConfig() != null) {
            try {
                if (useDotKeys) {
                    String majorKey = "fan.";
                    timer = deviceState.optInt(majorKey + fanComponent.getTimerFeatureConfig().getName(), 0);
                } else {
                    timer = deviceState.getJSONObject("fan").optInt(fanComponent.getTimerFeatureConfig().getName(), 0);
                    rtimer = data.getJSONObject("fan").optInt("rtimer", 0);
                }
            } catch (JSONException e) {
            }
            fanComponent.setTimer(timer);
            if(rtimer == 0){
                showTimer(timer);
            }else{
                showTimer(rtimer);
            }

        }

        // With flat keys, every "fan."-prefixed entry is gathered into one object with the prefix
        // removed. For example, {"fan.pow":1,"fan.swing":0} becomes {"pow":1,"swing":0}.
        if(fanComponent.getToggleConfig().size() > 0) {
            if(useDotKeys) {
                JSONObject togg = new JSONObject();
                Iterator<String> keys = deviceState.keys();
                String majorKey = "fan.";
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key.startsWith(majorKey)) {
                        // Only the segment after the first dot is kept, so "fan.a.b" would be
                        // stored under "a".
                        String prop = key.split("\\.")[1];
                        try {
                            togg.put(prop, deviceState.get(key));
                        } catch (JSONException ignore) {
                        }
                    }
                }
                fanComponent.setToggleFunctionsState(togg);
            } else {
                try {
                    JSONObject tg = deviceState.getJSONObject("fan");
                    fanComponent.setToggleFunctionsState(tg);
                } catch (JSONException e) {
                    Logger.logError(e);
                }
            }
        }

        // Mode is rebuilt from the same set of fan properties as the toggles, and the widget picks
        // out its own key.
        if(fanComponent.getFeatureConfigMode() != null) {
            if (useDotKeys) {
                JSONObject mode = new JSONObject();
                Iterator<String> keys = deviceState.keys();
                String majorKey = "fan.";
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key.startsWith(majorKey)) {
                        String prop = key.split("\\.")[1];
                        try {
                            mode.put(prop, deviceState.get(key));
                        } catch (JSONException ignore) {
                        }
                    }
                }
                fanComponent.setMode(mode);
            } else {
                try {
                    JSONObject tg = deviceState.getJSONObject("fan");
                    fanComponent.setMode(tg);
                } catch (JSONException e) {
                    Logger.logWarning(e);
                }
            }
        }
        // A missing speed defaults to 1 in both key forms.
        if( fanComponent.getFeatureConfigFanSpeed() != null ) {
            if(useDotKeys) {
                String majorKey = "fan.";
                speed = deviceState.optInt(majorKey + fanComponent.getFeatureConfigFanSpeed().getKey(), 1);
            } else {
                try {
                    speed = deviceState.getJSONObject("fan").optInt(fanComponent.getFeatureConfigFanSpeed().getKey(), 1);
                } catch (JSONException e) {
                    // do nothing
                }
            }
            fanComponent.setSpeed(speed);
        }
    }

    /**
     * Keeps the field in step with the widget so that later code reading fanLabel sees the new
     * name.
     */
    private void setFanLabel(String newLabel) {
        fanComponent.setFanLabel(newLabel);
        fanLabel = newLabel;
    }

    /**
     * Flat keys are prefixed by the dimmer feature config's key, while nested reads use
     * dimmerJson's key. A missing nested object leaves both pow and dim at 0.
     */
    private void applyDimmerState(JSONObject deviceState) {
        if(dimmerJson == null) return;
        int pow = 0;
        int dim = 0;
        if(useDotKeys) {
            pow = deviceState.optInt(dimmerComponent.getFeatureConfigDimmer().getKey() + "." + "pow", 0);
            dim = deviceState.optInt(dimmerComponent.getFeatureConfigDimmer().getKey() + "." + "dim", 0);
        } else {
            try {
                pow = deviceState.getJSONObject(dimmerJson.getKey()).optInt("pow", 0);
                dim = deviceState.getJSONObject(dimmerJson.getKey()).optInt("dim", 0);
            } catch (JSONException e) {
                Logger.logWarning(e);
            }
        }
        // Without a power feature the seek bar is always enabled. With one, power 0 locks the seek
        // bar and sets the widget to off.
        if(dimmerComponent.getFeatureConfigPower() != null) {
            dimmerComponent.setDimerPower(pow != 0);
            if(pow == 0) {
                dimmerComponent.disableSeekBar();
            } else {
                dimmerComponent.enableSeekBar();
            }
        } else {
            dimmerComponent.enableSeekBar();
        }
        dimmerComponent.setDimerProgress(dim);
    }

    /**
     * The power patch for the fan component always uses the literal "fan" key. The property name
     * comes from the widget's power feature.
     */
    private void setFanPower(boolean val) {
        JSONObject message = new JSONObject();
        try {
            if (useDotKeys) {
                String majorKey = "fan.";
                message.put(majorKey + fanComponent.getFeatureConfigFanPower().getKey(), val ? 1 : 0);
            } else {
                JSONObject tempState = new JSONObject();
                tempState.put(fanComponent.getFeatureConfigFanPower().getKey(), val ? 1 : 0);
                message.put("fan", tempState);
            }
            deviceActivity.applyState(message);
        } catch (JSONException e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Sends only when the value differs from what getDeviceState holds under the mode key. The -1
     * default lets any value through when the key is absent.
     */
    private void setFanModeValue(int val) {
        JSONObject message = new JSONObject();
        try {
            int currentMode = deviceActivity.getDeviceState().optInt(fanComponent.getFeatureConfigMode().getKey(), -1);
            if (currentMode != val) {
                if (useDotKeys) {
                    String majorKey = "fan.";
                    message.put(majorKey + fanComponent.getFeatureConfigMode().getKey(), val);
                } else {
                    JSONObject tempState = new JSONObject();
                    tempState.put(fanComponent.getFeatureConfigMode().getKey(), val);
                    message.put("fan", tempState);
                }
                deviceActivity.applyState(message);
            }
        } catch (JSONException e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Speed values from the widget are passed through without a range check here.
     */
    private void setFanSpeed(int val) {
        JSONObject message = new JSONObject();
        try {
            if(useDotKeys) {
                String majorKey = "fan.";
                message.put( majorKey + fanComponent.getFeatureConfigFanSpeed().getKey(), val);
            } else {
                JSONObject tempState = new JSONObject();
                tempState.put(fanComponent.getFeatureConfigFanSpeed().getKey(), val);
                message.put("fan", tempState);
            }
        } catch (JSONException e) {
            Logger.warn(e.toString());
        }
        deviceActivity.applyState(message);
    }

    private void setFanToggle(String key, boolean val) {
        JSONObject message = new JSONObject();
        try {
            if(useDotKeys) {
                String majorKey = "fan.";
                message.put( majorKey + key, val ? 1 : 0);
            } else {
                // This local fanJson shadows the field of the same name; the field is not changed.
                JSONObject fanJson = new JSONObject();
                fanJson.put(key, val ? 1 : 0);
                message.put("fan", fanJson);
            }
            deviceActivity.applyState(message);
        } catch (JSONException e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Only a thing dashboard can host this dialog, because of the cast. The dialog cannot be
     * cancelled by tapping outside or pressing back, so only the cancel button or a finished
     * update closes it. If there is no window, it returns without being shown.
     */
    private void showRenameDialog(String key, String component) {
        ThingDashboardActivity tda = (ThingDashboardActivity)deviceActivity;
        dialog = new Dialog(tda);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_update_component_name);

        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        Button updateButton = dialog.findViewById(R.id.dialog_component_name_update_action_btn);
        Button cancelButton = dialog.findViewById(R.id.dialog_component_name_cancel_action_btn);
        EditText editText = dialog.findViewById(R.id.dialog_component_name_et);
        editText.setText(component);

        updateButton.setOnClickListener(view -> {
            if (editText.getText() == null) {
                editText.setError(deviceActivity.getText(R.string.dilaog_name_change_warning_txt));
                return;
            }

            String name = editText.getText().toString();
            if (name.isEmpty()) {
                editText.setError(deviceActivity.getText(R.string.dilaog_name_change_warning_txt));
                return;
            }

            // Names must be 2 to 15 characters long. For example, "A" is rejected and "Hall" is
            // accepted.
            if (name.length() < 2 || name.length() > 15) {
                editText.requestFocus();
                editText.setError(deviceActivity.getString(R.string.fragment_user_profile_minimum_chars_for_name_txt));
                return;
            }

            editText.clearFocus();
            updateButton.setText(deviceActivity.getString(R.string.app_updating_action_txt));
            // Both buttons are disabled while the update runs, which blocks a second submission.
            // The error handler enables them again.
            updateButton.setEnabled(false);
            cancelButton.setEnabled(false);

            // store the rename locally and sync it later
            if (tda.isOfflineMode()) {
                // The queued request records session, udid, new name and component key, so a
                // scheduled job can replay it. The label and stored user config are updated at
                // once so the new name shows locally.
                JSONObject args = new JSONObject();
                try {
                    args.put("sessionId", tda.getSessionId());
                    args.put("udid", tda.getThing().getUdid());
                    args.put("name", name);
                    args.put("component", key);
                    AppDatabase db = AppDatabase.getInstance(deviceActivity);
                    PendingRequest pr = new PendingRequest("update_component_name", args.toString(), "thing");
                    db.getPendingRequestDao().insert(pr);
                    updateComponentName(key, name);
                    JSONObject deviceCompName=((ThingDashboardActivity)deviceActivity).getThing().getUserConfigJson();
                    try {
                        deviceCompName.put(key,name);
                    } catch (JSONException e) {
                        Logger.warn(e.toString());
                    }
                    tda.getThing().setUserConfig(deviceCompName);
                    AppStore.updateThing(deviceActivity, tda.getThing());
                    if (!IACEApp.getInstance().isJobScheduled(deviceActivity)) {
                        IACEApp.getInstance().scheduleJob();
                    }
                } catch (JSONException e) {
                    Logger.warn(e.toString());
                }
                dialog.dismiss();
                return;
            }

            // On success, the widget label, the thing's user config and the stored thing are
            // updated in that order, and then the dialog closes.
            IaceApi.updateThingName(tda.getSessionId(), tda.getThing().getUdid(), key, name, response -> {
                updateComponentName(key, name);
                JSONObject deviceCompName=((ThingDashboardActivity)deviceActivity).getThing().getUserConfigJson();
                try {
                    deviceCompName.put(key,name);
                } catch (JSONException e) {
                    Logger.warn(e.toString());
                }
                tda.getThing().setUserConfig(deviceCompName);
                AppStore.updateThing(deviceActivity, tda.getThing());
                dialog.dismiss();
            }, error -> {
                updateButton.setText(deviceActivity.getString(R.string.activity_thing_update_txt));
                updateButton.setEnabled(true);
                cancelButton.setEnabled(true);
                CharSequence message = deviceActivity.getText(R.string.app_server_error);
                if (error instanceof NoConnectionError) {
                    JSONObject args = new JSONObject();
                    try {
                        args.put("sessionId", tda.getSessionId());
                        args.put("udid", tda.getThing().getUdid());
                        args.put("name", name);
                        args.put("component", key);
                        AppDatabase db = AppDatabase.getInstance(deviceActivity);
                        PendingRequest pr = new PendingRequest("update_component_name", args.toString(), "thing");
                        db.getPendingRequestDao().insert(pr);
                        updateComponentName(key, name);
                        JSONObject deviceCompName=((ThingDashboardActivity)deviceActivity).getThing().getUserConfigJson();
                        try {
                            deviceCompName.put(key,name);
                        } catch (JSONException e) {
                            Logger.warn(e.toString());
                        }
                        tda.getThing().setUserConfig(deviceCompName);
                        AppStore.updateThing(deviceActivity, tda.getThing());
                        if (!IACEApp.getInstance().isJobScheduled(deviceActivity)) {
                            IACEApp.getInstance().scheduleJob();
                        }
                    } catch (JSONException e) {
                        Logger.warn(e.toString());
                    }
                } else if (error instanceof TimeoutError) {
                    message = deviceActivity.getText(R.string.app_timeout_error);
                } else if (error instanceof ClientError && error.networkResponse.data != null) {
                    message = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    Logger.warn(message.toString());
                }
                Logger.error(message.toString());
                dialog.dismiss();
            });
        });

        cancelButton.setOnClickListener(this::dismissDialog);

        dialog.show();
    }

    /**
     * Closes whichever dialog the shared field currently holds.
     */
    private void dismissDialog(View view) {
        dialog.dismiss();
    }

    /**
     * Unlike the rename dialog, this one can be cancelled. The hour picker runs from 0 to 8 and
     * the minute picker from 0 to 59.
     */
    private void showTimerDialog(String key, String component) {
        dialog = new Dialog(deviceActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_switch_timer);

        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        NumberPicker hourNP = dialog.findViewById(R.id.dialog_switch_timer_number_picker_hour);
        NumberPicker minNP = dialog.findViewById(R.id.dialog_switch_timer_number_picker_min);
        TextView nameTextView = dialog.findViewById(R.id.dialog_switch_timer_textView);
        RelativeLayout setRL = dialog.findViewById(R.id.dialog_switch_timer_set_relativeLayout);
        RelativeLayout resetRL = dialog.findViewById(R.id.dialog_switch_timer_reset_relativeLayout);

        nameTextView.setText(component);
        hourNP.setMaxValue(8);
        hourNP.setMinValue(0);
        minNP.setMaxValue(59);
        minNP.setMinValue(0);

        JSONObject currentState = deviceActivity.getDeviceState();
        int timer = 0;
        if(useDotKeys) {
            // With flat keys the stored value is read as a string and parsed, with "0" when
            // absent. Nested state reads "timer" inside the component's object.
            timer = Integer.parseInt(currentState.optString(key + "." + "timer", "0"));
        } else {
            JSONObject temp = currentState.optJSONObject(key);
            if(temp != null) {
                timer = temp.optInt("timer", 0);
            }
        }
        // An existing timer is split back into the pickers. For example, 5400 seconds gives 1 hour
        // and 30 minutes, and the reset button is shown only while a timer is set.
        if (timer != 0) {
            int hours = timer / 3600;
            int minutes = (timer % 3600) / 60;
            hourNP.setValue(hours);
            minNP.setValue(minutes);
            resetRL.setVisibility(View.VISIBLE);
        } else {
            hourNP.setValue(0);
            minNP.setValue(0);
            resetRL.setVisibility(View.GONE);
        }

        // Both listeners keep the 8-hour cap by forcing minutes back to 0 whenever 8 hours is
        // selected.
        hourNP.setOnValueChangedListener((numberPicker, oldVal, newVal) -> onHourChanged(minNP, numberPicker, oldVal, newVal));
        minNP.setOnValueChangedListener((numberPicker, oldVal, newVal) -> onMinuteChanged(hourNP, minNP, numberPicker, oldVal, newVal));

        setRL.setOnClickListener(view -> onTimerSet(hourNP, minNP, key, view));

        resetRL.setOnClickListener(view -> onTimerReset(minNP, hourNP, key, view));

        dialog.show();
    }

    // the maximum of 8 hours allows no extra minutes
    private static void onHourChanged(NumberPicker minNP, NumberPicker hourNP, int oldVal, int newVal) {
        if (newVal == 8) {
            minNP.setValue(0);
        }
    }

    /**
     * When the hour picker already shows 8, any minute change snaps back to 0. For example,
     * scrolling minutes to 15 at 8 hours has no effect, so the largest timer is 28800 seconds.
     */
    private static void onMinuteChanged(NumberPicker hourNP, NumberPicker minNP, NumberPicker minutePicker, int oldVal, int newVal) {
        if (hourNP.getValue() == 8) {
            minNP.setValue(0);
        }
    }

    /**
     * The picked time is sent in seconds. For example, 1 hour and 30 minutes gives 5400. A time of
     * zero shows a toast and keeps the dialog open, so a zero timer is sent only through
     * onTimerReset.
     */
    private void onTimerSet(NumberPicker hourNP, NumberPicker minNP, String key, View view) {
        int hours = hourNP.getValue();
        int minutes = minNP.getValue();
        hourNP.clearFocus();
        minNP.clearFocus();

        int timer = (hours * 60 * 60) + (minutes * 60);
        if (timer == 0) {
            deviceActivity.showToast(deviceActivity.getString(R.string.dialog_time_select_time_txt), Toast.LENGTH_SHORT);
        } else {
            JSONObject args = new JSONObject();
            try {
                if(useDotKeys) {
                    args.put(key + ".timer", timer);
                } else {
                    JSONObject temp = new JSONObject();
                    temp.put("timer", timer);
                    args.put(key, temp);
                }
                deviceActivity.applyState(args);
            } catch (JSONException e) {
                Logger.error(e.toString());
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * The pickers are cleared, a timer of 0 is sent in the same key form as onTimerSet, and the
     * dialog is closed.
     */
    private void onTimerReset(NumberPicker minNP, NumberPicker hourNP, String key, View view) {
        minNP.setValue(0);
        hourNP.setValue(0);

        JSONObject args = new JSONObject();
        try {
            if(useDotKeys) {
                args.put(key + ".timer", 0);
            } else {
                JSONObject temp = new JSONObject();
                temp.put("timer", 0);
                args.put(key, temp);
            }
            deviceActivity.applyState(args);
        } catch (JSONException e) {
            Logger.error(e.toString());
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Matching ignores case, and the fan is checked first, then the dimmer, then the light. Only
     * the first matching component is relabelled. The rename dialog calls this after a successful
     * or queued update.
     */
    public void updateComponentName(String compJosnName, String newName) {
        if(fanJson != null && fanJson.optString("name", "").equalsIgnoreCase(compJosnName)) {
            setFanLabel(newName);
        } else if(dimmerJson != null && dimmerJson.getKey().equalsIgnoreCase(compJosnName)){
            setDimmerLabel(newName);
        } else if(lightJson != null && lightJson.getKey().equalsIgnoreCase(compJosnName)){
            setLightLabel(newName);
        }
    }
    private void setLightLabel(String label) {
        lightComponent.setLabel(label);
    }

    private void setDimmerLabel(String label) {
        dimmerComponent.setDimerLabel(label);
    }

    /**
     * The dimmerJson parameter shadows the field, so the key comes from the config passed in by
     * the widget callback.
     */
    private void setDimmerLevel(int level, DimmerConfig dimmerJson) {
        JSONObject cmd = new JSONObject();
        try {
            if(useDotKeys) {
                cmd.put(dimmerJson.getKey() + "." + "dim", level);
            } else {
                JSONObject temp = new JSONObject();
                temp.put("dim", level);
                cmd.put(dimmerJson.getKey(), temp);
            }
            deviceActivity.applyState(cmd);
        } catch (JSONException e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Follows the same shape as setDimmerLevel, sending "pow" as 1 or 0 under the passed config's
     * key.
     */
    private void setDimmerPower(boolean val, DimmerConfig dimmerJson) {
        JSONObject message = new JSONObject();
        try {
            if(useDotKeys) {
                message.put(dimmerJson.getKey()+ "." + "pow", val? 1: 0);
            } else {
                JSONObject dimmerState = new JSONObject();
                dimmerState.put("pow", val? 1: 0);
                message.put(dimmerJson.getKey(), dimmerState);
            }
            deviceActivity.applyState(message);
        } catch (JSONException e) {
            Logger.error(e.toString());
        }
    }

}
