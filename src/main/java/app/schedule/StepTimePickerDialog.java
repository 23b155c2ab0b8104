/*
 * Time picker dialog that forwards its arguments to TimePickerDialog, plus a static helper that
 * rounds a minute to the nearest multiple of five.
 */
package app.schedule;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

public class StepTimePickerDialog extends TimePickerDialog {

    private static final String  TAG = StepTimePickerDialog.class.getSimpleName();

    public StepTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minuteOfHour, boolean is24HourView) {
        super(context, listener, hourOfDay, minuteOfHour, is24HourView);
    }

    public static int roundToFiveMinutes(int minute){

        int mod = minute % 5;


        // Remainders 1 and 2 round down, 3 and 4 up: 7 gives 5, 8 gives 10, 58 gives 60.
        if(mod == 0)
            return minute;
        else if(mod < 3)
            return minute - mod;
        else
            return minute + (5-mod);
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        super.onTimeChanged(view, hourOfDay, minute);
    }
}
