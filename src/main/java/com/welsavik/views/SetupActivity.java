/*
 * Runs the device setup wizard by swapping SetupFragment steps in one container and tracking
 * progress in DCMManager's shared pendingSetup. onCreate marks the setup in progress, settles the
 * starting stepKey and shows the fragment loaded by name for that key. Each showFragment call
 * pushes onto the back stack and may start a configuration refresh. Fragments call back here for
 * titles, step counts and indexes, and to ask whether Back or Next should end the flow. The flow
 * ends through cancelSetup, which restores Wi-Fi and reachability, clears the pending setup and
 * closes, or through endSetup, which saves the completed setup and waits on a configuration
 * refresh before closing.
 */
package com.welsavik.views;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lorribex.helpers.AppHelper;
import com.lorribex.helpers.CheckTimer;
import com.lorribex.helpers.CompletionCallback;
import com.lorribex.reachability.ReachabilityManager;
import com.lorribex.settings.SettingsManager;
import com.lorribex.ui.ActivityHUD;
import com.welsavik.AppController;
import com.welsavik.AppSettings;
import com.welsavik.R;
import com.welsavik.managers.AppManager;
import com.welsavik.managers.DCMManager;
import com.welsavik.managers.NetworkManager;
import com.welsavik.models.Device;
import com.welsavik.models.PendingSetup;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;

import trikita.log.Log;

public class SetupActivity extends Activity {
	private static final String TAG="SetupActivity";
	// model data
	private SetupFragment currentFragment=null;
	/**
	 * Title lists indexed by stepIndexForStepKey. EDCM is a new non-IDCM setup, IDCM a new IDCM setup.
	 * WiFi and Door are for setups started at SetupWifiButton or SetupDPSSensorTab.
	 */
	private final ArrayList<String>setupStepTitlesEDCM=new ArrayList<String>(
		Arrays.asList("Serial","Plug In","Wi-Fi","Door","Install","Done")
	);
	/**
	 * Four titles, so an IDCM setup counts 4 steps against the 6 of EDCM, with Install second
	 * instead of fifth.
	 */
	private final ArrayList<String>setupStepTitlesIDCM=new ArrayList<String>(
		Arrays.asList("Serial","Install","Wi-Fi","Done")
	);
	private final ArrayList<String>setupStepTitlesWiFi=new ArrayList<String>(
		Arrays.asList("Config","Connect","Info","Done")
	);
	private final ArrayList<String>setupStepTitlesDoor=new ArrayList<String>(
		Arrays.asList("Pull Tab","Button","Pair","Confirm","Done")
	);

	// refresh timer
	private CheckTimer timerCheckRefreshCompleted=new CheckTimer();
	/**
	 * The timer callbacks are held as fields, so the same instances go to every startTimer call.
	 * The repeat one runs a refresh check and the timeout one below ends the wait.
	 */
	private CompletionCallback repeatCheckRefreshCompletedCallback=new CompletionCallback() {
		@Override
		public void onCompletion(boolean success,Object results) {
			super.onCompletion(success,results);
			repeatCheckRefreshCompleted();
		}
	};
	private CompletionCallback timeoutCheckRefreshCompletedCallback=new CompletionCallback() {
		@Override
		public void onCompletion(boolean success,Object results) {
			super.onCompletion(success,results);
			timeoutCheckRefreshCompleted();
		}
	};

