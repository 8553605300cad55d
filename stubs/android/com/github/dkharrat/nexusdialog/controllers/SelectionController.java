// Stand-in of the nexusdialog form library for this build: only the members the app uses.
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.github.dkharrat.nexusdialog.validations.InputValidator;

import java.util.List;
import java.util.Set;

/**
 * A spinner of items; the value of item i is values.get(i). Only a choice that differs from the
 * position last shown by refresh() is written to the model.
 */
public class SelectionController extends LabeledFieldController {

    private final String prompt;
    private final List<String> items;
    private final List<?> values;
    private Spinner spinner;
    private int shownPosition;

    public SelectionController(Context context, String name, String label, boolean required, String prompt, List<String> items, boolean useItemsAsValues) {
        this(context, name, label, required, prompt, items, useItemsAsValues ? items : null);
    }

    public SelectionController(Context context, String name, String label, boolean required, String prompt, List<String> items, List<?> values) {
        super(context, name, label, required);
        this.prompt = prompt;
        this.items = items;
        this.values = values;
    }

    public SelectionController(Context context, String name, String label, Set<InputValidator> validators, String prompt, List<String> items, List<?> values) {
        super(context, name, label, validators);
        this.prompt = prompt;
        this.items = items;
        this.values = values;
    }

    @Override
    protected View createFieldView() {
        spinner = new Spinner(getContext());
        spinner.setPrompt(prompt);
        spinner.setSaveEnabled(false);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        shownPosition = spinner.getSelectedItemPosition();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != shownPosition) {
                    shownPosition = position;
                    getModel().setValue(getName(), values != null ? values.get(position) : position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    @Override
    public void refresh() {
        Object value = getModel().getValue(getName());
        int position = values != null ? values.indexOf(value) : (value instanceof Integer ? (Integer) value : -1);
        if (position >= 0 && position < items.size()) {
            shownPosition = position;
            spinner.setSelection(position);
        }
    }
}
