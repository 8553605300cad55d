/*
 * Form element that shows a banner row with a button and a fixed cell height. createView inflates
 * the row and sets a minimum height, and refresh later forces the height to exactly that value
 * through the layout params.
 */
package com.welsavik.views.forms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welsavik.R;
import com.github.dkharrat.nexusdialog.FormElementController;

public class BannerController extends FormElementController {

	/**
	 * Height in pixels, as passed to the View and LayoutParams APIs.
	 */
	private int cellHeight;

    public BannerController(Context context, String name, int height) {
        super(context, name);
        cellHeight = height;
    }

    public Button getBannerButton() {
        View view = getView();
        // Looks the button up on each call. getView must already have a view, so call this only
        // after the element is built.
        return (Button) view.findViewById(R.id.banner);
    }

    @Override
    protected View createView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_row_banner, null);
        view.setMinimumHeight(cellHeight);
        return view;
    }

    @Override
    public void refresh() {
        View view = getView();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // refresh pins the height; createView only set a minimum, so taller content could still
        // grow the row until this runs.
        params.height = cellHeight;
        view.setLayoutParams(params);
    }

    @Override
    public void setError(String message) {
        // ignoring, since we don't want an error message displayed
    }

}
