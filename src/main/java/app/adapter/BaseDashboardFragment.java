/*
 * Dashboard fragments extend this base to get a shared action bar and an offline overlay.
 * onViewCreated finds both optional views, and bindActionBar fills the bar from the host activity:
 * a ThingDashboardActivity for one device, or a GroupDashboardActivity for a group. For a single
 * device, bindActionBar also hides the Wi-Fi action wherever it does not apply. A click on that
 * action goes through onWifiActionClicked, which reopens the dashboard in another mode, asks for
 * location or Wi-Fi, or opens the internet dialog kept in dconnect. Callers outside use
 * setOfflineState to cover the view while the device is offline, and subclasses handle state
 * through onEvent.
 */
package app.adapter;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.db.dbModels.Room;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.GroupDashboardActivity;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;

import app.device.AppStore;
import app.device.BaseActivity;
import app.device.DeviceBaseActivity;
import app.led.LedDashboardFragment;
import app.navigation.Navigator;
import app.scenes.SceneControlFragment;
import doorsensor.UnsupportedWifiTypeA;
import wifitypeb.UnsupportedWifiTypeB;

/**
 * Base for dashboard fragments hosted by a DeviceBaseActivity. Binds the shared action bar and
 * offline overlay when the layout contains them, and leaves the handling of device state events to
 * subclasses.
 */
public abstract class BaseDashboardFragment extends Fragment {

    /**
     * Looked up once in onViewCreated and reused by every setOfflineState call.
     */
    private View offlineFilterView;
    /**
     * Mode label in the action bar, reading either internet or Wi-Fi Direct. bindActionBar sets it
     * first, and the click handlers and handleWifiDirectState overwrite it later.
     */
    private TextView tvActionbartextview;
    /**
     * The connect-to-internet dialog most recently built by showInternetDialog. It is null until
     * the first one is shown, and then the connect and cancel buttons and onDestroyView read it.
     */
    private Dialog dconnect;


    /**
     * Dismisses the internet dialog before the superclass runs, so a dialog that is still showing
     * does not outlive this fragment. Subclasses that override this must call super.
     */
    @CallSuper
    @Override
    public void onDestroyView() {

        if (dconnect != null) {
            dconnect.dismiss();
        }
        super.onDestroyView();

    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Runs after the subclass layout is inflated, so the lookups below search that view. A
     * subclass that overrides this without calling super leaves offlineFilterView null, and
     * setOfflineState then does nothing.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // May be null when the layout has no overlay. setOfflineState then does nothing.
        offlineFilterView = view.findViewById(R.id.dashFragmentOfflineViewFilter);

        View actionBarLayout = view.findViewById(R.id.fragment_dashboard_actionbarLayout);
        // The action bar is optional. Without it, tvActionbartextview stays null, and the Wi-Fi
        // click handlers that write to it are never attached.
        if (actionBarLayout != null) {
            bindActionBar(actionBarLayout);
        }
    }

