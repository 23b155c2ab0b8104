/*
 * Lists device types as rows with a label and an icon, and reports a tapped row's type number and
 * subtype to the OnTypeSelectedListener given at construction. It reuses the add-a-device row
 * layout and its view ids. Icons are found by building a drawable name from the type number, with
 * a generic board icon when no such drawable exists.
 */
package com.galvoza.bratelor.things.ui;

import android.content.Context;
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

public class DeviceTypeAdapter extends RecyclerView.Adapter<DeviceTypeAdapter.DeviceTypeViewHolder> {

    interface OnTypeSelectedListener {
        void onTypeSelected(int type, String subType);
    }

    private final List<Device.DeviceType> types;
    private final Context context;
    private final OnTypeSelectedListener listener;

    public static class DeviceTypeViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView label;

        public DeviceTypeViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.view_routines_add_a_device_deviceImage);
            label = v.findViewById(R.id.view_routines_add_a_device_deviceName);
        }
    }

    public DeviceTypeAdapter(Context context, List<Device.DeviceType> types, OnTypeSelectedListener listener) {
        this.context = context;
        this.types = types;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    @Override
    public void onBindViewHolder(DeviceTypeViewHolder viewHolder, int i) {
        Device.DeviceType deviceType = types.get(i);
        viewHolder.label.setText(deviceType.getLabel());

        // For a type of 3 the name looked up is ic_thing_dark_3; getIdentifier returns 0 when no
        // such drawable exists, which chooses the fallback icon.
        String thingDrawable = "ic_thing_dark_" + deviceType.getType();
        int resourceId = context.getResources().getIdentifier(thingDrawable, "drawable", context.getPackageName());
        if (resourceId != 0) {
            viewHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, resourceId));
        } else {
            viewHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_developer_board_black_48dp));
        }

        // Set on every bind so a recycled row reports the type it now shows, not the one it showed
        // before.
        viewHolder.itemView.setOnClickListener(v -> onItemClick(deviceType, v));
    }

    private void onItemClick(Device.DeviceType type, View v) {
        // The listener is called without a null check, so a listener must be supplied at
        // construction.
        listener.onTypeSelected(type.getType(), type.getSubType());
    }

    @Override
    public DeviceTypeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.viewholder_routines_add_a_device, viewGroup, false);
        return new DeviceTypeViewHolder(itemView);
    }
}
