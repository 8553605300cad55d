/*
 * Shows the signed-in user's schedule rules as a sectioned list, and lets the user add a rule,
 * open one for editing, or switch one on and off. A refresh comes from onResume or from the logout
 * and data-refreshed local broadcasts. It goes through refreshData, which may fetch rules with
 * fetchData before calling updateDisplay. updateDisplay picks the not-logged-in panel, the
 * no-device panel, the no-door panel or the list, and populateListAdapter rebuilds the list as
 * HashMap rows keyed by "type". ListArrayAdapter draws each row by that type, and a row's switch
 * calls switchValueChangedRule, which changes the rule at once and reverts it if the service
 * update fails.
 */
package com.welsavik.views;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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
import com.welsavik.models.Rule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import trikita.log.Log;

/**
 * The list content is rebuilt from DCMManager's in-memory rules and configuration on each display
 * update, rather than restored from saved instance state.
 */
public class RulesFragment extends ListFragment
{
    private static final String TAG = "RulesFragment";
    /**
     * Row type codes stored under the "type" key of each row map. onListItemClick and
     * ListArrayAdapter.getView both switch on them, so a new row kind needs a case in each.
     */
    private static final int LIST_TYPE_HEADING = 0;
    private static final int LIST_TYPE_RULE = 1;
    private static final int LIST_TYPE_ADD = 2;
    /**
     * Used for invalid rules: the row shows a status label instead of a switch, but clicking it
     * still opens the add/edit screen like a normal rule row.
     */
    private static final int LIST_TYPE_RULE_NO_SLIDER = 3;

    /**
     * Holds the layout's android.R.id.list view; updateDisplay reaches the list through
     * ListFragment's getListView.
     */
    private ListView mListView;


    ///////////////////////////////////////////////////////////////////////////
    /* Constructors and Initialization */

    public static RulesFragment newInstance()
    {
        // No arguments bundle is set; everything shown comes from shared managers when the display
        // is updated.
        RulesFragment f = new RulesFragment();
        return f;
    }

    /////////////////////////////////////////////////////////////////////////////

    // Broadcast receiver that receives notifications when user logs out.
    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i(TAG, "#################### " + intent.getAction());

            // The broadcast is ignored unless the app's current context is a TabbedActivity.
            // Activities such as SecurityAnswerActivity replace that context in onCreate, so the
            // refresh runs only while the tabbed screen is current.
            if (!(AppController.currentContext instanceof TabbedActivity))
                return;

