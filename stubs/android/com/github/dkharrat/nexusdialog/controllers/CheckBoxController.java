// Stand-in of the nexusdialog form library for this build: only the members the app uses.
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.github.dkharrat.nexusdialog.validations.InputValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A checkbox per item. The value is a LinkedHashSet of the checked items (or their positions);
 * each toggle stores a new set.
 */
public class CheckBoxController extends LabeledFieldController {

    private final List<String> items;
    private final boolean useItemsAsValues;
    private final List<CheckBox> checkBoxes = new ArrayList<>();

    public CheckBoxController(Context context, String name, String label, boolean required, List<String> items, boolean useItemsAsValues) {
        super(context, name, label, required);
        this.items = items;
        this.useItemsAsValues = useItemsAsValues;
    }

    public CheckBoxController(Context context, String name, String label, Set<InputValidator> validators, List<String> items, boolean useItemsAsValues) {
        super(context, name, label, validators);
        this.items = items;
        this.useItemsAsValues = useItemsAsValues;
    }

    @Override
    protected View createFieldView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < items.size(); i++) {
            final Object value = useItemsAsValues ? items.get(i) : (Object) i;
            CheckBox checkBox = new CheckBox(getContext());
            checkBox.setText(items.get(i));
            checkBox.setSaveEnabled(false);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Set<?> current = getSelected();
                    if (current.contains(value) == isChecked) {
                        return;
                    }
                    LinkedHashSet<Object> selected = new LinkedHashSet<Object>(current);
                    if (isChecked) {
                        selected.add(value);
                    } else {
                        selected.remove(value);
                    }
                    getModel().setValue(getName(), selected);
                }
            });
            checkBoxes.add(checkBox);
            layout.addView(checkBox);
        }
        return layout;
    }

    @Override
    public void refresh() {
        Set<?> selected = getSelected();
        for (int i = 0; i < checkBoxes.size(); i++) {
            checkBoxes.get(i).setChecked(selected.contains(useItemsAsValues ? items.get(i) : (Object) i));
        }
    }

    private Set<?> getSelected() {
        Object value = getModel().getValue(getName());
        return value instanceof Set ? (Set<?>) value : Collections.emptySet();
    }
}
