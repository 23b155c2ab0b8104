/*
 * Lets the user edit one scene: which switches, fan, curtain and dimmers it sets, the values it
 * sets them to, and the scene's label. onCreate gathers scenes from the device config and the user
 * config into an ordered map, and it records the fan, curtain and dimmer components it finds.
 * onCreateView builds the widgets and seeds each one from the selected scene's stored state.
 * Saving collects the widget values into one JSON object and writes it into the selected scene. It
 * then sends every scene through updateUserPrefs. On success it pushes the scene to the device,
 * stores the new user config locally and returns to the scene list. Keys depend on whether the
 * thing is a bridge: a bridge uses prefixed flat keys such as "fan.pow", and any other thing nests
 * its fan values under "fan".
 */
package app.scene.edit;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseDashboardFragment;
import app.rallelor.api.IaceApi;
import app.dashboard.DimerWidget;
import app.dashboard.RoutineTabAdapter;
import app.dashboard.SwitchPowerAdapter;
import app.device.AppStore;
import app.model.ControllerComponent;
import app.model.DimmerConfig;
import app.model.FeatureConfig;
import app.model.SwitchScene;
import toggle.OnToggledListener;
import toggle.ToggleEvent;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;
import com.galvoza.bratelor.things.ui.features.toggleswitch.GalvozaSwitch;
import com.joanzapata.iconify.widget.IconButton;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below are filled in by onCreate and onCreateView, and the save path reads them later.
 * A save therefore needs both lifecycle steps to have run, because it relies on selectedScene and
 * saveButton.
 */
public class EditSwitchScenesFragment extends BaseDashboardFragment {

    private static final String TAG = EditSwitchScenesFragment.class.getSimpleName();

    /**
     * The host activity, cast in onCreate. It supplies the thing's config, the user config, the
     * auth token and the device command channel.
     */
    private ThingDashboardActivity activity;
    /**
     * Reassigned for every config key while onCreate scans the config. It only serves to check
     * whether an entry is a scene controller.
     */
    private FeatureConfig currentDevice;
    private IconButton saveButton;

    /**
     * Read from the "selected_scene" argument. It is looked up in scenes once the view is built.
     */
    private String selectedSceneKey;
    /**
     * Stays null when no scene has the selected key. The save path writes the new label and state
     * into this object.
     */
    private SwitchScene selectedScene;
    /**
     * Insertion order is kept, so controller scenes come first. A user-config scene with the same
     * key replaces the value but keeps the earlier position.
     */
    private LinkedHashMap<String,SwitchScene> scenes;
    /**
     * Label object from the last scene-controller entry seen. It also supplies the labels for
     * scenes taken from the user config.
     */
    private JSONObject controllerInfo;
    /**
     * Tab names in display order, with "switches" always first. The list's size sets the tab
     * grid's column count.
     */
    private List<String> componentTypes;
    private List<DimmerConfig> dimmerComponents;
    private JSONObject curtainConfig;
    private JSONObject fanConfig;

    /**
     * The selected scene's stored state, or an empty object when no scene matched. With the empty
     * object, every has/opt lookup below reports nothing set.
     */
    private JSONObject sceneState;

    /**
     * Static route into the private saveSceneConfig for callers outside the fragment. The
     * arguments pass through in the same order: curtainKey arrives as actionKey and v arrives as
     * the view.
     */
    public static void saveSceneConfigFrom(
        EditSwitchScenesFragment f,
        SwitchPowerAdapter adapter,
        JSONObject fanConfig,
        SwitchCompat fanSwitch,
        String powerKey,
        AtomicInteger fanStatus,
        GalvozaSwitch powerToggle,
        SwitchCompat modeSwitch,
        AppCompatSpinner modeSpinner,
        List<String> modes,
        JSONObject fanModeLabels,
        String modeKey,
        EditText modeSpeedEditText,
        String fspdKey,
        Map<String, DimerWidget> dimmerWidgetMap,
        Map<String, Integer> dimmerPowerMap,
        Map<String, Integer> dimmerDimmerMap,
        SwitchCompat curtainSwitch,
        AppCompatSpinner curtainSpinner,
        String curtainKey,
        TextInputEditText sceneNameEditText,
        View v
    ) {
        // Delegates to the private save handler of the fragment
        f.saveSceneConfig(adapter, fanConfig, fanSwitch, powerKey, fanStatus, powerToggle,
            modeSwitch, modeSpinner, modes, fanModeLabels, modeKey, modeSpeedEditText, fspdKey,
            dimmerWidgetMap, dimmerPowerMap, dimmerDimmerMap, curtainSwitch, curtainSpinner, curtainKey,
            sceneNameEditText, v
        );
    }

    /**
     * Live device state is ignored here. The screen shows only what is stored in the scene.
     */
    @Override
    public void onEvent(DeviceState deviceState) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null. A missing key gives null, and then no scene matches in
        // onCreateView.
        selectedSceneKey = getArguments().getString("selected_scene");
        activity = (ThingDashboardActivity)getActivity();
        dimmerComponents = new ArrayList<>();
        scenes = new LinkedHashMap<>();
        componentTypes = new ArrayList<>();
        // Without an activity the collections stay empty and no config is read.
        if (activity == null) return;

