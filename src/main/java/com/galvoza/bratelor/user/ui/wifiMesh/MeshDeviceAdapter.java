/*
 * Shows devices as cards the user can select and unselect, remembering the choices by udid in a
 * set that the owner reads through getSelectedDeviceIds. A tap toggles the udid in the set and
 * restyles the tapped holder at once. onBindViewHolder restyles from the set, so a recycled holder
 * shows the selection of the device it now holds. Each card also shows the device name, its room
 * from AppStore when there is one, and an icon looked up by name among the app's drawables.
 */
package com.galvoza.bratelor.user.ui.wifiMesh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.device.AppStore;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.Room;
import com.galvoza.bratelor.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MeshDeviceAdapter extends RecyclerView.Adapter<MeshDeviceAdapter.MeshDeviceViewHolder> {
    /**
     * Kept as given; each position maps directly to one card.
     */
    private final List<Device> devices;
    /**
     * Udids of the selected devices. It survives scrolling and recycling because it is keyed by
     * device, not by holder.
     */
    private final Set<String> selectedDeviceIds;
    private final Context context;

    MeshDeviceAdapter(Context context, List<Device> devices) {
        this.context = context;
        this.devices = devices;
        this.selectedDeviceIds = new HashSet<>();
    }

    /**
     * Toggles by membership: a udid already in the set is removed and the card styled unselected;
     * otherwise it is added and the card styled selected.
     */
    private void onDeviceCardClicked(Device selectedDevice, MeshDeviceViewHolder holder, View view) {
        if (this.selectedDeviceIds.contains(selectedDevice.getUdid())) {
            holder.markUnselected();
            this.selectedDeviceIds.remove(selectedDevice.getUdid());
        } else {
            holder.markSelected();
            this.selectedDeviceIds.add(selectedDevice.getUdid());
        }
    }

    @Override
    public MeshDeviceAdapter.MeshDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewholder_mesh_device_card, parent, false);
        return new MeshDeviceAdapter.MeshDeviceViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return this.devices.size();
    }

    /**
     * Returns the set itself, not a copy, so later taps change what the caller holds.
     */
    public Set<String> getSelectedDeviceIds() {
        return this.selectedDeviceIds;
    }

    @Override
    public void onBindViewHolder(MeshDeviceViewHolder holder, int position) {
        Device selectedDevice = devices.get(position);
        holder.nameText.setText(selectedDevice.getDisplayName());

        Room room = AppStore.getRoomForThing(context, selectedDevice.getUdid());
        // With no room, the room text is cleared so a recycled row does not show the previous
        // device's room.
        if (room != null) {
            holder.roomText.setText("In " + room.getDisplayName());
        } else {
            holder.roomText.setText("");
        }

        // getIdentifier returns 0 when no drawable has that name, for example an unknown icon
        // name, and the fallback drawable below is then used.
        int deviceIconFont = context.getResources().getIdentifier(selectedDevice.getIconName(), "drawable", context.getApplicationContext().getPackageName());
        if (deviceIconFont == 0) {
            holder.iconView.setImageDrawable(ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.ic_developer_board_black_48dp));
        } else {
            holder.iconView.setImageDrawable(ContextCompat.getDrawable(context.getApplicationContext(), deviceIconFont));
        }

        // One branch runs on every bind, so a recycled card never keeps the previous device's
        // style.
        if (this.selectedDeviceIds.contains(selectedDevice.getUdid())) {
            holder.markSelected();
        } else {
            holder.markUnselected();
        }
        // The lambda captures this holder and device; the next bind replaces it.
        holder.itemView.setOnClickListener(v -> this.onDeviceCardClicked(selectedDevice, holder, v));
    }

    /*
        MeshDeviceViewHolder contains references to the views in viewholder_mesh_device_card.xml
        that show a device, its room and whether it is selected.
     */
    static class MeshDeviceViewHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        TextView nameText;
        ImageView checkImage;
        TextView roomText;

        MeshDeviceViewHolder(View itemView) {
            super(itemView);
            this.iconView = itemView.findViewById(R.id.view_holder_mesh_device_iv);
            this.nameText = itemView.findViewById(R.id.device_group_card_device_name_textView);
            this.checkImage = itemView.findViewById(R.id.device_group_card_check_imageView);
            this.roomText = itemView.findViewById(R.id.device_group_card_room_name_textView);
        }

        /**
         * Sets all four views, so every change made by markSelected is undone. The background
         * becomes a plain colour instead of the card drawable.
         */
        void markUnselected() {
            Context context = itemView.getContext();
            itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            this.roomText.setTextColor(ContextCompat.getColor(context, R.color.black));
            this.nameText.setTextColor(ContextCompat.getColor(context, R.color.black));
            this.iconView.setColorFilter(ContextCompat.getColor(context, R.color.grey));
            this.checkImage.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_circle_outline, null));
        }

        /**
         * Counterpart of markUnselected: it changes the same four views to the card drawable,
         * white text and tint, and the check icon.
         */
        void markSelected() {
            Context context = itemView.getContext();
            itemView.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.card_red_background, null));
            this.roomText.setTextColor(ContextCompat.getColor(context, R.color.white));
            this.iconView.setColorFilter(ContextCompat.getColor(context, R.color.white));
            this.nameText.setTextColor(ContextCompat.getColor(context, R.color.white));
            this.checkImage.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_correct, null));
        }

    }
}
