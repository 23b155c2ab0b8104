/*
 * Shows the devices of one room, picked by the "id" argument, as a two-column grid that can be
 * switched to a list of groups. onCreate loads the room, its devices and its groups from AppStore.
 * onCreateView builds the header and chooses the adapter from the stored view option, where 0
 * means devices and any other value means groups. Device events that arrive through the
 * CallbackFragment overrides go to whichever adapter matches the current option. Removing a device
 * calls the cloud first, and only then clears the device from the connection manager, the adapter
 * and AppStore, in that order.
 */
package app.dashboard;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.ClientError;
import com.android.volley.VolleyError;
import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceSummary;
import com.galvoza.db.dbModels.Room;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.user.ui.UserDashboardActivity;

import app.device.AppStore;
import app.rallelor.api.IaceApi;

import androidx.core.content.res.ResourcesCompat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is hosted in UserDashboardActivity
 * It shows things in a room
 *
 */
public class RoomDashboardFragment extends CallbackFragment {
    public static final String TAG = RoomDashboardFragment.class.getSimpleName();
    /**
     * roomId keys every AppStore lookup in this fragment; things, groups and the two adapters are
     * replaced whenever the view is toggled.
     */
    private String roomId;
    private List<Device> things;
    private Room room;
    private UserDashboardActivity activity;
    private UserThingsAdapter thingsAdapter;
    private List<DeviceSummary> groups;
    private UserGroupsAdapter2 groupsAdapter;

    public RoomDashboardFragment() {
    }

    /*
    Sort things in order by internet info, without internet info
     */
    private List<Device> sortThings(List<Device> things) {
        // A new list is built, so the caller's list keeps its order; null or empty input yields an
        // empty list.
        List<Device> sortedThings = new ArrayList<>();

        if (things == null || things.size() == 0) {
            return sortedThings;
        }
        List<Device> devicesWithInternetInfo = new ArrayList<>();
        List<Device> devicesWithoutInternetInfo = new ArrayList<>();

        // Devices are split by hasInternetInfo and each half is ordered with
        // Device.MeshIdComparator. For example, [A without info, B with info, C without info, D
        // with info] comes out as B and D in comparator order, followed by A and C in comparator
        // order.
        for (Device thing : things) {
            if (thing.hasInternetInfo()) {
                devicesWithInternetInfo.add(thing);
            } else {
                devicesWithoutInternetInfo.add(thing);
            }
        }
        Collections.sort(devicesWithInternetInfo, new Device.MeshIdComparator());
        Collections.sort(devicesWithoutInternetInfo, new Device.MeshIdComparator());

        sortedThings.addAll(devicesWithInternetInfo);
        sortedThings.addAll(devicesWithoutInternetInfo);
        return sortedThings;
    }

    private void onBackClicked(View view) {
        activity.onBackPressed();
    }

    private void toggleThingsView(RecyclerView viewThingRecyclerView,
                                  TextView switchTitle, TextView optionButton, View view) {
        // The option is read with a default of 0, and 0 means the device grid is on screen now, so
        // this branch switches to the groups list and records the switch through AppStore. The
        // else branch reloads the room's devices from AppStore rather than reusing the field, so
        // it also shows devices that changed since onCreate.
        if (AppStore.getThingsViewOption(activity, 0) == 0) {
            groupsAdapter = new UserGroupsAdapter2(activity, groups);
            viewThingRecyclerView.setAdapter(groupsAdapter);
            switchTitle.setText(R.string.userthings_activity_groups_tv);
            optionButton.setText(R.string.fragment_user_thing_all_tv);
            AppStore.setThingsViewAsList(activity);
        } else {
            things = AppStore.getThingsInRoom(activity, roomId);
            thingsAdapter = new UserThingsAdapter(activity, sortThings(things));
            viewThingRecyclerView.setAdapter(thingsAdapter);
            optionButton.setText(R.string.fragment_user_thing_group_only_selection);
            switchTitle.setText(R.string.fragment_user_room_my_devices_tv);
            AppStore.setThingsViewAsGrid(activity);
        }
    }

