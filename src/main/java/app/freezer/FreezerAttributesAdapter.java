/*
 * Shows a fixed list of metric attributes as grid rows of label, value and unit. The list is given
 * at construction and never changes. Only the JSON value map is swapped through setAttributes,
 * which rebinds every row. Each row looks up its value in that map by attribute key and may
 * replace it with display text from the attribute config's labels object.
 */
package app.freezer;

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

import logging.Logger;

public class FreezerAttributesAdapter extends RecyclerView.Adapter<FreezerAttributesAdapter.AttributeViewHolder> {
    private final List<MetricAttribute> items;
    /**
     * Current device values keyed by attribute key; replaced as a whole by setAttributes, never
     * merged.
     */
    private JSONObject attributes;

    FreezerAttributesAdapter(List<MetricAttribute> attributesList, JSONObject attributes) {
        this.attributes = attributes;
        this.items = attributesList;
    }

    @Override
    public AttributeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.viewholder_freezer_attributes, parent, false);
        return new AttributeViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AttributeViewHolder holder, int position) {
        MetricAttribute attribute = items.get(position);
        try {
            String label = attribute.getLabel();
            holder.labelView.setText(label);
        } catch (JSONException e) {
            Logger.logException(e);
        }

        // A key missing from the map shows "-". With values {"k": 1} and attribute key k,
        // valueString is "1".
        String valueString = attributes.optString(attribute.getKey(), "-");
        JSONObject labels = attribute.getConfig().optJSONObject("labels");
        // Config labels map raw value strings to display text: labels {"1":"Open"} turns "1" into
        // "Open". A value with no entry is shown as it is.
        if (labels != null && labels.has(valueString)) {
            holder.valueView.setText(labels.optString(valueString, ""));
        } else {
            holder.valueView.setText(valueString);
        }
        // optString without a fallback gives an empty string when the config has no unit, which
        // blanks the unit view.
        String unitString = attribute.getConfig().optString("unit");
        holder.unitView.setText(unitString);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The dashboard calls this on each device update. notifyDataSetChanged rebinds all rows
     * because any value may have changed.
     */
    public void setAttributes(JSONObject attributes) {
        this.attributes = attributes;
        notifyDataSetChanged();
    }

    /**
     * Finds the three text views once per inflated row, so binding does not search the view tree
     * again.
     */
    static class AttributeViewHolder extends RecyclerView.ViewHolder {

        private final TextView labelView;
        private final TextView unitView;
        private final TextView valueView;

        AttributeViewHolder(View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.viewholder_freezer_attribute_label_textview);
            unitView = itemView.findViewById(R.id.viewholder_freezer_attribute_unit_textview);
            valueView = itemView.findViewById(R.id.viewholder_freezer_attribute_value_textview);
        }
    }
}
