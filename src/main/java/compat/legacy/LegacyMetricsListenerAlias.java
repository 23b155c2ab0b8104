package compat.legacy;

import metrics.listeners.MetricsListenerBase;

/**
 * Deprecated alias of {@link MetricsListenerBase}.
 */
@Deprecated
public class LegacyMetricsListenerAlias extends MetricsListenerBase {
}
