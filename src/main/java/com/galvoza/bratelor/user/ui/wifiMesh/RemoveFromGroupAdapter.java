/*
 * Lists devices as rows with a name, a room label, an icon and a visible remove button, and
 * reports the udid of a device whose button is tapped to an OnRemoveListener. The room for each
 * device is looked up in AppStore by udid each time a row is bound. When the adapter is detached
 * from its RecyclerView, it also dismisses a stored dialog if one is showing.
 */
package com.galvoza.bratelor.user.ui.wifiMesh;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.device.AppStore;

import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.Room;
import com.galvoza.bratelor.R;

import java.util.List;

public class RemoveFromGroupAdapter extends RecyclerView.Adapter<RemoveFromGroupAdapter.RemoveDeviceViewHolder> {

    private List<Device> devices;
    private final MeshDashboardActivity activity;
    public OnRemoveListener listener;
    private Dialog dialog;


    RemoveFromGroupAdapter(MeshDashboardActivity activity, List<Device> devices,OnRemoveListener listener) {
        this.activity = activity;
        this.devices = devices;
        this.listener=listener;
    }

    private void notifyRemoveClicked(Device device, View view) {
        listener.onRemoveRequested(device.getUdid());
    }

    public interface OnRemoveListener{
        void onRemoveRequested(String id);
    }

    /**
     * Replaces only the list reference, and RecyclerView does not watch the list, so rows already
     * on screen stay as they are until the adapter is told its data changed.
     */
    public void setDevices(List<Device> devices){
        this.devices=devices;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // A null dialog, or one that is not showing, is left alone.
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onBindViewHolder(RemoveDeviceViewHolder holder, int position) {
        Device device = devices.get(position);
        holder.deviceName.setText(device.getName());
        // Keeps this holder out of RecyclerView's recycling pool, so it is never reused for
        // another device.
        holder.setIsRecyclable(false);
        // Finds the room that holds this device by its udid; when no room is found, the room label
        // is not set here.
        Room thingInfo = AppStore.getRoomForThing(activity, device.getUdid());
        if (null != thingInfo) {
            // For example, a room whose display name is Kitchen shows as "In Kitchen".
            holder.roomName.setText("In " + thingInfo.getDisplayName());
        }
        // Same icon lookup by name as elsewhere: a result of 0 means no drawable has that name,
        // and the generic board icon is used instead.
        int imageId = activity.getResources().getIdentifier(device.getIcon(), "drawable", activity.getApplicationContext().getPackageName());
        if (imageId != 0) {
            holder.deviceImage.setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), imageId));
        } else {
            holder.deviceImage.setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_developer_board_black_48dp));
        }
        holder.removeButton.setVisibility(View.VISIBLE);
        // Each binding gets its own lambda that holds this row's device, so a tap reports that
        // device's udid.
        holder.removeButton.setOnClickListener(view -> notifyRemoveClicked(device, view));
    }

    @Override
    public RemoveFromGroupAdapter.RemoveDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_remove_device_from_group, parent, false);
        return new RemoveFromGroupAdapter.RemoveDeviceViewHolder(view);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the item id, so ids follow positions rather than devices.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a holder made for one position is never offered
        // to another.
        return position;
    }

    static class RemoveDeviceViewHolder extends RecyclerView.ViewHolder {
        TextView deviceName, roomName;
        ImageView deviceImage;
        RelativeLayout container;
        ImageView removeButton;
        RemoveDeviceViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.activtityDeviceGroupingAdapterCv);
            deviceName = itemView.findViewById(R.id.view_remove_device_from_group_deviceName);
            removeButton = itemView.findViewById(R.id.view_remove_device_from_group_remove_Iv);
            roomName = itemView.findViewById(R.id.view_remove_device_from_group_roomName);
            deviceImage = itemView.findViewById(R.id.view_remove_device_from_group_deviceImage);
        }

    }

}
