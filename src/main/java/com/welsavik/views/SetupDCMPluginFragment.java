/*
 * Plug-in step of the setup wizard. It fills SetupFragment's shared fields with its own key,
 * layout, help text id and title, and names SetupWifiButtonFragment as the step after it.
 */
package com.welsavik.views;

import android.os.Bundle;
import android.view.View;

import com.welsavik.R;

public class SetupDCMPluginFragment extends SetupFragment {
	/************************************************************************
	 * Setup
	 ************************************************************************/
	private final static String TAG="SetupDCMPlugin";
	/**
	 * The same string that fragmentForStep turns into this class's name.
	 */
	private final static String STEP_KEY="SetupDCMPlugin";
	private final static int ID_URL_HELP=R.string.URL_HELP_DCM_PLUGIN;
	private final static int ID_LAYOUT=R.layout.fragment_setup_edcm_dcm_plugin;
	private final static String setupTitle="Plug In";
	/**
	 * Each SetupDCMPluginFragment has its own next-step instance.
	 */
	private final SetupFragment nextFragment=new SetupWifiButtonFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
		// The fields are copied into the base class before super.onCreate runs, so the base
		// onCreate already sees this step's values.
		super.TAG=TAG;
		super.STEP_KEY=STEP_KEY;
		super.ID_URL_HELP=ID_URL_HELP;
		super.ID_LAYOUT=ID_LAYOUT;
		super.setupTitle=setupTitle;
		super.nextFragment=nextFragment;
		
        super.onCreate(savedInstanceState);
    }

	@Override
	public void btnBackPressed(View button) {
		// Back keeps the base class behaviour unchanged.
		super.btnBackPressed(button);
	}
}
