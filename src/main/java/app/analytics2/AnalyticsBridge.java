package app.analytics2;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import deferred.Deferred;

import breadcrumbs.BreadcrumbsEvent;
import breadcrumbs.BreadcrumbsListener;
import breadcrumbs.BreadcrumbsRegistrationHandler;

import logging.Logger;

/**
 * Connects the analytics connector with event logging and listener registration. Until the connector
 * is available, events go to the initial {@link events.EventLogger} and listeners are collected; once it
 * is available, both are moved over to an {@link events.EventPublisher} and an
 * {@link events.ThrottledEventLogger}.
 */
public class AnalyticsBridge {

  /**
   * The deferred provider of the {@link connector.AnalyticsConnector}.
   */
  private final Deferred<connector.AnalyticsConnector> provider;

  /**
   * The current target for listener registrations. This starts out as the handler given to the
   * constructor and is replaced by an {@link events.EventPublisher} when the analytics connector
   * becomes available.
   */
  private volatile BreadcrumbsListener publisher;

  /**
   * Listeners added while a {@link breadcrumbs.BreadcrumbsRegistrationHandler} is the current target;
   * they are registered with the {@link events.EventPublisher} later. This list is populated by
   * {@link #addListener(breadcrumbs.BreadcrumbsEvent)}.
   */
  private final List<breadcrumbs.BreadcrumbsEvent> pendingListeners;

  /**
   * The current event logger. This starts out as the logger given to the constructor and is replaced
   * by an {@link events.ThrottledEventLogger} when the analytics connector becomes available.
   */
  private volatile events.EventLogger eventLogger;

  /**
   * Constructs a new instance of the {@link AnalyticsBridge} with a
   * {@link breadcrumbs.BreadcrumbsRegistrationHandler} and an {@link events.FallbackEventLogger}.
   *
   * @param provider the deferred provider of the {@link connector.AnalyticsConnector}.
   */
  public AnalyticsBridge(Deferred<connector.AnalyticsConnector> provider) {
    this(provider, new breadcrumbs.BreadcrumbsRegistrationHandler(), new events.FallbackEventLogger());
  }

  /**
   * @param provider the deferred provider of the analytics connector.
   * @param publisher the {@link breadcrumbs.BreadcrumbsListener} used until the analytics connector
   *     is available.
   * @param eventLogger the {@link events.EventLogger} used until the analytics connector is available.
   */
  public AnalyticsBridge(Deferred<connector.AnalyticsConnector> provider,
      BreadcrumbsListener publisher, events.EventLogger eventLogger) {
    this.provider = provider;
    // publisher and eventLogger are volatile because logEvent reads them without holding the lock.
    this.publisher = publisher;
    this.pendingListeners = new ArrayList<>();
    this.eventLogger = eventLogger;

    // Runs after every field is assigned, so the callback finds them set even if it runs at once.
    subscribeToProvider();
  }

  /**
   * Subscribes to the {@code provider}. Once it is available, the listener is registered.
   */
  private void subscribeToProvider() {
    provider.whenAvailable(this::onProviderAvailable);
  }

  /**
   * Forwards the event to the current {@link events.EventLogger}.
   *
   * @param name the name of the event
   * @param eventParameters the event params
   */
  private void logEvent(String name, Bundle eventParameters) {
    // eventLogger is volatile and read on every call, so no lock is needed to pick up the logger
    // set in onProviderAvailable.
    eventLogger.log(name, eventParameters);
  }

  /**
   * Registers the listener with the current publisher and, while the placeholder handler is active,
   * also remembers it so it can be moved over later.
   *
   * @param listener the {@link breadcrumbs.BreadcrumbsEvent} instance to add
   */
  private void addListener(BreadcrumbsEvent listener) {
    // The lock pairs with the block in onProviderAvailable. A listener added during the swap
    // either lands in pendingListeners before they are copied, or is registered directly on the
    // new publisher.
    synchronized (this) {
      // Keep the listener so it can be registered with the real publisher once it exists.
      if (publisher instanceof BreadcrumbsRegistrationHandler) {
        pendingListeners.add(listener);
      }
      // While the constructor's handler is current, the listener is both remembered and registered
      // with it.
      publisher.register(listener);
    }
  }

