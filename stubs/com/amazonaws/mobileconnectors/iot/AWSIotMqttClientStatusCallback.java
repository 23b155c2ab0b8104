// Stand-in for com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback (aws-android-sdk-iot,
// not served by any registry): the connection status callback of AWSIotMqttManager.
package com.amazonaws.mobileconnectors.iot;

public interface AWSIotMqttClientStatusCallback {

    enum AWSIotMqttClientStatus { Connecting, Connected, ConnectionLost, Reconnecting }

    void onStatusChanged(AWSIotMqttClientStatus status, Throwable throwable);
}
