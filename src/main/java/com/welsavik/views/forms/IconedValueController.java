/*
 * Form element that shows the model value as text beside an optional icon, with its own validator
 * set and error line. createView inflates the outer layout, hides or sets the icon and inserts the
 * text field view, which getFieldView builds once and caches. Validation runs every validator on
 * the model value and collects the errors. Requiredness is expressed only as the presence of the
 * shared required-field validator in that set.
 */
package com.welsavik.views.forms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsavik.R;
import com.github.dkharrat.nexusdialog.FormElementController;
import com.github.dkharrat.nexusdialog.validations.InputValidator;
import com.github.dkharrat.nexusdialog.validations.RequiredFieldValidator;
import com.github.dkharrat.nexusdialog.validations.ValidationError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IconedValueController extends FormElementController {

    private final int iconResourceId;
    /**
     * The set passed in is used as is and later mutated by setIsRequired, so the caller's set
     * changes too.
     */
    private Set<InputValidator> validators;
    /**
     * Cached by getFieldView so the field view is built once.
     */
    private View fieldView;
    private TextView textView;
    /**
     * Assigned in createView, so setError works only after the view has been created.
     */
    private TextView errorView;

    /**
     * A constructor accepting a flag indicating whether input is required
     */
    public IconedValueController(Context context, String name, int iconResourceId, boolean required) {
        // A fresh mutable set lets setIsRequired add the required validator.
        this(context, name, iconResourceId, new HashSet<InputValidator>());
        setIsRequired(required);
    }

    public IconedValueController(Context context, String name, int iconResourceId, Set<InputValidator> validators) {
        super(context, name);
        this.iconResourceId = iconResourceId;
        this.validators = validators;
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    public void setIsRequired(boolean required) {
        // Removing is harmless when the validator is absent.
        if (!required) {
            validators.remove(REQUIRED_FIELD_VALIDATOR);
        } else if (!isRequired()) {
            validators.add(REQUIRED_FIELD_VALIDATOR);
        }
    }

    /**
     * Replaces the whole set, which can drop or add the required validator without setIsRequired.
     */
    public void setValidators(Set<InputValidator> validators) {
        this.validators = validators;
    }

    public boolean isRequired() {
        // Requiredness is just membership of the shared static validator in the set.
        return validators.contains(REQUIRED_FIELD_VALIDATOR);
    }

    public boolean isValidInput() {
        // Builds the full error list and reports only whether it is empty.
        return validateInput().isEmpty();
    }

    public List<ValidationError> validateInput() {
        List<ValidationError> errors = new ArrayList<ValidationError>();
        Object value = getModel().getValue(getName());
        for (InputValidator validator : validators) {
            // No form name is passed, so each error carries only the field name.
            ValidationError error = validator.validate(value, getName(), null);
            if (error != null) {
                errors.add(error);
            }
        }
        return errors;
    }

    public View getFieldView() {
        // Lazily created, so createView and any other caller get the same instance.
        if (fieldView == null) {
            fieldView = createFieldView();
        }
        return fieldView;
    }

    /**
     * This is the view used to display the actual field's value.
     */
    protected View createFieldView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        TextView textView = (TextView) inflater.inflate(R.layout.value_field, null);
        // Filled before it is returned, so the value appears as soon as it is added.
        refresh(textView);
        return textView;
    }

    @Override
    protected View createView() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.form_iconed_element, null);
        errorView = (TextView) view.findViewById(R.id.field_error);

        ImageView icon = (ImageView) view.findViewById(R.id.field_icon);
        // A resource id of 0 means no icon, and the icon is removed from the layout rather than
        // left blank.
        if (iconResourceId == 0) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setImageResource(iconResourceId);
        }

        FrameLayout container = (FrameLayout) view.findViewById(R.id.field_container);
        container.addView(getFieldView());
        return view;
    }

    @Override
    public void refresh() {
        // Searches the built view for R.id.value_text, so the element must already have a view.
        TextView textView = getTextView();
        refresh(textView);
    }

    public void refresh(TextView textView) {
        Object value = getModel().getValue(getName());
        // A null model value shows as empty text; any other value uses its toString.
        textView.setText(value != null ? value.toString() : "");
    }

    @Override
    public void setError(String message) {
        // Null clears the error by hiding the line; any other message is shown.
        if (message == null) {
            errorView.setVisibility(View.GONE);
        } else {
            errorView.setText(message);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    private TextView getTextView() {
        View view = getView();
        return (TextView) view.findViewById(R.id.value_text);
    }

    /**
     * One shared instance, so add, remove and contains in setIsRequired and isRequired all refer
     * to the same object.
     */
    private static final RequiredFieldValidator REQUIRED_FIELD_VALIDATOR = new RequiredFieldValidator();

}
