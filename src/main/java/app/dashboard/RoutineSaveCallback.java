/*
 * One-method callback, raised after a routine save switches everything off.
 */
package app.dashboard;

/**
 * Told by a routine's device dialog when its save turns every component of the device off.
 */
public interface RoutineSaveCallback {
    void onAllComponentsOff();
}
