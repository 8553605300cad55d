/*
 * Builds and shows the Doors tab as a single list of rows, one per heading, invite, door
 * controller, door, info message and help link, all read from the shared DCMManager state. Each
 * row is a HashMap whose "type" key picks both how ListArrayAdapter draws it and what
 * onListItemClick does with a tap. refreshData runs on every onResume and whenever a logout or
 * user-data-refresh local broadcast arrives while a TabbedActivity is current; it rebuilds the
 * rows, notifies the adapter and then swaps in the not-logged-in panel if the session has no user.
 * Taps hand the chosen Device, Door or Invite to DCMManager and then start the matching edit or
 * setup activity.
 */
package com.welsavik.views;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorribex.helpers.AppHelper;
import com.lorribex.helpers.CompletionCallback;
import com.lorribex.session.SessionManager;
import com.welsavik.AppController;
import com.welsavik.R;
import com.welsavik.managers.AppManager;
import com.welsavik.managers.DCMManager;
import com.welsavik.managers.NetworkManager;
import com.welsavik.models.Device;
import com.welsavik.models.Door;
import com.welsavik.models.Invite;
import com.welsavik.models.Location;
import com.welsavik.models.PendingSetup;
import com.welsavik.models.Schedule;

import java.util.ArrayList;
import java.util.HashMap;

import trikita.log.Log;

/**
 * List fragment for the Doors tab; the list content is rebuilt from scratch on each refresh, never
 * patched in place.
 */
public class DoorsFragment extends ListFragment {
    /**
     * Takes no arguments, so there is no Bundle to restore; all state comes from the shared
     * managers.
     */
    public static DoorsFragment newInstance() {
        DoorsFragment f = new DoorsFragment();
        return f;
    }

    private static final String TAG = "DoorsFragment";

    /**
     * Row kinds stored under each row's "type" key; getView and onListItemClick both switch on
     * these values, so a new kind needs a case in both places.
     */
    private static final int TYPE_HEADING = 0;
    private static final int TYPE_HEADING_BUTTON = 1;
    private static final int TYPE_TIP = 2;
    private static final int TYPE_INFO = 3;
    private static final int TYPE_INVITE = 4;
    private static final int TYPE_DEVICE_ADD = 10;
    private static final int TYPE_DEVICE = 11;
    private static final int TYPE_DOOR = 22;
    private static final int TYPE_HELP_VIDEO = 40;

    /**
     * Listens for NOTIF_LOGOUT from onCreate to onDestroy. It only rebuilds when a TabbedActivity
     * is current; refreshData then finds the session logged out and updateDisplay shows the
     * not-logged-in panel.
     */
    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String notif = intent.getAction();
            Log.i(TAG, "#################### " + notif);
            if (!(AppController.currentContext instanceof TabbedActivity)) return;
            refreshData();
        }
    };

    /**
     * Same handling as the logout receiver, for NOTIF_USER_DATA_REFRESH_SUCCESS, so the list picks
     * up newly loaded devices and invites.
     */
    private final BroadcastReceiver userDataRefreshedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String notif = intent.getAction();
            Log.i(TAG, "#################### " + notif);
            if (!(AppController.currentContext instanceof TabbedActivity)) return;
            refreshData();
        }
    };

