/*
 * Setup step that asks the user to put the controller into its Wi-Fi mode, then either skips ahead
 * or joins the controller's own open network before moving on. onCreate picks the layout from the
 * shared pending setup's model, and onActivityCreated sets the progress image and the Skip
 * visibility from that same pending setup. Next shows a HUD and waits DELAY_CHECK_ADHOC. It then
 * asks NetworkManager for controllers in adhoc mode and connects to one. A CheckTimer then polls
 * until the phone reports an adhoc connection or the timeout fires. The buttonsDisabled flag, set
 * by disableButtons and cleared by enableButtons, blocks every click handler while this chain
 * runs. The not-found and timeout dialogs offer a retry or cancel the setup.
 */
package com.welsavik.views;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorribex.helpers.AlertHelper;
import com.lorribex.helpers.AppHelper;
import com.lorribex.helpers.CheckTimer;
import com.lorribex.helpers.CompletionCallback;
import com.lorribex.reachability.ReachabilityManager;
import com.lorribex.service.ServiceAgentCallback;
import com.lorribex.ui.ActivityHUD;
import com.welsavik.AppSettings;
import com.welsavik.R;
import com.welsavik.managers.AppManager;
import com.welsavik.managers.DCMManager;
import com.welsavik.managers.NetworkManager;
import com.welsavik.models.Device;
import com.welsavik.models.PendingSetup;

import java.util.HashMap;
import java.util.Map;

import trikita.log.Log;

public class SetupWifiButtonFragment extends SetupFragment {
	private static final String TAG = "SetupWifiButton";
	private static final String STEP_KEY = "SetupWifiButton";
	private static final int ID_URL_HELP = R.string.URL_HELP_WIFI_AP;
	private static final String setupTitle = "Wi-Fi";

	/**
	 * Each instance of this step creates its own instance of each next fragment.
	 */
	private final SetupFragment nextFragmentWifi = new SetupWifiInfoFragment();
	/**
	 * Used only by goSkip, and only for models outside IDCMfamily; onCreate otherwise points
	 * nextFragment at nextFragmentWifi.
	 */
	private final SetupFragment nextFragmentSkip = new SetupDPSSensorTabFragment();
	/**
	 * Wait passed to AppHelper.delay between pressing Next and starting the adhoc network lookup.
	 */
	private static final int DELAY_CHECK_ADHOC = 5000;
	
	/**
	 * True while a connect attempt is running; onClick, btnNextPressed and btnSkipPressed all
	 * return early while it is set. Only the Back and Next menu items are greyed out, so the Skip
	 * button still looks enabled but its clicks are ignored.
	 */
	private boolean buttonsDisabled = false;
	

	// ============================================================================
	// overrides (lifecycle)
	// ============================================================================

	// lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// All base-class fields, including ID_LAYOUT chosen below, are assigned before
		// super.onCreate, which is called last.
		super.TAG = TAG;
		super.STEP_KEY = STEP_KEY;
		super.ID_URL_HELP = ID_URL_HELP;
		super.setupTitle = setupTitle;
		// Default next step; goSkip may replace it with nextFragmentSkip before calling goNext.
		this.nextFragment = nextFragmentWifi;

		// used to correctly choose the layout based on the DCM / eDCM model
		Device.DcmModel deviceModel = DCMManager.sharedInstance().pendingSetup.model();
		Log.d(TAG, "deviceModel="+deviceModel.toString());
		if (deviceModel.family() == Device.DcmModelFamily.IDCMfamily) {
			ID_LAYOUT = R.layout.fragment_setup_idcm_wifi_button;
		} else {
			ID_LAYOUT = R.layout.fragment_setup_edcm_wifi_button;
		}

		// Called only after ID_LAYOUT has been chosen for the model family.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.v(TAG, "########## onActivityCreated");
		
		super.onActivityCreated(savedInstanceState);

		View v = getView();

		// update the UI
		PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;
		
		// update button visibility
		Button btnSkip = (Button)v.findViewById(R.id.btnSkip);
		// Skip clicks are routed through this class's onClick to btnSkipPressed.
		if (btnSkip != null) btnSkip.setOnClickListener(this);
		
		int id = 0;
		
