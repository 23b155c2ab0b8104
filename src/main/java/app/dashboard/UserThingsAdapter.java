/*
 * Shows the user's devices as dashboard cards and lets the dashboard activity refresh single cards
 * by udid. Each bind reads the stored status and picks one of three looks. A device without
 * internet info is gray and opens Wi-Fi setup. A connected device, or one with no stored status,
 * is white, opens its dashboard and shows a power button if it has a power part. A disconnected
 * device is gray and opens its dashboard. holdersByThingId records the holder shown for each udid,
 * which updatePowerIcon, setCardEnabled and setCardDisabled use. A power tap builds a "pow"
 * command that flips the current state and passes it to the activity.
 */
package app.dashboard;

import android.graphics.Color;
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

import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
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

/**
 * Adapter for showing user things
 * used in UserDashboardActivity class
 */
public class UserThingsAdapter extends RecyclerView.Adapter<UserThingsAdapter.ThingViewHolder> {
    /**
     * The same tag is used to cancel work when the adapter is detached.
     */
    private static final String TAG = "f1";
    private final UserDashboardActivity activity;
    /**
     * Not final because replaceThings swaps in a new list.
     */
    private List<Device> things;
    /**
     * Maps a udid to the holder last bound to it. Holders are reused, so an entry is removed when
     * its holder is bound to another thing.
     */
    private final Map<String, ThingViewHolder> holdersByThingId;

    static class ThingViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView thingIcon, powerIcon;
        TextView nameText, roomLabel;
        ImageView moreOption;
        RelativeLayout powerLayout;

        ThingViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.user_things_fragment_thing_cv);
            thingIcon = itemView.findViewById(R.id.viewholder_user_things_cardadapter_imageView);
            nameText = itemView.findViewById(R.id.viewholder_user_things_card_textView_name);
            powerIcon = itemView.findViewById(R.id.viewholder_user_things_card_power_imageView);
            powerLayout = itemView.findViewById(R.id.viewholder_user_things_card_power_relativeLayout);
            roomLabel = itemView.findViewById(R.id.viewholder_user_things_card_roomLabel_textView);
            moreOption = itemView.findViewById(R.id.activityUserThingsAdapterMoreOption);
            // Hidden from creation; nothing in this adapter makes it visible again.
            roomLabel.setVisibility(View.INVISIBLE);
        }
    }

    public UserThingsAdapter(UserDashboardActivity activity, List<Device> things) {
        this.activity = activity;
        this.things = things;
        holdersByThingId = new HashMap<>();
    }

    /**********************************************************************************************/
    /******************************* Override Methods *********************************************/
    /**********************************************************************************************/


    @Override
    public ThingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewholder_user_things_card, parent, false);

        return new ThingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ThingViewHolder holder, int position) {
        final Device thing = things.get(position);
        // The status may be null; the check below treats that the same as connected.
        DeviceState state = AppStore.getThingStatus(activity, thing.getUdid());

        // A reused holder is unlinked from its previous udid, so card updates for that device no
        // longer reach this view.
        holdersByThingId.values().remove(holder);
        holdersByThingId.put(thing.getUdid(), holder); // keep the holder reference for later

        holder.nameText.setText(thing.getDisplayName());
        holder.moreOption.setOnClickListener(v -> onMoreOptionClicked(thing, holder, v));

        // The drawable is looked up by name at run time. getIdentifier returns 0 when no resource
        // has that name, which selects the fallback icon.
        int iconId = activity.getResources().getIdentifier(
                thing.getIconName(),
                "drawable",
                activity.getApplicationContext().getPackageName());

        if (iconId != 0) {
            holder.thingIcon.setImageDrawable(ContextCompat.getDrawable(
                    activity.getApplicationContext(), iconId));
        } else {
            holder.thingIcon.setImageDrawable(ContextCompat.getDrawable(
                    activity.getApplicationContext(), R.drawable.ic_developer_board_black_48dp));
        }

        if (thing.hasInternetInfo()) {
            /*
             * Handle custom UI for Thing in-case it's not online.
             */
            if (state == null || state.isConnected()) {
                holder.cardView.setCardBackgroundColor(Color.WHITE);
                holder.cardView.setOnClickListener(v -> onRoomDashboardClicked(thing, v));

                if (thing.hasPowerComponent()) {
                    holder.powerLayout.setVisibility(View.VISIBLE);
                    holder.powerLayout.setOnClickListener(v -> onPowerToggleClicked(thing, v));
                    // This must follow the map update above, since updatePowerIcon finds the
                    // holder through holdersByThingId.
                    updatePowerIcon(thing.getUdid());
                } else {
                    holder.powerLayout.setVisibility(View.GONE);
                }

            } else {
                int bg = activity.getResources().getColor(R.color.cardBackgroundGray);

                holder.cardView.setCardBackgroundColor(bg);
                // INVISIBLE hides the power button but keeps its space, so offline cards keep the
                // same layout as online ones.
                holder.powerLayout.setVisibility(View.INVISIBLE);
                holder.cardView.setOnClickListener(v -> onRoomDashboardClicked(thing, v));
            }
        } else {

            int bg = activity.getResources().getColor(R.color.cardBackgroundGray);

            holder.cardView.setCardBackgroundColor(bg);
            holder.roomLabel.setBackgroundColor(bg);
            holder.powerLayout.setVisibility(View.INVISIBLE);
            holder.cardView.setOnClickListener(v -> onThingOpenClicked(thing, v));
        }

    }

    @Override
    public int getItemCount() {
        return things.size();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Asks the app instance to cancel anything queued under this adapter's tag once the list
        // leaves the RecyclerView.
        IACEApp.getInstance().cancelAll(TAG);
    }

    /**********************************************************************************************/
    /********************************** Public Methods *******************************************/
    /********************************************************************************************/

    public void updatePowerIcon(String udid) {
        final ThingViewHolder holder = holdersByThingId.get(udid);

        if (holder == null) {
            return;
        }

        try {
            // With no status JSON the card shows the off icon.
            JSONObject thingStatus = activity.getDeviceStateJson(udid);

            if (thingStatus == null) {
                holder.powerIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_off_btn, null));
                return;
            }

            // A status without "pow" throws here, so the icon is left unchanged and only a warning
            // is logged.
            int power = thingStatus.getInt("pow");

            Device thing = AppStore.getThingById(activity, udid);

            // if the thing has master power, show the state accordingly
            if (thing != null) {
                if (thing.hasMasterPower()) {
                    // A value of -1 means no master value could be read, so the "pow" value
                    // stands. Example: pow 0 with a master value of 1 shows the on icon.
                    int mPower = thing.getPowerValue(thingStatus);

                    if (mPower != -1) {
                        power = mPower;
                    }
                }
            }


            // Only 1 shows on; any other value shows off.
            if (power == 1) {
                holder.powerIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_on_btn, null));
            } else {
                holder.powerIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_off_btn, null));
            }
        } catch (JSONException e) {
            Log.w(TAG, e.toString());
        }
    }

    /**
     * Replaces the things shown by the adapter.
     *
     * @param things - Thing list to show
     */
    public void replaceThings(List<Device> things) {
        // The given list is kept by reference, not copied, and every card is bound again.
        this.things = things;
        notifyDataSetChanged();
    }

    /**
     * Removes thing from recycler view
     *
     * @param udid - Thing to be removed
     */
    public void removeThing(String udid) {
        // Removing through the iterator avoids ConcurrentModificationException. Only the first
        // device with that udid is removed, from the same list the caller passed in.
        for (Iterator<Device> i = things.iterator(); i.hasNext(); ) {
            Device device = i.next();
            if (device.getUdid().equals(udid)) {
                i.remove();
                notifyDataSetChanged();
                return;
            }
        }
    }

    public void setCardDisabled(String udid) {
        ThingViewHolder holder = holdersByThingId.get(udid);

        if(holder == null) {
            Log.d(TAG, "holder null");
            return;
        }
        // The card keeps its click listener; only the colour and the power button change.
        int bg = activity.getResources().getColor(R.color.cardBackgroundGray);
        holder.cardView.setCardBackgroundColor(bg);
        holder.powerLayout.setVisibility(View.INVISIBLE);
    }

    public void setCardEnabled(String udid) {
        ThingViewHolder holder = holdersByThingId.get(udid);

        if(holder == null) {
            Log.d(TAG, "holder null");
            return;
        }
        int bg = activity.getResources().getColor(R.color.white);
        holder.cardView.setCardBackgroundColor(bg);

        final Device thing = AppStore.getThingById(activity, udid);

        // With no power component the power button's visibility is left as it was.
        if (thing.hasPowerComponent()) {
            holder.powerLayout.setVisibility(View.VISIBLE);
            holder.powerLayout.setOnClickListener(v -> onPowerToggleClicked(thing, v));
            updatePowerIcon(udid);
        }

    }



    /**********************************************************************************************/
    /********************************** Private Methods ******************************************/
    /********************************************************************************************/

    private void onMoreOptionClicked(Device thing, ThingViewHolder holder, View v) {
        // The name view is passed along with the device to the quick actions dialog.
        activity.showQuickActionsDialog(thing, holder.nameText);

    }

    /**
     * Opens the thing for wifi config
     *
     * @param device - Thing to be opened
     * @param v      - View which is clicked
     */
    private void onThingOpenClicked(Device device, View v) {
        Navigator.openWiFiSelectForAdd(activity, device.getUdid(), null);
    }

    /**
     * Opens the room dashboard tab of the thing
     *
     * @param device - Thing to be opened
     * @param v      - View which is clicked
     */
    private void onRoomDashboardClicked(Device device, View v) {
        // Opens the device's screen at the tab named "roomDashboard".
        Navigator.openThingDashboardTab(activity, device.getUdid(), "roomDashboard");
    }

    /**
     * Change the state of the power of a Thing
     *
     * @param thing -  Thing
     * @param v     - View which is clicked
     */
    private void onPowerToggleClicked(Device thing, View v) {
        try {
            JSONObject command = new JSONObject();

            // Without a status, getDeviceStateJson gives null and optInt throws
            // NullPointerException. The catch then logs it and no command is sent.
            int power = activity.getDeviceStateJson(thing.getUdid()).optInt("pow", 0);

            // Only 1 turns into 0; any other value, for example 2, sends 1.
            if (power == 1) {
                command.put("pow", 0);
            } else {
                command.put("pow", 1);
            }

            activity.sendDeviceCommand(thing, command);
        } catch (JSONException | NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }
}
