/*
 * Forwards a click to the static RoutineFormController.onSubmit, passing along the form
 * controller, the name and value fields with their layouts, the save button, the device id and
 * type, and the clicked view. The references are captured once in the constructor and reused on
 * every click.
 */
package app.dashboard;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.joanzapata.iconify.widget.IconButton;

public final class ActionClickListener implements View.OnClickListener {
    public final RoutineFormController owner;
    public final EditText nameEdit;
    public final TextInputLayout nameLayout;
    public final EditText valueEdit;
    public final TextInputLayout valueLayout;
    public final IconButton saveButton;
    public final String deviceId;
    public final String deviceType;

    public ActionClickListener(RoutineFormController owner,
                               EditText nameEdit,
                               TextInputLayout nameLayout,
                               EditText valueEdit,
                               TextInputLayout valueLayout,
                               IconButton saveButton,
                               String deviceId, String deviceType) {
        this.owner = owner;
        this.nameEdit = nameEdit;
        this.nameLayout = nameLayout;
        this.valueEdit = valueEdit;
        this.valueLayout = valueLayout;
        this.saveButton = saveButton;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
    }

    @Override
    public final void onClick(View view) {
        // The EditText references are passed as they are, not their text, so onSubmit sees
        // whatever the fields contain at click time rather than at construction.
        RoutineFormController.onSubmit(owner, nameEdit, nameLayout,
                valueEdit, valueLayout,
                saveButton, deviceId,
                deviceType, view);
    }
}
