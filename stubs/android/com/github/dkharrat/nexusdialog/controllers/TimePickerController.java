// Stand-in of the nexusdialog form library for this build: only the members the app uses.
package com.github.dkharrat.nexusdialog.controllers;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Shows the time of the Date value; tapping it opens a time dialog that stores a new Date with the
 * picked hour and minute and the old day.
 */
public class TimePickerController extends LabeledFieldController {

    private TextView textView;

    public TimePickerController(Context context, String name, String label) {
        super(context, name, label, false);
    }

    @Override
    protected View createFieldView() {
        textView = new TextView(getContext());
        textView.setHint("Select");
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar calendar = getCalendar();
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
        });
        return textView;
    }

    private Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        Object value = getModel().getValue(getName());
        if (value instanceof Date) {
            calendar.setTime((Date) value);
        }
        return calendar;
    }

    @Override
    public void refresh() {
        Object value = getModel().getValue(getName());
        textView.setText(value instanceof Date ? DateFormat.getTimeInstance(DateFormat.SHORT).format((Date) value) : (value == null ? "" : value.toString()));
    }
}
