package executor;

/**
 * Settings passed along when an executor service is asked for.
 */
public interface ExecutorConfig {
}
