/*
 * Receives arrived messages with their topic, connection loss with its cause, and completed
 * deliveries.
 */
package app.client;

public interface Callback
{
    void onMessageArrived(String topic, MqttMessage message);

    void onConnectionLost(Throwable cause);

    void onDeliveryComplete(DeliveryToken token);
}
