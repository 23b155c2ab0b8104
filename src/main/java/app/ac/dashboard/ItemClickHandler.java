/*
 * Turns a click on one dashboard item into a single call to AcDashboardFragment.saveScene. Every
 * constructor argument is stored in a public final field and handed over unchanged on each click,
 * with the clicked view appended as the last argument.
 */
package app.ac.dashboard;

import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.joanzapata.iconify.widget.IconButton;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the widgets and state for one dashboard item and passes them all, together with the
 * clicked view, to AcDashboardFragment.saveScene.
 */
public final class ItemClickHandler implements View.OnClickListener {
    public final AcDashboardFragment fragment;
    public final TextInputEditText inputWidget;
    public final FunctionInfo sensor;
    public final SwitchCompat powerToggle;
    public final  String finalFeature;
    /**
     * The same AtomicInteger instances are passed on every click, so any count saveScene keeps in
     * them carries over to later clicks and is shared with whoever else holds them.
     */
    public final AtomicInteger counter;
    public final SwitchCompat modeToggle;
    public final  String actualModeFeature;
    public final AtomicInteger modeCounter;
    public final SwitchCompat timerToggle;
    public final Spinner spinner;
    /**
     * A raw Map, so its key and value types are not checked here.
     */
    public final Map spinnerMap;
    public final  String feature;
    public final IconButton alertButton;
    public ItemClickHandler(AcDashboardFragment fragment, TextInputEditText inputWidget, FunctionInfo sensor, SwitchCompat powerToggle, String finalFeature, AtomicInteger counter, SwitchCompat modeToggle, String actualModeFeature, AtomicInteger modeCounter, SwitchCompat timerToggle, Spinner spinner, Map spinnerMap, String feature, IconButton alertButton) {
        this.fragment = fragment;
        this.inputWidget = inputWidget;
        this.sensor = sensor;
        this.powerToggle = powerToggle;
        this.finalFeature = finalFeature;
        this.counter = counter;
        this.modeToggle = modeToggle;
        this.actualModeFeature = actualModeFeature;
        this.modeCounter = modeCounter;
        this.timerToggle = timerToggle;
        this.spinner = spinner;
        this.spinnerMap = spinnerMap;
        this.feature = feature;
        this.alertButton = alertButton;
    }
    @Override
    public final void onClick(View i){
        fragment.saveScene(inputWidget, sensor, powerToggle, finalFeature, counter, modeToggle, actualModeFeature, modeCounter, timerToggle, spinner, spinnerMap, feature, alertButton, i );
    }
}
