/*
 * Moves one or more devices, passed as a "udids" string list, into a room the user picks from a
 * two-column grid, then opens a dashboard. onCreate checks the extras and builds the grid from
 * locally stored rooms, or opens room creation when none exist. Room taps reach setSelectedRoom
 * through the adapter's listener. Submit checks that a room is chosen, disables the button and
 * calls bindDevicesToRoom, which records the room for each device locally after the server
 * succeeds. onActivityResult builds or refreshes the grid after a room is created, preselecting
 * the returned room.
 */
package com.galvoza.bratelor.user.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.db.dbModels.Room;
import com.galvoza.bratelor.R;
import com.joanzapata.iconify.widget.IconButton;

import app.device.AppStore;
import app.device.SessionActivity;
import app.rallelor.api.IaceApi;
import app.navigation.Navigator;

import java.util.List;
import android.widget.Toast;

public class AddToRoomActivity extends SessionActivity {
    private static final String TAG = AddToRoomActivity.class.getSimpleName();

    private List<String> udids;
    private String selectedRoom;

    private Button submitButton;
    private RecyclerView roomRecyclerView;
    private RoomAdapter adapter;

    /**
     * Sends all udids to the server in one request with the selected room. Adapter clicks are
     * turned off first, so the selection can't change while the request is in flight. Both
     * response paths finish the activity; the error path does so without touching local state.
     */
    private void bindDevicesToRoom() {
        adapter.clickEnabled = false;

        IaceApi.moveThingsToRoom(getInstance(), udids, selectedRoom,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                        // Stores selectedRoom as each device's room; the room id given to the server
                        // is the same one saved locally.
                        for (String udid: udids) {
                            AppStore.updateThingRoom(AddToRoomActivity.this, udid, selectedRoom);
                        }
                        // A single device goes straight to its own dashboard; with, say, three
                        // udids the user dashboard opens instead. onCreate ensures the list is
                        // never empty here.
                        if (udids.size() == 1) {
                            Navigator.openThingDashboard(AddToRoomActivity.this, udids.get(0));
                        } else {
                            Navigator.openUserDashboard(AddToRoomActivity.this);
                        }
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        finish();
                    }
                });
    }

    /**
     * selectedRoom stays null until a room is tapped or returned from room creation, so this is
     * the only check before the request. The button is not re-enabled afterwards, because both
     * response paths end by finishing the activity.
     */
    private void onSubmitClicked(View v) {
        if (selectedRoom == null) {
            showSimpleErrorDialog("Please select a room");
            return;
        }

        submitButton.setEnabled(false);
        submitButton.setText(R.string.activity_binduser_submitting_txt);
        bindDevicesToRoom();
    }

    /**
     * Called from the adapter's selection listener; stores the id without any check.
     */
    public void setSelectedRoom(String id) {
        this.selectedRoom = id;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on results with request code 2 that carry data; the "SEL_ROOM" extra becomes
        // the selection before the list is refreshed.
        if (requestCode == 2 && data != null) {
            selectedRoom = data.getStringExtra("SEL_ROOM");

            List<Room> rooms = AppStore.getAllRooms(this);

            // If the store still has no rooms, room creation opens again, so the grid appears only
            // once at least one room exists.
            if (rooms.isEmpty()) {
                Navigator.openCreateRoomForResult(this);
                return;
            } else {
                // The adapter is null when onCreate found no rooms. The grid and submit button are
                // then made visible and wired here with the same two-column layout and listener
                // that onCreate uses.
                if (adapter == null) {
                    roomRecyclerView.setVisibility(View.VISIBLE);
                    submitButton.setVisibility(View.VISIBLE);

                    roomRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
                    adapter = new RoomAdapter(this, rooms, new RoomAdapter.RoomSelectListener() {
                        @Override
                        public void onRoomSelected(String id) {
                            setSelectedRoom(id);
                        }
                    });
                    roomRecyclerView.setAdapter(adapter);
                }
                // Runs for both a new and an existing adapter, so a newly created room shows up in
                // the list and is highlighted.
                adapter.setRooms(rooms);
                adapter.setSelectedRoomId(selectedRoom);
            }
        }
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Missing extras, or a null or empty "udids" list, end the activity with a toast before
        // any layout is set. Later code can therefore rely on at least one udid.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Log.e(TAG, "Bundle is missing");
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            finish();
            return;
        }

        udids = extras.getStringArrayList("udids");
        if (udids == null || udids.isEmpty()) {
            Log.e(TAG, "Devices missing");
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            finish();
            return;
        }


        setContentView(R.layout.activity_bind_user);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The device-name title and input in the shared layout are hidden, since this screen only
        // assigns rooms.
        TextView titleText = findViewById(R.id.activity_bind_user_devicename_title_tv);
        TextInputLayout deviceNameEditText = findViewById(R.id.activity_bind_user_appbar_devicename_edittext_layout);
        deviceNameEditText.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);

        List<Room> rooms = AppStore.getAllRooms(this);
        roomRecyclerView = findViewById(R.id.activity_bind_user_selectRoom_recyclerView);
        // With no stored rooms the grid gets no adapter, and room creation opens at once; its
        // result comes back through onActivityResult.
        if (rooms.isEmpty()) {
            Navigator.openCreateRoomForResult(this);
        } else {
            roomRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
            adapter = new RoomAdapter(this, rooms, new RoomAdapter.RoomSelectListener() {
                @Override
                public void onRoomSelected(String id) {
                    setSelectedRoom(id);
                }
            });
            roomRecyclerView.setAdapter(adapter);
        }

        IconButton createNewRoomBtn = findViewById(R.id.activity_bind_user_create_new_room_btn);
        createNewRoomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openCreateRoomForResult(AddToRoomActivity.this);
            }
        });

        submitButton = findViewById(R.id.activity_bind_user_submit_button);
        submitButton.setOnClickListener(v -> onSubmitClicked(v));
    }
}
