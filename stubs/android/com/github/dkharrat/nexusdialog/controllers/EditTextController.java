// Stand-in of the nexusdialog form library for this build: only the members the app uses.
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.github.dkharrat.nexusdialog.validations.InputValidator;

import java.util.Set;

/**
 * A text field. The model holds its text as a String; null and "" count as the same.
 */
public class EditTextController extends LabeledFieldController {

    private final String placeholder;
    private final int inputType;
    private EditText editText;

    public EditTextController(Context context, String name, String label, String placeholder, boolean required) {
        super(context, name, label, required);
        this.placeholder = placeholder;
        this.inputType = InputType.TYPE_CLASS_TEXT;
    }

    public EditTextController(Context context, String name, String label, String placeholder, Set<InputValidator> validators) {
        this(context, name, label, placeholder, validators, InputType.TYPE_CLASS_TEXT);
    }

    public EditTextController(Context context, String name, String label, String placeholder, Set<InputValidator> validators, int inputType) {
        super(context, name, label, validators);
        this.placeholder = placeholder;
        this.inputType = inputType;
    }

    @Override
    protected View createFieldView() {
        editText = new EditText(getContext());
        editText.setInputType(inputType);
        editText.setHint(placeholder);
        editText.setSaveEnabled(false);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                storeText();
            }
        });
        return editText;
    }

    @Override
    public void refresh() {
        Object value = getModel().getValue(getName());
        String text = value == null ? "" : value.toString();
        if (!text.equals(editText.getText().toString())) {
            editText.setText(text);
        }
        // A value of another type (a number) is replaced by the text shown.
        storeText();
    }

    private void storeText() {
        String text = editText.getText().toString();
        Object value = getModel().getValue(getName());
        if (value == null ? !text.isEmpty() : !text.equals(value)) {
            getModel().setValue(getName(), text);
        }
    }
}
