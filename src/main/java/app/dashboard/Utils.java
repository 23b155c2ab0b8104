/*
 * Final class with no members, holding no code or state.
 */
package app.dashboard;

public final class Utils {
}
