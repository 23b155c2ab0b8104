/*
 * Binds each toggle feature to a button whose indicator reflects status, a JSON object mapping
 * feature names to numbers. setStatus replaces that object and rebinds every row. Holders are
 * remembered by feature name, so disableAll and enableAll can change buttons already on screen.
 * The enabled flag keeps rows bound later in step with those calls.
 */
package app.dashboard.fan2;

import android.content.Context;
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

import org.json.JSONException;
import org.json.JSONObject;

import app.model.ToggleFeatureConfig;

/**
 * Grid of on/off buttons, one per toggle feature. A button shows its feature's value in the
 * status (nonzero is on); a click asks the listener to set the opposite value.
 */
public class FunctionAdapter extends RecyclerView.Adapter<FunctionAdapter.FunctionViewHolder> {

    public interface FunctionListener {
        void onFunctionToggled(String name, boolean value);
    }

    private final Context context;
    private final List<ToggleFeatureConfig> functions;
    /**
     * Holder last bound for each feature name. It is used only to switch the enabled state of
     * visible buttons.
     */
    private final Map<String, FunctionViewHolder> holders = new HashMap<>();
    private JSONObject status;
    private FunctionListener listener;
    /**
     * Also applied at bind time, so rows bound after disableAll come up disabled.
     */
    private boolean enabled = true;

    public FunctionAdapter(Context context, List<ToggleFeatureConfig> functions, JSONObject status, FunctionListener listener) {
        this.context = context;
        this.functions = functions;
        this.status = status;
        this.listener = listener;
    }

    @NonNull
    @Override
    public FunctionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FunctionViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_thing_dash_toggle_functions_rv, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FunctionViewHolder holder, int position) {
        String name = functions.get(position).getName();
        String label;
        // A label that cannot be read falls back to the feature name.
        try {
            label = functions.get(position).getLabel();
        } catch (JSONException e) {
            label = name;
        }
        holders.put(name, holder);
        holder.button.setText(label);
        // A null status or a missing key counts as off. For example, with status {"fan": 2} the
        // fan button shows on, and a click sends false.
        boolean on = status != null && status.optInt(name, 0) != 0;
        holder.button.setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(on
                ? R.drawable.ic_state_button_indicator_on : R.drawable.ic_state_button_indicator_off), null, null, null);
        holder.button.setEnabled(enabled);
        // on is captured at bind time, so until setStatus triggers a rebind, repeated clicks keep
        // sending the same value.
        holder.button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onFunctionToggled(name, !on);
            }
        });
    }

    @Override
    public int getItemCount() {
        return functions.size();
    }

    public void setStatus(JSONObject status) {
        this.status = status;
        // Rebinding every row refreshes each indicator and the value each click will send.
        notifyDataSetChanged();
    }

    public void setFunctionListener(FunctionListener listener) {
        this.listener = listener;
    }

    public void disableAll() {
        setAllEnabled(false);
    }

    public void enableAll() {
        setAllEnabled(true);
    }

    private void setAllEnabled(boolean enabled) {
        this.enabled = enabled;
        for (FunctionViewHolder holder : holders.values()) {
            holder.button.setEnabled(enabled);
        }
    }

    static class FunctionViewHolder extends RecyclerView.ViewHolder {
        final Button button;

        FunctionViewHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.fragment_switchBoard_dashboard_thingToggle_button);
        }
    }
}
