/*
 * Builds an ordered map of scene number to LedScene, plus a scene number to label object, in
 * onCreate. Schema scenes come from the feature whose type is "scenes", and saved scenes from the
 * thing's user config "scene" object. Both are handed to the LedSceneAdapter created in
 * onCreateView. A tapped tile becomes a {"scene":{...}} command sent through the host activity.
 * onResume and onEvent read the device's state JSON: "pow" 0 shows the power-off view, otherwise
 * "scene.value" chooses the label, the drawable and the adapter's selection. The edit button opens
 * LedSceneEditFragment with the selected scene, and only while power is on, the screen is writable
 * and the device is connected.
 */
package app.led2;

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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseDashboardFragment;
import app.model.ControllerComponent;
import app.model.FeatureConfig;
import app.model.LedScene;
import app.model.SceneState;

import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dashboard screen for the scene feature: builds the scene list from the device schema and the user's saved scenes,
 * sends the chosen scene as a command and mirrors the reported scene back.
 */
public class LedScenesFragment extends BaseDashboardFragment {
    private static final String TAG = LedScenesFragment.class.getSimpleName();
    private ImageView sceneImage;
    private TextView sceneName, editLabel, powerOffText, titleText;
    private ImageView editImage;
    private RelativeLayout feedbackLayout;
    private ThingDashboardActivity activity;
    private LedSceneAdapter adapter;
    /**
     * Maps each scene number to its LedScene; the same map is handed to the adapter, and onEvent
     * looks up the reported scene in it.
     */
    private LinkedHashMap<String , LedScene> scenes;
    /**
     * Maps each scene number to its label. It stays null when the schema has no scenes feature and
     * the user config has no "scene" object, and it is passed to the adapter as it is.
     */
    private JSONObject scenesJson;


