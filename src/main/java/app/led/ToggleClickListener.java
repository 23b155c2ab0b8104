/*
 * Click listener that holds a dashboard fragment and four views set at construction. Each click
 * passes them, together with the clicked view, to the static
 * LedDashboardFragment.toggleColorPanelFor. It keeps no other state, so one instance can serve
 * several views.
 */
package app.led;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public final class ToggleClickListener implements View.OnClickListener {
    public final LedDashboardFragment fragment;
    public final RelativeLayout relativeLayout;
    public final FrameLayout frameLayout;
    public final LinearLayout linearLayout;
    public final ImageView imageView;

    public ToggleClickListener(LedDashboardFragment ledDashboardFragment, RelativeLayout relativeLayout, FrameLayout frameLayout, LinearLayout linearLayout, ImageView imageView) {
        this.fragment = ledDashboardFragment;
        this.relativeLayout = relativeLayout;
        this.frameLayout = frameLayout;
        this.linearLayout = linearLayout;
        this.imageView = imageView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View it) {
        LedDashboardFragment.toggleColorPanelFor(this.fragment, this.relativeLayout, this.frameLayout, this.linearLayout, this.imageView, it);
    }
}
