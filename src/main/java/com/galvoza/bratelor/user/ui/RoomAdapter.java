/*
 * Lists rooms with icon and title and keeps at most one of them checked, matched by mesh id. When
 * clickEnabled is true, a tap hides the keyboard, moves the check mark from the previously
 * selected holder to the tapped one and passes the mesh id to a RoomSelectListener. The
 * two-argument constructor supplies a listener that opens the room's dashboard. When hosted by the
 * dashboard activity, a long press opens the rename dialog.
 */
package com.galvoza.bratelor.user.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.Room;
import com.galvoza.bratelor.R;

import app.device.SessionActivity;

import java.util.List;

public class RoomAdapter extends RecyclerView.Adapter<RoomAdapter.RoomViewHolder> {

    /**
     * When false, taps do nothing; long presses still work.
     */
    public boolean clickEnabled = true;

    private SessionActivity context;
    private List<Room> rooms;
    private RoomSelectListener listener;
    private String selectedRoomId;
    /**
     * The holder currently showing the check mark, kept so a new selection can hide the old mark
     * without rebinding every row.
     */
    private RoomViewHolder selectedHolder;

    public RoomAdapter(SessionActivity context, List<Room> rooms, RoomSelectListener listener) {
        this.context = context;
        this.rooms = rooms;
        this.listener = listener;
    }

    /**
     * Dashboard rooms tab: a tap opens that room's dashboard in the dashboard activity.
     */
    public RoomAdapter(SessionActivity context, List<Room> rooms) {
        // With FLAG_ACTIVITY_CLEAR_TOP, activities above an existing dashboard in the task are
        // cleared; the extras ask it to show the room dashboard for this mesh id.
        this(context, rooms, roomId -> context.startActivity(new Intent(context, UserDashboardActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("target_frag", "roomDashboard").putExtra("id", roomId)));
    }

    /** Rebinds the row of the room with this id, if it is listed. */
    public void refreshRoomHolder(String roomId) {
        for (int i = 0; i < rooms.size(); i++) {
            // Mesh ids compare case-insensitively, and every matching index is refreshed, not just
            // the first.
            if (rooms.get(i).getMeshId().equalsIgnoreCase(roomId)) notifyItemChanged(i);
        }
    }

    public void setSelectedRoomId(String selectedRoomId) {
        // Rebinds every row so the mark follows the new id; a null id leaves no row checked.
        this.selectedRoomId = selectedRoomId;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final RoomViewHolder holder, int position) {
        final Room room = rooms.get(position);
        holder.roomTitle.setText(room.getDisplayName());
        holder.roomImage.setImageDrawable(ContextCompat.getDrawable(context.getApplicationContext(), room.getIconResId()));
        holder.roomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickEnabled) {
                    InputMethodManager inputManager = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputManager.hideSoftInputFromWindow(context.getWindow().getDecorView().getRootView().getWindowToken(), 0);

                    // The previously marked row is not rebound on a tap, so its mark is cleared
                    // directly here.
                    if (selectedHolder != null) {
                        selectedHolder.checkImage.setVisibility(View.GONE);
                    }
                    holder.checkImage.setVisibility(View.VISIBLE);
                    selectedHolder = holder;
                    // The tapped room becomes the selected id, so a later rebind keeps its mark.
                    selectedRoomId = room.getMeshId();
                    listener.onRoomSelected(room.getMeshId());
                }
            }
        });
        // On the dashboard's rooms tab, a long press renames the room.
        if (context instanceof UserDashboardActivity) holder.roomLayout.setOnLongClickListener(v -> {
            ((UserDashboardActivity) context).showChangeRoomDialog(room.getId(), holder);
            return true;
        });
        // Case-insensitive match of mesh id; a null selectedRoomId never matches, so no row is
        // checked. Non-matching rows have their mark hidden so recycled holders do not keep it.
        if (room.getMeshId().equalsIgnoreCase(selectedRoomId)) {
            if (selectedHolder != null) {
                selectedHolder.checkImage.setVisibility(View.GONE);
            }
            holder.checkImage.setVisibility(View.VISIBLE);
            selectedHolder = holder;
        } else {
            holder.checkImage.setVisibility(View.GONE);
        }
    }

    @Override
    public RoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_room, parent, false);
        return new RoomViewHolder(v);
    }

    public void setRooms(List<Room> rooms) {
        // The old holder's mark is cleared and forgotten before the full rebind; selectedRoomId is
        // kept, so a room with that id in the new list is checked again.
        this.rooms = rooms;
        if (selectedHolder != null) {
            selectedHolder.checkImage.setVisibility(View.GONE);
            selectedHolder = null;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return rooms.size();
    }


    /**
     * Receives the mesh id of the tapped room.
     */
    public interface RoomSelectListener {
        void onRoomSelected(String roomId);
    }

    static class RoomViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout roomLayout;
        ImageView roomImage, checkImage;
        TextView roomTitle;

        RoomViewHolder(View view) {
            super(view);
            roomLayout = view.findViewById(R.id.viewholder_room_ll);
            roomImage = view.findViewById(R.id.viewholder_room_image);
            roomTitle = view.findViewById(R.id.viewholder_room_title);
            checkImage = view.findViewById(R.id.viewholderRoom_check);
        }

    }
}
