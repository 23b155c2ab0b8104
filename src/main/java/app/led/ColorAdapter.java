/*
 * Binds color swatches to a RecyclerView, with two parallel lists indexed by position: colors
 * gives the shown value, and ids gives the value passed to FunctionListener.onColorSelected when a
 * swatch is tapped. A swatch equal to the black resource color is drawn as an add button. A swatch
 * equal to white shows a day image whose tap calls onAddRequested. Every bound holder is recorded
 * by color, so enablePalettes and disablePalettes can switch them all, and each bind reapplies
 * that switch from the "pow" entry of the shared device-state JSON.
 */
package app.led;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ViewHolder> {
    /**
     * Must be at least as long as ids, because getItemCount uses ids.size() and onBindViewHolder
     * reads colors.get(position).
     */
    private final List<Integer> colors;
    private final List<Integer> ids;
    private final Context context;
    /**
     * Keyed by color, so two positions with the same color keep only the holder bound last.
     * Entries are never removed, so a holder rebound to a new color also stays under its old key.
     */
    private final Map<Integer, ViewHolder> holdersByColor;
    /**
     * Read again on each bind, so changes made by the caller take effect only when a holder is
     * next bound.
     */
    private final JSONObject deviceState;
    private RecyclerView recyclerView;
    private final FunctionListener listener;

    public ColorAdapter(Context context, List<Integer> colorResIds, List<Integer> resourceIds, JSONObject deviceState, FunctionListener listener) {
        this.context = context;
        this.colors = colorResIds;
        this.ids = resourceIds;
        this.holdersByColor = new HashMap<>();
        this.deviceState = deviceState;
        this.listener = listener;
    }

    public interface FunctionListener {
        void onColorSelected(int color, RecyclerView recyclerView);

        void onAddRequested();
    }

    @Override
    public ColorAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View viewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_led_dashboard_rv, parent, false);
        return new ViewHolder(viewItem);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int color = colors.get(position);
        int resId = ids.get(position);
        // The comparison is against a resolved color from getColor, so colors must hold ARGB
        // values for the black and white cases to match.
        if (color == context.getResources().getColor(R.color.black)) {
            holder.colorHolderView.setCardBackgroundColor(Color.WHITE);
            Drawable addButton = androidx.core.content.res.ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_add_color, null);
            holder.paletteView.setBackground(addButton);
        } else {
            // Restores the card color and palette background captured in the ViewHolder
            // constructor, undoing add-button styling left on a recycled holder.
            holder.colorHolderView.setCardBackgroundColor(holder.holderBackground);
            holder.paletteView.setBackground(holder.paletteBackground);
            holder.paletteView.setCardBackgroundColor(color);
        }
        // Runs after the black/normal branch, so a white swatch first gets normal palette styling,
        // then hides the palette and shows the day image instead.
        if (color == context.getResources().getColor(R.color.white)) {
            holder.dayImageView.setVisibility(View.VISIBLE);
            holder.paletteView.setVisibility(View.GONE);
            holder.colorHolderView.setCardBackgroundColor(Color.WHITE);

            // Only the day image calls onAddRequested. The black add-button swatch still goes
            // through onPaletteClick, set below for every position.
            holder.dayImageView.setOnClickListener(this::onAddViewClick);

        } else {
            holder.dayImageView.setVisibility(View.GONE);
            holder.paletteView.setVisibility(View.VISIBLE);
        }
        holder.paletteView.setOnClickListener(view -> onPaletteClick(resId, view));
        holdersByColor.put(color, holder);

        // Enables or disables every tracked holder, not just this one. With "pow" missing or 0,
        // all palettes are disabled.
        if(deviceState.optInt("pow", 0) == 0) {
            disablePalettes();
        } else {
            enablePalettes();
        }
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for onColorSelected; it stays null until onAttachedToRecyclerView runs.
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        return this.ids.size();
    }

    public void notifyAddRequested() {
        if (listener != null) {
            listener.onAddRequested();
        }
    }

    private void onAddViewClick(View addView) {
        notifyAddRequested();
    }

    private void onPaletteClick(int colorId, View view) {
        if (listener != null) {
            listener.onColorSelected(colorId, recyclerView);
        }
    }

    public void enablePalettes() {
        for(ViewHolder holder : holdersByColor.values()) {
            holder.paletteView.setEnabled(true);
        }
    }

    public void disablePalettes() {
        for(ViewHolder holder : holdersByColor.values()) {
            holder.paletteView.setEnabled(false);
        }
    }

    /**
     * Looks up the views once and keeps the palette's original background and the holder's
     * original card color, so a rebind can restore them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private final CardView paletteView;
        private final CardView colorHolderView;
        private final ImageView dayImageView;
        private final Drawable paletteBackground;
        private final ColorStateList holderBackground;

        ViewHolder(View itemView) {
            super(itemView);
            colorHolderView = itemView.findViewById(R.id.fragment_led_color_holder_cv);
            paletteView = itemView.findViewById(R.id.fragment_led_dashboard_recyclerView_LedDashPalette);
            dayImageView = itemView.findViewById(R.id.day_image);
            paletteBackground = paletteView.getBackground();
            holderBackground = colorHolderView.getCardBackgroundColor();
        }
    }
}
