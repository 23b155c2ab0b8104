/*
 * Lists brand names for one device type in a RecyclerView. Tapping a row asks the owning
 * onboarding activity to show the model step for that device and brand.
 */
package appliance.onboarding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;

import java.util.List;

public class BrandAdapter extends RecyclerView.Adapter<BrandAdapter.BrandViewHolder> {

  /**
   * Held by reference as passed in, so the row count follows this list's current size.
   */
  List<String> i_brands;
  ApplianceOnboardingActivity activity;
  String deviceName;
 

  public BrandAdapter(List<String> i_brands,ApplianceOnboardingActivity activity, String deviceName ) {
    this.i_brands = i_brands;
    this.activity = activity;
    this.deviceName = deviceName;
  }

  private void onBrandClicked(String brand, View view) {
    activity.showModelStep(deviceName,brand); 
  }

  @Override
  public int getItemCount() {

    return i_brands.size();
  }

  @Override
  public void onBindViewHolder(BrandAdapter.BrandViewHolder holder, int position) {
      // The listener is set on every bind because holders are recycled. A reused row must report
      // the brand at its new position, not the old one.
      String brand = i_brands.get(position);
      holder.nameText.setText(brand);
      holder.itemView.setOnClickListener((view)-> onBrandClicked(brand, view));


  }

  @Override
  public BrandAdapter.BrandViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // attachToRoot is false because RecyclerView attaches the row view itself.
    View view =
        LayoutInflater.from(parent.getContext())
            .inflate(R.layout.viewholder_add_appliance_brand, parent, false);
    BrandAdapter.BrandViewHolder dt = new BrandAdapter.BrandViewHolder(view);
    return dt;
  }

  public class BrandViewHolder extends RecyclerView.ViewHolder {

    TextView nameText;
   

    public BrandViewHolder(View view) {
        super(view);
        nameText = view.findViewById(R.id.view_add_appliance_brand_deviceName);

    }
  }
}
