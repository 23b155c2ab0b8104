// Stand-in for com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback (aws-android-sdk-iot,
// not served by any registry): receives the messages of a subscribed topic.
package com.amazonaws.mobileconnectors.iot;

public interface AWSIotMqttNewMessageCallback {

    void onMessageArrived(String topic, byte[] data);
}
