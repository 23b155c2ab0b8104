/*
 * Shows a device's switch scenes as a two-column card grid, with a header that names the active
 * scene and shows the power state. onCreate builds scene objects from the activity's feature
 * configuration, using the "scene-controller" feature for scene names and the "power" feature's
 * subtype for the master-power flag, then applies labels from the device's user configuration.
 * onCreateView builds the adapter from these settings and sends the state of a tapped scene to the
 * device. onResume and device events re-read the state, switching between a power-off view and the
 * active scene, and keep the adapter's selection in step. The edit control opens an editor for the
 * selected scene.
 */
package app.scene.edit;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.GroupDashboardActivity;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;

import app.device.DeviceBaseActivity;

import java.util.Iterator;
import java.util.LinkedHashMap;

import app.model.FeatureConfig;
import app.model.ControllerComponent;
import app.model.SwitchScene;

import app.adapter.BaseDashboardFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwitchScenesFragment extends BaseDashboardFragment {

    private static final String TAG = SwitchScenesFragment.class.getSimpleName();

    private TextView nameText, editLabel, powerOffText, titleText;
    private ImageView editIcon;
    private SwitchSceneAdapter adapter;
    private ThingDashboardActivity activity;
    /**
     * Scene key to display name, taken from the controller component's settings and rewritten with
     * user labels; it is also the name source for the adapter.
     */
    private JSONObject sceneSettings;
    /**
     * Scene key to scene object, in insertion order; the adapter sorts it numerically.
     */
    private LinkedHashMap<String, SwitchScene> scenes;
    private RelativeLayout feedbackLayout;
    /**
     * True when a "power" feature has subtype "master", which makes onEvent resolve power through
     * getPowerState.
     */
    private boolean masterPower;

    public SwitchScenesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ThingDashboardActivity) getActivity();
        if (activity == null) return;

        scenes = new LinkedHashMap<>();
        //set the feature config and user config
        //from feature config address, controller comp, arrange scene list
        JSONObject features = this.activity.getFeatureConfigJson();
        if (features != null) {
            Log.d(TAG, features.toString());
            Iterator<String> keyItr = features.keys();
            while (keyItr.hasNext()) {
                String feature = keyItr.next();
                try {
                    //get feature config and get atribute type is controller then controller comp for scene names
                    FeatureConfig featureConfig = new FeatureConfig(feature, features.getJSONObject(feature));

                    if (featureConfig.getType().equalsIgnoreCase("scene-controller")) {
                        //now set the controller comp
                        ControllerComponent controllerComponent = new ControllerComponent(feature, features.getJSONObject(feature));
                        JSONArray controllerScenes = controllerComponent.getScenes();
                        this.sceneSettings = controllerComponent.getSettings();

                        //now make the scene objects using scene settings and controller component
                        for (int i = 0; i < controllerScenes.length(); i++) {
                            // Each array element is an object whose first key is the scene key;
                            // its display name must exist in sceneSettings, or getString throws
                            // and the rest of this feature's scenes are skipped.
                            JSONObject sceneRaw = controllerScenes.getJSONObject(i);
                            //get scene key
                            String sceneKey = sceneRaw.keys().next();
                            //using this scene key get the scene name from scene settings
                            SwitchScene scene = new SwitchScene(sceneKey, sceneSettings.getString(sceneKey), sceneRaw.getJSONObject(sceneKey));
                            scenes.put(sceneKey, scene);
                        }
                    }else if(featureConfig.getType().equalsIgnoreCase("power")){
                        // A later "power" feature overwrites the flag from an earlier one.
                        this.masterPower = featureConfig.getSubType().equalsIgnoreCase("master");
                    }
                } catch (JSONException ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        }

        //from user config override the scene labels with the user preferred names
        JSONObject userConfig = new JSONObject();
        if (this.activity instanceof ThingDashboardActivity) {
            Device device = this.activity.getThing();
            // With no device, the fragment backs out and leaves the scenes from features only.
            if (device == null) {
                activity.onBackPressed();
                return;
            }
            userConfig = device.getUserConfigJson();
        }
        // Without a scene-controller feature there are no scene settings to override.
        if (sceneSettings == null) return;
        try {
            // Throws when the user config has no "scene" object; the catch then leaves the
            // feature-derived scenes as they are.
            JSONObject light = userConfig.getJSONObject("scene");
            Iterator<String> keys = light.keys();
            Log.d(TAG, "user config =" + light.toString());
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject scene = light.getJSONObject(key);
                // This relies on sceneSettings having been set by a scene-controller feature,
                // which is checked before this loop.
                SwitchScene sceneObj = new SwitchScene(key, sceneSettings.getString(key), scene);
                scenes.put(key, sceneObj);
                // Writes the label back into sceneSettings so the adapter, which reads names from
                // it, shows the user label.
                sceneSettings.put(key, sceneObj.getLabel());
            }

        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_switch_scenes, container, false);
        nameText = view.findViewById(R.id.fragment_switch_scenes_name_tv);
        editIcon = view.findViewById(R.id.fragment_switch_scenes_edit_iv);
        editLabel = view.findViewById(R.id.fragment_switch_scenes_edit_label);
        titleText = view.findViewById(R.id.fragment_switch_scenes_title);
        powerOffText = view.findViewById(R.id.fragment_switch_scene_powerOff_textView);
        feedbackLayout = view.findViewById(R.id.fragment_switch_scene_dashboard_feedbackLayout);

        //add the recycler view
        RecyclerView selector = view.findViewById(R.id.fragment_switch_scene_recycler);
        // Two cards per row.
        selector.setLayoutManager(new GridLayoutManager(activity, 2));

        // The adapter must exist before onEvent runs, because onEvent dereferences it. onEvent is
        // reached from onResume, after the view is created.
        adapter = new SwitchSceneAdapter(activity, this.sceneSettings, scenes, activity.getCurrentStateJson(), new SwitchSceneAdapter.OnSceneSelectedListener() {
            @Override
            public void onSceneSelected(SwitchScene scene) {
                // Bridges take flat dotted keys, for example {"scene.value": name, "scene.state":
                // state}; other devices take a nested object, {"scene": {"value": name, "state":
                // state}}. A JSON failure is logged and the partly built state is still sent.
                JSONObject newState = new JSONObject();
                JSONObject sceneVal = new JSONObject();
                try {
                    if(SwitchScenesFragment.this.activity.getThing().isBridge()) {
                        newState.put("scene.value",scene.getName());
                        newState.put("scene.state",scene.getState());
                    } else {
                        sceneVal.put("value", scene.getName());
                        sceneVal.put("state", scene.getState());
                        newState.put("scene",sceneVal);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, e.toString());
                }
                SwitchScenesFragment.this.activity.sendState(newState);
            }
        });
        selector.setAdapter(adapter);
        updateEditVisibility(!activity.isReadOnly());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setOfflineState(boolean offline, String message) {
        super.setOfflineState(offline, message);
        if (activity == null) return;
        // The offline flag is passed straight through as the enable flag. onResume calls this with
        // isDeviceConnected(), so while the device is connected the edit controls depend on the
        // power state.
        if (activity.isReadOnly()) updateEditVisibility(false);
        else
            updateEditVisibility(offline);
    }

    @Override
    public void onResume() {
        // The state is applied before super.onResume, and onEvent needs the adapter created in
        // onCreateView.
        setOfflineState(activity.isDeviceConnected(), activity.getStatusMessage());
        onEvent(activity.getDevice());
        super.onResume();
    }

    /**
     * Shows the edit controls only when enable is true and "pow" in the state is non-zero; a
     * missing "pow" counts as 0 and hides them. The click listener is attached only when they are
     * shown.
     */
    private void updateEditVisibility(boolean enable) {
        if (activity.getStateJson().optInt("pow", 0) == 0 || !enable) {
            editIcon.setVisibility(View.GONE);
            editLabel.setVisibility(View.GONE);
        } else {
            editLabel.setVisibility(View.VISIBLE);
            editIcon.setVisibility(View.VISIBLE);
            editIcon.setOnClickListener(this::onEditClicked);
        }
    }

    /**
     * Add the given dashboard fragment to the view using the correct replacing transaction.
     *
     * @param fragment fragment to be added
     */
    private void showFragment(BaseDashboardFragment fragment) {
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        Bundle selecteditem = new Bundle();
        selecteditem.putString("selected_scene", adapter.getSelectedScene());
        fragment.setArguments(selecteditem);
        fragmentTransaction.replace(R.id.activity_dashboard_fragment_container, fragment, TAG);
        fragmentTransaction.commit();
        // save the shown fragment in the dashboard activity
        activity.setActiveFragment(fragment);
    }

    private void onEditClicked(View view) {
        // "0" stands for no scene or power off, so editing needs a real scene key.
        if (adapter.getSelectedScene() == null || adapter.getSelectedScene().equalsIgnoreCase("0") || adapter.getSelectedScene().isEmpty()) {
            return;
        } else {
            showFragment(new EditSwitchScenesFragment());
        }
    }

    @Override
    public void onEvent(DeviceState deviceState) {
        if (activity == null || deviceState == null) return;

        JSONObject state;
        try {
            //get the on demand state in settings json
            state = deviceState.getState();
            // A null state makes toString throw NullPointerException, which is caught and ends
            // handling.
            Log.d(TAG, "settings json" + state.toString());
        } catch (NullPointerException ex) {
            Log.w(TAG, ex.toString());
            return;
        }

        Context context = getContext();
        Resources r = null;
        if (context != null) {
            r = context.getResources();
        } else {
            Log.w(TAG, "Context lost");
        }
        if (r == null) return;

        // A missing "pow" counts as on here, unlike in updateEditVisibility.
        int powerState = state.optInt("pow", 1);

        if(this.masterPower){
            //if the resolved power state is 0 then show power off
            if(getPowerState(state) == 0){
                this.feedbackLayout.setBackgroundColor(getResources().getColor(R.color.feedbackViewOff));
                titleText.setTextColor(getResources().getColor(R.color.white));
                nameText.setVisibility(View.GONE);
                updateEditVisibility(false);
                this.powerOffText.setVisibility(View.VISIBLE);
                // Selecting "0" leaves no card matching the selected key, so no card is
                // highlighted after the refresh.
                this.adapter.setSelectedScene("0");
                this.adapter.notifyDataSetChanged();
                return;
            }
        }else {
            //if power is 0, then show power off
            if (powerState == 0) {
                this.feedbackLayout.setBackgroundColor(getResources().getColor(R.color.feedbackViewOff));
                titleText.setTextColor(getResources().getColor(R.color.white));
                nameText.setVisibility(View.GONE);
                updateEditVisibility(false);
                this.powerOffText.setVisibility(View.VISIBLE);
                this.adapter.setSelectedScene("0");
                this.adapter.notifyDataSetChanged();
                return;
            }
        }

        this.powerOffText.setVisibility(View.GONE);
        this.feedbackLayout.setBackgroundColor(getResources().getColor(R.color.white));
        this.nameText.setVisibility(View.VISIBLE);
        titleText.setTextColor(getResources().getColor(R.color.colorAccent));

        String returnedScene;
        try {
            //get the current scene value from the on demand state
            if(this.activity.getThing().isBridge()){
                // The same two layouts as in onSceneSelected: a flat "scene.value" key for
                // bridges, a nested "scene" object otherwise; a missing value reads as "0".
                returnedScene = state.optString("scene.value", "0");
            }  else {
                returnedScene = state.getJSONObject("scene").optString("value", "0");
            }
        } catch (JSONException | NullPointerException ex) {
            Log.w(TAG, ex.toString());
            return;
        }

        if (returnedScene.equalsIgnoreCase("0")) {
            nameText.setText(R.string.fragment_led_scene_no_scene_txt);
            updateEditVisibility(false);
        } else {
            SwitchScene scene = scenes.get(returnedScene);
            // A key with no known scene stops here without changing the adapter's selection.
            if (scene == null) return;
            nameText.setText(capitalizeName(scene.getLabel()));
            activity.getResources().getIdentifier("ic_led_scene_" + returnedScene, "drawable", activity.getApplicationContext().getPackageName());
            // Editing is allowed only for writable devices that report themselves connected.
            updateEditVisibility(!activity.isReadOnly() && deviceState.isConnected());
        }

        // The grid highlight follows the device-reported scene, including "0" when no scene is
        // active.
        this.adapter.setSelectedScene(returnedScene);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Same transformation as in the adapter: "MOVIE_NIGHT" becomes "Movie night", and an empty
     * label throws.
     */
    private String capitalizeName(String data) {
        String newData = data.replaceAll("_", " ");
        newData = newData.substring(0, 1).toUpperCase() + newData.substring(1).toLowerCase();
        return newData;
    }

    /**
     * Resolves the power value for master-power devices: -1 when the activity is missing or
     * finishing, the raw "pow" (default 0) inside a group dashboard, and otherwise the device's
     * own getPowerValue on the state.
     */
    private int getPowerState(JSONObject state){
        Activity deviceActivity =  (DeviceBaseActivity) getActivity();
        if (deviceActivity == null || deviceActivity.isFinishing()) return -1;
        if(deviceActivity instanceof GroupDashboardActivity){
            return state.optInt("pow",0);
        } else {
            return ((ThingDashboardActivity) deviceActivity).getThing().getPowerValue(state);
        }
    }
}
