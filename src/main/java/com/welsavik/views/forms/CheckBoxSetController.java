package com.welsavik.views.forms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.welsavik.R;
import com.github.dkharrat.nexusdialog.controllers.LabeledFieldController;
import com.github.dkharrat.nexusdialog.validations.InputValidator;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Custom field that displays a set of values in the form of checkboxes and allows user to
 * choose one or more values within the set.
 */
public class CheckBoxSetController extends LabeledFieldController {

    /**
     * items supplies the checkbox labels. When values is not null, it supplies the stored value
     * for the item at the same position in iteration order.
     */
    private final List<String> items;
    private final LinkedHashSet<?> values;

    /**
     * Checkbox i gets id CHECKBOX_ID + i. The listener and refresh() subtract it back to get i, so
     * id 101012 is item 2.
     */
    private static final int CHECKBOX_ID = 101010;

    public CheckBoxSetController(Context context, String name, String label,
            Set<InputValidator> validators, List<String> items, boolean autoGenerateValues) {
        super(context, name, label, validators);
        this.items = items;
        // Each label becomes its own value. Duplicate labels are stored only once, so values can
        // then hold fewer entries than items.
        if (autoGenerateValues) {
            LinkedHashSet<String> generatedValues = new LinkedHashSet<String>();
            for (String item : items) {
                generatedValues.add(item);
            }
            this.values = generatedValues;
        } else {
            // With no values, the position of each checked item is stored instead.
            this.values = null;
        }
    }

    public CheckBoxSetController(Context context, String name, String label,
            Set<InputValidator> validators, List<String> items, LinkedHashSet<?> values) {
        super(context, name, label, validators);
        this.items = items;
        this.values = values;
    }

    public CheckBoxSetController(Context context, String name, String label, boolean required, List<String> items, boolean autoGenerateValues) {
        super(context, name, label, required);
        this.items = items;
        if (autoGenerateValues) {
            LinkedHashSet<String> generatedValues = new LinkedHashSet<String>();
            for (String item : items) {
                generatedValues.add(item);
            }
            this.values = generatedValues;
        } else {
            this.values = null;
        }
    }

    public CheckBoxSetController(Context context, String name, String label, boolean required,
            List<String> items, LinkedHashSet<?> values) {
        super(context, name, label, required);
        this.items = items;
        this.values = values;
    }

    @Override
    protected View createFieldView() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) inflater.inflate(R.layout.form_checkbox_container, null);

        int itemCount = items.size();
        for (int i = 0; i < itemCount; i++) {
            CheckBox checkBox = new CheckBox(getContext());
            checkBox.setText(items.get(i));
            /*
             * IDs in android can be arbitrary as long as they are unique and match the style
             * of {@link View.generateViewId()} so we can choose a distinct range
             * that will not conflict.
             */
            checkBox.setId(CHECKBOX_ID + i);
            // XXX: if this form element is reused and assigned to different SelectModels,
            // then we end up adding multiple listeners. Need to modify so we only add once,
            // and use a lookup for the model.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int key = buttonView.getId() - CHECKBOX_ID;
                    Object value = valueAt(key);
                    // TODO should restrict type of value set to avoid ClassCastException
                    Set<Object> currentSelected = retrieveModelValues();
                    // Copies the model's set instead of editing it, so setValue receives a new set
                    // and the set read from the model stays unchanged.
                    Set<Object> selected = new HashSet<Object>();
                    for (Object obj : currentSelected) {
                        selected.add(obj);
                    }

                    if (isChecked) {
                        selected.add(value);
                    } else {
                        selected.remove(value);
                    }

                    getModel().setValue(getName(), selected);
                }
            });
            container.addView(checkBox);
            refresh(checkBox, i);
        }
        return container;
    }

    /**
     * The value stored for the checkbox at the given position.
     */
    private Object valueAt(int key) {
        Object value;
        // The set is copied to an array on every call because a LinkedHashSet has no
        // positional access.
        Object[] valuesAsList = areValuesDefined() ? values.toArray() : new Object[0];
        if (!areValuesDefined()) {
            // by default, use the index of the selected item to be the value
            value = key;
        } else if (key < valuesAsList.length) {
            value = valuesAsList[key];
        } else {
            // A position past the end of values is stored as null.
            value = null;
        }
        return value;
    }

    public void refresh(CheckBox checkbox, int index) {
        // The model is matched against the value stored for the checkbox's position.
        boolean isChecked = retrieveModelValues().contains(valueAt(index));
        checkbox.setChecked(isChecked);
    }

    @Override
    public void refresh() {
        ViewGroup container = getContainer();
        int itemCount = items.size();
        for (int i = 0; i < itemCount; i++) {
            // Relies on the ids assigned in createFieldView(), so it must run after the field view
            // exists.
            refresh((CheckBox) container.findViewById(CHECKBOX_ID + i), i);
        }
    }

    private boolean areValuesDefined() {
        return values != null;
    }

    @SuppressWarnings("unchecked")
    private Set<Object> retrieveModelValues() {
        Set<Object> selected = null;
        selected = (Set<Object>) getModel().getValue(getName());
        // An unset model value counts as nothing selected.
        if (selected == null) {
            selected = new HashSet<Object>();
        }
        return selected;
    }

    // retrieve the list Container.
    private ViewGroup getContainer() {
        View view = getView();
        return (ViewGroup) view.findViewById(R.id.form_checkbox_container);
    }

}
