/*
 * Exposes a constant tag, set once from initTag when the interface initializes.
 */
package app.rallelor.api;

public interface TagHolder {
    String tag = initTag();

    static String initTag() {
        String prefix = "b";
        return prefix;
    }
}
