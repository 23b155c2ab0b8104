/*
 * Shows a list of devices as rows with a name and an icon in a RecyclerView, and reports the udid
 * of a tapped row to an OnDeviceSelectedListener. The adapter keeps the list it is given and reads
 * it on every bind, and it uses the activity's resources to look up each icon by name.
 */
package com.galvoza.bratelor.user.ui.wifiMesh;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.Device;
import com.galvoza.bratelor.R;

import java.util.List;

public class AddDeviceAdapter extends RecyclerView.Adapter<AddDeviceAdapter.AddDeviceViewHolder> {


    /**
     * Row order follows this list, and each position indexes straight into it.
     */
    private List<Device> devices;
    private MeshDashboardActivity activity;
    private OnDeviceSelectedListener listener;

    AddDeviceAdapter(List<Device> devices, MeshDashboardActivity activity,OnDeviceSelectedListener listener) {
        this.devices = devices;
        this.activity = activity;
        this.listener=listener;
    }

    /**
     * Passes on only the device udid; the clicked view goes no further.
     */
    private void notifyDeviceSelected(Device device, View view) {
        listener.onDeviceSelected(device.getUdid());
    }


    public interface OnDeviceSelectedListener {
        void onDeviceSelected(String id);
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public void onBindViewHolder(AddDeviceViewHolder holder, int position) {
        Device device = devices.get(position);
        holder.deviceName.setText(device.getName());
        // getIdentifier finds a drawable by the name stored in the device's icon field and returns
        // 0 when no drawable has that name, so an unknown icon name falls back to the generic
        // board icon below.
        int imageId = activity.getResources().getIdentifier(device.getIcon(), "drawable", activity.getApplicationContext().getPackageName());
        if (imageId != 0) {
            holder.deviceImage.setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), imageId));
        } else {
            holder.deviceImage.setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_developer_board_black_48dp));
        }

        // The click listener is set again on every bind, so a reused row reports the device it
        // shows now, not one it showed before.
        holder.itemView.setOnClickListener(v -> {
            notifyDeviceSelected(device,v);
        });
    }

    @Override
    public AddDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the list itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_routines_add_a_device, parent, false);
        return new AddDeviceViewHolder(view);
    }

    static class AddDeviceViewHolder extends RecyclerView.ViewHolder {
        ImageView deviceImage;
        TextView deviceName;

        AddDeviceViewHolder(View itemView) {
            super(itemView);
            deviceImage = itemView.findViewById(R.id.view_routines_add_a_device_deviceImage);
            deviceName = itemView.findViewById(R.id.view_routines_add_a_device_deviceName);
        }
    }
}
