/*
 * Builds the intents that open the app's screens and starts them, with one static method per
 * screen. Each target except the system Wi-Fi settings is named by a fully qualified class-name
 * string passed through intent(). Each method packs the extras that screen reads under fixed keys
 * such as "udid", "attemptId", "target_frag" and fromScreenKey. Nothing is kept between calls.
 * Several methods open the same activity with different extras, and the receiving screen decides
 * what each extra selects.
 */
package app.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Every screen opens the next one through these methods. Targets are named by class name, so a
 * screen only needs its target at run time.
 */
public final class Navigator {

    /**
     * Package prefixes that the screen names are appended to; a wrong prefix or name still
     * compiles and fails only at run time, when startActivity throws ActivityNotFoundException.
     */
    private static final String UI = "com.galvoza.bratelor.user.ui.";
    private static final String WIFI = "com.galvoza.bratelor.wifi.ui.";
    private static final String THINGS = "com.galvoza.bratelor.things.ui.";

    /** Extra naming the screen a target was opened from (its simple class name). */
    public static String fromScreenKey = "from_screen";

    private Navigator() {
    }

    /**
     * Sets only the component, taking the package from the context and the class from the string,
     * and adds no flags, so callers pass an Activity: starting an activity from another kind of
     * Context needs FLAG_ACTIVITY_NEW_TASK.
     */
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

    /**
     * authType goes under "action", the same key the routine screen receives as an int, but here
     * it is a String.
     */
    public static void openForgetPassword(Context context, String authType, String authId) {
        context.startActivity(intent(context, UI + "ForgetPasswordActivity")
                .putExtra("action", authType).putExtra("authId", authId));
    }

    public static void openUserDashboard(Context context) {
        context.startActivity(intent(context, UI + "UserDashboardActivity"));
    }

    /**
     * Same screen as openUserDashboard, with the boolean extra fromSplash set to true.
     */
    public static void openUserDashboardFromSplash(Context context) {
        context.startActivity(intent(context, UI + "UserDashboardActivity").putExtra("fromSplash", true));
    }

    /**
     * The user dashboard with target_frag "userroom"; openUserRoutines, openUserProfile and
     * openRoomDashboard reach the same activity with other target_frag values.
     */
    public static void openUserRooms(Context context) {
        context.startActivity(intent(context, UI + "UserDashboardActivity").putExtra("target_frag", "userroom"));
    }

    /**
     * Puts the caller's own simple class name under fromScreenKey, e.g. "ThingDashboardActivity"
     * when called from that screen; the reset methods instead take that name as a parameter.
     */
    public static void openUserListRooms(Context context, String udid, String label) {
        context.startActivity(intent(context, UI + "UserListRoomsActivity").putExtra("udid", udid)
                .putExtra("label", label).putExtra(fromScreenKey, context.getClass().getSimpleName()));
    }

    public static void openShareDevice(Context context, String udid) {
        context.startActivity(intent(context, UI + "ShareDeviceActivity").putExtra("udid", udid));
    }

    public static void openResetInDirectMode(Context context, String udid, String fromScreen) {
        context.startActivity(intent(context, WIFI + "ResetInDirectModeActivity").putExtra("udid", udid)
                .putExtra(fromScreenKey, fromScreen));
    }

    /**
     * force is passed as a boolean extra alongside the udid and the caller-given fromScreen.
     */
    public static void openResetFromCloud(Context context, String udid, boolean force, String fromScreen) {
        context.startActivity(intent(context, WIFI + "ResetFromCloudActivity").putExtra("udid", udid)
                .putExtra("force", force).putExtra(fromScreenKey, fromScreen));
    }

    /**
     * Opens the same activity with the same extras as openResetInDirectMode.
     */
    public static void openResetDevice(Context context, String udid, String fromScreen) {
        context.startActivity(intent(context, WIFI + "ResetInDirectModeActivity").putExtra("udid", udid)
                .putExtra(fromScreenKey, fromScreen));
    }

    public static void openAddDevice(Context context) {
        context.startActivity(intent(context, THINGS + "AddDeviceActivity"));
    }

    public static void openCreateMesh(Context context) {
        // The string after UI continues into a subpackage, as "wifiMesh.CreateMeshActivity" does
        // here; openManageMesh and openMeshDashboard follow the same pattern.
        context.startActivity(intent(context, UI + "wifiMesh.CreateMeshActivity"));
    }

    public static void openNotifications(Context context) {
        context.startActivity(intent(context, UI + "NotificationActivity"));
    }

    public static void openCreateRoom(Context context) {
        context.startActivity(intent(context, UI + "CreateRoomActivity"));
    }

    public static void openCreateRoutine(Context context) {
        // Sends action 1 for a new routine; openEditRoutine sends action 2 with the routine's id,
        // and the two calls differ only in that int and the id.
        context.startActivity(intent(context, UI + "CreateOrEditRoutineActivity").putExtra("action", 1));
    }

    public static void openEditRoutine(Context context, String id) {
        context.startActivity(intent(context, UI + "CreateOrEditRoutineActivity").putExtra("action", 2)
                .putExtra("id", id));
    }

    public static void openThingDashboard(Context context, String udid) {
        context.startActivity(intent(context, THINGS + "ThingDashboardActivity").putExtra("udid", udid));
    }

    /**
     * tab goes under target_frag as a String, while openThingDashboardFragment sends an int under
     * "fragment" instead, so they are separate extras.
     */
    public static void openThingDashboardTab(Context context, String udid, String tab) {
        context.startActivity(intent(context, THINGS + "ThingDashboardActivity").putExtra("udid", udid)
                .putExtra("target_frag", tab));
    }

    public static void openGroupDashboard(Context context, String id) {
        context.startActivity(intent(context, THINGS + "GroupDashboardActivity").putExtra("id", id));
    }

