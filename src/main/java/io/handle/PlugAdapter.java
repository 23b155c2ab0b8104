package io.handle;

/**
 * What a handle is plugged into.
 */
public interface PlugAdapter {
}
