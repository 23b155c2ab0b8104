/*
 * Lists devices by display name and icon. The icon is looked up by name among the app's drawables,
 * with a fixed board icon when none matches. Tapping a row passes that device's udid to the
 * listener.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.Device;
import com.galvoza.bratelor.R;

import java.util.List;

public class DeviceAddAdapter extends RecyclerView.Adapter<DeviceAddAdapter.DeviceViewHolder> {

    /**
     * Called without a null check, so it must not be null.
     */
    private DeviceAddAdapter.DeviceSelectListener listener;
    private Context context;

    /**
     * Kept by reference; the adapter reads it directly on each bind and count.
     */
    private List<Device> devices;
    public DeviceAddAdapter(List<Device> devices, Context context, DeviceAddAdapter.DeviceSelectListener listener) {
        this.devices = devices;
        this.context = context;
        this.listener = listener;
    }

    @NonNull @Override
    public DeviceAddAdapter.DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_routines_add_a_device,
                parent, false);
        return new DeviceAddAdapter.DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceAddAdapter.DeviceViewHolder holder, int position) {
        Device device = devices.get(position);
        holder.name.setText(device.getDisplayName());

        // getIdentifier returns 0 when no drawable has the device's icon name, which picks the
        // fallback below.
        int id = context.getResources().getIdentifier(device.getIconName(), "drawable",
                context.getApplicationContext().getPackageName());
        if (id != 0) {
            holder.image.setImageDrawable(ContextCompat.getDrawable(context.getApplicationContext(), id));
        } else {
            holder.image.setImageDrawable(ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.ic_developer_board_black_48dp));
        }
        // Set again on each bind, so a recycled row reports the device it now shows.
        holder.itemView.setOnClickListener(v -> notifyDeviceSelected(device, v));
    }

    /**
     * Only the udid reaches the listener.
     */
    private void notifyDeviceSelected(Device device, View v) {
        listener.onDeviceSelected(device.getUdid());
    }

    @Override
    public int getItemCount() {
        return devices.size();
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

    /**
     * Receives the udid of the tapped device.
     */
    public interface DeviceSelectListener {
        void onDeviceSelected(String udid);
    }
}