    /**
     * Sends WIFI_ADD_REASON here and WIFI_UPDATE_REASON in openWiFiSelectForUpdate; openWiFiSelect
     * picks between the two by add, e.g. add false gives the update reason.
     */
    public static void openWiFiSelectForAdd(Context context, String udid, String attemptId) {
        context.startActivity(intent(context, WIFI + "WiFiSelectActivity").putExtra("intent_reason", "WIFI_ADD_REASON")
                .putExtra("udid", udid).putExtra("attemptId", attemptId));
    }

    /**
     * Request code 2, which the calling activity's onActivityResult must match; FOR_RESULT true
     * goes along with it.
     */
    public static void openCreateRoomForResult(Activity activity) {
        activity.startActivityForResult(intent(activity, UI + "CreateRoomActivity").putExtra("FOR_RESULT", true), 2);
    }

    /**
     * The udids travel as a String ArrayList extra.
     */
    public static void openAddToRoom(Context context, java.util.ArrayList<String> udids) {
        context.startActivity(intent(context, UI + "AddToRoomActivity").putStringArrayListExtra("udids", udids));
    }

    public static void openUserRoutines(Context context) {
        context.startActivity(intent(context, UI + "UserDashboardActivity").putExtra("target_frag", "userroutines"));
    }

    public static void openCreateAutomation(Context context) {
        context.startActivity(intent(context, UI + "automation.CreateAutomationRoutineActivity"));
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

    /**
     * Sends only the reason QUICK_CONNECT, with no udid or attemptId.
     */
    public static void openWiFiSelectForQuickConnect(Context context) {
        context.startActivity(intent(context, WIFI + "WiFiSelectActivity").putExtra("intent_reason", "QUICK_CONNECT"));
    }

    public static void openQuickConnect(Context context, String ssid, String password, String attemptId) {
        context.startActivity(intent(context, THINGS + "QuickConnectActivity").putExtra("ssid", ssid)
                .putExtra("password", password).putExtra("attemptId", attemptId));
    }

    /** The connect-and-configure screen that binds the device and hands it the home network. */
    public static void openConnectToInternet(Context context, String udid, String ssid, String password, String attemptId) {
        context.startActivity(intent(context, WIFI + "ConnectToInternetActivity").putExtra("udid", udid)
                .putExtra("ssid", ssid).putExtra("password", password).putExtra("attemptId", attemptId));
    }

    public static void openSkipConnect(Context context, String udid) {
        context.startActivity(intent(context, WIFI + "SkipConnectActivity").putExtra("udid", udid));
    }

    /**
     * Sets direct to true; openThingDashboardDirectNetwork also sets it and adds networkId and
     * serverIp.
     */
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

    public static void openThingUpdate(Context context, String name, String udid) {
        context.startActivity(intent(context, THINGS + "ThingUpdateActivity").putExtra("name", name)
                .putExtra("udid", udid));
    }

    public static void openWiFiSettings(Context context) {
        // Uses the system settings action instead of intent(), so it opens the platform's Wi-Fi
        // settings rather than a screen of this app.
        context.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
    }

    /** The Wi-Fi scan returns the picked device (udid, name, ssid) with request code 1. */
    public static void openScanWiFiForResult(android.app.Activity activity) {
        // Request code 1, which AddDeviceActivity.onActivityResult checks before reading the udid.
        activity.startActivityForResult(intent(activity, WIFI + "ScanWiFiActivity"), 1);
    }

    public static void openBindUser(Context context, String udid, String uat, String modelId, String attemptId) {
        context.startActivity(intent(context, UI + "BindUserActivity").putExtra("udid", udid).putExtra("uat", uat)
                .putExtra("modelId", modelId).putExtra("attemptId", attemptId));
    }

    public static void openDeviceGroup(Context context, String udid) {
        context.startActivity(intent(context, THINGS + "DeviceGroupActivity").putExtra("udid", udid));
    }

    public static void openRoomDashboard(Context context, String roomId) {
        context.startActivity(intent(context, UI + "UserDashboardActivity").putExtra("target_frag", "roomDashboard")
                .putExtra("id", roomId));
    }

    public static void openLearningMode(Context context, String deviceName, boolean isInLearningMode) {
        // Uses a full class name without any of the prefixes, resolved in the calling context's
        // package.
        context.startActivity(intent(context, "app.ixvadex.IxvaDexDashboardActivity")
                .putExtra("deviceName", deviceName).putExtra("isInLearningMode", isInLearningMode));
    }

    /** The IR blaster's add-an-appliance screen (type, brand, model). */
    public static void openThingDetails(Context context) {
        // Like openLearningMode, the class name is used as written, with no prefix.
        context.startActivity(intent(context, "appliance.onboarding.ApplianceOnboardingActivity"));
    }

    public static void openUserProfile(Context context) {
        context.startActivity(intent(context, UI + "UserDashboardActivity").putExtra("target_frag", "userprofile"));
    }

    /**
     * label is put under "thing_model", not under "label".
     */
    public static void openDeviceNotifications(Context context, String udid, String label, int type) {
        context.startActivity(intent(context, UI + "NotificationDeviceSpecificActivity").putExtra("udid", udid)
                .putExtra("thing_model", label).putExtra("type", type));
    }

    public static void openManageMesh(Context context) {
        context.startActivity(intent(context, UI + "wifiMesh.ManageMeshActivity"));
    }

    /**
     * Takes the context as the second argument, unlike the other methods.
     */
    public static void openMeshDashboard(String meshId, Context context) {
        context.startActivity(intent(context, UI + "wifiMesh.MeshDashboardActivity").putExtra("mesh_id", meshId));
    }
}
