/*
 * Static form row that shows one button with a given label. The button is hidden when the label is
 * null. refresh does nothing and setError ignores errors, so the row never shows validation state.
 */
package com.welsavik.views.forms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.welsavik.R;
import com.github.dkharrat.nexusdialog.FormElementController;

public class OneButtonController extends FormElementController {

    private String labelText;
    private Button buttonView;

    public OneButtonController(Context context, String name, String labelText) {
        super(context, name);
        this.labelText = labelText;
    }

    public Button getButton()   {
        View view = getView();
        // Looks the button up in the built view, so createView must have run first.
        return (Button) view.findViewById(R.id.button);
    }

    @Override
    protected View createView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_row_button, null);

        Button button = (Button) view.findViewById(R.id.button);
        // A null label removes the button from the layout.
        if (labelText == null) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(labelText);
        }
        buttonView = button;
        return view;
    }

    /**
     * Nothing in the row depends on the model, so there is nothing to reload.
     */
    @Override
    public void refresh() {
        // do nothing, since this is a static view
    }

    @Override
    public void setError(String message) {
        // ignoring, since we don't want an error message displayed
    }

}
