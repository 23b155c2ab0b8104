/*
 * Shows a row of text tabs, capitalising the first letter of each label, and draws the selected
 * tab with the accent colour and a visible indicator. A tap recolours the tapped holder, greys out
 * the previously selected one, stores the new one in selectedHolder and tells the
 * TabSelectListener. During binding, a tab named switches is drawn selected; failing that, the tab
 * at position 0 is.
 */
package app.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;

import java.util.List;

public class RoutineTabAdapter extends RecyclerView.Adapter<RoutineTabAdapter.TabViewHolder> {

    private final List<String> tabs;
    private final Context context;
    private final TabSelectListener listener;

    /**
     * Shared between binding and clicks so that a tap can undo the previous highlight. It is null
     * until a tab is bound as selected or tapped.
     */
    private TabViewHolder selectedHolder;


    public RoutineTabAdapter(Context context, List<String> tabs, TabSelectListener listener) {
        this.context = context;
        this.tabs = tabs;
        this.listener = listener;
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.routine_switch_tabs_layout, parent, false);

        return new TabViewHolder(itemView);
    }

    private void selectTab(TabViewHolder holder, String controlType, View view) {

        holder.label.setTextColor(context.getResources().getColor(R.color.colorAccent));
        holder.indicator.setVisibility(View.VISIBLE);

        // Skipped when the tapped holder is already the selected one, so tapping it again leaves
        // it highlighted.
        if (selectedHolder != null && holder.getAdapterPosition() != selectedHolder.getAdapterPosition()) {

            selectedHolder.indicator.setVisibility(View.INVISIBLE);
            selectedHolder.label.setTextColor(context.getResources().getColor(R.color.grey));
        }

        selectedHolder = holder;

        // The listener is optional; when it is null, there is no callback.
        if (listener != null) {

            listener.onTabSelected(controlType);
        }
    }

    @Override
    public void onBindViewHolder(TabViewHolder holder, int position) {

        String tab = tabs.get(position);
        // Upper-cases the first character, so lights becomes Lights. An empty tab string would
        // throw StringIndexOutOfBoundsException here.
        String controlType = tab.substring(0, 1).toUpperCase() + tab.substring(1);

        holder.label.setText(controlType);
        // Each bind first resets the tab to the unselected look, so a recycled holder does not
        // keep an old highlight.
        holder.indicator.setVisibility(View.INVISIBLE);
        holder.label.setTextColor(context.getResources().getColor(R.color.grey));

        holder.label.setOnClickListener(view -> selectTab(holder, controlType, view));

        // A switches tab, matched without regard to case, is drawn selected without calling the
        // listener.
        if (controlType.equalsIgnoreCase("switches")) {

            holder.label.setTextColor(context.getResources().getColor(R.color.colorAccent));
            holder.indicator.setVisibility(View.VISIBLE);

            selectedHolder = holder;

        } else if (position == 0) {

            holder.label.setTextColor(context.getResources().getColor(R.color.colorAccent));
            holder.indicator.setVisibility(View.VISIBLE);

            selectedHolder = holder;

            if (listener != null) {

                listener.onTabSelected(tabs.get(0));
            }
        }
    }


    @Override
    public int getItemCount() {
        return tabs.size();
    }

    static class TabViewHolder extends RecyclerView.ViewHolder {

        TextView label;

        View indicator;

        TabViewHolder(View itemView) {
            super(itemView);

            label = itemView.findViewById(R.id.dialog_routine_switch_switches_tv);
            indicator = itemView.findViewById(R.id.dialog_routine_switchboard_config_view);
        }
    }

    public interface TabSelectListener {

        void onTabSelected(String label);
    }
}
