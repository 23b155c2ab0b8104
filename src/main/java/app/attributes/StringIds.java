/*
 * Holds one integer constant used as a label string identifier.
 */
package app.attributes;

public final class StringIds {
   public static final int labelId = 2131755010;
}
