/*
 * Shows a list of Device2 routines as rows, each with the routine's name and an icon looked up by
 * its ico string, and keeps one routine selected by id. Tapping a row stores that row's id as the
 * selection, redraws every row so only the matching one is highlighted, and then passes the id to
 * the listener. The id given to the constructor stays highlighted until the first tap replaces it.
 */
package app.scenes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.Device2;
import com.galvoza.bratelor.R;

import java.util.List;

public class RoutineAdapter extends RecyclerView.Adapter<RoutineAdapter.RoutineViewHolder> {

    public interface RoutineSelectListener {
        void onRoutineSelected(String routineId);
    }

    /**
     * The caller's list reference is kept as is. getItemCount and onBindViewHolder read it
     * directly, so changes to it appear only after the adapter is redrawn.
     */
    private final List<Device2> routines;
    private final RoutineSelectListener listener;
    private final Context context;
    /**
     * May be null. The match uses equalsIgnoreCase, so a null id highlights no row, and ids that
     * differ only in letter case count as the same routine.
     */
    private String selectedRoutineId;

    static class RoutineViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout routineLayout;
        TextView nameView;
        ImageView iconView;

        RoutineViewHolder(final View view) {
            super(view);
            routineLayout = view.findViewById(R.id.view_scene_routine_rl);
            nameView = view.findViewById(R.id.view_scene_routine_name_tv);
            iconView = view.findViewById(R.id.view_scene_routine_icon);
        }
    }

    public RoutineAdapter(Context context, List<Device2> routines, String selectedRoutineId,
                          RoutineSelectListener listener) {
        this.context = context;
        this.routines = routines;
        this.selectedRoutineId = selectedRoutineId;
        this.listener = listener;
    }

    /**
     * The selection is set before notifyDataSetChanged, so the redraw already highlights the
     * tapped row and clears the old one. The listener is optional and is told afterwards.
     */
    private void onRoutineClick(Device2 routinePojo, View view) {
        this.selectedRoutineId = routinePojo.getId();
        this.notifyDataSetChanged();

        if(null != this.listener) {
            this.listener.onRoutineSelected(this.selectedRoutineId);
        }
    }

    @Override
    public int getItemCount() {
        return routines.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RoutineViewHolder viewHolder, int position) {
        Device2 routinePojo = routines.get(position);
        viewHolder.nameView.setText(routinePojo.getName());
        // The drawable is resolved by name at runtime, so each ico value must match the name of a
        // drawable resource in this app's package.
        viewHolder.iconView.setImageResource(context.getResources().getIdentifier(routinePojo.getIco(),
                "drawable", context.getPackageName()));
        // highlight the selected routine
        if(routinePojo.getId().equalsIgnoreCase(selectedRoutineId)) {
            // Both branches set the background, icon tint and text colour. Holders are recycled,
            // and a row reused after being highlighted would otherwise keep the accent colours.
            viewHolder.routineLayout.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.colorAccent, null));
            viewHolder.iconView.setImageTintList(ColorStateList.valueOf(ResourcesCompat.getColor(context.getResources(), R.color.white, null)));
            viewHolder.nameView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.white, null));
        }
        else {
            viewHolder.routineLayout.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.white, null));
            viewHolder.iconView.setImageTintList(ColorStateList.valueOf(ResourcesCompat.getColor(context.getResources(), R.color.black, null)));
            viewHolder.nameView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.black, null));
        }

        // The lambda captures the routine bound at this position, and each rebind replaces the
        // listener.
        viewHolder.routineLayout.setOnClickListener((view) -> onRoutineClick(routinePojo, view));
    }

    @Override
    public RoutineViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View view = LayoutInflater.from(viewGroup.getContext())
                                  .inflate(R.layout.viewholder_scene_routine_layout, viewGroup, false);
        return new RoutineViewHolder(view);
    }
}
