package com.welsavik.views;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorribex.helpers.AppHelper;
import com.lorribex.ui.FormFragment;
import com.welsavik.R;
import com.welsavik.managers.AppManager;
import com.welsavik.managers.DCMManager;
import com.welsavik.models.Device;
import com.welsavik.models.PendingSetup;

import trikita.log.Log;

/**
 * Base class for setup steps. Subclasses set TAG, STEP_KEY, ID_URL_HELP, ID_LAYOUT, setupTitle and
 * nextFragment before calling super.onCreate.
 */
public class SetupFragment extends FormFragment implements View.OnClickListener
{
	// properties
	public String TAG = "";  // used to identify fragment lifecycle step
	/**
	 * Copied from TAG while TAG is still "", so later changes to TAG do not reach it; subclasses
	 * must assign both.
	 */
	public String STEP_KEY = TAG;
	protected int ID_URL_HELP = -1;
	protected int ID_LAYOUT = -1;
	public String setupTitle = "";  // used to indicate step in overall setup process (i.e. "Zone", "Sensor", etc.)
	public SetupFragment nextFragment = null;

	// members
	protected boolean isProcessing = false;  // used to prevent action button spamming
	protected SetupActivity setupActivity;
	protected Menu menu;  // denote existence of menu

	// LIFECYCLE METHODS
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.v(TAG, "########## onCreate; savedInstanceState=" + savedInstanceState);
		super.onCreate(savedInstanceState);

		// initialize members
		setupActivity = (SetupActivity)getActivity();

		// set current step in setup
		PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;
		// The same key is also written in onStart and onCreateOptionsMenu, so a step shown again
		// from the back stack marks itself current again.
		pendingSetup.stepKey = STEP_KEY;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.v(TAG, "########## onCreateView; savedInstanceState=" + savedInstanceState);

		// add fragment level menu handling before returning view to activity
		setHasOptionsMenu(true);

