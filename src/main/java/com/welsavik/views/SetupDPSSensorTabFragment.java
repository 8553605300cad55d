package com.welsavik.views;

import android.os.Bundle;
import android.view.View;

import com.lorribex.helpers.AppHelper;
import com.welsavik.R;
import com.welsavik.managers.DCMManager;
import com.welsavik.models.PendingSetup;

import trikita.log.Log;

public class SetupDPSSensorTabFragment extends SetupFragment
{
	private static final int ID_LAYOUT = R.layout.fragment_setup_edcm_dps_sensor_tab;
	private static final int ID_URL_HELP = R.string.URL_HELP_DPS_TAB;
	private static final String TAG = "SetupDPSSensorTab";
	private static final String STEP_KEY = TAG;
	private static final String setupTitle = "Door";
	/**
	 * Both candidate next steps belong to this instance; nextFragment is re-chosen on each next
	 * press.
	 */
	private final SetupFragment nextFragmentNoPair = new SetupDPSConfirmControllerFragment();
	private final SetupFragment nextFragmentPair = new SetupDPSDoorNumberFragment();


	// LIFECYCLE METHODS
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.TAG = TAG;
		super.STEP_KEY = STEP_KEY;
		super.ID_URL_HELP = ID_URL_HELP;
		super.ID_LAYOUT = ID_LAYOUT;
		super.setupTitle = setupTitle;
		super.nextFragment = nextFragmentNoPair;
		super.onCreate(savedInstanceState);
	}


	// EVENT HANDLERS/CALLBACKS
	@Override
	public void btnNextPressed(View v)
	{
		Log.d(TAG, "ACTION: btnNextPressed");

		// hide keyboard
		AppHelper.hideKeyboard();

		// switch next fragment based on whether we're reconfiguring, or proceed with regular flow
		PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;
		// New setups, and reconfigurations without pairing, skip door selection and go straight to
		// controller confirmation. This handler does not call saveSetupProgress.
		if (pendingSetup.isNewSetup || !pendingSetup.shouldShowPairingSteps)
		{
			this.nextFragment = nextFragmentNoPair;
		}
		else
		{
			this.nextFragment = nextFragmentPair;
		}

		// advance fragment
		this.goNext();
	}
}
