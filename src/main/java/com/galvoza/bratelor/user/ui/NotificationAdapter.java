/*
 * Shows the user's notifications in a RecyclerView and reports the unread ones to the server. The
 * constructor walks the given list once. It collects ids to mark read, keeps only the first
 * notification per udid and flags that one as having history, then fires the mark-read request.
 * onBindViewHolder builds each row from the item's JSON data: category "0" gets a device layout
 * (share request, OTA update or reset), and other categories get a plain message with an optional
 * link. It also wires tap handlers that reject a share on the server, open the update screen, open
 * a browser or open the device's own notification list.
 */
package com.galvoza.bratelor.user.ui;

import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.Device;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.ThingUpdateActivity;

import app.rallelor.api.IaceApi;
import app.chart.IntentUtils;
import app.device.AppStore;
import app.navigation.Navigator;
import notifications.NotificationItem;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

    private static final String TAG = "c";
    private NotificationActivity activity;
    private List<NotificationItem> notifications;
    /**
     * Udids in first-seen order; index i equals the position of that udid's kept item in the
     * deduplicated list, which the constructor relies on when flagging history.
     */
    private List<String> seenUdids;


    /**
     * The list is modified in place through its iterator, so the caller's list loses the duplicate
     * items as well.
     */
    NotificationAdapter(NotificationActivity activity, List<NotificationItem> notifications) {
        this.activity = activity;
        this.notifications = notifications;
        // We loop through the notifications and find those that have not been marked "read"
        JSONArray ids = new JSONArray();

        // Notifications with repeated udids are removed and the first notification of the same device is flagged
        seenUdids = new ArrayList<>();
        Iterator<NotificationItem> iterator = notifications.iterator();
        while (iterator.hasNext()) {
            NotificationItem item = iterator.next();

            // Ids are collected before the duplicate check, so a notification removed below as a
            // repeat is still sent to be marked read; items with a pending action are left unread.
            if (!item.isActionPending() && !item.isRead()) {
                ids.put(item.getId());
            }

            if (!seenUdids.contains(item.getUdid())) {
                seenUdids.add(item.getUdid());
            } else {
                // Every first occurrence is kept and appended to seenUdids in list order, so
                // seenUdids index i is the position of that udid's kept item. Example: udids A, B,
                // A, C give seenUdids [A, B, C], remove the second A and flag item 0 with history.
                for (int i = 0; i < seenUdids.size(); i++) {
                    if (item.getUdid().equals(seenUdids.get(i))) {
                        notifications.get(i).setHasHistory(true);
                    }
                }
                iterator.remove();
            }
        }
        // mark notifications read
        markNotificationsRead(ids);
    }


    /**
     * Helper method to make the network call (volley).
     *
     * @param ids ids of all the notifications read
     */
    private void markNotificationsRead(JSONArray ids) {
        IaceApi.setUnreadNotifications(AppStore.getSessionId(this.activity), ids,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "response notif  " + response);
                        // The stored unread count is reset to 0 on any successful response,
                        // whatever its body.
                        AppStore.setUnreadNotifCount(activity, 0);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The chosen message is only written to the log and never shown to the
                        // user. For a ClientError with a body, the body decoded as UTF-8 replaces
                        // the default text.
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
    public int getItemCount() {
        return notifications.size();
    }


    @Override
    public void onBindViewHolder(final NotificationViewHolder holder, int position) {
        NotificationItem item = notifications.get(position);
        JSONObject data = item.getData();
        final String udid = item.getUdid();
        String sharingUserName = "";
        String deviceName = "";
        String message = "";
        String cta = "";
        int deviceType = 0;

        // Missing keys fall back to defaults: no thing_model gives "device", no type gives 0 and
        // no title gives an empty message. When data itself is null, deviceName stays empty rather
        // than "device".
        if (data != null) {
            sharingUserName = data.optString("sharing_user_name", "");
            deviceName = data.optString("thing_model", "device");
            deviceType = data.optInt("type", 0);
            message = data.optString("title");
            cta = data.optString("cta", "");
        }

        // Holders are never recycled, so the visibility changes and listeners set below, which not
        // every branch resets, cannot carry over to another row.
        holder.setIsRecyclable(false);
        // Looks up a drawable by the name Device.iconFor returns; 0 means no such drawable and
        // selects the fallback board icon below.
        int resId = activity.getResources().getIdentifier(Device.iconFor(deviceType), "drawable", activity.getApplicationContext().getPackageName());


        if (item.getCreatedAt() != null) {
            // The timestamp is read as UTC in "yyyy-MM-dd HH:mm:ss" and shown relative to now at
            // minute granularity, such as "5 minutes ago"; if parsing fails the time text is left
            // as inflated.
            SimpleDateFormat format_other = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format_other.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                CharSequence timePassed = DateUtils.getRelativeTimeSpanString(format_other.parse(item.getCreatedAt()).getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
                holder.timeText.setText(timePassed.toString());
            } catch (ParseException e) {
                Log.d(TAG, e.toString());
            }
        }

        // If device is not generic, concat with UDID's first 4 char
        if (!deviceName.equalsIgnoreCase("device") && !(item.getUdid()).equalsIgnoreCase("")) {
            // Example: thing_model "Sensor" and udid "9f3c71" give "Sensor-9f3c", and a udid
            // shorter than four characters is used whole. With null data the empty name yields
            // just "-9f3c".
            deviceName = deviceName + "-" + (item.getUdid()).substring(0, Math.min(4, item.getUdid().length()));
        }
        // Category "0" marks device notifications; any other category is rendered as a general
        // message from the title field.
        if ((item.getCategory()).equals("0")) {

            if (resId != 0) {
                holder.iconImage.setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), resId));
            } else {
                holder.iconImage.setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_developer_board_black_48dp));
            }

            // The arrow shows only on the kept first item of a udid that had repeats, and its
            // visibility also gates the row tap handler set further down.
            if (item.hasHistory()) {
                holder.moveArrowImage.setVisibility(View.VISIBLE);
            } else {
                holder.moveArrowImage.setVisibility(View.INVISIBLE);
            }

            if (item.getType() == 3) { // Notification to show accept request layout . 3 is the share request notification type
                holder.acceptLayout.setVisibility(View.VISIBLE);
                holder.rejectLayout.setVisibility(View.VISIBLE);
                holder.updateDeviceLayout.setVisibility(View.GONE);
                holder.messageText.setText(activity.getString(R.string.notification_device_share_text, sharingUserName, deviceName));

            } else if (item.getType() == 1) { // Notification to update device layout. 1 is OTA Update notification type
                holder.acceptLayout.setVisibility(View.GONE);
                holder.rejectLayout.setVisibility(View.GONE);
                holder.updateDeviceLayout.setVisibility(View.VISIBLE);
                holder.messageText.setText(activity.getString(R.string.notification_ota_update, deviceName));

            } else { // Any other type is shown as a device reset notification
                holder.actionLayout.setVisibility(View.GONE);
                holder.messageText.setText(activity.getString(R.string.notification_device_reset, deviceName));
            }

        } else {
            // Both action rows start hidden. A non-empty cta then shows the link row and makes the
            // action row INVISIBLE, which keeps its space but hides its buttons.
            holder.viewUrlLayout.setVisibility(View.GONE);
            holder.actionLayout.setVisibility(View.GONE);
            holder.moveArrowImage.setVisibility(View.INVISIBLE);
            holder.iconImage.setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), R.mipmap.ic_launcher_rounded));
            holder.messageText.setText(message);

            if (!cta.isEmpty()){
                holder.viewUrlLayout.setVisibility(View.VISIBLE);
                holder.actionLayout.setVisibility(View.INVISIBLE);
            }
        }

        if (item.isRead()) {
            holder.unreadIcon.setVisibility(View.GONE);

        } else {
            holder.unreadIcon.setVisibility(View.VISIBLE);
        }

        // Accepting only hides the action buttons locally; no request is sent here.
        holder.acceptLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.actionLayout.setVisibility(View.GONE);
            }
        });

        holder.rejectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a rejection (false) for this udid with the session id. On success the
                // device is removed from the local store, a one-second snackbar confirms and the
                // buttons hide; failures are only logged.
                IntentUtils.handleDeviceAccept(activity, udid, false, AppStore.getSessionId(activity), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            AppStore.removeThing(activity, udid);
                        } catch (JSONException e) {
                            Log.e(TAG, e.toString());
                        }
                        activity.showSnackbar(activity.getString(R.string.remove_device_success), 1000);
                        holder.actionLayout.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, error.toString());

                    }
                });

            }
        });

        // Applied after the branches above, so a row without a pending action never shows the
        // accept, reject or update buttons or the link, whatever was set earlier.
        if (!item.isActionPending()) {
            holder.actionLayout.setVisibility(View.GONE);
            holder.viewUrlLayout.setVisibility(View.GONE);
        }


        // Read back from the view state set above, so the row opens the device's own notification
        // list only for category "0" items that have history.
        if (holder.moveArrowImage.getVisibility() == View.VISIBLE) {
            // Final copies let the anonymous listener capture deviceName, which is reassigned
            // above, along with the device type.
            final String deviceLabel = deviceName;
            final int notificationType = deviceType;
            holder.notificationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.openDeviceNotifications(activity, udid, deviceLabel, notificationType);
                }
            });
        }

        final String deviceNameForUpdate = deviceName;
        // Opens the update screen with the display name (including any udid suffix) and the udid
        // as extras, through IntentUtils.sendPendingIntent.
        holder.updateDeviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ThingUpdateActivity.class);
                intent.putExtra("device_name", deviceNameForUpdate);
                intent.putExtra("udid", udid);
                IntentUtils.sendPendingIntent(activity, intent);

            }
        });

        final  String ctaForClick =cta;
        holder.viewUrlLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the cta URL, then logs the opened link with the udid and current user id
                // for analytics.
                IntentUtils.openInBrowser(activity,ctaForClick);
                IACEApp.getInstance().getAnalyticsLogger().logLinkOpened(udid,AppStore.getUserId(activity));
            }
        });
    }


    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // applies its layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_notification, parent, false);
        return new NotificationViewHolder(view);
    }


    /**
     * Looks up the row's views once per inflated layout so that binding does not repeat
     * findViewById.
     */
    public static class NotificationViewHolder extends RecyclerView.ViewHolder {

        LinearLayout notificationLayout, rejectLayout, acceptLayout, actionLayout, updateDeviceLayout,viewUrlLayout;
        ImageView iconImage, moveArrowImage;
        TextView messageText, timeText;
        View unreadIcon;

        public NotificationViewHolder(View view) {
            super(view);

            updateDeviceLayout = view.findViewById(R.id.notification_update_device_linearLayout);
            rejectLayout = view.findViewById(R.id.notification_reject_linearLayout);
            acceptLayout = view.findViewById(R.id.notification_accept_linear);
            iconImage = view.findViewById(R.id.notification_icon);
            messageText = view.findViewById(R.id.notification_msg);
            timeText = view.findViewById(R.id.viewholder_notification_historytimestamp_time_textView);
            actionLayout = view.findViewById(R.id.notification_action_linearLayout);
            viewUrlLayout = view.findViewById(R.id.notification_view_url_linearLayout);
            moveArrowImage = view.findViewById(R.id.notification_moveArrow_imageView);
            notificationLayout = view.findViewById(R.id.notif_ll);
            unreadIcon = view.findViewById(R.id.viewholder_notification_unread_notification_icon_image);
        }
    }


}
