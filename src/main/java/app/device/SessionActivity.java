/*
 * Loads the signed-in session from AppStore in onCreate, offers it through getters to subclasses
 * and analytics, and tells the app's connection manager each time an activity starts.
 */
package app.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.galvoza.IACEApp;

public abstract class SessionActivity extends BaseActivity {
    private String userId;
    private String homeId;
    private String userRegion;
    private ConnectivityManager connectivityManager;

    public ConnectivityManager getConnectivityManager() {
        return this.connectivityManager;
    }

    public String getHomeId() {
        return this.homeId;
    }

    public String getUserRegion() {
        return this.userRegion;
    }

    public String getInstance() {
        return this.userId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String userName = AppStore.getSessionId(this);
        // Without a session id, userId, homeId and userRegion all stay null and the connection
        // manager is not updated.
        if (userName != null) {
            this.userId = userName;
            this.homeId = AppStore.getUserId(this);
            this.userRegion = AppStore.getUserName(this);

            String userMi = AppStore.getMi(this);
            // The result of getMi is used without a null check, so AppStore.getMi must return
            // non-null; an empty value is skipped.
            if (!userMi.isEmpty()) {
                IACEApp.getInstance().getConnectionManager().setUserMi(userMi);
            }
        }
        this.connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        IACEApp.getInstance().getConnectionManager().onActivityStart();
    }
}
