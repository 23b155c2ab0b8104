/*
 * Base activity for a device screen, where subclasses supply the device, its type code, its
 * capability object and a way to apply a new state. getDeviceState returns the stored settings of
 * the device, or a default state built from the type code when no usable settings exist.
 * getDeviceClass maps the same type code to the dashboard fragment class that draws the device.
 * The forwarding members near the end are what the dashboards call. onCreate must run before
 * getWifiManager or isOnSsid, because it fetches the WifiManager they use.
 */
package app.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import app.led.LedDashboardFragment;
import app.cooler.CoolerDashboardFragment;
import app.inverter.InverterDashboardFragment;
import app.ac.dashboard.AcDashboardFragment;
import app.dashboard.fan2.FanDashboardFragment;
import app.energy.PlugDashboardFragment;
import app.obrorio.AirPurifierDashboardFragment;
import app.switchboard.SwitchBoardFragment;
import app.control.PowerStripFragment;
import app.geyser.dashboard.GeyserDashboardFragment;
import ui.heater.HeaterDashboardFragment;
import app.pelviro.PelviRoFragment;
import app.ixvadex.IrBlasterFragment;
import thermostat.ThermostatDashboardFragment;
import obrorio.ObroRioDashboardFragment;
import wifitypeb.UnsupportedWifiTypeB;
import doorsensor.UnsupportedWifiTypeA;
import app.scenes.SceneControlFragment;
import app.freezer.FreezerDashboardFragment;
import app.battery.BatteryDashboardFragment;
import app.adapter.BaseDashboardFragment;
import com.galvoza.db.dbModels.DeviceState;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

import ui.dashboard.CurtainControllerFragment;

import app.uvc.UvcLedFragment;

public abstract class DeviceBaseActivity extends PermissionActivity {

    /**
     * Assigned in onCreate and null before it.
     */
    private WifiManager wifiManager;

    /**
     * Starts with pow 0 and returns that alone if getDeviceStatus is null; otherwise the type code
     * picks extra keys. For example, type 1 whose capabilities have "colorTemp" gives {pow:1,
     * i:100, colorTemp:6000}, while a type not listed here, such as 3, keeps only pow 0.
     */
    private JSONObject buildDefaultState() {
        JSONObject state = new JSONObject();
        try {
            state.put("pow", 0);
        } catch (JSONException e) {
            Logger.error(e.toString());
            return state;
        }

        // The capability object is only probed with has(), to choose which colour key the default
        // gets.
        JSONObject caps = this.getDeviceStatus();
        if (caps == null) return state;

        try {
            switch (this.getDeviceType()) {
                case 1:
                case 8:
                case 9:
                case 19:
                    state.put("pow", 1);
                    state.put("i", 100);
                    // colorTemp wins when both keys exist; with neither key only pow and i are
                    // set.
                    if (caps.has("colorTemp")) state.put("colorTemp", 6000);
                    else if (caps.has("color")) state.put("color", 0xFF0000);
                    break;
                case 2:
                case 4:
                case 6:
                case 11:
                case 13:
                case 14:
                case 21:
                    state.put("pow", 0);
                    break;
                case 5:
                    state.put("pow", 1);
                    state.put("fspd", 5);
                    break;

                case 10:
                case 12:
                case 16:
                    state.put("pow", 1);
                    break;
            }
        } catch (JSONException e) {
            Logger.exception(e);
        }

        return state;
    }

    /**
     * Falls back to buildDefaultState in three cases: no device, an exception while reading
     * settings, or an empty settings object; otherwise the device's settings are returned as they
     * are.
     */
    public JSONObject getDeviceState() {

        if (getDevice() == null) {
            return buildDefaultState();
        }

        JSONObject state;
        try {
            state = getDevice().getSettingsJson();
        } catch (JSONException | NullPointerException ex) {
            Logger.warn(ex.toString());
            return buildDefaultState();
        }

        if (state.length() == 0) return buildDefaultState();
        return state;
    }