//********************
//* Lifecycle Methods
//********************

    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        Log.v(TAG, "########## setMenuVisibility - menuVisible=" + menuVisible);
        super.setMenuVisibility(menuVisible);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.v(TAG, "########## setUserVisibleHint - isVisibleToUser=" + isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
        // Consumes the one-shot auto-start flag once the attached tab is shown; resetting it after
        // launching setup stops later visibility changes from opening setup again.
        if (isVisibleToUser && isAdded() && AppManager.shouldAutoStartSetup) {
            showAddDevice();
            AppManager.shouldAutoStartSetup = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "########## onCreate; savedInstanceState=" + savedInstanceState);
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so both receivers outlive view teardown
        // and recreation and fire whenever the fragment exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(logoutReceiver, new IntentFilter("NOTIF_LOGOUT"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userDataRefreshedReceiver, new IntentFilter("NOTIF_USER_DATA_REFRESH_SUCCESS"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "########## onCreateView; savedInstanceState=" + savedInstanceState);
        super.onCreateView(inflater, container, savedInstanceState);
        // A fresh empty adapter is set each time the view is built; the rows are added later, when
        // onResume calls refreshData.
        setListAdapter(new ListArrayAdapter(getActivity(), new ArrayList<Object>()));

        // Needed, or onCreateOptionsMenu below is never called for this fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_doors, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.v(TAG, "########## onCreateOptionsMenu");
        // Hides every item already in the shared menu, so no other tab's actions show on this tab,
        // and then sets the title.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        getActivity().getActionBar().setTitle("Doors");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "########## onActivityCreated; savedInstanceState=" + savedInstanceState);
        super.onActivityCreated(savedInstanceState);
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
        // Rebuilding on every resume picks up changes to DCMManager made by the setup and edit
        // activities this fragment starts.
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
        // getActivity() is still attached during onDestroy, so the same LocalBroadcastManager used
        // in onCreate is reached for the unregister.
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


//******************
//* Helper Methods
//******************

    private void clearDisplay() {
        // Empties the rows and then posts a redraw of the now-empty list.
        clearListAdapter();
        refreshListAdapter();
    }

    private void updateDisplay() {
        updateDisplay(getView());
    }

    /**
     * Returns early when the fragment has no view yet or no longer has one. The not-logged-in
     * panel is hidden first, so only the logged-out branch makes it visible again.
     */
    private void updateDisplay(View view) {
        Log.v(TAG, "########## updateDisplay; view=" + view);
        if (view == null) return;

        // Show Not Logged In message, or else enable
        LinearLayout notLoggedInLayout = (LinearLayout) view.findViewById(R.id.layNotLoggedIn);
        notLoggedInLayout.setVisibility(View.GONE);
        ListView listView = getListView();

        if (!SessionManager.sharedInstance().isLoggedIn()) {
            // Drops the rows that refreshData has just built, so no account data stays in the
            // adapter while logged out.
            clearListAdapter();
            listView.setVisibility(View.GONE);
            notLoggedInLayout.setVisibility(View.VISIBLE);
            return;
        }
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * populateListAdapter calls the callback before it returns, so the redraw and the login check
     * run right after the rows are built. If there is no adapter, populate returns without calling
     * back and the display isn't touched.
     */
    private void refreshData() {
        Log.d(TAG, "refreshData");
        populateListAdapter(new CompletionCallback() {
            public void onCompletion(boolean success, Object result) {
                super.onCompletion(success, result);
                refreshListAdapter();
                updateDisplay();
            }
        });
    }

    private void showVideo() {
        Log.d(TAG, "NAV: showVideo");
        // Opens the tutorial address held in the URL_INSTALL_VIDEO string resource through
        // AppHelper.openWeb.
        AppHelper.openWeb(getActivity(), getActivity().getResources().getString(R.string.URL_INSTALL_VIDEO));
    }

//************************
//* Navigation Methods
//************************

    private void showAddDevice() {
        // Starts a new controller setup. The pending setup is cleared first; the fields below are
        // then set on the object DCMManager holds after that reset: begin at the SetupSerial step,
        // remember the current wifi network, and mark it as a new setup in progress with no
        // pairing steps.
        Log.d(TAG, "NAV: showAddDevice");
        DCMManager.sharedInstance().clearPendingSetup();
        PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;
        pendingSetup.stepStartKey = "SetupSerial";
        pendingSetup.wifiNetwork = NetworkManager.sharedInstance().currentNetwork();
        pendingSetup.isNewSetup = true;
        pendingSetup.isSetupInProgress = true;
        pendingSetup.shouldShowPairingSteps = false;

        Intent intent = new Intent(getActivity(), SetupActivity.class);
        // The setup values live on the shared DCMManager rather than in intent extras, so they
        // must be set before this call.
        startActivity(intent);
    }

    private void showDevice(Device device) {
        Log.d(TAG, "NAV: showDevice");
        // The device is passed through DCMManager.selectedDevice, not the intent, so it must be
        // set before the activity starts.
        DCMManager.sharedInstance().selectedDevice = device;
        Intent intent = new Intent(getActivity(), DeviceEditActivity.class);
        startActivity(intent);
    }

    private void showDoor(Door door) {
        Log.d(TAG, "NAV: showDoor");
        // The door is passed through DCMManager.selectedDoor, set before the activity starts.
        DCMManager.sharedInstance().selectedDoor = door;
        Intent intent = new Intent(getActivity(), DoorEditActivity.class);
        startActivity(intent);
    }

    public void showInvite(Invite invite) {
        Log.d(TAG, "NAV: showInvite");
        // The invite is passed through DCMManager.selectedInvite; pending, available, unavailable
        // and invalid invite rows all open the same InviteAddActivity.
        DCMManager.sharedInstance().selectedInvite = invite;
        Intent intent = new Intent(getActivity(), InviteAddActivity.class);
        startActivity(intent);
    }


//***************
//* Actions
//***************

    // respond to list item selection
    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        Log.d(TAG, "ACTION: onListItemClick - position=" + position);

        // listview click events
        HashMap<String, Object> itemData = (HashMap<String, Object>) getListAdapter().getItem(position);
        Integer type = (Integer) itemData.get("type");

        switch (type) {
            case TYPE_INVITE:
                showInvite((Invite) itemData.get("object"));
                break;
            case TYPE_DEVICE_ADD:
            case TYPE_HEADING_BUTTON:
                showAddDevice();
                break;
            case TYPE_HELP_VIDEO:
                showVideo();
                break;
            case TYPE_DEVICE:
                showDevice((Device) itemData.get("object"));
                break;
            case TYPE_DOOR:
                showDoor((Door) itemData.get("object"));
                break;
        }
    }


//*****************
//* ListAdapter
//*****************

    private void clearListAdapter() {
        // ListArrayAdapter.clear only empties its list, so the change has to be announced here.
        ArrayAdapter adapter = (ArrayAdapter) getListAdapter();
        if (adapter == null) return;
        adapter.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds every row in a fixed order: pending invites, my door controllers with their doors,
     * available shares, unavailable shares, invalid shares, and help. It starts by clearing the
     * list, so calling it twice does not duplicate rows.
     */
    private void populateListAdapter(CompletionCallback callback) {
        clearListAdapter();
        ArrayAdapter adapter = (ArrayAdapter) getListAdapter();
        if (adapter == null) return;

        // Analyze and Categorize Invites
        int pendingCount = 0;
        int invalidCount = 0;
        int availableCount = 0;
        int unavailableCount = 0;
        for (Invite invite : DCMManager.sharedInstance().invitesReceived) {
            if (invite.schedule == null || invite.ownerEmail == null) continue;

            if (invite.schedule.status == Schedule.ScheduleStatus.Pending) {
                pendingCount++;
                continue;
            }
            if (invite.schedule.status == Schedule.ScheduleStatus.Invalid) {
                invalidCount++;
                continue;
            }
            if (invite.schedule.status == Schedule.ScheduleStatus.Paused) {
                unavailableCount++;
                continue;
            }
            if (!invite.isActionableNow()) {
                unavailableCount++;
                continue;
            }
            availableCount++;
        }

        // Pending Invites
        if (pendingCount > 0) {
            HashMap<String, Object> item;

            // Pending Invites
            item = new HashMap<>();
            item.put("type", TYPE_HEADING);
            item.put("label", "PENDING INVITES");
            adapter.add(item);

            // Pending Invite List
            for (Invite invite : DCMManager.sharedInstance().invitesReceived) {
                // Uses the same null checks as the counting pass, so the number of rows listed
                // matches pendingCount.
                if (invite.schedule == null || invite.ownerEmail == null || invite.schedule.status != Schedule.ScheduleStatus.Pending) continue;
                String name = invite.ownerName;
                item = new HashMap<>();
                item.put("type", TYPE_INVITE);
                item.put("label", name);
                item.put("name", invite.name);
                item.put("object", invite);
                adapter.add(item);
            }
        }

        // My Door Controllers
        int count = DCMManager.sharedInstance().configuration.myDeviceCount();
        if (count < getActivity().getResources().getInteger(R.integer.MAX_DOOR_CONTROLLERS)) {
            HashMap<String, Object> item;

            // Add Door Controller
            item = new HashMap<>();
            item.put("type", TYPE_HEADING_BUTTON);
            item.put("label", "MY DOOR CONTROLLERS");
            item.put("button_image", "button_add");
            item.put("button_label", "ADD");
            adapter.add(item);

            // Warn users with no devices
            if (count == 0) {
                item = new HashMap<>();
                item.put("type", TYPE_INFO);
                item.put("label", "You do not have any door controllers.");
                adapter.add(item);
            }
        } else {
            HashMap<String, Object> item;
            // My Door Controllers
            item = new HashMap<>();
            item.put("type", TYPE_HEADING);
            item.put("label", "MY DOOR CONTROLLERS");
            adapter.add(item);
        }

        // My Devices and Doors
        if (count > 0) {
            for (Location location : DCMManager.sharedInstance().configuration.locations) {
                if (location.isShare()) continue;
                for (Device device : location.activeDevices()) {
                    HashMap<String, Object> item;

                    // Device
                    item = new HashMap<>();
                    item.put("type", TYPE_DEVICE);
                    item.put("image", Device.iconImageForModel(device.model));
                    item.put("label", device.name);
                    // For example, serial 123 is shown as "#123" under the device name.
                    item.put("detail", "#" + device.serial);
                    item.put("object", device);
                    adapter.add(item);

                    // Doors
                    for (Door door : device.doors) {
                        if (!door.isIncluded()) continue; // exclude not selected
                        item = new HashMap<>();
                        item.put("type", TYPE_DOOR);
                        // A drawable name built from the door's icon value; getView resolves it by
                        // name through AppHelper.getResourceId.
                        item.put("image", "door_closed_" + door.icon);
                        item.put("label", door.name);
                        item.put("object", door);
                        adapter.add(item);
                    }
                }
            }
        }

        // Available Shares
        HashMap<String, Object> item;
        item = new HashMap<>();
        item.put("type", TYPE_HEADING);
        item.put("label", "AVAILABLE SHARES");
        adapter.add(item);

        // The rows here are picked by isValid and isActive, not by the first pass's buckets;
        // availableCount only decides whether this loop runs.
        if (availableCount > 0) {
            for (Invite invite : DCMManager.sharedInstance().invitesReceived) {
                if (!invite.isValid()) continue;
                if (!invite.isActive()) continue;
                item = new HashMap<>();
                item.put("type", TYPE_INVITE);
                item.put("label", invite.ownerName);
                item.put("name", invite.name);
                item.put("object", invite);
                adapter.add(item);
            }
        } else {
            item = new HashMap<>();
            item.put("type", TYPE_INFO);
            item.put("label", "You do not have any available shares.");
            adapter.add(item);
        }


        // Unavailable Shares
        item = new HashMap<>();
        item.put("type", TYPE_HEADING);
        item.put("label", "UNAVAILABLE SHARES");
        adapter.add(item);

        // Lists valid, inactive invites except pending ones, which have their own section above.
        if (unavailableCount > 0) {
            for (Invite invite : DCMManager.sharedInstance().invitesReceived) {
                if (!invite.isValid()) continue;
                if (invite.isActive()) continue;
                if (invite.schedule.status == Schedule.ScheduleStatus.Pending) continue;
                item = new HashMap<>();
                item.put("type", TYPE_INVITE);
                item.put("label", invite.ownerName);
                item.put("name", invite.name);
                item.put("object", invite);
                adapter.add(item);
            }
        } else {
            item = new HashMap<>();
            item.put("type", TYPE_INFO);
            item.put("label", "You do not have any unavailable shares.");
            adapter.add(item);
        }

        // Invalid Shares
        if (invalidCount > 0) {
            item = new HashMap<>();
            item.put("type", TYPE_HEADING);
            item.put("label", "INVALID SHARES");
            adapter.add(item);

            for (Invite invite : DCMManager.sharedInstance().invitesReceived) {
                if (invite.isValid()) continue;
                item = new HashMap<>();
                item.put("type", TYPE_INVITE);
                item.put("label", invite.ownerName);
                item.put("name", invite.name);
                item.put("object", invite);
                adapter.add(item);
            }
        }

        // Help
        item = new HashMap<>();
        item.put("type", TYPE_HEADING);
        item.put("label", "HELP");
        adapter.add(item);

        item = new HashMap<>();
        item.put("type", TYPE_HELP_VIDEO);
        item.put("image", "button_play");
        item.put("label", "View Installation Tutorial");
        adapter.add(item);

        // Called synchronously, always with success true and a null result. The adapter-null
        // return above skips it.
        if (callback != null) callback.onCompletion(true, null);
    }

    /**
     * Posts the change notice to the UI thread. When already on that thread, runOnUiThread runs it
     * right away.
     */
    private void refreshListAdapter() {
        final ArrayAdapter adapter = (ArrayAdapter) getListAdapter();
        if (adapter == null) return;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * The values list is the one passed to ArrayAdapter, so add() in populateListAdapter appends
     * to it and the overridden getCount and getItem read it directly. Resource id -1 is never
     * inflated, because getView picks a layout per row type.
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

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;

            // Each item is a row map built in populateListAdapter, with "type" always set and the
            // other keys depending on type.
            HashMap<String, Object> rowData = (HashMap<String, Object>) getItem(position);
            Integer type = (Integer) rowData.get("type");

            // A new view is inflated for every row and convertView is not consulted, so a
            // recycled view of one layout is never filled in as a different row type.
            switch (type) {
                case TYPE_HEADING:
                    view = inflater.inflate(R.layout.list_row_title, parent, false);
                    TextView lblLabel = (TextView) view.findViewById(R.id.label);
                    lblLabel.setTextColor(getResources().getColor(R.color.black));
                    lblLabel.setText(rowData.get("label").toString());
                    break;

                case TYPE_HEADING_BUTTON:
                    view = inflater.inflate(R.layout.list_row_title_button, parent, false);
                    TextView lblHeadingTitle = (TextView) view.findViewById(R.id.label);
                    lblHeadingTitle.setTextColor(getResources().getColor(R.color.black));
                    lblHeadingTitle.setText(rowData.get("label").toString());
                    TextView lblHeadingBtnLabel = (TextView) view.findViewById(R.id.btnLabel);
                    lblHeadingBtnLabel.setTextColor(getResources().getColor(R.color.black));
                    lblHeadingBtnLabel.setText(rowData.get("button_label").toString());
                    ImageView ivHeadingBtnIcon = (ImageView) view.findViewById(R.id.btnImage);
                    // The drawable is looked up by its name from the row map, for example
                    // "button_add" for the ADD heading.
                    int resBtnId = AppHelper.getResourceId(getActivity(), rowData.get("button_image").toString(), "drawable");
                    if (ivHeadingBtnIcon != null) ivHeadingBtnIcon.setImageResource(resBtnId);
                    break;

                case TYPE_TIP:
                    view = inflater.inflate(R.layout.list_row_tip, parent, false);
                    TextView lblTipMsg = (TextView) view.findViewById(R.id.label);
                    lblTipMsg.setTextColor(getResources().getColor(R.color.black));
                    lblTipMsg.setText(rowData.get("label").toString());
                    break;

                case TYPE_INFO:
                    view = inflater.inflate(R.layout.list_row_info, parent, false);
                    TextView lblInfoMsg = (TextView) view.findViewById(R.id.label);
                    lblInfoMsg.setTextColor(getResources().getColor(R.color.black));
                    lblInfoMsg.setText(rowData.get("label").toString());
                    break;

                case TYPE_INVITE:
                    view = inflater.inflate(R.layout.list_row_detail_extra, parent, false);
                    TextView lblInviteMain = (TextView) view.findViewById(R.id.lblMain);
                    lblInviteMain.setTextColor(getResources().getColor(R.color.black));
                    lblInviteMain.setText(rowData.get("label").toString());
                    TextView lblInviteDetail = (TextView) view.findViewById(R.id.lblDetail);
                    lblInviteDetail.setTextColor(getResources().getColor(R.color.black));
                    lblInviteDetail.setText(rowData.get("name").toString());
                    break;

                case TYPE_HELP_VIDEO:
                    view = inflater.inflate(R.layout.list_row_button_icon, parent, false);
                    TextView lblName0 = (TextView) view.findViewById(R.id.lblName);
                    lblName0.setTextColor(getResources().getColor(R.color.black));
                    lblName0.setText(rowData.get("label").toString());
                    int resId0 = AppHelper.getResourceId(getActivity(), rowData.get("image").toString(), "drawable");
                    ImageView iv0 = (ImageView) view.findViewById(R.id.ivMain);
                    if (iv0 != null) iv0.setImageResource(resId0);
                    break;

                case TYPE_DEVICE_ADD:
                    // Shares the help row's layout but draws its label in the genie_red colour.
                    view = inflater.inflate(R.layout.list_row_button_icon, parent, false);
                    TextView lblName3 = (TextView) view.findViewById(R.id.lblName);
                    lblName3.setTextColor(getResources().getColor(R.color.genie_red));
                    lblName3.setText(rowData.get("label").toString());
                    int resId3 = AppHelper.getResourceId(getActivity(), rowData.get("image").toString(), "drawable");
                    ImageView iv3 = (ImageView) view.findViewById(R.id.ivMain);
                    if (iv3 != null) iv3.setImageResource(resId3);
                    break;

                case TYPE_DEVICE: {
                    view = inflater.inflate(R.layout.list_row_button_icon_extra, parent, false);
                    ImageView ivDisc1 = (ImageView) view.findViewById(R.id.ivDisclosure);
                    ivDisc1.setVisibility(View.VISIBLE);
                    TextView lblName1 = (TextView) view.findViewById(R.id.lblName);
                    lblName1.setTextColor(getResources().getColor(R.color.black));
                    Device device = (Device) rowData.get("object");
                    // At most one suffix is added, and inactive wins over offline. For example,
                    // "Garage" not yet activated becomes "Garage - inactive", even if it is also
                    // offline. An empty name gets no suffix.
                    String name = (String) rowData.get("label");
                    if (name == null) name = "";
                    if (device != null) {
                        if (!device.isActivated) {
                            if (!name.isEmpty()) name += " - inactive";
                        } else if (device.status == Device.DeviceStatus.Offline) {
                            if (!name.isEmpty()) name += " - offline";
                        }
                    }
                    lblName1.setText(name);
                    TextView lblSub1 = (TextView) view.findViewById(R.id.lblSub);
                    lblSub1.setTextColor(getResources().getColor(R.color.black));
                    // The "#" plus serial text built in populateListAdapter.
                    lblSub1.setText(rowData.get("detail").toString());
                    int resId1 = AppHelper.getResourceId(getActivity(), rowData.get("image").toString(), "drawable");
                    ImageView iv1 = (ImageView) view.findViewById(R.id.ivMain);
                    if (iv1 != null) iv1.setImageResource(resId1);
                    break;
                }

                case TYPE_DOOR: {
                    view = inflater.inflate(R.layout.list_row_button_icon, parent, false);
                    ImageView ivDisc2 = (ImageView) view.findViewById(R.id.ivDisclosure);
                    Door door = (Door) rowData.get("object");
                    ivDisc2.setVisibility(View.VISIBLE);
                    TextView lblName2 = (TextView) view.findViewById(R.id.lblName);
                    lblName2.setTextColor(getResources().getColor(R.color.black));
                    String name2 = rowData.get("label").toString();
                    if (name2 == null) name2 = "";
                    if (door != null) {
                        // A door that isActive reports false for gets " - inactive" appended,
                        // unless its name is empty.
                        if (!door.isActive()) {
                            if (!name2.isEmpty()) name2 += " - inactive";
                        }
                    }
                    lblName2.setText(name2);
                    int resId2 = AppHelper.getResourceId(getActivity(), rowData.get("image").toString(), "drawable");
                    ImageView iv2 = (ImageView) view.findViewById(R.id.ivMain);
                    if (iv2 != null) iv2.setImageResource(resId2);
                    break;
                }

                default:
                    // Any type without its own case is drawn as an info row with a white
                    // background, showing its label.
                    view = inflater.inflate(R.layout.list_row_info, parent, false);
                    view.setBackgroundColor(getResources().getColor(R.color.white));
                    TextView lblDefaultLabel = (TextView) view.findViewById(R.id.label);
                    lblDefaultLabel.setTextColor(getResources().getColor(R.color.black));
                    lblDefaultLabel.setText(rowData.get("label").toString());
                    break;
            }

            return view;
        }

        @Override
        public Object getItem(int position) {
            // Returns null for positions outside the list instead of throwing.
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
            return position;
        }

    }


}
