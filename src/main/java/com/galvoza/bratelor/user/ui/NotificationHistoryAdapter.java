/*
 * Lists the notifications of a single device and marks its unread ones read on the server when
 * created. Unlike the main list, it keeps every item, words each row by its type and remembers the
 * holder bound at each position. The last row shows a "load previous" control when the adapter's
 * udid is non-empty, and tapping it asks the activity to fetch older notifications.
 */
package com.galvoza.bratelor.user.ui;

import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.galvoza.db.dbModels.Device;
import com.galvoza.bratelor.R;

import app.rallelor.api.IaceApi;
import app.device.AppStore;
import notifications.NotificationItem;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationHistoryAdapter extends RecyclerView.Adapter<NotificationHistoryAdapter.HistoryViewHolder> {

    private static final String TAG = "b";
    private NotificationDeviceSpecificActivity activity;
    private List<NotificationItem> notifications;
    private String udid;
    /**
     * Filled in onBindViewHolder and keyed by adapter position; each entry holds whichever holder
     * was bound at that position most recently.
     */
    Map<Integer, HistoryViewHolder> holdersByPosition;


    NotificationHistoryAdapter(NotificationDeviceSpecificActivity activity, List<NotificationItem> notifs, String udid) {
        this.activity = activity;
        notifications = notifs;
        this.udid = udid;
        holdersByPosition = new HashMap<>();

        // mark notifications read
        JSONArray ids = new JSONArray();
        // Only items that are unread and have no pending action are reported; the list itself is
        // kept as given, with no deduplication.
        for (NotificationItem item : notifs) {
            if (!item.isActionPending() && !item.isRead())
                ids.put(item.getId());
        }
        markNotificationsRead(ids);
    }

    /**
     * Helper method to make the network call (volley).
     *
     * @param ids ids of all the notifications read
     */
    private void markNotificationsRead(JSONArray ids) {
        // Same handling as the main list: success zeroes the stored unread count, and errors pick
        // a message by Volley error type that is only logged.
        IaceApi.setUnreadNotifications(AppStore.getSessionId(this.activity),
                ids,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "response notif  " + response);
                        AppStore.setUnreadNotifCount(activity, 0);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CharSequence s = activity.getText(R.string.app_server_error); // By default
                        if (error instanceof NoConnectionError) {
                            s = activity.getText(R.string.app_no_internet);
                        } else if (error instanceof TimeoutError) {
                            s = activity.getText(R.string.app_timeout_error);
                        } else if (error instanceof ClientError) {
                            byte[] result = error.networkResponse.data;
                            if (result != null) {
                                s = new String(result, StandardCharsets.UTF_8);
                                Log.e(TAG, s.toString());
                            }
                        }

                        Log.e(TAG, s.toString());
                    }
                });
    }


    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_notification_history, parent, false);
        return new HistoryViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    /**
     * Returns null until the last position has been bound, since the map is filled only during
     * binding.
     */
    public HistoryViewHolder getLastViewHolder() {
        return holdersByPosition.get(notifications.size() - 1);
    }


    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        NotificationItem item = notifications.get(position);
        JSONObject data = item.getData();
        String udid = item.getUdid();
        String sharingUserName = "";
        String deviceName = "";

        // The name from the local device store is only a fallback: if the item has data,
        // thing_model (default "device") overwrites it below.
        if (udid != null) {
            Device device = AppStore.getThingById(activity, udid);
            // In case device is null, ensure that we handle it
            if (device != null) {
                deviceName = device.getName();
            }
        }
        if (data != null) {
            sharingUserName = data.optString("sharing_user_name", "");
            deviceName = data.optString("thing_model", "device");
        }

        if (item.getCreatedAt() != null) {
            DateFormat format_other = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format_other.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                // Parsed as UTC and shown relative to now at minute granularity; on a parse
                // failure the time text is left unchanged.
                CharSequence timePassed = DateUtils.getRelativeTimeSpanString(format_other.parse(item.getCreatedAt()).getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
                holder.timeText.setText(timePassed.toString());

            } catch (ParseException e) {
                Log.e(TAG, e.toString());
            }
        }
        // If device is not generic, concat with UDID's first 4 char
        if (!deviceName.equalsIgnoreCase("device") && udid != null) {
            // Example: name "Lamp" and udid "a1b2c3" give "Lamp-a1b2"; a null udid leaves the name
            // as it is.
            deviceName = deviceName + "-" + udid.substring(0, Math.min(4, udid.length()));
        }

        // Type 1 is worded as an OTA update and type 2 as a device reset; every other type falls
        // back to the share-request text.
        if (item.getType() == 1) {
            holder.messageText.setText(activity.getString(R.string.notification_ota_update, deviceName));

        } else if (item.getType() == 2) {
            holder.messageText.setText(activity.getString(R.string.notification_device_reset, deviceName));

        } else {
            holder.messageText.setText(activity.getString(R.string.notification_device_share_text, sharingUserName, deviceName));

        }

        holdersByPosition.put(position, holder);
        // this.udid is the adapter's udid, not the shadowing local from the item; when it is
        // empty, "load previous" is hidden on every row.
        if (position == notifications.size() - 1 && !this.udid.isEmpty()) {
            holder.loadPrevText.setVisibility(View.VISIBLE);

        } else {
            holder.loadPrevText.setVisibility(View.GONE);
        }

        // The listener is set on every row, but the text is visible only on the last one.
        holder.loadPrevText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.loadMoreNotifications();
            }
        });
    }


    public class HistoryViewHolder extends RecyclerView.ViewHolder {

        TextView messageText, timeText, loadPrevText;

        public HistoryViewHolder(View view) {
            super(view);

            messageText = view.findViewById(R.id.viewholder_notification_history_device_msg_textView);
            timeText = view.findViewById(R.id.viewholder_notification_historytimestamp_time_textView);
            loadPrevText = view.findViewById(R.id.viewholder_notification_history_adaperLoadPrev_textView);
        }
    }
}