            // Refresh data
            refreshData();
        }
    };

    // Broadcast receiver that receives notifications when user data is updated.
    private final BroadcastReceiver userDataRefreshedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i(TAG, "#################### " + intent.getAction());

            // Same guard as the logout receiver; refreshData repeats the login and data checks
            // itself.
            if (!(AppController.currentContext instanceof TabbedActivity))
                return;

            // Refresh data
            refreshData();
        }
    };


    ///////////////////////////////////////////////////////////////////////////
    /* Lifecycle Methods */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.v(TAG, "########## onCreate; savedInstanceState=" + savedInstanceState);
        // Receivers are registered here and unregistered in onDestroy, so they outlive the view
        // between onDestroyView and onDestroy; updateDisplay returns early on a null view for that
        // case.
        super.onCreate(savedInstanceState);

        // Register listener to be notified when user logs out.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(logoutReceiver, new IntentFilter("NOTIF_LOGOUT"));

        // Register listener to be notified when user data is refreshed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(userDataRefreshedReceiver, new IntentFilter("NOTIF_USER_DATA_REFRESH_SUCCESS"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.v(TAG, "########## onCreateView; savedInstanceState=" + savedInstanceState);
        super.onCreateView(inflater, container, savedInstanceState);

        // Start with an empty list.
        setListAdapter(new ListArrayAdapter(getActivity(), new ArrayList<Object>()));

        // We have menu items so notify activity.
        setHasOptionsMenu(true);

        // attachToRoot is false because the fragment manager attaches the returned view;
        // ListFragment needs the layout to hold a list with id android.R.id.list.
        View v = inflater.inflate(R.layout.fragment_rules, container, false);

        // Get reference to list view.
        mListView = (ListView)v.findViewById(android.R.id.list);

        // Set up no device UI.
        ImageView ivNoDevice = (ImageView)v.findViewById(R.id.ivNoDevice);
        ImageView ivNoDeviceCrossout = (ImageView)v.findViewById(R.id.ivNoDeviceCrossout);
        // Both the device image and its cross-out overlay start device setup; the null checks skip
        // either image if the layout lacks it.
        if (ivNoDevice != null)
            ivNoDevice.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { AppManager.sharedInstance().startSetup(); } });
        if (ivNoDeviceCrossout != null)
            ivNoDeviceCrossout.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { AppManager.sharedInstance().startSetup(); } });

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        Log.v(TAG, "########## onCreateOptionsMenu");

        // Disable all action bar menu items.
        final int LENGTH = menu.size();
        // Hides each item present in the menu at this point, so the Rules tab shows none of them.
        for (int i = 0; i < LENGTH; ++i)
            menu.getItem(i).setVisible(false);

        // Update title.
        ActionBar actionBar = getActivity().getActionBar();
        // Needs the host activity to have an action bar; the title is set again each time the menu
        // is rebuilt.
        actionBar.setTitle("Rules");

        // Notify activity.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        Log.v(TAG, "########## onActivityCreated; savedInstanceState=" + savedInstanceState);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        Log.v(TAG, "########## onViewStateRestored; inState=" + savedInstanceState);
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        Log.v(TAG, "########## onStart");
        super.onStart();
    }

    @Override
    public void onResume()
    {
        Log.v(TAG, "########## onResume");
        super.onResume();

        // Refresh data
        refreshData();
    }

    @Override
    public void onPause()
    {
        Log.v(TAG, "########## onPause");
        super.onPause();
    }

    @Override
    public void onStop()
    {
        Log.v(TAG, "########## onStop");
        super.onStop();
    }

    @Override
    public void onDestroyOptionsMenu()
    {
        Log.v(TAG, "########## onDestroyOptionsMenu");

        // Notify activity.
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

        // Unregister listener that's notified when user logs out.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(logoutReceiver);

        // Unregister listener that's notified when user data is refreshed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(userDataRefreshedReceiver);

        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        Log.v(TAG, "########## onDetach");
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        Log.v(TAG, "########## onSaveInstanceState; outState=" + outState);
        super.onSaveInstanceState(outState);
    }


    ///////////////////////////////////////////////////////////////////////////
    /* NAV Event Handler Methods */

    public void showRuleAddEdit()
    {
        Log.d(TAG, "NAV: showRuleAddEdit");

        // The rule to edit is handed over through DCMManager.selectedRule, which callers set
        // before this call, not through intent extras.
        AppHelper.hideKeyboard();
        Intent fragmentIntent = new Intent(RulesFragment.this.getActivity(), RuleAddActivity.class);
        startActivity(fragmentIntent);
    }


    ///////////////////////////////////////////////////////////////////////////
    /* Helper Methods */

    public void refreshData()
    {
        // The fetch is skipped when there would be no list to show. For example, logged in with 0
        // rules, 1 device and 0 doors skips straight to updateDisplay, which then shows the
        // no-door panel.
        Log.d(TAG, "refreshData");

        // Check if logged in.
        boolean isLoggedIn = SessionManager.sharedInstance().isLoggedIn();

        // Check if user has rules, device and door yet.
        int rulesCount = DCMManager.sharedInstance().scheduleRules.size();
        int deviceCount = DCMManager.sharedInstance().configuration.myDeviceCount();
        int doorCount = DCMManager.sharedInstance().configuration.myDoorCount();

        // If user is logged in and has rules or a device and door, fetch new data and refresh the ui.
        // Otherwise, just refresh the ui.
        if (isLoggedIn && (rulesCount != 0 || (deviceCount != 0 && doorCount != 0)))
        {
            // The display updates on completion whether the fetch succeeded or not, including when
            // fetchData turns away an overlapping call with success false.
            fetchData(new CompletionCallback()
            {
                public void onCompletion(boolean success, Object result)
                {
                    super.onCompletion(success, result);

                    // Refresh display.
                    updateDisplay();
                }
            });
        }
        else
        {
            // Refresh display.
            updateDisplay();
        }
    }

    /**
     * Guards against overlapping fetches. It is set before the rules request and cleared only in
     * that request's completion callback.
     */
    private boolean fetching = false;
    public void fetchData(final CompletionCallback callback)
    {
        Log.d(TAG, "fetchData");

        // Just end it here if not logged in.
        if (!SessionManager.sharedInstance().isLoggedIn())
        {
            // Not being logged in counts as success with no result, so refreshData's callback
            // still updates the display.
            if (callback != null)
                callback.onCompletion(true, null);
            return;
        }

        // Return status as failed if already fetching.
        if (fetching)
        {
            // A call made while a fetch is running reports failure right away instead of waiting
            // for or queuing behind it.
            if (callback != null)
                callback.onCompletion(false, null);
            return;
        }

        // Mark that we're fetching so simultaneous requests don't happen.
        fetching = true;

        // Show HUD if necessary.
        final boolean isHUDVisible = ActivityHUD.sharedInstance().isVisible;
        // The HUD is shown here, and hidden later, only if it was not already visible, so a HUD
        // that another caller put up is left showing.
        if (!isHUDVisible)
            ActivityHUD.sharedInstance().showHUD(this, "Refreshing Data", "Please wait a moment.");

        // Fetch rules.
        DCMManager.sharedInstance().getRules(new CompletionCallback()
        {
            public void onCompletion(boolean success, Object result)
            {
                super.onCompletion(success, result);

                // Stop HUD if necessary.
                if (!isHUDVisible)
                    ActivityHUD.sharedInstance().hideHUD(this);

                // Done fetching.
                fetching = false;

                // The caller gets the getRules success flag and result unchanged.
                if (callback != null)
                    callback.onCompletion(success, result);
            }
        });
    }


    ///////////////////////////////////////////////////////////////////////////
    /* Event Handler Methods */

    private void switchValueChangedRule(boolean value, Object obj)
    {
        Log.d(TAG, "ACTION: switchValueChangedRule - isChecked=" + value);

        // Leave if there is no rule.
        final Rule rule = (Rule)obj;
        // The cast happens first, so a non-Rule object throws before this check; null means the
        // row map had no "object" entry.
        if (rule == null)
            return;

        // Remember current and try state.
        // The flag is set before the service call so the in-memory rule matches the switch at
        // once; previous is kept for the failure path.
        final Boolean previous = rule.enabled;
        rule.enabled = value;

        // Send the update command to the service.
        final String actionString = value ? "enable" : "disable";
        // actionString feeds both messages. With value true, success shows "Rule enabled
        // successfully." and failure logs "Unable to enable rule with id=" plus the id.
        ExositeAgent.sharedInstance().updateRule(rule, new ServiceAgentCallback()
        {
            public void onSuccess(Object obj)
            {
                super.onSuccess(obj);

                // Tell the user the data was saved to the service.
                AlertHelper.showToast(getActivity(), "Rule " + actionString + "d successfully.", Toast.LENGTH_LONG);
            }

            public void onFailure(Exception ex)
            {
                super.onFailure(ex);

                // Revert previous state.
                rule.enabled = previous;
                // Redrawing rebinds each switch from rule.enabled in getView, so the switch flips
                // back to the reverted value.
                refreshListAdapter();

                String errorMsg = "Unable to " + actionString + " rule with id=" + rule.id;
                Log.e(TAG, "ERROR: " + errorMsg + "; error=" + ex.getLocalizedMessage());
                AlertHelper.showError(errorMsg);
            }
        });
    }


    ///////////////////////////////////////////////////////////////////////////
    /* List Methods */

    private void clearDisplay()
    {
        // Clear list.
        clearListAdapter();
        refreshListAdapter();
    }

    private void updateDisplay()
    {
        // getView is null before onCreateView and after onDestroyView, for example when a
        // broadcast arrives while the view is gone; the overload below then returns without
        // touching anything.
        updateDisplay(getView());
    }

    private void updateDisplay(View v)
    {
        // Leave if no view.
        Log.v(TAG, "########## updateDisplay; view=" + v);
        if (v == null)
            return;

        // Get UI elements.
        ListView lv = getListView();
        LinearLayout layNotLoggedIn = (LinearLayout)v.findViewById(R.id.layNotLoggedIn);
        LinearLayout layNoDevice = (LinearLayout)v.findViewById(R.id.layNoDevice);
        LinearLayout layNoDoor = (LinearLayout)v.findViewById(R.id.layNoDoor);

        // Hide.
        layNotLoggedIn.setVisibility(View.GONE);
        layNoDevice.setVisibility(View.GONE);
        layNoDoor.setVisibility(View.GONE);

        // Make sure user is logged in and current data is loaded.
        boolean isLoggedIn = SessionManager.sharedInstance().isLoggedIn();
        if (!isLoggedIn)
        {
            clearListAdapter();
            lv.setVisibility(View.GONE);
            layNotLoggedIn.setVisibility(View.VISIBLE);
            return;
        }

        // Leave if user doesn't have data yet.
        int rulesCount = DCMManager.sharedInstance().scheduleRules.size();
        // The device and door checks apply only when there are no rules. A user with rules sees
        // the list even with 0 devices, but then gets no add row.
        if (rulesCount == 0)
        {
            // Make sure user has device and door set up.
            int deviceCount = DCMManager.sharedInstance().configuration.myDeviceCount();
            if (deviceCount == 0)
            {
                clearListAdapter();
                lv.setVisibility(View.GONE);
                layNoDevice.setVisibility(View.VISIBLE);
                return;
            }

            int doorCount = DCMManager.sharedInstance().configuration.myDoorCount();
            if (doorCount == 0)
            {
                clearListAdapter();
                lv.setVisibility(View.GONE);
                layNoDoor.setVisibility(View.VISIBLE);
                return;
            }
        }

        // Show and fill the list.
        lv.setVisibility(View.VISIBLE);
        // Reached when logged in and either rules exist or at least one device and one door are
        // set up.
        populateListAdapter();
    }

    /**
     * Returns the empty string for any condition type other than the three handled. A
     * DuringTimeRange rule gives the door state text followed by, for example, " from 08:00 AM -
     * 05:30 PM".
     */
    private String getDetailString(Rule rule)
    {
        // Set the label.
        String detail = "";

        if (rule.conditionType == Rule.RuleConditionType.DuringTimeRange)
        {
            // time range
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a");
            // A new SimpleDateFormat is made per call with the default locale; the start and end
            // times must be values format accepts, such as a Date.
            detail = rule.conditionDoorState.toReadableString() + " from " + formatter.format(rule.conditionStartTime) + " - " + formatter.format(rule.conditionEndTime);
        }
        else if (rule.conditionType == Rule.RuleConditionType.LongerThanDuration)
        {
            // duration
            detail = rule.conditionDoorState.toReadableString() + " for longer than " + rule.conditionDuration + " minutes";
        }
        else if (rule.conditionType == Rule.RuleConditionType.ByUser)
        {
            // user
            detail = "operated by " + rule.conditionUserEmail;
        }

        return detail;
    }

    /**
     * Joins the door action and the notify flag into one phrase. Action X with notify gives
     * "should X and notify", notify alone gives "should notify", and neither gives an empty string
     * with no "should".
     */
    private String getActionString(Rule rule)
    {
        // Set the label.
        String action = "";

        if (rule.doorAction != Rule.RuleDoorAction.Invalid)
            action = rule.doorAction.toReadableString();

        if (rule.notifyCondition)
        {
            if (action.isEmpty())
                action = "notify";
            else
                action = action + " and notify";
        }

        // For this kind of action label, add "should" to the front.
        if (!action.isEmpty())
            action = "should " + action;

        return action;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        Log.d(TAG, "ACTION: onListItemClick - position=" + position);

        // Get the data.
        HashMap<String, Object> hm = (HashMap<String, Object>)getListAdapter().getItem(position);

        // Action depends on the list header.
        int type = (Integer)hm.get("type");
        // Heading rows match no case and do nothing when clicked.
        switch (type)
        {
            case RulesFragment.LIST_TYPE_ADD:
            {
                // A null selectedRule marks the add case; rule rows instead set the rule stored in
                // the row.
                DCMManager.sharedInstance().selectedRule = null;
                showRuleAddEdit();
            }
            break;

            case RulesFragment.LIST_TYPE_RULE:
            case RulesFragment.LIST_TYPE_RULE_NO_SLIDER:
            {
                DCMManager.sharedInstance().selectedRule = (Rule) hm.get("object");
                showRuleAddEdit();
            }
            break;
        }
    }

    private void clearListAdapter()
    {
        // Get current adapter and leave if couldn't get it.
        ArrayAdapter adapter = (ArrayAdapter)getListAdapter();
        if (adapter == null)
            return;

        // Clear data.
        adapter.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds rows in a fixed order: the optional add row, then the ACTIVE, INACTIVE and INVALID
     * sections. Each heading is added only when its count is above zero.
     */
    private void populateListAdapter()
    {
        // Get current adapter and leave if couldn't get it.
        ArrayAdapter adapter = (ArrayAdapter)getListAdapter();
        if (adapter == null)
            return;

        // Clear data.
        clearListAdapter();

        // Build list based on data in memory.

        // Enable the add button if user has at least one device/door and is not at the limit yet.
        int deviceCount = DCMManager.sharedInstance().configuration.myDeviceCount();
        int doorCount = DCMManager.sharedInstance().configuration.myDoorCount();
        int invalidCount = 0, activeCount = 0, inactiveCount = 0;
        // Invalid status wins over the enabled flag, so an enabled rule with Invalid status counts
        // only as invalid.
        for (Rule rule : DCMManager.sharedInstance().scheduleRules)
        {
            // Count invalid, active and inactive rules.
            if (rule.status == Rule.RuleStatus.Invalid)
                ++invalidCount;
            else if (rule.enabled)
                ++activeCount;
            else if (!rule.enabled)
                ++inactiveCount;
        }


        // The limit counts only active and inactive rules. For example, with max_rules 10, 9 valid
        // rules and 3 invalid ones, 9 < 10, so the add row still appears as long as a device and a
        // door exist.
        if (deviceCount > 0 && doorCount > 0 && (activeCount + inactiveCount) < getResources().getInteger(R.integer.max_rules))
        {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("type", LIST_TYPE_ADD);
            hm.put("image", "button_add");
            hm.put("label", "Add a rule");
            adapter.add(hm);
        }

        // Active
        if (activeCount > 0)
        {
            // Set the header.
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("type", LIST_TYPE_HEADING);
            hm.put("label", "ACTIVE");
            adapter.add(hm);

            for (Rule rule : DCMManager.sharedInstance().scheduleRules)
            {
                // Only rules with Accepted status are listed here, although the counts above
                // include every status other than Invalid.
                if (rule.status != Rule.RuleStatus.Accepted)
                    continue;

                if (rule.enabled)
                {
                    // Set the label.
                    String name = rule.name;
                    // value holds the rule id as text; it is stored in the row, but getView reads
                    // only label, detail, action and the rule object.
                    String value = "" + rule.id;

                    String detail = getDetailString(rule);
                    String action = getActionString(rule);

                    // Add to the list.
                    hm = new HashMap<String, Object>();
                    hm.put("type", LIST_TYPE_RULE);
                    hm.put("label", name);
                    hm.put("detail", detail);
                    hm.put("action", action);
                    hm.put("value", value);
                    // The Rule taken from DCMManager's list is stored under "object", so click and
                    // switch handlers act on that same instance.
                    hm.put("object", rule);
                    adapter.add(hm);
                }
            }
        }


        // Inactive
        if (inactiveCount > 0)
        {
            // Set the header.
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("type", LIST_TYPE_HEADING);
            hm.put("label", "INACTIVE");
            adapter.add(hm);

            for (Rule rule : DCMManager.sharedInstance().scheduleRules)
            {
                if (rule.status != Rule.RuleStatus.Accepted)
                    continue;

                if (!rule.enabled)
                {
                    // Set the label.
                    String name = rule.name;
                    String value = "" + rule.id;

                    String detail = getDetailString(rule);
                    String action = getActionString(rule);

                    // Add to the list.
                    hm = new HashMap<String, Object>();
                    // Inactive rules use the same switch row type as active ones; the switch shows
                    // unchecked because getView binds it from rule.enabled.
                    hm.put("type", LIST_TYPE_RULE);
                    hm.put("label", name);
                    hm.put("detail", detail);
                    hm.put("action", action);
                    hm.put("value", value);
                    hm.put("object", rule);
                    adapter.add(hm);
                }
            }
        }


        // Invalid
        if (invalidCount > 0)
        {
            // Set the header.
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("type", LIST_TYPE_HEADING);
            hm.put("label", "INVALID");
            adapter.add(hm);

            for (Rule rule : DCMManager.sharedInstance().scheduleRules)
            {
                if (rule.status != Rule.RuleStatus.Invalid)
                    continue;

                {
                    // Set the label.
                    String name = rule.name;
                    String value = "" + rule.id;

                    String detail = getDetailString(rule);
                    String action = getActionString(rule);

                    // Add to the list.
                    hm = new HashMap<String, Object>();
                    // Invalid rules get the row without a switch, so they cannot be toggled from
                    // the list but can still be opened.
                    hm.put("type", LIST_TYPE_RULE_NO_SLIDER);
                    hm.put("label", name);
                    hm.put("detail", detail);
                    hm.put("action", action);
                    hm.put("value", value);
                    hm.put("object", rule);
                    adapter.add(hm);
                }
            }
        }

        // Notify view.
        refreshListAdapter();
    }

    /**
     * Posts notifyDataSetChanged to the UI thread, so it can be called from service callbacks. It
     * does nothing if the adapter or activity is gone.
     */
    private void refreshListAdapter()
    {
        // Get current adapter and leave if couldn't get it.
        final ArrayAdapter adapter = (ArrayAdapter)getListAdapter();
        if (adapter == null)
            return;

        // Get process's activity.
        Activity activity = getActivity();
        if (activity == null)
            return;

        // Make sure we are on main thread.
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                adapter.notifyDataSetChanged();
            }
        });
    }


    ///////////////////////////////////////////////////////////////////////////
    /* ListArrayAdapter Class */

    // Used to set up the list.
    private class ListArrayAdapter extends ArrayAdapter
    {
        /**
         * The context and the backing list are kept so that getView can inflate layouts and so
         * that getItem, getCount and clear work directly on the list passed to super.
         */
        private final Context context;
        private final ArrayList<Object> values;

        public ListArrayAdapter(Context context, ArrayList<Object> values)
        {
            // Resource id -1 is passed because getView inflates its own layout for each row type
            // and never uses ArrayAdapter's default layout.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        /**
         * A new row view is inflated on every call rather than reusing convertView, so each switch
         * listener is bound to its own row's map.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Get the inflater.
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Prepare the view object.
            View rowView = null;

            // Get the object.
            HashMap<String, Object> hm = (HashMap<String, Object>)getItem(position);

            // Set up the view based on the type of object.
            int type = (Integer)hm.get("type");
            switch (type)
            {
                case RulesFragment.LIST_TYPE_HEADING:
                {
                    // Inflate custom layout.
                    rowView = inflater.inflate(R.layout.list_row_title, parent, false);

                    // Configure custom layout UI.
                    TextView tvLabel = (TextView)rowView.findViewById(R.id.label);
                    tvLabel.setText(hm.get("label").toString());
                }
                break;

                case RulesFragment.LIST_TYPE_ADD:
                {
                    // Inflate custom layout.
                    rowView = inflater.inflate(R.layout.list_row_button_icon, parent, false);

                    // Configure custom layout UI.
                    TextView label = (TextView)rowView.findViewById(R.id.lblName);
                    label.setTextColor(ContextCompat.getColor(context, R.color.genie_red));
                    label.setText(hm.get("label").toString());

                    // The drawable is looked up at runtime by the name stored under "image".
                    int resID = AppHelper.getResourceId(getActivity(), hm.get("image").toString(), "drawable");
                    ImageView ivMain = (ImageView)rowView.findViewById(R.id.ivMain);
                    if (ivMain != null)
                        ivMain.setImageResource(resID);
                }
                break;

                case RulesFragment.LIST_TYPE_RULE:
                {
                    Rule rule = (Rule)hm.get("object");

                    // Inflate custom layout.
                    rowView = inflater.inflate(R.layout.list_row_detail_onoff, parent, false);

                    // Configure custom layout UI.
                    TextView lblMain = (TextView)rowView.findViewById(R.id.lblMain);
                    lblMain.setText(hm.get("label").toString());
                    TextView lblDetail = (TextView)rowView.findViewById(R.id.lblDetail);
                    lblDetail.setText(hm.get("detail").toString());
                    TextView lblAction = (TextView)rowView.findViewById(R.id.lblAction);
                    lblAction.setText(hm.get("action").toString());

                    Switch swt = (Switch)rowView.findViewById(R.id.switchOnOff);
                    // setChecked runs before the listener is attached, so binding a row does not
                    // itself call switchValueChangedRule.
                    swt.setChecked(rule.enabled);

                    swt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            // Passes the rule stored in this row's map, so each switch updates the
                            // rule it was drawn for.
                            switchValueChangedRule(isChecked, hm.get("object"));
                        }
                    });
                }
                break;


                case RulesFragment.LIST_TYPE_RULE_NO_SLIDER:
                {
                    Rule rule = (Rule)hm.get("object");

                    // Inflate custom layout.
                    rowView = inflater.inflate(R.layout.list_row_detail_value, parent, false);

                    // Configure custom layout UI.
                    TextView lblMain = (TextView)rowView.findViewById(R.id.lblMain);
                    lblMain.setText(hm.get("label").toString());
                    TextView lblDetail = (TextView)rowView.findViewById(R.id.lblDetail);
                    lblDetail.setText(hm.get("detail").toString());

                    TextView lblValue = (TextView)rowView.findViewById(R.id.lblValue);
                    // The rule's status text, in upper case, takes the place of the switch.
                    lblValue.setText(rule.status.toReadableString().toUpperCase());
                }
                break;
            }

            return rowView;
        }

        @Override
        public Object getItem(int position)
        {
            // Out-of-range positions return null instead of throwing.
            if (position < 0)
                return null;
            if (position >= values.size())
                return null;

            return values.get(position);
        }

        @Override
        public int getCount()
        {
            return values.size();
        }

        @Override
        public void clear()
        {
            // Empties the shared backing list directly, without the notify that ArrayAdapter.clear
            // would do; callers notify afterwards.
            values.clear();
        }

        @Override
        public long getItemId(int position)
        {
            // Row ids are just positions, so they change whenever the list is rebuilt.
            return position;
        }
    }
}
