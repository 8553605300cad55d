// Stand-in of the nexusdialog form library for this build: only the members the app uses.
package com.github.dkharrat.nexusdialog;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Activity showing one form: a scrolling column of section headers and rows, built from the
 * sections added in initForm. initForm runs on every onCreate, so no view state is saved.
 */
public abstract class FormWithAppCompatActivity extends AppCompatActivity {

    private FormController formController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setSaveFromParentEnabled(false);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(container, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scrollView);

        formController = new FormController(this);
        initForm(formController);
        formController.addViewsTo(container);
    }

    /**
     * Adds the form's sections and elements to the controller.
     */
    public abstract void initForm(FormController controller);

    public FormController getFormController() {
        return formController;
    }

    public FormModel getModel() {
        return formController.getModel();
    }
}
