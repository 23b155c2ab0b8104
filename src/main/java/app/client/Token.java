/*
 * Describes one operation: whether it completed, its MqttResponse, its Handle and an arbitrary
 * user context object.
 */
package app.client;

import app.protocol.MqttResponse;

public interface Token
{
    boolean isComplete();

    MqttResponse getResponse();

    Handle getHandle();

    Object getUserContext();
}
