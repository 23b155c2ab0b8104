/*
 * Shows an on/off light control with a label and an edit button. The constructor inflates the
 * layout and stores the label, and setupViews wires the switch to an optional LightPowerListener
 * and shows the label. Callers push state with setPower and setLabel and attach callbacks with
 * setListeners.
 */
package app.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.model.LightConfig;

import toggle.ToggleEvent;

import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.features.toggleswitch.GalvozaSwitch;

public class LightWidget extends RelativeLayout {


    private GalvozaSwitch powerSwitch;
    private ImageView editButton;
    private LightPowerListener powerListener;
    private TextView labelView;
    private final LightConfig config;
    private String label;

    public interface LightPowerListener {
        void onPowerChanged(boolean value);
    }

    public interface LightEditListener {
        void onEditClicked();
    }

    public LightWidget(Context context, LightConfig config, String label) {
        super(context);

        this.config = config;
        View.inflate(context, R.layout.light_widget, this);
        this.label = label;
        setupViews();
    }

    private void setupViews() {
        powerSwitch = findViewById(R.id.light_widget_power_button);
        labelView = findViewById(R.id.light_widget_label_textView);
        editButton = findViewById(R.id.light_widget_name_edit_iv);

        // Attached before any listener exists; toggles do nothing until setListeners sets one.
        powerSwitch.setOnToggledListener(this::onPowerToggled);
        // Must follow the findViewById calls, since setLabel writes to labelView.
        setLabel(this.label);

    }

    private void onPowerToggled(ToggleEvent toggleEvent, boolean checked) {
        if (powerListener != null) {
            powerListener.onPowerChanged(checked);
        }
    }

    private static void onEditClicked(LightEditListener l, View v) {

        if (l != null) {
            l.onEditClicked();

        }
    }

    public void setListeners(LightPowerListener powerListener, LightEditListener editListener) {
        this.powerListener = powerListener;
        // The edit listener is held only by this lambda; null makes clicks do nothing.
        editButton.setOnClickListener(v -> onEditClicked(editListener, v));

    }


    public String getLabel() {
        return label;
    }

    /**
     * Updates both the stored label returned by getLabel and the text shown.
     */
    public void setLabel(String label) {
        this.label = label;
        labelView.setText(label);
    }

    public void setPower(boolean power) {
        this.powerSwitch.setOn(power);
    }
}
