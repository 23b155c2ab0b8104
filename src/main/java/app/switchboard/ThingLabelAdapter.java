/*
 * Shows one button per timer option from a feature config's "labels" object and marks the option
 * matching the device's current "timer" value. The constructor turns each label entry into a name
 * and value map and sorts the maps by numeric value. Each bind maps a button's value to its holder
 * and redraws the bound buttons from the state given at construction. Clicks report the option's
 * integer value to the listener.
 */
package app.switchboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.res.ResourcesCompat;
import app.model.TimerFeatureConfig;
import logging.Logger;

import com.galvoza.bratelor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ThingLabelAdapter extends RecyclerView.Adapter<ThingLabelAdapter.LabelViewHolder> {
    /**
     * Each map holds "name" for the label text and "value" for its key string, which must parse as
     * an integer.
     */
    private final List<Map<String, String>> items;
    /**
     * Orders by parsed value, ascending, so "10" sorts after "2".
     */
    public Comparator<Map<String, String>> sortComparator = (map1, map2) -> compareByValue(map1, map2);
    private OnLabelClickListener listener;
    private final Context context;
    private JSONObject state;
    private final Map<Integer, LabelViewHolder> holders;
    private Drawable activeDrawable, inactiveDrawable;

    public ThingLabelAdapter(Context context, TimerFeatureConfig featureConfig, JSONObject state) {
        this.context = context;
        holders = new HashMap<>();
        items = new ArrayList<>();
        this.state = state;
        try {
            // A missing "labels" object is logged and leaves the list empty. A JSON error while
            // reading stops there and keeps the entries already added.
            JSONObject data = featureConfig.getData().getJSONObject("labels");
            Iterator<String> iterator = data.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = data.getString(key);
                Map<String, String> map = new HashMap<>();
                map.put("name", value);
                map.put("value", key);
                items.add(map);
            }
        } catch (JSONException e) {
                Logger.logError(e);
        }

        Collections.sort(items, sortComparator);
    }

    private static int compareByValue(Map map1, Map map2){
        // Returns 1 when map1's value is larger and -1 otherwise. A key that is not an integer
        // throws NumberFormatException during sorting.
        return Integer.parseInt((String)map1.get("value")) > Integer.parseInt((String) map2.get("value")) ? 1 : -1;
    }

    @Override
    public LabelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_thing_dash_toggle_functions_rv, parent, false);
        return new LabelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LabelViewHolder holder, int position) {
        Map<String, String> item = items.get(position);
        String name = item.get("name");
        String valueText = item.get("value");
        // A null value fails here with NullPointerException before parsing.
        Objects.requireNonNull(valueText);
        int value = Integer.parseInt(valueText);

        holder.button.setText(name);
        holder.button.setOnClickListener(v -> onItemClick(value, v));
        activeDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_state_button_indicator_on, null);
        inactiveDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_state_button_indicator_off,null);
        // Dropping the holder's older mapping keeps each holder under only the value it now shows.
        holders.values().remove(holder);
        holders.put(value, holder);
        // A null state or a "pow" of 0 shows every bound button inactive and disabled. Otherwise
        // the button matching "timer" (0 if missing) gets the active indicator, and the buttons'
        // enabled states are left as they were.
        if ((state != null) && (state.optInt("pow", 0) != 0)) {
            int currentState = state.optInt("timer", 0);
            resetInactive();
            highlightSelected(currentState);
        }
        else {
            resetInactive();
            disableAll();
        }
    }

    public static class LabelViewHolder extends RecyclerView.ViewHolder {
        private final Button button;
        public LabelViewHolder(View v) {
            super(v);
            button = v.findViewById(R.id.fragment_switchBoard_dashboard_thingToggle_button);
        }
    }

    public interface OnLabelClickListener {
        void onItemClick(int labelItem);
    }

    public void resetInactive(){
        for (LabelViewHolder holder: holders.values()) {
            holder.button.setCompoundDrawablesWithIntrinsicBounds(inactiveDrawable, null, null, null);
        }
    }

    /**
     * Marks only the bound button for the value; if that value's row has not been bound yet,
     * nothing is highlighted.
     */
    public void highlightSelected(int value){
        LabelViewHolder holder = holders.get(value);
        if (holder != null) {
            holder.button.setCompoundDrawablesWithIntrinsicBounds(activeDrawable, null, null, null);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(OnLabelClickListener listener) {
        this.listener = listener;
    }

    private void onItemClick(int item, View view){
        if (listener != null) {
            listener.onItemClick(item);
        }
    }

    public void disableAll(){
        for (LabelViewHolder holder: holders.values()) {
            holder.button.setEnabled(false);
        }
    }

    public void enableAll() {
        for (LabelViewHolder holder: holders.values()) {
            holder.button.setEnabled(true);
        }
    }
}
