/*
 * Lists every appliance type id from ApplianceTypes, showing each type's name and icon. A row
 * click sends the type id and name to the activity's instruction step. Type names are derived from
 * ids, and icons from names.
 */
package appliance.onboarding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;

import app.ixvadex.ApplianceTypes;

import java.util.ArrayList;

public class DeviceTypeAdapter
    extends RecyclerView.Adapter<DeviceTypeAdapter.DeviceTypeViewHolder> {

  ApplianceOnboardingActivity activity;
  ArrayList<Integer> deviceTypes;

  public DeviceTypeAdapter(ApplianceOnboardingActivity activity) {

    this.activity = activity;
    // Read once here, so the rows stay fixed for the adapter's lifetime.
    this.deviceTypes = ApplianceTypes.getTypeIds();
  }

  /**
   * The adapter position is mapped to the real type id through deviceTypes.
   */
  private void onDeviceClicked(int position, String deviceName, View view) {

    // Position indexes into deviceTypes to recover the id. With deviceTypes [3, 7], a click on row
    // 1 passes type id 7.
    activity.showInstructionStep(deviceTypes.get(position),deviceName);

  }

  @Override
  public int getItemCount() {

    return deviceTypes.size();
  }

  @Override
  public void onBindViewHolder(
      DeviceTypeAdapter.DeviceTypeViewHolder holder, int position) {

    // The name shown is derived from the id, and the icon is then looked up by that name.
    // getApplianceIcon must therefore accept every name getTypeName returns.
    String deviceName =
        ApplianceTypes.getTypeName(deviceTypes.get(position));

    holder.label.setText(deviceName);
    // Position and name are captured at bind time. This holds because deviceTypes does not change
    // after construction.
    holder.itemView.setOnClickListener(v -> onDeviceClicked(position,deviceName, v));
    holder.icon.setImageDrawable(
        ContextCompat.getDrawable(
            activity, ApplianceTypes.getApplianceIcon(deviceName)));
  }

  @Override
  public DeviceTypeAdapter.DeviceTypeViewHolder onCreateViewHolder(
      ViewGroup parent, int viewType) {
    View view =
        LayoutInflater.from(parent.getContext())
            .inflate(R.layout.viewholder_routines_add_a_device, parent, false);
    DeviceTypeAdapter.DeviceTypeViewHolder dt =
        new DeviceTypeAdapter.DeviceTypeViewHolder(view);
    return dt;
  }

  

  /**
   * Static, so holders keep no reference to the adapter; they only cache the row's label and icon
   * views.
   */
  public static class DeviceTypeViewHolder extends RecyclerView.ViewHolder {

    TextView label;
    ImageView icon;

    public DeviceTypeViewHolder(View view) {
      super(view);
      icon = view.findViewById(R.id.view_routines_add_a_device_deviceImage);
      label = view.findViewById(R.id.view_routines_add_a_device_deviceName);
    }
  }
}
