// Stand-in for com.amazonaws.mobileconnectors.iot.AWSIotMqttSubscriptionStatusCallback (aws-android-sdk-iot,
// not served by any registry): the broker's answer to a subscribe.
package com.amazonaws.mobileconnectors.iot;

public interface AWSIotMqttSubscriptionStatusCallback {

    void onSuccess();

    void onFailure(Throwable exception);
}
