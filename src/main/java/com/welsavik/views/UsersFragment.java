/*
 * Shows the shares (invites) the signed-in user has sent, grouped into full-access and
 * limited-access sections, with an Add row and a switch that disables all limited shares at once.
 * refreshData decides whether anything needs loading, fetchData calls DCMManager for owner options
 * and then sent invites behind a busy flag and an activity HUD, and updateDisplay then shows
 * either one of three notice panels or the list. populateListAdapter turns the model into HashMap
 * rows keyed by "type", "label", "detail", "object", "value" and "allowed", and the inner
 * adapter's getView picks a layout from each row's "type". Switch changes go through ExositeAgent
 * and, on success, update the local model. Refreshes run on every resume and on two local
 * broadcasts registered in onCreate and unregistered in onDestroy.
 */
package com.welsavik.views;

import android.app.Activity;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lorribex.helpers.AlertHelper;
import com.lorribex.helpers.AppHelper;
import com.lorribex.helpers.CompletionCallback;
import com.lorribex.service.ServiceAgentCallback;
import com.lorribex.session.SessionManager;
import com.lorribex.ui.ActivityHUD;
import com.welsavik.AppController;
import com.welsavik.R;
import com.welsavik.managers.AppManager;
import com.welsavik.managers.DCMManager;
import com.welsavik.managers.ExositeAgent;
import com.welsavik.models.Invite;
import com.welsavik.models.InviteOwnerOptions;
import com.welsavik.models.Schedule;

import java.util.ArrayList;
import java.util.HashMap;

import trikita.log.Log;

public class UsersFragment extends ListFragment {
    private static final String TAG = "UsersFragment";

    /**
     * Row kinds stored under the "type" key of each row map; getView and onListItemClick both
     * switch on them. The NO_SLIDER kinds are used for invites that are not accepted and show a
     * status word in place of a switch.
     */
    private final static int LIST_TYPE_HEADING = 0;
    private final static int LIST_TYPE_INVITE = 1;
    private final static int LIST_TYPE_SHARE_FULL = 2;
    private final static int LIST_TYPE_SHARE_LIMITED = 3;
    private final static int LIST_TYPE_ADD = 4;
    private final static int LIST_TYPE_DISABLE_ALL = 5;
    private final static int LIST_TYPE_SHARE_FULL_NO_SLIDER = 6;
    private final static int LIST_TYPE_SHARE_LIMITED_NO_SLIDER = 7;

    /**
     * Busy flag for fetchData: set when a request chain starts and cleared when it ends, whether
     * owner options fail or the invites call completes. A call made while it is true completes at
     * once with success false.
     */
    private boolean fetching = false;

    /**
     * Reads rows straight from the list it was built with, so getItem, getCount and clear all act
     * on that same list. The resource id passed to the base class is -1 because getView inflates
     * its own layouts and never uses the base class's.
     */
    private class ListArrayAdapter extends ArrayAdapter {
        private final Context context;
        private final ArrayList<Object> values;

        public ListArrayAdapter(Context context, ArrayList<Object> values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused; every call inflates a new row for the row's type, so a
            // row's switch listener is always attached fresh.
            final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = null;

            @SuppressWarnings("unchecked")
            final HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);

