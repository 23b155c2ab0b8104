/*
 * A linear scan that stops at the first match; an empty array gives false and a null one throws.
 */
package util;

/** Membership checks on the type lists of dbModels.Device (LED_TYPES, SWITCH_TYPES). */
public final class TypeChecks {

    private TypeChecks() {
    }

    public static boolean contains(int[] types, int type) {
        for (int t : types) {
            if (t == type) return true;
        }
        return false;
    }
}
