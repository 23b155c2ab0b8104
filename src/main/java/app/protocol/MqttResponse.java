package app.protocol;

/**
 * The response that completed a client operation.
 */
public interface MqttResponse {
}
