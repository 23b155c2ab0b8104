/*
 * Builds the user's home dashboard: a greeting, a weather glance card, favourite routines, a
 * create-mesh prompt and a two-column grid of things that switches between per-device cards and
 * groups. onCreate captures the host UserDashboardActivity, onCreateView builds every section, and
 * onResume refreshes room labels and the notification icon. The view option stored in AppStore (0
 * selects cards) is shared state. The toggle, onResume and the CallbackFragment action hooks all
 * read it to decide whether thingsAdapter or groupsAdapter is updated. removeThing calls the
 * remote API, and on success or a missing-mapping error it removes the thing locally.
 */
package com.galvoza.bratelor.user.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.ClientError;
import com.android.volley.VolleyError;
import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.Device2;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.rallelor.api.IaceApi;
import app.dashboard.CallbackFragment;
import app.dashboard.RoutinesDashboardAdapter;
import app.dashboard.RoutinesFragment;
import app.dashboard.UserGroupsAdapter;
import app.dashboard.UserThingsCardAdapter;
import logging.Logger;
import app.navigation.Navigator;
import app.device.AppStore;
import bratelor.model.WeatherInfo;

public class ThingsFragment extends CallbackFragment {

    private UserDashboardActivity activity;
    /**
     * Card adapter, created in onCreateView or the toggle when the option is 0; it stays null
     * until then, and the action hooks check for null before using it.
     */
    private UserThingsCardAdapter thingsAdapter;
    private ImageView notificationIcon;
    /**
     * Groups adapter, created only when the group view is chosen; null otherwise.
     */
    private UserGroupsAdapter groupsAdapter;
    private RecyclerView thingsRecyclerView;
    /**
     * Create-mesh prompt, assigned in onCreateView; its visibility follows hasPendingMeshGroups
     * and is re-evaluated on primary and secondary actions.
     */
    private CardView createMeshCard;

    private void openAddDeviceFlow() {
        Navigator.openAddDevice(activity);
    }


    /**
     * True when at least one thing still needs a mesh: config version "2", a non-empty internet
     * SSID, no mesh id, mesh support, and a stored status reporting connected; a thing with no
     * stored status is not counted.
     */
    private boolean hasPendingMeshGroups() {
        List<Device> pendingMeshGroups = new ArrayList<>();
        List<Device> devices = AppStore.getAllThings(activity);

        if (devices.size() == 0)
            return false;

        for (Device g : devices) {
            if (!g.getConfigVersion().equalsIgnoreCase("2")) continue;
            if ((g.getInternetSsid() != null) && !g.getInternetSsid().equals("")) {
                if ((g.getMeshId() != null && !g.getMeshId().isEmpty()))
                    continue;

                if (!g.isMeshSupported())
                    continue;

                DeviceState state = AppStore.getThingStatus(activity, g.getUdid());
                if ((state != null) && state.isConnected()) {
                    pendingMeshGroups.add(g);
                }
            }

        }

        return !pendingMeshGroups.isEmpty();
    }





    // Connected devices first, then the rest; each part sorted by mesh id.
    private List<Device> sortThingsForDisplay(List<Device> things) {
        List<Device> sortedDevices = new ArrayList<>();
        // Null or empty input yields a new empty list, never null.
        if ((things == null) || things.size() == 0)
            return sortedDevices;
        List<Device> onlineDevices = new ArrayList<>();
        List<Device> offlineDevices = new ArrayList<>();

        // Rules: no internet info means offline; a stored status decides by isConnected; internet
        // info with no stored status counts as online. For example, A (no internet info), B
        // (connected) and C (no status) give online [B, C] and offline [A] before sorting.
        for (Device device : things) {
            DeviceState ds = AppStore.getThingStatus(activity, device.getUdid());
            if (!device.hasInternetInfo()) {
                offlineDevices.add(device);
                continue;
            } else if(ds != null) {
                if(!ds.isConnected())
                  offlineDevices.add(device);
                else
                    onlineDevices.add(device);
            } else {
                onlineDevices.add(device);
            }
        }
        Collections.sort(onlineDevices, new Device.MeshIdComparator());
        Collections.sort(offlineDevices, new Device.MeshIdComparator());
        sortedDevices.addAll(onlineDevices);
        sortedDevices.addAll(offlineDevices);
        return sortedDevices;
    }
    private void onNotificationsClicked(View v) {
        openNotifications();
    }

