/*
 * Serializes each reported event once into a JSON string and hands that same string to every
 * handler registered so far. Handlers can be added from any thread, even while an event is being
 * delivered.
 */
package events;

import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import breadcrumbs.BreadcrumbsEvent;
import breadcrumbs.BreadcrumbsListener;
import logging.Logger;

/**
 * Passes each analytics event to the registered breadcrumb handlers, as a JSON breadcrumb of the
 * event name and its parameters.
 */
public class EventPublisher implements BreadcrumbsListener, EventHandler {
    /**
     * Copy-on-write list, so a registration during delivery neither throws nor changes the loop
     * that is already running over its snapshot.
     */
    private final List<BreadcrumbsEvent> handlers = new CopyOnWriteArrayList<>();

    @Override
    public void register(BreadcrumbsEvent handler) {
        handlers.add(handler);
    }

    @Override
    public void handle(String name, Bundle params) {
        String breadcrumb;
        try {
            JSONObject parameters = new JSONObject();
            for (String key : params.keySet()) {
                parameters.put(key, params.get(key));
            }
            breadcrumb = new JSONObject().put("name", name).put("parameters", parameters).toString();
        } catch (JSONException e) {
            Logger.warn("Could not serialize analytics event " + name, e);
            // On a serialization failure the event is dropped for all handlers, so none receives a
            // partial breadcrumb.
            return;
        }
        for (BreadcrumbsEvent handler : handlers) {
            handler.handleBreadcrumb(breadcrumb);
        }
    }
}
