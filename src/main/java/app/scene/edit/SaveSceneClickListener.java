/*
 * Keeps the scene editor's views, keys and shared state, and on a click passes all of them, plus
 * the clicked view, to the static EditSwitchScenesFragment.saveSceneConfigFrom. It reads no values
 * itself. The fields hold the same objects the editor built, so the save sees the widgets, the
 * fanStatus counter and the maps as they are at click time, not as they were when the listener was
 * made.
 */
package app.scene.edit;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;

import com.galvoza.bratelor.things.ui.features.toggleswitch.GalvozaSwitch;
import com.google.android.material.textfield.TextInputEditText;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.dashboard.DimerWidget;
import app.dashboard.SwitchPowerAdapter;

/**
 * The scene editor's save button: hands the editor's views and keys to
 * EditSwitchScenesFragment.saveSceneConfigFrom, with the clicked view last.
 */
final class SaveSceneClickListener implements View.OnClickListener {
    /**
     * The fields follow the parameter order of saveSceneConfigFrom. Several share a type: three
     * SwitchCompat, two AppCompatSpinner, four String keys and two Map<String, Integer>. A swapped
     * pair of these still compiles and saves the wrong setting.
     */
    private final EditSwitchScenesFragment fragment;
    private final SwitchPowerAdapter adapter;
    private final JSONObject fanConfig;
    private final SwitchCompat fanSwitch;
    private final String powerKey;
    /**
     * Shared with the code that built this listener, so changes it makes after construction reach
     * the save.
     */
    private final AtomicInteger fanStatus;
    private final GalvozaSwitch powerToggle;
    private final SwitchCompat modeSwitch;
    private final AppCompatSpinner modeSpinner;
    private final List<String> modes;
    private final JSONObject fanModeLabels;
    private final String modeKey;
    private final EditText modeSpeedEditText;
    private final String fspdKey;
    /**
     * Held by reference like the other maps, so entries added or changed after construction are
     * part of the save.
     */
    private final Map<String, DimerWidget> dimmerWidgetMap;
    private final Map<String, Integer> dimmerPowerMap;
    private final Map<String, Integer> dimmerDimmerMap;
    private final SwitchCompat curtainSwitch;
    private final AppCompatSpinner curtainSpinner;
    private final String curtainKey;
    private final TextInputEditText sceneNameEditText;

    /**
     * Takes its arguments in the same order that onClick forwards them.
     */
    SaveSceneClickListener(EditSwitchScenesFragment fragment, SwitchPowerAdapter adapter, JSONObject fanConfig,
                           SwitchCompat fanSwitch, String powerKey, AtomicInteger fanStatus, GalvozaSwitch powerToggle,
                           SwitchCompat modeSwitch, AppCompatSpinner modeSpinner, List<String> modes,
                           JSONObject fanModeLabels, String modeKey, EditText modeSpeedEditText, String fspdKey,
                           Map<String, DimerWidget> dimmerWidgetMap, Map<String, Integer> dimmerPowerMap,
                           Map<String, Integer> dimmerDimmerMap, SwitchCompat curtainSwitch,
                           AppCompatSpinner curtainSpinner, String curtainKey, TextInputEditText sceneNameEditText) {
        this.fragment = fragment;
        this.adapter = adapter;
        this.fanConfig = fanConfig;
        this.fanSwitch = fanSwitch;
        this.powerKey = powerKey;
        this.fanStatus = fanStatus;
        this.powerToggle = powerToggle;
        this.modeSwitch = modeSwitch;
        this.modeSpinner = modeSpinner;
        this.modes = modes;
        this.fanModeLabels = fanModeLabels;
        this.modeKey = modeKey;
        this.modeSpeedEditText = modeSpeedEditText;
        this.fspdKey = fspdKey;
        this.dimmerWidgetMap = dimmerWidgetMap;
        this.dimmerPowerMap = dimmerPowerMap;
        this.dimmerDimmerMap = dimmerDimmerMap;
        this.curtainSwitch = curtainSwitch;
        this.curtainSpinner = curtainSpinner;
        this.curtainKey = curtainKey;
        this.sceneNameEditText = sceneNameEditText;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is added as the last argument, after the values captured at
        // construction.
        EditSwitchScenesFragment.saveSceneConfigFrom(fragment, adapter, fanConfig, fanSwitch, powerKey, fanStatus,
                powerToggle, modeSwitch, modeSpinner, modes, fanModeLabels, modeKey, modeSpeedEditText, fspdKey,
                dimmerWidgetMap, dimmerPowerMap, dimmerDimmerMap, curtainSwitch, curtainSpinner, curtainKey,
                sceneNameEditText, v);
    }
}
