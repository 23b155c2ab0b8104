/*
 * One callback per user flip, carrying the source toggle and its new state.
 */
package toggle;

/**
 * Told when the user flips a switch; not told when the state is set from code.
 */
public interface OnToggledListener {
    void onToggled(ToggleEvent toggleEvent, boolean on);
}
