/*
 * Lets the user pick a room for the device named by the "udid" extra. The "label" extra selects
 * the mode: NEW binds the device into the chosen room, and any other value moves it. The room grid
 * comes from AppStore, and the adapter is given this activity, which has moveToRoom as its public
 * entry point. A bind ends by opening Wi-Fi selection. A move updates the stored room, fetches
 * groups again, and then leaves through onBackPressed.
 */
package com.galvoza.bratelor.user.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.Room;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;

import app.device.AppStore;
import app.device.SessionActivity;
import app.rallelor.api.IaceApi;
import app.navigation.Navigator;
import app.dashboard.RoomListAdapter;

import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.google.android.material.snackbar.Snackbar;

public class UserListRoomsActivity extends SessionActivity {
    private static final String TAG = "UserListRoomsActivity";

    private RoomListAdapter roomsAdapter;
    private List<Room> rooms;
    /**
     * This field holds either "bind" or "change_room", and moveToRoom branches on it.
     */
    private String roomAction;
    private String udid;
    private ProgressDialog progressDialog;
    /**
     * The simple class name of the calling screen, read from the intent. It decides where
     * onBackPressed goes.
     */
    private String sourceScreen;



    /**
     * Stores the config, config_ver and ota fields from the bind response on the device and marks
     * this user as its primary user. It then assigns the device's room, saving the room first if
     * it is not yet stored locally.
     */
    private void onBindSuccess(Device device, String body) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {
            JSONObject json = new JSONObject(body);
            device.setConfig(json.getJSONObject("config"));
            device.setConfigVersion(json.getString("config_ver"));
            device.setOta(json.getBoolean("ota"));
            device.setPrimaryUser(true);
            AppStore.updateThing(getApplicationContext(), device);
            String roomId = json.getString("room_id");
            String roomName = json.getString("room_name");
            String roomSpace = json.getString("room_space");
            Room existingRoom = AppStore.getRoom(getApplicationContext(), roomId);
            // A room id that is not in the local store is built from room_name and room_space and
            // saved. A known room only needs the device's room link updated.
            if (existingRoom == null) {
                Room newRoom = new Room(roomId, roomName);
                newRoom.setSpace(roomSpace);
                AppStore.updateThingRoom(this, udid, roomId);
                AppStore.saveRoom(getApplicationContext(), newRoom);
            } else {
                AppStore.updateThingRoom(getApplicationContext(), udid, roomId);
            }
        } catch (JSONException e) {
            Log.e("jexxx", e.toString());
            showSnackbar(getString(R.string.app_server_error), Snackbar.LENGTH_LONG);
            // Any missing or mistyped field stops here. The user stays on this screen and is not
            // sent to Wi-Fi setup.
            return;
        }
        Navigator.openWiFiSelect(this, device.getUdid(), null, true);
        finish();
    }

    private void onBindError(VolleyError error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Log.e(TAG, error.toString());
        showSnackbar("Binding failed", Snackbar.LENGTH_LONG);
    }

    /**
     * Runs after a successful room change. It replaces the stored groups with the fetched ones,
     * even if parsing fails, and then returns through onBackPressed.
     */
    private void onRoomsReloaded(String response) {
        try {
            JSONObject json = new JSONObject(response);
            Log.d(TAG, "groups json =" + json.toString());
            JSONArray array = json.getJSONArray("groups");
            AppStore.replaceGroups(this, array);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

        onBackPressed();
        finish();

    }

    /**
     * Picks a message for no connection, timeout or any other error. The message is only logged,
     * and the screen stays open.
     */
    private void onRoomsReloadError(VolleyError error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        CharSequence txt = getText(R.string.app_server_error);
        if (error instanceof NoConnectionError) {
            txt = getText(R.string.app_no_internet);
        } else if (error instanceof TimeoutError) {
            txt = getText(R.string.app_timeout_error);
        }
        Log.e(TAG, txt.toString());
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void onCreateRoomClicked(View view) {
        Navigator.openCreateRoomForResult(this);
    }

    /**
     * Shows a blocking progress dialog, then sends either a bind or a move request for the device
     * loaded from AppStore by udid. Each callback dismisses the dialog.
     */
    public void moveToRoom(String roomId, String roomName) {
        progressDialog = ProgressDialog.show(UserListRoomsActivity.this, "",
                getString(R.string.activity_user_room_list_moving_to_room));

        final Device device = AppStore.getThingById(getApplicationContext(), udid);
        if (roomAction.equals("bind")) {
            // The two empty strings are passed as they stand, in the fifth and sixth argument
            // positions.
            IaceApi.bindDevice(getInstance(),
                    device.getUdid(),
                    device.getHardwareId(),
                    roomId,
                    "",
                    "",
                    response -> onBindSuccess(device, response),
                    this::onBindError
            );
        } else if (roomAction.equals("change_room")) {
            IaceApi.moveThingToRoom(getInstance(), udid, roomId,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // The local room link is updated only after the server accepts the
                            // move. A failure leaves the stored room unchanged.
                            AppStore.updateThingRoom(getApplicationContext(), udid, roomId);
                            // The groups are fetched again after the dialog is closed, so the
                            // reload runs without a progress indicator.
                            reloadRooms();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError e) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            CharSequence errText = getText(R.string.app_server_error);
                            if (e instanceof NoConnectionError) {
                                errText = getText(R.string.app_no_internet);
                                showSimpleErrorDialog(errText.toString());
                            } else if (e instanceof TimeoutError) {
                                errText = getText(R.string.app_timeout_error);
                                showSimpleErrorDialog(errText.toString());
                            } else {
                                showSimpleErrorDialog("Failed to update room");
                            }
                            Log.e(TAG, e.toString());
                        }
                    });
        }
    }

    public void reloadRooms() {
        IaceApi.getGroups(getInstance(), this::onRoomsReloaded, this::onRoomsReloadError);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When both the request code and the result code are 2, the room list is read again from
        // AppStore so that a newly created room appears in the grid.
        if (requestCode == 2) {
            if (resultCode == 2) {
                rooms = AppStore.getAllRooms(this);
                roomsAdapter.setRooms(rooms);
                roomsAdapter.notifyDataSetChanged();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // A null or UserDashboardActivity source goes to the user dashboard, and
        // ThingDashboardActivity goes back to that device's dashboard. Any other source does
        // nothing, and because super is not called, the screen stays open.
        if (sourceScreen == null || Objects.equals(sourceScreen,  UserDashboardActivity.class.getSimpleName())) {
            Navigator.openUserDashboard(this);
            finish();
        } else if (Objects.equals(sourceScreen, ThingDashboardActivity.class.getSimpleName())) {
            Navigator.openThingDashboard(this, udid);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // The screen needs the udid and label extras. Without a bundle it shows a toast and closes
        // before any layout is set.
        if (extras == null) {
            Log.e(TAG, "Bundle is missing");
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            finish();
            return;
        }

        udid = extras.getString("udid");
        String action = extras.getString("label");
        sourceScreen = extras.getString(Navigator.fromScreenKey, null);
        setContentView(R.layout.activity_user_rooms);
        rooms = AppStore.getAllRooms(this);
        final UserListRoomsActivity activity = this;
        ImageView backButton = findViewById(R.id.activity_user_rooms_back_btn);
        backButton.setOnClickListener(this::onBackClicked);
        RecyclerView recyclerView = findViewById(R.id.activity_user_rooms_recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        roomsAdapter = new RoomListAdapter(activity, rooms);
        recyclerView.setAdapter(roomsAdapter);
        TextView titleText = findViewById(R.id.activity_user_rooms_label_textView);
        // The comparison ignores case, and a null label selects the change_room mode.
        if (action != null && action.equalsIgnoreCase("NEW")) {
            titleText.setText(R.string.userthings_activity_smarthome_rooms_add_tv);
            roomAction = "bind";
        } else {
            titleText.setText(R.string.user_list_room_activity_change_room_btn);
            roomAction = "change_room";
        }
        LinearLayout createButton = findViewById(R.id.activity_bind_user_create_new_room_linearLayout);
        createButton.setOnClickListener(this::onCreateRoomClicked);
    }

    @Override
    protected void onStop() {
        // Dismisses the progress dialog before the activity stops, so it does not outlive a
        // request that is still in flight.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onStop();
    }
}
