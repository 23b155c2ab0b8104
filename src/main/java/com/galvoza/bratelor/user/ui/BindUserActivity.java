/*
 * Registers one device with the server under a user-chosen name and room, and retries while
 * connectivity is not ready. onCreate reads the udid, access token, model id and attempt id from
 * the extras, loads any stored Device, and starts a ConnectivityPoller whose callback sets the
 * ready flag. Submit checks the name and room, then queues a message on PollHandler. Each message
 * calls startBinding if ready, or requeues itself two seconds later; NoConnectionError failures
 * requeue too. On success the reply updates the stored room and device, then the device dashboard
 * or Wi-Fi selection opens. onStop and onRestart pause and resume the poller and any queued retry.
 */
package com.galvoza.bratelor.user.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.Room;
import com.galvoza.bratelor.R;
import com.joanzapata.iconify.widget.IconButton;

import app.device.AppStore;
import app.device.SessionActivity;
import app.rallelor.api.IaceApi;
import app.iot.ConnectivityPoller;
import app.navigation.Navigator;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import android.widget.Toast;
import com.google.android.material.snackbar.Snackbar;

public class BindUserActivity extends SessionActivity
{
    private static final String TAG = BindUserActivity.class.getSimpleName();

    private ConnectivityPoller connectivityMonitor;
    private PollHandler pollHandler;
    /**
     * Written only through setReady by the connectivity poller callback, and read by PollHandler
     * to decide whether to bind now or wait.
     */
    private boolean ready;
    /**
     * Records at onStop whether a retry message was queued, so onRestart can queue it again.
     */
    private boolean retryPending;

    private String deviceUdid;
    private String accessToken;
    private String modelId;
    /**
     * Defaults to an empty string when absent; passed to Wi-Fi selection and to the analytics
     * events.
     */
    private String attemptId;

    /**
     * Null until it is found in the store or built from the bind reply.
     */
    private Device device;

    private String deviceName;
    private TextInputEditText deviceNameEdit;
    private LinearLayout selectRoomOrLayout;
    private RoomAdapter roomAdapter;
    private RecyclerView roomRecyclerView;
    /**
     * Set by the adapter listener or by a room-creation result, and sent in the bind request.
     */
    private String roomId;
    private Button submitButton;

    // Retries binding every 2 seconds until connectivity is ready
    private static class PollHandler extends Handler
    {
        /**
         * Holds the activity weakly, so queued messages don't keep it reachable; once it has been
         * collected, the message is dropped.
         */
        WeakReference<BindUserActivity> activityRef;
        PollHandler(BindUserActivity activity)
        {
            // Bound to the main looper, so binding and the UI changes it triggers run on the main
            // thread.
            super(Looper.getMainLooper());
            activityRef = new WeakReference<BindUserActivity>(activity);
        }

        /**
         * A null token removes every queued message and callback.
         */
        public void cancel() {
            removeCallbacksAndMessages(null);
        }

        @Override
        public void handleMessage(Message msg)
        {
            BindUserActivity activity = activityRef.get();
            if (activity == null) return;

            // Example: submit queues a message for t=2s. If the poller hasn't reported ready, the
            // handler checks again at 4s, 6s and so on, until ready is true, and then sends one
            // bind request.
            if (activity.ready)
            {
                activity.startBinding();
            }
            else
            {
                sendEmptyMessageDelayed(0, 2000);
            }
        }
    };

    /**
     * The listeners route to onBindingSuccess and onBindingError. On Android Q and later, modelId
     * and accessToken may be null here, since onCreate checks them only on older versions.
     */
    private void startBinding()
    {
        IaceApi.bindDevice(getInstance(), deviceUdid, accessToken, roomId, deviceName, modelId,
            response -> onBindingSuccess(response),
            error -> onBindingError(error));
    }

