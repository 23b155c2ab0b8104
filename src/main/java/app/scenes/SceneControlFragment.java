/*
 * Shows the scenes of the dashboard's current thing in a two-column grid, with a label naming the
 * scene that is running. onCreate builds a SceneStore from the hosting ThingDashboardActivity,
 * onCreateView wires the label and adapter to that store, and onResume feeds the activity's
 * current device state into onEvent. onEvent reads the running scene number from the device's
 * settings JSON, updates the label, and allows editing only while the device is connected. Running
 * a scene shows the label at once and replaces it with a toast when the store reports the result.
 * Editing swaps in a SceneEditFragment.
 */
package app.scenes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;

import app.adapter.BaseDashboardFragment;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

import devices.scene.SceneStore;

public class SceneControlFragment extends BaseDashboardFragment {

    private ThingDashboardActivity activity;
    private SceneStore sceneStore;
    private SceneControlAdapter sceneAdapter;

    private TextView runningSceneNameView;

    /**
     * Underscores become spaces, the first character is upper-cased and the rest lower-cased. For
     * example, "MOVIE_NIGHT" becomes "MOVIE NIGHT" and then "Movie night". The name needs at least
     * one character for substring(0,1).
     */
    private String formatSceneName(final String sceneName) {
        String formatted = sceneName.replaceAll("_", " ");
        return formatted.substring(0,1).toUpperCase() + formatted.substring(1).toLowerCase();
    }

    @Override
    public void onResume() {
        super.onResume();
        setOfflineState(!activity.isOffline(), activity.getDeviceUdid());
        // Pushes the activity's current device through onEvent, so the label and edit icons match
        // it whenever the fragment resumes.
        onEvent(activity.getDevice());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onEvent(final DeviceState deviceState) {
        // activity stays null when onCreate found no host activity, and then nothing can be
        // updated.
        if (null == activity) {
            return;
        }

        if (null == deviceState) {
            return;
        }

        // If the settings can't be read, the code falls back to an empty object.
        // getJSONObject("scene") then throws, sceneId stays "0", and the label is hidden.
        JSONObject status;
        try {
            status = deviceState.getSettingsJson();
        } catch (final JSONException | NullPointerException e) {
            status = new JSONObject();
        }

        String sceneId = "0";
        try {
            final JSONObject scene = status.getJSONObject("scene");
            // A "scene" object without a "value" also gives "0", meaning no running scene.
            sceneId = scene.optString("value", "0");
        } catch (final JSONException e) {
            Logger.logError(e);
        }

        // "0" means that no scene is running
        if(sceneId.equalsIgnoreCase("0")) {
            runningSceneNameView.setText("");
            runningSceneNameView.setVisibility(View.INVISIBLE);
        }
        else {
            // A non-numeric id, or one missing from the local store, hides the label instead of
            // naming a scene.
            String sceneName = null;
            try {
                // For example, "2" parses to 2 and is looked up as key 2 in the store's names.
                // "abc" throws and leaves sceneName null.
                sceneName = sceneStore.getSceneNames().get(Integer.parseInt(sceneId));
            } catch (final NumberFormatException e) {
                Logger.logError(e);
            }
            if (null == sceneName) {
                runningSceneNameView.setText("");
                runningSceneNameView.setVisibility(View.INVISIBLE);
            } else {
                runningSceneNameView.setVisibility(View.VISIBLE);
                runningSceneNameView.setText(String.format("Running %s", formatSceneName(sceneName)));
            }
        }

        // The enabled flag is set before the redraw, so the rebind reads the new connection state
        // when it shows or hides the edit icons.
        sceneStore.setEnabled(deviceState.isConnected());
        sceneAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a ThingDashboardActivity for this cast to succeed. With no activity,
        // sceneStore is not created.
        activity = (ThingDashboardActivity)getActivity();
        if(null == activity) {
            return;
        }

        sceneStore = new SceneStore(IACEApp.getInstance(),
                activity.getThingManager().getUdid(),
                activity.getThingId()
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =
                inflater.inflate(R.layout.fragment_scene_control, container, false);

        runningSceneNameView = view.findViewById(R.id.fragment_scene_control_running_scene_name_tv);

        RecyclerView sceneListView = view.findViewById(R.id.fragment_scene_control_scenes_rv);
        // Two spans lay the scene cards out in two columns.
        sceneListView.setLayoutManager(new GridLayoutManager(activity, 2));

        sceneAdapter = new SceneControlAdapter(sceneStore, new SceneControlAdapter.SceneActionListener() {
            @Override
            public void onRunScene(int sceneValue) {
                String sceneName = sceneStore.getSceneNames().get(sceneValue);

                // The label is shown right away, before the store reports whether the run worked.
                runningSceneNameView.setVisibility(View.VISIBLE);
                runningSceneNameView.setText(String.format("Running %s", formatSceneName(sceneName)));

                // The callback receives a boolean result that decides which toast is shown.
                sceneStore.activateScene(sceneValue, (result) -> {
                    showRunResult(sceneValue, result);
                });
            }

            @Override
            public void onEditScene(int sceneValue) {
                Bundle args = new Bundle();
                args.putInt("scene", sceneValue);

                SceneEditFragment sceneEditFragment = new SceneEditFragment();
                sceneEditFragment.setArguments(args);
                // The edit screen replaces this fragment in the dashboard container, and the
                // activity is then given the new fragment.
                FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.activity_dashboard_fragment_container, sceneEditFragment);
                fragmentTransaction.commit();
                activity.showSceneEditFragment(sceneEditFragment);
            }

            private void showRunResult(int sceneValue, boolean result) {
                // The label is hidden on both success and failure. The toast uses the store's name
                // as stored, without formatSceneName.
                runningSceneNameView.setVisibility(View.GONE);
                String sceneName = sceneStore.getSceneNames().get(sceneValue);
                if(result)
                    activity.showToast(sceneName + " ran successfully", Toast.LENGTH_SHORT);
                else
                    activity.showToast("Failed to run " + sceneName, Toast.LENGTH_SHORT);
            }
        });

        sceneListView.setAdapter(sceneAdapter);
        return view;
    }
}
