/*
 * Shows a routine's toggle features as tappable rows, each flipping a 0/1 value held per feature
 * name. The constructor builds a private switchStates object with one entry per feature, taken
 * from the given states or set to 0. Binding paints each row from that object. Clicks change it in
 * place. getSwitchStates hands out the live object for saving. holdersByKey maps a feature name to
 * the holder showing it, so updateSwitchState can repaint a row from outside.
 */
package app.dashboard;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;
import com.galvoza.bratelor.user.ui.CreateOrEditRoutineActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.ToggleFeatureConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class RoutineSwitchAdapter extends RecyclerView.Adapter<RoutineSwitchAdapter.SwitchViewHolder> {
    private static final String TAG = "f";
    private final CreateOrEditRoutineActivity activity;
    private final List<ToggleFeatureConfig> features;
    /**
     * initialStates keeps the caller's object by reference. switchStates is this adapter's own
     * copy, so toggles never write into the caller's JSON.
     */
    private final JSONObject switchStates, initialStates;
    private final Map<String, SwitchViewHolder> holdersByKey;

    class SwitchViewHolder extends RecyclerView.ViewHolder {
        TextView statusText, nameText;
        View container;

        SwitchViewHolder(View v) {
            super(v);

            statusText = v.findViewById(R.id.dialog_device_config_switch_power_OnOff_textView);
            nameText = v.findViewById(R.id.dialog_device_config_switch_power_name_textView);
            container = v.findViewById(R.id.dialog_device_config_switch_power_view);
        }
    }

    public RoutineSwitchAdapter(CreateOrEditRoutineActivity activity,
                                List<ToggleFeatureConfig> features, JSONObject switchStates) {
        this.activity = activity;
        this.features = features ;
        this.initialStates = switchStates;
        holdersByKey = new HashMap<>();

        // Example: features "s1" and "s2" with given states {"s1":1} give {"s1":1,"s2":0}. optInt
        // turns a value that is not a number into 0.
        this.switchStates = new JSONObject();

        for (ToggleFeatureConfig fs : features) {
            try {
                String key = fs.getName();

                if(switchStates.has(key)) {
                    this.switchStates.put(key, switchStates.optInt(key));
                } else {
                    this.switchStates.put(key, 0);
                }
            } catch (JSONException e) {
                Log.d(TAG, e.toString());
            }
        }
    }

    @Override
    public SwitchViewHolder onCreateViewHolder(ViewGroup p, int viewType) {
        View view = LayoutInflater.from(p.getContext())
                .inflate(R.layout.dialog_routine_switch_adapter, p, false);

        return new SwitchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SwitchViewHolder holder, final int pos) {
        final ToggleFeatureConfig fs = features.get(pos);

        String label = "";
        // These fallbacks are used only if getName or getLabel throws; the row then shows an empty
        // name under key " ".
        String key = " ";

        try {
            key = fs.getName();
            label = fs.getLabel();

            // The initial value is copied only when no state exists yet, so a toggle made earlier
            // survives when the row scrolls out and is bound again.
            if(initialStates.has(key) && !switchStates.has(key)) {
                switchStates.put(key, initialStates.optInt(key));
            }
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }

        holder.nameText.setText(label);

        // A reused holder is first removed from the key it showed before, so no key points to a
        // row that now shows another feature. values().remove drops only the first entry that
        // matches.
        holdersByKey.values().remove(holder);
        holdersByKey.put(key, holder);
        final String _key = key;

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The state is read at click time, not bind time. A missing key reads as 0, so
                    // the first tap turns the switch on.
                    final int keyState = switchStates.optInt(_key, 0);

                    if (keyState == 0) {
                        switchStates.put(_key, 1);
                        holder.statusText.setText(activity.getResources().getString(R.string.dialog_switch_board_on_tv));
                        holder.container.setBackground(activity.getResources().getDrawable(R.drawable.tab_background_selected_green));
                    } else {
                        switchStates.put(_key, 0);
                        holder.statusText.setText(activity.getResources().getString(R.string.user_room_adpter_off_tv));
                        holder.container.setBackground(activity.getResources().getDrawable(R.drawable.rounded_corners));
                    }
                } catch (JSONException e) {
                    Log.w(TAG, e.toString());
                }
            }
        });

        // The look is always set from switchStates on bind, because a reused holder still shows
        // the previous row's colours and text.
        updateSwitchState(key);
    }

    public void updateSwitchState(String key) {
        SwitchViewHolder holder = holdersByKey.get(key);

        if (holder != null) {

            // Any value other than 1 is drawn as off.
            if (switchStates.optInt(key) == 1) {
                holder.statusText.setText(activity.getResources().getString(R.string.dialog_switch_board_on_tv));
                holder.container.setBackground(activity.getResources().getDrawable(R.drawable.tab_background_selected_green));
            } else {
                holder.statusText.setText(activity.getResources().getString(R.string.user_room_adpter_off_tv));
                holder.container.setBackground(activity.getResources().getDrawable(R.drawable.rounded_corners));
            }
        }
    }

    @Override
    public int getItemCount() {
        return features.size();
    }

    public JSONObject getSwitchStates() {
        // This is the live object: taps made after this call still change it.
        return switchStates;
    }
}
