// Stand-in of the nexusdialog form library for this build: only the members the app uses.
package com.github.dkharrat.nexusdialog;

import android.content.Context;
import android.view.View;

/**
 * One row of a form. The view is created on the first getView() call and reused after that.
 */
public abstract class FormElementController {

    private final Context context;
    private final String name;
    private FormModel model;
    private View view;

    protected FormElementController(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public Context getContext() {
        return context;
    }

    public String getName() {
        return name;
    }

    public FormModel getModel() {
        return model;
    }

    public void setModel(FormModel model) {
        this.model = model;
    }

    public View getView() {
        if (view == null) {
            view = createView();
        }
        return view;
    }

    boolean isViewCreated() {
        return view != null;
    }

    protected abstract View createView();

    /**
     * Shows the model's value in the view. Called once the view is attached to the form.
     */
    public abstract void refresh();

    /**
     * Shows the message, or hides the error when it is null.
     */
    public abstract void setError(String message);
}