    private void openRoomEditor(View view) {
        // Passes the room's mesh id and name to the activity's dialog, so room must have been
        // loaded in onCreate.
        activity.showDeleteRoomDialog(room.getMeshId(), room.getDisplayName());
    }

    /**
     * Runs once the cloud has accepted the removal. A JSONException skips the cleanup steps after
     * the one that threw, but the dialog is still dismissed.
     */
    private void onRemoveSuccess(String deviceId, Dialog dialog, String response) {
        try {
            IACEApp.getInstance().getConnectionManager().removeThing(deviceId);
            thingsAdapter.removeThing(deviceId);
            AppStore.removeThing(activity, deviceId);
            dialog.dismiss();
        } catch (JSONException exc) {
            Log.d(TAG, exc.toString());
            dialog.dismiss();
        }
    }

    /**
     * Only a ClientError is inspected. Its body is parsed as JSON, and a "code" equal, ignoring
     * case, to THING_USER_MAPPING_MISSING gets the same local cleanup as a success. Other errors
     * and unparsable bodies leave the device in place.
     */
    private void onRemoveError(String deviceId, Dialog dialog, VolleyError error) {
        Log.d(TAG, "remove device error = " + error.toString());

        if (error instanceof ClientError) {
            String response = new String(error.networkResponse.data, StandardCharsets.UTF_8);
            try {
                JSONObject jsonObject = new JSONObject(response);
                String errorCode = jsonObject.getString("code");
                if (errorCode.equalsIgnoreCase("THING_USER_MAPPING_MISSING")) {
                    IACEApp.getInstance().getConnectionManager().removeThing(deviceId);
                    thingsAdapter.removeThing(deviceId);
                    AppStore.removeThing(activity, deviceId);
                }
            } catch (JSONException exc) {
                Log.e(TAG, exc.toString());
            }
        }
        // The dialog is closed whether or not the local cleanup ran.
        dialog.dismiss();
    }

    /**
     * This function removes the thing from the cloud
     * On success, or when the cloud reports that the thing is no longer mapped to the user,
     * it is also removed from the event manager, the adapter and the local store
     *
     * @param deviceId The deviceId to be removed
     */
    public void confirmRemoveDevice(String deviceId, Dialog dialog) {
        // Both callbacks receive the same deviceId and dialog, so the dialog stays open until the
        // request finishes either way.
        IaceApi.removeShared(activity.getInstance(), deviceId,
                response -> onRemoveSuccess(deviceId, dialog, response),
                error -> onRemoveError(deviceId, dialog, error));
    }


    @Override
    public void onResume() {
        super.onResume();
        // The list is refreshed from AppStore only while the device grid is shown, so devices
        // added or removed elsewhere appear on return. The room is reloaded too, and a missing
        // room leaves the adapter as it was.
        if (AppStore.getThingsViewOption(activity, 0) == 0) {
            room = AppStore.getRoom(getActivity(), roomId);
            List<Device> devices = AppStore.getThingsInRoom(activity, roomId);
            if (room != null) {
                thingsAdapter.replaceThings(sortThings(devices));
            }
        }

    }

    @Override
    public void onSecondaryAction(String deviceId) {
        // Events that arrive while the activity is missing or finishing, or while the groups list
        // is shown, are ignored; otherwise the device's card is enabled.
        if (activity == null || activity.isFinishing()) {return;}
        if (AppStore.getThingsViewOption(activity, 0) == 0) {
            if (thingsAdapter != null) {
                thingsAdapter.setCardEnabled(deviceId);
            }
        }

    }

    @Override
    public void onPrimaryAction(String deviceId) {
        // Counterpart of onSecondaryAction: disables the device's card under the same conditions.
        if (activity == null || activity.isFinishing()) {return;}
        if (AppStore.getThingsViewOption(activity, 0) == 0) {
            if (thingsAdapter != null) {
                thingsAdapter.setCardDisabled(deviceId);
            }
        }
    }

