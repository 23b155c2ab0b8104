/*
 * Shows one toggle button per device feature and reports taps by feature name. The two
 * constructors fill different lists, and `mode` chooses between them: "0" (ignoring case) uses the
 * FeatureConfig list, any other value the ToggleFeatureConfig list. Each bind looks up a localized
 * text for the feature label, stores its holder by feature name and sets the button state from
 * powerStatus; updateStatus swaps in a new status object and rebinds everything. The bulk enable,
 * disable and clear methods act only on holders already bound.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.FeatureConfig;
import app.model.ToggleFeatureConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class ThingToggleAdapter extends RecyclerView.Adapter<ThingToggleAdapter.ToggleViewHolder> {

    private static final String TAG = "a0";
    /**
     * Set only by the first constructor, so a mode other than "0" with that constructor makes
     * getItemCount fail on a null list.
     */
    private List<FeatureConfig> devices;
    /**
     * Set only by the second constructor and read only when mode is not "0".
     */
    private List<ToggleFeatureConfig> items;
    private final Context context;
    private String mode;
    /**
     * Keyed by feature name and filled in onBindViewHolder; a recycled holder stays stored under
     * its earlier name as well as the new one.
     */
    private Map<String, ToggleViewHolder> holders;

    /**
     * Both drawables are loaded on each bind and stay null until the first one.
     */
    private Drawable onIndicator;
    private Drawable offIndicator;

    private JSONObject powerStatus;

    private ToggleListener listener;

    public ThingToggleAdapter(Context context, List<FeatureConfig> devices, JSONObject powerStatus, String mode, ToggleListener listener) {
        this.devices = devices;
        this.context = context;
        this.mode = mode;
        this.powerStatus = powerStatus;
        this.listener = listener;
        holders = new HashMap<>();
    }

    public ThingToggleAdapter(Context context, List<ToggleFeatureConfig> devices, JSONObject powerStatus, String mode, ToggleListener listener, int i) {
        this.items = devices;
        this.context = context;
        this.mode = mode;
        this.powerStatus = powerStatus;
        this.listener = listener;
        holders = new HashMap<>();
    }

    @NonNull
    @Override
    public ToggleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_thing_dash_toggle_functions_rv, parent, false);
        return new ToggleViewHolder(view);
    }

    public void clearIndicators() {
        for (ToggleViewHolder th : holders.values()) {
            // The off drawable goes on the left of every stored button; nothing is drawn top,
            // right or bottom.
            th.button.setCompoundDrawablesWithIntrinsicBounds(offIndicator, null, null, null);
        }
    }

    public void updateStatus(JSONObject jobj) {
        // notifyDataSetChanged rebinds every row, so each button reads its indicator and enabled
        // state again from the new object.
        this.powerStatus = jobj;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // mode decides which list counts, matching the one onBindViewHolder reads.
        if(mode.equalsIgnoreCase("0")) {
            return this.devices.size();
        } else {
            return this.items.size();
        }
    }

    public static class ToggleViewHolder extends RecyclerView.ViewHolder {

        Button button;

        public ToggleViewHolder(@NonNull View itemView) {
            super(itemView);

            button = itemView.findViewById(R.id.fragment_switchBoard_dashboard_thingToggle_button);
        }
    }

    public void disableButtons() {
        for (ToggleViewHolder th : holders.values()) {
            th.button.setEnabled(false);
        }
    }

    public void enableButtons() {
        for (ToggleViewHolder th : holders.values()) {
            th.button.setEnabled(true);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ToggleViewHolder holder, int position) {
        final String name;
        String label = "";
        if(mode.equalsIgnoreCase("0")) {
            FeatureConfig d = this.devices.get(position);
            name = d.getName();
            try {
                label = d.getLabel();
            } catch (JSONException e) {
                Log.w(TAG, e.toString());
            }
        } else {
            ToggleFeatureConfig d = this.items.get(position);
            name = d.getName();
            try {
                label = d.getLabel();
            } catch (JSONException e) {
                Log.w(TAG, e.toString());
            }
        }

        // Spaces become underscores to form a resource name: the label "Night Mode" is looked up
        // as "app_thing_config_Night_Mode"; if no such string exists (id 0) the raw underscored
        // label is shown.
        label = label.replaceAll(" ", "_");

        int id = context.getResources().getIdentifier("app_thing_config_" + label, "string", context.getApplicationContext().getPackageName());
        if(id != 0) {
            holder.button.setText(id);
        } else {
            holder.button.setText(label);
        }

        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The listener gets the feature name, not the label shown on the button.
                    listener.onItemClick(name);
                }
            }
        });

        onIndicator = context.getApplicationContext().getResources().getDrawable(R.drawable.ic_state_button_indicator_on);
        offIndicator = context.getApplicationContext().getResources().getDrawable(R.drawable.ic_state_button_indicator_off);
        this.holders.put(name, holder);

        // Power is on when "pow" is present and nonzero: {"pow":1,"fan":0} enables all stored
        // buttons and gives "fan" the off indicator. A null status or a zero or missing "pow"
        // clears and disables every stored button.
        if(powerStatus != null && powerStatus.optInt("pow", 0) !=0) {
            enableButtons();
            if (powerStatus.optInt(name, 0) == 0) {
                holder.button.setCompoundDrawablesWithIntrinsicBounds(offIndicator, null, null, null);
            } else {
                holder.button.setCompoundDrawablesWithIntrinsicBounds(onIndicator, null, null, null);
            }
        } else {
            clearIndicators();
            disableButtons();
        }
    }

    public interface ToggleListener {
        void onItemClick(String feature);
    }
}
