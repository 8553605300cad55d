/*
 * Shows an alert built from public text fields and reports the pressed button to a
 * CompletionCallback. Callers set the title, message, button titles and callback on a new instance
 * before showing it. onCreateDialog reads them then, joins the title and message into one text,
 * and adds a button for each title that is non-null and non-empty. With at most two buttons,
 * positive reports true and negative false; with three, every button reports its own title. The
 * dialog can't be cancelled, so a button press is the only way the callback runs.
 */
package com.lorribex.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lorribex.helpers.CompletionCallback;

public class AlertDialogFragment extends DialogFragment {
	
	//---------------------------------------------------------------------------------------------
	// Properties
	//---------------------------------------------------------------------------------------------
    
	public String title;
	public String message;
	public String positiveButtonTitle;
	public String negativeButtonTitle;
	public String neutralButtonTitle;
	
	/**
	 * May stay null, in which case a button press only closes the dialog.
	 */
	public CompletionCallback callback;
	
	private Dialog mDialog = null;
	
	//---------------------------------------------------------------------------------------------
	// Constructors
	//---------------------------------------------------------------------------------------------
    
	public AlertDialogFragment() {
		
		// The framework recreates fragments through this no-argument constructor, so callers set
		// the fields on the instance after construction.
		super();
		
		title = "";
		message = "";
		// By default there are two buttons, Ok and Cancel, and no neutral one; setting a title to
		// null or empty drops that button.
		positiveButtonTitle = "Ok";
		negativeButtonTitle = "Cancel";
		neutralButtonTitle = "";
		// Kept across a rotation, so the rebuilt dialog has the same texts and callback.
		setRetainInstance(true);
		
	}
	
	//---------------------------------------------------------------------------------------------
	// Override
	//---------------------------------------------------------------------------------------------
    
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
		// For example, the title "Error" and the message "Failed" give "Error\r\nFailed"; an empty
		// title adds no line break.
		String messageText = this.title;
		
		if (messageText.length() > 0)
			messageText += "\r\n";
		
		messageText += this.message;
		
		final int buttonCount;
		
		// Uses the same non-null, non-empty test as the button setup below. It is final so the
		// click listeners can capture it, and it decides whether positive and negative report a
		// boolean or their title.
		buttonCount = 	((positiveButtonTitle != null) && !positiveButtonTitle.isEmpty() ? 1 : 0) +
						((neutralButtonTitle != null) && !neutralButtonTitle.isEmpty() ? 1 : 0) +
						((negativeButtonTitle != null) && !negativeButtonTitle.isEmpty() ? 1 : 0);
	
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
		builder.setMessage(messageText);
		
		if (positiveButtonTitle != null && !positiveButtonTitle.isEmpty()) {
			
			builder.setPositiveButton(this.positiveButtonTitle, new DialogInterface.OnClickListener() {
            
               @Override
            
            	public void onClick(DialogInterface dialog, int id) {
               
            	   // With the defaults the count is 2, so Ok reports true. Adding a neutral title
            	   // makes the count 3, and Ok then reports the string "Ok".
            	   if (buttonCount > 2) {
            		   
            		   if (callback != null) 
            			   callback.onCompletion(positiveButtonTitle, AlertDialogFragment.this);
            		   					   
            	   }
            	   else {
            		   
            		   if (callback != null) 
            			   callback.onCompletion(true, AlertDialogFragment.this);
            		   
            	   }
               
               }
           
			});
		
		}
		
		if (neutralButtonTitle != null && !neutralButtonTitle.isEmpty()) {
			
			builder.setNeutralButton(this.neutralButtonTitle, new DialogInterface.OnClickListener() {
               
            	@Override
            
            	public void onClick(DialogInterface dialog, int id) {
	           	   
            		// Unlike the other two buttons, it reports its title whatever the button
            		// count, so a caller that sets a neutral button must handle both a boolean and
            		// a string.
            		if (callback != null) 
            			   callback.onCompletion(neutralButtonTitle, AlertDialogFragment.this);
            	   
            	}
           
			});
			
		}
		
		if (negativeButtonTitle != null && !negativeButtonTitle.isEmpty()) {
			
			builder.setNegativeButton(this.negativeButtonTitle, new DialogInterface.OnClickListener() {
			       
            	@Override
			    public void onClick(DialogInterface dialog, int id) {
			    	   
            		if (buttonCount > 2) {
			    		   
            			if (callback != null) 
            				callback.onCompletion(negativeButtonTitle, AlertDialogFragment.this);
		            		   
            		}
            		else {
            			
            			if (callback != null) 
		            		callback.onCompletion(false, AlertDialogFragment.this);
            			
            		}
		            	  
            	}
			    	   
            });
		
		}
		
		mDialog = builder.create();
		// Neither outside touches nor the back key close the dialog, so the choice must come from
		// a button.
		mDialog.setCanceledOnTouchOutside(false);
		setCancelable(false);
		
		return mDialog;
        
	}
	
	@Override
	public void onDestroyView() {
		
		// A retained dialog's own dismissal on rotation must not remove the fragment.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		
		super.onDestroyView();
		
	}
	
}
