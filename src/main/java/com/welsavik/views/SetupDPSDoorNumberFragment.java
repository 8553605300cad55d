package com.welsavik.views;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.lorribex.helpers.AlertHelper;
import com.welsavik.AppController;
import com.welsavik.R;
import com.welsavik.managers.DCMManager;
import com.welsavik.models.Device;
import com.welsavik.models.Door;
import com.welsavik.models.PendingSetup;

import trikita.log.Log;

/**
 * Lets the user pick door 1, 2 or 3 for the sensor. Doors already included on the device are
 * refused. The choice and a default door name are stored in the pending setup.
 */
public class SetupDPSDoorNumberFragment extends SetupFragment
{
	private static final int ID_LAYOUT = R.layout.fragment_setup_edcm_dps_door_number;
	private static final int ID_URL_HELP = R.string.URL_HELP_DPS_DOOR_BUTTON;
	private static final String TAG = "SetupDPSDoorNumber";
	private static final String STEP_KEY = TAG;
	private static final String setupTitle = "Door";
	private final SetupFragment nextFragment = new SetupDPSConfirmSensorFragment();
	private Device device = null;
	/**
	 * -1 means no door chosen yet; validateForm blocks next while it stays -1.
	 */
	private int buttonIndex = -1;  // selected door button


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
		// Reset here because the sensor tab step reuses its one instance of this fragment, so a
		// stale choice from an earlier visit would otherwise carry over.
		buttonIndex = -1;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		View formView = this.getView();

		// get device for checking existing sensors/pairings
		String deviceRID = DCMManager.sharedInstance().pendingSetup.deviceRID;
		// When no device is found, isDoorConfigured treats every door as free.
		this.device = DCMManager.sharedInstance().configuration.deviceByRID(deviceRID);