	/************************************************************************
	 * Setup / Cleanup
	 ************************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "########## onCreate");
		super.onCreate(savedInstanceState);
		AppController.currentContext=this;
		
        // Turn on wifi if needed
        NetworkManager.sharedInstance().turnOnWifiIfNeeded();
		
		setContentView(R.layout.activity_setup);
		getActionBar().setDisplayShowHomeEnabled(false);
		
		// pendingSetup is shared state held by DCMManager. Flagging it in progress here, and
		// clearing the flag in endSetup or clearing the whole setup in cancelSetupInner, brackets
		// the wizard.
		PendingSetup pendingSetup=DCMManager.sharedInstance().pendingSetup;
		pendingSetup.isSetupInProgress=true;
		
		// The first step is resolved in this order: the saved stepKey, then stepStartKey, then
		// "SetupSerial". With both keys empty, the wizard opens at SetupSerialFragment.
		if( pendingSetup.stepKey.isEmpty() ) {
			pendingSetup.stepKey=pendingSetup.stepStartKey;
		}
		if( pendingSetup.stepKey.isEmpty() ) {
			pendingSetup.stepKey="SetupSerial";
		}
		// Any Wi-Fi step, such as "SetupWifiAdhoc", resets both keys to "SetupWifiButton". An
		// interrupted Wi-Fi flow restarts at its first step, and backButtonShouldClose treats that
		// step as the start.
		if( pendingSetup.stepKey.startsWith("SetupWifi") ) {
			pendingSetup.stepStartKey="SetupWifiButton";
			pendingSetup.stepKey="SetupWifiButton";
		}
		
		SetupFragment fragment=fragmentForStep(pendingSetup.stepKey);
		// If no fragment class matches the key, nothing is shown and currentFragment stays null.
		if( fragment!=null ) showFragment(fragment);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.setup,menu);
		getActionBar().setTitle("Setup");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG,"########## onDestroy");
		// Stops the refresh-check timer that endSetup may have started, before the activity is
		// torn down.
		timerCheckRefreshCompleted.stopTimer();
		
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/*** support functions ***/
	@Override
	public void onBackPressed() {
		Log.d(TAG,"ACTION: onBackPressed");
		// Back goes to the current step fragment with a null button view, rather than straight to
		// the fragment back stack.
		currentFragment.btnBackPressed(null);			
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	/************************************************************************
	 * Data Handlers
	 ************************************************************************/
	public String titleForStepIndex(int stepIndex,ArrayList<String> setupStepTitles) {
		// An index past the end gives an empty title; for the 6-entry EDCM list, index 6 returns
		// "".
		if( stepIndex>=setupStepTitles.size() ) return "";
		String title=setupStepTitles.get(stepIndex);
		return title;
	}
	
	/**
	 * New setups count the IDCM (4) or EDCM (6) titles, chosen by the model family of the pending
	 * setup. Other setups count the Wi-Fi (4) or Door (5) titles, chosen by stepStartKey, and any
	 * other start key gives 0.
	 */
	public int stepCountForSetup() {
		PendingSetup pendingSetup=DCMManager.sharedInstance().pendingSetup;
    	Device.DcmModel dcmModel=pendingSetup.model();
		
		int stepCount=0;
		if( pendingSetup.isNewSetup ) {
			if( dcmModel.family()==Device.DcmModelFamily.IDCMfamily ) {
				stepCount=setupStepTitlesIDCM.size();
			} else {
				stepCount=setupStepTitlesEDCM.size();
			}
		} else {
			if( pendingSetup.stepStartKey.equals("SetupWifiButton") ) {
				stepCount=setupStepTitlesWiFi.size();
			} else if( pendingSetup.stepStartKey.equals("SetupDPSSensorTab") ) {
				stepCount=setupStepTitlesDoor.size();
			}
		}
		
		return stepCount;
	}
	
	public int stepIndexForStepKey(String stepKey) {
		PendingSetup pendingSetup=DCMManager.sharedInstance().pendingSetup;
    	Device.DcmModel dcmModel=pendingSetup.model();
		
		// An empty key maps to -1, as does a step with no title of its own, such as
		// "SetupDCMInfo".
		if( stepKey.isEmpty() ) return -1;
		
		int stepIndex=-1;
		// New setups map keys straight into the EDCM or IDCM list. All Wi-Fi steps share index 2,
		// and the door steps share index 3 ("Door" in the EDCM list).
		if( pendingSetup.isNewSetup ) {
			switch( stepKey ) {
			case "SetupSerial": stepIndex=0; break;
			case "SetupInstall":
				// Install sits at index 1 in setupStepTitlesIDCM (IDCM) and at index 4 in
				// setupStepTitlesEDCM.
				stepIndex=(dcmModel.family()==Device.DcmModelFamily.IDCMfamily?1:4);
				break;
			case "SetupDCMPlugin": stepIndex=1; break;
			case "SetupDCMInfo": stepIndex=-1; break;
			case "SetupTimezonePicker": stepIndex=-1; break;
			case "SetupWifiButton": stepIndex=2; break;
			case "SetupWifiAdhoc": stepIndex=2; break;
			case "SetupWifiInfo": stepIndex=2; break;
			case "SetupWifiNetworksPicker": stepIndex=2; break;
			case "SetupWifiConfirm": stepIndex=-1; break;
			case "SetupDPSPersonalize": stepIndex=-1; break;
			case "SetupDPSDoorIcon": stepIndex=-1; break;
			case "SetupDPSSensorTab": stepIndex=3; break;
			case "SetupDPSDoorNumber": stepIndex=3; break;
			case "SetupDPSConfirmSensor": stepIndex=3; break;
			case "SetupDPSConfirmDCM": stepIndex=3; break;
			case "SetupCalibrate": stepIndex=-1; break;
			default: stepIndex=-1;
			}
		} else {
			// Non-new setups map in two passes: first to a position in the combined Wi-Fi and door
			// sequence (0 to 10), then the second switch folds that position into the Wi-Fi or
			// Door list.
			switch( stepKey ) {
			case "SetupWifiButton": stepIndex=0; break;
			case "SetupWifiAdhoc": stepIndex=1; break;
			case "SetupWifiInfo": stepIndex=2; break;
			case "SetupWifiNetworksPicker": stepIndex=3; break;
			case "SetupWifiConfirm": stepIndex=4; break;
			case "SetupDPSPersonalize": stepIndex=5; break;
			case "SetupDPSDoorIcon": stepIndex=6; break;
			case "SetupDPSSensorTab": stepIndex=7; break;
			case "SetupDPSDoorNumber": stepIndex=8; break;
			case "SetupDPSConfirmSensor": stepIndex=9; break;
			case "SetupDPSConfirmDCM": stepIndex=10; break;
			default: stepIndex=-1;
			}
			
			// Example: "SetupWifiNetworksPicker" gives 3, which folds to 2 ("Info"), and
			// "SetupDPSConfirmDCM" gives 10, which folds to 3 ("Confirm"). Positions 4 to 6 have
			// no title and become -1.
			switch( stepIndex ) {
			case 0: stepIndex=0; break;
			case 1: stepIndex=1;break;
			case 2: stepIndex=2; break;
			case 3: stepIndex=2; break;
			case 4: stepIndex=-1; break;
			case 5: stepIndex=-1; break;
			case 6: stepIndex=-1; break;
			case 7: stepIndex=0; break;
			case 8: stepIndex=1; break;
			case 9: stepIndex=2; break;
			case 10: stepIndex=3; break;
			default: stepIndex=-1;
			}
		}
		
		return stepIndex;
	}
	
    public SetupFragment fragmentForStep(String stepKey) {
    	PendingSetup pendingSetup=DCMManager.sharedInstance().pendingSetup;
		SetupFragment fragment=null;
		Device.modelForSerial(pendingSetup.serialNumber).family();
		
		// An empty key yields no fragment.
		if( stepKey.isEmpty() ) return null;
		
		try {
	    	// The class is found by name. "SetupDCMPlugin" loads
	    	// com.welsavik.views.SetupDCMPluginFragment, which needs a public no-arg
	    	// constructor. Any failure is logged and yields null.
	    	String className="com.welsavik.views."+stepKey+"Fragment";
	    	Class clsFragment=Class.forName(className);
	    	Constructor constructor=clsFragment.getConstructor();
	    	fragment=(SetupFragment)constructor.newInstance();
		} catch ( Exception exc )
		{
		    Log.e(TAG,"Unable to create setup class using stepKey="+pendingSetup.stepKey+"; error="+exc);
		}
		
		return fragment;
    }
    
    public void showFragment(SetupFragment fragment) {
    	Log.d(TAG,"showFragment - fragment="+fragment);
    	if( fragment==null ) return;
    	
    	currentFragment=fragment;
    	
    	FragmentManager fragmentManager=getFragmentManager();
		if( fragmentManager==null ) return;

		FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
		if( fragmentTransaction==null ) return;

		// Runs on every step shown, but refreshUserData is only called when DCMManager has neither
		// refreshed nor is refreshing, and isConnectedToAdhocNetwork is false.
		loadConfigurationIfNeeded();
		
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.replace(R.id.frame_container_setup,fragment);
		// Each step joins the back stack, so popBackStack returns to the previous step's fragment.
		fragmentTransaction.addToBackStack(null);
		// commitAllowingStateLoss lets the step change commit even after the activity state has
		// been saved, though that change is then missing from the saved state.
		fragmentTransaction.commitAllowingStateLoss();
    }
    
	public void loadConfigurationIfNeeded() {
		if( !DCMManager.isRefreshed && !DCMManager.isRefreshing && !NetworkManager.sharedInstance().isConnectedToAdhocNetwork() ) {
			DCMManager.sharedInstance().refreshUserData( false,
				new CompletionCallback() {
					@Override
					public void onCompletion(boolean success,Object results) {
						super.onCompletion(success,results);
						// A failed refresh is only logged; the step being shown neither waits for
						// the refresh nor depends on its result.
						if( !success ) {
							Log.e(TAG,"ERROR: failed to refresh configuration");
						}
					}
				}
			);
		}
	}
	
	/**
	 * While still on the adhoc network, and getWasWifiOff is false, it asks to rejoin the saved
	 * Wi-Fi and defers cancelSetupInner to the HUD's completion callback. Otherwise
	 * cancelSetupInner runs at once.
	 */
	public void cancelSetup( boolean shouldRefreshConfiguration ) {
		Log.d(TAG,"cancelSetup");

		// if we got this far, we want to make sure we disconnect from adhoc.
		if( NetworkManager.sharedInstance().isConnectedToAdhocNetwork()
		 && !NetworkManager.sharedInstance().getWasWifiOff()
		) {
			Log.i(TAG,"Application reconnecting to Internet");
			NetworkManager.sharedInstance().reconnectToSavedWiFi();
			ActivityHUD.sharedInstance().showHUD(this,
					"Reconnecting to Internet",
					"App is still connected to the door controller wifi. Reconnecting to internet.\n\n"
							+ AppManager.getResourceString(R.string.ALERT_MESSAGE_WAIT_SECOND), 
					true, 
					5000, 
					new CompletionCallback() {
						@Override
						public void onCompletion(boolean success,Object results) {
							super.onCompletion(success,results);
							cancelSetupInner( shouldRefreshConfiguration );
						}
					}
			);
			
		} else {
			cancelSetupInner( shouldRefreshConfiguration );
		}
	}
	
	public void cancelSetupInner(boolean refreshConfiguration) {
		// Turn wifi back off if needed
		NetworkManager.sharedInstance().turnOffWifiIfNeeded();
		// Reachability was switched off to join the controller's Wi-Fi; switch it back on.
		ReachabilityManager.sharedInstance().startMonitoring();
		ReachabilityManager.sharedInstance().shouldShowReachabilityAlerts = true;

		Log.d(TAG,"stepKey:"+DCMManager.sharedInstance().pendingSetup.stepKey);
		
		// The pending setup is cleared before any refresh starts and before the activity closes,
		// whichever branch follows.
		DCMManager.sharedInstance().clearPendingSetup();
		
		// The activity closes in every branch: after the refresh completes, whether it succeeded
		// or not; at once if a refresh is already running; or at once when no refresh was asked
		// for.
		if( refreshConfiguration ) {
			if( !DCMManager.isRefreshing ) {
				DCMManager.sharedInstance().refreshUserData( false,
					new CompletionCallback() {
						@Override
						public void onCompletion(boolean success,Object results) {
							super.onCompletion(success,results);
							if( !success ) {
								Log.e(TAG,"ERROR: failed to refresh configuration");
							}
							
							AppHelper.closeActivity(SetupActivity.this);
						}
					}
				);
			} else {
				AppHelper.closeActivity(this);				
			}
		} else {
			AppHelper.closeActivity(this);
		}
	}
	
	public void endSetup() {
		Log.d(TAG,"endSetup");

		NetworkManager.sharedInstance().turnOffWifiIfNeeded();
		
		PendingSetup pendingSetup=DCMManager.sharedInstance().pendingSetup;
		
		Log.d(TAG,"stepKey:"+pendingSetup.stepKey);
		// Unlike cancelSetupInner, this keeps the pending setup and only updates its flags before
		// saving, because repeatCheckRefreshCompleted still reads its deviceRID.
		pendingSetup.isSetupComplete=true;
		pendingSetup.isSetupInProgress=false;
		SettingsManager.sharedInstance().saveSettings();
		startCheckRefreshCompleted();
	}
	
	public boolean backButtonShouldClose() {
		PendingSetup pendingSetup=DCMManager.sharedInstance().pendingSetup;
		Log.d(TAG,"stepKey:"+pendingSetup.stepKey+", stepStartKey:"+pendingSetup.stepStartKey);
		
		// Back should close the flow only on the first step. The comparison ignores case, so
		// "setupserial" matches "SetupSerial".
		if( pendingSetup.stepStartKey.equalsIgnoreCase(pendingSetup.stepKey) ) return true;
		return false;
	}
	
	public boolean nextButtonShouldFinish() {
		PendingSetup pendingSetup=DCMManager.sharedInstance().pendingSetup;
		Log.d(TAG,"stepKey:"+pendingSetup.stepKey+", stepEndKey:"+pendingSetup.stepEndKey);
		
		// True only on the last step, compared without regard to case; an empty stepEndKey matches
		// only an empty stepKey.
		if( pendingSetup.stepEndKey.equalsIgnoreCase(pendingSetup.stepKey) ) return true;
		return false;
	}
	
	/**
	 * Refresh Checker
	 */
	private void stopCheckRefreshCompleted() {
		Log.d(TAG,"stopCheckRefreshCompleted");
		timerCheckRefreshCompleted.stopTimer();
		ActivityHUD.sharedInstance().hideHUD(this,true);		
	}
	
	private void startCheckRefreshCompleted() {
		Log.d(TAG,"startCheckingForRefreshCompleted");
		// The HUD stays up until stopCheckRefreshCompleted hides it.
		ActivityHUD.sharedInstance().showHUD(this,
			"Refreshing Configuration",
			AppManager.getResourceString(R.string.ALERT_MESSAGE_WAIT_SECOND),
			true
		);
		// Both callbacks end in closing the activity: the repeat path after one refresh finishes,
		// and the timeout path at once.
		timerCheckRefreshCompleted.startTimer(
			AppSettings.CONNECT_DELAY,repeatCheckRefreshCompletedCallback,
			AppSettings.CONNECT_TIMEOUT,timeoutCheckRefreshCompletedCallback		
		);
	}
	
	private void repeatCheckRefreshCompleted() {
		NetworkManager networkManager=NetworkManager.sharedInstance();
		Log.d(TAG,"repeatCheckRefreshCompleted; current="+networkManager.currentNetwork());

		PendingSetup pendingSetup=DCMManager.sharedInstance().pendingSetup;
		Device device=DCMManager.sharedInstance().configuration.deviceByRID(pendingSetup.deviceRID);
		// If the device from this setup is not in the configuration, checking stops and the HUD
		// hides, but the activity is left open.
		if( device==null ) {
			stopCheckRefreshCompleted();
			Log.e(TAG,"Unable to find device with RID="+pendingSetup.deviceRID);
			return;
		}
		
		// refresh data
		DCMManager.sharedInstance().refreshUserData(true,
			new CompletionCallback() {
				@Override
				public void onCompletion(boolean success,Object results) {
					super.onCompletion(success,results);
					repeatCheckRefreshCompletedFinished();
				}
			}
		);
	}
	
	private void repeatCheckRefreshCompletedFinished() {
		Log.d(TAG,"repeatCheckRefreshCompletedFinished; current="+NetworkManager.sharedInstance().currentNetwork());
		// The timer is stopped and the HUD hidden before closing, so no further refresh check is
		// started from here.
		stopCheckRefreshCompleted();
		AppHelper.closeActivity(this,500L);
	}
	
	/**
	 * On timeout the activity closes without running another refresh.
	 */
	private void timeoutCheckRefreshCompleted() {
		Log.d(TAG,"timeoutCheckRefreshCompleted");
		stopCheckRefreshCompleted();
		repeatCheckRefreshCompletedFinished();
	}

	/************************************************************************
	 * Support Functions
	 ************************************************************************/
	public void popBackStack() {
		Log.d(TAG,"popBackStack");
		// Pops the step added by showFragment's addToBackStack, returning to the previous step's
		// fragment; currentFragment is not updated here.
		getFragmentManager().popBackStack();
	}
}