    @Override
    public void onTertiaryAction(String deviceId) {
        // Power changes reach whichever adapter is on screen: option 0 updates the device card's
        // power icon and option 1 refreshes the groups list. Any other option value updates
        // neither.
        if (activity != null && !activity.isFinishing()) {
            if (AppStore.getThingsViewOption(activity, 0) == 0) {
                if (thingsAdapter != null) {
                    thingsAdapter.updatePowerIcon(deviceId);
                }
            }
        }

        if (activity != null && !activity.isFinishing()) {
            if (AppStore.getThingsViewOption(activity, 0) == 1) {
                if (groupsAdapter != null) {
                    groupsAdapter.refreshPower(deviceId);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fragment keeps no room id and loads nothing.
        if (getArguments() == null) {
            return;
        }
        roomId = getArguments().getString("id");
        activity = (UserDashboardActivity) getActivity();
        // Loading is skipped when the host is missing or finishing; onCreateView relies on the
        // room and things set here.
        if (activity != null && !activity.isFinishing()) {
            activity.setCurrentFragment(this);
            room = AppStore.getRoom(getActivity(), roomId);
            things = AppStore.getThingsInRoom(activity, roomId);
            groups = AppStore.getGroupsForThing(activity, roomId);
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (UserDashboardActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_user_room_dash_board, container, false);
        ImageView backButton = view.findViewById(R.id.fragment_user_room_dash_back_iv);
        backButton.setOnClickListener(this::onBackClicked);

        ImageView header = view.findViewById(R.id.fragment_user_room_dashboard_header_image);
        ImageView deleteButton = view.findViewById(R.id.user_rooms_card_delete);
        header.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                room.getIconResId(), null));

        TextView roomNameTV = view.findViewById(R.id.fragment_user_dashboard_tvSmarthome_textView);
        roomNameTV.setText(room.getDisplayName());
        RecyclerView viewThingRecyclerView = view.findViewById(R.id.fragment_user_dashboard_recyclerView);
        // Two columns for the device cards.
        viewThingRecyclerView.setLayoutManager(new GridLayoutManager(activity.getApplicationContext(), 2));
        viewThingRecyclerView.setItemAnimator(new DefaultItemAnimator());
        thingsAdapter = new UserThingsAdapter(activity, sortThings(things));
        viewThingRecyclerView.setAdapter(thingsAdapter);
        // The empty label depends on the devices loaded in onCreate, not on which adapter ends up
        // shown.
        TextView noDeviceTV = view.findViewById(R.id.fragment_user_room_dashboard_nodevices_textView);
        if (things.isEmpty()) {
            noDeviceTV.setVisibility(View.VISIBLE);
        } else {
            noDeviceTV.setVisibility(View.GONE);
        }
        // The stored option picks the first adapter. With 0, the sorted devices are shown and the
        // button offers groups; with any other value, groups are shown and the button offers all
        // devices.
        int option = AppStore.getThingsViewOption(activity, 0);
        TextView groupTV = view.findViewById(R.id.user_thing_option_button);
        LinearLayout switcherLayout = view.findViewById(R.id.fragment_user_things_switcher_layout);
        TextView switchTitle = view.findViewById(R.id.fragment_user_room_my_devices);
        if(option == 0) {
            thingsAdapter = new UserThingsAdapter(activity, sortThings(things));
            viewThingRecyclerView.setAdapter(thingsAdapter);
            groupTV.setText(R.string.fragment_user_thing_group_only_selection);
            switchTitle.setText(R.string.fragment_user_room_my_devices_tv);
        } else {
            groupsAdapter = new UserGroupsAdapter2(activity, groups);
            viewThingRecyclerView.setAdapter(groupsAdapter);
            groupTV.setText(R.string.fragment_user_thing_all_tv);
            switchTitle.setText(R.string.userthings_activity_groups_tv);
        }
        // The whole switcher row toggles the view; the views are captured so the toggle can swap
        // the adapter and labels without looking them up again.
        switcherLayout.setOnClickListener(v -> {
            toggleThingsView(viewThingRecyclerView, switchTitle, groupTV, v);
        });
        deleteButton.setOnClickListener(this::openRoomEditor);

        return view;
    }

}
