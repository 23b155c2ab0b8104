/*
 * Lays out the user's things as cards and picks each card's look and tap target on every bind from
 * three cases. A thing with no internet info gets a gray card that opens Wi-Fi selection for
 * adding it. An inactive thing gets a gray card that opens its dashboard. An active thing gets a
 * white card that opens its dashboard, plus a power toggle when the thing has a power component.
 * The holders map ties each udid to its card, so setDeviceOnline, setDeviceOffline,
 * updatePowerIcon and updateRoomLabel can repaint a thing by id; each of these does nothing for a
 * thing that has not been bound yet. A power tap reads the thing's current state from the activity
 * and sends the opposite "pow" value as a command, without changing the icon itself.
 */
package app.dashboard;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.Room;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.user.ui.UserDashboardActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.AppStore;
import app.navigation.Navigator;

//Shows the user's things as cards with their room label and a power toggle.
public class UserThingsCardAdapter extends RecyclerView.Adapter<UserThingsCardAdapter.CardViewHolder> {

    private static final String logTag = "x9";


    private final UserDashboardActivity activity;
    private final List<Device> things;
    /**
     * Filled only in onBindViewHolder, and removeThing leaves the entry for a removed thing in
     * place.
     */
    private final Map<String, CardViewHolder> holders;


    /**
     * The list is shared with the activity, so removeThing deletes from the caller's own list.
     */
    public UserThingsCardAdapter(UserDashboardActivity activity, List<Device> things) {
        this.activity = activity;
        this.things = things;
        holders = new HashMap<>();
    }


    /* ----------------------------- onClick Handling ----------------------------- */

    private void onMoreOptionClicked(Device thing, CardViewHolder holder, View v) {
        // Hands the card's name view to the activity's quick-actions dialog together with the
        // thing.
        activity.showQuickActionsDialog(thing, holder.nameText);
    }

    private void onCardClicked(Device thing, View view) {
        // Used only for cards without internet info; the third argument is passed as null.
        Navigator.openWiFiSelectForAdd(activity, thing.getUdid(), null);
    }

    private void onOfflineCardClicked(Device thing, View v) {
        Navigator.openThingDashboard(activity, thing.getUdid());
    }

    private void onOnlineCardClicked(Device thing, View view) {
        Navigator.openThingDashboard(activity, thing.getUdid());
    }

    private void onPowerToggleClicked(Device thing, View v) {
        try {
            JSONObject json = new JSONObject();

            // Throws NullPointerException when no state is known for the thing, which is caught and
            // no command is sent; a state without "pow" counts as off.
            int val = activity.getDeviceStateJson(thing.getUdid()).optInt("pow", 0);
            if (val == 1)
                json.put("pow", 0);
            else
                json.put("pow", 1);

            // The new value is only sent as a command; the card's icon is not changed here.
            activity.sendDeviceCommand(thing, json);

        } catch (JSONException | NullPointerException e) {
            Log.e(logTag, e.toString());
        }
    }


    /* ----------------------------- Subview Update Methods ----------------------------- */

    public void setDeviceOffline(String udid) {
        CardViewHolder holder = holders.get(udid);
        if (holder == null) return;

        int color = activity.getResources().getColor(R.color.cardBackgroundGray);
        holder.card.setCardBackgroundColor(color);
        holder.powerContainer.setVisibility(View.INVISIBLE);
    }


    public void setDeviceOnline(String udid) {
        CardViewHolder holder = holders.get(udid);
        if (holder == null) return;

        int color = activity.getResources().getColor(R.color.white);
        holder.card.setCardBackgroundColor(color);

        // The listener looks up the thing again at each tap, so the command uses the stored record
        // as it is then rather than as it was here.
        if (AppStore.getThingById(activity, udid).hasPowerComponent()) {
            holder.powerContainer.setVisibility(View.VISIBLE);
            holder.powerContainer.setOnClickListener((View v) -> onPowerToggleClicked(AppStore.getThingById(activity, udid), v));
            updatePowerIcon(udid);
        }
    }