        JSONObject components = activity.getThing().getConfig();
        if(components!=null){
            Iterator<String> iter = components.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    // One FeatureConfig per top-level key. A value that is not an object, such as
                    // the "components" array, throws JSONException; it is logged and that key is
                    // skipped.
                    currentDevice = new FeatureConfig(key, components.getJSONObject(key));
                    // Scene Controller
                    if(currentDevice.getType().equalsIgnoreCase("scene-controller")){
                        //Scenes List
                        ControllerComponent controller = new ControllerComponent(key,components.getJSONObject(key));
                        JSONArray sceneList = controller.getScenes();
                        controllerInfo = controller.getSceneLabels();
                        for(int j=0;j<sceneList.length();j++){
                            JSONObject linkScene = sceneList.getJSONObject(j);
                            // Each element of the scene list is a one-key object of the form
                            // {sceneKey: state}, so only its first key is read.
                            String sceneKey = linkScene.keys().next();
                            // A scene key with no label throws. The catch sits outside this loop,
                            // so the rest of this controller's scenes are skipped too.
                            SwitchScene switchScene = new SwitchScene(sceneKey,controllerInfo.getString(sceneKey),linkScene.getJSONObject(sceneKey));
                            scenes.put(sceneKey,switchScene);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
            }
            try{
                JSONObject userConfig = activity.getThing().getUserConfigJson();
                // If the user config has no "scene" object this throws, is logged at debug level,
                // and only the controller's scenes remain.
                JSONObject converterScenes = userConfig.getJSONObject("scene");
                Iterator<String> keys = converterScenes.keys();
                while(keys.hasNext()){
                    String scene = keys.next();
                    JSONObject sceneAction = converterScenes.getJSONObject(scene);
                    // The label still comes from the controller's labels. Any scene key without
                    // one stops this loop at that key.
                    SwitchScene switchScene = new SwitchScene(scene,controllerInfo.getString(scene),sceneAction);
                    scenes.put(scene,switchScene);
                }
            }catch(JSONException je){
                Log.d(TAG,je.toString());
            }

            JSONArray switchComponents = components.optJSONArray("components");
            if(switchComponents==null) switchComponents = new JSONArray();
            // Added before the loop, so the switches tab exists even when there are no components.
            componentTypes.add("switches");
            for(int i=0;i<switchComponents.length();i++){
                try {
                    JSONObject switchComponent = switchComponents.getJSONObject(i);
                    String componentType = switchComponent.getString("type");
                    // Types match case-insensitively, but the tab list stores the type as written.
                    // showConfigLayout lowercases it again, so "Fan" still opens the fan panel.
                    if (componentType.equalsIgnoreCase("fan")) {
                        // If there are several fan or curtain components, the last one read is
                        // kept, and its type is added to the tab list again.
                        fanConfig = switchComponent;
                        componentTypes.add(componentType);
                    } else if (componentType.equalsIgnoreCase("curtain")) {
                        curtainConfig = switchComponent;
                        componentTypes.add(componentType);
                    } else if (componentType.equalsIgnoreCase("dimmer")) {
                        DimmerConfig dimmerConfig = new DimmerConfig(switchComponent.getString("name"), switchComponent);
                        dimmerComponents.add(dimmerConfig);
                        // Only one dimmer tab is added however many dimmers there are. All of them
                        // are kept in dimmerComponents.
                        if (!componentTypes.contains(componentType)) {
                            componentTypes.add(componentType);
                        }
                    }
                }catch(JSONException je){
                    // Only the bad element is skipped; the loop goes on with the next component.
                    Log.e(TAG, "Switch components JSON Error");

                }

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_switch_scenes, container, false);
        // An unknown key leaves the label field empty and the state empty.
        selectedScene = scenes.get(selectedSceneKey);
        String sceneName = "";
        if(selectedScene!=null){
            sceneName = selectedScene.getLabel();
        }

        if(selectedScene!=null) sceneState = selectedScene.getState();
        else sceneState = new JSONObject();

        TextInputEditText sceneNameEditText = view.findViewById(R.id.fragment_switch_scenes_edit_scene_name_textInputEditText);
        sceneNameEditText.setText(sceneName);
        ImageView backButton = view.findViewById(R.id.fragment_switch_scenes_edit_back_imageView);

        backButton.setOnClickListener(v -> onBackClicked(v));
        saveButton = view.findViewById(R.id.fragment_switch_scenes_edit_save_changes_button);

        //List of Components
        RecyclerView componentsRecycler = view.findViewById(R.id.fragment_switch_scenes_component_rv);
        // One column per tab keeps all tabs on a single row. For example, switches, fan and dimmer
        // give three columns.
        componentsRecycler.setLayoutManager(new GridLayoutManager(getContext(), componentTypes.size()));

        //Curtain Component
        final RelativeLayout curtainLayout = view.findViewById(R.id.fragment_switch_scenes_curtain_controller_RL);
        final SwitchCompat curtainSwitch = view.findViewById(R.id.fragment_switch_scenes_curtain_switch);
        final AppCompatSpinner curtainSpinner = view.findViewById(R.id.fragment_switch_scenes_curtain_spinner);

        //Dimmer Component
        final LinearLayout dimmerLayout = view.findViewById(R.id.fragment_switch_scene_dimmer_component_ll);
        final Map<String,DimerWidget>dimmerWidgetMap = new HashMap<>();
        final Map<String,Integer> dimmerDimmerMap = new HashMap<>();
        final Map<String,Integer> dimmerPowerMap = new HashMap<>();

        final RelativeLayout switchesLayout = view.findViewById(R.id.fragment_switch_scenes_switchboard_config_switches_layout);
        RecyclerView switchesRecycler = view.findViewById(R.id.fragment_switch_scenes_switchboard_config_switchRecycler);
        switchesRecycler.setLayoutManager(new GridLayoutManager(getContext(),2));

        //Switchboard Fan Widget
        final LinearLayout fanLayout = view.findViewById(R.id.fragment_switch_scenes_switchboard_config_fan_state_ll);
        RelativeLayout fanOnOffLayout = view.findViewById(R.id.fan_on_off_RL);
        TextView fanWidgetName_tv = view.findViewById(R.id.fan_widget_name_tv);
        SwitchCompat fanSwitch = view.findViewById(R.id.fragment_switch_scenes_fan_switch);
        GalvozaSwitch powerToggle = view.findViewById(R.id.fan_widget_power_toggle);
        RelativeLayout fanSpeedControllerLayout = view.findViewById(R.id.fragment_switch_scenes_switchboard_config_fan_speed_config_rlayout);
        // The fan sub-panels start hidden and are shown below only when the fan config or the
        // scene state asks for them.
        fanSpeedControllerLayout.setVisibility(View.GONE);
        RelativeLayout modeControllerLayout = view.findViewById(R.id.fragment_switch_scenes_switchboard_config_fan_mode_config_rlayout);
        modeControllerLayout.setVisibility(View.GONE);
        SwitchCompat modeSwitch = view.findViewById(R.id.fragment_switch_scenes_switchboard_config_mode_switch);
        final EditText modeSpeedEditText = view.findViewById(R.id.fragment_switch_scenes_switchboard_config_mode_speed_editText);
        Button minusButton = view.findViewById(R.id.fragment_switch_scenes_switchboard_config_mode_speed_minus_button);
        Button plusButton = view.findViewById(R.id.fragment_switch_scenes_switchboard_config_mode_speed_plus_button);
        AppCompatSpinner modeSpinner = view.findViewById(R.id.fragment_switch_scenese_switchboard_config_mode_spinner);
        LinearLayout fanParentLayout = view.findViewById(R.id.fragment_switch_scenes_fan_component_RL);
        fanParentLayout.setVisibility(View.GONE);
        // Non-bridge keys are "mode", "fspd" and "pow". A bridge uses "fan.mode", "fan.fspd" and
        // "fan.pow" in the flat scene state.
        String modeKey = "mode";
        String fspdKey = "fspd";
        if(activity.getThing().bridge){
            modeKey = "fan.mode";
            fspdKey = "fan.fspd";
        }
        String powKey = "pow";

        if (activity.getThing().isBridge())
            powKey = "fan." + powKey;
        //Initialize fan initial values
        AtomicInteger fanStatus = new AtomicInteger();
        fanStatus.set(1);
        final String actionKey;
        // Stays null unless the fan config has a "mode" attribute. It is passed to the save
        // listener as it is.
        JSONObject fanModeLabels = null;
        List<String> fanModes = new ArrayList<>();

        if (activity.getThing().isBridge()) {
            // The curtain action key follows the same bridge prefix rule as the fan keys.
            actionKey = "curtain.action";
        } else {
            actionKey = "action";
        }

        try {
            //FAN
            if (this.fanConfig != null) { //Fan Component exists.
                // The config label is replaced by the user's own name for the component, which the
                // user config stores under the component's name.
                String fanLabel = this.fanConfig.getString("label");
                String dataKey = this.fanConfig.optString("name");
                if (activity.getThing().getUserConfigJson().has(dataKey))
                    fanLabel = activity.getThing().getUserConfigJson().getString(dataKey);
                // The speed is changed only through the plus and minus buttons.
                modeSpeedEditText.setClickable(false);
                fanWidgetName_tv.setText(fanLabel);

                if (sceneState.has(powKey)) { //Scene Server has data about this component - Enabled.
                    fanSwitch.setChecked(true);
                    fanOnOffLayout.setVisibility(View.VISIBLE);
                    // Any stored value other than 1 counts as off. For example, 0 shows the toggle
                    // as off and hides the speed and mode panel.
                    final int fanS = sceneState.optInt(powKey, 1);
                    if (fanS == 1) {
                        fanParentLayout.setVisibility(View.VISIBLE);
                        powerToggle.setOn(true);
                    } else {
                        fanParentLayout.setVisibility(View.GONE);
                        powerToggle.setOn(false);
                    }
                    // Seeded from the scene so that turning the enable switch off and on again
                    // restores the stored power state.
                    fanStatus.set(fanS);
                } else { //Scene Server has no data about this component - Disabled.
                    fanSwitch.setChecked(false);
                    fanOnOffLayout.setVisibility(View.GONE);
                    fanParentLayout.setVisibility(View.GONE);
                }
                fanSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            fanOnOffLayout.setVisibility(View.VISIBLE);
                            // Re-enabling shows the last power state held in fanStatus rather than
                            // resetting it to on.
                            if (fanStatus.get() == 1) {
                                fanParentLayout.setVisibility(View.VISIBLE);
                                powerToggle.setOn(true);
                            } else {
                                fanParentLayout.setVisibility(View.GONE);
                                powerToggle.setOn(false);
                            }
                        } else {
                            fanOnOffLayout.setVisibility(View.GONE);
                            fanParentLayout.setVisibility(View.GONE);
                        }
                    }
                });