    public LedScenesFragment() {
        // Required empty public constructor
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a host activity onCreate returns at once, so scenes and scenesJson are never
        // built.
        activity = (ThingDashboardActivity) getActivity();

        if (activity == null) {
            return;
        }

        // Insertion order decides the order of tiles in the grid, so schema scenes come first and
        // saved scenes after.
        scenes = new LinkedHashMap<>(); //Linked to maintain order in which data was inserted.
        DeviceState device;

        //First get config data
        JSONObject schema = activity.getSchema();

        //Get Scenes and its json from main schema
        if(schema!=null) {
            // Every top-level schema key is checked. If more than one feature has type "scenes", a
            // later one replaces scenesJson and overwrites scenes with the same number.
            Iterator<String> keys = schema.keys();
            //loop to scan main device schema (Adding scenes)
            while (keys.hasNext()) {
                String key = keys.next();
                // The try sits inside the loop, so a JSONException skips only the current key.
                // Scenes already added from that feature are kept.
                try {
                    //Only the feature of type "scenes" lists the scenes
                    if (new FeatureConfig(key, schema.getJSONObject(key)).getType() .equalsIgnoreCase("scenes")) {
                        ControllerComponent controllerComponent = new ControllerComponent(key, schema.getJSONObject(key));
                        //Json Array for Scenes
                        JSONArray scenesNumberArray = controllerComponent.getOptions();
                        //Json object for Scenes (Name and value)
                        scenesJson = controllerComponent.getLabels();
                        //loop to scan scenesnumberarray(Adding scenes)
                        for (int i = 0; i < scenesNumberArray.length(); i++) {
                            //Json object for each scene number(eg: 1,2,3,4,5....)
                            JSONObject children = scenesNumberArray.getJSONObject(i);
                            //Scene number
                            String string = children.keys().next();
                            // Only the first key of each option is read, as in {"3":{...}}, which
                            // gives number "3" and label scenesJson["3"]. If that label is
                            // missing, getString throws and the feature's remaining options are
                            // dropped.
                            LedScene ledScene = new LedScene(string, scenesJson.getString(string),children.getJSONObject(string));
                            scenes.put(string, ledScene);
                        }

                    }
                } catch (JSONException ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        }

        device = activity.getDevice();
        if (device ==null){
            // Without a device the screen is left before saved scenes are read.
            activity.onBackPressed();
            return;
        }

        // Scenes the user saved (the editor's user config) override schema scenes with the same
        // number; if "scene" is absent the whole step is skipped.
        try {

            //get scenes from thing user config
            JSONObject scenesObj = activity.getThing().getUserConfigJson().getJSONObject("scene");

            //Add into list
            Iterator<String> keys = scenesObj.keys();
            // Gives saved scenes a label object when the schema supplied none.
            if (scenesJson == null) {
                scenesJson = new JSONObject();
            }
            while(keys.hasNext()) {
                String key = keys.next();
                JSONObject scene = scenesObj.getJSONObject(key);
                // scenesJson starts empty when the schema had no scenes feature, so this line then
                // throws and the remaining saved scenes are dropped.
                LedScene ledScene = new LedScene(key, scenesJson.getString(key),scene);
                // Putting an existing number into the LinkedHashMap replaces its value but keeps
                // its original position, so an overridden schema scene keeps its place in the
                // grid.
                scenes.put(key, ledScene);
                // Keeps the label object in step with the scenes map that the adapter receives.
                scenesJson.put(key,ledScene.getLabel());
            }

        } catch (JSONException ex) {
            Log.e(TAG, ex.toString());
        }


    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_led_scenes, container, false);

        sceneImage = view.findViewById(R.id.fragment_led_scene_imageView);
        sceneName = view.findViewById(R.id.fragment_led_scenes_name_tv);
        editImage = view.findViewById(R.id.fragment_led_scenes_edit_iv);
        editLabel = view.findViewById(R.id.fragment_led_scenes_edit_label);
        titleText = view.findViewById(R.id.fragment_led_scenes_title);
        powerOffText = view.findViewById(R.id.fragment_LED_scene_powerOff_textView);
        feedbackLayout = view.findViewById(R.id.fragment_led_scene_dashboard_feedbackLayout);
        RecyclerView recyclerView = view.findViewById(R.id.fragment_led_scene_recycler);
        // Scenes are laid out four tiles per row.
        recyclerView.setLayoutManager(new GridLayoutManager( activity,4));
        recyclerView.setAdapter(adapter = new LedSceneAdapter(activity, scenesJson, scenes,activity.getSceneSettings(), new LedSceneAdapter.OnSceneSelectedListener() {
            @Override
            public void onSceneSelected(LedScene ledScene) {

                JSONObject payload = new JSONObject();
                JSONObject sceneData = new JSONObject();

                try {
                    // A null scene still sends a command, with an empty scene object:
                    // {"scene":{}}.
                    if (ledScene != null) {
                        sceneData.put("value",ledScene.getValue());
                        sceneData.put("flash",ledScene.getFlash());
                        sceneData.put("speed",ledScene.getSpeed());

                        //JSONArray
                        JSONArray states = new JSONArray();
                        for(SceneState sceneState : ledScene.getStates()){

                            // Empty states are skipped. The length check runs before put, so a
                            // ninth state is still added when length is 8, and at most nine are
                            // sent.
                            if(!sceneState.toJson().toString().equalsIgnoreCase("{}") && states.length()<=8){
                                states.put(sceneState.toJson());
                            }

                        }
                        sceneData.put("states",states);
                    }

                    // The payload has the form
                    // {"scene":{"value":..,"flash":..,"speed":..,"states":[...]}}.
                    payload.put("scene",sceneData);
                    activity.sendCommand(payload);

                }catch (JSONException  ex){
                    // If a put fails, the error is logged and no command is sent.
                    Log.w(TAG,ex.toString());
                }

            }
        }));


        // Enable edit button visibility.
        updateEditVisibility(!activity.isReadOnly());

        return view;


    }
    /**
     * Power is read from the activity's state JSON, not from the caller, so even with isEnable
     * true the button stays hidden while "pow" is 0 or missing. The click listener is attached
     * only when the button is shown.
     */
    private void updateEditVisibility(boolean isEnable) {
        // The edit button is only shown while the light is powered on
        if(activity.getStateJson().optInt("pow", 0) == 0){
            editImage.setVisibility(View.GONE);
            editLabel.setVisibility(View.GONE);
        } else if (isEnable){
            editLabel.setVisibility(View.VISIBLE);
            editImage.setVisibility(View.VISIBLE);
            editImage.setOnClickListener(this::onEditClicked);
        } else {
            editImage.setVisibility(View.GONE);
            editLabel.setVisibility(View.GONE);
        }
    }

    private void onEditClicked(View view) {

        // "0" stands for no scene or power off, so editing needs a selected value that is
        // non-null, non-empty and not "0".
        if(adapter.getSelectedValue()!=null && !adapter.getSelectedValue().equalsIgnoreCase("0")) {
            if (!adapter.getSelectedValue().isEmpty()) {
                openFragment(new LedSceneEditFragment());

            }
        }
    }

    private void openFragment(BaseDashboardFragment newFragment) {
        // Show the given fragment in the dashboard container, passing the selected scene
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        Bundle args = new Bundle();

         // The edit screen receives the selected scene number under the key "selected_scene".
         args.putString("selected_scene",adapter.getSelectedValue());

        newFragment.setArguments(args);

        transaction.replace(R.id.activity_dashboard_fragment_container, newFragment, TAG);

        transaction.commit();
        // The activity is told which fragment now fills the dashboard container.
        activity.setCurrentFragment(newFragment);
    }

    @Override
    public void onResume() {
        // Before super.onResume, the offline state is reapplied and the activity's current device
        // is replayed through onEvent, so the view reflects any state that changed while paused.
        this.setOfflineState(activity.isConnected(), activity.getOfflineReason());
        this.onEvent(activity.getDevice());

        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setOfflineState(boolean isConnected, String reason) {
        super.setOfflineState(isConnected, reason);
        if (activity == null) {
            return;
        }

        // A read-only screen hides editing whatever the connection state.
        if (activity.isReadOnly()) {
            updateEditVisibility(false);
        } else {
            updateEditVisibility(isConnected);
        }

    }

    @Override
    public void onEvent(DeviceState deviceState) {
        if (activity == null) {
            return;
        }

        if (deviceState == null) {
            return;
        }

        JSONObject deviceState1;
        Resources resources;
        String scene;

        // A state that cannot be turned into JSON ends the update and leaves the view unchanged.
        try {
            deviceState1 = deviceState.toJson();
        } catch (NullPointerException ex) {
            Log.w(TAG, ex.toString());
            return;
        }

        Context context = getContext();
        if (context != null) {
            resources = context.getResources();
        } else {
            resources = null;
            Log.w(TAG, "Context lost");
        }

        // Returns while the fragment has no context, before the getResources() calls below.
        if (resources == null) {
            return;
        }

        // Power off, or a missing "pow", hides the scene and shows the power-off text. The adapter
        // selection is set to "0", the same value used for no scene.
        if(deviceState1.optInt("pow", 0) == 0){
            feedbackLayout.setBackgroundColor(getResources().getColor(R.color.feedbackViewOff));

            titleText.setTextColor(getResources().getColor(R.color.white));
            sceneName.setVisibility(View.GONE);
            sceneImage.setVisibility(View.GONE);
            updateEditVisibility(false);
            powerOffText.setVisibility(View.VISIBLE);
            adapter.setSelectedValue("0");
            adapter.notifyDataSetChanged();
            return;
        }else {
            powerOffText.setVisibility(View.GONE);
            feedbackLayout.setBackgroundColor(getResources().getColor(R.color.white));
            sceneName.setVisibility(View.VISIBLE);
            sceneImage.setVisibility(View.VISIBLE);
            titleText.setTextColor(getResources().getColor(R.color.colorAccent));
        }

        try {
            // A missing "scene" object ends the update and keeps the current display, while a
            // missing "value" counts as "0".
            scene = deviceState1.getJSONObject("scene").optString("value","0");

        } catch (JSONException | NullPointerException ex) {
            Log.w(TAG, ex.toString());
            return;
        }

        // "0" shows the no-scene image and text and hides editing.
        if(scene.equalsIgnoreCase("0")){
            sceneImage.setImageDrawable(ContextCompat.getDrawable(activity,R.drawable.ic_no_scene));
            sceneName.setText(R.string.fragment_led_scene_no_scene_txt);
            updateEditVisibility(false);

        }else {


            //Get current scene
            LedScene ledScene = scenes.get(scene);

            // A reported scene not in the map leaves the label, image and adapter selection as
            // they were.
            if(ledScene==null) return;

            sceneName.setText(ledScene.getLabel());

            int id;
            // The drawable is found by name, so scene "5" looks up ic_led_scene_5. getIdentifier
            // returns 0 when no such drawable exists, and the no-scene image is used instead.
            id = activity.getResources().getIdentifier("ic_led_scene_"+scene, "drawable", activity.getApplicationContext().getPackageName());
           if(id!=0){
               sceneImage.setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), id));
           }else{
               sceneImage.setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_no_scene));
           }


            // Editing is offered only on a writable screen with a connected device, and
            // updateEditVisibility also requires power on.
            updateEditVisibility(!activity.isReadOnly() && deviceState.isConnected() );
        }

        // The reported scene, including "0", becomes the adapter's selection, which onEditClicked
        // later reads.
        adapter.setSelectedValue(scene);
        adapter.notifyDataSetChanged();


    }
}
