// Stand-in for Espressif's ESPTouch (SmartConfig) library, lib-esptouch-android: not served by a registry.
// The broadcast goes to the devices registered in Responders (a device stand-in); each that takes the
// network answers with its BSSID and address, as a device does over SmartConfig.
package com.espressif.iot.esptouch;

import android.content.Context;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EsptouchTask implements IEsptouchTask {
    /** A device listening for SmartConfig: returns its result, or null when it does not join. */
    public interface Responder {
        IEsptouchResult onCredentials(byte[] ssid, byte[] bssid, byte[] password);
    }

    public static final List<Responder> RESPONDERS = new CopyOnWriteArrayList<>();

    private final byte[] ssid;
    private final byte[] bssid;
    private final byte[] password;
    private IEsptouchListener listener;

    public EsptouchTask(byte[] apSsid, byte[] apBssid, byte[] apPassword, Context context) {
        this.ssid = apSsid;
        this.bssid = apBssid;
        this.password = apPassword;
    }

    /**
     * Empty here; in the library this chooses broadcast or multicast for the packets.
     */
    @Override
    public void setPackageBroadcast(boolean broadcast) {
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        this.listener = listener;
    }

    /**
     * expectTaskResultCount is ignored: each responder is asked once, with no packets and no
     * timeout. The library instead keeps sending until that many devices answer or time runs out.
     */
    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        List<IEsptouchResult> results = new ArrayList<>();
        for (Responder responder : RESPONDERS) {
            IEsptouchResult result = responder.onCredentials(ssid, bssid, password);
            if (result != null) {
                results.add(result);
                if (listener != null) {
                    listener.onEsptouchResultAdded(result);
                }
            }
        }
        if (results.isEmpty()) {
            results.add(result(false, null, null));
        }
        return results;
    }

    /** A result as the library reports it. */
    public static IEsptouchResult result(boolean suc, String bssid, InetAddress address) {
        return new IEsptouchResult() {
            public boolean isSuc() { return suc; }
            public String getBssid() { return bssid; }
            public boolean isCancelled() { return false; }
            public InetAddress getInetAddress() { return address; }
        };
    }
}
