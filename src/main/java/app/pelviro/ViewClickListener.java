/*
 * Click listener that forwards each click to the fragment's toggleColorSource, passing the four
 * views captured at construction followed by the clicked view.
 */
package app.pelviro;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public final class ViewClickListener implements View.OnClickListener {
    public final PelviRoFragment scene;
    public final RelativeLayout rootLayout;
    public final FrameLayout frameLayout;
    public final LinearLayout linearLayout;
    public final ImageView iconView;

    public ViewClickListener(PelviRoFragment scene, RelativeLayout rootLayout, FrameLayout frameLayout, LinearLayout linearLayout, ImageView iconView) {
        this.scene = scene;
        this.rootLayout = rootLayout;
        this.frameLayout = frameLayout;
        this.linearLayout = linearLayout;
        this.iconView = iconView;
    }

    @Override
    public final void onClick(View view) {
        // The captured layouts and icon are fixed when the listener is built; only the clicked
        // view, passed last, varies from call to call.
        this.scene.toggleColorSource(this.rootLayout, this.frameLayout, this.linearLayout, this.iconView, view);
    }
}
