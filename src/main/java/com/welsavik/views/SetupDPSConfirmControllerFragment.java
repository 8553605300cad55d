/*
 * Shows which door is being set up and saves that door's details to the server before moving on.
 * When the activity is ready, updateDisplay lights the one blue LED image that matches the shared
 * pending setup's doorIndex. Pressing next calls submitForm, which writes the door's icon and name
 * as two datasources for the pending device, or skips the write in test mode. Only a reported
 * success lets goNext show this step's SetupInstallFragment.
 */
package com.welsavik.views;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lorribex.helpers.AppHelper;
import com.lorribex.helpers.CompletionCallback;
import com.lorribex.service.ServiceAgentCallback;
import com.welsavik.AppSettings;
import com.welsavik.R;
import com.welsavik.managers.DCMManager;
import com.welsavik.managers.ExositeAgent;
import com.welsavik.models.Datasource;
import com.welsavik.models.PendingSetup;

import java.util.ArrayList;

import trikita.log.Log;

public class SetupDPSConfirmControllerFragment extends SetupFragment
{
	private static final int ID_LAYOUT = R.layout.fragment_setup_edcm_dps_confirm_controller;
	private static final int ID_URL_HELP = R.string.URL_HELP_DPS_CONFIRM_CONTROLLER;
	private static final String TAG = "SetupDPSConfirmController";
	private static final String STEP_KEY = TAG;
	private static final String setupTitle = "Door";
	/**
	 * Built with each instance of this step, which moves on to its own SetupInstallFragment
	 * object.
	 */
	private final SetupFragment nextFragment = new SetupInstallFragment();


	// LIFECYCLE METHODS
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// These base fields are filled before super.onCreate because that call copies STEP_KEY
		// into the pending setup's stepKey; set afterwards, the base would record its own empty
		// key instead.
		super.TAG = TAG;
		super.STEP_KEY = STEP_KEY;
		super.ID_URL_HELP = ID_URL_HELP;
		super.ID_LAYOUT = ID_LAYOUT;
		super.setupTitle = setupTitle;
		super.nextFragment = nextFragment;
		super.onCreate(savedInstanceState);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		View formView = this.getView();

		updateDisplay(formView);
	}


	// DISPLAY METHODS
	@Override
	protected void updateDisplay(View formView)
	{
		if (formView == null)
		{
			return;
		}

		// update visual indicator of door number
		PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;
		int doorNumber = pendingSetup.doorIndex;
		ImageView imgLEDBlue1 = (ImageView)formView.findViewById(R.id.imgLEDBlue1);
		ImageView imgLEDBlue2 = (ImageView)formView.findViewById(R.id.imgLEDBlue2);
		ImageView imgLEDBlue3 = (ImageView)formView.findViewById(R.id.imgLEDBlue3);
		// All three are hidden first, so only the case picked below ends up visible; a doorIndex
		// outside 1 to 3, such as -1, leaves every LED hidden.
		imgLEDBlue1.setVisibility(View.INVISIBLE);
		imgLEDBlue2.setVisibility(View.INVISIBLE);
		imgLEDBlue3.setVisibility(View.INVISIBLE);
		switch (doorNumber)
		{
			case 1:
				imgLEDBlue1.setVisibility(View.VISIBLE);
				break;
			case 2:
				imgLEDBlue2.setVisibility(View.VISIBLE);
				break;
			case 3:
				imgLEDBlue3.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
	}


	// EVENT HANDLERS/CALLBACKS
	@Override
	protected void btnNextPressed(View v)
	{
		Log.d(TAG, "ACTION: btnNextPressed");
		AppHelper.hideKeyboard();
		this.submitForm(new CompletionCallback()
		{
			@Override
			public void onCompletion(boolean success, Object result)
			{
				super.onCompletion(success, result);
				// On failure the step stays where it is; submitForm has already logged the error
				// and passed the exception as the result.
				if (!success)
				{
					return;
				}
				goNext();
			}
		});
	}


	// SERVER INTERACTION METHODS
	@Override
	protected void submitForm(final CompletionCallback callback)
	{
		Log.d(TAG, "submitForm");

		// test/debug bypass
		if (AppSettings.TEST_MODE && !AppSettings.SETUP_SHOULD_SAVE_TO_SERVER)
		{
			// In test mode without server saving, success is reported with no result, so the flow
			// advances without any network write.
			Log.d(TAG, "bypassing save to server");
			if (callback != null)
			{
				callback.onCompletion(true, null);
			}
			return;
		}

		// save form input with server
		this.submitDoorInfo(new ServiceAgentCallback()
		{
			@Override
			public void onSuccess(Object result)
			{
				super.onSuccess(result);
				if (callback != null)
				{
					callback.onCompletion(true, null);
				}
			}
			@Override
			public void onFailure(Exception e)
			{
				super.onFailure(e);
				e.printStackTrace();
				Log.e(TAG, "submitForm; error=" + e);
				if (callback != null)
				{
					callback.onCompletion(false, e);
				}
			}
		});
	}
	/**
	 * Sends both values in one write for the pending device's RID and location key; the given
	 * callback receives the server's success or failure, which submitForm turns into a
	 * CompletionCallback result.
	 */
	private void submitDoorInfo(ServiceAgentCallback callback)
	{
		// collect door info
		PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;

		// form datasource list
		ArrayList<Datasource> datasources = new ArrayList<Datasource>();
		// Keys are built from the door index, so doorIndex 2 gives "dps2.icon" typed integer with
		// doorIcon and, on the next line, "dps2.name" typed string with doorName.
		datasources.add(new Datasource("", "dps" + pendingSetup.doorIndex + ".icon", "integer", pendingSetup.doorIcon));
		datasources.add(new Datasource("", "dps" + pendingSetup.doorIndex + ".name", "string", pendingSetup.doorName));

		// write datasources
		ExositeAgent.sharedInstance().writeDatasourcesForDevice(pendingSetup.deviceRID, pendingSetup.locationKey, datasources, callback);
	}
}
