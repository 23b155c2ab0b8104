/*
 * Single factory method receiving the ThreadFactory and ExecutorConfig to use when building an
 * ExecutorService.
 */
package executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Makes the executor services that ExecutorProvider hands out.
 */
public interface ExecutorServiceFactory {
    ExecutorService newExecutorService(ThreadFactory threadFactory, ExecutorConfig config);
}
