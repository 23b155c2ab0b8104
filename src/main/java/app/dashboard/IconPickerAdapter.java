/*
 * Shows drawable ids as selectable icons for a routine and highlights the icon whose resource name
 * matches the current selection. On a tap it writes that name into the activity's routine, hides
 * the keyboard and moves the highlight. Binding and clicks share the selection through
 * selectedIcon and selectedHolder. Holders are made non-recyclable, so a stored holder keeps
 * showing the item it was bound to.
 */
package app.dashboard;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;
import com.galvoza.bratelor.user.ui.CreateOrEditRoutineActivity;

import java.util.List;

public class IconPickerAdapter extends RecyclerView.Adapter<IconPickerAdapter.IconViewHolder> {

    private List<Integer> icons;
    /**
     * Resource entry name of the chosen icon, compared with each bound item's name. When it is
     * null, no item starts highlighted.
     */
    private String selectedIcon;

    private CreateOrEditRoutineActivity activity;

    /**
     * Holder currently drawn as selected, kept so the next tap can clear its highlight. It is null
     * until a matching item is bound or an icon is tapped.
     */
    private IconViewHolder selectedHolder = null;
    private int selectedPosition;

    public IconPickerAdapter(List<Integer> drawables, CreateOrEditRoutineActivity activity, String icon) {
        this.icons = drawables;
        this.activity = activity;
        this.selectedIcon = icon;
    }

    /**
     * Static helper usable from any activity; it asks the input method service to hide the soft
     * keyboard for the window of the focused view.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the current focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void onIconSelected(String icon, final IconViewHolder holder, final int i, View v) {

        hideKeyboard(activity);

        // The name goes straight into the routine object held by the activity, and then into
        // selectedIcon so that later binds highlight the same item.
        activity.getRoutine().setIco(icon);
        this.selectedIcon = icon;

        holder.icon.setColorFilter(Color.parseColor("#FFFFFF"));
        holder.container.setBackground(activity.getResources().getDrawable(R.drawable.routines_rounded_corners));

        this.selectedPosition = i;

        // The old highlight is cleared only when it belongs to a different adapter position, so
        // tapping the icon that is already selected leaves it white on the rounded background.
        if (selectedHolder != null && holder.getAdapterPosition() != selectedHolder.getAdapterPosition()) {

            selectedHolder.icon.setColorFilter(Color.parseColor("#5E5E5E"));
            selectedHolder.container.setBackground(null);
        }

        this.selectedHolder = holder;
    }

    @Override
    public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewholder_view_icons_adapter, parent, false);
        return new IconViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return icons.size();
    }

    @Override
    public void onBindViewHolder(final IconViewHolder h, final int i) {

        Integer r = icons.get(i);

        // With recycling off, each holder stays tied to one item. That is what lets selectedHolder
        // be kept and later unhighlighted without touching a row that now shows another icon.
        h.setIsRecyclable(false);
        selectedPosition = h.getAdapterPosition();

        h.icon.setImageDrawable(activity.getResources().getDrawable(r));

        // Strips the package and type prefix from the full resource name. For example, a name of
        // the form package:drawable/ic_lamp becomes ic_lamp, the same form stored in selectedIcon
        // and passed to setIco.
        final String icon = activity.getResources().getResourceName(r).replace(activity.getPackageName() + ":drawable/", "");

        // Both branches set the tint and the background, so every holder is drawn from scratch on
        // each bind.
        if (selectedIcon != null && selectedIcon.equals(icon)) {

            h.icon.setColorFilter(Color.parseColor("#FFFFFF"));
            h.container.setBackground(activity.getResources().getDrawable(R.drawable.routines_rounded_corners));

            selectedPosition = 0;
            selectedHolder = h;

        } else {

            h.icon.setColorFilter(Color.parseColor("#5E5E5E"));
            h.container.setBackground(null);
        }

        h.container.setOnClickListener((View view) -> {

            // The index captured here is the bind-time position i, which onIconSelected stores as
            // selectedPosition.
            onIconSelected(icon, h, i, view);
        });
    }

    static class IconViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        LinearLayout container;

        IconViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.routines_icon_image);
            container = itemView.findViewById(R.id.scene_rv);
        }
    }
}
