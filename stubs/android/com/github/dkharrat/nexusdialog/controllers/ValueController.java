// Stand-in of the nexusdialog form library for this build: only the members the app uses.
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * A read-only field showing the model value as text.
 */
public class ValueController extends LabeledFieldController {

    private TextView textView;

    public ValueController(Context context, String name, String label) {
        super(context, name, label, false);
    }

    @Override
    protected View createFieldView() {
        textView = new TextView(getContext());
        return textView;
    }

    @Override
    public void refresh() {
        Object value = getModel().getValue(getName());
        textView.setText(value == null ? "" : String.valueOf(value));
    }
}
