// Stand-in for com.amazonaws.mobileconnectors.iot.AWSIotMqttMessageDeliveryCallback (aws-android-sdk-iot,
// not served by any registry): tells the publisher whether a message went out.
package com.amazonaws.mobileconnectors.iot;

public interface AWSIotMqttMessageDeliveryCallback {

    enum MessageDeliveryStatus { Success, Fail }

    void statusChanged(MessageDeliveryStatus status, Object userData);
}
