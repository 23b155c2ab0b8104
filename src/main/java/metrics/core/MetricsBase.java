package metrics.core;

/**
 * Base class of the metrics types.
 */
public class MetricsBase {
}
