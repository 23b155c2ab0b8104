/*
 * Hands out one shared, stateless Closeable whatever arguments obtain gets. Closing it has no
 * effect, so callers can close it any number of times.
 */
package io.handle;

import java.io.Closeable;

public final class EmptyHandle implements Closeable {

    private static final EmptyHandle EMPTY;

    static {
        EMPTY = new EmptyHandle(false, null);
    }

    private EmptyHandle(boolean enabled, PlugAdapter adapter) {
    }

    public static EmptyHandle obtain(boolean enabled, HandleOptions options) {
        return EMPTY;
    }

    /**
     * Does nothing.
     */
    @Override
    public final void close() { }

}
