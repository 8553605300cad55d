/*
 * Form element that inserts an empty row of a fixed pixel height, given to the constructor,
 * between other fields. The height is applied as a minimum height when the view is inflated and
 * again as the layout height on each refresh.
 */
package com.welsavik.views.forms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welsavik.R;
import com.github.dkharrat.nexusdialog.FormElementController;

public class SpacerController extends FormElementController {
    private int cellHeight;

    public SpacerController(Context context, String name, int pCellHeight) {
        super(context, name);
        cellHeight = pCellHeight;
    }

    @Override
    protected View createView() {
        // Inflated without a parent, so the height is set in code rather than by a parent's layout
        // params.
        View spacerView = LayoutInflater.from(getContext()).inflate(R.layout.list_row_spacer, null);
        spacerView.setMinimumHeight(this.cellHeight);
        return spacerView;
    }

    @Override
    public void refresh() {
        ViewGroup.LayoutParams lparams = getView().getLayoutParams();
        lparams.height = this.cellHeight;
        getView().setLayoutParams(lparams);
    }

    @Override
    public void setError(String message) {

    }
}