		// set up door/model-specific layout
		if (pendingSetup.model().family() == Device.DcmModelFamily.IDCMfamily) {
			// New setups of IDCMfamily models use this image and other families use
			// progress_edcm_wifi. Setups that are not new show progress_wifi_config whatever the
			// model.
			id = R.drawable.progress_idcm_wifi;
			
			RelativeLayout layDCM = (RelativeLayout)v.findViewById(R.id.layDCM);
			RelativeLayout layDCMNgx = (RelativeLayout)v.findViewById(R.id.layDCMNgx);
			// IDCM_NGX shows the layDCMNgx illustration and other IDCMfamily models show layDCM.
			// Neither view is null-checked, so the IDCM layout must contain both ids.
			if (pendingSetup.model() == Device.DcmModel.IDCM_NGX) {
				layDCMNgx.setVisibility(View.VISIBLE);
				layDCM.setVisibility(View.INVISIBLE);
			} else {
				layDCMNgx.setVisibility(View.INVISIBLE);
				layDCM.setVisibility(View.VISIBLE);
			}
		}
		else id = R.drawable.progress_edcm_wifi;
		
		ImageView ivProgress = (ImageView)v.findViewById(R.id.ivProgress);
		// Example: a new eDCM-family setup shows progress_edcm_wifi, while a non-new setup of any
		// model shows progress_wifi_config.
		if (ivProgress != null) ivProgress.setImageResource(pendingSetup.isNewSetup ? id : R.drawable.progress_wifi_config);
		
		// Skip and the green label are shown only for a new setup.
		if (btnSkip != null) btnSkip.setVisibility(pendingSetup.isNewSetup ? View.VISIBLE : View.GONE);
		
