/*
 * Lists cut-off voltage settings as rows, each with a label, an editable number field and an icon.
 * A row shows the value stored under the setting's type in the values JSON, or the config default
 * if that key is absent; setValues swaps the JSON and rebinds every row. Tapping a row's icon
 * sends the row's limits, type, name and the field's current text to the VoltageListener given at
 * construction. Bound holders are kept by type so enableAll and disableAll can switch the icons.
 */
package app.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.AdvanceSetting;

import com.google.android.material.textfield.TextInputEditText;
import com.galvoza.bratelor.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * {@link androidx.recyclerview.widget.RecyclerView} adapter for the voltage views
 */
public class VoltageAdapter extends RecyclerView.Adapter<app.control.VoltageAdapter.VoltageViewHolder> {
    private final List<AdvanceSetting> items;
    /**
     * Current values keyed by setting type; replaced whole by setValues.
     */
    private JSONObject values;
    private final Context context;
    private VoltageListener listener;
    /**
     * Despite its name, this map is keyed by setting type, not by name.
     */
    private final Map<String, VoltageViewHolder> holdersByName;

    /**
     * Parametrize Constructor method
     * @param context Context
     * @param items list of AdvanceSetting
     * @param values JsonObject values
     * @param listener VoltageListener
     */
    public VoltageAdapter(Context context, List<AdvanceSetting> items, JSONObject values, VoltageListener listener) {
        this.context = context;
        this.values = values;
        this.listener = listener;
        this.items = items;
        holdersByName = new HashMap<>();
    }

    /**
     * onVoltage Click event
     * @param maxLimit Max val
     * @param minLimit min Val
     * @param setting AdvanceSetting
     * @param holder voltage ViewHolder
     * @param v the clicked view
     */
    private void onVoltageClicked(int maxLimit, int minLimit, AdvanceSetting setting, app.control.VoltageAdapter.VoltageViewHolder holder, View v) {
        if(listener!= null) {
            // The text is read at tap time, so the listener gets what the user typed, not the
            // bound value; the limits are passed on, not enforced here.
            listener.onValueChanged(maxLimit, minLimit, setting.getType(), setting.getName(), holder.editText.getText().toString());
        }
    }


    @Override
    public void onBindViewHolder(final VoltageViewHolder holder, int position) {
        final AdvanceSetting setting = items.get(position);
        // Only that exact suffix is removed, e.g. "Low Cut-off Voltage" becomes "Low"; other names
        // are shown unchanged.
        final String label = setting.getName().replace(" Cut-off Voltage", "");
        holder.label.setText(label);
        // The limits come from the config's "values" object; optInt gives 0 when a key is missing.
        final int max = setting.getConfig().optJSONObject("values").optInt("max");
        final int min = setting.getConfig().optJSONObject("values").optInt("min");
        final int currentValue = setting.getConfig().optInt("default");
        // For example, with values {"low": 11} and type "low" the field shows 11; if "low" is
        // absent it shows the config default.
        final int value = values.optInt(setting.getType(), currentValue);

        holder.icon.setOnClickListener(v-> onVoltageClicked(max, min, setting, holder, v));
        holder.editText.setText(String.valueOf(value));

        // A later bind of the same type replaces the earlier holder under that key.
        holdersByName.put(setting.getType(), holder);

    }

    @Override
    public VoltageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_voltage, parent, false);
        return new app.control.VoltageAdapter.VoltageViewHolder(itemView);
    }

    /**
     * Replaces the current values and refreshes the list
     * @param values values
     */
    public void setValues(JSONObject values) {
        this.values = values;
        // Rebinding sets each field's text again, which replaces anything the user typed but had
        // not sent.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void disableAll() {
        for (VoltageViewHolder holder : holdersByName.values()) {
           // Only the icon is disabled; the edit field is left as it is.
           holder.icon.setEnabled(false);

        }
    }

    public void enableAll() {
        for (VoltageViewHolder holder : holdersByName.values()) {
            holder.icon.setEnabled(true);

        }
    }

    public interface VoltageListener{
        void onValueChanged(int maxLimit, int minLimit, String type, String prefix, String value);
    }

    /**
     * View holder for a single voltage setting row
     */
    static class VoltageViewHolder extends RecyclerView.ViewHolder {

        TextInputEditText editText;
        TextView label;
        ImageView icon;

        VoltageViewHolder(View itemView) {
            super(itemView);
            editText = itemView.findViewById(R.id.voltage_editext);
            label = itemView.findViewById(R.id.voltage_label);
            icon = itemView.findViewById(R.id.voltage_imageView);

        }
    }

}