  /**
   * Invoked when the analytics connector is available through {@code provider}.
   *
   * @param provider a {@link deferred.Provider} that contains a {@link connector.AnalyticsConnector}.
   */
  private void onProviderAvailable(deferred.Provider provider) {
    Logger.debug("AnalyticsConnector now available.");
    connector.AnalyticsConnector analyticsConnector =
        (connector.AnalyticsConnector) provider.get();
    events.FirebaseEventLogger firebaseEventLogger =
        new events.FirebaseEventLogger(analyticsConnector);
    AnalyticsEventListener analyticsEventListener = new AnalyticsEventListener();
    // The swap happens only when a registration succeeds. Otherwise the constructor's handler and
    // logger stay in use, and listeners keep collecting in pendingListeners.
    if (registerCrashlyticsListener(analyticsConnector, analyticsEventListener) != null) {
      Logger.debug("Registered Firebase Analytics listener.");

      events.EventPublisher eventPublisher =
          new events.EventPublisher();
      // Logged events now pass through a 500 ms throttle before reaching the FirebaseEventLogger.
      events.ThrottledEventLogger eventHandler =
          new events.ThrottledEventLogger(
              firebaseEventLogger, Constants.ANALYTICS_EVENT_THROTTLE_MS, TimeUnit.MILLISECONDS);
      // Copying pending listeners and switching both fields happens under the same lock as
      // addListener, so no listener added in between is lost.
      synchronized (this) {
        for (BreadcrumbsEvent listener : pendingListeners) {
          eventPublisher.register(listener);
        }
        // The handlers are set before the fields are switched. Events arriving earlier are dropped
        // by the null check in AnalyticsEventListener.dispatch.
        analyticsEventListener.setAppHandler(eventPublisher);
        analyticsEventListener.setCrashlyticsHandler(eventHandler);
        this.publisher = eventPublisher;
        this.eventLogger = eventHandler;
      }
    } else {
      Logger
          .warn("Could not register Firebase Analytics listener; a listener is already registered.");
    }
  }

  /**
   * Registers the listener with the Crashlytics origin, falling back to the older origin.
   */
  private static connector.AnalyticsConnector.ListenerRegistration registerCrashlyticsListener(
      connector.AnalyticsConnector analyticsConnector,
      AnalyticsEventListener analyticsNotifier) {

    // The Crashlytics origin is tried first and the older origin only if that returns null. Null
    // from both is passed on as failure.
    connector.AnalyticsConnector.ListenerRegistration listenerRegistration =
        analyticsConnector.registerListener(Constants.ORIGIN_CRASHLYTICS, analyticsNotifier);

    if (listenerRegistration == null) {
      // registering with the Crashlytics origin failed, so try the older origin
      Logger.debug("Could not register AnalyticsConnectorListener with "
          + "Crashlytics origin.");
      listenerRegistration =
          analyticsConnector.registerListener(Constants.ORIGIN_CRASH, analyticsNotifier);

      if (listenerRegistration != null) {
        Logger.warn("A new version of the Google Analytics for Firebase SDK is now "
            + "available. "
            + "For improved performance and compatibility with Crashlytics, "
            + "please update to the latest version.");
      }
    }

    return listenerRegistration;
  }

  /**
   * Gets an {@link events.EventLogger} that forwards to the current event logger of this
   * {@link AnalyticsBridge}.
   */
  public events.EventLogger getEventLogger() {
    // The method reference reads eventLogger at each call, so a logger handed out before the swap
    // starts using the throttled logger afterwards.
    return this::logEvent;
  }

  /**
   * Gets an instance of {@link breadcrumbs.BreadcrumbsListener} that caches listeners added before the
   * analytics connector becomes available and forwards them afterwards.
   */
  public breadcrumbs.BreadcrumbsListener getListenerAdder() {
    // As with getEventLogger, the publisher is looked up at each call rather than fixed when this
    // is obtained.
    return this::addListener;
  }

  /** Constants for the integration with the {@link connector.AnalyticsConnector}. */
  private interface Constants {
    int ANALYTICS_EVENT_THROTTLE_MS = 500;
    /**
     * Must match the "clx" that AnalyticsEventListener compares with the "_o" event parameter.
     */
    String ORIGIN_CRASHLYTICS = "clx";
    /** The older Crashlytics origin. */
    String ORIGIN_CRASH = "crash";
  }
}
