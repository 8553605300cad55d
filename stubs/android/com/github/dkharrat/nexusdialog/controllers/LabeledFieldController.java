// Stand-in of the nexusdialog form library for this build: only the members the app uses.
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.dkharrat.nexusdialog.FormElementController;
import com.github.dkharrat.nexusdialog.validations.InputValidator;
import com.github.dkharrat.nexusdialog.validations.RequiredFieldValidator;
import com.github.dkharrat.nexusdialog.validations.ValidationError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A row with a label, the field view made by the subclass, and an error text below them.
 */
public abstract class LabeledFieldController extends FormElementController {

    private final String label;
    private Set<InputValidator> validators;
    private TextView errorView;

    protected LabeledFieldController(Context context, String name, String label, Set<InputValidator> validators) {
        super(context, name);
        this.label = label;
        this.validators = validators;
    }

    protected LabeledFieldController(Context context, String name, String label, boolean required) {
        this(context, name, label, new HashSet<InputValidator>());
        if (required) {
            validators.add(new RequiredFieldValidator());
        }
    }

    public String getLabel() {
        return label;
    }

    public void setValidators(Set<InputValidator> validators) {
        this.validators = validators;
    }

    public List<ValidationError> validateInput() {
        List<ValidationError> errors = new ArrayList<>();
        Object value = getModel().getValue(getName());
        for (InputValidator validator : validators) {
            ValidationError error = validator.validate(value, getName(), getLabel());
            if (error != null) {
                errors.add(error);
            }
        }
        return errors;
    }

    /**
     * Creates the widget that shows and edits the value. Called once, when the row is created.
     */
    protected abstract View createFieldView();

    @Override
    protected View createView() {
        Context context = getContext();
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);

        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        TextView labelView = new TextView(context);
        labelView.setText(label);
        if (label == null || label.isEmpty()) {
            labelView.setVisibility(View.GONE);
        }
        line.addView(labelView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        FrameLayout fieldContainer = new FrameLayout(context);
        fieldContainer.addView(createFieldView());
        line.addView(fieldContainer, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));

        errorView = new TextView(context);
        errorView.setTextColor(Color.RED);
        errorView.setVisibility(View.GONE);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(padding, padding / 2, padding, padding / 2);
        row.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(errorView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    @Override
    public void setError(String message) {
        getView();
        errorView.setText(message);
        errorView.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }
}
