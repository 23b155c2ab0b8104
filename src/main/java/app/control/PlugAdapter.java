/*
 * Shows a list of named switches as rows, each with a label, an on/off toggle, a timer icon and an
 * edit icon that appears only when the adapter is editable. Binding a row records its holder in a
 * map keyed by the item's name, so updateSwitchState, enableAll and disableAll can restyle rows
 * later without rebinding them. Taps on the toggle, timer and edit icon go through private
 * handlers to one PlugListener, set via setListener. Only state 1 is shown as on, and the timer
 * icon gets the primary tint only when the switch is on and has a positive timer value.
 */
package app.control;

import android.app.Dialog;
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

import org.json.JSONObject;

/**
 * Adapter for the {@link androidx.recyclerview.widget.RecyclerView} that will show the switches.
 */
public class PlugAdapter extends RecyclerView.Adapter<PlugAdapter.PlugViewHolder> {
    public final String TAG = app.control.PlugAdapter.class.getSimpleName();
    /**
     * Rows indexed by adapter position; the constructor keeps the caller's list by reference, so
     * later changes to it show up after a notify.
     */
    private List<SwitchItem> items;
    private Context context;
    /**
     * Fixed at construction and used only to show or hide the edit icon.
     */
    private boolean editable;
    /**
     * Maps each bound item's name to the holder now showing it; filled in onBindViewHolder, so
     * rows never bound are not reached by updateSwitchState, enableAll or disableAll.
     */
    private Map<String, PlugViewHolder> holdersByName;
    private PlugListener listener;
    /**
     * Dismissed if still showing when the adapter is detached from its RecyclerView.
     */
    private Dialog dialog;

    /**
     * Parametrize Constructor method
     *
     * @param context  context
     * @param items    list
     * @param editable whether the edit icon is shown
     */
    PlugAdapter(Context context, List<SwitchItem> items, boolean editable) {
        this.context = context;
        this.items = items;
        this.editable = editable;
        holdersByName = new HashMap<>();
    }

    /**
     * onEdit switch name.
     *
     * @param item list item
     * @param view view
     */
    private void onEditClicked(SwitchItem item, View view) {
        // Taps made before setListener is called are dropped.
        if (listener != null) {
            listener.onEditClick(item);
        }

    }

    /**
     * onToggled switch OFF and ON.
     * @param item SwitchItem list item
     * @param view the toggled view
     * @param on   state of toggle switch
     */
    private void onToggled(SwitchItem item, ToggleEvent view, boolean on) {
        if (listener != null) {
            listener.onToggled(item, on);
        }

    }

    /**
     * onTimer.
     * @param item sItem list item
     * @param view imageview
     */
    private void onTimerClicked(SwitchItem item, View view) {
        if (listener != null) {
            listener.onTimerClick(item);
        }
    }


    /**
     * Enables the timer icon and the toggle of every bound row.
     */
    public void enableAll() {
        // Only re-enables the views; toggle position and timer tint stay as disableAll left them
        // until the row is rebound or updateSwitchState runs.
        for (PlugViewHolder holder : holdersByName.values()) {
            holder.timerIcon.setEnabled(true);
            holder.toggleSwitch.setEnabled(true);
        }
    }

    /**
     * Get the holders for the children
     * @return the holders
     */
    public Map<String, PlugViewHolder> getViewHolders() {
        // Returns the live map, so callers see holders added by later binds.
        return holdersByName;
    }

    @Override
    public void onBindViewHolder(final PlugViewHolder holder, int position) {
        final SwitchItem item = items.get(position);
        if (editable) {
            holder.editIcon.setVisibility(View.VISIBLE);
        } else {
            holder.editIcon.setVisibility(View.GONE);
        }

        holder.nameText.setText(item.getLabel());

        // All three listeners are set again on every bind because each lambda captures this item;
        // otherwise a reused holder would report its previous item.
        holder.editIcon.setOnClickListener(view -> onEditClicked(item, view));
        holder.toggleSwitch.setOnToggledListener((toggleableView, on) -> onToggled(item, toggleableView, on));
        holder.timerIcon.setOnClickListener(view -> onTimerClicked(item, view));
        // Drops the holder from whatever name it was mapped to before, e.g. a holder first bound
        // to "plug1" and then to "plug2" ends up only under "plug2".
        holdersByName.values().remove(holder);
        holdersByName.put(item.getName(), holder);

        // The put above must come first, because updateSwitchState finds the holder through the
        // map by item name.
        if (item.getState() == 0) {
            holder.toggleSwitch.setOn(false);
            holder.timerIcon.setEnabled(false);
            holder.timerIcon.setColorFilter(context.getResources().getColor(R.color.disabled_timer_color));
        } else {
            updateSwitchState(item);
        }
    }

