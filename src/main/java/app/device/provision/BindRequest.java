/*
 * Binds a device through its gateway without running a Wi-Fi session. send signs the key with an
 * HMAC keyed by the app's current time, posts the signature through ServerApi.bindDevice, and
 * passes the outcome to a BaseSession.StatusListener. The signature is kept in a field so the
 * success path can report it next to the server reply. Results arrive on Volley's callbacks, so
 * send returns before the listener hears anything.
 */
package app.device.provision;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.galvoza.IACEApp;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import logging.Logger;
import com.android.volley.NetworkResponse;
import util.HexUtil;

public class BindRequest {
    private final String key;
    private String signature;

    public BindRequest(String key) {
        this.key = key;
    }

    /**
     * HMAC-SHA256 keyed by the 16-character padded password over the bytes of key, returned as
     * hex; any failure to set up the MAC is logged and yields null.
     */
    private String sign(String key, String password) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            String pKey = padKey(password);
            SecretKey secret = new SecretKeySpec(pKey.getBytes(), "HmacSHA256");
            mac.init(secret);
            byte[] digest = mac.doFinal(key.getBytes());
            return HexUtil.toHex(digest);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            Logger.debug(e.toString());
        }

        return null;
    }

    // Left-pads with '0' or truncates to exactly 16 characters
    private String padKey(String password) {
        String newPwd = password;
        if (password.length() == 16) {
            return password;
        }
        if (password.length() > 16) {
            return password.substring(0, 16);
        }

        // For example, a 10-character value gets six leading '0' characters.
        int padding = 16 - password.length();
        StringBuilder sb = new StringBuilder(16);
        for (int i = 0; i < padding; i++) {
            sb.append('0');
        }
        sb.append(password);
        newPwd = sb.toString();
        return newPwd;
    }

    private void notifyResult(BaseSession.StatusListener listener, String result) {
        if (listener == null) {
            return;
        }

        // The success message joins signature and reply, so signature "ab12" and reply "ok" give
        // "ab12::ok"; a null signature shows as "null".
        listener.onStatus(3, signature + "::" + result);
    }

    private static void onError(BaseSession.StatusListener listener, VolleyError error) {
        Logger.debug(error.toString());
        if (listener == null) {
            return;
        }

        // Whatever the response, the listener receives state 4 with a null message.
        NetworkResponse response = error.networkResponse;
        if (response == null) {
            listener.onStatus(4, null);
        } else {
            if (response.statusCode == 200) {
                listener.onStatus(4, null);
            } else {
                if (error instanceof NoConnectionError) {
                    listener.onStatus(4, null);
                } else {
                    listener.onStatus(4, null);
                }
            }
        }
    }

    public void send(String gateway, BaseSession.StatusListener listener) {
        IACEApp app = IACEApp.getInstance();
        // The time value serves as the HMAC password, so the signature changes with the clock.
        String timeInSecs = String.valueOf(app.getCurrentTimeMillis());
        signature = sign(key, timeInSecs);
        String ip = gateway;
        ServerApi.bindDevice(ip, signature,
                (result) -> {
                    notifyResult(listener, result);
                },
                (error) -> {
                    onError(listener, error);
                });
    }
}
