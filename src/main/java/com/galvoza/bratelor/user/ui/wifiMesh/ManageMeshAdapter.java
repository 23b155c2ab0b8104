/*
 * Feeds a RecyclerView with one row per MeshConfig in the list it is given. Each row shows the
 * mesh name and how many devices AppStore returns for that mesh id. Tapping a row asks Navigator
 * to open the dashboard for that mesh id.
 */
package com.galvoza.bratelor.user.ui.wifiMesh;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.device.AppStore;
import app.navigation.Navigator;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.MeshConfig;
import com.galvoza.bratelor.R;

import java.util.List;

/**
 * Adapter for displaying meshes in the viewholder_manage_mesh layout of the
 * ManageMeshActivity
 *
 */
public class ManageMeshAdapter extends RecyclerView.Adapter<ManageMeshAdapter.ManageMeshViewHolder> {

    /**
     * Host activity, used as the context for string lookups, AppStore queries and navigation.
     */
    private final ManageMeshActivity activity;
    /**
     * Kept as given, so changes to it show only after the owner notifies the adapter.
     */
    private final List<MeshConfig> meshes;

    ManageMeshAdapter(ManageMeshActivity activity, List<MeshConfig> meshes) {
        this.activity = activity;
        this.meshes = meshes;
    }

    /**
     * Opens the mesh dashboard for the tapped row's mesh id, starting from the host activity.
     */
    private void onMeshClicked(MeshConfig firstMesh, View view) {
        Navigator.openMeshDashboard(firstMesh.getMeshId(), this.activity);
    }

    @Override
    public int getItemCount() {
        return this.meshes.size();
    }

    @Override
    public void onBindViewHolder(ManageMeshViewHolder holder, int position) {
        MeshConfig firstMesh = meshes.get(position);
        // Queried again on every bind, so the count reflects the store at bind time; only the size
        // of the result is used, as the format argument below.
        List<Device> devices = AppStore.getThingsByType(activity, firstMesh.getMeshId());

        holder.titleText.setText(firstMesh.getName());
        holder.devicesCountText.setText(activity.getString(R.string.fragment_user_rooms_devices, devices.size()));
        // The listener captures this row's mesh, so rebinding a recycled holder replaces it with
        // the new row's mesh.
        holder.itemView.setOnClickListener(v -> this.onMeshClicked(firstMesh, v));
    }

    @Override
    public ManageMeshViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewholder_manage_mesh, parent, false);
        return new ManageMeshViewHolder(itemView);
    }

    /*
        ManageMeshViewHolder contains references to the views in viewholder_manage_mesh.xml
        that show the name of a mesh and the number of its devices.
     */
    static class ManageMeshViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        TextView devicesCountText;

        ManageMeshViewHolder(View itemView) {
            super(itemView);
            this.titleText = itemView.findViewById(R.id.viewholder_manage_mesh_title);
            this.devicesCountText = itemView.findViewById(R.id.viewholder_manage_mesh_devices_count);
        }

    }
}
