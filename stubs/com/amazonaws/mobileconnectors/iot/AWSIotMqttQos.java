// Stand-in for com.amazonaws.mobileconnectors.iot.AWSIotMqttQos (aws-android-sdk-iot, not served by any
// registry): MQTT quality of service levels.
package com.amazonaws.mobileconnectors.iot;

public enum AWSIotMqttQos { QOS0, QOS1 }
