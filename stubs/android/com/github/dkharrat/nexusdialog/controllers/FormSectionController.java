// Stand-in of the nexusdialog form library for this build: only the members the app uses.
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.github.dkharrat.nexusdialog.FormElementController;
import com.github.dkharrat.nexusdialog.FormModel;

import java.util.ArrayList;

/**
 * A titled group of elements. Its view is the header row, which is hidden when the title is empty.
 */
public class FormSectionController extends FormElementController {

    private final ArrayList<FormElementController> elements = new ArrayList<>();

    public FormSectionController(Context context, String title) {
        super(context, title);
    }

    public void addElement(FormElementController element) {
        elements.add(element);
        element.setModel(getModel());
    }

    public FormElementController getElement(String name) {
        for (FormElementController element : elements) {
            if (element.getName().equals(name)) {
                return element;
            }
        }
        return null;
    }

    public ArrayList<FormElementController> getElements() {
        return elements;
    }

    @Override
    public void setModel(FormModel model) {
        super.setModel(model);
        for (FormElementController element : elements) {
            element.setModel(model);
        }
    }

    @Override
    protected View createView() {
        TextView header = new TextView(getContext());
        int padding = Math.round(12 * getContext().getResources().getDisplayMetrics().density);
        header.setPadding(padding, padding, padding, padding / 2);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setText(getName());
        if (getName() == null || getName().isEmpty()) {
            header.setVisibility(View.GONE);
        }
        return header;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void setError(String message) {
    }
}
