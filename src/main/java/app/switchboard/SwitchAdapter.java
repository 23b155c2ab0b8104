/*
 * Shows a list of switches, each with a name, an on/off toggle, an edit icon and a timer icon, and
 * forwards taps to one SwitchActionListener. Binding maps each item's name to the holder showing
 * it, so refreshItem, disableAll and enableAll can update visible rows directly without rebinding.
 * SwitchItem carries each switch's name, display label, state and timer, and only state 1 is drawn
 * as on.
 */
package app.switchboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import toggle.ToggleEvent;

import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.features.toggleswitch.GalvozaSwitch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class SwitchAdapter extends RecyclerView.Adapter<SwitchAdapter.SwitchViewHolder> {

    public final String TAG = SwitchAdapter.class.getSimpleName();
    private final Context context;
    /**
     * Null until setListener is called; taps are dropped while it is null.
     */
    private SwitchActionListener listener;
    /**
     * When false, the edit icon is hidden, though its click handler is still set.
     */
    private final boolean interactive;
    private List<SwitchItem> items;
    /**
     * Maps an item name to the holder currently showing it; only holders that have been bound
     * appear here.
     */
    private final Map<String, SwitchViewHolder> holders;

    public interface SwitchActionListener {
         void onToggled(SwitchItem item, boolean state);
         void onEditClick(SwitchItem item);
         void onTimerClick(SwitchItem item);
    }

    SwitchAdapter(Context context, List<SwitchItem> items, boolean interactive) {
        this.context = context;
        this.items = items;
        this.interactive = interactive;
        holders = new HashMap<>();
    }

    @Override
    public SwitchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // The layout depends on whether the total item count is even, not on the row. With 4 items
        // every row uses viewholder_switches, and with 3 items every row uses
        // viewholder_switches_vertical.
        if (items.size() % 2 == 0) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.viewholder_switches, parent, false);
        }
        else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.viewholder_switches_vertical, parent, false);
        }

        return new SwitchViewHolder(v);
    }

    @Override
    public void onBindViewHolder(SwitchViewHolder holder, int position) {
        SwitchItem item = items.get(position);
        if (interactive) {
            holder.editIcon.setVisibility(View.VISIBLE);
        } else {
            holder.editIcon.setVisibility(View.GONE);
        }
        holder.nameText.setText(item.getLabel());
        // Listeners are set again on each bind, so a reused holder reports the item now bound and
        // not the one it showed before.
        holder.editIcon.setOnClickListener(view -> onEditClicked(item, view));

        holder.toggle.setOnToggledListener((toggleable, isOn) -> onToggled(item, toggleable, isOn));
        holder.timerIcon.setOnClickListener(view -> onTimerClicked(item, view));
        if (item.hasTimer()) {
            holder.timerIcon.setVisibility(View.VISIBLE);
        }
        else {
            holder.timerIcon.setVisibility(View.INVISIBLE);
        }
        // Holders are keyed by name; a recycled holder is first unmapped from its older name.
        holders.values().remove(holder);
        holders.put(item.getName(), holder);

        // State 0 is drawn as off here. Any other state is drawn through refreshItem, which finds
        // the holder by the name just mapped.
        if (item.getState() == 0) {
            holder.toggle.setOn(false);
            holder.timerIcon.setEnabled(false);
            holder.timerIcon.setColorFilter(context.getResources().getColor(R.color.disabled_timer_color));
        } else {
            refreshItem(item);
        }
    }

    @Override
    public void onViewRecycled(SwitchViewHolder holder) {
        holder.setIsRecyclable(false);
        super.onViewRecycled(holder);
    }

    private void onEditClicked(SwitchItem item, View view) {
        if (listener != null) {
            listener.onEditClick(item);
        }
    }

    /**
     * The ToggleEvent argument is not passed on; the listener gets only the item and the new on
     * state.
     */
    private void onToggled(SwitchItem item, ToggleEvent toggleEvent, boolean isOn) {
        if (listener != null) {
            listener.onToggled(item, isOn);
        }
    }
    private void onTimerClicked(SwitchItem item, View view) {
        if (listener != null) {
            listener.onTimerClick(item);
        }
    }

    public void setListener(SwitchActionListener listener) {
        this.listener = listener;
    }

    /**
     * Redraws the row for the item by name if that row is currently bound, and otherwise does
     * nothing. Only state 1 counts as on, so a state of 2 is drawn as off. When a row is on, its
     * timer icon takes the primary color only if the timer is positive.
     */
    public void refreshItem(SwitchItem item) {
        SwitchViewHolder holder = holders.get(item.getName());
        if (holder != null) {
            if (item.getState() == 1) {
                holder.toggle.setOn(true);
                holder.timerIcon.setEnabled(true);
                if (item.getTimer() > 0) {
                    holder.timerIcon.setColorFilter(context.getResources().getColor(R.color.colorPrimary));
                } else {
                    holder.timerIcon.setColorFilter(context.getResources().getColor(R.color.disabled_timer_color));
                }
            } else {
                holder.toggle.setOn(false);
                holder.timerIcon.setColorFilter(context.getResources().getColor(R.color.disabled_timer_color));
                holder.timerIcon.setEnabled(false);
            }
            holder.nameText.setText(item.getLabel());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class SwitchViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView editIcon;
        ImageView timerIcon;
        GalvozaSwitch toggle;
        public SwitchViewHolder(View v) {
            super(v);

            nameText =  v.findViewById(R.id.viewholder_switches_name);
            timerIcon = v.findViewById(R.id.viewholder_switches_schedule_timer_icon_imageView);
            toggle = v.findViewById(R.id.viewholder_switches_button);
            editIcon = v.findViewById(R.id.viewholder_switches_edit_icon);
        }
    }

    public static class SwitchItem {
        private final String name;
        private String label;
        private int state;
        private int timer;
        private boolean hasTimer;

        @SneakyThrows
        SwitchItem(JSONObject info, String alias, int initialState, int timer) {
            this.name = info.getString("name");
            // A blank alias such as "  " falls back to the label in info.
            if ((alias == null) || alias.trim().isEmpty()) {
                this.label = info.getString("label");
            } else {
                this.label = alias;
            }
            this.state = initialState;
            this.timer = timer;
            hasTimer = info.getJSONObject("config").has("timer");
        }

        public String getName() {
            return name;
        }

        public String getLabel() {
            return label;
        }

        public int getState() {
            return state;
        }

        public int getTimer() {
            return timer;
        }

        public boolean hasTimer() {
            return hasTimer;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setState(int state) {
            this.state = state;
        }

        public void setTimer(int timer) {
            this.timer = timer;
        }
    }

    /**
     * Turns every bound toggle off and greys its timer icon. The toggles stay enabled, and the
     * items' states are not changed.
     */
    public void disableAll() {
        for (SwitchViewHolder holder : holders.values()) {
            holder.toggle.setOn(false);
            holder.timerIcon.setEnabled(false);
            holder.timerIcon.setColorFilter(context.getResources().getColor(R.color.disabled_timer_color));
        }
    }

    /**
     * Enables every bound toggle and timer icon but changes neither the on states nor the timer
     * colors.
     */
    public void enableAll() {
        for (SwitchViewHolder holder : holders.values()) {
            holder.timerIcon.setEnabled(true);
            holder.toggle.setEnabled(true);
        }
    }
}
