/*
 * A base ListFragment for forms. A TextWatcher marks the form dirty and asks the host Activity to
 * rebuild its options menu, and the submit handler hides the keyboard, validates and then submits.
 * The dirty and button flags are private, so subclasses can change them through updateButtons and
 * finishForm but can't read them. The cancel handler only logs and hides the keyboard and, unlike
 * submit, ignores the enabled flag.
 */
package com.lorribex.ui;

import android.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;

import com.lorribex.helpers.AppHelper;
import com.lorribex.helpers.CompletionCallback;

import trikita.log.Log;

public abstract class FormFragment extends ListFragment {
	
	//--------------------------------------------------------------------------------------------
	// Constants
	//--------------------------------------------------------------------------------------------

	private static final String TAG = "FormFragment";
	
	//--------------------------------------------------------------------------------------------
	// Variables
	//--------------------------------------------------------------------------------------------
	
	private boolean areButtonsEnabled = true;
	private boolean isDirty = false;
    
	/**
	 * Not attached here; subclasses add it to their text fields.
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
        
    	// updateButtons(false) makes submit return here, but cancel has no such check.
    	if (!areButtonsEnabled)
        	return;
            
    	AppHelper.hideKeyboard();
        
        if (!validateForm())
        	return;
        
        CompletionCallback callback = new CompletionCallback() {
        	
        	@Override
        	public void onCompletion(boolean success, Object obj) {
        	
        		super.onCompletion(success, obj);
        		
        		if (!success)
        			return;
        		
        	}
		
        };
		
        submitForm(callback);
        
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
    	
    	// Goes through getActivity, so the fragment must be attached when the text changes.
    	this.getActivity().invalidateOptionsMenu();
    	
    }
    
    // submitForm
    protected void submitForm(CompletionCallback callback) {
    	
    	finishForm();
    	
    	if (callback != null) {
    		callback.onCompletion(true, null);
    	}
    	
    }
    
    // submitForm
 	protected void submitForm() {
 		// Runs finishForm, and through it the keyboard hide and flag reset, with no callback.
 		submitForm(null);
 	}
    
    // finishForm
    protected void finishForm() {
    	
    	AppHelper.hideKeyboard();
        
    	isDirty = false;
        // Re-enables submit even if updateButtons(false) was called earlier.
        areButtonsEnabled = true;
        
    }
    
    // updateButtons
    protected void updateButtons(boolean isEnabled) {
    	
    	areButtonsEnabled = isEnabled;
    	
    }
    
    // validateForm
    protected boolean validateForm() {
    	
    	// The default accepts every form; subclasses override it so that a failed check stops
    	// submitForm.
    	return true;
        
    }
        
}
