/*
 * Binds one grid cell for each entry of TYPES. Each cell pairs that entry with the label at the
 * same index of a string resource and with the icon a Room of that type reports. The selection
 * lives in the static CreateRoomActivity.selectedRoomType: every bind compares against it to
 * choose the highlight, and a tap writes it and rebinds every cell.
 */
package com.galvoza.bratelor.user.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;
import com.galvoza.db.dbModels.Room;

/**
 * Grid of the room types CreateRoomActivity offers (the types Room draws an icon for). A tap, while
 * selectable, makes that type CreateRoomActivity.selectedRoomType.
 */
class RoomTypeAdapter extends RecyclerView.Adapter<RoomTypeAdapter.TypeViewHolder> {

    /**
     * Indexed in step with labels, so the rooms_room_type_labels array needs at least this many
     * entries, or binding throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] TYPES = {"living_room", "bedroom", "kitchen", "dining_room", "hallway", "study_room", "balcony"};

    /**
     * While false, taps change nothing, but the highlight still follows selectedRoomType.
     */
    boolean selectable = true;

    private final String[] labels;

    RoomTypeAdapter(CreateRoomActivity activity) {
        this.labels = activity.getResources().getStringArray(R.array.rooms_room_type_labels);
    }

    @Override
    public TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TypeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_room_type, parent, false));
    }

    @Override
    public void onBindViewHolder(TypeViewHolder h, int position) {
        // The Room is built only to ask which icon this type has; it is not kept.
        Room room = new Room("", labels[position]);
        room.setType(TYPES[position]);
        h.image.setImageResource(room.getIconResId());
        h.title.setText(labels[position]);
        // Setting 0 removes any highlight a recycled cell may still carry.
        h.itemView.setBackgroundResource(TYPES[position].equals(CreateRoomActivity.selectedRoomType) ? R.drawable.rooms_type_selected : 0);
        h.itemView.setOnClickListener(v -> {
            if (selectable) {
                // The position is read at tap time, because the holder may have been rebound since
                // this listener was set.
                CreateRoomActivity.selectedRoomType = TYPES[h.getAdapterPosition()];
                // Every cell is rebound, so the old selection loses its highlight as well.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return TYPES.length;
    }

    static class TypeViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;

        TypeViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.viewholder_room_type_image);
            title = itemView.findViewById(R.id.viewholder_room_type_title);
        }
    }
}
