/*
 * Shows each device with the room it belongs to as a card that can be tapped to toggle its
 * selection. The selection itself lives in the GroupingListener: on bind the adapter reads
 * getSelectedIds to choose each card's look, and on each tap it calls beginSelection and then
 * selectId or deselectId, changing the card's look at the same time. With a null listener, cards
 * show names only and get no selection look or tap handling. The room name is fetched from
 * AppStore on every bind.
 */
package com.galvoza.bratelor.things.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.Room;
import com.galvoza.bratelor.R;

import app.device.AppStore;

import java.util.List;

/** Lists devices with their room.
 * This allows users to select or deselect devices for grouping.
 */
public class DeviceGroupingAdapter extends RecyclerView.Adapter<DeviceGroupingAdapter.GroupingViewHolder> {

    /**
     * Owns the set of selected ids; getSelectedIds is read while binding and again on every tap,
     * and beginSelection is called before each toggle.
     */
    public interface GroupingListener {
        void beginSelection();
        List<String> getSelectedIds();
        void deselectId(String id);
        void selectId(String id);
    }

    static class GroupingViewHolder extends RecyclerView.ViewHolder{

        CardView card;
        TextView deviceName;
        TextView roomName;
        ImageView checkIcon;

        GroupingViewHolder(View v){
            super(v);
            card = v.findViewById(R.id.activtityDeviceGroupingAdapterCv);
            deviceName = v.findViewById(R.id.device_group_card_device_name_textView);
            checkIcon = v.findViewById(R.id.device_group_card_check_imageView);
            roomName = v.findViewById(R.id.device_group_card_room_name_textView);
        }

        /**
         * Binding calls this before checking the selection, because a recycled card may still
         * carry the selected look from another device.
         */
        void showUnselected(){
            Context context = itemView.getContext();
            card.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            roomName.setTextColor(ContextCompat.getColor(context, R.color.black));
            deviceName.setTextColor(ContextCompat.getColor(context, R.color.black));
            checkIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_circle_outline));
        }

        /**
         * Sets a drawable background where showUnselected sets a plain colour, so the two methods
         * together replace each other's background.
         */
        void showSelected(){
            Context context = itemView.getContext();
            card.setBackground(context.getResources().getDrawable(R.drawable.card_red_background));
            roomName.setTextColor(ContextCompat.getColor(context, R.color.white));
            deviceName.setTextColor(ContextCompat.getColor(context, R.color.white));
            checkIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_correct));
        }
    }

    private Context context;
    private List<Device> devices;
    private GroupingListener listener;

    DeviceGroupingAdapter(Context context, List<Device> devices, GroupingListener listener) {
        this.context = context;
        this.devices = devices;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public void onBindViewHolder(GroupingViewHolder holder, int i) {
        final Device device = devices.get(i);

        //Show device name
        holder.deviceName.setText(device.getDisplayName());

        //Show room name
        Room room = AppStore.getRoomForThing(context, device.getUdid());
        // With no room found, the room text is cleared so a recycled row shows no earlier
        // room.
        if (room != null){
            // Room is looked up by the device udid; the prefix is built in code rather than from a
            // string resource.
            holder.roomName.setText("In "+room.getDisplayName());
        } else {
            holder.roomName.setText("");
        }

        // Without a listener the method stops here, after the name and room text are set.
        if (listener == null){
            return;
        }

        //Show cards as selected if they're in the list of selected devices
        holder.showUnselected();
        // A card gets the selected look when its udid equals any selected id, e.g. selected ids
        // [a, b] and a device with udid b.
        if(listener.getSelectedIds()!=null && !listener.getSelectedIds().isEmpty()) {
            for (String s : listener.getSelectedIds()) {
                if (s.equals(device.getUdid())) {
                    holder.showSelected();
                }
            }
        }

        // The click reads the selection at tap time rather than at bind time, so it sees changes
        // made since the card was bound.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.beginSelection();
                // contains decides the direction: a selected udid is removed and any other is
                // added, so two taps on one card return it to where it started.
                if (listener.getSelectedIds().contains(device.getUdid())){
                    holder.showUnselected();
                    listener.deselectId(device.getUdid());
                } else {
                    holder.showSelected();
                    listener.selectId(device.getUdid());
                }
                Log.d("Grouping", listener.getSelectedIds().toString());
            }
        });


    }

    @Override
    public GroupingViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.viewholder_device_grouping_card, viewGroup, false);

        return new GroupingViewHolder(itemView);
    }
}