    /**
     * Every lookup here searches only the action bar layout passed in, not the whole fragment
     * view.
     */
    private void bindActionBar(View view) {
        ImageView backButton = view.findViewById(R.id.fragment_dash_actionBar_relativeLayout);
        LinearLayout connectToInternetAndWifiDirect = view.findViewById(R.id.fragment_dash_actionBar_view_wifiAction_layout);
        // Kept in a field rather than a local because the Wi-Fi click handlers write to it long
        // after binding.
        tvActionbartextview = view.findViewById(R.id.fragment_dash_actionbar_textView);

        TextView tvActionDeviceName = view.findViewById(R.id.fragment_dash_actionBar_view_deviceName);
        TextView tvActionLabelTextView = view.findViewById(R.id.fragment_dash_actionBar_view_Label_textView);
        ImageView internetIcon = view.findViewById(R.id.fragment_dash_actionBar_view_internetMode);
        ImageView wifiDirectIcon = view.findViewById(R.id.fragment_dash_actionBar_view_wifiDirectMode);


        // The cast means the host must be a DeviceBaseActivity. Any other host throws
        // ClassCastException here.
        DeviceBaseActivity thingDashboardActivity = (DeviceBaseActivity) getActivity();

        // getActivity is null once the fragment is detached, and then nothing is bound, not even
        // the back button.
        if (thingDashboardActivity != null) {
            if (thingDashboardActivity instanceof ThingDashboardActivity) {
                ThingDashboardActivity activity = (ThingDashboardActivity) thingDashboardActivity;
                // The device type read here is what the fragment-class checks below compare
                // against.
                Device device = activity.getThing();
                // LED dashboards get black action bar content. These views are not null-checked,
                // unlike the ones below, so this layout must contain all of them.
                if (thingDashboardActivity.getFragmentClass(device.getType()) == LedDashboardFragment.class) {
                    tvActionLabelTextView.setTextColor(Color.BLACK);
                    tvActionDeviceName.setTextColor(Color.BLACK);
                    backButton.setColorFilter(Color.BLACK);
                    internetIcon.setColorFilter(Color.BLACK);
                    tvActionbartextview.setTextColor(Color.BLACK);
                    connectToInternetAndWifiDirect.setBackground(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_black_outline, null));
                    wifiDirectIcon.setColorFilter(Color.BLACK);
                }
                if (tvActionDeviceName != null) {
                    tvActionDeviceName.setText(device.getDisplayName());
                }

                if (connectToInternetAndWifiDirect != null) {
                    if (device.isVirtual()) {
                        connectToInternetAndWifiDirect.setVisibility(View.GONE);
                    }

                    // The label reflects the activity's current mode. A click may change it again
                    // before navigation happens.
                    if (activity.isInternetMode()) {
                        tvActionbartextview.setText(getString(R.string.internet));
                    } else {
                        tvActionbartextview.setText(getString(R.string.wifi_direct_text));
                    }

                    // Each condition below can only hide the Wi-Fi action, never show it. The
                    // order of the checks does not matter, and a virtual device stays hidden.
                    if (thingDashboardActivity.getFragmentClass(device.getType()) == UnsupportedWifiTypeA.class) {
                        connectToInternetAndWifiDirect.setVisibility(View.GONE);
                    }
                    if (thingDashboardActivity.getFragmentClass(device.getType()) == UnsupportedWifiTypeB.class) {
                        connectToInternetAndWifiDirect.setVisibility(View.GONE);
                    }
                    if (thingDashboardActivity.getFragmentClass(device.getType()) == SceneControlFragment.class) {
                        connectToInternetAndWifiDirect.setVisibility(View.GONE);
                    }
                    // Devices that have a mesh id lose the action as well.
                    if (activity.getThing().hasMeshId()) {
                        connectToInternetAndWifiDirect.setVisibility(View.GONE);
                    }
                    // The listener is set even when the view has been hidden. A GONE view takes no
                    // touches, so in practice it fires only for devices that still show the
                    // action.
                    connectToInternetAndWifiDirect.setOnClickListener(v -> onWifiActionClicked(thingDashboardActivity, device, v));

                    // Room lookup by udid. When nothing matches, the label keeps its layout text.
                    Room thingInfo = AppStore.getRoomForThing(thingDashboardActivity, device.getUdid());
                    if (thingInfo != null) {
                        tvActionLabelTextView.setText(thingInfo.getDisplayName());
                    }

                }
            } else if (thingDashboardActivity instanceof GroupDashboardActivity) {
                // The group name is set only when the name view exists, and the two hiding steps
                // below sit inside that same check.
                GroupDashboardActivity groupDashboardActivity = (GroupDashboardActivity) thingDashboardActivity;
                if (tvActionDeviceName != null) {
                    tvActionDeviceName.setText(groupDashboardActivity.getGroup().getName());
                    // Group dashboards never offer the Wi-Fi toggle, and the room label keeps its
                    // space but is hidden.
                    connectToInternetAndWifiDirect.setVisibility(View.GONE);
                    tvActionLabelTextView.setVisibility(View.INVISIBLE);
                }
            }
            // The back button is wired after either branch, so both host types get it.
            if (backButton != null) {
                backButton.setOnClickListener(v -> onBackClicked(v));
            }
        }
    }

    /**
     * Switches the connection mode. If the phone is on the device's SSID, it moves to internet
     * mode. Otherwise it moves to direct mode, after location permission, location services and
     * Wi-Fi have been checked, in that order.
     */
    private void onWifiActionClicked(final DeviceBaseActivity thingDashboardActivity, final Device device, View v) {


        if (thingDashboardActivity.isOnSsid(device.getSsid())) {

            // Without stored internet info, the user is asked to set it up instead of the
            // dashboard reopening. The label is set to internet while the dialog is open.
            if (device.hasInternetInfo()) {
                // Opens a fresh dashboard for the same udid and finishes this one, so only the new
                // screen remains.
                Navigator.openThingDashboard(thingDashboardActivity, device.getUdid());
                thingDashboardActivity.finish();
            } else {
                showInternetDialog();
                tvActionbartextview.setText(getString(R.string.internet));
            }
        } else {

            // Returns early when a location prompt has been shown, so navigation happens only once
            // both checks pass.
            if (handleWifiDirectState(thingDashboardActivity))
                return;


            // Reached only when the fine location permission is granted and location services are
            // on.
            WifiManager wm = thingDashboardActivity.getWifiManager();
            if (!wm.isWifiEnabled()) {
                tvActionbartextview.setText(getString(R.string.wifi_direct_text));
                // Assumes the host is a ThingDashboardActivity. This holds because the listener is
                // attached only in that branch.
                final ThingDashboardActivity activity = (ThingDashboardActivity) thingDashboardActivity;
                activity.showMessageDialog("Enable WiFi", thingDashboardActivity.getString(R.string.app_err_wifi_disabled));
            } else {
                // API 29 and above use a different direct-connect route than older releases.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Navigator.openThingDashboardDirect(thingDashboardActivity, device.getUdid());
                } else {
                    Navigator.openSkipConnect(thingDashboardActivity, device.getUdid());
                }
                // Both direct routes start the next screen before finishing this activity.
                thingDashboardActivity.finish();
            }
        }
    }

    /**
     * Returns true when it has prompted for location permission or for enabling location. In both
     * cases the caller must stop, and the label is set back to Wi-Fi Direct.
     */
    private boolean handleWifiDirectState(DeviceBaseActivity thingDashboardActivity) {
        // Permission is checked before location services. A user missing both sees only the
        // permission request on this click, and gets the location prompt on the next click.
        if (!thingDashboardActivity.hasFineLocationPermission()) {
            thingDashboardActivity.requestLocationPermission();
            tvActionbartextview.setText(getString(R.string.wifi_direct_text));
            return true;
        }

        // check if gps is on
        if(!thingDashboardActivity.isLocationEnabled()) {
            thingDashboardActivity.showLocationPermissionDialog();
            tvActionbartextview.setText(getString(R.string.wifi_direct_text));
            return true;
        }

        return false;
    }

    /**
     * Hands the click to the host's back handling. The cast again requires a DeviceBaseActivity
     * host, and nothing happens once the fragment is detached.
     */
    private void onBackClicked(View v) {
        BaseActivity activity = (DeviceBaseActivity) getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /**
     * Connect button of the internet dialog. With Wi-Fi off, it closes the dialog and reports the
     * error. Otherwise it opens Wi-Fi selection for the current device's udid and leaves the
     * dialog open behind it.
     */
    private void onConnectClicked(ThingDashboardActivity thingDashboardActivity, View view) {
        WifiManager wm = thingDashboardActivity.getWifiManager();
        if (!wm.isWifiEnabled()) {
            // dconnect is non-null here, because this listener is attached only from
            // showInternetDialog after the dialog is created.
            dconnect.dismiss();
            thingDashboardActivity.showMessageDialog("Enable WiFi", thingDashboardActivity.getString(R.string.app_err_wifi_disabled));
        } else {
            Navigator.openWiFiSelectForUpdate(thingDashboardActivity, thingDashboardActivity.getThing().getUdid(), null);
        }
    }

    /**
     * Closes whichever dialog dconnect holds at the time of the click.
     */
    private void onCancelClicked(View view) {
        dconnect.dismiss();
    }

    /**
     * Builds a cancelable dialog with no title and a transparent window background, puts the
     * device name in its status text, and wires its two buttons. Nothing is built while the
     * fragment is detached.
     */
    private void showInternetDialog() {

        final ThingDashboardActivity activity = (ThingDashboardActivity) getActivity();
        if (activity != null) {
            // A new dialog replaces the field each time. Only the latest one is dismissed in onDestroyView.
            dconnect = new Dialog(activity);
            // requestWindowFeature must be called before setContentView, as the framework
            // requires.
            dconnect.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dconnect.setCancelable(true);
            Window window = dconnect.getWindow();
            // If there is no window, the dialog is returned without being shown.
            if (window == null) {
                return;
            }
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dconnect.setContentView(R.layout.dialog_connect_to_internet);
            TextView connectedStatus = dconnect.findViewById(R.id.dialog_connect_to_internet_not_connected_to_internet_textview);
            // The device's display name fills the format argument of the title string.
            connectedStatus.setText(activity.getString(R.string.dialog_title_not_connected_to_internet, activity.getThing().getDisplayName()));
            Button registerButton = dconnect.findViewById(R.id.dialog_connect_to_internet_connect_button);
            Button cancelButton = dconnect.findViewById(R.id.dialog_connect_to_internet_cancel_button);
            registerButton.setOnClickListener(v -> onConnectClicked(activity, v));
            cancelButton.setOnClickListener(v -> onCancelClicked(v));

            dconnect.show();

        }
    }

    /**
     * The activity needs to notify the fragment on the arrival of new states and info events
     *
     * @param state the received state
     */
    public abstract void onEvent(DeviceState state);


    /**
     * Shows or hides an overlay that swallows touches while the device is offline. It does nothing
     * without an overlay view or once the fragment is detached.
     */
    public void setOfflineState(boolean isOnline, String appName) {
        if (offlineFilterView == null) {

            return;
        }



        // Checked after the view test because getString below needs an attached context.
        if (getActivity() == null || getContext() == null )
            return;

        // Going online only hides the overlay. The touch listener stays set, but a GONE view
        // receives no touches.
        if (isOnline) {
            offlineFilterView.setVisibility(View.GONE);
        } else {


            TextView offlineFilterText = offlineFilterView.findViewById(R.id.window_offline_repeat_textView);
            // appName fills the format argument of the not-connected message.
            offlineFilterText.setText(getString(R.string.not_connected, appName));

            // consume every touch while the offline overlay is shown
            offlineFilterView.setOnTouchListener((View v, MotionEvent event) -> true);
            offlineFilterView.setVisibility(View.VISIBLE);



        }
    }

}
