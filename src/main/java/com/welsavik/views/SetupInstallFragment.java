/*
 * Sets up the install step, whose layout and next step depend on the pending setup's device model
 * family. For the IDCM family it uses the idcm install layout and a new SetupWifiButtonFragment as
 * the next step; for any other family it uses the edcm layout and no next step. A tap on the video
 * image opens the install video URL, while other clicks fall back to the base help handling.
 */
package com.welsavik.views;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lorribex.helpers.AppHelper;
import com.welsavik.R;
import com.welsavik.managers.DCMManager;
import com.welsavik.models.Device;
import com.welsavik.models.PendingSetup;

import trikita.log.Log;

public class SetupInstallFragment extends SetupFragment
{
	private static final int ID_URL_HELP = R.string.URL_HELP_INSTALL;
	private static final String TAG = "SetupInstall";
	private static final String STEP_KEY = TAG;
	private static final String setupTitle = "Install";

	// LIFECYCLE METHODS
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.TAG = TAG;
		super.STEP_KEY = STEP_KEY;
		super.ID_URL_HELP = ID_URL_HELP;
		super.setupTitle = setupTitle;
		
		PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;
		if(pendingSetup.model().family() == Device.DcmModelFamily.IDCMfamily)
		{
			super.ID_LAYOUT = R.layout.fragment_setup_idcm_install;
			super.nextFragment = new SetupWifiButtonFragment();
		}
		else
		{
			super.ID_LAYOUT = R.layout.fragment_setup_edcm_install;
			super.nextFragment = null;
		}
		// Called last so the base records this step's STEP_KEY, not an empty one, in the pending
		// setup.
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		ImageView ivVideo = (ImageView)this.getView().findViewById(R.id.ivVideo);
		if (ivVideo != null)
		{
			ivVideo.setOnClickListener(this);
		}
	}


	// EVENT HANDLERS
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.ivVideo:
				this.btnVideoPressed(v);
				break;

			default:
				super.onClick(v);
				break;
		}
	}


	// EVENT HANDLERS
	public void btnVideoPressed(View v)
	{
		Log.d(TAG, "ACTION: btnVideoPressed");
		String urlVideo = this.getResources().getString(R.string.URL_INSTALL_VIDEO);
		AppHelper.openWeb(this.setupActivity, urlVideo);
	}
}
