/*
 * Lets a signed-in user name a new room, pick its type from a two-column grid, and create it on
 * the server, then stores the returned room locally. onCreate wires the views and resets the
 * shared selectedRoomType. The create button runs onCreateRoomClicked, which checks network, type
 * and name before createRoom sends the request. The reply goes to onRoomCreated on success or
 * onRoomCreateError on failure, and each one either restores or closes the busy state that
 * createRoom sets on the button and the adapter. When the screen is started with the FOR_RESULT
 * extra, the new room id goes back to the caller instead of opening the room list.
 */
package com.galvoza.bratelor.user.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.db.dbModels.Room;
import com.galvoza.bratelor.R;
import com.joanzapata.iconify.widget.IconButton;

import app.device.AppStore;
import app.device.SessionActivity;
import app.rallelor.api.IaceApi;
import app.navigation.Navigator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateRoomActivity extends SessionActivity {
    private static final String TAG = CreateRoomActivity.class.getSimpleName();

    private TextInputLayout roomNameLayout;
    private EditText roomNameEditText;
    private IconButton createRoomButton;

    /**
     * Static, so it outlives one screen instance. onCreate resets it to empty, and
     * onCreateRoomClicked treats empty as meaning no type was chosen. This class only reads and
     * resets it.
     */
    static String selectedRoomType = "";
    /**
     * Its selectable flag is switched off while a create request runs and switched back on when
     * the request fails.
     */
    private RoomTypeAdapter roomTypeAdapter;
    /**
     * True when the launching intent carries the FOR_RESULT extra. Success then returns the room
     * id through setResult instead of opening the room list.
     */
    private boolean isForResult=false;

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Checks run in order and stop at the first failure: connectivity, then room type, then name.
     * The name is trimmed before its length is tested.
     */
    private void onCreateRoomClicked(View view) {
        if (!isNetworkConnected()) {
            showErrorDialog(getString(R.string.no_internet), getString(R.string.not_conn_to_internet));
            return;
        }
        if (selectedRoomType.equals("")) {
            showToast(getString(R.string.create_room_activity_select_room_type_tv), Toast.LENGTH_SHORT);
            return;
        }
        if (roomNameEditText.getText() == null) {
            roomNameLayout.setError(getString(R.string.create_room_activity_room_name_req_txt));
            return;
        }
        if (roomNameEditText.getText().toString().trim().isEmpty()) {
            roomNameEditText.requestFocus();
            roomNameLayout.setError(getString(R.string.create_room_activity_room_name_req_txt));
            return;
        }

        String roomName = roomNameEditText.getText().toString().trim();

        // Trimmed names of 3 to 15 characters pass. "Den" (3) goes on to createRoom, while "TV"
        // (2) or a 16-character name gets the minimum-chars error.
        if (roomName.length() > 2 && roomName.length() < 16) {
            createRoom(roomName, selectedRoomType);
        } else {
            roomNameEditText.requestFocus();
            roomNameLayout.setError(getString(R.string.dialog_change_name_minimum_chars_for_name_txt));
        }
    }

    /**
     * Puts the screen in a busy state first, so a second tap or a type change cannot start another
     * request while this one runs. roomName and roomType are captured for the success callback.
     */
    private void createRoom(final String roomName, final String roomType) {
        createRoomButton.setText(R.string.create_room_activity_creating_btn_txt);
        createRoomButton.setEnabled(false);
        roomTypeAdapter.selectable = false;

        IaceApi.createRoom(getInstance(), roomName, roomType,
                response -> onRoomCreated(roomName, roomType, response),
                error -> onRoomCreateError(error));
    }

    /**
     * The server reply must be JSON with an "id". That id, plus the locally known name and type,
     * builds the Room saved through AppStore, with an empty udids list and space fixed to home.
     */
    private void onRoomCreated(String roomName, String roomType, String response) {
        Log.d(TAG, response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            String roomId = jsonObject.getString("id");

            // Create and save the thing into local db
            JSONObject thingProperties = new JSONObject();
            thingProperties.put("udids", new JSONArray());
            thingProperties.put("name", roomName);
            thingProperties.put("space", "home");
            thingProperties.put("type", roomType);

            Room room = new Room(roomId, thingProperties);
            AppStore.saveRoom(this, room);

            showToast(roomName + " created successfully", Toast.LENGTH_SHORT);
           // Result code 2 with SEL_ROOM carries the new id back to the caller.
           if(isForResult){
               Intent intent = new Intent();
               intent.putExtra("SEL_ROOM",roomId);
               setResult(2,intent);
           }else {
               Navigator.openUserRooms(this);
               finish();
           }
            finish();
        } catch (JSONException e) {
            createRoomButton.setText(R.string.activity_create_room_txt);
            createRoomButton.setEnabled(true);
            roomTypeAdapter.selectable = true;
            Log.e(TAG, e.toString());
        }

    }

    /**
     * Only restores the controls and logs; no message is shown to the user.
     */
    private void onRoomCreateError(VolleyError error) {
        createRoomButton.setText(R.string.activity_create_room_txt);
        createRoomButton.setEnabled(true);
        roomTypeAdapter.selectable = true;

        Log.e(TAG, error.toString());
    }

    private boolean isNetworkConnected()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ani = cm.getActiveNetworkInfo();

        // False when there is no active network, which makes the click handler show the
        // no-internet dialog.
        return ani != null && ani.isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_room);

        // -------------------------- Status bar transparent ---------------------------
        View decorView = getWindow().getDecorView();
        // Lays content out under the status bar, which the next lines make transparent.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        // Keeps the keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Clears any type left in the static field by an earlier visit to this screen.
        selectedRoomType = "";
        roomNameEditText = findViewById(R.id.room_name_edittext);
        roomNameLayout = findViewById(R.id.room_name_edittext_textIL);

        RecyclerView roomTypeRecycler = findViewById(R.id.room_type_recycler);
        roomTypeRecycler.setLayoutManager(new GridLayoutManager(this, 2));
        roomTypeAdapter = new RoomTypeAdapter(this);
        roomTypeRecycler.setAdapter(roomTypeAdapter);

        ((ImageView) findViewById(R.id.activity_create_room_back_btn)).setOnClickListener(v -> onBackClicked(v));
        roomNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears a shown validation error as soon as the user edits the name.
                if (roomNameLayout.getError() != null && roomNameLayout.getError() != ""){
                    roomNameLayout.setError("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        if(getIntent()!=null && getIntent().hasExtra("FOR_RESULT")){
            isForResult = true;
        }
        createRoomButton = findViewById(R.id.create_room_btn);
        createRoomButton.setOnClickListener(v -> onCreateRoomClicked(v));
    }
}
