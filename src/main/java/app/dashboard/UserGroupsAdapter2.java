/*
 * Shows one card per group summary, with its name, room, icon and a power icon, and toggles the
 * group's power when the power area is tapped. Binding records each holder in a map keyed by group
 * id, which refreshPower uses to update a bound card's power icon from the activity's current
 * settings. Holders are marked non-recyclable as they are bound. A tap on the card opens the group
 * dashboard, and a tap on the power area sends the inverted "pow" through the activity together
 * with the stored group state.
 */
package app.dashboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.DeviceSummary;
import com.galvoza.db.dbModels.Room;
import com.galvoza.db.dbModels.SettingsRecord;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.user.ui.UserDashboardActivity;

import app.device.AppStore;
import app.navigation.Navigator;
import logging.Logger;
import androidx.core.content.res.ResourcesCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserGroupsAdapter2 extends RecyclerView.Adapter<UserGroupsAdapter2.GroupViewHolder> {

    private final UserDashboardActivity activity;
    private final List<DeviceSummary> things;
    /**
     * Holds the latest holder bound for each group id; the shown code only adds or replaces
     * entries.
     */
    private final Map<String, GroupViewHolder> viewHolders;

    public UserGroupsAdapter2(UserDashboardActivity activity, List<DeviceSummary> devices) {
        this.activity = activity;
        things = devices;
        viewHolders = new HashMap<>();
    }

    @Override
    public void onBindViewHolder(GroupViewHolder groupViewHolder, int i) {
        // A non-recyclable holder is not reused for other positions, so the map entry keeps
        // pointing at a card showing this group.
        groupViewHolder.setIsRecyclable(false);
        DeviceSummary thing = things.get(i);
        // The holder is registered before refreshPower runs, because refreshPower returns early
        // when it finds no holder for the id.
        viewHolders.put(thing.getId(), groupViewHolder);
        groupViewHolder.nameText.setText(thing.getName());
        refreshPower(thing.getId());

        // The room name is used only when the room id is non-empty and the store finds the room;
        // otherwise the card shows the generic group label.
        if (thing.getRoomId() != null && !thing.getRoomId().isEmpty()) {
            Room r = AppStore.getRoom(activity, thing.getRoomId());
            if (r != null) {
                groupViewHolder.roomLabel.setText(r.getDisplayName());
            } else {
                groupViewHolder.roomLabel.setText(R.string.userthing_adapter_group);
            }
        } else {
            groupViewHolder.roomLabel.setText(R.string.userthing_adapter_group);
        }
        int id;
        // The icon is looked up by drawable name at runtime. getIdentifier returns 0 when nothing
        // matches, which selects the board icon.
        id = activity.getResources().getIdentifier(thing.getIconName(), "drawable",
                activity.getApplicationContext().getPackageName());
        if (id != 0) {
            groupViewHolder.icon.setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), id));
        } else {
            groupViewHolder.icon.setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(),
                    R.drawable.ic_developer_board_black_48dp));
        }
        groupViewHolder.card.setOnClickListener(view -> onItemClicked(thing, view));
        groupViewHolder.moreOption.setVisibility(View.GONE);
        groupViewHolder.powerButton.setOnClickListener(view -> onPowerClicked(thing, view));
    }

    private void onItemClicked(DeviceSummary thing, View view) {
        Navigator.openGroupDashboard(activity, thing.getId());
    }

    /**
     * A stored "pow" of 1 sends 0, and any other value sends 1; only the "pow" key is sent.
     * Missing settings or a missing "pow" throw, are logged, and leave the group unchanged.
     */
    private void onPowerClicked(DeviceSummary thing, View view) {
        try {
            JSONObject newSettings = new JSONObject();
            JSONObject oldSettings = activity.getDeviceSettings(thing.getId());
            if (oldSettings.getInt("pow") == 1) {
                newSettings.put("pow", 0);
            } else {
                newSettings.put("pow", 1);
            }
            SettingsRecord record = AppStore.getGroupState(activity, thing.getId());
            activity.handleDeviceUpdate(thing, record, newSettings);
        } catch (JSONException | NullPointerException e) {
            Logger.error(e.toString());
        }
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.viewholder_user_groups_card,
                viewGroup, false);
        return new GroupViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return things.size();
    }

    /**
     * Does nothing for a group with no bound holder. Null settings show the off icon, a "pow" of 1
     * shows on and other values show off. A missing "pow" is logged and leaves the icon as it was.
     */
    public void refreshPower(String thingId) {
        GroupViewHolder viewHolder = viewHolders.get(thingId);
        if (viewHolder == null)
            return;
        try {
            JSONObject settings = activity.getDeviceSettings(thingId);
            if (settings == null) {
                viewHolder.powerIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(),
                        R.drawable.ic_off_btn, activity.getTheme()));
                return;
            }
            if (settings.getInt("pow") == 1)
                viewHolder.powerIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(),
                        R.drawable.ic_on_btn, activity.getTheme()));
            else
                viewHolder.powerIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(),
                        R.drawable.ic_off_btn, activity.getTheme()));

        } catch (JSONException e) {
            Logger.warn(e.toString());
        }
    }

    /**
     * Looks up every child view once, when a card is inflated, so binding only sets their content.
     */
    static class GroupViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        ImageView icon;
        ImageView powerIcon;
        TextView nameText;
        TextView roomLabel;
        LinearLayout powerButton;
        ImageView moreOption;

        GroupViewHolder(View itemView) {
            super(itemView);
            this.card = itemView.findViewById(R.id.activtityUserGroupAdapterCv);
            this.icon = itemView.findViewById(R.id.viewholder_user_group_cardadapter_imageView);
            this.nameText = itemView.findViewById(R.id.viewholder_user_group_card_textView_name);
            this.powerIcon = itemView.findViewById(R.id.viewholder_user_group_card_power_imageView);
            this.powerButton = itemView.findViewById(R.id.viewholder_user_group_card_power_linearLayout);
            this.roomLabel = itemView.findViewById(R.id.viewholder_user_group_card_roomLabel_textView);
            this.moreOption = itemView.findViewById(R.id.activityUserGroupAdapterMoreOption);
        }
    }
}
