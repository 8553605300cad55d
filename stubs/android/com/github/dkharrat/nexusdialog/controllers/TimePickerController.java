// Stand-in of the nexusdialog form library for this build: only the members the app uses.
package com.github.dkharrat.nexusdialog.controllers;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Shows the time of the Date value; tapping it opens a time dialog that stores a new Date with the
 * picked hour and minute and the old day.
 */
public class TimePickerController extends PickerController {

    public TimePickerController(Context context, String name, String label) {
        super(context, name, label);
    }

    @Override
    protected void showPicker(final Calendar calendar) {
        new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                getModel().setValue(getName(), calendar.getTime());
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(getContext())).show();
    }

    @Override
    protected DateFormat getFormat() {
        return DateFormat.getTimeInstance(DateFormat.SHORT);
    }
}
