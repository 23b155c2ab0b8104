/*
 * Shows one grid cell per metric attribute with its label, current value and unit, taking values
 * from the latest data object passed to updateConfig. Each bind looks up the metric's key in that
 * object and shows "-" when the key is absent. It replaces the raw value with a custom label when
 * the metric's config maps it. updateConfig swaps in the new object and rebinds every row.
 */
package app.obrorio;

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

public class PurifierAttributeAdapter extends RecyclerView.Adapter<PurifierAttributeAdapter.AttributeViewHolder>
{
    private static final String TAG = "a";

    private JSONObject config;

    private final List<MetricAttribute> metrics;

    /**
     * The list is kept by reference, not copied, so the caller's later changes to it show up on
     * the next rebind.
     */
    public PurifierAttributeAdapter(List<MetricAttribute> attributes, JSONObject config) {
        this.config = config;
        metrics = attributes;
    }

    @Override
    public int getItemCount() {
        return (metrics.size());
    }

    @Override
    public void onBindViewHolder(AttributeViewHolder holder, int position) {

        MetricAttribute attribute = metrics.get(position);

        try {
            holder.labelView.setText(attribute.getLabel());
        } catch (JSONException exp) {
            Log.w(TAG, exp.toString());
        }

        String value = config.optString(attribute.getKey(), "-");

        JSONObject custom = attribute.getConfig().optJSONObject("labels");

        // For example, a raw value "2" with labels {"2": "High"} shows High; a value with no
        // entry, or a metric with no labels object, is shown as is.
        if (custom != null && custom.has(value)) {
            holder.valueView.setText(custom.optString(value, ""));
        } else {
            holder.valueView.setText(value);
        }

        // optString without a default gives an empty string, so a metric with no unit shows
        // nothing there.
        String unit = attribute.getConfig().optString("unit");

        holder.unitView.setText(unit);
    }

    @Override
    public AttributeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_obrorio_attributes, parent, false);
        return (new AttributeViewHolder(v));
    }

    public void updateConfig(JSONObject config) {
        this.config = config;

        notifyDataSetChanged();
    }

    static class AttributeViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView labelView;
        private final TextView unitView;
        private final TextView valueView;

        AttributeViewHolder(View v)
        {
            super(v);

            labelView = v.findViewById(R.id.viewholder_water_purifier_attribute_label_textview);
            unitView = v.findViewById(R.id.viewholder_water_purifier_attribute_unit_textview);
            valueView = v.findViewById(R.id.viewholder_water_purifier_attribute_value_textview);
        }
    }
}
