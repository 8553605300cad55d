// Stand-in of the nexusdialog form library for this build: only the members the app uses.
package com.github.dkharrat.nexusdialog.controllers;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Shows the date of the Date value; tapping it opens a date dialog that stores a new Date with the
 * picked day and the old time of day.
 */
public class DatePickerController extends LabeledFieldController {

    private TextView textView;

    public DatePickerController(Context context, String name, String label) {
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
                new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        calendar.set(year, month, dayOfMonth);
                        getModel().setValue(getName(), calendar.getTime());
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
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
        textView.setText(value instanceof Date ? DateFormat.getDateInstance(DateFormat.MEDIUM).format((Date) value) : (value == null ? "" : value.toString()));
    }
}
