/*
 * Runs an unbind: it joins the device's access point as a WPA network using the stored password,
 * posts the stored uat to the gateway, and on success deletes the device from AppStore. start
 * wraps the listener so every status passes through notifyState, which records it, stops the
 * 30-second timeout and drops Wi-Fi once the unbind is done or has failed. WifiNetworkManager
 * reports progress through onWifiState, and stop lets a caller end the session early.
 */
package app.device.provision;

import android.content.Context;
import android.os.CountDownTimer;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.galvoza.db.dbModels.Device;

import app.device.AppStore;

import logging.Logger;

import org.json.JSONException;

import com.android.volley.NetworkResponse;

public class UnbindSession extends BaseSession {
    private final Context context;
    private final String deviceName;
    private final WifiNetworkManager wifi;
    private CountDownTimer timer;
    private StatusListener listener;
    /**
     * Holds -1 until start, then the last status passed through notifyState.
     */
    private int state;
    private Device device;
    private final int timeoutMs = 30000;
    private final int tickMs = 1000;

    public UnbindSession(Context context, String name) {
        this.context = context;
        this.deviceName = name;
        wifi = new WifiNetworkManager(context, name);
        state = -1;
    }

    /**
     * As in BindSession, a missing response, an HTTP 200 or a NoConnectionError counts as success;
     * here that means removing the device locally.
     */
    private void onUnbindError(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response == null) {
            finishUnbind(null);
        } else {
            if (response.statusCode == 200) {
                finishUnbind(null);
            } else {
                if (error instanceof NoConnectionError) {
                    finishUnbind(null);
                } else {
                    listener.onStatus(4, deviceName);
                }
            }
        }
    }

    private void notifyState(StatusListener listener, int state, String info) {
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

    private void finishUnbind(String response) {
        // If the local delete throws, failure is reported instead of done.
        try {
            AppStore.removeThing(context, deviceName);
        } catch (JSONException je) {
            Logger.error(je);
            this.listener.onStatus(4, deviceName);
            return;
        }

        this.listener.onStatus(3, response);
    }

    @Override
    public void onWifiState(int state) {
        switch (state) {
            case 0:
            case 1: {
                if (this.state != 0) {
                    this.listener.onStatus(0, deviceName);
                }

                break;
            }

            case 2: {
                // Runs the unbind once per connection; state 1 is reported before the gateway is
                // read, and reporting it cancels the timer.
                if (this.state != 1 && this.state != 2) {
                    this.listener.onStatus(1, deviceName);
                    String ip = wifi.getGatewayAddress();
                    // Sends the uat stored on the device record.
                    ServerApi.unbindDevice(ip, device.getUat(),
                            (result) -> {
                                finishUnbind(result);
                            },
                            (error) -> {
                                onUnbindError(error);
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

        // With no stored device there is nothing to unbind, so failure is reported before any
        // Wi-Fi change.
        device = AppStore.getThingById(context, deviceName);
        if (device == null) {
            this.listener.onStatus(4, deviceName);
            return;
        }

        // Unlike binding, this joins a secured network built from the device's password.
        boolean connecting = wifi.connectSecured(this);
        if (!connecting) {
            this.listener.onStatus(4, deviceName);
            return;
        }

        // On each tick the timer cancels itself once state reaches 1 to 4; otherwise onFinish
        // fails the session if it is still at -1 or 0 after 30 seconds.
        timer = new CountDownTimer(timeoutMs, tickMs) {
            @Override
            public void onTick(long millisUntilFinished) {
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
                if ((state == -1) || (state == 0)) {
                    UnbindSession.this.listener.onStatus(4, deviceName);
                }
            }
        };

        timer.start();
    }

    /**
     * Stops polling, unbinds and removes the network and cancels the timeout, without notifying
     * the listener or changing state.
     */
    public void stop() {
        wifi.disconnect();
        if (timer != null) {
            timer.cancel();
        }
    }
}
