package io.handle;

/**
 * Options given when a handle is obtained.
 */
public interface HandleOptions {
}