		// return view for rendering so fragment onActivityCreated is triggered
		View rootView = inflater.inflate(this.ID_LAYOUT, container, false);
		Button btnHelp = (Button)rootView.findViewById(R.id.btnHelp);
		if (btnHelp != null)
		{
			btnHelp.setOnClickListener(this);
		}
		return rootView;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Log.v(TAG, "########## onActivityCreated; savedInstanceState=" + savedInstanceState);
		super.onActivityCreated(savedInstanceState);
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		Log.v(TAG, "########## onCreateContextMenu");
		super.onCreateContextMenu(menu, v, menuInfo);
	}


	// OPTION MENU METHODS
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		Log.v(TAG, "########## onCreateOptionsMenu");
		this.menu = menu;
		PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;
		pendingSetup.stepKey = STEP_KEY;  // added to handle skipping steps

		// initialize step state to determine if cancel should be triggered instead of back
		if (!pendingSetup.stepStartKey.isEmpty())
		{
			// initialize to controlling activity title, but override if we have a setup title
			this.setupActivity.getActionBar().setTitle(this.setupActivity.getTitle());
			if (!this.setupTitle.isEmpty())
			{
				this.setupActivity.getActionBar().setTitle(this.setupTitle);
			}
			// Only on the step where setup started does back read "Cancel"; the keys are compared
			// ignoring case.
			if (pendingSetup.stepStartKey.equalsIgnoreCase(pendingSetup.stepKey))
			{
				MenuItem backMenuItem = menu.findItem(R.id.action_setup_back);
				if (backMenuItem != null)
				{
					backMenuItem.setTitle("Cancel");
				}
			}
		}

		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override
	public void setMenuVisibility(boolean menuVisible)
	{
		Log.v(TAG, "########## setMenuVisibility - menuVisible=" + menuVisible);
		super.setMenuVisibility(menuVisible);
	}


	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		Log.v(TAG, "########## setUserVisibleHint - isVisibleToUser=" + isVisibleToUser);
		super.setUserVisibleHint(isVisibleToUser);
	}


	@Override
	public void onStart()
	{
		Log.v(TAG, "########## onStart");
		super.onStart();

		// reset processing flag
		this.isProcessing = false;

		// set current step in setup
		PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;
		pendingSetup.stepKey = STEP_KEY;
	}


	@Override
	public void onStop()
	{
		Log.v(TAG, "########## onStop");
		super.onStop();
	}


	@Override
	public void onResume()
	{
		Log.v(TAG, "########## onResume");
		super.onResume();
	}


	@Override
	public void onPause()
	{
		Log.v(TAG, "########## onPause");
		super.onPause();
	}


	@Override
	public void onDestroyOptionsMenu()
	{
		Log.v(TAG, "########## onDestroyOptionsMenu");
		super.onDestroyOptionsMenu();
	}


	@Override
	public void onDestroyView()
	{
		Log.v(TAG, "########## onDestroyView");
		super.onDestroyView();
	}


	@Override
	public void onDestroy()
	{
		Log.v(TAG, "########## onDestroy");
		super.onDestroy();
	}


	@Override
	public void onDetach()
	{
		Log.v(TAG, "########## onDetach");
		super.onDetach();
	}


	// MENU EVENT HANDLERS/CALLBACKS
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// trigger appropriate action handler for action bar item selection
		switch (item.getItemId())
		{
			// Returning true while processing swallows the tap, so nothing else handles it.
			case R.id.action_setup_back:
				if (this.isProcessing)
				{
					return true;
				}
				// Handlers are called with a null view from the menu, so overrides must not use v.
				this.btnBackPressed(null);
				return true;
	
			case R.id.action_setup_next:
				if (this.isProcessing)
				{
					return true;
				}
				this.btnNextPressed(null);
				return true;

			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}


	// EVENT HANDLERS
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnHelp:
				this.btnHelpPressed(v);
				break;

			default:  // action handled via activity action bar
				break;
		}
	}


	// EVENT HANDLERS/CALLBACKS
	protected void btnBackPressed(View v)
	{
		Log.d(TAG, "ACTION: btnBackPressed");

		// hide keyboard
		AppHelper.hideKeyboard();

		// set current progress of setup
		this.saveSetupProgress();

		// return to previous step
		this.goBack();
	}


	protected void btnNextPressed(View v)
	{
		Log.d(TAG, "ACTION: btnNextPressed");

		// hide keyboard
		AppHelper.hideKeyboard();

		// set current progress of setup
		this.saveSetupProgress();

		// advance to next step
		this.goNext();
	}


	protected void btnHelpPressed(View v)
	{
		Log.d(TAG, "ACTION: btnHelpPressed");

		// set current progress of setup
		this.saveSetupProgress();

		// resolve help URL
		String urlHelp = AppManager.getResourceString(this.ID_URL_HELP);
		
		// Augment for Interlock family users
		PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;
		
		// Interlock models get the "_int" variant of the help file, for example "door.pdf" becomes
		// "door_int.pdf". Every ".pdf" in the URL is replaced, and a URL without ".pdf" is left
		// unchanged.
		if(pendingSetup.model().family() == Device.DcmModelFamily.IDCMfamily)
		{
			urlHelp = urlHelp.replace(".pdf", "_int.pdf");
		}
		
		this.goHelp(urlHelp);
	}


	// SERVER INTERACTION METHODS
	protected void saveSetupProgress()
	{
		Log.d(TAG, "saveSetupProgress");
	}


	// NAVIGATION METHODS
	protected void goBack()
	{
		Log.d(TAG, "NAV: goBack");

		if (this.setupActivity.backButtonShouldClose())
		{
			this.setupActivity.cancelSetup(false);
		}
		else
		{
			this.setupActivity.popBackStack();
		}
	}
	protected void goNext()
	{
		Log.d(TAG, "NAV: goNext");
		// nextFragment is used only when the activity does not finish here; SetupInstallFragment
		// leaves it null on the non-Interlock path.
		if (this.setupActivity.nextButtonShouldFinish())
		{
			this.setupActivity.endSetup();	
		}
		else
		{
			this.setupActivity.showFragment(this.nextFragment);
		}
	}
	protected void goHelp(String urlHelp)
	{
		Log.d(TAG, "NAV: showHelp - " + urlHelp);
		AppHelper.openWeb(this.getActivity(), urlHelp);
	}


	// DISPLAY METHODS
	protected void updateDisplay(View formView)
	{
		if (formView == null)
		{
			return;
		}
	}
}
