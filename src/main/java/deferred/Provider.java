/*
 * Single-method supplier that Deferred handlers call to read the value.
 */
package deferred;

/**
 * Gives the value once it is available.
 */
public interface Provider<T> {
    T get();
}
