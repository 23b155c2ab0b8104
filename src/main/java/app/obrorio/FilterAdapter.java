/*
 * Shows one row per filter entry of a JSON array, each with a label, a percent of life left and a
 * gauge. Each bind reads the filter's config.life.data block for max, baseline and the name of a
 * metric, then looks that metric up in the shared settings object to work out the percent.
 * updateSettings swaps that settings object and rebinds every row, while the filter array stays
 * fixed.
 */
package app.obrorio;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.obroRio.CustomGauge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

    private static final String TAG = "h";
    private final JSONArray filters;
    /**
     * Not final so updateSettings can replace it; every bind reads whichever object is current.
     */
    private JSONObject settings;

    public FilterAdapter(JSONArray filters, JSONObject settings) {

        this.filters = filters;
        this.settings = settings;
    }

    @Override
    public int getItemCount() {
        return filters.length();
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {

        JSONObject filter;
        try {
            filter = filters.getJSONObject(position);
        } catch (JSONException e) {
            Log.w(TAG, e.toString());
            return;
        }

        String label = filter.optString("label", "-");
        holder.labelText.setText(label);

        JSONObject lifeData = null;

        try {

            // Any missing level, or a level that is not an object, lands in the catch and falls
            // back to an empty object, so max and baseline become 0 and the metric name empty.
            lifeData = filter.getJSONObject("config").getJSONObject("life").getJSONObject("data");

        } catch (JSONException | NullPointerException e) {

            lifeData = new JSONObject();

            Log.e(TAG, e.toString());
        }

        int max = lifeData.optInt("max", 0);
        int baseline = lifeData.optInt("baseline", 0);
        String metric = lifeData.optString("metric", "");

        // A metric absent from settings counts as 0. Example: baseline 100, max 1000 and value 600
        // give (100 + 1000 - 600) * 100 / 1000 = 50.
        double value = this.settings.optDouble(metric, 0d);
        // Remaining filter life in percent
        int remaining = (int) Math.round((baseline + max - value) * 100.0 / max);

        // Clamps to 0..100, the same range the gauge is given in the holder.
        if (remaining < 0) {
            remaining = 0;
        } else if (remaining > 100) {
            remaining = 100;
        }

        holder.valueText.setText(String.valueOf(remaining));
        holder.gauge.setValue(remaining);
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_obrorio_filters, parent, false);
        return new FilterViewHolder(v);
    }

    public void updateSettings(JSONObject settings) {
        this.settings = settings;
        notifyDataSetChanged();
    }

    static class FilterViewHolder extends RecyclerView.ViewHolder {

        private final TextView valueText;
        private final TextView labelText;
        private final CustomGauge gauge;

        public FilterViewHolder(@NonNull View itemView) {
            super(itemView);

            valueText = itemView.findViewById(R.id.viewholder_water_purifier_filter_value);
            labelText = itemView.findViewById(R.id.viewholder_water_purifier_filter_label);
            gauge = itemView.findViewById(R.id.viewholder_water_purifier_customGauge);
            gauge.setEndValue(100);
            gauge.setStartValue(0);
        }
    }
}
