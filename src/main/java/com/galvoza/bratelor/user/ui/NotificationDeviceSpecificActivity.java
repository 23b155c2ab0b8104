/*
 * Shows the notification history of a single device, which is identified by the "udid" extra of
 * the launching intent, under a header with the device's name, icon and room. The first page is
 * fetched on create, and later pages are requested with the latest cursor and appended to the same
 * list. Each successful page builds a new NotificationHistoryAdapter over the whole list and
 * passes it the current cursor. The adapter's last view holder exposes the load-previous row that
 * loadMoreNotifications hides while a request runs and shows again on failure.
 */
package com.galvoza.bratelor.user.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.Room;
import com.galvoza.bratelor.R;

import app.device.AppStore;
import app.device.SessionActivity;
import app.rallelor.api.IaceApi;
import notifications.NotificationItem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.widget.Toast;

public class NotificationDeviceSpecificActivity extends SessionActivity {

    private static final String TAG = NotificationDeviceSpecificActivity.class.getSimpleName();

    private RecyclerView recyclerView;

    /**
     * Holds every page received while this activity lives, in arrival order. Each rebuilt adapter
     * covers all of it.
     */
    private List<NotificationItem> notifications;

    /**
     * Null until the first response builds it. loadMoreNotifications needs it to be non-null.
     */
    private NotificationHistoryAdapter adapter;

    /**
     * udid is set once in onCreate and sent with every request. cursor is replaced by each parsed
     * response.
     */
    private String cursor, udid;

    private ProgressBar loadingProgress, loadMoreProgress;

