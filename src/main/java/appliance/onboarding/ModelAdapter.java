/*
 * Lists model names for a device and brand chosen in earlier steps. Tapping a model passes the
 * device, brand and model to the activity's sixth step. Rows reuse the brand row layout and its
 * text view id.
 */
package appliance.onboarding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;

import java.util.List;

public class ModelAdapter extends RecyclerView.Adapter<ModelAdapter.ModelViewHolder> {

  String deviceName;
  String brand;
  List<String> models;
  ApplianceOnboardingActivity activity;
 

  /**
   * brandName is kept in the brand field and forwarded unchanged to showSixthStep.
   */
  public ModelAdapter(String deviceName, String brandName,List<String> models,ApplianceOnboardingActivity activity) {
    this.deviceName = deviceName;
    this.brand = brandName;
    this.models = models;
    this.activity = activity;
  }

  @Override
  public int getItemCount() {

    return models.size();
  }

  @Override
  public void onBindViewHolder(ModelAdapter.ModelViewHolder holder, int position) {
      String model = models.get(position);
      holder.nameText.setText(model);
      // A new listener per bind captures this row's model, so a recycled row reports its current
      // model.
      holder.itemView.setOnClickListener( new View.OnClickListener(){

          @Override
          public void onClick(View v){

              activity.showSixthStep(deviceName, brand, model);
          } }
      );
  }

  @Override
  public ModelAdapter.ModelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Same layout as BrandAdapter, which is why the holder looks up the brand row's name view id.
    View view =
        LayoutInflater.from(parent.getContext())
            .inflate(R.layout.viewholder_add_appliance_brand, parent, false);
    ModelAdapter.ModelViewHolder dt = new ModelAdapter.ModelViewHolder(view);
    return dt;
  }

  public class ModelViewHolder extends RecyclerView.ViewHolder {

    TextView nameText;
   

    public ModelViewHolder(View view) {
        super(view);
        nameText = view.findViewById(R.id.view_add_appliance_brand_deviceName);
    }
  }
}
