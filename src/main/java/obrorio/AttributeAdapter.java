/*
 * Shows one grid cell per metric attribute, with its label, current value and unit. The attribute
 * list is fixed when the adapter is built. The value object can be swapped through updateSettings,
 * which rebinds every row. onBindViewHolder looks up each attribute's key in that object. When the
 * attribute's config has a "labels" map containing the raw value, the mapped text is shown
 * instead.
 */
package obrorio;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;

import java.util.List;

import app.model.MetricAttribute;

import org.json.JSONException;
import org.json.JSONObject;

public class AttributeAdapter extends RecyclerView.Adapter<AttributeAdapter.AttributeViewHolder> {

    private final static String logTag = "a";
    /**
     * Held by reference, so the row count follows whatever the caller's list holds.
     */
    private final List<MetricAttribute> items;
    private JSONObject settings;

    public AttributeAdapter(final List<MetricAttribute> items, final JSONObject settings) {
        this.settings = settings;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final AttributeViewHolder viewholder, int i) {
        MetricAttribute attribute = items.get(i);
        String label;
        try {
            label = attribute.getLabel();
            viewholder.labelView.setText(label);
        } catch (JSONException e) {
            Log.w(logTag, e.toString());
        }

        // Value
        String currentValue = this.settings.optString(attribute.getKey(), "-");
        JSONObject valueLabels = attribute.getConfig().optJSONObject("labels");
        if (valueLabels != null && valueLabels.has(currentValue)) {
            viewholder.valueView.setText(valueLabels.optString(currentValue, ""));
        } else {
            viewholder.valueView.setText(currentValue);
        }

        // Unit
        String unit = attribute.getConfig().optString("unit");
        viewholder.unitView.setText(unit);
    }

    @Override
    public AttributeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_obrorio_attributes, parent, false);
        return new AttributeViewHolder(v);

    }

    /**
     * Replaces the whole value object rather than merging into it, then redraws all rows.
     */
    public void updateSettings(final JSONObject settings) {
        this.settings = settings;
        notifyDataSetChanged();
    }

    static class AttributeViewHolder extends RecyclerView.ViewHolder {

        private final TextView labelView;
        private final TextView unitView;
        private final TextView valueView;

        AttributeViewHolder(View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.viewholder_water_purifier_attribute_label_textview);
            unitView = itemView.findViewById(R.id.viewholder_water_purifier_attribute_unit_textview);
            valueView = itemView.findViewById(R.id.viewholder_water_purifier_attribute_value_textview);
        }
    }
}
