/*
 * Lists devices as cards for SharedDevicesActivity, where tapping a card opens that device's
 * dashboard and closes the list. Each card's more button opens one of two activity dialogs, chosen
 * by the mode fixed in the constructor. The unshare dialog receives this adapter along with the
 * device's udid. removeDevice deletes matching entries from the shared list, refreshes every row
 * and shows or hides the empty-state text depending on whether any devices remain. The power area
 * of the card layout is always hidden here.
 */
package app.dashboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.Device;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.user.ui.SharedDevicesActivity;

import java.util.List;

import app.navigation.Navigator;

public class SharedDevicesAdapter extends RecyclerView.Adapter<SharedDevicesAdapter.SharedDeviceViewHolder> {

    private SharedDevicesActivity activity;
    private TextView emptyView;
    private List<Device> devices;
    /**
     * Picks the more-button action: 1 opens the remove dialog, and any other value opens the
     * unshare dialog.
     */
    private int mode;


    /**
     * The device list is kept by reference, so removeDevice changes the same list the activity
     * passed in.
     */
    SharedDevicesAdapter(SharedDevicesActivity activity, List<Device> devices, TextView emptyView, int mode) {
        this.activity = activity;
        this.devices = devices;
        this.emptyView = emptyView;
        this.mode = mode;
    }


    /* ----------------------------- onClick Handling ----------------------------- */

    private void onDeviceClicked(Device thing, View view) {
        Navigator.openThingDashboard(activity, thing.getUdid());
        // Finishing the activity after starting the dashboard removes this list from the back
        // stack, so pressing back does not return to it.
        activity.finish();
    }


    /* ----------------------------- RecyclerView Boilerplate ----------------------------- */

    @Override
    public SharedDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_user_things_card, parent, false);
        return new SharedDeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SharedDeviceViewHolder holder, int position) {
        final Device device = devices.get(position);
        // A null entry returns before any view is set, so the row keeps whatever content its
        // holder last showed.
        if (device == null) return;

        holder.nameText.setText(device.getDisplayName());

        // getIdentifier returns 0 when no drawable with that name exists in the app package, and
        // the generic board icon is used in that case.
        int iconResource = activity.getResources().getIdentifier(device.getIconName(), "drawable",
                ((activity.getApplicationContext()).getPackageName()));
        if (iconResource != 0)
            holder.icon.setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), iconResource));
        else
            holder.icon.setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_developer_board_black_48dp));

        // INVISIBLE hides the power control but keeps its space in the card layout.
        holder.powerContainer.setVisibility(View.INVISIBLE);
        holder.card.setOnClickListener((View v) -> onDeviceClicked(device, v));
        holder.moreButton.setVisibility(View.VISIBLE);
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For example, an adapter built with mode 1 opens the remove dialog with the whole
                // Device, and one built with mode 2 passes only the udid plus this adapter.
                if (mode == 1)
                    activity.showRemoveDeviceDialog(device);
                else
                    activity.showUnshareDeviceDialog(device.getUdid(), SharedDevicesAdapter.this);
            }
        });
    }


    @Override
    public int getItemCount() {
        return devices.size();
    }


    /* ----------------------------- Update Methods ----------------------------- */

    public void removeDevice(String udid) {
        // Each matching entry is removed and triggers a full refresh with notifyDataSetChanged;
        // ids are compared exactly, so case matters.
        for (int i = 0; i < devices.size(); i++)
            if (devices.get(i).getUdid().equals(udid)) {
                devices.remove(i);
                notifyDataSetChanged();
                // For example, removing the only device leaves size 0, so the empty-state text
                // becomes visible; with devices left, it is hidden.
                if (devices.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.INVISIBLE);
                }
            }
    }


    /**
     * Caches the card, icon, name, power container and more button, which are found once for each
     * inflated card.
     */
    static class SharedDeviceViewHolder extends RecyclerView.ViewHolder {

        //Member Variables.
        CardView card;
        ImageView icon;
        TextView nameText;
        RelativeLayout powerContainer;
        ImageView moreButton;

        SharedDeviceViewHolder(View view) {
            super(view);
            card = view.findViewById(R.id.user_things_fragment_thing_cv);
            icon = view.findViewById(R.id.viewholder_user_things_cardadapter_imageView);
            nameText = view.findViewById(R.id.viewholder_user_things_card_textView_name);
            powerContainer = view.findViewById(R.id.viewholder_user_things_card_power_relativeLayout);
            moreButton = view.findViewById(R.id.activityUserThingsAdapterMoreOption);
        }

    }

}
