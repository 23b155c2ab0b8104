package app.navigation;

import android.content.Context;
import android.content.Intent;

/**
 * Every screen opens the next one through these methods. Targets are named by class name, so a
 * screen only needs its target at run time.
 */
public final class Navigator {

    private static final String UI = "com.galvoza.bratelor.user.ui.";
    private static final String WIFI = "com.galvoza.bratelor.wifi.ui.";
    private static final String THINGS = "com.galvoza.bratelor.things.ui.";

    private Navigator() {
    }

    private static Intent intent(Context context, String className) {
        return new Intent().setClassName(context, className);
    }

    public static void startSplash(Context context) {
        context.startActivity(intent(context, UI + "SplashActivity"));
    }

    public static void openLogin(Context context) {
        context.startActivity(intent(context, UI + "LoginActivity"));
    }

    public static void openSignUp(Context context) {
        context.startActivity(intent(context, UI + "SignUpActivity"));
    }

    public static void openForgetPassword(Context context, String authType, String authId) {
        context.startActivity(intent(context, UI + "ForgetPasswordActivity")
                .putExtra("action", authType).putExtra("authId", authId));
    }

    public static void openUserDashboard(Context context) {
        context.startActivity(intent(context, UI + "UserDashboardActivity"));
    }

    public static void openUserDashboardFromSplash(Context context) {
        context.startActivity(intent(context, UI + "UserDashboardActivity").putExtra("fromSplash", true));
    }

    public static void openAddDevice(Context context) {
        context.startActivity(intent(context, WIFI + "ScanWiFiActivity"));
    }

    public static void openThingDashboard(Context context, String udid) {
        context.startActivity(intent(context, THINGS + "ThingDashboardActivity").putExtra("udid", udid));
    }

    public static void openWiFiSelectForAdd(Context context, String udid, String attemptId) {
        context.startActivity(intent(context, WIFI + "WiFiSelectActivity").putExtra("intent_reason", "WIFI_ADD_REASON")
                .putExtra("udid", udid).putExtra("attemptId", attemptId));
    }

    public static void openWiFiSelectForUpdate(Context context, String udid, String attemptId) {
        context.startActivity(intent(context, WIFI + "WiFiSelectActivity").putExtra("intent_reason", "WIFI_UPDATE_REASON")
                .putExtra("udid", udid).putExtra("attemptId", attemptId));
    }

    public static void openWiFiSelect(Context context, String udid, String attemptId, boolean add) {
        context.startActivity(intent(context, WIFI + "WiFiSelectActivity")
                .putExtra("intent_reason", add ? "WIFI_ADD_REASON" : "WIFI_UPDATE_REASON")
                .putExtra("udid", udid).putExtra("attemptId", attemptId));
    }

    public static void openWiFiSelectForQuickConnect(Context context) {
        context.startActivity(intent(context, WIFI + "WiFiSelectActivity").putExtra("intent_reason", "QUICK_CONNECT"));
    }

    public static void openQuickConnect(Context context, String ssid, String password, String attemptId) {
        context.startActivity(intent(context, THINGS + "QuickConnectActivity").putExtra("ssid", ssid)
                .putExtra("password", password).putExtra("attemptId", attemptId));
    }

    /** The connect-and-configure screen that hands the device the home network (not in the build yet). */
    public static void openConnectToInternet(Context context, String udid, String ssid, String password, String attemptId) {
        context.startActivity(intent(context, WIFI + "ConnectToInternetActivity").putExtra("udid", udid)
                .putExtra("ssid", ssid).putExtra("password", password).putExtra("attemptId", attemptId));
    }

    public static void openSkipConnect(Context context, String udid) {
        context.startActivity(intent(context, WIFI + "SkipConnectActivity").putExtra("udid", udid));
    }

    public static void openThingDashboardDirect(Context context, String udid) {
        context.startActivity(intent(context, THINGS + "ThingDashboardActivity").putExtra("udid", udid)
                .putExtra("direct", true));
    }

    public static void openThingDashboardDirectNetwork(Context context, String udid, int networkId, String serverIp) {
        context.startActivity(intent(context, THINGS + "ThingDashboardActivity").putExtra("udid", udid)
                .putExtra("direct", true).putExtra("networkId", networkId).putExtra("serverIp", serverIp));
    }

    public static void openThingDashboardFragment(Context context, String udid, int fragment) {
        context.startActivity(intent(context, THINGS + "ThingDashboardActivity").putExtra("udid", udid)
                .putExtra("fragment", fragment));
    }

    public static void openResetInDirectMode(Context context, String udid, String fromScreen) {
        context.startActivity(intent(context, WIFI + "ResetInDirectModeActivity").putExtra("udid", udid)
                .putExtra("from_screen", fromScreen));
    }

    public static void openThingUpdate(Context context, String name, String udid) {
        context.startActivity(intent(context, THINGS + "ThingUpdateActivity").putExtra("name", name)
                .putExtra("udid", udid));
    }

    public static void openCreateRoomForResult(android.app.Activity activity) {
        activity.startActivityForResult(intent(activity, UI + "CreateRoomActivity"), 2);
    }

    public static void openWiFiSettings(Context context) {
        context.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
    }
}
