/*
 * Binds voltage settings to list rows, each showing a label, a value and an edit button. The value
 * comes from savedValues by setting id, or else from the config default. The edit button passes
 * the limits, id, name and current input text to OnVoltageChangeListener, and the adapter itself
 * neither validates nor saves. The holders map lets all bound edit buttons be enabled or disabled
 * together.
 */
package app.energy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.galvoza.bratelor.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.model.AdvanceSetting;

public class VoltageListAdapter extends RecyclerView.Adapter<VoltageListAdapter.VoltageViewHolder> {

    private Context context;
    private JSONObject savedValues;
    private OnVoltageChangeListener listener;
    private List<AdvanceSetting> items;
    /**
     * Keyed by setting id and overwritten on each bind; after recycling, one holder can sit under
     * more than one id.
     */
    private Map<String, VoltageViewHolder> holders;


    public VoltageListAdapter(Context context, List<AdvanceSetting> items,
                              JSONObject savedValues, OnVoltageChangeListener listener) {
        this.context = context;
        this.savedValues = savedValues;
        this.listener = listener;
        this.items = items;
        holders = new HashMap<>();
        // Sorts the caller's list in place, so the caller sees the new order too.
        if (items.size() > 0) {
            Collections.sort(items, (o1, o2) -> compareByLabel(o1, o2));
        }
    }

    @Override
    public void onBindViewHolder(final VoltageViewHolder holder, int position) {

        final AdvanceSetting item = items.get(position);

        final String displayLabel = item.getName().replace(" Cut-off Voltage", "");

        holder.labelView.setText(displayLabel);
        // optInt yields 0 when "max" or "min" is absent.
        final int max = item.getConfig().optJSONObject("values").optInt("max");
        final int min = item.getConfig().optJSONObject("values").optInt("min");

        final int defaultV = item.getConfig().optInt("default");
        // A saved entry wins; with none, for example a default of 12 shows "12".
        final int value = savedValues.optInt(item.getId(), defaultV);

        // The limits are fixed at bind time, but the text is read at click time, so the user's
        // edit is what gets passed.
        holder.editButton.setOnClickListener(view -> {
            onValueClick(max, min, item, holder, view);
        });
        holder.valueInput.setText(String.valueOf(value));

        holders.put(item.getId(), holder);
    }


    private void onValueClick(int max, int min, AdvanceSetting model, VoltageViewHolder holder, View view) {

        // With no listener the click does nothing; the raw text is passed unchecked.
        if (listener != null) {
            listener.onVoltageSet(max, min, model.getId(), model.getName(),
                    holder.valueInput.getText().toString());

        }


    }

    @Override
    public VoltageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewholder_voltage, parent, false);

        return new VoltageViewHolder(v);
    }


    /**
     * notifyDataSetChanged rebinds visible rows so they show the new values.
     */
    public void updateSavedValues(JSONObject saves) {
        this.savedValues = saves;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Reversed operands give a descending, case-sensitive order by name; for example "Low" comes
     * before "High".
     */
    private static int compareByLabel(AdvanceSetting o1, AdvanceSetting o2) {
        return o2.getName().compareTo(o1.getName());
    }

    /**
     * Only holders already in the map are affected.
     */
    public void disableInputs() {
        for (VoltageViewHolder holder : holders.values()) {
            holder.editButton.setEnabled(false);
        }
    }

    public void enableInputs() {
        for (VoltageViewHolder holder : holders.values()) {
            holder.editButton.setEnabled(true);
        }
    }

    public interface OnVoltageChangeListener {
        void onVoltageSet(int max, int min, String propertyId, String propertyName, String propertyValue);
    }

    static class VoltageViewHolder extends RecyclerView.ViewHolder {


        TextInputEditText valueInput;
        TextView labelView;
        ImageView editButton;

        VoltageViewHolder(View itemView) {
            super(itemView);

            valueInput = itemView.findViewById(R.id.voltage_editext);
            labelView = itemView.findViewById(R.id.voltage_label);
            editButton = itemView.findViewById(R.id.voltage_imageView);
        }
    }
}
