/*
 * Shows a swipeable pager of door-control pages and a status panel for the signed-in user. There
 * is one full-control page per door the user has included, plus one limited page per door of each
 * received invite that can be acted on now. A row of disabled radio buttons serves as the page
 * indicator. On resume, and whenever a logout or user-data-refresh local broadcast arrives,
 * refreshData rebuilds the page list from DCMManager's configuration and received invites,
 * recreates the child fragments, swaps them into the ScreenPagerAdapter, then picks which status
 * panel to show. The receivers live from onCreate to onDestroy, while the pager and adapter are
 * set up in onCreateView.
 */
package com.welsavik.views;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lorribex.session.SessionManager;
import com.welsavik.R;
import com.welsavik.managers.AppManager;
import com.welsavik.managers.DCMManager;
import com.welsavik.managers.NetworkManager;
import com.welsavik.models.Configuration;
import com.welsavik.models.Device;
import com.welsavik.models.Door;
import com.welsavik.models.Invite;
import com.welsavik.models.InviteDoor;
import com.welsavik.models.Location;
import com.welsavik.models.Schedule;

import java.util.ArrayList;
import java.util.HashMap;

import trikita.log.Log;

public class HomeFragment extends Fragment implements ViewPager.OnPageChangeListener {
    /** Page items (included doors and invite/door pairs) from which one fragment each is created. */
    private final ArrayList<Object> pageItems = new ArrayList<>();

    /**
     * Child fragments built from pageItems in the same order, so index i of both lists is the same
     * page; both are emptied and rebuilt on every fetchData.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<>();

    /** The pager associated with this view. */
    private ViewPager mPager;

    /** The adapter associated with this view. */
    private ScreenPagerAdapter mPagerAdapter;

	/**
	 * Indicator buttons, one per fragment, placed in the layout's radio group; onPageSelected
	 * indexes this list by pager position, so it must hold an entry for every page.
	 */
	private ArrayList<RadioButton> radioButtons = new ArrayList<>();

    /**
     * Set true at the end of each fetchData and set false by both broadcast receivers just before
     * they refresh.
     */
    private boolean isPagingCurrent = false;
	
	/**
	 * The name for this class used in logging.
	 */
	private static final String TAG = "HomeFragment";

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

	/**
	 * Creates a new HomeFragment
	 */
	public HomeFragment() {}

	/*************************************************************************************************************************************
	 * Fragment life cycle events - part 1
	 */

	@Override public void setMenuVisibility(boolean menuVisible) {
		Log.v(TAG, "########## setMenuVisibility - menuVisible=" + menuVisible);
		super.setMenuVisibility(menuVisible);
	}

	@Override public void setUserVisibleHint(boolean isVisibleToUser) {
		Log.v(TAG, "########## setUserVisibleHint - isVisibleToUser=" + isVisibleToUser);
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override public void onAttach(Activity activity) {
		Log.v(TAG, "########## onAttach; activity=" + activity);
		super.onAttach(activity);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "########## onCreate; savedInstanceState=" + savedInstanceState);
		super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy ties both receivers to the fragment's
        // whole lifetime, so a broadcast can arrive while no view exists; the view-dependent steps
        // in populatePagerAdapter and updateDisplay then return early.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(logoutReceiver, new IntentFilter("NOTIF_LOGOUT"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userDataRefreshedReceiver, new IntentFilter("NOTIF_USER_DATA_REFRESH_SUCCESS"));
	}

