/*
 * Static account and device checks, plus fixed credential strings.
 */
package app.iot;

import android.content.Context;

import com.galvoza.db.dbModels.Device;

import app.device.AppStore;

public class AppConfig {

    /**
     * Returns true as soon as any stored device supports mesh; an empty store gives false.
     */
    public static boolean hasActiveDevice(Context context){
        for( Device device : AppStore.getAllThings(context)){
            if(device.isMeshSupported())
                return true;
        }
        return false;
    }

    /**
     * A phone-number prefix marks a test account, as does a login whose lowercase form starts and
     * ends with the given strings. Null arguments throw.
     */
    public static boolean isTestAccount(String mobileNumber, String login) {
        if (mobileNumber.startsWith("+911075"))
            return true;
        else if (login.toLowerCase().startsWith("testmaster") && login.toLowerCase().endsWith("vendor.example"))
            return true;
        else
            return false;
    }

    public static String getApiKey() {
        return "YOUR_API_KEY";
    }

    public static String getSecret() {
        return "YOUR_SECRET";
    }
}
