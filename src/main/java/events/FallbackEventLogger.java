/*
 * EventLogger that never forwards events; each call only writes a debug-level line naming the
 * dropped event.
 */
package events;

import android.os.Bundle;

import logging.Logger;

/**
 * Used while no analytics connector is available: the event is dropped and that is logged.
 */
public class FallbackEventLogger implements EventLogger {
    @Override
    public void log(String name, Bundle params) {
        Logger.debug("Skipping logging event " + name + ": no analytics connector available.");
    }
}
