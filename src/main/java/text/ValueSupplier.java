/*
 * Declares a single method that returns a value of type T when called.
 */
package text;

public interface ValueSupplier<T> {
    public T get();
}
