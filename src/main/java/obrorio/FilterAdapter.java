/*
 * Shows one gauge cell per filter component, estimating the filter's remaining life as a whole
 * percentage. Each entry of the filter array supplies a label and a config.life.data block naming
 * a metric, a max and a baseline. The metric's current reading comes from the value object that
 * updateSettings replaces, after which every cell is recomputed.
 */
package obrorio;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.obroRio.CustomGauge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

    private final static String logTag = "e";
    private final JSONArray filterData;
    private JSONObject metricValues;

    public FilterAdapter(final JSONArray filterData, final JSONObject metricValueMap) {
        this.filterData = filterData;
        this.metricValues = metricValueMap;

    }

    @Override
    public int getItemCount() {
        return filterData.length();
    }

    @Override
    public void onBindViewHolder(final FilterViewHolder viewholder, int i) {
        JSONObject filterConf;
        try {
            // An entry that is not a JSON object is logged and its cell is not bound at all.
            filterConf = filterData.getJSONObject(i);
        } catch (JSONException e) {
            Log.w(logTag, e.toString());
            return;
        }

        String label = filterConf.optString("label", "-");
        viewholder.labelView.setText(label);

        JSONObject lifeConf;
        // A missing config, life or data level falls back to an empty block, so max and baseline
        // read as 0 and the metric name as empty.
        try {
            lifeConf = filterConf.getJSONObject("config").getJSONObject("life").getJSONObject("data");
        } catch (JSONException | NullPointerException e) {
            lifeConf = new JSONObject();
            Log.e(logTag, e.toString());
        }

        int max = lifeConf.optInt("max", 0);
        int baseline = lifeConf.optInt("baseline", 0);
        String metric = lifeConf.optString("metric", "");

        // Life left in percent: (baseline + max - metric) * 100 / max, clamped to 0..100
        final int bias = baseline + max;
        double val = metricValues.optDouble(metric, 0);
        val = val - bias;
        val = (val * 100) / max;
        int value = (int) Math.round(-val);

        if (value < 0) {
            value = 0;
        } else if (value > 100) {
            value = 100;
        }

        viewholder.valueView.setText(String.valueOf(value));
        viewholder.gauge.setValue(value);

    }


    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_obrorio_filters, parent, false);
        return new FilterViewHolder(v);
    }

    public void updateSettings(final JSONObject data) {
        this.metricValues = data;
        notifyDataSetChanged();
    }

    static class FilterViewHolder extends RecyclerView.ViewHolder {

        private final TextView labelView;
        private final TextView valueView;
        private final CustomGauge gauge;

        public FilterViewHolder(View itemView) {
            super(itemView);
            valueView = itemView.findViewById(R.id.viewholder_water_purifier_filter_value);
            labelView = itemView.findViewById(R.id.viewholder_water_purifier_filter_label);
            gauge = itemView.findViewById(R.id.viewholder_water_purifier_customGauge);
            // The gauge spans 0 to 100 to match the clamped percentage passed to setValue.
            gauge.setEndValue(100);
            gauge.setStartValue(0);
        }
    }
}
