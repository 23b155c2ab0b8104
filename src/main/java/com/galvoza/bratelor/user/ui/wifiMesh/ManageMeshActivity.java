/*
 * Lists the user's meshes. onCreate requests both the mesh list and the group list from the
 * server; each successful response replaces the matching collection in AppStore, but only the mesh
 * response rebuilds the list, which is always drawn from the store. A progress bar shows until the
 * mesh request settles, and back navigation goes to the user profile instead of the previous
 * screen.
 */
package com.galvoza.bratelor.user.ui.wifiMesh;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.galvoza.db.dbModels.MeshConfig;
import com.galvoza.bratelor.R;

import app.device.AppStore;
import app.device.PermissionActivity;
import app.rallelor.api.IaceApi;
import app.navigation.Navigator;

import logging.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageMeshActivity
  extends PermissionActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_manage_mesh);

    // Lets content draw behind the status bar and makes that bar transparent.
    Window window = getWindow();
    window
      .getDecorView()
      .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    window.setStatusBarColor(Color.TRANSPARENT);


    loadMeshes();
    loadGroups();
    ImageView backButton = findViewById(R.id.activity_manage_mesh_back_btn);
    meshLoadProgress = findViewById(R.id.activity_manage_mesh_pb);
    backButton.setOnClickListener(this::onBackClicked);

    // Mesh list ui setup.
    meshList = findViewById(R.id.activity_manage_mesh_type_recycler);
    errorMsg = findViewById(R.id.error_msg);
    meshList.setLayoutManager(new LinearLayoutManager(this));
  }


  private void onBackClicked(View view) {
    onBackPressed();
  }

  public void loadMeshes() {
    IaceApi.getMeshInfoList(
      getInstance(),
      response -> this.onMeshesLoaded(response),
      error -> this.onMeshesError(error)
    );
  }


  /**
   * refreshMeshList runs even when parsing fails, so the screen then shows whatever meshes were
   * already stored and the progress bar is still hidden.
   */
  private void onMeshesLoaded(String response) {
    try {
      JSONObject json = new JSONObject(response);
      AppStore.replaceMeshes(
        this,
        json.getJSONArray("meshes")
      );
    } catch (JSONException ex) {
      Log.e(logTag, ex.toString());
    }
    refreshMeshList();
  }

  /**
   * On failure only the progress bar is hidden; the list and the empty-state message are left as
   * they were.
   */
  private void onMeshesError(VolleyError ignored) {

    meshLoadProgress.setVisibility(View.INVISIBLE);
  }

  public void loadGroups() {
    IaceApi.getGroups(
      getInstance(),
      response -> this.onGroupsLoaded(response),
      error -> onGroupsError(error)
    );
  }

  /**
   * Groups are only saved to the store; nothing on this screen is redrawn.
   */
  private void onGroupsLoaded(String response) {

    try {
      JSONObject json = new JSONObject(response);
      AppStore.replaceGroups(
        this,
        json.getJSONArray("groups")
      );
    } catch (JSONException ex) {

      Logger.error(ex.toString());
    }
  }

  private static void onGroupsError(VolleyError error) {
    Logger.error(error.toString());
  }

  /**
   * An empty store shows the empty-state message and leaves any existing adapter in place;
   * otherwise a new adapter is built from a fresh store snapshot.
   */
  private void refreshMeshList() {
    List<MeshConfig> meshList = AppStore.getAllMeshes(this);

    if (meshList.isEmpty()) {
      errorMsg.setVisibility(View.VISIBLE);
    }
    else {
      ManageMeshAdapter adapter = new ManageMeshAdapter(this, meshList);
      (this.meshList).setAdapter(adapter);
      errorMsg.setVisibility(View.GONE);
    }

    meshLoadProgress.setVisibility(View.GONE);
  }

  /**
   * Overridden so both the system back action and the on-screen back button open the user profile
   * rather than just closing this activity.
   */
  @Override
  public void onBackPressed() {
    Navigator.openUserProfile(this);
  }

  private static final String logTag = "ManageMeshActivity";

  private TextView errorMsg;
  private RecyclerView meshList;

  private ProgressBar meshLoadProgress;

}
