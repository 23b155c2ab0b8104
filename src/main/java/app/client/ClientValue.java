package app.client;

/**
 * A value kept in a ClientStore.
 */
public interface ClientValue {
}
