/*
 * Keeps state changes made from code away from the OnToggledListener. The one checked-change
 * listener, installed in the constructor, forwards a change only while settingFromCode is false,
 * and setOn raises that flag just for the length of its own setChecked call.
 */
package com.galvoza.bratelor.things.ui.features.toggleswitch;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import toggle.OnToggledListener;
import toggle.ToggleEvent;

/**
 * The app's on/off switch. setOn shows a state from code (a reported state) without telling the
 * listener; a flip by the user tells the listener the new state.
 */
public class GalvozaSwitch extends SwitchCompat implements ToggleEvent {
    private OnToggledListener listener;
    private boolean settingFromCode;

    public GalvozaSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnCheckedChangeListener((button, checked) -> {
            if (!settingFromCode && listener != null) {
                listener.onToggled(this, checked);
            }
        });
    }

    public void setOnToggledListener(OnToggledListener listener) {
        this.listener = listener;
    }

    public void setOn(boolean on) {
        // CompoundButton runs the checked-change listener inside setChecked, so clearing the flag
        // right after the call is enough. Setting the state the switch already has runs no
        // listener at all.
        settingFromCode = true;
        setChecked(on);
        settingFromCode = false;
    }

    @Override
    public boolean isOn() {
        return isChecked();
    }
}
