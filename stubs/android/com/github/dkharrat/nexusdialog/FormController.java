// Stand-in of the nexusdialog form library for this build: only the members the app uses.
package com.github.dkharrat.nexusdialog;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.github.dkharrat.nexusdialog.controllers.FormSectionController;
import com.github.dkharrat.nexusdialog.controllers.LabeledFieldController;
import com.github.dkharrat.nexusdialog.validations.ValidationError;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the form's sections and its model. Once the views are built, every model change refreshes
 * the elements of the same name.
 */
public class FormController {

    private final Context context;
    private final FormModel model = new FormModel();
    private final List<FormSectionController> sections = new ArrayList<>();
    private boolean viewsBuilt;

    public FormController(Context context) {
        this.context = context;
        model.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                if (!viewsBuilt) {
                    return;
                }
                for (FormElementController element : getAllElements()) {
                    if (element.getName().equals(event.getPropertyName())) {
                        element.refresh();
                    }
                }
            }
        });
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    public FormModel getModel() {
        return model;
    }

    public void addSection(FormSectionController section) {
        sections.add(section);
        section.setModel(model);
    }

    /**
     * Returns the first element with that name in any section, or null.
     */
    public FormElementController getElement(String name) {
        for (FormSectionController section : sections) {
            FormElementController element = section.getElement(name);
            if (element != null) {
                return element;
            }
        }
        return null;
    }

    /**
     * Runs the validators of every labeled field, shown or not, and displays nothing.
     */
    public boolean isValidInput() {
        for (FormElementController element : getAllElements()) {
            if (element instanceof LabeledFieldController && !((LabeledFieldController) element).validateInput().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public void resetValidationErrors() {
        for (FormElementController element : getAllElements()) {
            if (element.isViewCreated()) {
                element.setError(null);
            }
        }
    }

    /**
     * Shows the first error of each labeled field that has any.
     */
    public void showValidationErrors() {
        Resources resources = context.getResources();
        for (FormElementController element : getAllElements()) {
            if (element instanceof LabeledFieldController) {
                List<ValidationError> errors = ((LabeledFieldController) element).validateInput();
                if (!errors.isEmpty()) {
                    element.setError(errors.get(0).getMessage(resources));
                }
            }
        }
    }

    /**
     * Adds each section header followed by its rows, then refreshes every row from the model.
     */
    void addViewsTo(ViewGroup container) {
        for (FormSectionController section : sections) {
            container.addView(section.getView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            for (FormElementController element : section.getElements()) {
                container.addView(element.getView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        for (FormElementController element : getAllElements()) {
            element.refresh();
        }
        viewsBuilt = true;
    }

    private List<FormElementController> getAllElements() {
        List<FormElementController> elements = new ArrayList<>();
        for (FormSectionController section : sections) {
            elements.addAll(section.getElements());
        }
        return elements;
    }
}
