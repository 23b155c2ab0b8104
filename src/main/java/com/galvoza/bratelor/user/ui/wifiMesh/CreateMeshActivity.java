/*
 * Lets the user name a new mesh, pick member devices from those that qualify, and submit it to the
 * server, then shows a countdown before moving on to mesh management. A click validates the name
 * and the selection, createMesh sends the request with the create button disabled, and the success
 * callback stores the mesh, writes its id onto each chosen device and starts CountdownHandler.
 * That handler ticks once a second and listens for events under the mesh id until it stops.
 */
package com.galvoza.bratelor.user.ui.wifiMesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.MeshConfig;
import com.galvoza.bratelor.R;
import com.joanzapata.iconify.widget.IconButton;

import app.device.AppStore;
import app.device.SessionActivity;
import app.rallelor.api.IaceApi;
import app.navigation.Navigator;

import logging.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateMeshActivity
  extends SessionActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_create_mesh);
    meshNameEdit = findViewById(R.id.mesh_name_edittext);
    progressCard = findViewById(R.id.activity_mesh_dash_progress_cv);
    createMeshLayout = findViewById(R.id.activity_create_mesh_RL);
    meshNameLayout = findViewById(R.id.mesh_name_edittext_textIL);
    createButton = findViewById(R.id.create_mesh_btn);
    RecyclerView devicesList = findViewById(R.id.activity_create_mesh_type_recycler);
    devicesList.setLayoutManager(new LinearLayoutManager(this));
    // Candidates are computed once here; the adapter keeps the user's choice, which
    // onCreateClicked later reads through getSelectedDeviceIds.
    deviceSelectionAdapter = new MeshDeviceAdapter(this, loadEligibleDevices());
    devicesList.setAdapter(deviceSelectionAdapter);

    ImageView backButton = findViewById(R.id.activity_create_mesh_back_btn);
    backButton.setOnClickListener(this::onBackClicked);
    createButton.setOnClickListener(this::onCreateClicked);
    countdownText = findViewById(R.id.activity_create_mesh_countdown_txt);
  }

  /**
   * Returns devices that can join a new mesh: each must report config version "2"
   * (case-insensitive), have a non-empty internet SSID, have no mesh id yet, support mesh and be
   * connected right now. An empty store is logged as an error and yields an empty list.
   */
  private List<Device> loadEligibleDevices() {
    List<Device> eligibleDevices = new ArrayList<>();
    List<Device> allDevices = AppStore.getAllThings(this);

    if (allDevices.size() == 0) {
      Logger.error("This should not happen since at least one device is already present");
      return eligibleDevices;
    }

    // The nested ifs act as one short-circuit AND, so the connection status lookup only runs for
    // devices that already passed the cheaper checks.
    for (Device device : allDevices) if (device
      .getConfigVersion()
      .equalsIgnoreCase("2")) if (device.getInternetSsid() != null && !device
      .getInternetSsid()
      .equals("")) if (device.getMeshId() == null || device
      .getMeshId()
      .isEmpty()) if (device.isMeshSupported())
      if (AppStore
        .getThingStatus(this, device.getUdid())
        .isConnected()) eligibleDevices.add(device);

    return eligibleDevices;
  }

  private void onBackClicked(View view) {
    finish();
  }

  /**
   * The button stays disabled while the request is in flight so a second click can't send a
   * duplicate; each callback turns it back on.
   */
  public void createMesh(final String name, final Set<String> devices) {

    // Disable create button for user.
    createButton.setEnabled(false);

    IaceApi.createMesh(
      getInstance(),
      name,
      new JSONArray(devices),
      response -> this.onMeshCreated(devices, response),
      error -> this.onMeshCreateError(error)
    );
  }

  /**
   * Runs on a successful response. The button is re-enabled before parsing so it is usable even if
   * parsing fails; on a JSONException nothing is stored and the form stays visible.
   */
  private void onMeshCreated(
    Set<String> devices,
    String response
  ) {

    try {

      // Re-enable create button for user.
      createButton.setEnabled(true);

      JSONObject json = new JSONObject(response);
      MeshConfig mesh = new MeshConfig(json);

      // Save created mesh as attribute.
      AppStore.addMesh(this, mesh);

      // Assign created mesh_id to devices.
      for (String device : devices) {
        // Each selected id is looked up again in the store and saved with the new mesh id, so
        // loadEligibleDevices will no longer offer it.
        Device thing = AppStore.getThingById(this, device);
        thing.setMeshId(mesh.getMeshId());
        AppStore.updateThing(this, thing);
      }

      // Hide create stuff, show the countdown
      progressCard.setVisibility(View.VISIBLE);
      createMeshLayout.setVisibility(View.GONE);

      // Spin up a countdown to redirect user to Manage Meshes activity
      countdownHandler = new CountdownHandler(this, mesh.getMeshId());
      countdownHandler.start();
    } catch (JSONException ex) {
      // Re-enable create button for user.
      createButton.setEnabled(true);

      Logger.exception(ex);
    }
  }

  private void onMeshCreateError(VolleyError error) {
    Logger.exception(error);
    // Always Re-enable create button for user.
    createButton.setEnabled(true);
  }

  /**
   * Checks run in order: null text, then the trimmed length (for example "  ab  " trims to 2 and
   * is rejected), then between 1 and 32 selected devices; createMesh is reached only when all
   * pass.
   */
  private void onCreateClicked(View view) {
    if (meshNameEdit.getText() == null) {
      meshNameLayout.setError(getString(R.string.mesh_name_required_err_txt));
      return;
    }

    String meshName = meshNameEdit
      .getText()
      .toString()
      .trim();
    // Mesh name must be 3 to 15 characters long.
    if (meshName.isEmpty() || meshName.length() < 3 || meshName.length() > 15) {
      meshNameEdit.requestFocus();
      meshNameLayout.setError(getString(R.string.dialog_change_name_minimum_chars_for_name_txt));
    }
    else {
      if (deviceSelectionAdapter
        .getSelectedDeviceIds()
        .size() == 0) {
        showErrorDialog(
          getString(R.string.app_error_dialog_title),
          getString(R.string.create_mesh_no_device_selected_err_txt)
        );
        return;
      }
      if (deviceSelectionAdapter
        .getSelectedDeviceIds()
        .size() > 32) {
        showErrorDialog(
          getString(R.string.app_error_dialog_title),
          getString(R.string.create_mesh_max_devices_err_txt)
        );
        return;
      }
      createMesh(
        meshName,
        deviceSelectionAdapter.getSelectedDeviceIds()
      );
    }
  }

  /**
   * Counts down a fixed wait by sending delayed empty messages to itself. It holds the activity
   * weakly so queued messages don't keep a closed screen alive, and it stops itself once the
   * activity is gone.
   */
  private static class CountdownHandler
    extends Handler {

    private static final int MESH_CREATE_WAIT_SECONDS = 45;

    private final WeakReference<CreateMeshActivity> activityRef;
    private final String meshId;
    private int elapsedSeconds;

    CountdownHandler(
      CreateMeshActivity activity,
      String meshId
    ) {
      this.activityRef = new WeakReference<>(activity);
      this.meshId = meshId;
      this.elapsedSeconds = 0; // Start counting time from this point
    }

    private void updateCountdown(
      CreateMeshActivity activity
    ) {
      // Shows the seconds remaining: after the 10th tick the text shows 45 - 10 = 35.
      activity.countdownText.setText(
        activity.getString(
          R.string.creating_mesh_countdown_txt,
          MESH_CREATE_WAIT_SECONDS - this.elapsedSeconds
        )
      );
    }

    /**
     * Resets the count and drops pending ticks first, so calling start again restarts the
     * countdown rather than running two at once. Nothing is scheduled or registered if the
     * activity is gone or finishing.
     */
    public void start() {
      // Make sure everything is clean for a new countdown
      this.elapsedSeconds = 0;
      this.removeCallbacksAndMessages(null);

      CreateMeshActivity activity = this.activityRef.get();
      if (activity == null || activity.isFinishing()) {
        // nothing to do.
        return;
      }

      // Schedule countdown
      this.sendEmptyMessageDelayed(0, 1_000L);

      // Subscribe to events of interest
      IACEApp.getInstance().getConnectionManager().registerMessageListener(this.meshId, CountdownHandler::logResponse);
    }

    /**
     * Cancels pending ticks and removes the listener for this mesh id; called when the activity
     * has been collected or the countdown completes.
     */
    public void stop() {
      this.removeCallbacksAndMessages(null);
      this.elapsedSeconds = 0;

      // Unsubscribe
      IACEApp.getInstance().getConnectionManager().unregisterMessageListener(this.meshId);
    }

    /**
     * Listener for events under the mesh id; it only logs the JSON payload at debug level and does
     * not affect the countdown.
     */
    private static void logResponse(
      String errMsg,
      JSONObject ignored
    ) {
      // Log the received event
      Logger.debug(ignored.toString());
    }

    @Override
    public void handleMessage(Message msg) {
      CreateMeshActivity activity = this.activityRef.get();
      if (activity == null) {
        this.stop();
        return;
      }

      // Each tick adds one second. Ticks 1 to 44 update the text and schedule the next one; the
      // 45th, about 45 seconds after start, shows the success toast, stops and opens mesh
      // management.
      this.elapsedSeconds++;
      if (this.elapsedSeconds < MESH_CREATE_WAIT_SECONDS) {
        activity.runOnUiThread(() -> this.updateCountdown(activity));
        this.sendEmptyMessageDelayed(0, 1_000L);
      }
      else {
        activity.showToast(R.string.mesh_created_message_txt, Toast.LENGTH_LONG);
        this.stop();
        Navigator.openManageMesh(activity);
      }
    }

  }

  /**
   * Assigned in onCreate and read later by the request callbacks and the countdown handler.
   */
  private RelativeLayout progressCard;
  private RelativeLayout createMeshLayout;

  private TextView countdownText;

  private TextInputLayout meshNameLayout;
  private EditText meshNameEdit;

  private IconButton createButton;

  private MeshDeviceAdapter deviceSelectionAdapter;

  private CountdownHandler countdownHandler;

}