		// wire door buttons
		Button btnDoor1 = (Button)formView.findViewById(R.id.btnDoor1);
		// Each button is wired only if the layout contains it.
		if (btnDoor1 != null)
		{
			btnDoor1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					btnDoor1Pressed(view);
				}
			});
		}
		Button btnDoor2 = (Button)formView.findViewById(R.id.btnDoor2);
		if (btnDoor2 != null)
		{
			btnDoor2.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					btnDoor2Pressed(view);
				}
			});
		}
		Button btnDoor3 = (Button)formView.findViewById(R.id.btnDoor3);
		if (btnDoor3 != null)
		{
			btnDoor3.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					btnDoor3Pressed(view);
				}
			});
		}

		// initialize button display with defaults
		this.updateDisplay(formView);
	}


	// EVENT HANDLERS/CALLBACKS
	@Override
	public void btnNextPressed(View v)
	{
		Log.d(TAG, "ACTION: btnNextPressed");

		// validate form
		if (!this.validateForm())
		{
			return;
		}

		// set current progress of setup
		this.saveSetupProgress();

		// advance to next step
		this.goNext();
	}


	public void btnDoor1Pressed(View v)
	{
		Log.d(TAG, "ACTION: btnDoor1Pressed");
		this.updateButtonSelected(1);
	}


	public void btnDoor2Pressed(View v)
	{
		Log.d(TAG, "ACTION: btnDoor2Pressed");
		this.updateButtonSelected(2);
	}


	public void btnDoor3Pressed(View v)
	{
		Log.d(TAG, "ACTION: btnDoor3Pressed");
		this.updateButtonSelected(3);
	}


	// VALIDATION METHODS
	@Override
	protected boolean validateForm()
	{
		if (this.buttonIndex == -1)
		{
			AlertHelper.showError("Invalid button selection");
			return false;
		}

		return true;
	}


	// DATA METHODS
	private boolean isDoorConfigured(int index)
	{
		// check if button indicates a configured sensor door
		boolean isDoorConfigured = false;
		if (this.device == null)
		{
			return isDoorConfigured;
		}

		// the door of the current setup is never treated as already configured
		PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;
		// The door already held by this pending setup never counts as taken, so it can be picked
		// again when reconfiguring.
		if (pendingSetup.doorIndex == index)
		{
			return isDoorConfigured;
		}

		// look up the door on the device and check whether it is included
		Door doorFound = this.device.doorByIndex(index);
		if (doorFound == null)
		{
			return isDoorConfigured;
		}

		// A door that exists on the device but is not included counts as free.
		isDoorConfigured = doorFound.isIncluded();
		return isDoorConfigured;
	}


	// DISPLAY METHODS
	private void updateButtonSelected(int index)
	{
		// check if button index is available
		if (this.isDoorConfigured(index))
		{
			// A refused tap leaves the previous selection and its visuals unchanged.
			AlertHelper.showAlert("Invalid Selection", "That door has already been configured.  Please select a different door.");
			return;
		}

		this.buttonIndex = index;
		this.updateButtonVisuals(this.buttonIndex);
	}
	private void updateButtonVisuals(int selectedDoorNumber)
	{
		// highlight only the selected door button
		View formView = this.getView();
		Button btnDoor1 = (Button)formView.findViewById(R.id.btnDoor1);
		Button btnDoor2 = (Button)formView.findViewById(R.id.btnDoor2);
		Button btnDoor3 = (Button)formView.findViewById(R.id.btnDoor3);
		// The selected button gets a half-transparent overlay; the others are fully transparent.
		btnDoor1.setAlpha((selectedDoorNumber == 1) ? 0.5f : 0.0f);
		btnDoor2.setAlpha((selectedDoorNumber == 2) ? 0.5f : 0.0f);
		btnDoor3.setAlpha((selectedDoorNumber == 3) ? 0.5f : 0.0f);

		// show indicator LED for the selected door only
		ImageView imgLEDBlue1 = (ImageView)formView.findViewById(R.id.imgLEDBlue1);
		ImageView imgLEDBlue2 = (ImageView)formView.findViewById(R.id.imgLEDBlue2);
		ImageView imgLEDBlue3 = (ImageView)formView.findViewById(R.id.imgLEDBlue3);
		imgLEDBlue1.setVisibility(selectedDoorNumber == 1 ? View.VISIBLE : View.INVISIBLE);
		imgLEDBlue2.setVisibility(selectedDoorNumber == 2 ? View.VISIBLE : View.INVISIBLE);
		imgLEDBlue3.setVisibility(selectedDoorNumber == 3 ? View.VISIBLE : View.INVISIBLE);

		// set visibility of already configured door button indicators
		boolean isDoor1Configured = this.isDoorConfigured(1);
		boolean isDoor2Configured = this.isDoorConfigured(2);
		boolean isDoor3Configured = this.isDoorConfigured(3);
		ImageView imgMarkDoor1 = (ImageView)formView.findViewById(R.id.imgMarkDoor1);
		ImageView imgMarkDoor2 = (ImageView)formView.findViewById(R.id.imgMarkDoor2);
		ImageView imgMarkDoor3 = (ImageView)formView.findViewById(R.id.imgMarkDoor3);
		// A configured door can never be the selection, so a visible mark is either an x on a
		// taken door or a check on the chosen free door.
		imgMarkDoor1.setImageResource(isDoor1Configured ? R.drawable.xmark : R.drawable.checkmark);
		imgMarkDoor2.setImageResource(isDoor2Configured ? R.drawable.xmark : R.drawable.checkmark);
		imgMarkDoor3.setImageResource(isDoor3Configured ? R.drawable.xmark : R.drawable.checkmark);
		// Marks are refreshed only on a successful selection, so before the first tap this method
		// has set none of them.
		imgMarkDoor1.setVisibility((isDoor1Configured || selectedDoorNumber == 1) ? View.VISIBLE : View.INVISIBLE);
		imgMarkDoor2.setVisibility((isDoor2Configured || selectedDoorNumber == 2) ? View.VISIBLE : View.INVISIBLE);
		imgMarkDoor3.setVisibility((isDoor3Configured || selectedDoorNumber == 3) ? View.VISIBLE : View.INVISIBLE);
	}


	// SERVER INTERACTION METHODS
	@Override
	protected void saveSetupProgress()
	{
		// add raw text values as new pending setup
		PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;
		// Also called by the base back and help handlers, so it stores whatever buttonIndex holds,
		// including -1. For buttonIndex 2 the name is the DEFAULT_DOOR_NAME string followed by "
		// 2".
		pendingSetup.doorIndex = this.buttonIndex;

		// set default door name
		String doorName = AppController.contextOfApplication.getResources().getString(R.string.DEFAULT_DOOR_NAME) + " " + this.buttonIndex;
		pendingSetup.doorName = doorName;
	}
}