    private void onRoutinesClicked(View v) {
        // Replaces the dashboard content through the host activity with a new RoutinesFragment.
        activity.showFragment(new RoutinesFragment());
    }


    private void onAddDeviceClicked(View v) {
        openAddDeviceFlow();
    }


    private void onCreateMeshClicked(View view) {
        Navigator.openCreateMesh(activity);
    }

    /**
     * Flips between the card view (option 0) and the groups view and stores the choice, so onResume and
     * the action callbacks follow the new mode.
     */
    private void toggleThingsGroupsView(TextView headingTv, TextView toggleBtn, View v) {
        if (AppStore.getThingsViewOption(activity, 0) == 0) {
            groupsAdapter = new UserGroupsAdapter(activity);
            thingsRecyclerView.setAdapter(groupsAdapter);
            headingTv.setText(R.string.userthings_activity_groups_tv);
            toggleBtn.setText(R.string.fragment_user_thing_all_tv);
            AppStore.setThingsViewAsList(activity);
        } else {
            // The card view is rebuilt from the activity's current device list and re-sorted, so
            // it reflects changes made while groups were shown.
            List<Device> devicesList = this.activity.getAllDevices();
            devicesList = sortThingsForDisplay(devicesList);
            thingsAdapter = new UserThingsCardAdapter(activity, devicesList);
            thingsRecyclerView.setAdapter(thingsAdapter);
            toggleBtn.setText(R.string.fragment_user_thing_group_only_selection);
            headingTv.setText(R.string.activity_shared_device_my_devices_tv);
            AppStore.setThingsViewAsGrid(activity);
        }
    }


    /**
     * Success callback that ignores the result string. If the connection manager throws
     * JSONException, the store and adapter steps are skipped and the dialog stays open.
     */
    private void onThingRemoved(String thingUDID, Dialog dialog, String result) {
        try {
            IACEApp.getInstance().getConnectionManager().removeThing(thingUDID);
            AppStore.removeThing(activity, thingUDID);
            thingsAdapter.removeThing(thingUDID);
            dialog.dismiss();
        } catch (JSONException ex) {
            Logger.error(ex.toString());
        }
    }


    private void onRemoveThingError(String thingUDID, Dialog dialog, VolleyError error) {
        // Only a ClientError whose JSON body has code THING_USER_MAPPING_MISSING leads to local
        // removal; other errors and unparseable bodies only dismiss the dialog.
        if (error instanceof ClientError) {
            // The error body is read as UTF-8 JSON carrying a "code" field.
            String jsonError = new String(error.networkResponse.data, StandardCharsets.UTF_8);
            try {
                JSONObject jObj = new JSONObject(jsonError);
                String errorCode = jObj.getString("code");
                // The user is no longer mapped to this thing, so drop it locally as well.
                if (errorCode.equalsIgnoreCase("THING_USER_MAPPING_MISSING")) {
                    IACEApp.getInstance().getConnectionManager().removeThing(thingUDID);
                    AppStore.removeThing(activity, thingUDID);
                    thingsAdapter.removeThing(thingUDID);
                }
            } catch (JSONException jex) {
                Logger.logException(jex);
            }
        }
        dialog.dismiss();
    }


    private void openNotifications() {
        Navigator.openNotifications(activity);
    }


    /**
     * Uppercases only the first character and lowercases the rest, so "new DELHI" becomes "New
     * delhi". An empty string would throw, and callers pass only strings that are non-blank after
     * trimming.
     */
    private String capitalizeWords(String value) {
        return value.substring(0, 1).toUpperCase() + value.substring(1).toLowerCase();
    }


