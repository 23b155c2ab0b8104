/*
 * Holds a process-wide ExecutorServiceFactory, set by default to a factory that builds
 * single-thread pools. The factory field is volatile, so any thread calling getFactory sees the
 * latest reference written.
 */
package executor;

import android.annotation.SuppressLint;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorProvider {
    private static final ExecutorServiceFactory DEFAULT_FACTORY = new DefaultExecutorFactory();
    private static volatile ExecutorServiceFactory factory = DEFAULT_FACTORY;

    public static ExecutorServiceFactory getFactory() {
        return factory;
    }

    private static class DefaultExecutorFactory implements ExecutorServiceFactory {
        @Override
        public ExecutorService newExecutorService(ThreadFactory threadFactory, ExecutorConfig config) {
            // The config is passed along but createExecutor never reads it, so every pool has one
            // thread.
            return this.createExecutor(1, threadFactory, config);
        }

        @SuppressLint("ThreadPoolCreation")
        public ExecutorService createExecutor(int threadCount, ThreadFactory threadFactory, ExecutorConfig config) {
            // Core and maximum size are equal and the queue is unbounded, so extra tasks wait in
            // the queue instead of being rejected.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(threadCount, threadCount, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), threadFactory);
            // Letting the core thread time out means an idle pool holds no thread after 60
            // seconds.
            executor.allowCoreThreadTimeOut(true);
            // The wrapper stops callers from casting back to ThreadPoolExecutor to change pool
            // settings.
            return Executors.unconfigurableExecutorService(executor);
        }
    }
}
