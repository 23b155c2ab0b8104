/*
 * Lists, as a two-column grid of label, value and unit cells, the inverter attributes that the
 * device description JSON contains. The constructor keeps only the keys of allKeys found in that
 * JSON, in allKeys order, and their count is the item count. Each cell takes its label and unit
 * from the JSON entry for its key and its value from the current status. Until setStatus supplies
 * a status every value shows "-"; setStatus then redraws every cell from the new readings.
 */
package app.inverter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

public class InverterAttributesAdapter
        extends RecyclerView.Adapter<InverterAttributesAdapter.AttributeViewHolder> {
    /**
     * Keys from allKeys that the data object contains; position n in the list is bound to
     * presentKeys.get(n).
     */
    private List<String> presentKeys;
    private final JSONObject data;
    private InverterStatus status;
    private final String switchKey = "switch";
    private final String outputVoltageKey = "outv";
    private final String mainsKey = "mains";
    private final String mainsVoltageKey = "mainsv";
    private final String batteryStateKey = "bstate";
    private final String batteryVoltageKey = "bv";
    private final String batteryChargeCurrentKey = "bchgi";
    private final String batteryDischargeCurrentKey = "bdschgi";
    private final String solarCurrentKey = "soli";
    private final String solarVoltageKey = "solv";
    private final String solarPowerKey = "solp";

    /**
     * Fixes the display order. For data holding "bv" and "switch" in any order, presentKeys
     * becomes ["switch", "bv"].
     */
    private final String[] allKeys = new String[] {
            switchKey,
            outputVoltageKey,
            mainsKey,
            mainsVoltageKey,
            batteryStateKey,
            batteryVoltageKey,
            batteryChargeCurrentKey,
            batteryDischargeCurrentKey,
            solarCurrentKey,
            solarVoltageKey,
            solarPowerKey,
    };

    public InverterAttributesAdapter(final JSONObject data) {
        this.data = data;
        this.presentKeys = new ArrayList<>();

        // Keys missing from data are skipped, so they never get a cell.
        for(int i = 0, len = allKeys.length; i < len; i++) {
            String candidate = allKeys[i];
            if (this.data.has(candidate)) {
                this.presentKeys.add(candidate);
            }
        }
    }

    static class AttributeViewHolder extends RecyclerView.ViewHolder {
        private final TextView valueView;
        private final TextView unitView;
        private final TextView labelView;

        public AttributeViewHolder(View itemView) {
            super(itemView);

            valueView = itemView.findViewById(R.id.viewholder_inverter_attr_value_tv);
            unitView = itemView.findViewById(R.id.viewholder_inverter_attr_unit_tv);
            labelView = itemView.findViewById(R.id.viewholder_inverter_attr_label_tv);
        }
    }


    @Override
    public AttributeViewHolder onCreateViewHolder(ViewGroup parent , final int pos) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        final int layoutRes = R.layout.viewholder_inverter_attrs;
        View v = inflater.inflate(layoutRes, parent, false);
        return new AttributeViewHolder(v);
    }

    @Override
    public void onBindViewHolder(
            AttributeViewHolder holder,
            int position) {

        String key = presentKeys.get(position);

        try {
            // Each key must map to an object with a string "label". A non-object entry or a
            // missing label throws JSONException, which is logged, and the holder's remaining
            // views are left as they were.
            final JSONObject attr = this.data.getJSONObject(key);
            holder.labelView.setText(attr.getString("label"));

            holder.valueView.setText(formatValue(key));
            // The unit sits in an optional nested "data" object; without it, or without a "unit"
            // inside, the unit cell shows an empty string.
            JSONObject view = attr.optJSONObject("data");
            String unit = view != null ? view.optString("unit") : "";
            holder.unitView.setText(unit);
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    /**
     * Turns the reading for one key into display text: flags become word pairs, numbers are
     * rounded to one decimal place.
     */
    private String formatValue(final String key) {
        // No status has arrived yet, so every cell shows a placeholder.
        if (status == null) return "-";

        switch (key) {
            // These case labels compile because each key field is final and initialized with a
            // string constant.
            case switchKey:
                return status.isSwitchOn() ? "ON" : "OFF";
            case outputVoltageKey:
                // Uses the default locale, so 230.04 shows as "230.0", or with a comma separator
                // in some locales.
                return String.format("%.1f", status.getOutputVoltage());
            case mainsKey:
                return status.isMainsConnected() ? "YES" : "NO";
            case mainsVoltageKey:
                return String.format("%.1f", status.getMainsVoltage());
            case batteryStateKey:
                return status.isCharging() ? "CHARGING" : "CHARGED";
            case batteryVoltageKey:
                return String.format("%.1f", status.getBatteryVoltage());
            case batteryChargeCurrentKey:
                return String.format("%.1f", status.getBatteryChargeCurrent());
            case batteryDischargeCurrentKey:
                return String.format("%.1f", status.getBatteryDischargeCurrent());
            // The three solar readings exist only on AbstractInverterStatus; any other status
            // shows "-" for them.
            case solarCurrentKey:
                return status instanceof AbstractInverterStatus
                        ? String.format("%.1f", ((AbstractInverterStatus) status).getSolarCurrent())
                        : "-";
            case solarVoltageKey:
                return status instanceof AbstractInverterStatus
                        ? String.format("%.1f", ((AbstractInverterStatus) status).getSolarVoltage())
                        : "-";
            case solarPowerKey:
                return status instanceof AbstractInverterStatus
                        ? String.format("%.1f", ((AbstractInverterStatus) status).getSolarPower())
                        : "-";
            default:
                return "-";
        }
    }

    @Override
    public int getItemCount() {
        return this.presentKeys.size();
    }

    /**
     * Stores the latest readings and rebinds every visible cell, because all values may change at
     * once.
     */
    public void setStatus(final InverterStatus status) {
        this.status = status;
        notifyDataSetChanged();
    }
}
