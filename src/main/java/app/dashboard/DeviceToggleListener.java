/*
 * Holds the row views, the JSON object, the key, the type and the switch captured at construction.
 * On each checked-state change it forwards them, together with the changed button and its new
 * state, to RoutineDeviceActionAdapter.setHeaterLevelVisibility, which does all the work.
 */
package app.dashboard;

import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import org.json.JSONObject;

public final class DeviceToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final EditText editText;
    public final Button firstButton;
    public final Button secondButton;
    public final JSONObject json;
    public final String key;
    public final int type;
    public final Switch toggle;

    public DeviceToggleListener(EditText editText, Button firstButton, Button secondButton, JSONObject json, String str, int type, Switch toggle) {
        this.editText = editText;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.json = json;
        this.key = str;
        this.type = type;
        this.toggle = toggle;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        RoutineDeviceActionAdapter.setHeaterLevelVisibility(this.editText, this.firstButton, this.secondButton, this.json, this.key, this.type, this.toggle, compoundButton, z);
    }
}
