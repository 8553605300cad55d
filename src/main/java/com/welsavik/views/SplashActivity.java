package com.welsavik.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.lorribex.helpers.AppHelper;
import com.lorribex.ui.ActivityHUD;
import com.welsavik.AppSettings;
import com.welsavik.R;
import com.welsavik.managers.AppManager;

import trikita.log.Log;

/**
 * The splashscreen activity for the app.
 *
 */
public class SplashActivity extends Activity
{
	
	// ============================================================================
	// variables
	// ============================================================================

	private static final String TAG = "SplashActivity";

	// Runs the splash delay and the loading ticks; what it holds is dropped when the splash stops.
	private final Handler handler = new Handler();


	// ============================================================================
	// overrides
	// ============================================================================

	// lifecycle
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.v(TAG, "########## onCreate");

		// Clear the backstack
		Intent intent = getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// If the app is waiting for the AppReady notification, then we need to register for it now.
		if(AppSettings.shouldWaitForAppReady) {
			// Registered only when shouldWaitForAppReady is set. Otherwise splashDelayComplete
			// calls splashComplete directly.
			LocalBroadcastManager.getInstance(this).registerReceiver(appReadyReceiver, new IntentFilter("NOTIF_APP_READY"));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.splash, menu);

		return super.onCreateOptionsMenu(menu);
	}

    @Override
    protected void onStart() {
        Log.v(TAG, "########## onStart");

        super.onStart();

        // show the splash screen
        showSplash();
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "########## onStop");

        super.onStop();

        // onStart shows the splash again, delay and loading included
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "########## onDestroy");

        // re-enable the progress dialog
        ActivityHUD.sharedInstance().enableHUD(this);
	    
    	// Called unconditionally. LocalBroadcastManager ignores a receiver that was never
    	// registered.
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(appReadyReceiver);

        super.onDestroy();
    }
    
	@Override
	public void onBackPressed()
	{
		Log.i(TAG, "########## onBackPressed");

		AppHelper.closeActivity(this);
	}


	// ============================================================================
	// helpers (privates - general)
	// ============================================================================

	private void showSplash() {
		Log.d(TAG, "showSplash");

		// disable the progress dialog
		ActivityHUD.sharedInstance().disableHUD(this);
	    
	    // start "loading" text
	    startLoading();
	        
		if (AppSettings.shouldDelayForSplash) {
			long milliseconds = AppSettings.SPLASH_DELAY;

			handler.postDelayed(new Runnable() {
				@Override
				public void run()
				{
					splashDelayComplete();
				}
			}, milliseconds);			
		} else {
			this.splashDelayComplete();
		}			
	}

	// helpers (loading label)
	private boolean isLoading = false;
	/**
	 * One dot every 500 ms: dots go from 1 to 5, then back to none. That is 6 ticks, about 3 s per
	 * cycle.
	 */
	private static final long LOADING_DELAY = 500;
	private void startLoading() {
		Log.d(TAG, "startLoading");
		
		isLoading = true;
		TextView lblStatus = (TextView)findViewById(R.id.lblStatus);
		if (lblStatus != null) lblStatus.setText("Loading\n");
		
		updateStatusLabel();
		
	}
	private void stopLoading() {
		Log.d(TAG, "stopLoading");

		isLoading = false;
		TextView lblStatus = (TextView)findViewById(R.id.lblStatus);
		if (lblStatus != null) lblStatus.setText("");

		updateStatusLabel();
	}
	private void updateStatusLabel() {
		TextView lblStatus = (TextView)findViewById(R.id.lblStatus);
		if (lblStatus != null) lblStatus.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		// Not rescheduled once isLoading is false, so the tick after stopLoading hides the label
		// and ends the loop.
		if (!isLoading) return;
		
		// add a "." until "Loading" req's 5 .'s, then restart it
		if (lblStatus != null) {
			if (lblStatus.getText().toString().equals("Loading\n.....")) lblStatus.setText("Loading\n");
			else lblStatus.setText(lblStatus.getText().toString()+".");
		}
		
		// continue updating
		handler.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				updateStatusLabel();
			}
		}, LOADING_DELAY);
	}
	

	// helpers (start app)
	
	private void splashDelayComplete() {
		Log.i(TAG, "Splash delay complete");
		
		// start the app and check URL for key if we just launched
		if (!AppManager.isStarted) {
			Log.i(TAG, "Starting application manager");
			
			AppManager.sharedInstance().start();
			checkLaunchedByURL();
		} else {
			Log.i(TAG, "App brought back into foreground from icon, no need to restart services.");
		}
		
		// if app is initialized externally, wait for notification
		if (!AppSettings.shouldWaitForAppReady) {
			// spoof app ready notification
			splashComplete();
		} else {
			Log.i(TAG, "Waiting for application to be ready");
		
			// continue when we receive the app ready notification (below)
		}		
	}
	
	private void splashComplete() {
		Log.i(TAG, "Splash complete");

		// stop "loading" text
		stopLoading();
		
		// start TabbedActivity
		// give the text a moment to settle for fluidity
		new Handler().postDelayed(new Runnable() { @Override public void run() {
			// Runs 200 ms after closeActivity has already been called on this activity.
			AppHelper.openActivityClearingTop(SplashActivity.this, TabbedActivity.class);
		}}, 200);
		
		AppHelper.closeActivity(this);
	}
	private final BroadcastReceiver appReadyReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "#################### "+intent.getAction());
			splashComplete();
		}	
	};
	
	private boolean checkLaunchedByURL() {
		Log.d(TAG, "checkLaunchedByURL");
		
		// default to not a reset password key
		AppManager.resetPasswordKey = null;

		Intent intent = getIntent();
		Log.d(TAG, "intent="+intent);
		Log.d(TAG, "action="+intent.getAction());
		Log.d(TAG, "scheme="+intent.getScheme());
				
		Uri intentData = intent.getData();
		// False only when there is no data URI. A URI without a key still returns true.
		if (intentData == null) return false;
		
		// check for the existence of "key=XXX" in the query string
		if (AppSettings.BRAND_KEY.equalsIgnoreCase("GENIE")) {
			String key = intentData.getQueryParameter("key");				
			Log.i(TAG, "Launched via URL - key " + (key != null ? "present" : "absent"));
			AppManager.resetPasswordKey = key; 
		}
		
		return true;
	}
}
