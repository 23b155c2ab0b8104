/*
 * Inflates a fixed switch layout and adds it as this frame's child, keeping references to two text
 * views and two containers taken from that inflated tree.
 */
package com.galvoza.bratelor.things.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.LifecycleObserver;

import com.galvoza.bratelor.R;

public class CustomThreeBtnSwitch extends FrameLayout implements LifecycleObserver {
    private LinearLayout onOffLayout;
    private TextView onText;
    private TextView offText;
    private FrameLayout onOffFrameLayout;

    private final String contextName = this.getContext().getClass().getSimpleName();

    public CustomThreeBtnSwitch(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();
    }

    private void initViews() {
        // The layout is inflated with no parent, so the layout_ attributes on its root are not
        // applied until addView attaches it using this frame's default layout params.
        View inflate = View.inflate(getContext(), R.layout.custom_three_button_switch, null);
        // Looked up in the inflated tree, which is not attached until addView below.
        onOffLayout = inflate.findViewById(R.id.user_rooms_card_onoff_linear_layout);
        onText = inflate.findViewById(R.id.user_rooms_card_on_text);
        offText = inflate.findViewById(R.id.user_rooms_card_off_text);
        onOffFrameLayout = inflate.findViewById(R.id.user_rooms_card_onoff_frame_layout);
        this.addView(inflate);
    }
}
