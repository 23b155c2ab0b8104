/*
 * Lets the user edit one LED scene of a device: its name, flash mode, flash speed, and each step's
 * colour, colour temperature and brightness. onCreate fills an ordered map of scenes from the
 * device's feature config and then overlays scenes stored in the user config. onCreateView looks
 * up the scene named by the "selected_scene" argument, hands that same object to the colour and
 * flash adapters, and wires seek bars and tabs that change it in place. Saving merges the scene
 * into the stored scenes and sends them to the server as the "scene" preference. On success it
 * pushes the scene to the device, persists the updated user config and shows the scenes list.
 * onCreate must run before onCreateView, because onCreateView reads the map that onCreate fills.
 */
package app.led2;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.divyanshu.colorseekbar.ColorSeekBar;
import com.google.android.material.textfield.TextInputEditText;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;

import app.adapter.BaseDashboardFragment;
import app.device.AppStore;
import app.rallelor.api.IaceApi;
import app.led.ColorMath;
import app.model.ColorFeature;
import app.model.ColorTempFeature;
import app.model.ControllerComponent;
import app.model.FeatureConfig;
import app.model.LedScene;
import app.model.SceneState;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LedSceneEditFragment extends BaseDashboardFragment {
    private static final String TAG = LedSceneEditFragment.class.getSimpleName();

    /**
     * Scene key taken from the "selected_scene" argument in onCreate; onCreateView uses it to pick
     * currentScene out of scenes.
     */
    private String selectedSceneKey;
    private ControllerComponent controller;
    /**
     * Reassigned for every feature key in onCreate, so after that loop it holds only the last
     * feature parsed.
     */
    private FeatureConfig featureConfig;
    private ThingDashboardActivity activity;
    /**
     * The scene being edited; both adapters get this same instance, so their edits land here
     * without any copying back.
     */
    private LedScene currentScene;

    /**
     * Keyed by scene key in insertion order; when a user-saved scene replaces a device default
     * with the same key, the entry keeps its original position.
     */
    private LinkedHashMap<String, LedScene> scenes;
    /**
     * Maps scene key to display label; it becomes an empty object when the device has no scenes
     * feature.
     */
    private JSONObject sceneLabels;
    private JSONArray sceneEntries;
    /**
     * Both stay null when the device config lacks the matching feature; onSceneColorSelected then
     * hides the related tab.
     */
    private ColorFeature colorFeature;
    private ColorTempFeature colorTempFeature;

    private Button saveButton;
    /**
     * Panel holding the colour, temperature and brightness controls; it is hidden until a colour
     * step is picked, and LedColorAdapter receives it as well.
     */
    private View colorConfigView;

    private TextView brightnessText, flashSpeedLabel;
    private SeekBar intensitySeekBar, whiteGradientSeekBar, flashSpeedSeekBar;
    private ColorSeekBar colorSeekBar;
    private CardView colorPreviewCard;
    private LinearLayout colorWheelLayout, colorTempLayout;
    private RelativeLayout colorTempSeekLayout, rgbLayout;

    private LedColorAdapter colorAdapter;
    private FlashModeAdapter flashAdapter;

    private ImageView deleteImage;

    /**
     * Besides swapping the dashboard container's content, it tells the activity which fragment is
     * now current, so the activity's record matches what is shown.
     */
    private void replaceFragment(BaseDashboardFragment fragment) {
        FragmentTransaction fragmentManager = activity.getSupportFragmentManager().beginTransaction();
        fragmentManager.replace(R.id.activity_dashboard_fragment_container, fragment);
        fragmentManager.commit();
        activity.setCurrentFragment(fragment);
    }

    /**
     * Sets another button label and disables the button while the request is in flight, which
     * blocks a second tap; onSceneSaved or onSaveError enables it again.
     */
    private void saveSceneToServer(JSONObject body) {
        saveButton.setText(getString(R.string.dialog_change_room_btn_txt));
        saveButton.setEnabled(false);

        IaceApi.updateUserPrefs(
                activity.getAuthToken(),
                body,
                response -> onSceneSaved(response),
                error -> onSaveError(error)
        );
    }

    // True when the device's colour temperature range holds a single value
    private boolean isColorTempFixed() {
        try {
            if (colorTempFeature == null) return false;

            JSONObject colorTempConfig = colorTempFeature.getSettings();
            // The defaults differ, so a config that lacks both keys counts as a range rather than
            // a fixed value. Example: min 4000 and max 4000 returns true, while a missing min and
            // max gives 0 against 1 and returns false.
            int min = colorTempConfig.optInt("min", 0);
            int max = colorTempConfig.optInt("max", 1);

            return max == min;
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
            return false;
        }
    }

    private void onBackClicked(View v) {
        activity.onBackPressed();
    }

    /**
     * Deletes the selected step only while more than three remain, so a delete never leaves fewer
     * than three. Example: with four steps one is removed and three remain; with three steps a
     * toast is shown instead. The panel is hidden because its selected step may no longer exist.
     */
    private void onDeleteClicked(View v) {
        if (colorAdapter.getSelectedColor() != null) {
            if (currentScene.getStates() == null || currentScene.getStates().size() > 3) {
                SceneState selectedState = colorAdapter.getSelectedColor();
                currentScene.getStates().remove(selectedState);

                colorConfigView.setVisibility(View.GONE);
                colorAdapter.setColors(currentScene.getStates());
                colorAdapter.notifyDataSetChanged();
            } else {
                activity.showToast(R.string.edit_scene_fragment_delete_msg, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Shows the colour-temperature tab and loads the selected step into the controls. The
     * temperature slider appears only when the device's range is not fixed.
     */
    private void onTempTabClicked(View v) {
        rgbLayout.setVisibility(View.GONE);

        if (!isColorTempFixed()) {
            colorTempSeekLayout.setVisibility(View.VISIBLE);
        }

        colorTempLayout.setBackground(ResourcesCompat.getDrawable(
                activity.getResources(),
                R.drawable.rounded_selected_black_alpha_button,
                null
        ));

        colorWheelLayout.setBackground(ResourcesCompat.getDrawable(
                activity.getResources(),
                R.drawable.rounded_darkgrey_minradius_button,
                null
        ));

        if (colorAdapter.getSelectedColor() != null) {
            SceneState selectedState = colorAdapter.getSelectedColor();
            intensitySeekBar.setProgress(selectedState.getBrightness());
            colorPreviewCard.setCardBackgroundColor(selectedState.getColorRGB());

            if (selectedState.getColorTemp() != 0) {
                // 3000..6000 K maps onto a reversed 0..100 seek position
                int colorTemp = 100 - (selectedState.getColorTemp() - 3000) * 100 / 3000;
                whiteGradientSeekBar.setProgress(colorTemp);
            } else {
                whiteGradientSeekBar.setProgress(0);
                // A step with no temperature gets 6000 K written into it, which matches the slider
                // position 0 set just above.
                colorAdapter.setPresetColor(6000);
            }

            int colorRGB = selectedState.getColorRGB();

            // Treats 0 and -1 as "no colour" and previews blue. Any other value is rebuilt with
            // Color.rgb, which forces full alpha: 0x00FF8000 would otherwise draw transparent but
            // becomes 0xFFFF8000.
            if (0 != colorRGB && -1 != colorRGB) {
                colorPreviewCard.setCardBackgroundColor(Color.rgb((0x00FF0000 & colorRGB) >> 16, (0x0000FF00 & colorRGB) >> 8, (0x000000FF & colorRGB)));
            } else {
                colorPreviewCard.setCardBackgroundColor(Color.BLUE);
            }
        }
    }

    /**
     * Mirrors onTempTabClicked for the RGB tab and hides the temperature slider. A step without a
     * colour previews blue.
     */
    private void onWheelTabClicked(View v) {
        rgbLayout.setVisibility(View.VISIBLE);

        colorWheelLayout.setBackground(ResourcesCompat.getDrawable(
                activity.getResources(),
                R.drawable.rounded_selected_black_alpha_button,
                null
        ));

        colorTempLayout.setBackground(ResourcesCompat.getDrawable(
                activity.getResources(),
                R.drawable.rounded_darkgrey_minradius_button,
                null
        ));

        colorTempSeekLayout.setVisibility(View.GONE);

        if (colorAdapter.getSelectedColor() != null) {
            SceneState selectedState = colorAdapter.getSelectedColor();
            intensitySeekBar.setProgress(selectedState.getBrightness());
            colorPreviewCard.setCardBackgroundColor(selectedState.getColorRGB());

            if (selectedState.getColorTemp() != 0) {
                int colorTemp = 100 - (selectedState.getColorTemp() - 3000) * 100 / 3000;
                whiteGradientSeekBar.setProgress(colorTemp);
            } else {
                whiteGradientSeekBar.setProgress(0);
            }

            int colorRGB = selectedState.getColorRGB();

            if (0 != colorRGB && -1 != colorRGB) {
                colorPreviewCard.setCardBackgroundColor(Color.rgb((0x00FF0000 & colorRGB) >> 16, (0x0000FF00 & colorRGB) >> 8, (0x000000FF & colorRGB)));
            } else {
                colorPreviewCard.setCardBackgroundColor(Color.BLUE);
                // Blue is also written into the step here: 0xFF0000FF masked to 24 bits formats as
                // "#0000FF".
                String newColor = String.format("#%06X", (0xFFFFFF & Color.BLUE));
                colorAdapter.setColorFromHex(newColor);
            }
        }
    }

    /**
     * Ignores 0 and -65536 (0xFFFF0000). Any other colour updates the preview, and it is written
     * to the selected step only if a step is selected. Example: 0xFF00FF00 becomes "#00FF00".
     */
    private void onColorWheelChanged(int colorRGB) {
        if (colorRGB != 0 && colorRGB != -65536) {
            colorPreviewCard.setCardBackgroundColor(colorRGB);

            if (colorAdapter.getSelectedColor() != null) {
                String newColor = String.format("#%06X", (0xFFFFFF & colorRGB));
                colorAdapter.setColorFromHex(newColor);
            }
        }
    }

    /**
     * Checks run in order and each failure returns early. First, a flash scene with fewer than
     * three steps is rejected. Next, the trimmed name must be 2 to 8 characters. If the input text
     * is null the label is left unchanged.
     */
    private void onSaveClicked(TextInputEditText nameInput, View v) {
        if (currentScene.getStates().size() < 3 && currentScene.getFlash() != 0) {
            activity.showToast(R.string.edit_scene_fragment_set_scenes_msg, Toast.LENGTH_LONG);
            return;
        }

        if (nameInput.getText() != null) {
            String sceneName = nameInput.getText().toString().trim();

            if (sceneName.length() >= 2 && sceneName.length() <= 8) {
                currentScene.setLabel(sceneName);
            } else {
                activity.showToastMessage("Scene name must be of 2 to 8 letters", Toast.LENGTH_LONG);
                return;
            }
        }

        if (currentScene.getFlash() != 0) {
            // Speed is stored only for flash scenes, so a static scene keeps its previous speed
            // value.
            currentScene.setSpeedPercent(flashSpeedSeekBar.getProgress());
        }

        JSONObject requestBody = new JSONObject();
        // The outer map is a new object, so the thing's user config is not changed here;
        // onSceneSaved writes to it only after the server accepts. The inner scene objects are the
        // same instances.
        JSONObject existingScenes = new JSONObject();

        try {
            if (activity.getThing().getUserConfigJson().has("scene")) {
                JSONObject sceneJson = activity.getThing().getUserConfigJson().getJSONObject("scene");
                Iterator<String> keys = sceneJson.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    existingScenes.put(key, sceneJson.getJSONObject(key));
                }
            }

            // Overwrites any stored entry under this scene's value and keeps every other saved
            // scene. The body sent is {"udid": ..., "key": "scene", "value": {...}}.
            existingScenes.put(currentScene.getValue(), currentScene.toJson());

            requestBody.put("udid", activity.getThing().getUdid());
            requestBody.put("key", "scene");
            requestBody.put("value", existingScenes);

            saveSceneToServer(requestBody);
            Log.d(TAG, requestBody.toString());

        } catch (JSONException e) {
            activity.showError(getString(R.string.fragment_edit_scene_unable_update_msg));
            Log.d(TAG, e.toString());
        }
    }

    /**
     * The device gets the new scene and the scenes list appears before the local config is
     * updated. The merge repeats the one in onSaveClicked, so the stored user config ends up
     * matching what the server accepted. AppStore.updateThing then persists it.
     */
    private void onSceneSaved(String response) {
        saveButton.setEnabled(true);
        pushSceneState();

        replaceFragment(new LedScenesFragment());

        try {
            JSONObject deviceJson = activity.getThing().getUserConfigJson();
            JSONObject updatedScenes = new JSONObject();
            Log.d(TAG, deviceJson.toString());

            if (deviceJson.has("scene")) {
                Iterator<String> keys = deviceJson.getJSONObject("scene").keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    updatedScenes.put(key, deviceJson.getJSONObject("scene").getJSONObject(key));
                }
            }

            updatedScenes.put(currentScene.getValue(), currentScene.toJson());
            deviceJson.put("scene", updatedScenes);

            activity.getThing().setUserConfigJson(deviceJson.toString());
            AppStore.updateThing(activity, activity.getThing());

        } catch (JSONException e) {
            activity.showError(getString(R.string.fragment_edit_scene_unable_update_msg));
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Puts back the normal save label and enables the button. It then picks a message: a generic
     * server error, no connection, timeout, or the UTF-8 body of a client error response.
     */
    private void onSaveError(VolleyError error) {
        Log.e(TAG, error.toString());

        saveButton.setText(getString(R.string.timer_btn_save));
        saveButton.setEnabled(true);

        CharSequence errorMessage = getText(R.string.app_server_error);

        if (error instanceof NoConnectionError) {
            errorMessage = getText(R.string.app_no_internet);
        } else if (error instanceof TimeoutError) {
            errorMessage = getText(R.string.app_timeout_error);
        } else if (error instanceof ClientError) {
            byte[] responseData = error.networkResponse.data;

            if (responseData != null) {
                errorMessage = new String(responseData, StandardCharsets.UTF_8);
                Log.e(TAG, errorMessage.toString());
            }
        }

        // If the text parses as JSON, only its "message" field is shown. Example: the body
        // {"message":"Invalid"} shows "Invalid". Plain resource strings fail to parse and are
        // shown as they are. JSON without "message" also throws here, so the whole text is shown.
        try {
            JSONObject errorJson = new JSONObject(errorMessage.toString());
            Log.e(TAG, errorMessage.toString());
            activity.showError(errorJson.getString("message"));
        } catch (JSONException e) {
            activity.showError(errorMessage.toString());
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Called by LedColorAdapter when a step is tapped. With showLed true, each tap toggles the
     * panel; with showLed false, the panel always ends up visible.
     */
    public void onSceneColorSelected(SceneState selectedState, boolean showLed) {
        if (colorConfigView.isShown()) {
            colorConfigView.setVisibility(View.GONE);
        } else {
            colorConfigView.setVisibility(View.VISIBLE);
        }

        if (!showLed) {
            colorConfigView.setVisibility(View.VISIBLE);
        }

        int colorRGB = selectedState.getColorRGB();
        int brightness = selectedState.getBrightness();
        int colorTemp = selectedState.getColorTemp();

        // Colour first decides the wheel tab highlight. A non-zero temperature below then moves
        // the highlight to the temperature tab, so temperature wins when a step has both.
        if (0 != colorRGB && -1 != colorRGB) {
            rgbLayout.setVisibility(View.VISIBLE);
            colorPreviewCard.setCardBackgroundColor(Color.rgb((0x00FF0000 & colorRGB) >> 16, (0x0000FF00 & colorRGB) >> 8, (0x000000FF & colorRGB)));

            colorWheelLayout.setBackground(ResourcesCompat.getDrawable(
                    activity.getResources(),
                    R.drawable.rounded_selected_black_alpha_button,
                    null
            ));

            colorTempLayout.setBackground(ResourcesCompat.getDrawable(
                    activity.getResources(),
                    R.drawable.rounded_darkgrey_minradius_button,
                    null
            ));
        } else {
            colorPreviewCard.setCardBackgroundColor(Color.BLUE);
            rgbLayout.setVisibility(View.GONE);

            colorWheelLayout.setBackground(ResourcesCompat.getDrawable(
                    activity.getResources(),
                    R.drawable.rounded_darkgrey_minradius_button,
                    null
            ));
        }

        if (colorTemp != 0) {
            colorTemp = colorTemp - 3000;
            // Example: 3600 K gives 600, then 100 - 20 = 80.
            colorTemp = 100 - colorTemp * 100 / 3000;
            whiteGradientSeekBar.setProgress(colorTemp);

            colorTempLayout.setBackground(ResourcesCompat.getDrawable(
                    activity.getResources(),
                    R.drawable.rounded_selected_black_alpha_button,
                    null
            ));

            colorWheelLayout.setBackground(ResourcesCompat.getDrawable(
                    activity.getResources(),
                    R.drawable.rounded_darkgrey_minradius_button,
                    null
            ));

            if (!isColorTempFixed()) {
                colorTempSeekLayout.setVisibility(View.VISIBLE);
            } else {
                colorTempSeekLayout.setVisibility(View.GONE);
            }
        } else {
            colorTempSeekLayout.setVisibility(View.GONE);

            colorTempLayout.setBackground(ResourcesCompat.getDrawable(
                    activity.getResources(),
                    R.drawable.rounded_darkgrey_minradius_button,
                    null
            ));
        }

        intensitySeekBar.setProgress(brightness);
        brightnessText.setText(
                activity.getResources().getString(R.string.dialog_led_tv_instensity_value, brightness)
        );

        // Only one branch can run. If both features are missing, only the temperature controls are
        // hidden.
        if (colorTempFeature == null) {
            colorTempSeekLayout.setVisibility(View.GONE);
            colorTempLayout.setVisibility(View.GONE);
        } else if (colorFeature == null) {
            rgbLayout.setVisibility(View.GONE);
            colorWheelLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sends {"scene": {"value", "flash", "speed", "states": [...]}} through activity.sendCommand.
     * Steps whose full JSON is "{}" are left out, and the rest go in compact form. With no current
     * scene, {"scene": {}} is sent.
     */
    public void pushSceneState() {
        JSONObject sceneUpdate = new JSONObject();
        JSONObject sceneData = new JSONObject();

        try {
            if (currentScene != null) {
                sceneData.put("value", currentScene.getValue());
                sceneData.put("flash", currentScene.getFlash());
                sceneData.put("speed", currentScene.getSpeed());

                JSONArray statesArray = new JSONArray();

                for (SceneState state : currentScene.getStates()) {
                    if (!state.toJson().toString().equalsIgnoreCase("{}")) {
                        statesArray.put(state.toCompactJson());
                    }
                }

                sceneData.put("states", statesArray);
            }

            sceneUpdate.put("scene", sceneData);
            activity.sendCommand(sceneUpdate);

        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Called when a flash mode is picked. Mode 0 keeps only the first step and hides the panel,
     * because a static scene uses one colour. Any other mode leaves the steps as they are, except
     * that a single step gets a second placeholder with colorRGB -1. Example: one step becomes
     * two, and onSaveClicked still requires three before a flash scene can be saved.
     */
    public void updateSceneStates(int flashMode) {
        if (flashMode == 0) {
            if (currentScene != null && currentScene.getStates() != null) {
                List<SceneState> singleState = new ArrayList<>();

                if (!currentScene.getStates().isEmpty()) {
                    singleState.add(currentScene.getStates().get(0));
                    currentScene.setStates(singleState);
                    colorAdapter.setColors(singleState);
                    colorAdapter.notifyDataSetChanged();
                    colorConfigView.setVisibility(View.GONE);
                }
            }
        } else {
            int stateCount = currentScene.getStates().size();

            try {
                if (stateCount == 1) {
                    JSONObject defaultColor = new JSONObject();
                    defaultColor.put("colorRGB", -1);

                    SceneState defaultState = new SceneState(defaultColor);
                    currentScene.getStates().add(defaultState);
                }

                colorAdapter.setColors(currentScene.getStates());
                colorAdapter.notifyDataSetChanged();

            } catch (JSONException e) {
                Log.d(TAG, e.toString());
            }
        }
    }

    /**
     * Mode 0 hides the speed controls and resets them to 0. Any other mode shows them loaded with
     * the scene's stored speed percent.
     */
    public void updateFlashSpeedVisibility(int flashMode) {
        if (flashMode == 0) {
            flashSpeedSeekBar.setVisibility(View.GONE);
            flashSpeedLabel.setVisibility(View.GONE);
            flashSpeedSeekBar.setProgress(0);
        } else {
            flashSpeedSeekBar.setVisibility(View.VISIBLE);
            flashSpeedLabel.setVisibility(View.VISIBLE);

            if (currentScene != null) {
                Log.d(TAG, "flash delay ==" + currentScene.getSpeedPercent());
                flashSpeedSeekBar.setProgress(currentScene.getSpeedPercent());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // getArguments must hold the bundle, because it is read before any null check.
        selectedSceneKey = args.getString("selected_scene");

        activity = (ThingDashboardActivity) getActivity();
        if (activity == null) return;

        scenes = new LinkedHashMap<>();

        JSONObject featuresJson = activity.getThing().getConfig();

        if (featuresJson != null) {
            Iterator<String> keys = featuresJson.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                try {
                    // Each feature key is parsed on its own. A JSONException skips the rest of
                    // that feature only; scenes already added from it stay in the map.
                    featureConfig = new FeatureConfig(key, featuresJson.getJSONObject(key));

                    if (featureConfig.getType().equalsIgnoreCase("scenes")) {
                        controller = new ControllerComponent(key, featuresJson.getJSONObject(key));
                        sceneEntries = controller.getOptions();
                        sceneLabels = controller.getLabels();

                        // Each option is a one-key object {sceneKey: sceneData}, and the scene's
                        // label comes from the labels object under the same key.
                        for (int i = 0; i < sceneEntries.length(); i++) {
                            JSONObject sceneEntry = sceneEntries.getJSONObject(i);
                            String sceneKey = sceneEntry.keys().next();

                            LedScene scene = new LedScene(
                                    sceneKey,
                                    sceneLabels.getString(sceneKey),
                                    sceneEntry.getJSONObject(sceneKey)
                            );

                            scenes.put(sceneKey, scene);
                        }
                    } else if (featureConfig.getType().equalsIgnoreCase("colorRGB") ||
                            featureConfig.getType().equalsIgnoreCase("colorHSV")) {
                        colorFeature = new ColorFeature(key, featuresJson.getJSONObject(key));
                    } else if (featureConfig.getType().equalsIgnoreCase("colorTemp")) {
                        colorTempFeature = new ColorTempFeature(key, featuresJson.getJSONObject(key));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }

        // Scenes saved by the user override the device defaults. Without a scenes feature there
        // are no labels, and the saved scenes are dropped.
        if (sceneLabels == null) {
            sceneLabels = new JSONObject();
        }
        try {
            // If the user config has no "scene" object, this throws and no saved scenes are
            // overlaid. A saved key without a label also throws, which ends the loop; scenes added
            // before it remain.
            JSONObject sceneJson = activity.getThing().getUserConfigJson().getJSONObject("scene");
            Iterator<String> keys = sceneJson.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject sceneData = sceneJson.getJSONObject(key);

                LedScene scene = new LedScene(
                        key,
                        sceneLabels.getString(key),
                        sceneData
                );

                scenes.put(key, scene);
            }
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_led_scenes_edit,
                container,
                false
        );

        // Looked up here rather than in onCreate; the adapters and seek bars below all edit this
        // instance.
        currentScene = scenes.get(selectedSceneKey);

        String sceneLabel = "";
        if (currentScene != null) {
            sceneLabel = currentScene.getLabel();
        }

        TextInputEditText nameInput = rootView.findViewById(R.id.fragment_switch_scenes_edit_scene_name_textInputEditText);
        nameInput.setText(sceneLabel);

        ImageView backButton = rootView.findViewById(R.id.dialog_led_scenes_edit_back_imageView);
        backButton.setOnClickListener(this::onBackClicked);

        colorSeekBar = rootView.findViewById(R.id.dialog_device_config_led_color_vertical_color_picker);
        colorPreviewCard = rootView.findViewById(R.id.dialog_device_config_led_color_image);
        whiteGradientSeekBar = rootView.findViewById(R.id.fragment_LED_Scene_dashboardWhiteGradient_Seekbar);
        intensitySeekBar = rootView.findViewById(R.id.fragment_LED_Scene_dashboardIntensity_Seekbar);
        deleteImage = rootView.findViewById(R.id.image_delete);
        colorWheelLayout = rootView.findViewById(R.id.image_color_wheel_linearLayout);
        colorTempLayout = rootView.findViewById(R.id.image_color_temp_linearLayout);
        rgbLayout = rootView.findViewById(R.id.select_rgb_color_relative_layout);
        colorTempSeekLayout = rootView.findViewById(R.id.fragment_LED_Scene_dashboardColorTemp_linearLayout);

        ImageView wheelImage = rootView.findViewById(R.id.image_color_wheel);
        ImageView ellipseImage = rootView.findViewById(R.id.image_ellipse);

        RecyclerView flashRecycler = rootView.findViewById(R.id.dialog_led_scenes_edit_led_flash_mode_recycler_view);
        colorConfigView = rootView.findViewById(R.id.dialog_led_scenes_led_color_config);
        brightnessText = rootView.findViewById(R.id.fragment_LED_dashboard_Brightness_value);
        flashSpeedLabel = rootView.findViewById(R.id.dialog_led_scenes_edit_led_flash_speed_label);
        saveButton = rootView.findViewById(R.id.dialog_led_scenes_edit_save_changes_button);
        flashSpeedSeekBar = rootView.findViewById(R.id.dialog_led_flash_speed_seekbar);

        RecyclerView colorRecycler = rootView.findViewById(R.id.dialog_led_scenes_edit_scene_color_recycler_view);

        deleteImage.setOnClickListener(this::onDeleteClicked);
        ellipseImage.setOnClickListener(this::onTempTabClicked);
        wheelImage.setOnClickListener(this::onWheelTabClicked);
        colorSeekBar.setOnColorChangeListener(this::onColorWheelChanged);

        colorConfigView.setVisibility(View.GONE);

        // Steps are laid out five per row.
        colorRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 5, LinearLayoutManager.VERTICAL, false));
        // The adapter owns selection and writes to the selected step. The callback passes each tap
        // back to onSceneColorSelected.
        colorAdapter = new LedColorAdapter(
                currentScene,
                activity,
                colorConfigView,
                new LedColorAdapter.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(SceneState selectedState, boolean showLed) {
                        onSceneColorSelected(selectedState, showLed);
                    }
                }
        );
        colorRecycler.setAdapter(colorAdapter);

        flashRecycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // The step list is reshaped before the speed controls, so both match the newly chosen
        // mode.
        flashAdapter = new FlashModeAdapter(
                activity,
                currentScene,
                flashMode -> {
                    updateSceneStates(flashMode);
                    updateFlashSpeedVisibility(flashMode);
                }
        );
        flashRecycler.setAdapter(flashAdapter);

        flashSpeedSeekBar.setProgress(currentScene.getSpeedPercent());

        whiteGradientSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Seek position 0..100 back to 6000..3000 K
                int temp = 6000 - 3000 * progress / 100;
                int radialColor = ColorMath.kelvinToRgb(temp);

                // Redrawn on every change, including calls to setProgress, so the ellipse preview
                // always follows the slider.
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColors(new int[]{Color.WHITE, radialColor, Color.WHITE});
                gradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
                gradientDrawable.setCornerRadius(55.0f);
                gradientDrawable.setStroke(1, Color.BLACK);
                gradientDrawable.setGradientRadius(300.0f);
                ellipseImage.setImageDrawable(gradientDrawable);

                // Only drags by the user write to the step, so loading a step into the slider
                // never writes back into it.
                if (fromUser && colorAdapter.getSelectedColor() != null) {
                    colorAdapter.setPresetColor(temp);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        intensitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Brightness never drops below 1; the label shows 1 even when the bar sits at 0.
                if (progress < 1) {
                    progress = 1;
                }

                brightnessText.setText(
                        activity.getResources().getString(R.string.dialog_led_tv_instensity_value, progress)
                );
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The step is updated once, on release, rather than on every move. The same floor of 1
            // applies here.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (colorAdapter.getSelectedColor() != null) {
                    int progress = seekBar.getProgress();

                    if (progress < 1) {
                        progress = 1;
                    }

                    colorAdapter.setBrightness(progress);
                }
            }
        });

        // Captures nameInput, so the save handler reads the name field as it stands at tap time.
        saveButton.setOnClickListener(view -> onSaveClicked(nameInput, view));
        return rootView;
    }

    /**
     * Device state events do not change this screen.
     */
    @Override
    public void onEvent(DeviceState state) {
    }
}
