/*
 * A thin AppCompatButton wrapper whose setters map remote-key settings onto plain button state:
 * the text holds the label, the top compound drawable holds the icon, and the selected state marks
 * edit mode.
 */
package com.galvoza.bratelor.things.ui.irBlaster;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A remote-control key: a label with an icon above it (0 for none). In edit mode the key shows
 * itself selected, so the user can see that a press will re-learn it.
 */
public class CustomIRButton extends AppCompatButton {

    public CustomIRButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setButtonLabel(String label) {
        setText(label);
    }

    public void setRemoteIcon(int drawableId) {
        // The zeros in the other three slots clear them, so only the top icon shows; a drawableId
        // of 0 removes that icon too.
        setCompoundDrawablesWithIntrinsicBounds(0, drawableId, 0, 0);
    }

    public void setInEditMode(boolean inEditMode) {
        setSelected(inEditMode);
    }
}
