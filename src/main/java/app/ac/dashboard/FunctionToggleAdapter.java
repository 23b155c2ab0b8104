/*
 * Binds a grid of buttons, one per entry, where each entry is a {name, label} object. The
 * constructor adds the toggle configs first, then the optional input property, then the optional
 * labeled item, and that order is the display order. Binding records each holder under its name in
 * holders, which lets resetIndicators, updateIndicator, enableAll and disableAll reach the bound
 * buttons directly. A click passes the name to the ToggleListener. setStatus swaps the status JSON
 * and rebinds every row, which reapplies the enabled states and indicators.
 */
package app.ac.dashboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.model.InputProperty;
import app.model.LabeledItem;
import app.model.ToggleFeatureConfig;

import com.galvoza.bratelor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FunctionToggleAdapter
        extends RecyclerView.Adapter<FunctionToggleAdapter.ToggleViewHolder> {

    /**
     * Maps each name to the holder currently bound to it; names whose rows are not bound cannot be
     * reached.
     */
    private final Map<String, ToggleViewHolder> holders;

    private final List<JSONObject> entries = new ArrayList<>();

    private final List<ToggleFeatureConfig> functions;

    private JSONObject status;

    private final Context context;

    private ToggleListener listener;

    /**
     * Both indicator drawables are loaded during every bind, before any indicator is set, and
     * holders is empty until the first bind.
     */
    private Drawable onDrawable;

    private Drawable indicatorOff;

    private static final String TAG
            = "o";

    /**
     * Iterates functions, so it must not be null. An entry whose JSON cannot be built is logged
     * and left out.
     */
    public FunctionToggleAdapter(Context ctx,
                                 List<ToggleFeatureConfig> functions,
                                 JSONObject status,
                                 ToggleListener listener,
                                 InputProperty inputProperty,
                                 LabeledItem labeledItem) {
        this.functions = functions;
        this.context = ctx;
        this.status = status;
        this.listener = listener;
        this.holders = new HashMap<>();

        for (ToggleFeatureConfig f : functions) {
            try {
                JSONObject json = new JSONObject();
                json.put("name", f.getName());
                json.put("label", f.getLabel());
                entries.add(json);
            } catch (JSONException e) {
                Log.d(TAG, e.toString());
            }
        }
        if(inputProperty!=null){
            try {
                JSONObject json = new JSONObject();
                json.put("name", inputProperty.getName());
                json.put("label", inputProperty.getLabel());
                entries.add(json);
            } catch (JSONException e) {
                Log.d(TAG, e.toString());
            }
        }
        if (labeledItem!=null) {
            try {
                JSONObject json = new JSONObject();
                json.put("name", labeledItem.getName());
                json.put("label", labeledItem.getLabel());
                entries.add(json);
            } catch (JSONException e) {
                Log.d(TAG, e.toString());
            }
        }
    }

    @NonNull
    @Override
    public ToggleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View holderView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_thing_dash_toggle_functions_rv, parent, false);
        return new ToggleViewHolder(holderView);

    }

    @Override
    public void onBindViewHolder(@NonNull ToggleViewHolder holder, int position) {
        JSONObject json = entries.get(position);
        holder.setIsRecyclable(true);

        String label;
        final String name;
        try {
            label = json.getString("label");
            name = json.getString("name");

        } catch (JSONException e) {
            Log.w(TAG, e.toString());
            return;
        }

        // Removes any earlier name mapped to this recycled holder, so one holder never serves two
        // names.
        holders.values().remove(holder);
        holders.put(name, holder);

        // Set friendly name
        final int resId = context.getResources().getIdentifier("app_thing_config_" + label, "string",
                context.getApplicationContext().getPackageName());
        // For a label such as "swing", this looks up the string resource app_thing_config_swing. A
        // result of 0 means there is no such resource, so the raw label is shown.
        if (resId != 0) {
            holder.button.setText(resId);
        } else {
            holder.button.setText(label);
        }

        holder.button.setOnClickListener(view -> FunctionToggleAdapter.this.notifyListener(name, view));

        onDrawable = context.getApplicationContext().getResources().getDrawable(R.drawable.ic_state_button_indicator_on);
        indicatorOff = context.getApplicationContext().getResources().getDrawable(R.drawable.ic_state_button_indicator_off);

        // With a nonzero "pow", buttons are enabled and this row's indicator follows status[name];
        // "clean" equal to 1 then disables every button but keeps the indicators. Otherwise all
        // indicators turn off and all buttons are disabled. Both branches act on every bound
        // holder, not just this one.
        if (status != null && status.optInt("pow", 0) != 0) {
            enableAll();
            updateIndicator(name, status.optInt(name, 0));
            if(status.optInt("clean", 0)==1){
                disableAll();
            }
        } else {
            resetIndicators();
            disableAll();
        }


    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    public static class ToggleViewHolder extends RecyclerView.ViewHolder {
        final Button button;

        public ToggleViewHolder(View itemView) {
            super(itemView);

            button = itemView.findViewById(R.id.fragment_switchBoard_dashboard_thingToggle_button);
        }
    }

    public interface ToggleListener {
        void onToggle(String name);
    }

    private void notifyListener(String name, View view) {
       if(listener!=null){
           listener.onToggle(name);
       }
    }

    public void resetIndicators() {
        for (FunctionToggleAdapter.ToggleViewHolder holder : holders.values()) {
            holder.button.setCompoundDrawablesWithIntrinsicBounds(indicatorOff, null, null, null);
        }
    }

    /**
     * Names with no bound holder are ignored. Any nonzero value, such as 2, shows the "on" icon.
     */
    public void updateIndicator(String name, int value) {

        FunctionToggleAdapter.ToggleViewHolder holder = holders.get(name);
        if (holder != null) {
            if (value == 0) {
                holder.button.setCompoundDrawablesWithIntrinsicBounds(indicatorOff, null, null, null);

            } else {
                holder.button.setCompoundDrawablesWithIntrinsicBounds(onDrawable, null, null, null);

            }
        }
    }

    /**
     * Keeps this object and rebinds every row, so each bind reads the new "pow", "clean" and
     * per-name values.
     */
    public void setStatus(JSONObject status){
        this.status = status;
        notifyDataSetChanged();
    }

    public void disableAll(){
        for(FunctionToggleAdapter.ToggleViewHolder holder : holders.values()){
            holder.button.setEnabled(false);
        }
    }

    public void enableAll(){
        for(FunctionToggleAdapter.ToggleViewHolder holder : holders.values()){
            holder.button.setEnabled(true);
        }
    }
}
