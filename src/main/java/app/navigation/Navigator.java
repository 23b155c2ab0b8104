package app.navigation;

import android.content.Context;
import android.content.Intent;

/**
 * Every screen opens the next one through these methods. Targets are named by class name, so a
 * screen only needs its target at run time.
 */
public final class Navigator {

    private static final String UI = "com.galvoza.bratelor.user.ui.";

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

    public static void openLearningMode(Context context, String deviceName, boolean isInLearningMode) {
        context.startActivity(new Intent().setClassName(context, "app.ixvadex.IxvaDexDashboardActivity")
                .putExtra("deviceName", deviceName).putExtra("isInLearningMode", isInLearningMode));
    }
}
