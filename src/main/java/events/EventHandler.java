/*
 * Callback taking an event name and its Bundle of parameters.
 */
package events;

import android.os.Bundle;

/**
 * Handles an analytics event the connector reports.
 */
public interface EventHandler {
    void handle(String name, Bundle params);
}