		TextView lblNoWifi = (TextView)v.findViewById(R.id.lblTextGreen);
		if (lblNoWifi != null) lblNoWifi.setVisibility(pendingSetup.isNewSetup ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onClick(View v) {
		// skip the click handling if the fragment buttons are disabled
		// (only next/back are disabled)
		if (buttonsDisabled) return;
		
		// Any other id, including the base-class buttons, goes to the base handler.
		if (v.getId() != R.id.btnSkip) {
			super.onClick(v);
		} else {
			btnSkipPressed(v);
		}
	}
	
	// handle Next button
	@Override
	protected void btnNextPressed(View v) {
		Log.d(TAG, "ACTION: btnNextPressed");
		
		// skip the click handling if the fragment buttons are disabled
		// (only next/back are disabled)
		if (buttonsDisabled) return;
		
		// allow skipping the AdHoc step in test mode
		boolean testSkipAdHoc = AppSettings.TEST_MODE && !AppSettings.SETUP_SHOULD_CONNECT_TO_DCM;
		// In test mode without a real controller connection, the step advances straight away with
		// no HUD, delay or adhoc lookup.
		if (testSkipAdHoc) {
			super.btnNextPressed(getView());			
		} else {
			// The buttons stay disabled until enableButtons runs, either from
			// stopCheckConnectedToAdhocNetwork or from the Try Again path of the not-found dialog.
			disableButtons();
			
			ActivityHUD.sharedInstance().showHUD(this, "Connecting to Controller", AppManager.getResourceString(R.string.ALERT_MESSAGE_WAIT_MINUTE), true);
			
			// After the delay the callback starts the lookup; its completed and result values are
			// not examined.
			AppHelper.delay(DELAY_CHECK_ADHOC, new CompletionCallback() { public void onCompletion(boolean completed, Object result) {
				super.onCompletion(completed, result);
				connectToAdhocNetwork();
			}});
		}
	}
	

	// ============================================================================
	// actions
	// ============================================================================
	
	// handle Skip button
	public void btnSkipPressed(View v) {
		Log.d(TAG, "ACTION: btnSkipPressed");
		
		// skip the click handling if the fragment buttons are disabled
		// (only next/back are disabled)
		if (buttonsDisabled) return;

		goSkip();
	}
	

	// ============================================================================
	// helpers (general)
	// ============================================================================
	
	private void goSkip() {
		Log.d(TAG, "goSkip");
		
		PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;
		
		// IDCMfamily models end the setup at once. Other models jump to the DPS sensor tab step
		// through goNext.
		if (pendingSetup.model().family() == Device.DcmModelFamily.IDCMfamily) {
			// skip to end of setup flow
			setupActivity.endSetup();
		} else {
			// skip to DPS dropdown page
			nextFragment = nextFragmentSkip;
			// goNext uses the nextFragment that was just reassigned.
			goNext();
		}
	}
	

	// ============================================================================
	// helpers (connect to adhoc network)
	// ============================================================================

	private void connectToAdhocNetwork() {
		Log.d(TAG, "connectToAdhocNetwork");
		
		disableButtons();
		
		// disable reachability monitoring
		ReachabilityManager.sharedInstance().stopMonitoring();
		ReachabilityManager.sharedInstance().shouldShowReachabilityAlerts = false;

		// get list of adhoc networks
		final HashMap<String,String> ready_to_provision = new HashMap<>();
		NetworkManager.sharedInstance().getDCMsInAdhocMode(new ServiceAgentCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				String networkName = null;
				
				// The result is cast to a String map; only its keys are used below.
				ready_to_provision.putAll((HashMap<String,String>)result);
				
				// An empty result leads to the same retry-or-cancel dialog as a failed lookup.
				if (ready_to_provision.isEmpty()) {
					showUnableToFindAdhocNetworkDialog();
					return;
				}
				
				// connect to adhoc network (the last one found)
				boolean done = false;
				// The map is not empty here, so the inner loop runs at least once, sets done, and
				// the while loop exits after one pass. networkName ends as the last key in HashMap
				// iteration order, which is not insertion order: with two networks found, the one
				// iterated second is joined.
				while (!done) {
					for(Map.Entry<String, String> entry : ready_to_provision.entrySet()) {
						networkName = entry.getKey();
						
						done = true;
					}
				}
				
				// Reached only when the last key iterated is itself null.
				if (networkName == null) {
					showUnableToFindAdhocNetworkDialog();
					return;
				}
				
		        // Polling starts right after the connection is requested; the timer, not this
		        // call, decides whether the connection succeeded.
		        NetworkManager.sharedInstance().connectToOpenWiFi(networkName, true);
				startCheckConnectedToAdhocNetwork();				
			}
			@Override
			public void onFailure(Exception e) {
				// Any lookup error shows the same not-found dialog.
				Log.d(TAG, "getting dcms in adhoc mode");
				showUnableToFindAdhocNetworkDialog();
			}
		});
	}
	
	private void showUnableToFindAdhocNetworkDialog() {
		// Try Again re-enables the buttons first, because btnNextPressed returns early while
		// buttonsDisabled is set. It then repeats the whole delay, lookup and connect sequence.
		// Cancel Setup calls cancelSetup(true).
		AlertHelper.showAlertDialog("Timeout", "Unable to find a door controller Wi-Fi to connect to.", "Try Again", "Cancel Setup", new CompletionCallback() { public void onCompletion(boolean confirmed, Object result) {
			super.onCompletion(confirmed, result);
			if (confirmed) {
				enableButtons();					
				btnNextPressed(getView());
			} else {
				setupActivity.cancelSetup(true);
			}
		}});
	}
	
	
	// ============================================================================
	// helpers (check connected to adhoc network)
	// ============================================================================

	private CheckTimer timerCheckConnectedToAdhocNetwork = new CheckTimer();
	
	/**
	 * Stops polling and re-enables the buttons. The HUD is hidden only when wasForeground is true,
	 * which both callers here pass.
	 */
	private void stopCheckConnectedToAdhocNetwork(boolean wasForeground) {
		Log.d(TAG, "stopCheckConnectedToAdhocNetwork");
		
		timerCheckConnectedToAdhocNetwork.stopTimer();
		enableButtons();

		if (wasForeground) {
			ActivityHUD.sharedInstance().hideHUD(this);
		}
	}

	/**
	 * Also the retry path after a timeout. It shows the HUD and disables the buttons again because
	 * stopCheckConnectedToAdhocNetwork had cleared them.
	 */
	private void startCheckConnectedToAdhocNetwork() {
		Log.d(TAG, "startCheckConnectedToAdhocNetwork");
		
		// show HUD
		ActivityHUD.sharedInstance().showHUD(this,"Connecting to Controller", AppManager.getResourceString(R.string.ALERT_MESSAGE_WAIT_MINUTE), true);
		
		// disable buttons
		disableButtons();
		
		// Each repeat tick runs repeatCheckConnectedToAdhocNetwork; if the timeout callback fires
		// instead, the timeout dialog is shown.
		timerCheckConnectedToAdhocNetwork.startTimer(AppSettings.CONNECT_DELAY, repeatCheckConnectedToAdhocNetworkCallback, AppSettings.CONNECT_TIMEOUT, timeoutCheckConnectedToAdhocNetworkCallback);
	}
	/**
	 * Kept in a field so the same callback instance is passed on every start, retries included.
	 */
	private CompletionCallback repeatCheckConnectedToAdhocNetworkCallback = new CompletionCallback() { public void onCompletion(boolean complete, Object result) {
		super.onCompletion(complete, result);
		repeatCheckConnectedToAdhocNetwork();
	}};
	/**
	 * Does nothing until the connection check passes, leaving the timer to call it again.
	 */
	private void repeatCheckConnectedToAdhocNetwork() {
		Log.d(TAG, "repeatCheckConnectedToAdhocNetwork; current="+NetworkManager.sharedInstance().currentNetwork());
		
		Device.adhocNetworkNameForSerial(DCMManager.sharedInstance().pendingSetup.serialNumber);

		// Success is judged by NetworkManager.isConnectedToAdhocNetwork alone.
		if (!NetworkManager.sharedInstance().isConnectedToAdhocNetwork()) {
			// keep waiting
			return;
		}
	
		repeatCheckConnectedToAdhocNetworkFinished();
	}
	private void repeatCheckConnectedToAdhocNetworkFinished() {
		Log.d(TAG, "repeatCheckConnectedToAdhocNetworkFinished; current="+NetworkManager.sharedInstance().currentNetwork());
		
		// The timer is stopped and the HUD hidden before advancing with the base class's Next
		// handling, which bypasses this class's adhoc override.
		stopCheckConnectedToAdhocNetwork(true);
		
		// move on
		super.btnNextPressed(getView());
	}
	/**
	 * Invoked by CheckTimer when CONNECT_TIMEOUT elapses without a successful check.
	 */
	private CompletionCallback timeoutCheckConnectedToAdhocNetworkCallback = new CompletionCallback() { public void onCompletion(boolean complete, Object result) {
		super.onCompletion(complete, result);
		timeoutCheckConnectedToAdhocNetwork();
	}};
	private void timeoutCheckConnectedToAdhocNetwork() {
		Log.d(TAG, "timeoutCheckConnectedToAdhocNetwork");

		// The buttons are re-enabled before the dialog appears.
		stopCheckConnectedToAdhocNetwork(true);

		// Try Again restarts only the polling, not the lookup or the connect request; Cancel Setup
		// cancels the whole setup.
		AlertHelper.showAlertDialog("Timeout", "Timed out while waiting to connect to the door controller Wi-Fi.", "Try Again", "Cancel Setup", new CompletionCallback() { public void onCompletion(boolean result, Object data) {
			super.onCompletion(result, data);
			if (result) {
				startCheckConnectedToAdhocNetwork();
			} else {
				setupActivity.cancelSetup(true);
			}
		}});
	}
	
	private void disableButtons() {
		Log.d(TAG, "disableButtons");
		
		buttonsDisabled = true;
		
		// The flag changes at once on the caller's thread, so clicks are blocked before the posted
		// menu change greys the items out on the main looper.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		Runnable runnable = new Runnable() { public void run() {
	    	// disable back and next
	    	MenuItem miBack = menu.findItem(R.id.action_setup_back);
	    	MenuItem miNext = menu.findItem(R.id.action_setup_next);
    		if (miBack != null) miBack.setEnabled(false);
    		if (miNext != null) miNext.setEnabled(false);
		}};
		mainHandler.post(runnable);
	}
	
	private void enableButtons() {
		Log.d(TAG, "enableButtons");
		
		buttonsDisabled = false;
		
		// Mirrors disableButtons: the flag clears at once and the menu items are re-enabled on the
		// main looper.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		Runnable runnable = new Runnable() { public void run() {
	    	// enable back and next
	    	MenuItem miBack = menu.findItem(R.id.action_setup_back);
	    	MenuItem miNext = menu.findItem(R.id.action_setup_next);
    		if (miBack != null) miBack.setEnabled(true);
    		if (miNext != null) miNext.setEnabled(true);
		}};
		mainHandler.post(runnable);
	}
}
