/*
 * Integer constants identifying the toggle and timer layouts.
 */
package app.attributes;

public final class LayoutIds {
   public static final int toggleLayoutId = 2131427330;
   public static final int timerLayoutId = 2131427352;
}
