/*
 * Configures a setup step that only supplies its layout, help link, title "Door" and step key to
 * SetupFragment. All handling is inherited, so pressing next shows the
 * SetupDPSConfirmControllerFragment instance created along with this fragment.
 */
package com.welsavik.views;

import android.os.Bundle;

import com.welsavik.R;

public class SetupDPSConfirmSensorFragment extends SetupFragment
{
	private static final int ID_LAYOUT = R.layout.fragment_setup_edcm_dps_confirm_sensor;
	private static final int ID_URL_HELP = R.string.URL_HELP_DPS_CONFIRM_SENSOR;
	private static final String TAG = "SetupDPSConfirmSensor";
	private static final String STEP_KEY = TAG;
	private static final String setupTitle = "Door";
	private final SetupFragment nextFragment = new SetupDPSConfirmControllerFragment();


	// LIFECYCLE METHODS
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.TAG = TAG;
		super.STEP_KEY = STEP_KEY;
		super.ID_URL_HELP = ID_URL_HELP;
		super.ID_LAYOUT = ID_LAYOUT;
		super.setupTitle = setupTitle;
		super.nextFragment = nextFragment;
		super.onCreate(savedInstanceState);
	}
}
