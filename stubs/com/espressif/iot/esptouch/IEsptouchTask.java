// Stand-in for Espressif's ESPTouch (SmartConfig) library, lib-esptouch-android: not served by a registry.
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
    void setPackageBroadcast(boolean broadcast);

    void setEsptouchListener(IEsptouchListener listener);

    List<IEsptouchResult> executeForResults(int expectTaskResultCount);
}
