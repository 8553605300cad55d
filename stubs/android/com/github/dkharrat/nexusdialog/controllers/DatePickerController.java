// Stand-in of the nexusdialog form library for this build: only the members the app uses.
package com.github.dkharrat.nexusdialog.controllers;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Shows the date of the Date value; tapping it opens a date dialog that stores a new Date with the
 * picked day and the old time of day.
 */
public class DatePickerController extends PickerController {

    public DatePickerController(Context context, String name, String label) {
        super(context, name, label);
    }

    @Override
    protected void showPicker(final Calendar calendar) {
        new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                calendar.set(year, month, dayOfMonth);
                getModel().setValue(getName(), calendar.getTime());
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    protected DateFormat getFormat() {
        return DateFormat.getDateInstance(DateFormat.MEDIUM);
    }
}
