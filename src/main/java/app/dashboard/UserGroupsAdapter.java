/*
 * Lists the user's device groups as cards for UserDashboardActivity. The group list is read from
 * AppStore once, when the adapter is built. Each bound holder is stored by group ID, so
 * refreshPower can later repaint that group's power icon from the activity's settings. Tapping a
 * card opens the group dashboard, and tapping the power area sends the opposite power state
 * through activity.handleDeviceUpdate.
 */
package app.dashboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.device.AppStore;
import logging.Logger;
import app.navigation.Navigator;

import com.galvoza.db.dbModels.DeviceSummary;
import com.galvoza.db.dbModels.Room;
import com.galvoza.db.dbModels.SettingsRecord;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.user.ui.UserDashboardActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.res.ResourcesCompat;

public class UserGroupsAdapter extends RecyclerView.Adapter<UserGroupsAdapter.GroupViewHolder> {
    private final UserDashboardActivity activity;
    private final List<DeviceSummary> groups;
    /**
     * Group ID to the holder most recently bound for it; refreshPower uses it, and IDs not yet
     * bound are ignored.
     */
    private final Map<String, GroupViewHolder> holdersByKey;

    public UserGroupsAdapter(UserDashboardActivity activity) {
        this.activity = activity;
        groups = AppStore.getAllGroups(activity);
        holdersByKey = new HashMap();
    }

    private void onCardClick(DeviceSummary group, View v) {
        Navigator.openGroupDashboard(activity, group.getId());
    }

    private void onPowerClick(DeviceSummary group, View view) {
        try {
            JSONObject newSettings = new JSONObject();

            JSONObject currentSettings = this.activity.getDeviceSettings(group.getId());
            // A settings object with no "pow" counts as off, so the tap sends 1. If
            // getDeviceSettings returns null, the call throws NullPointerException, which is
            // caught below and only logged.
            int currentPowerState = currentSettings.optInt("pow", 0);
            // Send the opposite of the current power state
            if (currentPowerState == 1) {
                newSettings.put("pow", 0);
            } else {
                newSettings.put("pow", 1);
            }

            SettingsRecord tempObj = AppStore.getGroupState(this.activity, group.getId());
            this.activity.handleDeviceUpdate(group, tempObj, newSettings);
        } catch (JSONException | NullPointerException e) {
            Logger.logError(e.toString());
        }

    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        // Marking the holder as not recyclable keeps RecyclerView from reusing it for another
        // position while holdersByKey still maps this group's ID to it.
        holder.setIsRecyclable(false);

        DeviceSummary group = groups.get(position);
        this.holdersByKey.put(group.getId(), holder);
        holder.nameView.setText(group.getName());
        refreshPower(group.getId());

        // A null or empty room ID, or an ID with no stored room, falls back to the generic group
        // label.
        if (group.getRoomId() == null || group.getRoomId().isEmpty()) {
            holder.roomLabel.setText(R.string.userthing_adapter_group);
        } else {
            Room room = AppStore.getRoom(this.activity, group.getRoomId());
            if (room != null)
                holder.roomLabel.setText(room.getDisplayName());
            else
                holder.roomLabel.setText(R.string.userthing_adapter_group);
        }


        // The icon is found by resource name; getIdentifier returns 0 when no drawable has that
        // name, and the default board icon is used.
        int iconResId = this.activity.getResources().getIdentifier(group.getIconName(), "drawable", this.activity.getApplicationContext().getPackageName());
        if (iconResId != 0) {
            holder.iconView.setImageDrawable(ContextCompat.getDrawable(this.activity.getApplicationContext(), iconResId));
        } else {
            holder.iconView.setImageDrawable(ContextCompat.getDrawable(this.activity.getApplicationContext(), R.drawable.ic_developer_board_black_48dp));
        }

        holder.cardView.setOnClickListener(v -> onCardClick(group, v));
        holder.moreOptionsIcon.setVisibility(View.GONE);
        // The power area is shown, and given a click handler, only for groups that have a power
        // component.
        if (group.hasPowerComponent()) {
            holder.powerLayout.setVisibility(View.VISIBLE);
            holder.powerLayout.setOnClickListener(v -> onPowerClick(group, v));
        } else {
            holder.powerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_user_groups_card, parent, false);
        return new GroupViewHolder(v);
    }

    /**
     * Sets the group's power icon from the activity's settings: null settings or any "pow" other
     * than 1 shows the off icon. A missing "pow" makes getInt throw, which is logged as a warning
     * and leaves the icon unchanged.
     */
    public void refreshPower(String groupId) {
        GroupViewHolder holder = this.holdersByKey.get(groupId);
        if (holder == null) {
            return;
        }

        try {
            JSONObject deviceSettingsObject = this.activity.getDeviceSettings(groupId);
            if (deviceSettingsObject == null) {
                holder.powerIcon.setImageDrawable(ResourcesCompat.getDrawable(this.activity.getResources(), R.drawable.ic_off_btn, null));
            } else {
                int powerState = deviceSettingsObject.getInt("pow");
                if (powerState == 1) {
                    holder.powerIcon.setImageDrawable(ResourcesCompat.getDrawable(this.activity.getResources(), R.drawable.ic_on_btn, null));
                } else {
                    holder.powerIcon.setImageDrawable(ResourcesCompat.getDrawable(this.activity.getResources(), R.drawable.ic_off_btn, null));
                }
            }
        } catch (JSONException e) {
            Logger.logWarning(e.toString());
        }
    }

    @Override
    public int getItemCount() {
        return this.groups.size();
    }

    static class GroupViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView iconView;
        TextView nameView;
        TextView roomLabel;
        ImageView powerIcon;
        RelativeLayout powerLayout;
        LinearLayout powerLinearLayout;
        ImageView moreOptionsIcon;

        GroupViewHolder(View v) {
            super(v);
            this.cardView = v.findViewById(R.id.activtityUserGroupAdapterCv);
            this.iconView = v.findViewById(R.id.viewholder_user_group_cardadapter_imageView);
            this.nameView = v.findViewById(R.id.viewholder_user_group_card_textView_name);
            this.powerIcon = v.findViewById(R.id.viewholder_user_group_card_power_imageView);
            this.powerLayout = v.findViewById(R.id.viewholder_user_group_card_power_relativeLayout);
            this.powerLinearLayout = v.findViewById(R.id.viewholder_user_group_card_power_linearLayout);
            this.roomLabel = v.findViewById(R.id.viewholder_user_group_card_roomLabel_textView);
            this.moreOptionsIcon = v.findViewById(R.id.activityUserGroupAdapterMoreOption);
        }
    }
}
