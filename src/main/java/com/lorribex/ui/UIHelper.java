/*
 * Sets a ListView's height to the sum of all its rows plus the dividers between them, measuring
 * every row the adapter produces.
 */
package com.lorribex.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class UIHelper {
	
    //----------------------------------------------------------------------------------------------
	// Public Methods
    //----------------------------------------------------------------------------------------------
    
    // setListViewHeightBasedOnChildren
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        
    	ListAdapter listAdapter = listView.getAdapter();
        
    	if (listAdapter == null)
            return;
          
        int totalHeight = 0;
        // Rows are measured up to the list's current width; before the list is laid out, that
        // width is 0.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        
        for (int i = 0; i < listAdapter.getCount(); i++) {
        
        	// Passing null makes the adapter build a fresh view for each row, so the cost grows
        	// with the row count.
        	View view = listAdapter.getView(i, null, listView);
            
        	view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
            
        }
            
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds the dividers between rows. For example, 3 rows of 50 with a divider of 2 give 154.
        // An empty adapter gives 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));
            
        listView.setLayoutParams(params);
        listView.requestLayout();
    
    }
    
}
