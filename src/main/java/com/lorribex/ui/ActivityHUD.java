/*
 * Keeps one progress dialog for the whole app, reached through sharedInstance. Show and hide calls
 * return at once when the app is in the background or when the current context is not an Activity
 * distinct from the application context. Otherwise they post their work to the main looper, so the
 * dialog is only touched on the UI thread and each call returns before it takes effect. The posted
 * runnables share the hud, visibility and ownership fields. Show builds a dialog, or reuses one
 * only when told to override, and a positive timeout later forces a hide and then calls the
 * caller's callback.
 */
package com.lorribex.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.lorribex.helpers.AppHelper;
import com.lorribex.helpers.CompletionCallback;
import com.welsavik.AppController;
import com.welsavik.AppSettings;
import com.welsavik.managers.AppManager;

import trikita.log.Log;

public class ActivityHUD {
	
	//---------------------------------------------------------------------------------------------
	// Constants
	//---------------------------------------------------------------------------------------------

	private static final String TAG = "ActivityHUD";
	
	private static final String defaultTitle = "Refreshing";
	
	//---------------------------------------------------------------------------------------------
	// Variables
	//---------------------------------------------------------------------------------------------

	private static ActivityHUD instance = null;
	/**
	 * Null whenever no dialog exists. The show runnable builds it, and the hide runnable or a
	 * failed show sets it back to null, so it is the test for "already displayed".
	 */
	private ProgressDialog hud;
	private Context context;
	
    /**
     * Set to the application context when a dialog is built and cleared by a successful hide; only
     * a non-forced hide reads it.
     */
    private Object showBy = null;
    private Object hideBy = null;
    private Object disabledBy = null;
    private Object enabledBy = null;
    
    /**
     * Hold the texts of the last show that reached the update step; a show rejected as already
     * displayed leaves them unchanged.
     */
    public String title = null;
    public String message = null;
    
    public boolean isIndeterminate = true;
    public int progress = 0;
    public boolean allowInteraction = true;
    public boolean allowDisplayText = true;
    /**
     * True after a successful show and false after any hide that reached the dismiss step; a
     * failed show leaves it as it was.
     */
    public boolean isVisible = false;
    /**
     * Every show that reaches the update step overwrites this with its own argument, or with 0
     * when that is zero or negative, before reading it.
     */
    public int timeout = AppSettings.HUD_TIMEOUT;
    /**
     * Read inside the posted show runnable, so disableHUD also blocks shows already posted but not
     * yet run; it never hides a dialog already on screen.
     */
    public boolean isEnabled =true;  
	
    //---------------------------------------------------------------------------------------------
	// Constructors
    //---------------------------------------------------------------------------------------------
    
    public static synchronized ActivityHUD sharedInstance() {
        // Builds the single instance on first use; synchronized so two threads calling first
        // cannot each create one.
        if (instance == null) {
        	instance = new ActivityHUD();
        }
        return instance;
    }
	    
    //---------------------------------------------------------------------------------------------
	// Public Methods
    //---------------------------------------------------------------------------------------------

    // disableHUD
    public void disableHUD(Object delegate) {
    	
    	Log.v(TAG, "disableHUD; delegate=" + delegate);
    	
    	isEnabled = false;
    	disabledBy = delegate;
    	
    }
    
    // enableHUD
    public void enableHUD(Object delegate) {
    	
    	Log.v(TAG, "enableHUD; delegate=" + delegate);
    	
    	isEnabled = true;
    	enabledBy = delegate;
    	
    }
    
    // hideHUD
    public void hideHUD(Object delegate) {
    
    	Log.v(TAG, "hideHUD; delegate=" + delegate);
    	
    	// Always forced, so the dialog closes whoever showed it.
    	hideHUD(delegate, true);
    
    }
    
