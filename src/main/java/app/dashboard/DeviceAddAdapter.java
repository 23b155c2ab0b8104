/*
 * Shows a list of Device records, each row with the device's name and a drawable looked up by its
 * icon name. A tapped row is reported to the DeviceClickListener as that device's udid. The list,
 * context and listener are fixed at construction, and the adapter only reads the list by position.
 */
package app.dashboard;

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

public class DeviceAddAdapter extends RecyclerView.Adapter<DeviceAddAdapter.DeviceViewHolder> {

    /**
     * Held by reference, so when the caller changes this list the rows update only after the
     * caller notifies the adapter.
     */
    private final List<Device> devices;
    private final Context context;
    private final DeviceClickListener listener;

    DeviceAddAdapter(List<Device> devices, Context context, DeviceClickListener listener) {
        this.devices = devices;
        this.context = context;
        this.listener = listener;
    }

    private void onDeviceClick(Device device, View v) {

        // Only the udid leaves the adapter; the clicked view is not used.
        listener.onDeviceSelected(device.getUdid());
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder h, int position) {

        Device device = devices.get(position);
        h.name.setText(device.getName());

        // getIdentifier turns the stored icon name into a drawable id in the app's own package. It
        // returns 0 when no drawable has that name.
        int resId = context.getResources().getIdentifier(device.getIconName(), "drawable", context.getApplicationContext().getPackageName());
        if (resId != 0) {

            h.image.setImageDrawable(ContextCompat.getDrawable(context.getApplicationContext(), resId));

        } else {

            // An unknown icon name falls back to the generic board drawable, so a recycled row
            // never keeps the image of the device it showed before.
            h.image.setImageDrawable(ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.ic_developer_board_black_48dp));
        }

        // The listener is set again on each bind, so a recycled row reports the device now at its
        // position, not the one it first showed.
        h.itemView.setOnClickListener((View v) -> onDeviceClick(device, v));
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewholder_routines_add_a_device, parent, false);
        return new DeviceViewHolder(view);
    }

    public interface DeviceClickListener {

        void onDeviceSelected(String udid);
    }

    static class DeviceViewHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView name;

        DeviceViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.view_routines_add_a_device_deviceImage);
            name = itemView.findViewById(R.id.view_routines_add_a_device_deviceName);
        }
    }
}
