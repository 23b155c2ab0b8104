/*
 * Callers register a handler that later receives a Provider rather than the value itself.
 */
package deferred;

/**
 * A value that may become available later; handlers are called with its provider once it is.
 */
public interface Deferred<T> {
    void whenAvailable(DeferredHandler<T> handler);

    interface DeferredHandler<T> {
        void handle(Provider<T> provider);
    }
}