    // hideHUD
    public void hideHUD(final Object delegate, final boolean force) {
    	    	
    	Log.v(TAG, "hideHUD; delegate=" + delegate + "; force=" + force); 
    	
    	// HUD ownership is tracked against the application context
    	final Object owner = AppController.contextOfApplication;

        // These guards run on the caller's thread before anything is posted, since a dialog needs
        // an Activity window to attach to.
        if (AppManager.isBackground)
            return;

        if (AppController.currentContext == null)
            return;

        if (AppController.currentContext == AppController.contextOfApplication)
        	return;
          
        if (!(AppController.currentContext instanceof Activity))
        	return;
          
        final ActivityHUD weakThis = this;
        
        // Posting makes the dialog work run on the UI thread from any calling thread, and it means
        // hideHUD returns before the dialog is gone.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        
        Runnable myRunnable = new Runnable() {
        	      @Override
        	      public void run() {
        	      
        	    	  if (weakThis.hud == null) {
        	          	Log.v(TAG, "Invalid HUD");
        	          	return;              
        	          }
        	    	  
        	    	  // Only a non-forced hide checks showBy; hideHUD(Object) and the timeout both
        	    	  // force.
        	    	  if (!force) {
        	                 
        	          	if (weakThis.showBy != null && weakThis.showBy != owner) {                    
        	          		Log.v(TAG, "HUD shown by different object; showBy=" + showBy);
        	          		return;
        	          	}
        	          	
        	          }
        	    		                         
        	          // All fields are cleared when the three calls succeed. An
        	          // IllegalArgumentException, such as a view no longer attached to the window
        	          // manager, still drops the dead dialog and clears isVisible, so a later show
        	          // builds a new one; hideBy and showBy stay unchanged.
        	          try {
        	          	weakThis.hud.hide();
        	          	weakThis.hud.cancel();
        	          	weakThis.hud.dismiss();
        	          	
        	          	// Records the application context, not the delegate, which is only logged.
        	          	weakThis.hideBy = owner;
        	              weakThis.showBy = null;
        	              weakThis.hud = null;
        	              weakThis.isVisible = false;
        	          } catch(IllegalArgumentException e) {
        	        	  Log.e(TAG, "Exception = " + e);
        	        	  weakThis.hud = null;
        	        	  weakThis.isVisible = false;
        	          }
        	          
        	       }
        	  };
                             	  
        mainHandler.post(myRunnable);
        
    }
    
    // showHUD
    public void showHUD(Object delegate) {
    	    	
    	// No text, indeterminate, no timeout and no override, so it does nothing while a dialog
    	// already exists.
    	showHUD(delegate, null, null, true, 0, false, null);
        
    }
    
    // showHUD
    public void showHUD(Object delegate, String title) {
    	    	
    	showHUD(delegate, null, title, true, 0, false, null);
        
    }
    
    // showHUD
    public void showHUD(Object delegate, String title, String message) {
    	    	
    	showHUD(delegate, title, message, true, 0, false, null);
        
    }
    
    // showHUD
    public void showHUD(Object delegate, String title, String message, boolean isIndeterminate) {
    	    	
    	showHUD(delegate, title, message, true, 0, isIndeterminate, null);
        
    }
     
    // showHUD
    public void showHUD(Object delegate, String title, String message, boolean isIndeterminate, int timeout, CompletionCallback callback) {

    	// Never overrides, so a dialog already on screen keeps its text and gets no new timeout.
    	showHUD(delegate, title, message, isIndeterminate, timeout, false, callback);
        
    }
    