    //Method to remove thing from the recyclerview
    public void removeThing(String udid) {
        // Removing through the iterator is the only way to delete while iterating without a
        // ConcurrentModificationException; the match ignores case, and only the first match is
        // removed.
        for (Iterator<Device> iterator = things.iterator(); iterator.hasNext(); ) {
            Device thing = iterator.next();
            if (thing.getUdid().equalsIgnoreCase(udid)) {
                iterator.remove();
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * No known state shows the off icon. A state without "pow" makes getInt throw, which is
     * logged, and the icon stays as it was.
     */
    public void updatePowerIcon(String udid) {

        CardViewHolder holder = holders.get(udid);
        if (holder == null) return;

        try {
            JSONObject deviceState = activity.getDeviceStateJson(udid);
            if (deviceState == null) {
                holder.powerIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_off_btn, null));
                return;
            }

            int power = deviceState.getInt("pow");
            Device thing = AppStore.getThingById(activity, udid);
            if (thing != null && thing.hasMasterPower()) {
                // For master-power things, getPowerValue overrides "pow" unless it returns -1; for
                // example, {"pow": 0} with a value of 1 shows on, and with -1 it shows off.
                int _power = thing.getPowerValue(deviceState);
                if (_power != -1)
                    power = _power;
            }

            if (power == 1) {
                holder.powerIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_on_btn, null));

            } else {
                holder.powerIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_off_btn, null));
            }
        } catch (JSONException e) {
            Log.w(logTag, e.toString());
        }
    }

    public void updateRoomLabel(String udid) {

        CardViewHolder holder = holders.get(udid);
        if (holder == null) return;

        Room room = AppStore.getRoomForThing(activity, udid);
        // The text is cleared when no room is found, so the label always matches the thing's
        // current room.
        if (room != null)
            holder.roomText.setText(room.getDisplayName());
        else
            holder.roomText.setText("");

    }

    /* ----------------------------- RecyclerView Boilerplate ----------------------------- */

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_user_things_card, parent, false);
        return new CardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CardViewHolder holder, int position) {
        // Keeps RecyclerView from reusing this holder for another position, which keeps each
        // udid's entry in holders pointing at that thing's card.
        holder.setIsRecyclable(false);
        Device thing = things.get(position);
        // Must come before updateRoomLabel and updatePowerIcon below, because both find the card
        // through holders and would do nothing without this entry.
        holders.put(thing.getUdid(), holder);

        holder.nameText.setText(thing.getDisplayName());
        holder.moreButton.setVisibility(View.VISIBLE);
        holder.moreButton.setOnClickListener(view -> onMoreOptionClicked(thing, holder, view));

        updateRoomLabel(thing.getUdid());

        int iconResource = activity.getResources().getIdentifier(thing.getIconName(), "drawable", activity.getApplicationContext().getPackageName());
        if (iconResource != 0)
            holder.icon.setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), iconResource));
        else
            holder.icon.setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_developer_board_black_48dp));


        // Only in this case is the room label's background also grayed.
        if (!thing.hasInternetInfo()) {
            int color = activity.getResources().getColor(R.color.cardBackgroundGray);
            holder.card.setCardBackgroundColor(color);
            holder.roomText.setBackgroundColor(color);
            holder.powerContainer.setVisibility(View.INVISIBLE);
            holder.card.setOnClickListener((View v) -> onCardClicked(thing, v));
            return;
        }

        // Decides between the offline look and the online look; the activity owns this check.
        boolean post = activity.isDeviceActive(thing);
        if (!post) {
            int color = activity.getResources().getColor(R.color.cardBackgroundGray);
            holder.card.setCardBackgroundColor(color);
            holder.powerContainer.setVisibility(View.INVISIBLE);
            holder.card.setOnClickListener((View v) -> onOfflineCardClicked(thing, v));
        } else {

            // -1 as an ARGB color int is opaque white, the same color setDeviceOnline uses.
            holder.card.setCardBackgroundColor(-1);
            holder.card.setOnClickListener((View v) -> onOnlineCardClicked(thing, v));

            if (thing.hasPowerComponent()) {
                holder.powerContainer.setVisibility(View.VISIBLE);
                holder.powerContainer.setOnClickListener((View v) -> onPowerToggleClicked(thing, v));
                updatePowerIcon(thing.getUdid());
            } else
                holder.powerContainer.setVisibility(View.GONE);
        }
    }


    @Override
    public int getItemCount() {
        return things.size();
    }


    /**
     * Caches the card's views, which are found once per inflated card and shared by the bind and
     * update methods through holders.
     */
    static class CardViewHolder extends RecyclerView.ViewHolder {

        //Member Variables.
        CardView card;
        ImageView icon;
        ImageView powerIcon;
        RelativeLayout powerContainer;
        TextView nameText;
        TextView roomText;
        ImageView moreButton;

        CardViewHolder(View view) {
            super(view);
            card = view.findViewById(R.id.user_things_fragment_thing_cv);
            icon = view.findViewById(R.id.viewholder_user_things_cardadapter_imageView);
            nameText = view.findViewById(R.id.viewholder_user_things_card_textView_name);
            powerIcon = view.findViewById(R.id.viewholder_user_things_card_power_imageView);
            powerContainer = view.findViewById(R.id.viewholder_user_things_card_power_relativeLayout);
            roomText = view.findViewById(R.id.viewholder_user_things_card_roomLabel_textView);
            moreButton = view.findViewById(R.id.activityUserThingsAdapterMoreOption);
        }

    }


}
