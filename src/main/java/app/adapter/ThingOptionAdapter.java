/*
 * Shows timer options as buttons, each with an on/off indicator. Options come either from a
 * feature's "labels" object, which maps value strings to labels and is sorted by numeric value, or
 * from a list passed in. A tap sends the option's int value to the listener. Holders are kept by
 * option value, so a bind can light the button whose value equals the status "timer" when "pow" is
 * nonzero; when "pow" is 0 or status is null, every button is disabled.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;

import app.device.DeviceBaseActivity;

import app.model.TimerFeatureConfig;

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

public class ThingOptionAdapter extends RecyclerView.Adapter<ThingOptionAdapter.OptionViewHolder> {

    private static final String TAG = "q3";

    /**
     * Each map has "name" (the label) and "value" (a numeric string). A value that does not parse
     * as an int makes binding throw.
     */
    private List<Map<String, String>> items;
    private Drawable indicatorOn;
    private Drawable indicatorOff;
    private JSONObject status;
    private OptionListener listener;
    private Context context;

    /**
     * Keyed by option value so status "timer" maps straight to a holder; only holders bound so far
     * are present.
     */
    private Map<Integer, OptionViewHolder> holders;

    /**
     * Sorts ascending by the numeric "value". For example "30" comes after "5", though string
     * order would put it first.
     */
    public Comparator<Map<String, String>> labelComparator = new Comparator<Map<String, String>>() {
        @Override
        public int compare(Map<String, String> time1, Map<String, String> time2) {
            if (Integer.parseInt(time1.get("value"))> Integer.parseInt(time2.get("value")))
                return 1;
            else if (Integer.parseInt(time1.get("value")) < Integer.parseInt(time2.get("value")))
                return -1;
            else
                return -1;
        }
    };

    /**
     * Builds one item per key of "labels". A JSON error is logged and keeps the items read so far;
     * those are still sorted.
     */
    public ThingOptionAdapter(Context context, TimerFeatureConfig feature, JSONObject status, OptionListener listener) {
        this.context = context;

        this.status = status;
        this.holders = new HashMap<>();

        this.listener = listener;
        items = new ArrayList<>();

        try {
            JSONObject labels = feature.getData().getJSONObject("labels");

            Iterator<String> keys = labels.keys();
            while ( keys.hasNext() ) {
                String key = keys.next();

                Map<String, String> item = new HashMap<>();
                item.put("name", labels.getString(key));
                item.put("value", key);

                items.add(item);
            }

        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

        // Needed because JSONObject key order does not follow numeric value.
        Collections.sort(items, labelComparator);
    }

    /**
     * The list is kept by reference and is not sorted.
     */
    public ThingOptionAdapter(DeviceBaseActivity context, List<Map<String, String>> items, JSONObject status,
                              OptionListener listener) {
        this.context = context;
        this.listener = listener;

        this.status = status;
        this.holders = new HashMap<>();

        this.items = items;
    }

    @Override
    public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_thing_dash_toggle_functions_rv,
                parent, false);
        return new OptionViewHolder(v);
    }

    /**
     * Acts only on holders bound so far.
     */
    public void resetIndicators() {
        for(OptionViewHolder holder : holders.values()) {
            holder.button.setCompoundDrawablesWithIntrinsicBounds(indicatorOff, null ,null, null);
        }
    }

    /**
     * Takes an option value, since holders is keyed by value; if no holder matches, every
     * indicator stays off.
     */
    public void selectIndicator(int pos) {
        OptionViewHolder holder = holders.get(pos);
        if(holder != null) {
            holder.button.setCompoundDrawablesWithIntrinsicBounds(indicatorOn, null, null, null);
        }
    }

    /**
     * Rebinds every row so each applies the new power and timer state.
     */
    public void setStatus(JSONObject status) {
        this.status = status;
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    public void disableAll() {
        for(OptionViewHolder holder : holders.values()) {
            holder.button.setEnabled(false);
        }
    }

    public void enableAll() {
        for (OptionViewHolder holder: holders.values()) {
            holder.button.setEnabled(true);
        }
    }

    @Override
    public void onBindViewHolder(OptionViewHolder holder, final int position) {
        Map<String, String> item = items.get(position);
        String name = item.get("name");
        // requireNonNull throws if an item has no "value".
        final int value = Integer.parseInt(Objects.requireNonNull(item.get("value")));

        holder.button.setText(name);

        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onOptionSelected(value);
                }
            }
        });

        // Loaded on each bind, so before the first bind both indicator fields are null and
        // resetIndicators or selectIndicator set no drawable.
        indicatorOn = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_state_button_indicator_on, null);
        indicatorOff = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_state_button_indicator_off, null);

        // Drops the holder's entry under any earlier value before adding it under the new one. A
        // holder moved from value 5 to 30 is then found only under 30.
        holders.values().remove(holder);
        holders.put(value, holder);

        // The power-on branch enables the buttons and marks the current timer; the power-off
        // branch disables them.
        if (status != null && status.optInt("pow",0) != 0) {
            // With {"pow":1,"timer":30}, every bound button is enabled and only the one with value
            // 30 is lit.
            int newTimer = status.optInt("timer",0);
            enableAll();
            resetIndicators();
            selectIndicator(newTimer);

        } else {
            resetIndicators();
            disableAll();
        }
    }

    /**
     * Holds the single option button of the row layout.
     */
    public static class OptionViewHolder extends RecyclerView.ViewHolder {
        private Button button;

        public OptionViewHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.fragment_switchBoard_dashboard_thingToggle_button);

        }
    }

    /**
     * Receives the int value of the tapped option.
     */
    public interface OptionListener{
        void onOptionSelected(int index);
    }
}
