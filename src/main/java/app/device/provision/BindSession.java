/*
 * Runs a full bind: it joins the device's open access point, posts an HMAC signature to the
 * gateway, and on success saves that signature as the device's uat. start wraps the caller's
 * listener so every status passes through notifyState, which records the state, stops the timeout
 * and tears down Wi-Fi once the bind is done or has failed. WifiNetworkManager drives progress by
 * calling onWifiState, while a 30-second CountDownTimer reports failure if no connection forms.
 * start must run before any Wi-Fi callbacks, because they use the wrapped listener and the loaded
 * device.
 */
package app.device.provision;

import android.content.Context;
import android.os.CountDownTimer;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.galvoza.db.dbModels.Device;

import app.device.AppStore;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import logging.Logger;
import com.android.volley.NetworkResponse;
import util.HexUtil;

public class BindSession extends BaseSession {
    private final Context context;
    private final String deviceName;
    private final String key;
    private final WifiNetworkManager wifi;
    private CountDownTimer timer;
    private StatusListener listener;
    /**
     * Holds -1 before start, then the last status sent through the wrapped listener; the timer and
     * onWifiState read it.
     */
    private int state;
    private Device device;
    private String signature;
    private final int timeoutMs = 30000;
    private final int tickMs = 1000;

    public BindSession(Context context, String name, String key) {
        this.context = context;
        this.deviceName = name;
        this.key = key;
        wifi = new WifiNetworkManager(context, name);
        state = -1;
    }

    /**
     * Same signing as in BindRequest: HMAC-SHA256 keyed by the padded password over key, hex
     * output, and null if setup fails.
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

        int padding = 16 - password.length();
        StringBuilder sb = new StringBuilder(16);
        for (int i = 0; i < padding; i++) {
            sb.append('0');
        }
        sb.append(password);
        newPwd = sb.toString();
        return newPwd;
    }

    private void onBindError(VolleyError error) {
        Logger.error(error);
        // A missing response, an HTTP 200 or a NoConnectionError still counts as bound through
        // finishBind(null); only other error responses report failure with the device name.
        NetworkResponse response = error.networkResponse;
        if (response == null) {
            finishBind(null);
        } else {
            if (response.statusCode == 200) {
                finishBind(null);
            } else {
                if (error instanceof NoConnectionError) {
                    finishBind(null);
                } else {
                    listener.onStatus(4, deviceName);
                }
            }
        }
    }

    private void notifyState(StatusListener listener, int state, String info) {
        // State 1 only stops the timeout; states 3 and 4 also drop the device network, so Wi-Fi is
        // released once a result is known.
        switch (state) {
            case 1: {
                if (timer != null) {
                    timer.cancel();
                }
                break;
            }

            case 3:
            case 4: {
                if (timer != null) {
                    timer.cancel();
                }
                wifi.disconnect();
                break;
            }

            default:
                break;
        }

        this.state = state;
        if (listener != null) {
            listener.onStatus(state, info);
        }
    }

    private void finishBind(String response) {
        // Persists the signature as the device's uat before reporting done, so a later unbind can
        // send it.
        String uat = signature;
        device.setUat(uat);
        AppStore.updateThing(context, device);
        this.listener.onStatus(3, response);
    }

    @Override
    public void onWifiState(int state) {
        switch (state) {
            case 0:
            case 1: {
                // Repeated scanning or associating updates collapse into a single state 0 report.
                if (this.state != 0) {
                    this.listener.onStatus(0, deviceName);
                }
                break;
            }

            case 2: {
                // Prevents a second bind when the monitor reports a connection again while a
                // request is in flight.
                if (this.state != 1 && this.state != 2) {
                    String ip = wifi.getGatewayAddress();
                    // Reporting state 1 first cancels the timer, so the 30-second limit covers
                    // only reaching the network; the HTTP request has its own timeout in
                    // ServerApi.
                    this.listener.onStatus(1, deviceName);
                    // Unlike BindRequest, this uses the device's stored password as the HMAC
                    // password.
                    signature = sign(key, device.getPassword());
                    ServerApi.bindDevice(ip, signature,
                            (result) -> {
                                finishBind(result);
                            },
                            (error) -> {
                                onBindError(error);
                            });
                    this.listener.onStatus(2, deviceName);
                }
                break;
            }
        }
    }

    public void start(StatusListener listener) {
        this.listener = (state, ip) -> {
            notifyState(listener, state, ip);
        };

        // deviceName serves both as the AppStore id and as the SSID that WifiNetworkManager
        // matches.
        device = AppStore.getThingById(context, deviceName);
        if (device == null) {
            this.listener.onStatus(4, deviceName);
            return;
        }

        boolean connecting = wifi.connect(this);
        if (!connecting) {
            this.listener.onStatus(4, deviceName);
            return;
        }

        timer = new CountDownTimer(timeoutMs, tickMs) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Any state from 1 to 4 cancels the timer, which also keeps onFinish from running.
                switch (state) {
                    case 4:
                        cancel();
                        break;

                    case 2:
                        cancel();
                        break;

                    case 1:
                        cancel();
                        break;

                    case 3:
                        cancel();
                        break;

                    default: {
                        break;
                    }
                }
            }

            @Override
            public void onFinish() {
                // Only a session still unconnected after 30 seconds is failed; the report goes
                // through notifyState, which disconnects Wi-Fi.
                if ((state == -1) || (state == 0)) {
                    BindSession.this.listener.onStatus(4, deviceName);
                }
            }
        };

        timer.start();
    }
}
