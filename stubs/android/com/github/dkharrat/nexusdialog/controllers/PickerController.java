// Stand-in of the nexusdialog form library for this build: only the members the app uses.
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The shared part of the date and time fields: shows the Date value in the subclass's format; tapping it
 * opens the subclass's picker dialog on that value (or now).
 */
public abstract class PickerController extends LabeledFieldController {

    private TextView textView;

    protected PickerController(Context context, String name, String label) {
        super(context, name, label, false);
    }

    /** Opens the picker dialog on the calendar, which holds the current value. */
    protected abstract void showPicker(Calendar calendar);

    /** The format the value is shown in. */
    protected abstract DateFormat getFormat();

    @Override
    protected View createFieldView() {
        textView = new TextView(getContext());
        textView.setHint("Select");
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(getCalendar());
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
        textView.setText(value instanceof Date ? getFormat().format((Date) value) : (value == null ? "" : value.toString()));
    }
}
