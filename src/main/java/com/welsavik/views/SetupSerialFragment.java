/*
 * Reads the serial number, checks it, and turns it into a controller in the cloud. On next, a
 * valid serial sets isProcessing and calls submitForm. submitForm either reuses the controller
 * already in the pending setup, or creates one in the primary location; when there is no location,
 * createPortal makes one first. createDevice fills the pending setup and picks the next fragment.
 * The callback from btnNextPressed then clears isProcessing and moves on only on success, so any
 * failure leaves the user on this step with an error shown.
 */
package com.welsavik.views;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lorribex.account.Account;
import com.lorribex.account.AccountManager;
import com.lorribex.helpers.AlertHelper;
import com.lorribex.helpers.AppHelper;
import com.lorribex.helpers.CompletionCallback;
import com.lorribex.helpers.ValidationHelper;
import com.lorribex.service.ServiceAgentCallback;
import com.welsavik.R;
import com.welsavik.managers.AppManager;
import com.welsavik.managers.DCMManager;
import com.welsavik.managers.ExositeAgent;
import com.welsavik.models.Device;
import com.welsavik.models.Location;
import com.welsavik.models.PendingSetup;

import trikita.log.Log;

/**
 * First step of a new setup: the controller's serial number. On next the controller is created in
 * the user's location (a location is created first when the user has none), and the pending setup
 * takes the serial, model, location, device RID and key.
 */
public class SetupSerialFragment extends SetupFragment
{
	private static final int ID_LAYOUT = R.layout.fragment_setup_serial;
	private static final String TAG = "SetupSerial";
	private static final String STEP_KEY = TAG;
	private static final String setupTitle = "Serial";


	// LIFECYCLE METHODS
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class's fields are filled in before its onCreate runs, so that call already
		// sees this step's values.
		super.TAG = TAG;
		super.STEP_KEY = STEP_KEY;
		super.ID_LAYOUT = ID_LAYOUT;
		super.setupTitle = setupTitle;
		super.onCreate(savedInstanceState);
	}


	// EVENT HANDLERS/CALLBACKS
	@Override
	protected void btnNextPressed(View v)
	{
		Log.d(TAG, "ACTION: btnNextPressed");
		AppHelper.hideKeyboard();

		// An invalid serial has already shown its alert, and returning here leaves isProcessing
		// untouched and sends no request.
		if (!this.validateForm())
		{
			return;
		}

		// Stays true until the callback below runs, on both the success and the failure paths.
		this.isProcessing = true;
		this.submitForm(new CompletionCallback()
		{
			@Override
			public void onCompletion(boolean success, Object result)
			{
				super.onCompletion(success, result);
				isProcessing = false;
				if (success)
				{
					// Reached only after createDevice succeeded or the earlier controller was
					// reused; failures have already shown their alert.
					goNext();
				}
			}
		});
	}


	// VALIDATION METHODS
	private String serialFromForm()
	{
		EditText etSerial = (EditText)this.getView().findViewById(R.id.editTextSerialNumber);
		// Trimmed and upper-cased, so " ab12 " and "AB12" give the same serial for validation and
		// for the reuse check in submitForm.
		return etSerial.getText().toString().trim().toUpperCase();
	}

	@Override
	protected boolean validateForm()
	{
		if (!ValidationHelper.isValidSerialNumber(this.serialFromForm()))
		{
			AlertHelper.showError("Invalid serial number");
			return false;
		}
		return true;
	}


	// SERVER INTERACTION METHODS
	@Override
	protected void submitForm(final CompletionCallback callback)
	{
		Log.d(TAG, "submitForm");

		PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;
		// Back on this step with the same serial, the controller created before is kept.
		if (!pendingSetup.deviceRID.isEmpty() && pendingSetup.serialNumber.equals(this.serialFromForm()))
		{
			callback.onCompletion(true, null);
			return;
		}
		// Stored before any request, so the pending setup keeps the new serial and model even if
		// the cloud calls below fail.
		pendingSetup.serialNumber = this.serialFromForm();
		pendingSetup.setModel(Device.modelForSerial(pendingSetup.serialNumber));

		// A null primary location means the user has none yet, so a portal is created first and
		// its result is used as the location.
		Location location = DCMManager.sharedInstance().configuration.primaryLocation();
		if (location != null)
		{
			this.createDevice(location, callback);
			return;
		}

		Account account = AccountManager.sharedInstance().account;
		ExositeAgent.sharedInstance().createPortal(AppManager.getResourceString(R.string.EXOSITE_PLAN_ID), account.userID, account.email, "", new ServiceAgentCallback()
		{
			@Override
			public void onSuccess(Object result)
			{
				super.onSuccess(result);
				// The createPortal result is the new Location, which is passed straight on so the
				// controller is created inside it.
				createDevice((Location)result, callback);
			}
			@Override
			public void onFailure(Exception e)
			{
				super.onFailure(e);
				AlertHelper.showError(e);
				// Reporting false leaves the user on this step and clears isProcessing without
				// calling goNext.
				callback.onCompletion(false, e);
			}
		});
	}

	private void createDevice(final Location location, final CompletionCallback callback)
	{
		final PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;
		ExositeAgent.sharedInstance().createDevice(AppManager.getResourceString(R.string.EXOSITE_VENDOR), AppManager.getResourceString(R.string.EXOSITE_MODEL),
				pendingSetup.serialNumber, "", location.key, location.id, new ServiceAgentCallback()
		{
			@Override
			public void onSuccess(Object result)
			{
				super.onSuccess(result);
				Device device = (Device)result;
				// The pending setup is written only after the controller exists, so a failed
				// request leaves deviceRID and the other fields unchanged for the reuse check in
				// submitForm.
				pendingSetup.locationID = location.id;
				pendingSetup.locationKey = location.key;
				pendingSetup.locationName = location.name;
				pendingSetup.deviceRID = device.rid;
				pendingSetup.deviceKey = device.key;
				pendingSetup.deviceName = device.name;
				// For example, a default door name "Door" gives "Door 1".
				pendingSetup.doorName = AppManager.getResourceString(R.string.DEFAULT_DOOR_NAME) + " 1";
				// The EDCM family plugs in, joins Wi-Fi, pairs the door and ends at Install; the
				// Interlock family installs first and ends after its Wi-Fi step.
				boolean isIDCM = (device.model.family() == Device.DcmModelFamily.IDCMfamily);
				// stepEndKey names the step at which this setup flow ends, and nextFragment is the
				// step goNext shows after this one.
				pendingSetup.stepEndKey = (isIDCM ? "SetupWifiInfo" : "SetupInstall");
				nextFragment = (isIDCM ? new SetupInstallFragment() : new SetupDCMPluginFragment());
				callback.onCompletion(true, null);
			}
			@Override
			public void onFailure(Exception e)
			{
				super.onFailure(e);
				AlertHelper.showError(e);
				callback.onCompletion(false, e);
			}
		});
	}
}