                // After setup this toggle is the only writer of fanStatus. The save path reads
                // fanStatus for the power value.
                powerToggle.setOnToggledListener(new OnToggledListener() {
                    @Override
                    public void onToggled(ToggleEvent event, boolean on) {
                        if (on) {
                            fanStatus.set(1);
                            fanParentLayout.setVisibility(View.VISIBLE);
                        } else {
                            fanStatus.set(0);
                            fanParentLayout.setVisibility(View.GONE);
                        }
                    }
                });
                //If Fan data is already present in the scene
                if (sceneState.has(powKey)) {
                    // With a component prefix, fan values sit flat in the scene state. Otherwise
                    // they are nested under "fan"; without "fan" nothing is preset.
                    if(activity.getThing().isBridge()) {
                        if (sceneState.has(modeKey)) {
                            modeSwitch.setChecked(true);
                            modeControllerLayout.setVisibility(View.VISIBLE);
                            modeSpinner.setVisibility(View.VISIBLE);
                        }

                        if (sceneState.has(fspdKey)) {
                            fanSpeedControllerLayout.setVisibility(View.VISIBLE);
                            modeSpeedEditText.setVisibility(View.VISIBLE);
                            minusButton.setVisibility(View.VISIBLE);
                            plusButton.setVisibility(View.VISIBLE);
                            // getInt throws on a non-numeric value. That jumps to the outer catch
                            // and skips curtain and dimmer setup.
                            modeSpeedEditText.setText(String.valueOf(sceneState.getInt(fspdKey)));
                        }
                    }
                    else{
                        JSONObject data = sceneState.optJSONObject("fan");
                        if(data != null && data.has(fspdKey)){
                            fanSpeedControllerLayout.setVisibility(View.VISIBLE);
                            modeSpeedEditText.setVisibility(View.VISIBLE);
                            minusButton.setVisibility(View.VISIBLE);
                            plusButton.setVisibility(View.VISIBLE);
                            modeSpeedEditText.setText(String.valueOf(data.getInt(fspdKey)));
                        }
                        if(data != null && data.has(modeKey)){
                            modeSwitch.setChecked(true);
                            modeControllerLayout.setVisibility(View.VISIBLE);
                            modeSpinner.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // The fan config must have a "config" object. If it is missing, the outer catch is
                // reached and curtain and dimmer setup are skipped.
                JSONObject fanData = this.fanConfig.getJSONObject("config");
                Iterator<String> fanIter = fanData.keys();
                while (fanIter.hasNext()) {
                    String attributeKey = fanIter.next();
                    // Attribute names match case-insensitively, but the nested objects are then
                    // read with the lowercase keys "fspd" and "mode".
                    if (attributeKey.equalsIgnoreCase("fspd")) {
                        fanSpeedControllerLayout.setVisibility(View.VISIBLE);
                        JSONObject fspd = fanData.getJSONObject("fspd");
                        JSONObject fspdData = fspd.getJSONObject("data");
                        JSONObject fspdDataValues = fspdData.getJSONObject("values");
                        // The speed range comes from the config. The plus and minus buttons keep
                        // the field inside it.
                        final int maxSpeed = fspdDataValues.getInt("max");
                        final int minSpeed = fspdDataValues.getInt("min");
                        modeSpeedEditText.setVisibility(View.VISIBLE);
                        minusButton.setVisibility(View.VISIBLE);
                        plusButton.setVisibility(View.VISIBLE);
                        if(activity.getThing().isBridge()) {
                            // On a bridge the stored speed is shown, or the minimum when none is
                            // stored. For example, with min 1 and no "fan.fspd" the field shows
                            // "1".
                            modeSpeedEditText.setText(String.valueOf(sceneState.optInt(fspdKey, minSpeed)));
                        }
                        else {
                            JSONObject sceneMode = sceneState.optJSONObject("fan");
                            if(sceneMode==null || !sceneMode.has(fspdKey)) {
                                modeSpeedEditText.setText(String.valueOf(minSpeed));
                            }
                            else{
                                try {
                                    modeSpeedEditText.setText(String.valueOf(sceneMode.getInt(fspdKey)));
                                } catch (JSONException je) {
                                    Log.w(TAG, je.toString());
                                    modeSpeedEditText.setText(String.valueOf(minSpeed));
                                }
                            }
                        }
                        // The listeners capture this attribute's max and min, so the limits stay
                        // fixed for the life of the view.
                        plusButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                incrementValue(modeSpeedEditText, maxSpeed, view);
                            }
                        });
                        minusButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                decrementValue(modeSpeedEditText, minSpeed, view);
                            }
                        });
                    }
                    else if (attributeKey.equalsIgnoreCase("mode")) {
                        modeControllerLayout.setVisibility(View.VISIBLE);
                        try {
                            JSONObject modeObj = fanData.getJSONObject("mode");
                            JSONObject modeData = modeObj.getJSONObject("data");
                            // The labels map each mode value to a display name. fanModes keeps the
                            // upper-cased labels in value order and skips any value without a
                            // label. For example, values ["1","2"] with labels
                            // {"1":"Low","2":"High"} give ["LOW","HIGH"].
                            fanModeLabels = modeData.getJSONObject("labels");
                            JSONArray modeValues = modeData.getJSONArray("values");
                            for (int i = 0; i < modeValues.length(); i++) {
                                String modeKeyValue = modeValues.getString(i);
                                if (fanModeLabels.has(modeKeyValue)) {
                                    fanModes.add(fanModeLabels.getString(modeKeyValue).toUpperCase());
                                }
                            }
                            ArrayAdapter<String> fanModesAdapter = new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item, fanModes);
                            modeSpinner.setAdapter(fanModesAdapter);
                            modeControllerLayout.setVisibility(View.VISIBLE);
                            modeSwitch.setVisibility(View.VISIBLE);
                            // The mode switch only shows or hides the spinner. Whether the mode is
                            // saved depends on the switch's checked state.
                            modeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                                toggleSpinnerVisibility(modeSpinner, buttonView, isChecked);
                            });
                            if(activity.getThing().isBridge()) {
                                String modeValue = sceneState.optString(modeKey, "");
                                if (!modeValue.equals("")) {
                                    modeSwitch.setChecked(true);
                                    // The stored mode value is a label key, so it is turned into
                                    // its upper-cased label and then into a spinner position. A
                                    // key with no label throws, and the catch below hides the mode
                                    // panel.
                                    int pos = fanModes.indexOf(fanModeLabels.getString(modeValue).toUpperCase());
                                    if (pos != -1)
                                        modeSpinner.setSelection(pos);
                                } else {
                                    modeSwitch.setChecked(false);
                                    modeSpinner.setVisibility(View.GONE);
                                }
                            }
                            else{
                                JSONObject sceneMode = sceneState.optJSONObject("fan");
                                if(sceneMode != null && sceneMode.has(modeKey)) {
                                    modeSwitch.setChecked(true);
                                    // This is the same label-to-position lookup as the prefixed
                                    // branch, read from the nested "fan" object. If "fan" is
                                    // absent, the mode switch starts off.
                                    int pos = fanModes.indexOf(fanModeLabels.getString(sceneMode.getString(modeKey)).toUpperCase());
                                    if (pos != -1)
                                        modeSpinner.setSelection(pos);
                                }
                                else{
                                    modeSwitch.setChecked(false);
                                    modeSpinner.setVisibility(View.GONE);
                                }
                            }
                        } catch (JSONException | NullPointerException ex) {
                            Log.e(TAG, ex.toString());
                            modeControllerLayout.setVisibility(View.GONE);
                        }
                    }
                }

            }

            //Curtain
            if (this.curtainConfig != null) {
                // The curtain counts as part of the scene only when the stored state has the
                // action key.
                if (this.sceneState.has(actionKey)) {
                    curtainSwitch.setChecked(true);
                    curtainSpinner.setVisibility(View.VISIBLE);
                } else {
                    curtainSwitch.setChecked(false);
                    curtainSpinner.setVisibility(View.GONE);
                }
                final List<String> curtainStates = new ArrayList<>();
                curtainStates.add("Open");
                curtainStates.add("Close");
                ArrayAdapter<String> curtainAdapter = new ArrayAdapter<>(getContext(), R.layout.support_simple_spinner_dropdown_item, curtainStates);
                curtainSpinner.setAdapter(curtainAdapter);
                // A stored action of 1, or no stored action, selects "Open", and any other value
                // selects "Close". The save path maps the choice back to 1 or 2.
                int opt = sceneState.optInt(actionKey, 1);
                if (opt == 1) {
                    curtainSpinner.setSelection(0);
                } else {
                    curtainSpinner.setSelection(1);
                }
                curtainSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            curtainSpinner.setVisibility(View.VISIBLE);
                        } else {
                            curtainSpinner.setVisibility(View.GONE);
                        }
                    }
                });
            }

            //Dimmer
            if (!this.dimmerComponents.isEmpty()) {
                for(DimmerConfig dimmerComponent:this.dimmerComponents){
                    // Keys are the dimmer's name plus ".pow" or ".dim", for example "d1.pow" and
                    // "d1.dim". Both default to 1 when the scene has no value.
                    String powKeyDimmer = dimmerComponent.getName()+".pow";
                    String dimKey = dimmerComponent.getName() + ".dim";
                    int pow = sceneState.optInt(powKeyDimmer, 1);
                    int dim = sceneState.optInt(dimKey, 1);
                    // The maps are seeded here so a save has values even when the user never
                    // touches a widget. The listeners overwrite them later.
                    dimmerPowerMap.put(powKeyDimmer, pow);
                    dimmerDimmerMap.put(dimKey, dim);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    DimerWidget dimerWidget = new DimerWidget(getContext(), dimmerComponent, activity.getThing().getUserConfigJson());
                    dimmerLayout.addView(dimerWidget, layoutParams);
                    // The widget starts enabled only when the scene stores its power key, and it
                    // shows the stored or default power.
                    dimerWidget.setSwitchState(sceneState.has(powKeyDimmer), pow);
                    DimerWidget.DimerChangeListener dimerChangeListener = new DimerWidget.DimerChangeListener() {
                        @Override
                        public void onDimerChanged(int value, DimmerConfig config) {
                            String commandKey = config.getName() + ".dim";
                            dimmerDimmerMap.put(commandKey, value);
                        }
                    };
                    DimerWidget.PowerToggleListener toggleListener = new DimerWidget.PowerToggleListener() {
                        @Override
                        public void onPowerToggled(boolean on, DimmerConfig config) {
                            String commandKey = config.getName() + ".pow";
                            int val = 0;
                            if (on) {
                                val = 1;
                            }
                            dimmerPowerMap.put(commandKey, val);
                            // Keeps the widget's display in step with the value just stored for
                            // saving.
                            dimerWidget.setPowerState(val);
                        }
                    };
                    DimerWidget.SwitchListener widgetDisabledListener = new DimerWidget.SwitchListener() {
                        @Override
                        public void onSwitchChanged(boolean toggle, DimmerConfig config) {
                            // Enabling or disabling the widget reapplies the power value already
                            // held in dimmerPowerMap.
                            setDimmerPower(dimmerPowerMap, dimerWidget, toggle, config);
                        }
                    };
                    dimerWidget.setListeners(dimerChangeListener, toggleListener, widgetDisabledListener);
                    // Keyed by the name the widget reports for its own config. The save loop walks
                    // this map.
                    dimmerWidgetMap.put(dimerWidget.getFeatureConfigDimmer().getName(), dimerWidget);
                }
                // A second pass over the dimmers, run after every widget exists. Only dimmers with
                // a stored dim value are made visible and set to that level.
                for (DimmerConfig dimmerConfig : this.dimmerComponents) {
                    DimerWidget dimerWidget = dimmerWidgetMap.get(dimmerConfig.getName());
                    if (dimerWidget != null) {
                        String dimKey = dimmerConfig.getName() + ".dim";
                        if (sceneState.has(dimKey)) {
                            dimerWidget.setVisibility(View.VISIBLE);
                            dimerWidget.setDimerProgress(sceneState.optInt(dimKey, 1));
                        }
                    }
                }
            }
        }catch(JSONException je){
            // Any JSON error above stops the setup of the remaining components, but the switch
            // grid, tabs and save button below are still wired.
            Log.d(TAG,je.toString());
        }

        //Switchboard Components
        JSONArray switchboardComponents = activity.getThing().getConfig().optJSONArray("components");

        // The adapter gets the whole components array and the same sceneState object used by the
        // panels above.
        final SwitchPowerAdapter switchAdapter = new SwitchPowerAdapter(getContext(),switchboardComponents,sceneState,activity.getThing());
        switchesRecycler.setAdapter(switchAdapter);

        //Initialize default layouts
        switchesLayout.setVisibility(View.VISIBLE);
        //Switchboard Fan Component
        fanLayout.setVisibility(View.GONE);
        //Curtain Component
        curtainLayout.setVisibility(View.GONE);
        //Dimmer Component
        dimmerLayout.setVisibility(View.GONE);

        //Component List Tabs
        componentsRecycler.setAdapter(new RoutineTabAdapter(getContext(), componentTypes,
            new RoutineTabAdapter.TabSelectListener() {
                @Override
                public void onTabSelected(String component) {
                    showConfigLayout(switchesLayout, fanLayout, curtainLayout, dimmerLayout, component);
                }
            }));
        // Every widget, map and key built in this method goes to the save listener, with actionKey
        // passed as the curtain key.
        saveButton.setOnClickListener(new SaveSceneClickListener(this,switchAdapter, fanConfig, fanSwitch, powKey, fanStatus, powerToggle, modeSwitch, modeSpinner, fanModes, fanModeLabels, modeKey, modeSpeedEditText, fspdKey, dimmerWidgetMap, dimmerPowerMap, dimmerDimmerMap, curtainSwitch, curtainSpinner, actionKey, sceneNameEditText));
        return view;
    }

    /**
     * Shows exactly one of the four panels for a known tab name, compared in lower case. An
     * unknown name leaves every panel as it is.
     */
    private static void showConfigLayout(RelativeLayout switchesLayout, LinearLayout fanLayout, RelativeLayout curtainLayout, LinearLayout dimmerLayout, String component) {
        switch (component.toLowerCase()) {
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
            default:
                break;
        }
    }

    private void onBackClicked(View view) {
        // Leaves without saving; nothing collected from the widgets is kept.
        activity.onBackPressed();
    }

    /**
     * The value is parsed from the field's text; empty text is left alone. Non-numeric text throws
     * NumberFormatException.
     * The value only moves up while it is below the maximum, so it never passes it here.
     */
    private static void incrementValue(EditText editText, int maxSpeed, View view) {
        // For example, with max 5 the text "4" becomes "5" and the text "5" stays.
        if(editText.getText()==null || editText.getText().length()==0) return;
        int value = Integer.parseInt(editText.getText().toString());
        if (value < maxSpeed) {
            value++;
            editText.setText(String.valueOf(value));
        }
    }

    /**
     * Mirrors incrementValue. Empty text is ignored and non-numeric text throws
     * NumberFormatException. For example, with min 1 the text "2" becomes "1" and "1" stays.
     */
    private static void decrementValue(EditText editText, int minSpeed, View view) {
        if(editText.getText()==null || editText.getText().length()==0) return;
        int value = Integer.parseInt(editText.getText().toString());
        if (value > minSpeed) {
            value--;
            editText.setText(String.valueOf(value));
        }
    }
    private static void toggleSpinnerVisibility(AppCompatSpinner modeSpinner, CompoundButton buttonView, boolean isChecked) {
        // Hides the spinner with GONE, so it takes no space while the mode is off.
        if(isChecked) modeSpinner.setVisibility(View.VISIBLE);
        else modeSpinner.setVisibility(View.GONE);
    }

    private static void setDimmerPower(Map<String, Integer> dimmerPowerMap, DimerWidget dimerWidget, boolean toggle, DimmerConfig compConfig) {
        String commandKey = compConfig.getName() + ".pow";
        // Uses the stored power value so that enabling a widget keeps its earlier on/off choice.
        // For example, "d1.pow" holding 0 re-enables the widget as off.
        Integer val = dimmerPowerMap.get(commandKey);
        dimerWidget.setSwitchState(toggle, val);
    }
    //Save button clicked
    private void saveSceneConfig(SwitchPowerAdapter switchAdapter, JSONObject fanConfig, SwitchCompat fanSwitch, String powKey, AtomicInteger fanStatus, GalvozaSwitch powerToggle, SwitchCompat modeSwitch, AppCompatSpinner modeSpinner, List<String> fanModes, JSONObject fanModeLabels,String modeKey, EditText modeSpeedEditText, String fspdKey, Map<String, DimerWidget> dimerWidgetMap, Map<String, Integer> dimmerPowerMap, Map<String, Integer> dimmerDimmerMap, SwitchCompat curtainSwitch, AppCompatSpinner curtainSpinner, String actionKey, TextInputEditText sceneNameEditText,View view) {
        // Filled only for non-bridge things, where the fan values are nested under "fan" instead
        // of being written flat.
        JSONObject fanComponentState = null;
        // Switch component states
        JSONObject fanStateToShare = switchAdapter.getPowerStates();
        try {
                // Fan component
                if (fanConfig != null && fanSwitch.isChecked()) {
                    fanComponentState = new JSONObject();
                    // Power is written whether the fan is on or off. Speed and mode are added only
                    // while it is on.
                    fanStateToShare.put(powKey,fanStatus.get());
                    if (powerToggle.isOn()) {
                        //Mode Config
                        if (modeSwitch.isChecked()) {
                            // The chosen label is matched back to its numeric key. For example,
                            // "HIGH" matches label "High" under key "2", so 2 is saved. No match
                            // leaves 0, and a non-numeric key throws NumberFormatException.
                            String mode = fanModes.get(modeSpinner.getSelectedItemPosition());
                            int key_mode = 0;
                            Iterator<String> modeLabels = fanModeLabels.keys();
                            while (modeLabels.hasNext()) {
                                String key = modeLabels.next();
                                if (fanModeLabels.getString(key).equalsIgnoreCase(mode)) {
                                    key_mode = Integer.parseInt(key);
                                    break;
                                }
                            }
                            if(activity.getThing().bridge)
                                fanStateToShare.put(modeKey,key_mode);
                            else
                                fanComponentState.put(modeKey, key_mode);
                        } else {
                            // Drops a mode left over in the flat object when the mode switch is
                            // off.
                            if (fanStateToShare.has(modeKey))
                                fanStateToShare.remove(modeKey);
                        }
                        // An empty speed field saves no speed.
                        if (modeSpeedEditText.getText() != null && modeSpeedEditText.getText().length() > 0) {
                            if(activity.getThing().bridge)
                                fanStateToShare.put(fspdKey,Integer.parseInt(modeSpeedEditText.getText().toString()));
                            else
                                fanComponentState.put(fspdKey, Integer.parseInt(modeSpeedEditText.getText().toString()));
                        }
                    }
                    else{
                        // With the fan off, any flat speed key is removed so the scene does not
                        // carry a speed.
                        if(fanStateToShare.has(fspdKey)) fanStateToShare.remove(fspdKey);
                    }
                    // For a non-bridge thing the nested object is always written when the fan is
                    // enabled. With the power off it is empty.
                    if(!activity.getThing().bridge)
                        fanStateToShare.put("fan", fanComponentState);
                }

                // Dimmer components
                Set<String> keys = dimerWidgetMap.keySet();
                // Only enabled dimmers are saved, and the level is saved only while power is 1.
                // For example, "d1.pow" 0 saves just {"d1.pow":0}.
                for (String key : keys) {
                    DimerWidget mDimmer = dimerWidgetMap.get(key);
                    if (mDimmer != null) {
                        String commandKey = mDimmer.getFeatureConfigDimmer().getName() + ".pow";
                        String commandKeyDim = mDimmer.getFeatureConfigDimmer().getName() + ".dim";
                        if (mDimmer.getDimmerSwitch().isChecked()) {
                            fanStateToShare.put(commandKey, dimmerPowerMap.get(commandKey));
                            if(dimmerPowerMap.get(commandKey)==1)
                                fanStateToShare.put(commandKeyDim, dimmerDimmerMap.get(commandKeyDim));
                        }
                    }
                }

                // Curtain component
                if (curtainSwitch.isChecked()) {
                    // Spinner position 0 ("Open") saves 1, and "Close" saves 2.
                    int selectedArg;
                    if (curtainSpinner.getSelectedItemPosition() == 0)
                        selectedArg = 1;
                    else
                        selectedArg = 2;
                    fanStateToShare.put(actionKey, selectedArg);
                }
                if(sceneNameEditText.getText()!=null){
                    String sceneName = sceneNameEditText.getText().toString().trim();
                    // The name is checked after trimming; it must be 3 to 15 characters. Because
                    // the check comes before any write, a rejected name such as "ab" leaves the
                    // scene unchanged and the button enabled.
                    if(sceneName.length()<3 || sceneName.length()>15){
                        sceneNameEditText.setError("Scene name must be of 3 to 15 letters");
                        return;
                    }
                    // selectedScene must be non-null from here on; a missing scene makes these
                    // calls fail.
                    selectedScene.setLabel(sceneName);
                }
                selectedScene.setState(fanStateToShare);
                saveButton.setText(getString(R.string.dialog_change_room_btn_txt));
                // Disabled until the server replies, so a second tap cannot send a second request.
                saveButton.setEnabled(false);
                // send data to web-api
                JSONObject payload = new JSONObject();
                JSONObject scene_data = new JSONObject();
                try{
                    // The payload carries every scene from the user config, copied entry by entry,
                    // with the edited scene replacing its own key. The server receives {"udid",
                    // "key":"scene", "value":{...}}.
                    if(activity.getThing().getUserConfigJson().has("scene")) {
                        JSONObject scenes = activity.getThing().getUserConfigJson().getJSONObject("scene");
                        Iterator<String> keys_scenes = scenes.keys();
                        while (keys_scenes.hasNext()) {
                            String key = keys_scenes.next();
                            scene_data.put(key, scenes.getJSONObject(key));
                        }
                    }

                    scene_data.put(selectedScene.getName(),selectedScene.toJson());
                    payload.put("udid", activity.getThing().getUdid());
                    payload.put("key", "scene");
                    payload.put("value", scene_data);
                    Log.d(TAG,payload.toString());
                    // Sends asynchronously. The button is re-enabled in onSceneSaved or
                    // onSaveError.
                    submitScene(payload);
                    Log.d(TAG,payload.toString());
                }catch(JSONException je){
                    // A JSON error while building the payload re-enables the button and tells the
                    // user the update failed.
                    saveButton.setText(getString(R.string.timer_btn_save));
                    saveButton.setEnabled(true);
                    activity.showMessage(getString(R.string.fragment_edit_scene_unable_update_msg));
                    Log.d(TAG,je.toString());
                }
        }catch (JSONException je){
            // This error path only re-enables the button; no message is shown.
            saveButton.setText(getString(R.string.timer_btn_save));
            saveButton.setEnabled(true);
            Log.d(TAG,je.toString());
        }
    }

    private void onSceneSaved(String response) {
        // The response body is not read. Success alone triggers the device push, the return to the
        // list and the local update.
        saveButton.setEnabled(true);
        saveButton.setText(getString(R.string.timer_btn_save));
        sendSceneState();
        // The fragment swap is committed before the local config update below, which still uses
        // this fragment's activity and selectedScene.
        replaceFragment(new SwitchScenesFragment());
        try {
            JSONObject userConfigJson = activity.getThing().getUserConfigJson();
            JSONObject sceneObject = new JSONObject();
            Log.d(TAG, userConfigJson.toString());
            if (userConfigJson.has("scene")) {
                Iterator<String> sceneKeys = userConfigJson.getJSONObject("scene").keys();
                while (sceneKeys.hasNext()) {
                    String key = sceneKeys.next();
                    sceneObject.put(key, userConfigJson.getJSONObject("scene").getJSONObject(key));
                }
            }
            // Replaces or adds the edited scene, mirroring the payload that was just sent, so the
            // local copy matches the server.
            sceneObject.put(selectedScene.getName(), selectedScene.toJson());
            userConfigJson.put("scene", sceneObject);
            activity.getThing().setUserConfigJson(userConfigJson.toString());
            // The thing stores the user config as a string, so the updated object is serialised
            // before the thing is saved.
            AppStore.updateThing(activity, activity.getThing());
        }catch(JSONException je){
            activity.showMessage(getString(R.string.fragment_edit_scene_unable_update_msg));
            Log.d(TAG,je.toString());
        }
    }



    private void onSaveError(VolleyError error) {
        Log.e(TAG, error.toString());
        saveButton.setText(getString(R.string.timer_btn_save));
        saveButton.setEnabled(true);
        // Starts from the generic server error text. No connection and timeout use their own
        // texts, and a client error uses the response body as UTF-8.
        String json = getText(R.string.app_server_error).toString();

        if (error instanceof NoConnectionError) {
            json = getText(R.string.app_no_internet).toString();
        } else if (error instanceof TimeoutError) {
            json = getText(R.string.app_timeout_error).toString();
        } else if (error instanceof ClientError) {
            if (error.networkResponse.data!=null) {
                json = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                Log.e(TAG,json.toString());
            }
        }
        try {
            // A JSON body shows its "message" field; any other text is shown as it is. For
            // example, {"message":"Invalid"} shows "Invalid".
            JSONObject obj = new JSONObject(json.toString());
            Log.e(TAG, json.toString());
            activity.showMessage(obj.getString("message"));
        } catch (JSONException je) {
            activity.showMessage(json.toString());
            Log.e(TAG, je.toString());
        }
    }

    public void sendSceneState(){
        // Pushes the selected scene and its state to the device
        JSONObject sceneStateMessage = new JSONObject();
        try {
            // Sends "scene.value" with the scene key and "scene.state" with its state. With no
            // selected scene an empty object is sent.
            if(selectedScene!=null) {
                sceneStateMessage.put("scene.value", selectedScene.getName());
                sceneStateMessage.put("scene.state", selectedScene.getState());
            }
            activity.sendDeviceCommand(sceneStateMessage);
        }catch(JSONException je){
            Log.d(TAG,je.toString());
        }
    }

    public void submitScene(JSONObject payload){
        // Both callbacks run on this fragment, so the button and activity they use must still
        // belong to it.
        IaceApi.updateUserPrefs(activity.getAuthToken(), payload, response -> EditSwitchScenesFragment.this.onSceneSaved(response), error -> EditSwitchScenesFragment.this.onSaveError(error));
    }

    private void replaceFragment(BaseDashboardFragment fragment) {
        // Replaces whatever fragment is in the dashboard container.
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.activity_dashboard_fragment_container, fragment);
        transaction.commit();
        // Tells the activity which fragment is now current, after the transaction is committed.
        activity.setCurrentFragment(fragment);
    }
}
