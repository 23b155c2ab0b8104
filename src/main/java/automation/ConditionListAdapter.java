/*
 * Binds condition names, with optional matching icons, to RecyclerView rows and reacts to taps. A
 * tap writes the tapped name into the static CreateAutomationRoutineActivity.routineName and asks
 * the activity to show a ConditionNameFragment, which reads that field back as its heading. The
 * static field is the only state passed between the two screens. The same adapter serves the
 * top-level list with icons and the sub-condition list without them.
 */
package automation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;
import com.galvoza.bratelor.user.ui.automation.CreateAutomationRoutineActivity;

import java.util.List;

public class ConditionListAdapter extends RecyclerView.Adapter<ConditionListAdapter.ConditionViewHolder> {
    List<String> names;
    List<Integer> icons;
    CreateAutomationRoutineActivity activity;

    /**
     * Looks up the three child views once per inflated row, so binding a recycled row only sets
     * values.
     */
    public static class ConditionViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        ImageView icon;
        TextView nameText;

        public ConditionViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.viewholder_automation_conditions_linearLayout);
            icon = itemView.findViewById(R.id.viewholder_automation_conditions_icon_imageView);
            nameText = itemView.findViewById(R.id.viewholder_automation_conditions_name_textView);
        }
    }

    public ConditionListAdapter(List<String> names, List<Integer> icons, CreateAutomationRoutineActivity activity) {
        this.names = names;
        this.icons = icons;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // The row count comes from names alone; a non-empty icon list shorter than names makes
        // icons.get(position) throw IndexOutOfBoundsException.
        return names.size();
    }

    @Override
    public void onBindViewHolder(ConditionViewHolder holder, final int position) {
        holder.nameText.setText(names.get(position));

        // A null or empty icon list hides the icon view instead of binding one, which is how
        // ConditionNameFragment's list shows text only.
        if (icons != null && !icons.isEmpty()) {
            holder.icon.setImageDrawable(activity.getResources().getDrawable(icons.get(position)));
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        // The lambda captures the position at bind time; the lists are never changed after
        // construction, so the position stays valid.
        holder.container.setOnClickListener(view -> onItemClick(position, view));
    }

    private void onItemClick(int position, View view) {
        // Rows in ConditionNameFragment's list run the same code, so a tap there stores the
        // sub-condition name and opens a new ConditionNameFragment.
        CreateAutomationRoutineActivity.routineName = names.get(position);
        activity.showFragment(new ConditionNameFragment());
    }

    @Override
    public ConditionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_automation_conditions, parent, false);
        return new ConditionViewHolder(view);
    }
}