    /**
     * Fetches the first page for this device with the session id. It parses "cursor" and
     * "notifications", appends a NotificationItem for each array element, and then attaches a new
     * adapter.
     */
    private void loadNotifications() {
        loadingProgress.setVisibility(View.VISIBLE);
        IaceApi.getDeviceNotifications(AppStore.getSessionId(this),
                udid,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        loadingProgress.setVisibility(View.INVISIBLE);
                        Log.d(TAG, "notif is " + response);
                        try {
                            JSONObject respObject = new JSONObject(response);
                            // Here the cursor does not drive any button. It is handed to the
                            // adapter below.
                            cursor = respObject.getString("cursor"); //Gets latest cursor
                            JSONArray notifArray = respObject.getJSONArray("notifications");
                            if (notifArray.length() != 0) {
                                for (int i = 0; i < notifArray.length(); i++) {
                                    JSONObject notifObject = notifArray.getJSONObject(i);
                                    NotificationItem notification = new NotificationItem(notifObject);
                                    notifications.add(notification);
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.toString());
                        }
                        adapter = new NotificationHistoryAdapter(NotificationDeviceSpecificActivity.this, notifications, cursor);
                        recyclerView.setAdapter(adapter);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingProgress.setVisibility(View.INVISIBLE);
                        CharSequence errorText = getText(R.string.app_server_error);
                        if (error instanceof NoConnectionError) {
                            errorText = getText(R.string.app_no_internet);
                        } else if (error instanceof TimeoutError) {
                            errorText = getText(R.string.app_timeout_error);
                        } else if (error instanceof ClientError) {
                            byte[] errorBytes = error.networkResponse.data;
                            if (errorBytes != null) {
                                errorText = new String(errorBytes, StandardCharsets.UTF_8);
                                Log.e(TAG, errorText.toString());
                            }
                        }
                        // The duration value is passed to showSnackbar unchanged.
                        NotificationDeviceSpecificActivity.this.showSnackbar(errorText.toString(), 1);
                        Log.e(TAG, errorText.toString());
                    }
                });
    }

    /**
     * Requests the page after cursor for this device. It must not run before the first response,
     * because its first step reaches into the adapter's last view holder.
     */
    public void loadMoreNotifications() {
        // The load-more row is hidden while the progress bar takes its place. It comes back
        // when a new adapter is built or when the request fails.
        adapter.getLastViewHolder().loadPrevText.setVisibility(View.INVISIBLE);  //load more button view
        loadMoreProgress.setVisibility(View.VISIBLE);
        IaceApi.getDeviceNotificationsByCursor(cursor,
                udid,
                AppStore.getSessionId(this),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.d(TAG, "notif is " + response);
                            loadMoreProgress.setVisibility(View.GONE);
                            JSONObject respObject = new JSONObject(response);
                            String latestCursor = respObject.getString("cursor"); //Gets latest cursor
                            // The cursor is updated even when the page holds no items.
                            cursor = latestCursor; //Update cursor
                            JSONArray notifArray = respObject.getJSONArray("notifications");
                            // Only a non-empty page builds a new adapter, and that adapter
                            // receives latestCursor. For example, a page of 3 items gives an
                            // adapter over the earlier items plus those 3.
                            if (notifArray.length() != 0) {
                                for (int i = 0; i < notifArray.length(); i++) {
                                    JSONObject notifObject = notifArray.getJSONObject(i);
                                    NotificationItem notification = new NotificationItem(notifObject);
                                    notifications.add(notification);
                                }
                                adapter = new NotificationHistoryAdapter(NotificationDeviceSpecificActivity.this, notifications, latestCursor);
                                recyclerView.setAdapter(adapter);
                            }
                        } catch (JSONException e) {
                            loadMoreProgress.setVisibility(View.GONE);
                            Log.e(TAG, e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadMoreProgress.setVisibility(View.GONE);
                // Restores the row hidden at the start. Since cursor was not changed, the next
                // attempt asks for the same page.
                adapter.getLastViewHolder().loadPrevText.setVisibility(View.VISIBLE);  //load more button view
                CharSequence errorText = getText(R.string.app_server_error);
                if (error instanceof NoConnectionError) {
                    errorText = getText(R.string.app_no_internet);
                } else if (error instanceof TimeoutError) {
                    errorText = getText(R.string.app_timeout_error);
                } else if (error instanceof ClientError) {
                    byte[] errorBytes = error.networkResponse.data;
                    if (errorBytes != null) {
                        errorText = new String(errorBytes, StandardCharsets.UTF_8);
                        Log.e(TAG, errorText.toString());
                    }
                }
                // The snackbar gets the chosen error text, which is the response body only for a
                // ClientError whose body is present.
                showSnackbar(errorText.toString(), 1);
                Log.e(TAG, errorText.toString());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_device_specific);
        notifications = new ArrayList<>();

        // Without extras there is no device to show, so the activity shows a toast and finishes
        // before any view lookup or request.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Log.e(TAG, "Bundle is missing");
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            finish();
            return;
        }
        this.udid = extras.getString("udid");
        String nodeName = extras.getString("thing_model");
        // The device type defaults to 0 when the extra is absent, and it only selects the icon
        // below.
        int nodeType = extras.getInt("type", 0);
        Log.d(TAG, "udid is " + udid);
        recyclerView = findViewById(R.id.activity_notification_deviceSpecific_RecyclerView);
        ImageView nodeIcon = findViewById(R.id.activity_notification_deviceSpecific_notificationIcon);
        TextView nodeNameTextView = findViewById(R.id.activity_notification_deviceSpecific_notificationDeviceName_textView);
        TextView nodeRoomTextView = findViewById(R.id.activity_notification_deviceSpecific_notificationDeviceRoom_textView);
        ImageView backButton = findViewById(R.id.activity_notification_deviceSpecific_back_imageview);
        loadingProgress = findViewById(R.id.activity_notification_deviceSpecific_progressBar);
        loadMoreProgress = findViewById(R.id.activity_notification_deviceSpecific_loadPrevious_ProgressBar);

        nodeNameTextView.setText(nodeName);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // iconFor gives a drawable name that is resolved at runtime. getIdentifier returns 0 when
        // no drawable has that name, which leads to the board icon fallback.
        String nodeIconResourceStr = Device.iconFor(nodeType);
        int resId = getResources().getIdentifier(nodeIconResourceStr, "drawable", getApplicationContext().getPackageName());
        if (resId != 0) nodeIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), resId));
        else
            nodeIcon.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_developer_board_black_48dp));


        // When no room is found for the udid, the room text keeps whatever the layout sets.
        Room nodeRoom = AppStore.getRoomForThing(this, udid);
        if (nodeRoom != null) {
            nodeRoomTextView.setText(nodeRoom.getDisplayName());
        }

        RecyclerView.LayoutManager recyclerViewLayoutMgr = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(recyclerViewLayoutMgr);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The first load starts only after the header and the list's layout manager are set up.
        loadNotifications();
    }
}