    private void onBindingSuccess(String response)
    {
        try
        {
            JSONObject jsonResp = new JSONObject(response);

            // This local roomId shadows the field, so the device is filed under the room id in the
            // server reply, which may differ from the one the user picked.
            String roomId = jsonResp.getString("room_id");
            String roomName = jsonResp.getString("room_name");
            String roomOwnerId = jsonResp.getString("room_space");

            // The room is saved only when it isn't already stored, so repeat binds don't overwrite
            // it.
            if(AppStore.getRoom(getApplicationContext(), roomId) == null) {
                Room room = new Room(roomId, roomName);
                room.setSpace(roomOwnerId);
                AppStore.saveRoom(getApplicationContext(), room);
            }

            // A device missing from the store is built from the reply itself; this is possible on
            // Android Q and later. In both cases the reply's config, OTA and group flags overwrite
            // the device, group flags default to false when absent, and this user is marked
            // primary.
            if(device == null) {
                device = new Device(jsonResp);
            }
            device.setName(deviceName);
            device.setConfig(jsonResp.getJSONObject("config"));
            device.setConfigVersion(jsonResp.getString("config_ver"));
            device.setOta(jsonResp.getBoolean("ota"));
            device.setGroupTopicSupported(jsonResp.optBoolean("group_topic_supported", false));
            device.setGroupUdpBroadcastSupported(jsonResp.optBoolean("group_udp_broadcast_supported", false));
            device.setPrimaryUser(true);
            device.setRoomId(roomId);

            // Bridge devices also take type, model name and SSID from the reply. These keys are
            // required, so if one is absent the JSONException branch runs.
            if (device.isBridge())
            {
                device.setType(jsonResp.getInt("type"));
                device.setModelName(jsonResp.getString("model"));
                device.setSsid(jsonResp.getString("ssid"));
            }
            AppStore.updateThing(this, device);
        }
        catch (JSONException e)
        {
            // A missing key or an unparseable body restores the submit button and room taps so the
            // user can submit again, and skips navigation.
            Log.e(TAG, e.toString());
            showSnackbar(getString(R.string.app_server_error), Snackbar.LENGTH_LONG);

            submitButton.setEnabled(true);
            submitButton.setText(R.string.app_option_submit);

            roomAdapter.clickEnabled = true;
            return;
        }

        // A device that already has internet info opens its dashboard; otherwise Wi-Fi selection
        // opens with the attempt id.
        if(device.hasInternetInfo()) {
            Navigator.openThingDashboard(BindUserActivity.this, device.getUdid());
        } else {
            Navigator.openWiFiSelect(BindUserActivity.this, device.getUdid(), attemptId, true);
        }
        finish();
        IACEApp.getInstance().getAnalyticsLogger().logCloudBindTaskSuccess(device.getUdid(), getHomeId(), attemptId);
    }

    private void onBindingError(VolleyError error)
    {
        // A NoConnectionError sends the flow back to the poll loop two seconds later and leaves
        // the button disabled. Any other error shows a dialog, restores the button and room taps,
        // and logs a failed bind event.
        if (error instanceof NoConnectionError)
        {
            pollHandler.sendEmptyMessageDelayed(0, 2000);
        }
        else {
            showSimpleErrorDialog("Binding failed");
            submitButton.setEnabled(true);
            submitButton.setText(R.string.app_option_submit);
            roomAdapter.clickEnabled = true;

            IACEApp.getInstance().getAnalyticsLogger().logCloudBindTaskFailed(deviceUdid, getHomeId(), attemptId);
        }
    }

    /**
     * Checks run in order: the name must be non-null, then non-empty, then a room must be chosen.
     * The first failure shows a dialog and nothing is sent. A name of only spaces passes.
     */
    private void onSubmitClicked(View view)
    {
        if (deviceNameEdit.getText() == null) {
            showSimpleErrorDialog("Please enter device name");
            return;
        }

        deviceName = deviceNameEdit.getText().toString();
        if (deviceName.length() == 0) {
            showSimpleErrorDialog("Please enter device name");
            return;
        }

        if (roomId == null) {
            showSimpleErrorDialog("Please select a room");
            return;
        }

        roomAdapter.clickEnabled = false;

        submitButton.setEnabled(false);
        submitButton.setText(R.string.activity_binduser_submitting_txt);
        // Binding is not started directly; the first message arrives after two seconds and goes
        // through the ready check in PollHandler.
        pollHandler.sendEmptyMessageDelayed(0, 2000);
    }

    private void setReady(boolean ready)
    {
        this.ready = ready;
    }

