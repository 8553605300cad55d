/*
 * A base Activity for forms. A shared TextWatcher marks the form dirty and refreshes the options
 * menu, and the submit and cancel handlers hide the keyboard. Submit runs validateForm and, when
 * it passes, submitForm. The default submitForm calls finishForm, which clears the dirty flag and
 * re-enables the buttons, and then reports success. Subclasses override validateForm and
 * submitForm, and can call updateButtons(false) to make both handlers return early.
 */
package com.lorribex.ui;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;

import com.lorribex.helpers.AppHelper;
import com.lorribex.helpers.CompletionCallback;

import trikita.log.Log;

public abstract class FormActivity extends Activity {
	
	//--------------------------------------------------------------------------------------------
	// Constants
	//--------------------------------------------------------------------------------------------

	private final static String TAG = "FormActivity";
	
	//--------------------------------------------------------------------------------------------
	// Variables
	//--------------------------------------------------------------------------------------------
	
	protected boolean areButtonsEnabled = true;
    /**
     * Protected so subclasses can read it; tw sets it and finishForm clears it.
     */
    protected boolean isDirty = false;
    
	/**
	 * Not attached here; subclasses add it to their text fields. Any character change marks the
	 * form dirty, even one that restores the old text.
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
        
    	// With the buttons disabled, both handlers return here without hiding the keyboard.
    	if (!areButtonsEnabled)
        	return;
            
    	AppHelper.hideKeyboard();
        
        // Validation runs after the keyboard is hidden; a failed check leaves the buttons enabled
        // and the form dirty.
        if (!validateForm())
        	return;
        
        CompletionCallback callback = new CompletionCallback() {
        	
        	@Override
        	public void onCompletion(boolean success, Object obj) {
        	
        		super.onCompletion(success, obj);
        		
        	}
		
        };
		
        // With the default submitForm, finishForm runs first and then this callback, which only
        // calls the base onCompletion.
        submitForm(callback);
        
    }
    
    // btnCancelPressed
    public void btnCancelPressed(View view) {

    	Log.d(TAG, "ACTION: btnCancelPressed");
            
    	if (!areButtonsEnabled)
        	return;
    	
        AppHelper.hideKeyboard();
                
    }
    
    //--------------------------------------------------------------------------------------------
	// Protected Methods
	//--------------------------------------------------------------------------------------------
	
	// setDirty
    private void setDirty(boolean value) {
    	
    	this.isDirty = value;
    	
    	// Makes the framework rebuild the options menu, so a subclass's onPrepareOptionsMenu can
    	// react to isDirty.
    	invalidateOptionsMenu();
    	
    }
    
    // submitForm
    protected void submitForm(CompletionCallback callback) {
    	
    	finishForm();
    	
    	if (callback != null) {
    		callback.onCompletion(true, null);
    	}
    	
    }
    
    // submitForm
 	protected boolean submitForm() {
 		
 		// Always returns true, whatever the state of the form.
 		submitForm(null);
 		
 		return true;
 		
 	}
    
    // finishForm
    protected void finishForm() {
    	    	
    	AppHelper.hideKeyboard();
        
    	isDirty = false;
        // Re-enables the buttons even if a subclass disabled them with updateButtons before
        // submitting.
        areButtonsEnabled = true;
    	    	
    }
    
    // updateButtons
    protected void updateButtons(boolean isEnabled) {
    	
    	areButtonsEnabled = isEnabled;
    	
    }
    
    // validateForm
    protected boolean validateForm() {
    	
    	return true;
        
    }
    
}
