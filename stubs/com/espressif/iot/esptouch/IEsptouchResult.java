// Stand-in for Espressif's ESPTouch (SmartConfig) library, lib-esptouch-android: not served by a registry.
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {
    boolean isSuc();

    String getBssid();

    boolean isCancelled();

    InetAddress getInetAddress();
}
