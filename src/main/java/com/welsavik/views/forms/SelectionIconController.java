/*
 * Form field that shows a Spinner of text labels wrapped by NothingSelectedIconSpinnerAdapter,
 * whose placeholder row sits at position 0, and writes the choice into the form model under the
 * field name. With a values list, position p stores values[p - 1] and position 0 stores null;
 * without one, the raw position is stored as an Integer. refresh reverses that mapping to restore
 * the selection from the model.
 */
package com.welsavik.views.forms;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.welsavik.R;
import com.github.dkharrat.nexusdialog.FormController;
import com.github.dkharrat.nexusdialog.controllers.LabeledFieldController;
import com.github.dkharrat.nexusdialog.validations.InputValidator;

import java.util.List;
import java.util.Set;

public class SelectionIconController extends LabeledFieldController {
    private final String prompt;
    private final List<String> items;
    /**
     * Parallel to items: values[i] is stored when label items[i] is chosen; may be null.
     */
    private final List<?> values;
    /**
     * Generated once per controller so getSpinner can find this spinner inside the field view
     * after it is built.
     */
    private final int spinnerId = FormController.generateViewId();

    public SelectionIconController(Context context, String name, String label, Set<InputValidator> validateRuleSet, String prompt, List<String> items, List<?> values) {

        super(context, name, label, validateRuleSet);
        this.prompt = prompt;
        this.items = items;
        this.values = values;
    }

    public SelectionIconController(Context context, String name, String label, boolean required, String prompt, List<String> items, List<?> values) {

        super(context, name, label, required);
        this.prompt = prompt;
        this.items = items;
        this.values = values;
    }

    public Spinner getSpinner() {

        return (Spinner)getView().findViewById(spinnerId);
    }

    @Override
    protected View createFieldView() {

        Spinner spinner = new Spinner(getContext());
        spinner.setId(spinnerId);
        spinner.setPrompt(prompt);

        // Rows use the app's spinner_door_row layout with text in text1; the dropdown uses the
        // platform's simple item layout.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_door_row, R.id.text1, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        NothingSelectedIconSpinnerAdapter nothingSelectedAdapter = new NothingSelectedIconSpinnerAdapter(adapter, R.layout.nothing_selected, getContext());
        spinner.setAdapter(nothingSelectedAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                Object selectedObject = null;
                if (SelectionIconController.this.values == null) {
                    // The stored Integer includes the placeholder row, and refresh passes it
                    // straight back to setSelection, so the round trip stays consistent.
                    selectedObject = position;
                }
                else if (position != 0) {
                    selectedObject = SelectionIconController.this.values.get(position - 1);
                }
                getModel().setValue(getName(), selectedObject);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        refresh(spinner);
        return spinner;
    }

    private void refresh(Spinner spinner) {

        Object value = getModel().getValue(getName());
        int selectionIndex = 0;
        // Example: values [A, B, C] and model value B finds B at index 1, giving selection 2; a
        // value not in the list leaves selection 0, the placeholder.
        if (this.values != null) {
            for (int i = 0; i < this.values.size(); ++i) {
                if (this.values.get(i).equals(value)) {
                    selectionIndex =  i + 1;   // + 1 because of the nothing selected adapter
                    break;
                }
            }
        }
        else if (value instanceof Integer) {
            selectionIndex = ((Integer) value).intValue();
        }
        spinner.setSelection(selectionIndex);
    }

    @Override
    public void refresh() {

        refresh(getSpinner());
    }
}