    // showHUD
    public void showHUD(Object delegate, String title, String message, boolean isIndeterminate, int timeout, boolean overrideExisting, CompletionCallback callback) {
        
    	Log.v(TAG, "showHUD; delegate=" + delegate);
    	
    	// HUD ownership is tracked against the application context
    	final Object owner = AppController.contextOfApplication;
    	
        if (AppManager.isBackground)
            return;

        if (AppController.currentContext == null)
            return;

        if (AppController.currentContext == AppController.contextOfApplication)
        	return;
        
        if (!(AppController.currentContext instanceof Activity))
        	return;
        
        final ActivityHUD weakThis = this;
	         
        Handler mainHandler = new Handler(Looper.getMainLooper());
        
        Runnable myRunnable = new Runnable() {
        	      @Override
        	      public void run() {
        	      
	        	    if (weakThis.isEnabled == false) {
	        	          
	        	    	Log.v(TAG, "Not enabled");
	        	    	return;
	        	    	
	        	    }
	     
	        	    // A new dialog is needed, or the caller asked to update the existing one.
	        	    // Otherwise the call is dropped with its text, timeout and callback, and that
	        	    // callback never runs.
	        	    if (weakThis.hud == null || overrideExisting) {
	                	
	        	    	// Do nothing
	        	    	
	        	    }
	        	    else {
	              
	              		// Already displayed
	        	    	Log.v(TAG, "Already displayed");
	              		return;
	                      
	              	}
	            
	            	weakThis.title = title;
	            	weakThis.message = message;
	            	weakThis.isIndeterminate = isIndeterminate;
                      
	            	// Zero or negative means no automatic hide; for example, -5 stores 0 and no
	            	// delay is scheduled.
	            	if (timeout > 0) {
	            		weakThis.timeout = timeout;
	            	}
	            	else {
	            		weakThis.timeout = 0;
	            	}
	            	
	            	try {
	            	
		            	// An overriding show reuses the existing dialog and its Activity, and only
		            	// the text, mode and progress change.
		            	if (weakThis.hud == null) {
		                      
			            	weakThis.context = AppController.currentContext;
              	        	weakThis.hud = new ProgressDialog(weakThis.context);
		            
		            		// The back key may cancel the dialog, but touches outside it do not.
		            		weakThis.hud.setCancelable(true);
		            		weakThis.hud.setCanceledOnTouchOutside(false);
		            		                  
		            		weakThis.showBy = owner;
		            	}
		            
		            	weakThis.hud.setIndeterminate(weakThis.isIndeterminate);
		            	                    
		            	// When allowDisplayText is false, the stored texts are not applied, so a
		            	// newly built dialog shows none and a reused one keeps its old text.
		            	if (weakThis.allowDisplayText) {
		            		weakThis.hud.setTitle(weakThis.title);
		            		weakThis.hud.setMessage(weakThis.message);
		            	}
		            
		            	weakThis.hud.setProgress(weakThis.progress);                  
		                          
		                if (!weakThis.hud.isShowing()) {
		                	weakThis.hud.show();
		                }
		            
		                weakThis.isVisible = true;
		            
	            	} catch (WindowManager.BadTokenException e) {
	            		Log.e(TAG, "Exception = " + e);
	            		// The dialog that could not be shown is dropped, so a later show builds a
	            		// new one. Returns before any timeout is scheduled, so the callback is never
	            		// called in this case.
	            		weakThis.hud = null;
	            		return;
	            	}
	            
	            	// Each show that gets here with a positive timeout schedules its own hide. An
	            	// overriding show adds a second one without cancelling the first, so the
	            	// earlier delay can close the updated dialog.
	            	if (weakThis.timeout > 0) {
	            		
	            		AppHelper.delay(weakThis.timeout, new CompletionCallback() {
			    			   
			            	@Override
			            	public void onCompletion(boolean success, Object obj) {
	        
			            		super.onCompletion(success, obj);
			            		
			            		// Goes through sharedInstance and forces, so it closes whatever
			            		// dialog is current when the delay ends, even one built by a later
			            		// show. Because hideHUD only posts its work, the callback can run
			            		// before the dialog is gone, and it still runs when hideHUD's
			            		// guards stop it, for example while the app is in the background.
			            		sharedInstance().hideHUD(owner, true);
			            		
			            		if (callback != null) {
			            			callback.onCompletion(true, null);
			            		}
		
			            	}
			            	
			    		});
	                    
	            	}
	            	
        	    }
        	    
    	   };
                     
    		mainHandler.post(myRunnable);
        
    }
    
}
