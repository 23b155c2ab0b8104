// Stand-in for com.amazonaws.mobileconnectors.iot.AWSIotMqttManager (aws-android-sdk-iot, not served by any
// registry): instead of a TLS/WebSocket MQTT client it is an in-process broker shared by every manager.
// connect reports Connecting, then Connected; subscribe is acknowledged; a publish goes to every subscription
// whose topic filter matches (MQTT '+' and '#'); disconnect drops the manager's subscriptions and reports
// ConnectionLost. Callbacks run on the main looper, in the order they were raised. The static
// publishToBroker / subscribeToBroker / unsubscribeFromBroker let tests and device stand-ins take part
// without a manager, e.g. subscribe to things/<udid>/control and publish to things/<udid>/state/reported.
package com.amazonaws.mobileconnectors.iot;

import android.os.Handler;
import android.os.Looper;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AWSIotMqttManager {

    private static final List<Subscription> SUBSCRIPTIONS = new CopyOnWriteArrayList<>();

    private final String clientId;
    private final String endpoint;
    private int keepAliveSeconds;
    private boolean autoReconnect;
    private boolean autoResubscribe;
    private int connectionStabilityTime;
    private volatile boolean connected;
    private AWSIotMqttClientStatusCallback statusCallback;

    public AWSIotMqttManager(String clientId, String endpoint) {
        this.clientId = clientId;
        this.endpoint = endpoint;
    }

    /**
     * Keep-alive, auto-reconnect, auto-resubscribe and stability time are only stored and never
     * read here, whereas the SDK uses them to run the connection.
     */
    public void setKeepAlive(int keepAliveSeconds) {
        this.keepAliveSeconds = keepAliveSeconds;
    }

    public void setAutoReconnect(boolean enabled) {
        this.autoReconnect = enabled;
    }

    public void setAutoResubscribe(boolean enabled) {
        this.autoResubscribe = enabled;
    }

    public void setConnectionStabilityTime(int seconds) {
        this.connectionStabilityTime = seconds;
    }

    public void connect(AWSCredentialsProvider credentialsProvider, AWSIotMqttClientStatusCallback statusCallback) {
        credentialsProvider.getCredentials();
        this.statusCallback = statusCallback;
        statusCallback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connecting, null);
        post(() -> {
            connected = true;
            statusCallback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected, null);
        });
    }

    public void disconnect() {
        connected = false;
        SUBSCRIPTIONS.removeIf(s -> s.owner == this);
        if (statusCallback != null) {
            AWSIotMqttClientStatusCallback callback = statusCallback;
            post(() -> callback.onStatusChanged(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.ConnectionLost, null));
        }
    }

    /**
     * The qos argument is ignored here; the SDK passes it to the broker for the subscription.
     */
    public void subscribeToTopic(String topicFilter, AWSIotMqttQos qos, AWSIotMqttSubscriptionStatusCallback statusCallback,
                                 AWSIotMqttNewMessageCallback callback) {
        if (!connected) {
            post(() -> statusCallback.onFailure(new AmazonClientException("Client is not connected")));
            return;
        }
        unsubscribeTopic(topicFilter);
        SUBSCRIPTIONS.add(new Subscription(this, topicFilter, callback));
        post(statusCallback::onSuccess);
    }

    public void unsubscribeTopic(String topicFilter) {
        SUBSCRIPTIONS.removeIf(s -> s.owner == this && s.topicFilter.equals(topicFilter));
    }

    /**
     * The qos argument is ignored here too, and success is reported as soon as the message is
     * handed to the matching subscribers.
     */
    public void publishString(String message, String topic, AWSIotMqttQos qos,
                              AWSIotMqttMessageDeliveryCallback callback, Object userData) {
        if (!connected) {
            post(() -> callback.statusChanged(AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus.Fail, userData));
            return;
        }
        publishToBroker(topic, message);
        post(() -> callback.statusChanged(AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus.Success, userData));
    }

    /** Hands a message to every subscription whose filter matches the topic. */
    public static void publishToBroker(String topic, String message) {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        for (Subscription subscription : SUBSCRIPTIONS) {
            if (matches(subscription.topicFilter, topic)) {
                post(() -> subscription.callback.onMessageArrived(topic, data));
            }
        }
    }

    public static void subscribeToBroker(String topicFilter, AWSIotMqttNewMessageCallback callback) {
        SUBSCRIPTIONS.add(new Subscription(null, topicFilter, callback));
    }

    public static void unsubscribeFromBroker(AWSIotMqttNewMessageCallback callback) {
        SUBSCRIPTIONS.removeIf(s -> s.owner == null && s.callback == callback);
    }

    /** MQTT topic matching: '+' stands for one level, a final '#' for any number of levels. */
    static boolean matches(String topicFilter, String topic) {
        String[] filterLevels = topicFilter.split("/", -1);
        String[] topicLevels = topic.split("/", -1);
        for (int i = 0; i < filterLevels.length; i++) {
            if (filterLevels[i].equals("#")) return true;
            if (i >= topicLevels.length) return false;
            if (!filterLevels[i].equals("+") && !filterLevels[i].equals(topicLevels[i])) return false;
        }
        return filterLevels.length == topicLevels.length;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static final class Subscription {
        final AWSIotMqttManager owner;
        final String topicFilter;
        final AWSIotMqttNewMessageCallback callback;

        Subscription(AWSIotMqttManager owner, String topicFilter, AWSIotMqttNewMessageCallback callback) {
            this.owner = owner;
            this.topicFilter = topicFilter;
            this.callback = callback;
        }
    }
}
