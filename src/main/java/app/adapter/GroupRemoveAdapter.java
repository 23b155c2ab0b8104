/*
 * Shows a group's devices with name, room, icon and an optional remove icon. A remove tap asks the
 * listener for the group's udid array. If the array has a single entry, it reports the last-device
 * case. Otherwise it drops entries that match the device and passes the edited array back together
 * with the removed udid.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.Room;
import com.galvoza.bratelor.R;

import app.device.AppStore;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import logging.Logger;

public class GroupRemoveAdapter extends RecyclerView.Adapter<GroupRemoveAdapter.RemoveViewHolder> {

    /**
     * setDevices swaps this list without notifying, so the caller must refresh the view.
     */
    private List<Device> devices;
    private final Context context;
    private final GroupActions listener;

    /**
     * Set once at construction; when true, no remove icon is shown and no remove click is wired.
     */
    private boolean hideRemove;

    public GroupRemoveAdapter(Context context, List<Device> devices, boolean hideRemoveIcon,
                              GroupActions nameActionListener) {
        this.context = context;
        this.devices = devices;

        this.hideRemove = hideRemoveIcon;
        this.listener = nameActionListener;
    }

    @NonNull
    @Override
    public RemoveViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_remove_device_from_group, parent, false);
        return new RemoveViewHolder(v);
    }

    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    @Override
    public void onBindViewHolder(@NonNull RemoveViewHolder holder, int position) {
        Device device = devices.get(position);

        holder.nameText.setText(device.getDisplayName());

        // Looked up on each bind through AppStore by the device's udid.
        final Room room = AppStore.getRoomForThing(context, device.getUdid());
        // A device with no room shows no room text, so a recycled holder keeps none.
        if (room != null) {
            holder.roomText.setText("In " + room.getDisplayName());
        } else {
            holder.roomText.setText("");
        }

        // getIdentifier returns 0 when no drawable has the device's icon name, so the fixed board
        // icon is shown.
        final int id = context.getResources().getIdentifier(device.getIconName(), "drawable",
                context.getApplicationContext().getPackageName());
        if (id != 0) {
            holder.deviceImage.setImageDrawable(ContextCompat.getDrawable(context.getApplicationContext(), id));
        } else {
            holder.deviceImage.setImageDrawable(ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.ic_developer_board_black_48dp));
        }

        // Visibility is set on both branches, so a recycled row always matches the flag.
        if (hideRemove) holder.removeIcon.setVisibility(View.GONE);
        else {
            holder.removeIcon.setVisibility(View.VISIBLE);
            holder.removeIcon.setOnClickListener(v -> onRemoveClick(device, v));
        }
    }

    /**
     * With a single-entry array, onLastDeviceRemoved is called whether or not that entry is this
     * device, and the array is left unchanged. With ["a","b","c"] and device "b", the array
     * becomes ["a","c"] and is passed with "b". The array from getGroupDevices is edited in place
     * before it is handed back.
     */
    private void onRemoveClick(Device device, View v) {
        if (listener == null) return;

        // Must not return null; its length is read straight away.
        JSONArray groupDevices = listener.getGroupDevices();
        if(groupDevices.length() == 1){
            listener.onLastDeviceRemoved();
        }else {
            for (int i = 0; i < groupDevices.length(); i++) {
                try {
                    if (device.getUdid().equals(groupDevices.getString(i))) {
                        // JSONArray.remove shifts later entries down by one.
                        groupDevices.remove(i);
                    }
                } catch (JSONException e) {
                    Logger.logException(e);
                }
            }
            listener.onDevicesChanged(groupDevices, device.getUdid());
        }
    }

    public List<Device> getDevices() {
        return devices;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }


    static class RemoveViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        ImageView removeIcon;
        TextView roomText;
        ImageView deviceImage;
        RelativeLayout container;

        RemoveViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.activtityDeviceGroupingAdapterCv);
            nameText = itemView.findViewById(R.id.view_remove_device_from_group_deviceName);
            removeIcon = itemView.findViewById(R.id.view_remove_device_from_group_remove_Iv);
            roomText = itemView.findViewById(R.id.view_remove_device_from_group_roomName);
            deviceImage = itemView.findViewById(R.id.view_remove_device_from_group_deviceImage);
        }
    }


    /**
     * Callbacks for remove taps: the listener supplies the current udid array and receives either
     * the last-device signal or the edited array.
     */
    public interface GroupActions{
        void onLastDeviceRemoved();
        void onDevicesChanged(JSONArray array, String deviceToRemove);
        JSONArray getGroupDevices();
    }
}
