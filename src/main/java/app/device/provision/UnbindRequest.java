/*
 * Sends an unbind for a stored device without running a Wi-Fi session: it posts the device's uat
 * to the gateway and reports the result to the given listener.
 */
package app.device.provision;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.galvoza.db.dbModels.Device;

import logging.Logger;
import com.android.volley.NetworkResponse;

public class UnbindRequest {
    private Device device;

    public UnbindRequest(Device device) {
        this.device = device;
    }

    /**
     * Passes the server reply on as the state-3 message; a null listener makes this a no-op.
     */
    private static void notifyResult(BaseSession.StatusListener listener, String result) {
        if (listener == null) {
            return;
        }

        String info = result;
        listener.onStatus(3, info);
    }

    private void onError(BaseSession.StatusListener listener, VolleyError error) {
        Logger.error(error);
        if (listener == null) {
            return;
        }

        // A missing response, an HTTP 200 or a NoConnectionError still reports done with a null
        // message; only other error responses report failure with the device's udid.
        NetworkResponse response = error.networkResponse;
        if (response == null) {
            listener.onStatus(3, null);
        } else {
            if (response.statusCode == 200) {
                listener.onStatus(3, null);
            } else {
                if (error instanceof NoConnectionError) {
                    listener.onStatus(3, null);
                } else {
                    listener.onStatus(4, device.getUdid());
                }
            }
        }
    }

    public void send(String gateway, BaseSession.StatusListener listener) {
        String ip = gateway;
        ServerApi.unbindDevice(ip, device.getUat(),
                (result) -> {
                    notifyResult(listener, result);
                },
                (error) -> {
                    onError(listener, error);
                });
    }
}
