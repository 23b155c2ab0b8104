/*
 * Shows the signed-in user's notifications, keeps adding further pages on request, and offers one
 * action that marks them all as read. The first page is fetched when the screen is created. Each
 * later page is requested with the cursor string from the previous response. Every response adds
 * its items to the same notifications list and then replaces the adapter, so the view always shows
 * the whole accumulated list. The unread count kept in AppStore decides whether the mark-as-read
 * button is shown, and a successful mark-all resets that count to 0 and flags every loaded item as
 * read locally.
 */
package com.galvoza.bratelor.user.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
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

public class NotificationActivity extends SessionActivity {
    private static final String TAG = NotificationActivity.class.getSimpleName();

    private RecyclerView recyclerView;
    /**
     * Accumulates the items of every page received while this activity lives. It is never cleared,
     * so each new adapter shows earlier pages followed by the latest one.
     */
    private List<NotificationItem> notifications;
    private TextView loadMoreButton, markAsReadButton;
    /**
     * Cursor from the most recent parsed response. A non-empty value lets the load-more button
     * request the next page, and an empty string means no page is offered. It stays null until a
     * response has been parsed.
     */
    private String cursor;
    private ProgressBar loadingProgress, loadMoreProgress;

    /**
     * Requests the first page for the current session id. On success it reads "cursor" and the
     * "notifications" array, turns each array element into a NotificationItem and appends it in
     * array order. On error it picks a message by error type and shows it in a snackbar.
     */
    private void loadNotifications() {
        loadingProgress.setVisibility(View.VISIBLE);
        IaceApi.getNotifications(AppStore.getSessionId(this),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "notif is " + response);
                        loadingProgress.setVisibility(View.INVISIBLE);
                        try {
                            JSONObject respObject = new JSONObject(response);
                            cursor = respObject.getString("cursor"); //Gets latest cursor
                            // This path can only show the button, which onCreate hid, and never
                            // hides it. For example, a cursor "" leaves it GONE.
                            if (!cursor.equals("")) loadMoreButton.setVisibility(View.VISIBLE);
                            JSONArray notifArray = respObject.getJSONArray("notifications");
                            if (notifArray.length() != 0) {
                                for (int i = 0; i < notifArray.length(); i++) {
                                    JSONObject notifObject = notifArray.getJSONObject(i);
                                    NotificationItem notification = new NotificationItem(notifObject);
                                    notifications.add(notification);
                                }
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, e.toString());
                        }
                        // Placed after the try block so that the list is attached even when
                        // parsing fails.
                        adapter = new NotificationAdapter(NotificationActivity.this, notifications);
                        recyclerView.setAdapter(adapter);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingProgress.setVisibility(View.INVISIBLE);
                        // Default message, used for any error type not matched by the checks
                        // below.
                        CharSequence errorText = getText(R.string.app_server_error);
                        if (error instanceof NoConnectionError) {
                            errorText = getText(R.string.app_no_internet);
                        } else if (error instanceof TimeoutError) {
                            errorText = getText(R.string.app_timeout_error);
                        } else if (error instanceof ClientError) {
                            // Volley reports 4xx responses as ClientError. When such a response
                            // has a body, that body decoded as UTF-8 replaces the default text.
                            // Without a body the default text stays.
                            byte[] errorBytes = error.networkResponse.data;
                            if (errorBytes != null) {
                                errorText = new String(errorBytes, StandardCharsets.UTF_8);
                                Log.e(TAG, errorText.toString());
                            }
                        }
                        // On the first load a failure is shown to the user, as on the other
                        // error paths.
                        showSnackbar(errorText.toString(), 1000);
                        Log.e(TAG, errorText.toString());
                    }
                });
    }

    /**
     * Requests the page that follows cursor. The click handler has already made the button
     * unclickable. Success, a parse failure and a network error each make it clickable again, so
     * the next tap still works.
     */
    private void loadMoreNotifications() {
        loadMoreProgress.setVisibility(View.VISIBLE);
        IaceApi.getNotificationsByCursor(cursor,
                AppStore.getSessionId(this),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.d(TAG, "response notif  " + response);
                            loadMoreProgress.setVisibility(View.INVISIBLE);
                            JSONObject respObject = new JSONObject(response);
                            cursor = respObject.getString("cursor"); //Gets latest cursor
                            // Unlike the first load, this path also hides the button once the
                            // server returns an empty cursor, so after the last page the button is
                            // GONE.
                            if (!cursor.equals("")) {
                                loadMoreButton.setVisibility(View.VISIBLE);
                            } else {
                                loadMoreButton.setVisibility(View.GONE);
                            }
                            loadMoreButton.setClickable(true);
                            JSONArray notifArray = respObject.getJSONArray("notifications");
                            if (notifArray.length() != 0) {
                                for (int i = 0; i < notifArray.length(); i++) {
                                    JSONObject notifObject = notifArray.getJSONObject(i);
                                    NotificationItem notification = new NotificationItem(notifObject);
                                    notifications.add(notification);
                                }
                            }
                            // The new adapter covers the whole list, which holds the old pages
                            // followed by the items just appended.
                            adapter = new NotificationAdapter(NotificationActivity.this, notifications);
                            recyclerView.setAdapter(adapter);
                        } catch (JSONException e) {
                            Log.w(TAG, e.toString());
                            loadMoreButton.setClickable(true);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadMoreProgress.setVisibility(View.INVISIBLE);
                        loadMoreButton.setClickable(true);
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
                        NotificationActivity.this.showSnackbar(errorText.toString(), 1);
                        Log.e(TAG, errorText.toString());
                    }
                });
    }

    /**
     * Sends notificationIds with the session id. On success it shows a confirmation, resets the
     * stored unread count to 0, hides the button and marks every loaded item as read. The only
     * caller in this class passes an empty array.
     */
    private void markAllAsRead(JSONArray notificationIds) {
        IaceApi.setUnreadNotifications(AppStore.getSessionId(this),
                notificationIds,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "response notif  " + response);
                        NotificationActivity.this.showSnackbar(getString(R.string.activty_notification_set_as_read_txt), 1500);
                        AppStore.setUnreadNotifCount(NotificationActivity.this, 0);
                        markAsReadButton.setVisibility(View.INVISIBLE);
                        // Restores the clickability that the click handler removed, even though
                        // the button is now hidden.
                        markAsReadButton.setClickable(true);
                        refreshReadState();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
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
                        // Re-enabled on failure so that the user can retry, and the button stays
                        // visible.
                        markAsReadButton.setClickable(true);
                        showSnackbar(errorText.toString(), 1000);
                        Log.e(TAG, errorText.toString());
                    }
                });
    }

    /**
     * Sets every loaded item to read and tells the adapter to redraw. It dereferences adapter, so
     * a response must already have built one.
     */
    private void refreshReadState() {
        for (NotificationItem item : notifications) {
            item.setRead(true);
            // This redraw runs once for each item, and it does not run at all when the list is
            // empty.
            adapter.notifyDataSetChanged(); //Notification Adapter
        }
    }

    /**
     * Replaced after every successful page, and also after a failed parse of the first page. It is
     * null until the first response arrives.
     */
    private NotificationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        notifications = new ArrayList<>();

        recyclerView = findViewById(R.id.activity_notification_notifications_recyclerView);
        loadMoreButton = findViewById(R.id.activity_notification_loadMore_textVIew);
        markAsReadButton = findViewById(R.id.activity_notification_markAsRead_textView);
        loadingProgress = findViewById(R.id.activity_notification_notifications_progressBar);
        loadMoreProgress = findViewById(R.id.activity_notification_loadMore_progressBar);
        ImageView backButton = findViewById(R.id.activity_notification_top_toolbar_backButton_imageView);

        RecyclerView.LayoutManager recyclerViewLayoutMgr = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(recyclerViewLayoutMgr);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Hidden until a response carries a non-empty cursor.
        loadMoreButton.setVisibility(View.GONE);

        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty cursor means no further page, so a tap does nothing.
                if (!cursor.isEmpty()) {
                    // Disabled until the request finishes, so repeated taps cannot send
                    // overlapping requests with the same cursor.
                    loadMoreButton.setClickable(false);
                    loadMoreNotifications();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Visibility follows the stored unread count, which markAllAsRead sets to 0 after it
        // succeeds.
        if (AppStore.getUnreadNotifCount(this) == 0)
            markAsReadButton.setVisibility(View.INVISIBLE);
        else markAsReadButton.setVisibility(View.VISIBLE);

        markAsReadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markAsReadButton.setClickable(false);
                markAllAsRead(new JSONArray());
            }
        });

        // Runs last, after every view field it touches and every listener has been set.
        loadNotifications();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check skips the work until the first response has built an adapter. After that,
        // each resume marks every loaded item as read and redraws the list.
        if (adapter != null) {
            refreshReadState();
            adapter.notifyDataSetChanged();
        }
    }
}
