/*
 * Wraps a view's context in the style named by materialThemeOverlay, then applies the view's own
 * theme attribute on top. The style is read from the view attributes and the default style.
 * Wrapping is skipped when the context already carries that style, so nested wrappers do not
 * stack.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class StyleThemeHelper {
    private static final int[] themeAttrs = new int[]{android.R.attr.theme, R.attr.theme};
    private static final int[] styleAttrs = new int[]{R.attr.materialThemeOverlay};

    private static int resolveThemeOverlay(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, themeAttrs);
        int tintContextId = ta.getResourceId(0, 0);
        int appId = ta.getResourceId(1, 0);
        ta.recycle();
        // android:theme at index 0 wins over app:theme at index 1; 0 means neither is set.
        return tintContextId != 0 ? tintContextId : appId;
    }

    private static int readStyleResId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray ta = context.obtainStyledAttributes(attrs, styleAttrs, defStyleAttr, defStyleRes);
        int resId = ta.getResourceId(0, 0);
        // Recycling returns the TypedArray to its pool, so it must not be read after this.
        ta.recycle();
        return resId;
    }

    public static Context wrapContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int styleResId = readStyleResId(context, attrs, defStyleAttr, defStyleRes);
        // Only the AppCompat ContextThemeWrapper is recognised here; a context already wrapped
        // with the same style is returned unchanged.
        boolean alreadyWrapped = context instanceof ContextThemeWrapper && ((ContextThemeWrapper)context).getThemeResId() == styleResId;
        if(styleResId != 0 && !alreadyWrapped) {
            Context wrappedContext = new ContextThemeWrapper(context, styleResId);
            int themeOverlayId = resolveThemeOverlay(context, attrs);
            if(themeOverlayId != 0) {
                // The theme id comes from the original context's attributes and is applied with
                // force true, so its values override the overlay's.
                wrappedContext.getTheme().applyStyle(themeOverlayId, true);
            }

            return (Context)wrappedContext;
        } else {
            return context;
        }
    }
}
