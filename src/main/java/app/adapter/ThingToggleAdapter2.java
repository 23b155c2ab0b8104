/*
 * Shows mode buttons, each with an on/off indicator. Options come either from a mode setting's
 * "values" array, kept only where "labels" has an entry, or from a feature's value data, where
 * each entry holds a label and a value. A button shows a string resource named after its label
 * when one exists, else the label itself. Each bind keys its holder by mode value and applies
 * status: "pow" 0 disables all, otherwise "mode" picks the lit button, and "clean" 1 disables all
 * while keeping that indicator.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;

import app.device.DeviceBaseActivity;
import app.model.FeatureConfig;
import app.model.ModeSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThingToggleAdapter2 extends RecyclerView.Adapter<ThingToggleAdapter2.ToggleViewHolder> {

    private static final String TAG = "g1";

    /**
     * Each item has "name" (the label) and "value" (the int mode).
     */
    private final List<JSONObject> items;
    private Drawable indicatorOn;
    private Drawable indicatorOff;
    private JSONObject status;
    private final ToggleListener listener;
    private final Context context;

    /**
     * Keyed by mode value, not by adapter position, so selectIndicator and the enable/disable
     * loops take a mode value. A recycled holder is moved from its old value when bound again.
     */
    private final Map<Integer, ToggleViewHolder> holders;

    /**
     * Only modes that have a label are kept, in the order of the "values" array. With values [0,2]
     * and labels {"0":"Auto"}, the single item is Auto/0. "values" must be an array or no items
     * are built, and a JSON error keeps those read so far.
     */
    public ThingToggleAdapter2(Context context, ModeSetting setting, JSONObject status, ToggleListener listener) {

        this.context = context;

        this.status = status;
        this.listener = listener;

        holders = new HashMap<>();

        items = new ArrayList<>();
        try {
            final JSONObject config = setting.getConfig();
            if (config.has("values") && config.has("labels") && config.get("values") instanceof JSONArray) {
                for(int i=0; i<config.optJSONArray("values").length(); i++) {
                    int mode = config.optJSONArray("values").getInt(i);
                    if(config.optJSONObject("labels").has(String.valueOf(mode))){
                        final JSONObject item = new JSONObject();
                        item.put("name", config.optJSONObject("labels").getString(String.valueOf(mode)));
                        item.put("value", mode);
                        items.add(item);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Each valueData key must map to an object with "label" and "value". An entry missing either
     * is left out of items, because the name set in the catch goes on an item that is never added.
     * Item order follows the key order of valueData.
     */
    public ThingToggleAdapter2(DeviceBaseActivity context, FeatureConfig featureConfig, JSONObject status,
                               ToggleListener listener) {
        this.context = context;

        this.status = status;
        this.listener = listener;

        holders = new HashMap<>();

        items = new ArrayList<>();
        try {
            final JSONObject valueData = featureConfig.getValueData();
            final Iterator<String> keys = valueData.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                JSONObject item = new JSONObject();
                try {
                    item.put("name", valueData.getJSONObject(key).getString("label"));
                    item.put("value", valueData.getJSONObject(key).getInt("value"));
                    items.add(item);
                } catch (JSONException e) {
                    item.put("name", key);
                }

            }

        } catch (JSONException e) {
            Log.w(TAG, e.toString());
        }
    }

    @Override
    public ToggleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_thing_dash_toggle_functions_rv,
                parent, false);
        return new ToggleViewHolder(v);
    }

    public void resetIndicators() {
        for(ToggleViewHolder holder : holders.values()) {
            holder.button.setCompoundDrawablesWithIntrinsicBounds(indicatorOff, null ,null, null);
        }
    }

    /**
     * Takes a mode value, since holders is keyed by value; if no holder matches, nothing is lit.
     */
    public void selectIndicator(int pos) {
        ToggleViewHolder holder = holders.get(pos);
        if(holder != null) {
            Log.d(TAG, "selected mode calling");
            holder.button.setCompoundDrawablesWithIntrinsicBounds(indicatorOn, null, null, null);
        }
    }

    public void setStatus(JSONObject status) {
        this.status = status;
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    public void disableAll() {
        for(ToggleViewHolder holder : holders.values()) {
            holder.button.setEnabled(false);
        }
    }

    public void enableAll() {
        for (ToggleViewHolder holder: holders.values()) {
            Log.d(TAG, "viewholder calling");
            holder.button.setEnabled(true);
        }
    }

    @Override
    public void onBindViewHolder(ToggleViewHolder holder, final int position) {
        // An item lacking "name" or "value" binds as an empty name and mode 0.
        JSONObject item = items.get(position);
        String name = "";
        int value = 0;

        try {
            name = item.getString("name");
            value = item.getInt("value");
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

        // For name "Auto" this looks up a string named app_thing_config_Auto; getIdentifier
        // returns 0 when none exists, and the raw name is used.
        final int id = context.getResources()
                .getIdentifier("app_thing_config_" + name, "string",
                        context.getApplicationContext().getPackageName());

        holder.button.setText(name);
        if (id != 0) {
            holder.button.setText(id);
        } else {
            holder.button.setText(name);
        }

        // A final copy is needed so the click listener can send this row's mode.
        final int itemValue = value;
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onToggle(itemValue);
                }
            }
        });

        // Reloaded on every bind; the indicator helpers use whatever was loaded last.
        indicatorOn = context.getApplicationContext().getResources()
                .getDrawable(R.drawable.ic_state_button_indicator_on);
        indicatorOff = context.getApplicationContext().getResources()
                .getDrawable(R.drawable.ic_state_button_indicator_off);

        // Drops the holder's entry under its earlier mode before adding it under the new one, so a
        // recycled holder is found only by its current mode.
        holders.values().remove(holder);
        holders.put(itemValue, holder);

        // status is read without a null check, so it must be set before any bind.
        if (status.optInt("pow",0) != 0) {
            int newTimer = status.optInt("mode",0);
            resetIndicators();
            enableAll();

            selectIndicator(newTimer);

            // With {"pow":1,"mode":2,"clean":1}, mode 2 stays lit but every bound button is
            // disabled.
            if(status.optInt("clean",0) == 1){
                disableAll();
            }

        } else {
            resetIndicators();
            disableAll();
        }
    }

    /**
     * Holds the single mode button of the row layout.
     */
    public static class ToggleViewHolder extends RecyclerView.ViewHolder {
        private final Button button;

        public ToggleViewHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.fragment_switchBoard_dashboard_thingToggle_button);

        }
    }

    /**
     * Receives the mode value of the tapped button.
     */
    public interface ToggleListener{
        void onToggle(int value);
    }
}
