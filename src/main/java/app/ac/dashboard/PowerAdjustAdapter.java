/*
 * Shows a single-choice list of power-adjust options taken from the input property's config. The
 * config has a "values" array and a "labels" object keyed by each value as a string. selectedValue
 * starts from the device state's "adj" value and changes when a row is clicked. The fragment reads
 * it back through getSelectedValue. holdersByValue maps each option value to its bound holder, so
 * clearSelection and selectValue can update the radio buttons directly.
 */
package app.ac.dashboard;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.model.InputProperty;

import com.galvoza.bratelor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PowerAdjustAdapter extends RecyclerView.Adapter<PowerAdjustAdapter.PowerAdjViewHolder> {

    private static final String TAG = "x";

    private final List<JSONObject> options;
    private final Map<Integer, PowerAdjViewHolder> holdersByValue;
    private final Context context;
    private JSONObject currentAdjustments;

    private int selectedValue = 0;

    /**
     * With values [1,2,3] and labels {"1":"Low","3":"High"}, this builds two rows, Low(1) and
     * High(3), and skips 2. If values is not an array, no rows are built. A non-integer element
     * stops the loop but keeps the rows already added. The outer catch handles a failure from
     * getConfig.
     */
    public PowerAdjustAdapter(Context ctx,
                              InputProperty adjProp,
                              JSONObject currentAdjustments) {
        this.context = ctx;
        this.currentAdjustments = currentAdjustments;
        this.selectedValue = currentAdjustments.optInt("adj", 0);
        this.holdersByValue = new HashMap<>();
        this.options = new ArrayList<>();

        try{
            JSONObject property = adjProp.getConfig();
            if(property.has("values") && property.has("labels")){
                try {
                    if(property.get("values") instanceof JSONArray){
                        for(int i = 0; i<property.optJSONArray("values").length(); i++){
                            int value  = property.optJSONArray("values").getInt(i);
                            if(property.optJSONObject("labels").has(String.valueOf(value))) {


                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("name", property.optJSONObject("labels").getString(String.valueOf(value)));
                                jsonObject.put("value", value);
                                options.add(jsonObject);

                            }
                        }

                    }
                } catch (JSONException e){
                    Log.e(TAG, e.toString());
                }
            }
        } catch (JSONException e){
            Log.e(TAG, e.toString());
        }
    }

    @NonNull
    @Override
    public PowerAdjViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View holderView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewholder_ac_power_adj, parent, false);

        return new PowerAdjViewHolder(holderView);
    }

    @Override
    public void onBindViewHolder(@NonNull PowerAdjViewHolder holder, int position) {
        // If parsing fails, the row shows an empty name with value 0.
        JSONObject json = options.get(position);
        String name = "";
        int value = 0;
        try {
            name = json.getString("name");
            value = json.getInt("value");

        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

        // Removes this recycled holder from any earlier value before mapping it to the current
        // one.
        holdersByValue.values().remove(holder);
        holdersByValue.put(value, holder);

        // Set friendly name
        holder.nameView.setText(name);


        // Only the whole row takes clicks; the radio button just shows the state.
        holder.radioButton.setClickable(false);
        int optionValue = value;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the choice, unchecks every bound row and checks the chosen one. An
                // option with no bound holder leaves nothing checked.
                selectedValue = optionValue;
                clearSelection();
                selectValue(selectedValue);

            }
        });

        // Every bind refreshes the checked state from the current selection, which starts at the
        // device's "adj" value.
        clearSelection();
        enableOptions();
        selectValue(selectedValue);

    }

    public void clearSelection() {

        for (PowerAdjViewHolder holder : holdersByValue.values()) {
            holder.radioButton.setChecked(false);
        }

    }


    public void selectValue(int value) {
        PowerAdjViewHolder holder = holdersByValue.get(value);
        if (holder != null) {
            holder.radioButton.setChecked(true);
        }
    }


    @Override
    public int getItemCount() {
        return options.size();
    }

        public static class PowerAdjViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final RadioButton radioButton;


        public PowerAdjViewHolder(@NonNull View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.viewholder_power_adj_tv);
            radioButton = itemView.findViewById(R.id.viewholder_power_adj_cb);
        }
    }

    public void enableOptions(){
        for(PowerAdjViewHolder holder : holdersByValue.values()){
            holder.radioButton.setEnabled(true);
        }
    }

    /**
     * Until a row is clicked this is the initial "adj" value, or 0 when that key is absent, even
     * if 0 is not one of the options.
     */
    public int getSelectedValue() {
        return selectedValue;
    }
}
