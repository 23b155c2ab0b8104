/*
 * Holds one integer constant identifying a dialog layout.
 */
package app.res.ids;

public final class ResourceIds {
   public static final int dialogLayoutId = 2131230835;
}
