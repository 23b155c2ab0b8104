/*
 * Edits one scene's name and the routine it runs. onCreate reads the scene number from the
 * fragment arguments and builds a SceneStore. onCreateView fills the name field from that store
 * and lists the automations from AppStore in a RoutineAdapter. Picking a row records its id in
 * selectedRoutine and hides the routine error. Save checks the name and the selection, disables
 * the button and calls updateScene. The result re-enables the button and then either goes back or
 * shows a toast.
 */
package app.scenes;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.Device2;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;
import com.joanzapata.iconify.widget.IconButton;

import java.util.List;

import app.device.AppStore;

import app.adapter.BaseDashboardFragment;

import devices.scene.SceneStore;

public class SceneEditFragment extends BaseDashboardFragment {

    private ThingDashboardActivity activity;
    private int sceneId;
    /**
     * Starts as the routine id the store holds for this scene and changes on each row tap. A null
     * or empty value blocks saving.
     */
    private String selectedRoutine;
    private SceneStore sceneStore;

    private void onBackClicked(View v) {
        activity.onBackPressed();
    }

    private void onRoutineSelected(TextView errorView, final String routineId) {
        errorView.setVisibility(View.GONE);
        this.selectedRoutine = routineId;
    }

    /**
     * The checks run in order, and the first one that fails shows its error and returns. The name
     * is not trimmed, so its raw length counts. For example, "TV" (2) fails, "Movie night" (11)
     * passes, and 16 characters fails.
     */
    private void onSaveClicked(TextInputEditText sceneNameView, TextView routineError, IconButton saveButton, View v) {
        final Editable sceneNameEditable = sceneNameView.getText();
        if(null == sceneNameEditable) {
            sceneNameView.setError("Please enter a name for the scene");
            return;
        }

        final String sceneName = sceneNameEditable.toString();
        if(sceneName.isEmpty()) {
            sceneNameView.setError("Please enter a name for the scene");
            return;
        }

        if(sceneName.length() < 3 || sceneName.length() > 15) {
            sceneNameView.setError("Scene name can be 3 to 15 characters long");
            return;
        }

        // Clears an earlier name error once the name passes, before the routine check runs.
        sceneNameView.setError(null);
        if(null == this.selectedRoutine || this.selectedRoutine.isEmpty()) {
            routineError.setVisibility(View.VISIBLE);
            return;
        }

        // The button is disabled so a second save can't start before onSaveResult re-enables it.
        saveButton.setText("Saving");
        saveButton.setEnabled(false);

        sceneStore.updateScene(sceneId, sceneName, selectedRoutine,
                (result) -> onSaveResult(saveButton, result));
    }

    private void setupViews(View view) {
        // The stored routine is read before the adapter is built, so the scene's current routine
        // is highlighted and counts as selected without a tap.
        this.selectedRoutine = sceneStore.getSceneIds().get(this.sceneId);

        ImageView backButton = view.findViewById(R.id.fragment_sc_edit_back_imageView);
        backButton.setOnClickListener(this::onBackClicked);

        TextInputEditText sceneNameView = view.findViewById(R.id.fragment_sc_edit_scene_name_textInputEditText);
        sceneNameView.setText(sceneStore.getSceneNames().get(this.sceneId));

        RecyclerView routineViews = view.findViewById(R.id.fragment_sc_edit_routine_rv);
        TextView noRoutines = view.findViewById(R.id.fragment_sc_edit_no_routines_err_tv);
        noRoutines.setVisibility(View.GONE);
        TextView routineError = view.findViewById(R.id.fragment_sc_edit_routine_err_tv);
        routineError.setVisibility(View.GONE);

        List<Device2> routinePojos = AppStore.getAllAutomations(this.activity);

        // With no automations, the list is swapped for the no-routines message and the method
        // returns at this point.
        if(routinePojos.size() == 0) {
            routineViews.setVisibility(View.GONE);
            noRoutines.setVisibility(View.VISIBLE);
            return;
        }

        routineViews.setVisibility(View.VISIBLE);
        routineViews.setLayoutManager(new LinearLayoutManager(activity));
        // Row taps update selectedRoutine and hide the routine error through onRoutineSelected.
        RoutineAdapter routineAdapter = new RoutineAdapter(activity,
                routinePojos,
                this.selectedRoutine,
                (routineId) -> onRoutineSelected(routineError, routineId));

        IconButton saveButton = view.findViewById(R.id.fragment_sc_edit_save_changes_button);
        saveButton.setOnClickListener((v) -> onSaveClicked(sceneNameView, routineError, saveButton, v));

        routineViews.setAdapter(routineAdapter);
    }

    private void onSaveResult(IconButton saveButton, boolean result) {
        saveButton.setText("Save");
        saveButton.setEnabled(true);
        // On success the screen closes by going back. On failure it stays open with the entered
        // values so the user can retry.
        if(result) {
            activity.onBackPressed();
        }
        else {
            activity.showToast("Unable to save scene", Toast.LENGTH_LONG);
        }
    }

    /**
     * Device events don't change this screen.
     */
    @Override
    public void onEvent(DeviceState msg) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (ThingDashboardActivity)getActivity();
        if(null == activity) {
            throw new IllegalStateException("Context is null");
        }

        final Bundle bundle = getArguments();
        if(null == bundle) {
            throw new IllegalArgumentException("Missing bundle");
        }

        // The default of 0 is treated as invalid, so the arguments must carry a non-zero "scene"
        // int.
        this.sceneId = bundle.getInt("scene", 0);
        if(this.sceneId == 0) {
            throw new IllegalArgumentException("Invalid Scene value");
        }

        this.sceneStore = new SceneStore(
                IACEApp.getInstance(),
                this.activity.getThingManager().getUdid(),
                this.activity.getThingId()
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =
                inflater.inflate(R.layout.fragment_sc_edit_scene, container, false);

        // Views are wired after onCreate has set sceneId and sceneStore, which setupViews reads.
        setupViews(view);

        return view;
    }
}