    /**
     * Several codes share a class, for example 1, 8, 9 and 19 all give the LED dashboard, the same
     * group that buildDefaultState treats as lights. Any code not listed, such as 0 or 22, gives
     * null, which callers have to handle.
     */
    public Class<? extends BaseDashboardFragment> getDeviceClass(int type) {

        switch (type) {
            case 24:
                return ObroRioDashboardFragment.class;

            case 27:
                return FreezerDashboardFragment.class;

            case 1:
            case 8:
            case 9:
            case 19:
                return LedDashboardFragment.class;

            case 4:
                return AcDashboardFragment.class;

            case 99:
                return IrBlasterFragment.class;

            case 13:
                return GeyserDashboardFragment.class;

            case 5:
                return FanDashboardFragment.class;

            case 2:
                return CoolerDashboardFragment.class;

            case 3:
                return InverterDashboardFragment.class;

            case 6:
                return PlugDashboardFragment.class;

            case 10:
            case 16:
            case 17:
                return SwitchBoardFragment.class;

            case 7:
                return AirPurifierDashboardFragment.class;

            case 21:
                return HeaterDashboardFragment.class;

            case 14:
                return UvcLedFragment.class;

            case 15:
                return BatteryDashboardFragment.class;

            case 18:
                return UnsupportedWifiTypeA.class;

            case 20:
                return CurtainControllerFragment.class;

            case 11:
                // Type 11 uses the fragment from the fan package, while type 5 uses the one from
                // fan2 imported above.
                return app.dashboard.fan.FanDashboardFragment.class;

            case 23:
                return ThermostatDashboardFragment.class;

            case 12:
                return PowerStripFragment.class;

            case 25:
                return UnsupportedWifiTypeB.class;

            case 101:
                return PelviRoFragment.class;

            case 26:
                return SceneControlFragment.class;

        }

        return null;
    }

    /**
     * May return null; getDeviceState checks for that before using it.
     */
    public abstract DeviceState getDevice();

    public abstract void applyState(JSONObject state);

    public abstract int getDeviceType();

    public abstract String getDeviceUdid();

    public abstract JSONObject getDeviceStatus();

    public abstract String getDeviceModel();

    public WifiManager getWifiManager() {
        return this.wifiManager;
    }

    /**
     * Matches a case-insensitive substring anywhere in the SSID, not only a prefix: "Home_Net"
     * matches "net". Depends on onCreate having set wifiManager.
     */
    public boolean isOnSsid(String ssidPrefix) {
        WifiInfo info = this.wifiManager.getConnectionInfo();
        return info.getSSID().toLowerCase().contains(ssidPrefix.toLowerCase());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken from the application context, so the manager is not bound to this activity
        // instance.
        this.wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start, so a denied permission is requested again each time the activity
        // comes to the foreground.
        if (!this.hasFineLocationPermission())
            this.requestLocationPermission();
    }

    /*
     * members the dashboards call
     */
    public Class<? extends BaseDashboardFragment> getFragmentClass(int type) {
        return getDeviceClass(type);
    }

    /**
     * Both getDesiredState and getCurrentState return the same getDeviceState result.
     */
    public JSONObject getDesiredState() {
        return getDeviceState();
    }

    public JSONObject getCurrentState() {
        return getDeviceState();
    }

    public JSONObject getDeviceConfig() {
        return getDeviceStatus();
    }

    public DeviceState getThingState() {
        return getDevice();
    }

    /** The name the offline overlay shows. */
    public String getConnectionInfo() {
        return getDeviceUdid();
    }

    public void sendCommand(JSONObject command) {
        // The command object reaches the subclass's applyState unchanged.
        applyState(command);
    }

    public void showMessage(int resourceId, int length) {
        // showToast and the storage check come from PermissionActivity.
        showToast(resourceId, length);
    }

    public void showMessage(String message, int length) {
        showToast(message, length);
    }

    /** Asks for storage access when it is missing; true once it is granted. */
    public boolean canPickImage() {
        return checkStoragePermission();
    }
}
