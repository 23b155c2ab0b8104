/*
 * Single-method handler called with a topic and the MqttMessage that arrived on it.
 */
package app.client;

public interface MessageHandler
{
    void onMessage(String topic, MqttMessage message);
}
