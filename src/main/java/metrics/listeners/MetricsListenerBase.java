package metrics.listeners;

/**
 * Base class of the metrics listeners.
 */
public class MetricsListenerBase {
}
