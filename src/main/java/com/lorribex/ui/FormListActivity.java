/*
 * A base ListActivity for forms with a lighter flow. A TextWatcher marks the form dirty and
 * refreshes the options menu, and submit validates before it hides the keyboard and calls
 * submitForm. There are no enable flags, so both handlers always act. The default submitForm and
 * validateForm just return true and do not clear the dirty flag.
 */
package com.lorribex.ui;

import android.app.ListActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;

import com.lorribex.helpers.AppHelper;

import trikita.log.Log;

public class FormListActivity extends ListActivity {

	//--------------------------------------------------------------------------------------------
	// Constants
	//--------------------------------------------------------------------------------------------

	private final static String TAG = "FormActivity";
	
	//--------------------------------------------------------------------------------------------
	// Variables
	//--------------------------------------------------------------------------------------------
	
    private boolean isDirty = false;
	
    /**
     * Not attached here; subclasses add it to their text fields, and each change sets isDirty and
     * rebuilds the menu.
     */
    protected final TextWatcher tw = new TextWatcher() {
        
		@Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            
			setDirty(true);
            
        }
		
        @Override
        public void afterTextChanged(Editable s) {}
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    
    };
    
    //--------------------------------------------------------------------------------------------
	// Override
	//--------------------------------------------------------------------------------------------
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        return super.onOptionsItemSelected(item);
        
    }
	
	//--------------------------------------------------------------------------------------------
	// Public Methods
	//--------------------------------------------------------------------------------------------
   
    // btnSubmitPressed
    public void btnSubmitPressed(View view) {
        
    	Log.d(TAG, "ACTION: btnSubmitPressed");
    	
        // Validation comes first, so a failed check leaves the keyboard open.
        if (!validateForm())
        	return;
        
        AppHelper.hideKeyboard();
        
        // The boolean that submitForm returns is not used here.
        submitForm();
        
    }
    
    // btnCancelPressed
    public void btnCancelPressed(View view) {

    	Log.d(TAG, "ACTION: btnCancelPressed");
        
        AppHelper.hideKeyboard();
        
    }
     
    //--------------------------------------------------------------------------------------------
	// Protected Methods
	//--------------------------------------------------------------------------------------------
       
    // setDirty
    private void setDirty(boolean value) {
    	
    	this.isDirty = value;
    	
    	// Makes the framework rebuild the options menu on the next chance.
    	invalidateOptionsMenu();
    	
    }
    
    // submitForm
    protected boolean submitForm() {

        return true;
    
    }

    // validateForm
    protected boolean validateForm() {

        return true;
    }
    
}