    public void setSelectedRoom(String id) {
        this.roomId = id;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on request code 2 with data; the "SEL_ROOM" extra becomes the selected room.
        if (requestCode == 2 && data != null) {
            roomId = data.getStringExtra("SEL_ROOM");

            List<Room> rooms = AppStore.getAllRooms(this);

            // With still no rooms, room creation opens again instead of showing an empty grid.
            if (rooms.isEmpty()) {
                Navigator.openCreateRoomForResult(this);
                return;
            } else {
                // The adapter is null when onCreate found no rooms. The grid, the "or" layout and
                // the submit button are then made visible and wired here.
                if (roomAdapter == null) {
                    roomRecyclerView.setVisibility(View.VISIBLE);
                    selectRoomOrLayout.setVisibility(View.VISIBLE);
                    submitButton.setVisibility(View.VISIBLE);

                    roomRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
                    roomAdapter = new RoomAdapter(this, rooms, new RoomAdapter.RoomSelectListener() {
                        @Override
                        public void onRoomSelected(String id) {
                            setSelectedRoom(id);
                        }
                    });
                    roomRecyclerView.setAdapter(roomAdapter);
                }
                roomAdapter.setRooms(rooms);
                roomAdapter.setSelectedRoomId(roomId);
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

        Bundle extras = getIntent().getExtras();
        // Without extras the activity ends with a toast before any layout or polling is set up.
        if (extras == null)
        {
            Log.e(TAG, "Bundle is missing");
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            finish();
            return;
        }

        deviceUdid = extras.getString("udid");
        accessToken = extras.getString("uat");
        // modelId defaults to null and attemptId to an empty string when they are absent.
        modelId = extras.getString("modelId", null);
        attemptId = extras.getString("attemptId", "");

        device = AppStore.getThingById(this, deviceUdid);

        // On Android Q and later, a stored device and a model id are not required, and a missing
        // model id is only logged. Before Q, the device must be in the store, a bridge must come
        // with a model id, and a null or empty token is replaced by the device's stored one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            if (modelId == null || modelId.isEmpty())
            {
                Log.d(TAG, "Not a bridge device");
            }
        }
        else {
            if(device == null)
            {
                showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
                finish();
                return;
            }
            if (device.isBridge() && modelId == null)
            {
                Log.e(TAG, "Model Id not captured");
                showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
                finish();
                return;
            }
            if (accessToken == null || accessToken.equals("")) {
                accessToken = device.getUat();
            }
        }

        setContentView(R.layout.activity_bind_user);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        deviceNameEdit = findViewById(R.id.activity_bind_user_appbar_devicename_edittext);
        // Prefills the name from the stored device when there is one.
        if(device != null) {
            deviceNameEdit.setText(device.getDisplayName());
        }

        List<Room> rooms = AppStore.getAllRooms(this);
        roomRecyclerView = findViewById(R.id.activity_bind_user_selectRoom_recyclerView);
        selectRoomOrLayout = findViewById(R.id.activity_bind_user_select_room_or_linearLayout);
        submitButton = findViewById(R.id.activity_bind_user_submit_button);
        // With no stored rooms, room creation opens at once and its result comes back through
        // onActivityResult.
        if (rooms.isEmpty()) {
            Navigator.openCreateRoomForResult(this);
        } else {
            roomRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
            roomAdapter = new RoomAdapter(this, rooms, new RoomAdapter.RoomSelectListener() {
                @Override
                public void onRoomSelected(String id) {
                    setSelectedRoom(id);
                }
            });
            roomRecyclerView.setAdapter(roomAdapter);
        }

        IconButton createNewRoomBtn = findViewById(R.id.activity_bind_user_create_new_room_btn);
        createNewRoomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openCreateRoomForResult(BindUserActivity.this);
            }
        });

        submitButton.setOnClickListener(v -> onSubmitClicked(v));

        // onStop and onRestart test this for null, which covers the paths where onCreate returned
        // early and polling never started.
        pollHandler = new PollHandler(BindUserActivity.this);

        connectivityMonitor = new ConnectivityPoller(this.getApplicationContext());
        // The poller reports readiness through setReady until onStop stops it.
        connectivityMonitor.startPolling(ready -> setReady(ready));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Stops retries and polling when the screen is no longer visible; they are restarted
        // on return.
        if (pollHandler != null)
        {
            // hasMessages(0) is read before cancel(), because cancel empties the queue.
            retryPending = pollHandler.hasMessages(0);
            pollHandler.cancel();
            connectivityMonitor.stopPolling();
        }

    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (pollHandler != null)
        {
            // Polling always resumes, but a retry is queued again only if one was pending. A stop
            // in the middle of a wait therefore adds a fresh two-second delay after return.
            connectivityMonitor.startPolling(ready -> setReady(ready));
            if (retryPending)
            {
                retryPending = false;
                pollHandler.sendEmptyMessageDelayed(0, 2000);
            }
        }
    }
}
