package app.client;

/**
 * A message received on a topic.
 */
public interface MqttMessage {
}
