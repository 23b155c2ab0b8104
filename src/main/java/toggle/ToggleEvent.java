/*
 * The source exposes only its current state, through isOn().
 */
package toggle;

/**
 * The two-state view a toggle came from, handed to OnToggledListener with its new state.
 */
public interface ToggleEvent {
    boolean isOn();
}
