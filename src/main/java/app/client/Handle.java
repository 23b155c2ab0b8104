/*
 * Closeable handle known by a string id, which is what Token.getHandle returns.
 */
package app.client;

public interface Handle extends AutoCloseable
{
    String getId();
}
