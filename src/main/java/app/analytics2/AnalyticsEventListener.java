package app.analytics2;

import android.os.Bundle;

import java.util.Locale;

import connector.AnalyticsConnector;

/**
 * An implementation of {@link connector.AnalyticsConnector.Listener} that forwards events to an
 * event handler. Events with the Crashlytics origin go to the crashlytics handler, all other events
 * go to the app handler.
 */
class AnalyticsEventListener implements AnalyticsConnector.Listener {

  /**
   * Both stay null until AnalyticsBridge sets them, and dispatch drops events meanwhile.
   */
  private events.EventHandler crashlyticsHandler;
  private events.EventHandler appHandler;

  /**
   * Dispatches an event to the provided {@link events.EventHandler}. This is a null safe
   * operation.
   *
   * @param handler the {@link events.EventHandler} to dispatch to.
   * @param name the name of the event
   * @param extras the event extras
   */
  private static void dispatch(events.EventHandler handler,
      String name, android.os.Bundle extras) {
    if (handler == null) {
      return;
    }
    handler.handle(name, extras);
  }

  /**
   * Forwards an incoming event to the {@link events.EventHandler} set with {@link
   * #setCrashlyticsHandler(events.EventHandler)} when its origin is Crashlytics, otherwise to the
   * one set with {@link #setAppHandler(events.EventHandler)}.
   *
   * @param name the name of the event.
   * @param extras the {@link android.os.Bundle} of event parameters.
   */
  private void dispatchEvent(String name, Bundle extras) {
    events.EventHandler eventHandler;
    // A missing "_o" gives null, which does not equal "clx", so the event goes to the app handler.
    if ("clx"
        .equals(extras.getString("_o"))) {
      eventHandler = crashlyticsHandler;
    } else {
      eventHandler = appHandler;
    }
    dispatch(eventHandler, name, extras);
  }

  @Override
  public void onMessage(int messageCode, Bundle params) {
    // Logged before the checks below, so messages that are then ignored still appear.
    logging.Logger.info(String
        .format(Locale.US, "Analytics listener received message. ID: %d, Extras: %s", messageCode,
            params));

    // A message with no params or no "name" is dropped.
    if (params == null) {
      return;
    }

    String eventName = params.getString("name");
    if (eventName == null) {
      return;
    }

    Bundle eventParameters = params.getBundle("params");
    // An empty Bundle lets dispatchEvent read "_o" without a null check.
    if (eventParameters == null) {
      eventParameters = new android.os.Bundle();
    }

    dispatchEvent(eventName, eventParameters);
  }

  public void setAppHandler(events.EventHandler appHandler) {
    this.appHandler = appHandler;
  }

  public void setCrashlyticsHandler(events.EventHandler crashlyticsHandler) {
    this.crashlyticsHandler = crashlyticsHandler;
  }
}
