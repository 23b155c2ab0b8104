package compat.legacy;

import metrics.core.MetricsBase;

/**
 * Deprecated alias of {@link MetricsBase}.
 */
@Deprecated
public class LegacyMetricsAlias extends MetricsBase {
}