            // Every row map must hold an Integer under "type"; it is unboxed here, and the case
            // chosen decides which other keys are read.
            switch ((int) item.get("type")) {
                case LIST_TYPE_HEADING:
                    rowView = inflater.inflate(R.layout.list_row_title, parent, false);

                    TextView label = (TextView) rowView.findViewById(R.id.label);
                    label.setText(item.get("label").toString());
                    break;

                case LIST_TYPE_DISABLE_ALL:
                    rowView = inflater.inflate(R.layout.list_row_label_onoff, parent, false);

                    TextView labelSwitch = (TextView) rowView.findViewById(R.id.label);
                    labelSwitch.setText(item.get("label").toString());

                    Switch swSwitch = (Switch) rowView.findViewById(R.id.switchOnOff);
                    // "value" holds the inverse of the owner's sharesAllowed, so a checked switch
                    // means limited shares are disabled.
                    swSwitch.setChecked((Boolean) item.get("value"));
                    // The listener is attached after setChecked, so setting the initial state does
                    // not call switchValueChangedAllShares.
                    swSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            switchValueChangedAllShares(isChecked);
                        }
                    });
                    break;

                case LIST_TYPE_SHARE_FULL:
                    final Invite inviteF = (Invite) item.get("object");

                    rowView = inflater.inflate(R.layout.list_row_detail_onoff, parent, false);

                    TextView mainF = (TextView) rowView.findViewById(R.id.lblMain);
                    mainF.setText(item.get("label").toString());
                    TextView detailF = (TextView) rowView.findViewById(R.id.lblDetail);
                    detailF.setText(item.get("detail").toString());

                    Switch switchOnOffF = (Switch) rowView.findViewById(R.id.switchOnOff);
                    // Checked only when the schedule status is Accepted; the listener is attached
                    // afterwards so this initial value does not send an action.
                    switchOnOffF.setChecked((inviteF.schedule.status == Schedule.ScheduleStatus.Accepted));
                    switchOnOffF.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            // Passes the Invite stored under "object", which
                            // switchValueChangedInvite casts back and updates after a successful
                            // call.
                            switchValueChangedInvite(isChecked, item.get("object"));
                        }
                    });
                    break;

                case LIST_TYPE_SHARE_FULL_NO_SLIDER:
                    final Invite inviteFNS = (Invite) item.get("object");

                    rowView = inflater.inflate(R.layout.list_row_detail_value, parent, false);

                    TextView mainFNS = (TextView) rowView.findViewById(R.id.lblMain);
                    mainFNS.setText(item.get("label").toString());
                    TextView detailFNS = (TextView) rowView.findViewById(R.id.lblDetail);
                    detailFNS.setText(item.get("detail").toString());

                    // Shows the readable status in upper case, except Canceled, which is shown as
                    // "DECLINED".
                    String valueFNS = inviteFNS.schedule.status.toReadableString().toUpperCase();
                    if (inviteFNS.schedule.status == Schedule.ScheduleStatus.Canceled) valueFNS = "DECLINED";
                    TextView valueFNSValue = (TextView) rowView.findViewById(R.id.lblValue);
                    valueFNSValue.setText(valueFNS);
                    break;

                case LIST_TYPE_SHARE_LIMITED:
                    final Invite inviteL = (Invite) item.get("object");

                    rowView = inflater.inflate(R.layout.list_row_detail_onoff, parent, false);

                    TextView mainL = (TextView) rowView.findViewById(R.id.lblMain);
                    mainL.setText(item.get("label").toString());
                    TextView detailL = (TextView) rowView.findViewById(R.id.lblDetail);
                    detailL.setText(item.get("detail").toString());

                    Switch switchOnOffL = (Switch) rowView.findViewById(R.id.switchOnOff);
                    switchOnOffL.setChecked((inviteL.schedule.status == Schedule.ScheduleStatus.Accepted));
                    // "allowed" carries the owner's sharesAllowed, so while all limited shares are
                    // disabled each limited switch is greyed out and cannot be toggled.
                    switchOnOffL.setEnabled((boolean) item.get("allowed"));
                    switchOnOffL.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            switchValueChangedInvite(isChecked, item.get("object"));
                        }
                    });
                    break;

                case LIST_TYPE_SHARE_LIMITED_NO_SLIDER:
                    final Invite inviteLNS = (Invite) item.get("object");

                    rowView = inflater.inflate(R.layout.list_row_detail_value, parent, false);

                    TextView mainLNS = (TextView) rowView.findViewById(R.id.lblMain);
                    mainLNS.setText(item.get("label").toString());
                    TextView detailLNS = (TextView) rowView.findViewById(R.id.lblDetail);
                    detailLNS.setText(item.get("detail").toString());

                    String valueLNS = inviteLNS.schedule.status.toReadableString().toUpperCase();
                    // Same status text rule as the full-access rows: Canceled reads as "DECLINED",
                    // any other status as its upper-cased readable form.
                    if (inviteLNS.schedule.status == Schedule.ScheduleStatus.Canceled) valueLNS = "DECLINED";
                    TextView valueLNSValue = (TextView) rowView.findViewById(R.id.lblValue);
                    valueLNSValue.setText(valueLNS);
                    break;

                case LIST_TYPE_ADD:
                    rowView = inflater.inflate(R.layout.list_row_button_icon, parent, false);

                    TextView name = (TextView) rowView.findViewById(R.id.lblName);
                    name.setTextColor(getResources().getColor(R.color.genie_red));
                    name.setText(item.get("label").toString());

                    // The "image" value is a drawable name ("button_add" for the Add row) that
                    // AppHelper resolves to a resource id.
                    int image = AppHelper.getResourceId(getActivity(), item.get("image").toString(), "drawable");
                    ImageView ivAdd = (ImageView) rowView.findViewById(R.id.ivMain);
                    if (ivAdd != null) ivAdd.setImageResource(image);
                    break;
            }

            return rowView;
        }

        @Override
        public Object getItem(final int position) {
            // Positions outside the list give null rather than throwing; callers that cast the
            // result must expect that.
            if (position < 0) return null;
            if (position >= values.size()) return null;

            return values.get(position);
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public void clear() {
            values.clear();
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, since rows are rebuilt from scratch on each populate.
            return position;
        }
    }

    /**
     * After a logout broadcast, refreshData finds the session logged out and updateDisplay shows
     * the not-logged-in panel with an empty list. The broadcast is ignored unless the current
     * context is a TabbedActivity.
     */
    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "#################### " + intent.getAction());

            if (!(AppController.currentContext instanceof TabbedActivity)) return;

            refreshData();
        }
    };

    /**
     * Rebuilds the list when user data has been refreshed elsewhere, again only while the current
     * context is a TabbedActivity.
     */
    private final BroadcastReceiver userDataRefreshedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "#################### " + intent.getAction());

            if (!(AppController.currentContext instanceof TabbedActivity)) return;

            refreshData();
        }
    };

    public UsersFragment() {
    }

    public static UsersFragment newInstance() {
        return new UsersFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "########## onCreate; savedInstanceState=" + savedInstanceState);

        super.onCreate(savedInstanceState);

        // register broadcast receivers
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(logoutReceiver, new IntentFilter("NOTIF_LOGOUT"));
        // Both receivers are registered here and unregistered in onDestroy, so they stay live
        // while the fragment's view is destroyed and recreated. The action strings must match the
        // ones the senders broadcast.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userDataRefreshedReceiver, new IntentFilter("NOTIF_USER_DATA_REFRESH_SUCCESS"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "########## onCreateView; savedInstanceState=" + savedInstanceState);

        super.onCreateView(inflater, container, savedInstanceState);

        // setup the list
        ArrayList<Object> alist = new ArrayList<Object>();
        // A new empty adapter is set each time the view is created; rows are filled in later by
        // populateListAdapter once data is known.
        ArrayAdapter adapter = new ListArrayAdapter(getActivity(), alist);
        setListAdapter(adapter);

        // Needed so onCreateOptionsMenu is called, which hides the activity's menu items and sets
        // the title for this tab.
        setHasOptionsMenu(true);

        // get the root view
        final View rootView = inflater.inflate(R.layout.fragment_users, container, false);

        ImageView ivNoDevice = (ImageView) rootView.findViewById(R.id.ivNoDevice);
        ImageView ivNoDeviceCrossout = (ImageView) rootView.findViewById(R.id.ivNoDeviceCrossout);

        // Both the device image and its cross-out overlay start device setup; the null checks let
        // a layout omit either one.
        if (ivNoDevice != null) {
            ivNoDevice.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AppManager.sharedInstance().startSetup();
                }
            });
        }

        if (ivNoDeviceCrossout != null) {
            ivNoDeviceCrossout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AppManager.sharedInstance().startSetup();
                }
            });
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.v(TAG, "########## onCreateOptionsMenu");

        // hide the menu items
        for (int i=0; i<menu.size(); i++) menu.getItem(i).setVisible(false);
        // Every menu item is hidden while this fragment's menu is built, and the action bar title
        // is set to this screen's name.
        getActivity().getActionBar().setTitle("Users");

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        Log.v(TAG, "########## onActivityCreated; savedInstanceState=" + savedState);

        super.onActivityCreated(savedState);
    }

    @Override
    public void onViewStateRestored(Bundle inState) {
        Log.v(TAG, "########## onViewStateRestored; inState=" + inState);

        super.onViewStateRestored(inState);
    }

    @Override
    public void onStart() {
        Log.v(TAG, "########## onStart");

        super.onStart();
    }

    @Override
    public void onResume() {
        Log.v(TAG, "########## onResume");

        super.onResume();

        // Refreshes on every resume, so returning from InviteAddActivity after adding or editing a
        // share shows the new data.
        refreshData();
    }

    @Override
    public void onPause() {
        Log.v(TAG, "########## onPause");

        super.onPause();
    }

    @Override
    public void onStop() {
        Log.v(TAG, "########## onStop");

        super.onStop();
    }

    @Override
    public void onDestroyOptionsMenu() {
        Log.v(TAG, "########## onDestroyOptionsMenu");

        super.onDestroyOptionsMenu();
    }

    @Override
    public void onDestroyView() {
        Log.v(TAG, "########## onDestroyView");

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "########## onDestroy");

        // unregister broadcast receivers
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(logoutReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userDataRefreshedReceiver);

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Log.v(TAG, "########## onDetach");

        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(TAG, "########## onSaveInstanceState; outState=" + outState);

        super.onSaveInstanceState(outState);
    }

    /**
     * Skips the network when there is nothing to show a list for. Example: logged in, 0 sent
     * invites, 1 device, 0 doors gives no fetch, and updateDisplay shows the no-door panel. With 0
     * invites, 2 devices and 1 door it fetches. With any cached invites it fetches whatever the
     * counts. The check uses the cached invitesSent list from before the fetch.
     */
    public void refreshData() {
        Log.d(TAG, "refreshData");

        boolean loggedIn = SessionManager.sharedInstance().isLoggedIn();
        int invitesCount = DCMManager.sharedInstance().invitesSent.size();
        int myDeviceCount = DCMManager.sharedInstance().configuration.myDeviceCount();
        int myDoorCount = DCMManager.sharedInstance().configuration.myDoorCount();
        if (!loggedIn || ((invitesCount == 0) && ((myDeviceCount == 0) || (myDoorCount == 0)))) {
            // nothing to get from the cloud, so just do a display update
            updateDisplay();
            return;
        }

        // The success flag is ignored; the display is updated after every completion, including
        // when fetchData ends early because a fetch is already running.
        fetchData(new CompletionCallback() {
            public void onCompletion(boolean success, Object object) {
                super.onCompletion(success, object);

                // update the UI
                updateDisplay();
            }
        });
    }

    /**
     * Calls DCMManager.getOwnerOptions and then, only if that succeeds, getInvites, and reports
     * once through callback. When logged out it completes with true and no object; when busy it
     * completes with false. callback may be null.
     */
    public void fetchData(final CompletionCallback callback) {
        Log.d(TAG, "fetchData");

        // get out if not logged in
        if (!SessionManager.sharedInstance().isLoggedIn()) {
            if (callback != null) callback.onCompletion(true, null);
            return;
        }

        // get out early if busy
        if (fetching) {
            if (callback != null) callback.onCompletion(false, null);
            return;
        }
        fetching = true;

        // show the HUD if necessary
        final boolean isHUDVisible = ActivityHUD.sharedInstance().isVisible;
        if (!isHUDVisible)
            ActivityHUD.sharedInstance().showHUD(this, "Refreshing Data", "Please wait a moment.");

        // get owner options to see if sharing is enabled
        DCMManager.sharedInstance().getOwnerOptions(new CompletionCallback() {
            @Override
            public void onCompletion(boolean success, Object object) {
                super.onCompletion(success, object);

                // If owner options fail, the chain stops here: invites are not requested, the flag
                // is cleared and the caller gets false with the returned object.
                if (!success) {
                    // remove the HUD if necessary
                    if (!isHUDVisible) ActivityHUD.sharedInstance().hideHUD(this);

                    // error
                    Log.e(TAG, "Unable to get owner options");
                    fetching = false;
                    if (callback != null) callback.onCompletion(false, object);
                    return;
                }

                // get invites this user has sent
                DCMManager.sharedInstance().getInvites(new CompletionCallback() {
                    @Override
                    public void onCompletion(boolean success, Object object) {
                        super.onCompletion(success, object);

                        // remove the HUD if necessary
                        if (!isHUDVisible) ActivityHUD.sharedInstance().hideHUD(this);

                        // Cleared before the caller is notified, so a callback that starts another
                        // fetch is not rejected as busy.
                        fetching = false;
                        if (!success) {
                            // error
                            if (callback != null) callback.onCompletion(false, object);
                            return;
                        }

                        // done
                        if (callback != null) callback.onCompletion(success, object);
                    }
                });
            }
        });
    }

    /**
     * Callers set DCMManager.selectedInvite first: null from the Add row for a new share, or the
     * tapped Invite to edit it.
     */
    public void showInviteAddEdit() {
        Log.d(TAG, "NAV: showInviteAdd");

        // unfocus any input field
        AppHelper.hideKeyboard();

        // launch the activity
        Intent intent = new Intent(getActivity(), InviteAddActivity.class);
        startActivity(intent);
    }

    /*
     *  Display
     */
    private void clearDisplay() {
        clearListAdapter();

        // update the UI
        refreshListAdapter();
    }

    private void updateDisplay() {
        // getView() is null before onCreateView and after onDestroyView; the overload below
        // returns at once in that case.
        updateDisplay(getView());
    }

    private void updateDisplay(View rootView) {
        Log.v(TAG, "########## updateDisplay; view=" + rootView);

        // ---- framework control
        if (rootView == null) return;

        // reference needed views
        ListView listView = getListView();
        // These three notice panels are all hidden first, so at most one of them is made visible
        // by the checks below.
        LinearLayout layNotLoggedIn = (LinearLayout) rootView.findViewById(R.id.layNotLoggedIn);
        LinearLayout layNoDevice = (LinearLayout) rootView.findViewById(R.id.layNoDevice);
        LinearLayout layNoDoor = (LinearLayout) rootView.findViewById(R.id.layNoDoor);
        layNotLoggedIn.setVisibility(View.GONE);
        layNoDevice.setVisibility(View.GONE);
        layNoDoor.setVisibility(View.GONE);

        // When logged out, the rows are cleared and the list hidden, so no share data stays on
        // screen.
        if (!SessionManager.sharedInstance().isLoggedIn()) {
            clearListAdapter();
            listView.setVisibility(View.GONE);
            layNotLoggedIn.setVisibility(View.VISIBLE);
            return;
        }

        // if user has no shares and lacks a device or door, show the matching notice
        if ((DCMManager.sharedInstance().invitesSent.size() == 0)) {
            // Notices apply only when there are no sent invites. The device check comes before the
            // door check, so with 0 devices and 0 doors the no-device panel is the one shown. Once
            // any invite exists, the list shows whatever the counts.
            if (DCMManager.sharedInstance().configuration.myDeviceCount() == 0) {
                clearListAdapter();
                listView.setVisibility(View.GONE);
                layNoDevice.setVisibility(View.VISIBLE);
                return;
            }

            if (DCMManager.sharedInstance().configuration.myDoorCount() == 0) {
                clearListAdapter();
                listView.setVisibility(View.GONE);
                layNoDoor.setVisibility(View.VISIBLE);
                return;
            }
        }

        // show the list
        listView.setVisibility(View.VISIBLE);

        // populate the list adapter with the new data
        populateListAdapter();
    }

    /*
     *  User interaction
     */
    private void switchValueChangedAllShares(boolean isOn) {
        Log.d(TAG, "ACTION: switchValueChangedAllShares - isChecked=" + isOn);

        // The switch means "disable all", so on maps to sharesAllowed false and off to true.
        final boolean sharesAllowed = !isOn;

        InviteOwnerOptions ownerOptions = new InviteOwnerOptions();
        ownerOptions.sharesAllowed = sharesAllowed;

        // The word gets a "d" added in the messages, giving "disabled" or "enabled".
        final String actionString = isOn ? "disable" : "enable";

        // The local owner options change only after the service reports success; updateDisplay
        // then rebuilds the rows so every limited switch's enabled state follows the new value.
        ExositeAgent.sharedInstance().updateOwnerOptions(ownerOptions, new ServiceAgentCallback() {
            public void onSuccess(Object object) {
                super.onSuccess(object);

                // store the new owner options
                DCMManager.sharedInstance().ownerOptions.sharesAllowed = sharesAllowed;
                updateDisplay();

                AlertHelper.showToast(getActivity(), "All shared access " + actionString + "d successfully.", Toast.LENGTH_LONG);
            }

            public void onFailure(Exception e) {
                super.onFailure(e);

                String msg = "Unable to " + actionString + " all shared access";
                Log.e(TAG, "ERROR: " + msg + "; error=" + e.getLocalizedMessage());

                AlertHelper.showError(msg);
            }
        });
    }

    private void switchValueChangedInvite(boolean isOn, Object object) {
        Log.d(TAG, "ACTION: switchValueChangedInvite - isChecked=" + isOn);

        final Invite invite = (Invite) object;
        // On maps to the Enable action and off to Disable; the locally stored status follows only
        // on success.
        Invite.InviteAction action = isOn ? Invite.InviteAction.Enable : Invite.InviteAction.Disable;
        final String actionString = isOn ? "enable" : "disable";

        ExositeAgent.sharedInstance().actionOnInvite(invite, action, new ServiceAgentCallback() {
            // On success the Invite's schedule status becomes Accepted or Paused. The list is not
            // rebuilt here, since the switch already shows the new position.
            public void onSuccess(Object object) {
                super.onSuccess(object);

                // store the new schedule status
                invite.schedule.status = isOn ? Schedule.ScheduleStatus.Accepted : Schedule.ScheduleStatus.Paused;

                AlertHelper.showToast(getActivity(), "Shared access " + actionString + "d successfully.", Toast.LENGTH_LONG);
            }

            public void onFailure(Exception e) {
                super.onFailure(e);

                String msg = "Unable to " + actionString + " shared access";
                Log.e(TAG, "ERROR: " + msg + "; error=" + e.getLocalizedMessage());

                AlertHelper.showError(msg);
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.d(TAG, "ACTION: onListItemClick - position=" + position);

        @SuppressWarnings("unchecked")
        HashMap<String, Object> item = (HashMap<String, Object>) getListAdapter().getItem(position);
        switch ((int) item.get("type")) {
            case LIST_TYPE_ADD:
                // prepare and show the add/edit view
                DCMManager.sharedInstance().selectedInvite = null;
                showInviteAddEdit();
                break;

            case LIST_TYPE_SHARE_FULL:
            case LIST_TYPE_SHARE_FULL_NO_SLIDER:
            case LIST_TYPE_SHARE_LIMITED:
            case LIST_TYPE_SHARE_LIMITED_NO_SLIDER:
                // prepare and show the add/edit view
                DCMManager.sharedInstance().selectedInvite = (Invite) item.get("object");
                showInviteAddEdit();
                break;
        }
    }

    /*
     *  List management
     */
    private void clearListAdapter() {
        // Empties the shared row list and tells the list view, so a hidden or notice state never
        // keeps stale rows behind it.
        ArrayAdapter adapter = (ArrayAdapter) getListAdapter();
        if (adapter == null) return;

        adapter.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Rows are built in a fixed order: the Add row, then the full-access heading and its rows,
     * then the limited-access heading, the disable-all row and the limited rows. A heading appears
     * only when its count is above zero.
     */
    private void populateListAdapter() {
        ArrayAdapter adapter = (ArrayAdapter) getListAdapter();
        if (adapter == null) return;

        // Starts from an empty list, so repeated refreshes never duplicate rows.
        clearListAdapter();

        // determine share access counts
        int myDeviceCount = DCMManager.sharedInstance().configuration.myDeviceCount();
        int myDoorCount = DCMManager.sharedInstance().configuration.myDoorCount();
        // The counts cover every sorted invite and decide which headings appear and whether the
        // share limit has been reached.
        ArrayList<Invite> childInvites = DCMManager.sharedInstance().invitesSentSorted();
        int accessFullCount = 0;
        int accessLimitedCount = 0;
        for (Invite childInvite : childInvites) {
            if (childInvite.isFullAccess())
                accessFullCount += 1;
            else
                accessLimitedCount += 1;
        }

        // if the user can add more shares and has a device and door, add the Add row first
        if ((myDeviceCount > 0) && (myDoorCount > 0) && (accessFullCount + accessLimitedCount < getResources().getInteger(R.integer.max_shares))) {
            // The Add row appears only with at least one device, one door and fewer shares than
            // the max_shares resource. Example: with a limit of 5, 3 full and 2 limited shares
            // total 5, which is not below 5, so no Add row is added.
            HashMap<String, Object> mapRow = new HashMap<String, Object>();
            mapRow.put("type", LIST_TYPE_ADD);
            mapRow.put("image", "button_add");
            mapRow.put("label", "Add shared access");
            adapter.add(mapRow);
        }

        // all full access items
        if (accessFullCount > 0) {
            HashMap<String, Object> mapRow = new HashMap<String, Object>();
            mapRow.put("type", LIST_TYPE_HEADING);
            mapRow.put("label", "FULL ACCESS SHARES");
            adapter.add(mapRow);

            for (Invite childInvite : childInvites) {
                // Invites without a schedule or recipient are skipped, because the rows read
                // toUser.email and getView reads schedule.status.
                if ((childInvite.schedule == null) || (childInvite.toUser == null)) continue;
                if (!childInvite.isFullAccess()) continue;

                mapRow = new HashMap<String, Object>();
                // Accepted invites get a switch row; any other invite gets a row that shows its
                // status text.
                if (childInvite.isAccepted())
                    mapRow.put("type", LIST_TYPE_SHARE_FULL);
                else
                    mapRow.put("type", LIST_TYPE_SHARE_FULL_NO_SLIDER);
                mapRow.put("label", childInvite.toUser.email);
                mapRow.put("detail", childInvite.name);
                mapRow.put("object", childInvite);
                adapter.add(mapRow);

            }
        }

        // all limited access items
        if (accessLimitedCount > 0) {
            // Read once here and used twice: inverted as the disable-all switch's "value", and as
            // each limited row's "allowed" flag.
            boolean sharesAllowed = DCMManager.sharedInstance().ownerOptions.sharesAllowed;

            HashMap<String, Object> mapRow = new HashMap<String, Object>();
            mapRow.put("type", LIST_TYPE_HEADING);
            mapRow.put("label", "LIMITED ACCESS SHARES");
            adapter.add(mapRow);

            mapRow = new HashMap<String, Object>();
            mapRow.put("type", LIST_TYPE_DISABLE_ALL);
            mapRow.put("label", "Disable All Limited Access Shares");
            mapRow.put("value", !sharesAllowed);
            adapter.add(mapRow);

            for (Invite childInvite : childInvites) {
                if ((childInvite.schedule == null) || (childInvite.toUser == null)) continue;
                if (childInvite.isFullAccess()) continue;

                mapRow = new HashMap<String, Object>();
                // Same choice as for full access: accepted invites get a switch, others a status
                // text row.
                if (childInvite.isAccepted())
                    mapRow.put("type", LIST_TYPE_SHARE_LIMITED);
                else
                    mapRow.put("type", LIST_TYPE_SHARE_LIMITED_NO_SLIDER);
                mapRow.put("label", childInvite.toUser.email);
                mapRow.put("detail", childInvite.name);
                mapRow.put("object", childInvite);
                mapRow.put("allowed", sharesAllowed);
                adapter.add(mapRow);
            }
        }

        // update the display
        refreshListAdapter();
    }

    private void refreshListAdapter() {
        // Posts the change notice through the activity's UI thread, so callers from any thread can
        // use it; it does nothing when there is no adapter or the fragment is detached.
        final ArrayAdapter adapter = (ArrayAdapter) getListAdapter();
        if (adapter == null) return;

        Activity activity = getActivity();
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }
}