    @Override
    public void onResume() {
        // Card view only: refreshes the room label of each stored thing, then redraws the whole
        // list.
        if (AppStore.getThingsViewOption(activity, 0) == 0) {
            List<Device> things = AppStore.getAllThings(activity);
            for (Device d : things) {
                thingsAdapter.updateRoomLabel(d.getUdid());
            }
            thingsAdapter.notifyDataSetChanged();
        }

        // Plain icon when there are no unread notifications, bell icon otherwise.
        if (AppStore.getUnreadNotifCount(activity) == 0)
            notificationIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_notification));
        else
        notificationIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_notification_bell));

        super.onResume();
    }


    /**
     * Marks the device offline in the card view and re-checks the create-mesh prompt, since
     * connection state feeds hasPendingMeshGroups; ignored in group view or when the activity is
     * gone or finishing.
     */
    @Override
    public void onPrimaryAction(String deviceId) {
            if ((activity != null) && !activity.isFinishing()) {
                if (AppStore.getThingsViewOption(activity, 0) == 0) {
                    if(thingsAdapter != null)
                        thingsAdapter.setDeviceOffline(deviceId);
                    if (hasPendingMeshGroups())
                        createMeshCard.setVisibility(View.VISIBLE);
                    else
                        createMeshCard.setVisibility(View.GONE);
                }
            }
        }


    /**
     * Mirror of onPrimaryAction: marks the device online, then re-checks the create-mesh prompt.
     */
    @Override
    public void onSecondaryAction(String deviceId) {
        if ((activity != null) && !activity.isFinishing()) {
            if (AppStore.getThingsViewOption(activity, 0) == 0) {
                if(thingsAdapter != null)
                    thingsAdapter.setDeviceOnline(deviceId);

                if(hasPendingMeshGroups())
                    createMeshCard.setVisibility(View.VISIBLE);
                else
                    createMeshCard.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Refreshes a device's power state in whichever view is active: the card adapter's icon when
     * the option is 0, the groups adapter when it is 1; other values change neither.
     */
    @Override
    public void onTertiaryAction(String deviceId) {
        if ((activity != null) && !activity.isFinishing()) {
            if (AppStore.getThingsViewOption(activity, 0) == 0) {
                if(thingsAdapter != null)
                    thingsAdapter.updatePowerIcon(deviceId);
            }
        }


            if ((activity != null) && !activity.isFinishing()) {
                if (AppStore.getThingsViewOption(activity, 0) == 1) {
                    if(groupsAdapter != null)
                    groupsAdapter.refreshPower(deviceId);
                }
            }
        }



    /**
     * Sends the remote removal and routes success to onThingRemoved and failure to
     * onRemoveThingError; both receive the same dialog to dismiss.
     */
    public void removeThing(String thingUDID, Dialog dialog) {
        IaceApi.removeShared(activity.getInstance(), thingUDID,
                result -> onThingRemoved(thingUDID, dialog, result),
                error -> onRemoveThingError(thingUDID, dialog, error));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored without a null check; onCreateView dereferences it directly.
        activity = (UserDashboardActivity) getActivity();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_user_things_v2, container, false);
        notificationIcon = v.findViewById(R.id.fragment_user_rooms_addNewDevice_imageView);
        CardView myDevicesCv = v.findViewById(R.id.fragment_user_things_mydevices_cardView);
        RecyclerView routinesRecyclerView = v.findViewById(R.id.fragment_user_routines_rv);
        CardView noRoutinesCv = v.findViewById(R.id.fragment_user_things_routines_fav_routine_cv);
        RelativeLayout noRoutines = v.findViewById(R.id.fragment_user_things_routines_fav_routines_relativeLayout);


        notificationIcon.setOnClickListener(this::onNotificationsClicked);

        // The my-devices card appears only when the activity has at least one device.
        if(activity.getAllDevices().size() > 0)
            myDevicesCv.setVisibility(View.VISIBLE);
        else
            myDevicesCv.setVisibility(View.GONE);


        TextView userNameTv = v.findViewById(R.id.fragment_user_things_UserName);
        JSONObject userJson = null;
        try {
            userJson = AppStore.getUserInfo(activity);
        } catch (Exception e) {
            Logger.warning(e);
        }

        String name;
        // The greeting defaults to "User" when no user info could be read or the stored JSON lacks
        // a name.
        name = "User";
        if (userJson != null) {
            name = userJson.optString("name","User");
            try {
                // Keeps the text before the first space, e.g. "first last" becomes "first"; with
                // no space, indexOf returns -1, substring throws, and the whole name is kept.
                name = name.substring(0, name.indexOf(" "));
            } catch (StringIndexOutOfBoundsException e) {
                // single-word name: keep it whole
            }
        }

        // The greeting resource is formatted with the name and parsed as HTML, so markup in the
        // resource is rendered.
        userNameTv.setText(Html.fromHtml(getString(R.string.fragment_user_profile_hi_txt, name)));

        String location = null;
        Double temperature = null;
        String desc = null;
        String aqi = null;

        // A failure reading stored weather leaves the later values null. If getName itself fails,
        // location stays null and the whole glance card is hidden below.
        try {
            WeatherInfo weatherInfo = AppStore.getWeatherPref(activity);
            location = weatherInfo.getName();
            temperature = weatherInfo.getTemperature();
            desc = weatherInfo.getDescription();
            aqi = weatherInfo.getAqi();
        } catch (Exception e) {
            Logger.error(e.toString());
        }

        TextView locationTv = v.findViewById(R.id.fragment_user_things_locationName_textView);
        CardView glanceCv = v.findViewById(R.id.fragment_user_things_glance_cardview);
        // The glance card needs a non-blank location; the temperature, description and AQI rows
        // then each depend on their own value.
        if (location != null && !location.trim().isEmpty()) {
            glanceCv.setVisibility(View.VISIBLE);
            locationTv.setVisibility(View.GONE);
            locationTv.setText(capitalizeWords(location));


            TextView temperatureTv = v.findViewById(R.id.fragment_user_things_temperature_textView);
            TextView degreeTv = v.findViewById(R.id.fragment_user_things_temperature_desc_tv);
            if (temperature != null && ! temperature.isNaN()) {
                temperatureTv.setVisibility(View.VISIBLE);
                degreeTv.setVisibility(View.VISIBLE);
                // Rounds to whole degrees with English formatting, e.g. 23.6 becomes "24 °C".
                temperatureTv.setText(String.format(Locale.ENGLISH, "%.0f", temperature) + " \u00B0C");

                ImageView weatherIconIv = v.findViewById(R.id.fragment_user_things_weather_imageView);
                TextView descriptionTv = v.findViewById(R.id.fragment_user_things_tempDesc_textView);
                if (desc != null && !desc.trim().isEmpty()) {
                    weatherIconIv.setVisibility(View.VISIBLE);
                    descriptionTv.setVisibility(View.VISIBLE);
                    // The icon is chosen from the description text by WeatherInfo.iconForWeather.
                    weatherIconIv.setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), WeatherInfo.iconForWeather(desc)));
                    descriptionTv.setText(capitalizeWords(desc));
                } else {
                    weatherIconIv.setVisibility(View.INVISIBLE);
                    descriptionTv.setVisibility(View.INVISIBLE);
                }
                // The AQI row is handled only inside the temperature branch, so without a
                // temperature the AQI views keep their layout visibility.
                final TextView aqiTv = v.findViewById(R.id.fragment_user_things_aqi_tv);
                final TextView aqiLabelTv = v.findViewById(R.id.fragment_user_things_aqi_tv_label);
                if ((aqi != null) && !aqi.trim().isEmpty()) {
                    aqiTv.setVisibility(View.VISIBLE);
                    aqiLabelTv.setVisibility(View.VISIBLE);
                    aqiTv.setText(aqi);
                } else {
                    aqiTv.setVisibility(View.GONE);
                    aqiLabelTv.setVisibility(View.GONE);
                }
            } else {
                temperatureTv.setVisibility(View.GONE);
                degreeTv.setVisibility(View.GONE);
            }
        } else {
            locationTv.setVisibility(View.GONE);
            glanceCv.setVisibility(View.GONE);
        }

        List<Device2> favRoutines = new ArrayList<>();

        // Favourites are filtered from all stored automations and feed the horizontal routines
        // list below.
        List<Device2> allRoutines = AppStore.getAllAutomations(activity);
        for(int i = 0; i < allRoutines.size(); i++) {
            if(allRoutines.get(i).isFav())
                favRoutines.add(allRoutines.get(i));
        }
            // The no-favourites prompt shows only when there are devices, at least one routine,
            // and no favourite; e.g. 3 routines with 0 favourites shows it, while 0 routines hides
            // it.
            if(activity.getAllDevices().isEmpty())
                noRoutinesCv.setVisibility(View.GONE);
            else if(allRoutines.size() == 0)
                noRoutinesCv.setVisibility(View.GONE);
            else if(favRoutines.size() == 0)
                noRoutinesCv.setVisibility(View.VISIBLE);
            else
                noRoutinesCv.setVisibility(View.GONE);



        noRoutines.setOnClickListener(this::onRoutinesClicked);
        RelativeLayout addADevice = v.findViewById(R.id.fragment_user_things_add_a_device_relativeLayout);
        addADevice.setOnClickListener(this::onAddDeviceClicked);
        createMeshCard = v.findViewById(R.id.fragment_user_thing_create_mesh_cv);
        RelativeLayout createMeshBtn = v.findViewById(R.id.fragment_user_things_create_mesh_relativeLayout);
        createMeshBtn.setOnClickListener(this::onCreateMeshClicked);
        // Initial create-mesh prompt state; later updates come from the primary and secondary
        // actions.
        if (hasPendingMeshGroups())
            createMeshCard.setVisibility(View.VISIBLE);
        else
            createMeshCard.setVisibility(View.GONE);



            thingsRecyclerView = v.findViewById(R.id.fragment_user_things_rv);
        // Two-column grid, shared by both the card adapter and the groups adapter.
        GridLayoutManager layoutManager = new GridLayoutManager(activity.getApplicationContext(), 2);
            thingsRecyclerView.setLayoutManager(layoutManager);
            thingsRecyclerView.setItemAnimator(new DefaultItemAnimator());


        RoutinesDashboardAdapter routinesDashboardAdapter = new RoutinesDashboardAdapter(favRoutines, activity);
        // Horizontal with reverseLayout set to true, so the first favourite is laid out from the
        // end side.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(activity,
                LinearLayoutManager.HORIZONTAL, true);
        routinesRecyclerView.setLayoutManager(mLayoutManager);
        routinesRecyclerView.setItemAnimator(new DefaultItemAnimator());
        routinesRecyclerView.setAdapter(routinesDashboardAdapter);


            TextView toggleBtn = v.findViewById(R.id.user_thing_option_button);
            LinearLayout switcherLayout = v.findViewById(R.id.fragment_user_things_switcher_layout);
            TextView headingTv = v.findViewById(R.id.fragment_user_things_routines_Devices_textView);

            // Picks the starting adapter from the stored option with the same texts as the toggle,
            // but without saving the option again.
            if (AppStore.getThingsViewOption(activity, 0) == 0) {
                List<Device> devicesList = this.activity.getAllDevices();
                devicesList = sortThingsForDisplay(devicesList);
                thingsAdapter = new UserThingsCardAdapter(activity, devicesList);
                thingsRecyclerView.setAdapter(thingsAdapter);
                toggleBtn.setText(R.string.fragment_user_thing_group_only_selection);
                headingTv.setText(R.string.activity_shared_device_my_devices_tv);
            } else {
                groupsAdapter = new UserGroupsAdapter(activity);
                thingsRecyclerView.setAdapter(groupsAdapter);
                toggleBtn.setText(R.string.fragment_user_thing_all_tv);
                headingTv.setText(R.string.userthings_activity_groups_tv);
            }

            // Each tap flips the view mode through toggleThingsGroupsView, which also stores the
            // new choice.
            switcherLayout.setOnClickListener((View themeView) ->
                    toggleThingsGroupsView(headingTv, toggleBtn, themeView)
            );


        return v;
    }
}
