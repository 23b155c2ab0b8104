// Stand-in for Espressif's ESPTouch (SmartConfig) library, lib-esptouch-android: not served by a registry.
package com.espressif.iot.esptouch;

public interface IEsptouchListener {
    void onEsptouchResultAdded(IEsptouchResult result);
}
