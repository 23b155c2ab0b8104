/*
 * Integer constants identifying icon state drawables, fixed at compile time.
 */
package app.attributes;

public final class DrawableIds {
   public static final int iconOnId = 2130837510;
   public static final int iconOffId = 2130837511;
   public static final int iconSelectedId = 2130837533;
   public static final int iconPressedId = 2130837534;
}
