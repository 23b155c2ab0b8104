/*
 * Fills a RecyclerView with one row per Device, showing its display name and an icon found by the
 * device's icon name among the drawable resources. RecyclerView calls onCreateViewHolder to
 * inflate a row and cache its two views in the holder, then onBindViewHolder to fill them from the
 * list entry at that position. Rows are reused, so binding sets both views every time.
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

public class DeviceAddAdapter extends RecyclerView.Adapter<DeviceAddAdapter.DeviceAddViewHolder> {


    /**
     * Held by reference, so the item count and positions follow whatever this list holds at the
     * time RecyclerView asks.
     */
    private List<Device> devices;
    private Context context;

    DeviceAddAdapter(List<Device> devices, Context context) {
        this.devices = devices;
        this.context = context;
    }


    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public void onBindViewHolder(DeviceAddViewHolder viewHolder, int i) {
        Device device = devices.get(i);
        viewHolder.deviceName.setText(device.getDisplayName());
        String thingDrawable = device.getIconName();
        // getIdentifier returns 0 when no drawable has that name, which picks the generic board
        // icon below; both branches set an image, so a reused row never keeps an earlier device's
        // icon.
        int resourceId = context.getResources().getIdentifier(thingDrawable, "drawable",
                context.getApplicationContext().getPackageName());
        if (resourceId != 0) {
            viewHolder.deviceImage.setImageDrawable(ContextCompat.getDrawable(context.getApplicationContext(), resourceId));
        } else {
            viewHolder.deviceImage.setImageDrawable(ContextCompat.getDrawable(
                    context.getApplicationContext(), R.drawable.ic_developer_board_black_48dp));
        }
    }

    @Override
    public DeviceAddViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.viewholder_routines_add_a_device, viewGroup, false);

        return new DeviceAddViewHolder(itemView);
    }


    static class DeviceAddViewHolder extends RecyclerView.ViewHolder {
        ImageView deviceImage;
        TextView deviceName;

        DeviceAddViewHolder(View v) {
            super(v);
            // Views are found once per inflated row here, so each bind only sets text and image.
            deviceImage = v.findViewById(R.id.view_routines_add_a_device_deviceImage);
            deviceName = v.findViewById(R.id.view_routines_add_a_device_deviceName);

        }
    }
}