    /*************************************************************************************************************************************
     * ViewGroup life cycle events - part 1
     */

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "########## onCreateView; savedInstanceState=" + savedInstanceState);
		// Without this, onCreateOptionsMenu would not be called for this fragment and the menu
		// items would stay visible.
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.fragment_home, container, false);

        // The pager must exist before onResume calls refreshData, because populatePagerAdapter
        // reads mPager.getCurrentItem().
        createPagingController(view);

        ImageView ivNoDevice = (ImageView)view.findViewById(R.id.ivNoDevice);
		ImageView ivNoDeviceCrossout = (ImageView)view.findViewById(R.id.ivNoDeviceCrossout);

		// Both "no device" images start device setup; the null checks allow a layout that lacks
		// either image.
		if (ivNoDevice != null) {
			ivNoDevice.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					AppManager.sharedInstance().startSetup();
				}
			});
		}

		if (ivNoDeviceCrossout != null) {
			ivNoDeviceCrossout.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					AppManager.sharedInstance().startSetup();
				}
			});
		}

		return view;
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Log.v(TAG, "########## onCreateOptionsMenu");
		// Hides every item already in the menu, including ones the activity or other fragments
		// added, then sets the action bar title.
		for (int index = 0; index < menu.size(); index++) {
			MenuItem menuItem = menu.getItem(index);
			menuItem.setVisible(false);
		}
		getActivity().getActionBar().setTitle("Home");
		super.onCreateOptionsMenu(menu, inflater);
	}

	/*************************************************************************************************************************************
	 * Fragment life cycle events - part 2
	 */

	@Override public void onStart() {
		Log.v(TAG, "########## onStart");
		super.onStart();
	}

	@Override public void onResume() {
		Log.v(TAG, "########## onResume");
		super.onResume();
		// Rebuilding on every resume keeps the pages and panels in step with whatever DCMManager
		// holds at that moment.
		refreshData();
	}

	@Override public void onPause() {
		Log.v(TAG, "########## onPause");
		super.onPause();
	}

	@Override public void onStop() {
		Log.v(TAG, "########## onStop");
		super.onStop();
	}

	@Override public void onDestroyOptionsMenu() {
		Log.v(TAG, "########## onDestroyOptionsMenu");
		super.onDestroyOptionsMenu();
	}

	/*************************************************************************************************************************************
	 * ViewGroup life cycle events - part 2
	 */

	@Override public void onDestroyView() {
		Log.v(TAG, "########## onDestroyView");
		super.onDestroyView();
	}

	/*************************************************************************************************************************************
	 * Fragment life cycle events - part 3
	 */

	@Override public void onDestroy() {
		Log.v(TAG, "########## onDestroy");
        // getActivity is still available here because onDetach comes after onDestroy; each call
        // undoes the matching registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(logoutReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userDataRefreshedReceiver);
		super.onDestroy();
	}

	@Override public void onDetach() {
		Log.v(TAG, "########## onDetach");
		super.onDetach();
	}

	@Override public void onSaveInstanceState(Bundle outState) {
		Log.v(TAG, "########## onSaveInstanceState; outState=" + outState);
		super.onSaveInstanceState(outState);
	}

	/*************************************************************************************************************************************
	 * Utility functions
	 */

	private void refreshData() {
		Log.d(TAG, "########## refreshData");

        NetworkManager.sharedInstance().turnOffWifiIfNeeded();

		fetchData();
		updateDisplay();
	}

    private void fetchData () {
		Log.d(TAG, "########## fetchData");

        // Both lists are cleared first, otherwise each refresh would append duplicate pages.
        pageItems.clear();
        fragments.clear();

		Configuration configuration = DCMManager.sharedInstance().configuration;
		ArrayList<Invite> invitesReceived = DCMManager.sharedInstance().invitesReceived;

		// Add page items for doors included in app
		for (Location location : configuration.locations) {
			for (Device device : location.devices) {
				for(int index = 0; index < device.doors.size(); index++) {
					Door door = device.doors.get(index);
					if (door.isIncluded()) {
                        pageItems.add(door);
					}
				}
			}
		}

		// Add page items for doors that are part of active user schedules
		for (Invite invite : invitesReceived) {
            // Canceled, pending and invalid schedules, full-access invites and invites not
            // actionable now add no page. Each remaining invite adds one page per InviteDoor.
            // Example: two remaining invites with 2 and 1 doors add 3 pages after the owned doors.
            if (invite.schedule.status == Schedule.ScheduleStatus.Canceled) continue;
            if (invite.schedule.status == Schedule.ScheduleStatus.Pending) continue;
            if (invite.schedule.status == Schedule.ScheduleStatus.Invalid) continue;
            if (invite.isFullAccess()) continue;
			if (!invite.isActionableNow()) continue;
			for (InviteDoor inviteDoor : invite.doors) {
				// A map carries the invite/door pair because pageItems is untyped; the keys
				// "invite" and "inviteDoor" must match the lookups in the loop below.
				HashMap<String, Object> pageItem = new HashMap<>();
                pageItem.put("invite", invite);
				pageItem.put("inviteDoor", inviteDoor);
                pageItems.add(pageItem);
			}
		}

        // Create a fragment for each page item
        for (Object pageItem : pageItems) {
            // Every item that is not a Door is taken to be the map built above, so any other kind
            // of object placed in pageItems would fail the cast.
            if (pageItem instanceof Door) {
                Door door = (Door)pageItem;
                DoorControlFragment doorControlFragment = new DoorControlFragment();
                doorControlFragment.door = door;
                fragments.add(doorControlFragment);
            }
            else {
                HashMap<String, Object> pageItemHash = (HashMap<String, Object>) pageItem;
                Invite invite = (Invite) pageItemHash.get("invite");
                InviteDoor inviteDoor = (InviteDoor) pageItemHash.get("inviteDoor");
                DoorControlLimitedFragment doorControlFragment = new DoorControlLimitedFragment();
                doorControlFragment.invite = invite;
                doorControlFragment.inviteDoor = inviteDoor;
                fragments.add(doorControlFragment);
            }
        }

        // With pages, the indicator and adapter are rebuilt and notified; with none, the adapter
        // is emptied so that old pages disappear.
        if (fragments.size() > 0) {
            populatePagerAdapter(mPagerAdapter);
            refreshPagerAdapter(mPagerAdapter);
        } else {
            clearPagerAdapter(mPagerAdapter);
        }

        isPagingCurrent = true;
    }

    private void clearDisplay() {
        clearPagerAdapter(mPagerAdapter);
        refreshPagerAdapter(mPagerAdapter);
    }

    private void updateDisplay() {
        View view = getView();
        updateDisplay(view);
    }

	/**
	 * All four panels are hidden first, then at most one is shown. The checks run in priority
	 * order and the first match returns, so each panel implies every earlier condition was false.
	 */
	private void updateDisplay(View view) {
		Log.v(TAG, "########## updateDisplay; view=" + view);

		if (view == null) return;

		LinearLayout layNotLoggedIn = (LinearLayout) view.findViewById(R.id.layNotLoggedIn);
		LinearLayout layNoDevice = (LinearLayout) view.findViewById(R.id.layNoDevice);
		LinearLayout layNoDoor = (LinearLayout) view.findViewById(R.id.layNoDoor);
		LinearLayout layNoShares = (LinearLayout) view.findViewById(R.id.layNoShares);

		layNotLoggedIn.setVisibility(View.GONE);
		layNoDevice.setVisibility(View.GONE);
		layNoDoor.setVisibility(View.GONE);
		layNoShares.setVisibility(View.GONE);

		if (!SessionManager.sharedInstance().isLoggedIn()) {
			layNotLoggedIn.setVisibility(View.VISIBLE);
			return;
		}

		// The invite count below covers every received invite, not only the actionable ones that
		// produced pages.
		int numDevices = DCMManager.sharedInstance().configuration.activeDeviceCount();
		int numDoors = DCMManager.sharedInstance().configuration.activeDoorCount();
		int numInvites = DCMManager.sharedInstance().invitesReceived.size();
		// Example: logged in, 0 active devices, 2 invites: this check fails because invites exist,
		// and the no-door check also fails, so control reaches the active-invite count.
		if (numDevices == 0 && numInvites == 0){
			layNoDevice.setVisibility(View.VISIBLE);
			return;
		}

		if (numDoors == 0 && numInvites == 0) {
			layNoDoor.setVisibility(View.VISIBLE);
			return;
		}

		int numInvitesActive = 0;
		for (Invite invite : DCMManager.sharedInstance().invitesReceived) {
			if (!invite.isActive()) continue;
			numInvitesActive++;
		}

		// Reached, for instance, when invites were received but none isActive and the user has no
		// active device or door.
		if ((numInvitesActive == 0) && (numDevices == 0) && (numDoors == 0)) {
			layNoShares.setVisibility(View.VISIBLE);
			return;
		}
	}

	/*******************************************************************************************
	 * I remove the paging controller
	 */

	private void removePagingController() {
		// Does nothing unless both pager and adapter exist. Afterwards mPagerAdapter is null, so
		// the next createPagingController builds a fresh adapter.
		Log.d(TAG, "########## removePagingController");
        if (mPagerAdapter == null) return;
        if (mPager == null) return;
        FragmentManager fm = getChildFragmentManager();
        fm.popBackStackImmediate();
        mPager.clearOnPageChangeListeners();
        clearPagerAdapter(mPagerAdapter);
        mPagerAdapter = null;
	}

	/*******************************************************************************************
	 * I create the paging controller
	 */

	private void createPagingController(View view) {
		Log.d(TAG, "########## createPagingController");
		// The adapter survives view recreation while mPagerAdapter is non-null; only the pager
		// from the new view is rebound to it.
		if (mPagerAdapter == null) {
			mPagerAdapter = new ScreenPagerAdapter(getChildFragmentManager());
		}
		mPager = (ViewPager) view.findViewById(R.id.pager);
		mPager.setAdapter(mPagerAdapter);
		// Registers this fragment so onPageSelected can move the indicator as pages change.
		mPager.setOnPageChangeListener(this);
	}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        int count = mPagerAdapter.getCount();
        Log.v(TAG, "onPageScrollStateChanged - state=" + state);
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            int position = mPager.getCurrentItem();
        }
    }

	/**
	 * Unchecks every button, then checks the one at the selected index; this throws if the index
	 * has no button.
	 */
	@Override public void onPageSelected(int index) {
        for (RadioButton rb : radioButtons)
            rb.setChecked(false);
		radioButtons.get(index).setChecked(true);
	}

    private void clearPagerAdapter(final ScreenPagerAdapter pagerAdapter) {
        Log.d(TAG, "########## clearPagerAdapter");
        if (pagerAdapter == null) return;

        // clear removes the old fragments from the fragment manager before the pager is told its
        // data changed.
        pagerAdapter.clear();

        // runOnUiThread runs the notification at once on the UI thread, or posts it there
        // otherwise, since the pager must only be touched from that thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pagerAdapter.notifyDataSetChanged();
            }
        });
    }

    private void populatePagerAdapter(final ScreenPagerAdapter pagerAdapter) {
        Log.d(TAG, "########## populatePagerAdapter");
        if (pagerAdapter == null) return;
        View view = getView();
        if (view == null) return;
        RadioGroup radiogroup = (RadioGroup) view.findViewById(R.id.radiogroup);
        // Old buttons are taken out of the group before the list is cleared, otherwise indicators
        // would pile up on each refresh.
        if (radiogroup != null) for (RadioButton rb : radioButtons) radiogroup.removeView(rb);
        radioButtons.clear();
        for (Fragment fragment : fragments) {
			RadioButton radiobutton = new RadioButton(getActivity());
			radiobutton.setEnabled(false);
			radioButtons.add(radiobutton);
			// Checks the button whose position matches the pager's current item; e.g. current item
			// 2 checks the third button. If the current item is beyond the new page count, no
			// button is checked.
			if (radioButtons.size() == mPager.getCurrentItem() + 1) radiobutton.setChecked(true);
            if (radiogroup != null) {
                // Inserting at the button's own index keeps the group order equal to the page
                // order.
                radiogroup.addView(radiobutton, radioButtons.size() - 1);
                radiogroup.setEnabled(false);
            }
        }
        if (radiogroup != null) {
			// A single page needs no indicator; INVISIBLE keeps the group's space so the layout
			// does not shift.
			if (fragments.size() <= 1) {
				radiogroup.setVisibility(View.INVISIBLE);
			} else {
				radiogroup.setVisibility(View.VISIBLE);
			}
        }

        // setItems first removes the previous fragments from the manager, then copies the list, so
        // clearing fragments later does not empty the adapter.
        pagerAdapter.setItems(fragments);

    }

    private void refreshPagerAdapter(final ScreenPagerAdapter pagerAdapter) {
        Log.d(TAG, "########## refreshPagerAdapter");
        if (pagerAdapter == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pagerAdapter.notifyDataSetChanged();
            }
        });
    }

	/*************************************************************************************************************************************
	 * The ScreenPagerAdapter holding the door control fragments shown in the pager
	 */
	private class ScreenPagerAdapter extends FragmentPagerAdapter {
        /**
         * The same child fragment manager passed to the superclass, kept so old pages can be
         * removed directly.
         */
        private FragmentManager mFragmentManager;
        public ArrayList<Fragment> mPagerItems;

		public ScreenPagerAdapter(FragmentManager fm) {
			super(fm);
            mFragmentManager = fm;
            mPagerItems = new ArrayList<>();
		}

        public void setItems(ArrayList<Fragment> items) {
            clear();
            mPagerItems.addAll(items);
        }

        @Override
        public int getItemPosition(Object object) {
            Log.d(TAG, "getItemPosition - object=" + object);
            // POSITION_NONE makes the ViewPager drop every page on notifyDataSetChanged and
            // request each position again through getItem, so the newly built fragments take
            // effect.
            return POSITION_NONE;
        }

		/**
		 * Returns null for positions outside the current list instead of throwing.
		 */
		@Override public Fragment getItem(int position) {
            if (mPagerItems == null) return null;
            if (position < 0) return null;
            if (position >= mPagerItems.size()) return null;
            return mPagerItems.get(position);
		}

        public void clear() {
            if (mPagerItems == null) return;
            removeManagedFragments();
            mPagerItems.clear();
        }

        /**
         * Each fragment is removed in its own transaction with commitAllowingStateLoss, so this
         * works even after state has been saved. executePendingTransactions applies the removals
         * at once, so FragmentPagerAdapter cannot find an old fragment under a page's tag and
         * reattach it instead of calling getItem.
         */
        public void removeManagedFragments() {
            for (int i = 0; i < mPagerItems.size(); i++) {
                mFragmentManager.beginTransaction().remove(mPagerItems.get(i)).commitAllowingStateLoss();
            }
            mFragmentManager.executePendingTransactions();
        }

		@Override public int getCount() {
            // Reports zero while no list exists, which keeps the pager empty.
            if (mPagerItems == null) return 0;
            return mPagerItems.size();
		}
	}

	/*************************************************************************************************************************************
	 * Broadcast notification handlers
	 */

    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "#################### " + intent.getAction());
            // Both receivers do the same work: mark paging as stale, then run the full refresh,
            // including the status panel choice.
            isPagingCurrent = false;
            refreshData();
        }
    };

    private final BroadcastReceiver userDataRefreshedReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "#################### " + intent.getAction());
            // Same steps as the logout receiver, triggered when user data has been refreshed
            // successfully.
            isPagingCurrent = false;
            refreshData();
        }
    };
}
