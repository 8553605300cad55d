/*
 * Static form row that shows a single line of text. createView inflates the row and either sets
 * the label or hides it when there is no text. refresh does nothing, and errors are never shown.
 */
package com.welsavik.views.forms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welsavik.R;
import com.github.dkharrat.nexusdialog.FormElementController;

public class InfoController extends FormElementController {

    private TextView labelView;
    private String labelText;

    public InfoController(Context context, String name, String labelText) {
        super(context, name);
        this.labelText = labelText;
    }

    public TextView getLabelView() {
        View view = getView();
        // Looked up from the built view, so this needs createView to have run.
        return (TextView) view.findViewById(R.id.label);
    }

    @Override
    protected View createView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_row_info, null);
        TextView textView = (TextView) view.findViewById(R.id.label);
        // A null label hides the text view instead of showing an empty line.
        if (labelText == null) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(labelText);
        }
        // Keeps a reference to the text view that was just configured.
        labelView = textView;
        return view;
    }

    @Override
    public void refresh() {
        // do nothing, since this is a static view
    }

    @Override
    public void setError(String message) {
        // ignoring, since we don't want an error message displayed
    }

}