    @Override
    public PlugViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_switches, parent, false);
        return new PlugAdapter.PlugViewHolder(itemView);
    }

    @Override
    public void onViewRecycled(PlugViewHolder holder) {
        if (holder instanceof PlugViewHolder) {
            holder.setIsRecyclable(false);
        }
        super.onViewRecycled(holder);
    }

    /**
     * Method used to set a {@link app.control.PlugAdapter.PlugListener} listener.
     *
     * @param listener listener
     */
    public void setListener(PlugListener listener) {
        this.listener = listener;
    }

    /**
     * Restyles the row now bound to the item's name and does nothing if none is bound. State 1
     * turns the toggle on and enables the timer; any other state turns it off and disables it. For
     * example, state 1 with timer value 0 gives an enabled but grey timer icon. The label is
     * refreshed in both cases.
     */
    public void updateSwitchState(SwitchItem item) {
        PlugViewHolder holder = holdersByName.get(item.getName());
        if (holder != null) {
            if (item.getState() == 1) {
                holder.toggleSwitch.setOn(true);
                holder.timerIcon.setEnabled(true);
                if (item.getTimerValue() > 0) {
                    holder.timerIcon.setColorFilter(context.getResources().getColor(R.color.colorPrimary));
                } else {
                    holder.timerIcon.setColorFilter(context.getResources().getColor(R.color.disabled_timer_color));
                }
            } else {
                holder.toggleSwitch.setOn(false);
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

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Keeps the dialog from staying on screen once the list no longer uses this adapter.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }


    }

    /**
     * Forces every bound row off and locks its toggle and timer; only the views change, the
     * SwitchItem state is left as is, so a rebind or updateSwitchState restores rows from that
     * state.
     */
    public void disableAll() {
        for (PlugViewHolder holder : holdersByName.values()) {
            holder.toggleSwitch.setEnabled(false);
            holder.toggleSwitch.setOn(false);
            holder.timerIcon.setEnabled(false);
            holder.timerIcon.setColorFilter(context.getResources().getColor(R.color.disabled_timer_color));

        }
    }

    /**
     * Simple listener class to send out switch info to parent holders
     */
    public interface PlugListener {
        /**
         * enabled is the new toggle position the user just set.
         */
        void onToggled(SwitchItem item, boolean enabled);
        void onEditClick(SwitchItem item);
        void onTimerClick(SwitchItem item);
    }


    /**
     * View holder for the {@link app.control.PlugAdapter}
     */
    public static class PlugViewHolder extends RecyclerView.ViewHolder {

        TextView nameText; //switch name text
        ImageView timerIcon; //timer image
        GalvozaSwitch toggleSwitch; //switch the toggles
        ImageView editIcon; //edit icon

        /**
         * Parameterize Constructor method
         *
         * @param itemView itemview
         */
        public PlugViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.viewholder_switches_name);
            timerIcon = itemView.findViewById(R.id.viewholder_switches_schedule_timer_icon_imageView);
            toggleSwitch = itemView.findViewById(R.id.viewholder_switches_button);
            editIcon = itemView.findViewById(R.id.viewholder_switches_edit_icon);
        }
    }

    /**
     * Switch item used with the {@link app.control.PlugAdapter.PlugViewHolder}
     */
    public static class SwitchItem {

        private int state;
        private int timerValue;
        private String label;
        private final String name;

        /**
         * The name always comes from the JSON "name"; a null or blank label such as "  " falls
         * back to the JSON "label". A missing key throws JSONException, which rethrow passes on
         * unchecked.
         */
        SwitchItem(JSONObject item, String label, int state, int timerValue) {
            try {
                this.name = item.getString("name");
                if(label == null || label.trim().isEmpty()) {
                    this.label = item.getString("label");
                } else {
                    this.label = label;
                }
                this.state = state;
                this.timerValue = timerValue;
            }catch (Throwable e){
                throw rethrow(e);
            }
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

        public int getTimerValue() {
            return timerValue;
        }

        public void setLabel(String labelName) {
            this.label = labelName;
        }

        public void setState(int state) {
            this.state = state;
        }

        public void setTimerValue(int timerValue) {
            this.timerValue = timerValue;
        }

        // rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The cast is erased at runtime, so the original exception propagates unchanged. T is
            // inferred as RuntimeException at the caller, and the return type lets the constructor
            // write throw rethrow(e), so the final name field counts as definitely assigned.
            throw (T) thrown;
        }

    }

}
