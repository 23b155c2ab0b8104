/*
 * Shows the user's rooms in a vertical list, with an empty-state card and a create-room button
 * when none exist. onCreate captures the host UserDashboardActivity and loads rooms from AppStore.
 * onCreateView builds the views and a RoomAdapter from that list. onResume reloads the list and
 * hides the empty-state views once rooms exist. Of the CallbackFragment hooks, only the tertiary
 * action does anything: it refreshes the holder of the room that contains the given device.
 */
package com.galvoza.bratelor.user.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.Room;
import com.galvoza.bratelor.R;

import java.util.List;

import app.dashboard.CallbackFragment;
import app.navigation.Navigator;
import app.device.AppStore;

public class RoomsFragment extends CallbackFragment {

    public static final String TAG = RoomsFragment.class.getSimpleName();
    /**
     * Host activity, cast in onCreate, so any other host type throws ClassCastException there;
     * onCreateView and the click handlers dereference it.
     */
    private UserDashboardActivity activity;
    private List<Room> rooms;
    private RoomAdapter roomsAdapter;

    private void onEmptyRoomsCreateClicked(View v) {
        Navigator.openCreateRoom(activity);
    }

    /**
     * Opens the same create-room screen as the empty-state button, since both listeners call
     * Navigator.openCreateRoom.
     */
    private void onAddNewDeviceClicked(View v) {
        Navigator.openCreateRoom(activity);
    }


    /**
     * Reloads the room list into the adapter; assumes onCreateView has already built roomsAdapter, otherwise
     * this throws.
     */
    @Override
    public void onResume() {
        super.onResume();
        rooms = AppStore.getAllRooms(activity);
        roomsAdapter.setRooms(rooms);
        View v = getView();
        // Only the non-empty case is handled here: both empty-state views are hidden once rooms
        // exist, and an empty or null result leaves their visibility unchanged.
        if ((v != null) && (rooms != null) && !rooms.isEmpty()) {
            v.findViewById(R.id.fragment_user_rooms_empty_cardview).setVisibility(View.GONE);
            v.findViewById(R.id.fragment_user_room_Linearlayout).setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the room holding the device and refreshes that room's holder by its mesh id; this
     * does nothing before onCreateView has built the adapter, or when the device belongs to no
     * room.
     */
    @Override
    public void onTertiaryAction(String deviceId) {
        Room room = AppStore.getRoomForThing(activity, deviceId);
        if ((roomsAdapter != null) && (room != null))
            roomsAdapter.refreshRoomHolder(room.getMeshId());
    }

    /**
     * Captures the host activity and loads rooms once; rooms stays null if the activity is missing
     * or finishing, which onCreateView treats as empty.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (UserDashboardActivity) getActivity();
        if ((activity != null) && !activity.isFinishing()) {
            rooms = AppStore.getAllRooms(activity);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_user_rooms, container, false);
        ImageView addmorButton = v.findViewById(R.id.fragment_user_rooms_addNewDevice_imageView);
        // Empty state: the card and the create-room button are shown, and the button's label is
        // taken from activity_create_room_txt.
        if (rooms == null || rooms.isEmpty()) {
            CardView cardView = v.findViewById(R.id.fragment_user_rooms_empty_cardview);
            cardView.setVisibility(View.VISIBLE);
            LinearLayout createRoomButton = v.findViewById(R.id.fragment_user_room_Linearlayout);
            TextView textView = createRoomButton.findViewById(R.id.floating_task_textView);
            textView.setText(getString(R.string.activity_create_room_txt));
            createRoomButton.setVisibility(View.VISIBLE);
            createRoomButton.setOnClickListener(this::onEmptyRoomsCreateClicked);
        }
            addmorButton.setOnClickListener(this::onAddNewDeviceClicked);

        RecyclerView recyclerView = v.findViewById(R.id.fragment_user_rooms_recyclerView);
            // Uses activity from onCreate, so the fragment must already be attached to its host
            // here.
            recyclerView.setLayoutManager(new LinearLayoutManager(activity.getApplicationContext()));
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            // The adapter is created even with a null or empty list, so onResume and onTertiaryAction
            // always find one after the view exists.
            roomsAdapter = new RoomAdapter(activity, rooms);
            recyclerView.setAdapter(roomsAdapter);

        return v;
    }

    /**
     * Primary and secondary actions have no effect in this fragment.
     */
    @Override
    public void onPrimaryAction(String deviceId) {

    }

    @Override
    public void onSecondaryAction(String deviceId) {

    }
}
