/*
 * Shows a settings-and-help list whose rows depend on the login state and on debug flags, and acts
 * on taps by matching the start of each row's label. populateListAdapter rebuilds the rows as maps
 * (keys "type", "label" and an optional "debug") in the adapter, and updateDisplay runs it on
 * activity creation, on every resume and on local login or logout broadcasts, then posts a redraw
 * to the UI thread. ListArrayAdapter picks a layout from "type" and colours from the label, while
 * onListItemClick sends each label to a navigation helper or to a handler that calls shared
 * singleton managers asynchronously. The broadcast receivers are registered in onCreate and
 * unregistered in onDestroy.
 */
package com.welsavik.views;

import android.app.ActionBar;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.lorribex.account.AccountManager;
import com.lorribex.helpers.AlertHelper;
import com.lorribex.helpers.AppHelper;
import com.lorribex.helpers.CompletionCallback;
import com.lorribex.logging.ConsoleLogger;
import com.lorribex.logging.Logging;
import com.lorribex.service.GeneralServiceAgent;
import com.lorribex.service.ServiceAgentCallback;
import com.lorribex.session.Session;
import com.lorribex.session.SessionManager;
import com.lorribex.settings.SettingsManager;
import com.flurry.android.FlurryAgent;
import com.welsavik.AppController;
import com.welsavik.AppSettings;
import com.welsavik.R;
import com.welsavik.managers.AppManager;
import com.welsavik.managers.DCMManager;
import com.welsavik.managers.ExositeAgent;
import com.welsavik.managers.NetworkManager;
import com.welsavik.models.Device;
import com.welsavik.models.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

public class MoreFragment extends ListFragment {

    /**
     * Tag passed to every log call in this fragment, including the nested adapter and callbacks.
     */
    private final static String TAG = "MoreFragment";

    /**
     * Row type codes stored under the "type" key of each row map; getView turns each into a row
     * layout, and TYPE_INFO or any unknown value falls through to the info layout.
     */
    private static final int TYPE_HEADING = 0;

    /**
     * Tip rows get the tip layout with a white background; populateListAdapter currently adds none
     * of this type.
     */
    private static final int TYPE_TIP = 1;

    /**
     * Plain tappable rows such as "Reset Password"; this is also the fallback layout for unknown
     * codes.
     */
    private static final int TYPE_INFO = 2;

    /**
     * Switch rows use the on/off layout, and only a label starting with "Disable" gets its switch
     * wired to a listener.
     */
    private static final int TYPE_SWITCH = 3;

    /**
     * Public no-argument constructor so the framework can re-create the fragment itself.
     */
    public MoreFragment() {
    }

    /**
     * Factory that passes no arguments bundle; all state comes from the shared managers when the
     * list is built.
     */
    public static MoreFragment newInstance() {
        MoreFragment fragment = new MoreFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "########## onCreate");
        super.onCreate(savedInstanceState);

        // Both receivers use LocalBroadcastManager, so they hear only broadcasts sent inside this
        // app; each registration here is matched by an unregister in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginReceiver, new IntentFilter("NOTIF_LOGIN"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(logoutReceiver, new IntentFilter("NOTIF_LOGOUT"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.v(TAG, "########## onCreateView");

        // The adapter starts empty and is filled later by populateListAdapter, which does nothing
        // while getListAdapter still returns null, so this must run before any updateDisplay call.
        ListArrayAdapter arrayAdapter = new ListArrayAdapter(getActivity(), new ArrayList<HashMap<String, Object>>());
        setListAdapter(arrayAdapter);

        // Needed so the framework calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_more, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // First build of the list; onResume builds it again, which is harmless because
        // populateListAdapter clears the rows before adding any.
        updateDisplay();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides every item already put in the shared menu by the host activity, so this tab shows
        // no action items, only its own title.
        for (int i=0; i< menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(false);
        }
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setTitle("More");

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onStart() {
        Log.v(TAG, "########## onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.v(TAG, "########## onStop");
        super.onStop();
    }

    @Override
    public void onResume() {
        Log.v(TAG, "########## onResume");
        super.onResume();

        // Rebuilding on every resume picks up login changes made in other activities, such as
        // after returning from MainMenuActivity.
        updateDisplay();
    }

    @Override
    public void onPause() {
        Log.v(TAG, "########## onPause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "########## onDestroy");
        // Matches the registrations in onCreate; without it the receivers would keep a reference
        // to this fragment after it is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(logoutReceiver);
        super.onDestroy();
    }

    // ------------------------------------------------------------------------
    // UI methods
    // ------------------------------------------------------------------------

    /**
     * Displays the main menu
     */
    public void showMainMenu() {
        Log.d(TAG, "NAV: showMainMenu");
        AppHelper.hideKeyboard();
        // Used by the "Login" row; the menu activity is started on top of the current one.
        Intent intent = new Intent(getActivity(), MainMenuActivity.class);
        startActivity(intent);
    }

    /**
     * Show the terms and conditions view
     */
    private void showTerms() {
        Log.d(TAG, "NAV: showTerms");
        AppHelper.hideKeyboard();
        Intent intent = new Intent(getActivity(), TermsConditionsActivity.class);
        startActivity(intent);
    }

    /**
     * Show the security question view
     */
    private void showSecurity() {
        Log.d(TAG, "NAV: showSecurity");
        AppHelper.hideKeyboard();
        Intent intent = new Intent(getActivity(), SecurityQuestionActivity.class);
        // Sets the "allowBack" extra to true for SecurityQuestionActivity, which reads it on its
        // own side.
        intent.putExtra("allowBack", true);
        startActivity(intent);
    }

    /**
     * Open the FAQ web page
     */
    private void showFAQ() {
        Log.d(TAG, "NAV: showFAQ");
        AppHelper.hideKeyboard();
        // The address comes from a string resource and is opened through AppHelper.openWeb.
        String url = getString(R.string.URL_FAQ);
        AppHelper.openWeb(getActivity(), url);
    }

    /**
     * Show the system status view
     */
    private void showSystemStatus() {
        Log.d(TAG, "NAV: showSystemStatus");
        AppHelper.hideKeyboard();
        Intent intent = new Intent(getActivity(), SystemStatusActivity.class);
        startActivity(intent);
    }

    /**
     * Show the store locator view
     */
    private void showStoreLocator() {
        Log.d(TAG, "NAV: showStoreLocator");
        AppHelper.hideKeyboard();
        Intent intent = new Intent(getActivity(), StoreLocatorActivity.class);
        startActivity(intent);
    }

    /**
     * Open the installation video web page
     */
    private void showVideo() {
        Log.d(TAG, "NAV: showVideo");
        // Reads the video address from resources through the activity, then opens it the same way
        // as the FAQ page.
        String url = getActivity().getResources().getString(R.string.URL_INSTALL_VIDEO);
        AppHelper.openWeb(getActivity(), url);
    }

    // ------------------------------------------------------------------------
    // handlers
    // ------------------------------------------------------------------------

    private void updateDisplay() {
        // populateListAdapter fills the rows synchronously and then calls this callback, whose
        // refreshListAdapter posts notifyDataSetChanged to the UI thread.
        populateListAdapter(new CompletionCallback() {
            @Override
            public void onCompletion(boolean success, Object data) {
                super.onCompletion(success, data);
                refreshListAdapter();
            }
        });
    }

    /**
     * Runs in stages: unregister the device token, then log out through ExositeAgent, and only
     * when that succeeds clear local state and rebuild the list.
     */
    private void handleLogout() {
        Log.d(TAG, "ACTION: handleLogout");
        DCMManager dcmManager = DCMManager.sharedInstance();
        dcmManager.unregisterDeviceTokenWithServer(new CompletionCallback() {
            @Override
            public void onCompletion(boolean success, Object data) {
                // The success flag of the token unregistration is ignored, so logout goes ahead
                // even when unregistration fails.
                super.onCompletion(success, data);
                ExositeAgent exositeAgent = ExositeAgent.sharedInstance();
                exositeAgent.logout(new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object responseData) {
                        super.onSuccess(responseData);

                        // The analytics event is logged only when a session exists, and its
                        // username is read here, before the session is cleared below.
                        Session session = SessionManager.sharedInstance().session;
                        if (session != null) {
                            Map<String, String> eventParams = new HashMap<String, String>();
                            eventParams.put("Username", session.username);  // Capture user parameters
                            FlurryAgent.logEvent("LOGOUT", eventParams);
                        }

                        // Crashlytics
                        AppManager.sharedInstance().updateCrashlyticsWithAccount(null);

                        // Logs out and clears the session, account, DCM and settings managers
                        // before updateDisplay, so the rebuilt list reads the cleared state and
                        // can show the "Login" row.
                        SessionManager.sharedInstance().logout(false);
                        SessionManager.sharedInstance().clear();
                        AccountManager.sharedInstance().clear();
                        DCMManager.sharedInstance().clear();
                        SettingsManager.sharedInstance().clear();
                        updateDisplay();
                    }

                    @Override
                    public void onFailure(Exception error) {
                        super.onFailure(error);
                        // On failure the local state is kept, so the user stays logged in and sees
                        // the error.
                        AlertHelper.showError(error);
                    }
                });
            }
        });

    }

    private void handleReset() {
        Log.d(TAG, "ACTION: handleReset");
        // The reset request uses the account email; the "Reset Password" row is only added when
        // logged in, and populateListAdapter reads the same field for the Logout label.
        String userName = AccountManager.sharedInstance().account.email;
        ExositeAgent.sharedInstance().resetPassword(userName, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object responseData) {
                super.onSuccess(responseData);
                try {
                    // The response must be a JSONObject with a "message" string; a failed cast or
                    // a missing key lands in the catch and is only logged, with no alert.
                    JSONObject json = (JSONObject) responseData;
                    String message = json.getString("message");
                    Log.d(TAG, "handleReset; message="+message);
                    AlertHelper.showAlert(message);
                } catch (Exception e) {
                    Log.e(TAG, "ERROR: handleReset exception="+e);
                }
            }

            @Override
            public void onFailure(Exception error) {
                super.onFailure(error);
            }
        });
    }

    /**
     * Call the customer service phone number
     */
    private void handleCustomerServiceCall() {
        Log.d(TAG, "ACTION: handleCustomerServiceCall");
        // Same resource that populateListAdapter puts into the "Customer Service - " label.
        String phoneNumber = getString(R.string.CUSTOMER_SERVICE_PHONE);
        AppHelper.makeCall(getActivity(), phoneNumber);
    }

    private void handleRefresh() {
        Log.d(TAG, "ACTION: handleRefresh");
        // The completion callback only calls super, so the list is not rebuilt after the refresh.
        DCMManager.sharedInstance().refreshUserData(false,
                new CompletionCallback() {
                    @Override
                    public void onCompletion(boolean success, Object data) {
                        super.onCompletion(success, data);
                    }
                }
        );
    }

    private void submitLogReport() {
        Log.d(TAG, "ACTION: submitLogReport");
        // The number of console log lines to send comes from an integer resource.
        int numberOfLogLines = getResources().getInteger(R.integer.CONSOLE_LOG_ENTRIES);

        String messageToSubmit = ConsoleLogger.readConsoleLog(numberOfLogLines, null);

        String urlRemoteLogging = getActivity().getResources().getString(R.string.urlRemoteLogging);
        Logging.LoggingType loggingType = Logging.LoggingType.LoggingTypeConsole;
        // The report is sent as the console logging type with status code 0, and the log text goes
        // in the params map under "MessageToLog".
        int statusCode = 0;
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("MessageToLog", messageToSubmit);
        GeneralServiceAgent generalServiceAgent = new GeneralServiceAgent(getActivity());
        generalServiceAgent.logRemote(
                urlRemoteLogging,
                loggingType,
                statusCode,
                params,
                new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object responseData) {
                        super.onSuccess(responseData);
                        AlertHelper.showAlert("Log submitted");
                    }

                    @Override
                    public void onFailure(Exception error) {
                        super.onFailure(error);
                        AlertHelper.showError(error);
                    }
                });
    }

    /**
     * Acts only on labels ending with "GetAll", such as the debug row "Invites : GetAll"; other
     * labels starting "Invites :" do nothing.
     */
    private void handleInvites(String optionTitle) {
        if (optionTitle.endsWith("GetAll")) {
            ExositeAgent.sharedInstance().getAllInvites(new ServiceAgentCallback() {
                @Override
                public void onSuccess(Object responseData) {
                    // The invites returned are not used; only failures produce visible output,
                    // through ExositeAgent.showErrorMessage.
                    super.onSuccess(responseData);
                }

                @Override
                public void onFailure(Exception error) {
                    super.onFailure(error);
                    ExositeAgent.sharedInstance().showErrorMessage("GetAllInvites", error, "Error getting invites");
                }
            });

        }
    }

    private void handleGetSSID() {
        NetworkManager networkManager = NetworkManager.sharedInstance();
        networkManager.getDCMsInAdhocMode(
                new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object responseData) {
                        super.onSuccess(responseData);

                        // The result is expected to be a map keyed by SSID; a result of any other
                        // type makes this cast throw inside the callback.
                        HashMap<String, Integer> hashMap = (HashMap<String, Integer>)responseData;
                        handleGetSSIDInternal(hashMap);
                    }

                    @Override
                    public void onFailure(Exception error) {
                        // A failure is only logged, and the connection steps in
                        // handleGetSSIDInternal never run.
                        Log.d(TAG, "getting dcms in adhoc mode");
                    }
                }
        );

    }

    private void handleGetSSIDInternal(HashMap<String, Integer> hashMapSSID) {
        NetworkManager networkManager = NetworkManager.sharedInstance();
        // Returns at once when no adhoc network was found.
        if (hashMapSSID.isEmpty()) {
            return;
        }
        String targetSSID = null;
        // takes the last key of the map
        boolean foundSSID = false;
        // The inner loop visits every entry and keeps the last key in the map's iteration order,
        // which a HashMap does not define; since the map is non-empty, one pass always sets
        // foundSSID and ends the while loop. With keys "A" and "B", either one may be picked.
        while (foundSSID == false) {
            for (Map.Entry<String, Integer> pair: hashMapSSID.entrySet()) {
                targetSSID = pair.getKey();
                foundSSID = true;
            }
        }

        // A HashMap may hold a null key, so the chosen SSID can still be null here.
        if (targetSSID == null) {
            return;
        }
        String password = "";
        boolean isSecurityWPA = false;
        // SSIDs starting with "aws" are joined as WPA networks with a fixed password; any other
        // SSID is joined as an open network.
        if (targetSSID.startsWith("aws")) {
            isSecurityWPA = true;
            password = "marvellwm";
        }
        // connect to DCM
        if (isSecurityWPA) {
            networkManager.connectToWPAWiFi(targetSSID, password, true);

        } else {
            networkManager.connectToOpenWiFi(targetSSID, true);
        }

        // The provisioning calls below always use the EDCM model.
        Device.DcmModel dcmModel = Device.DcmModel.EDCM;
        String currentSSID = networkManager.currentNetwork();
        boolean currentConnectionIsAdhoc = networkManager.isConnectedToAdhocNetwork();
        String ADHOC_SSID = getActivity().getResources().getString(R.string.ADHOC_SSID);
        // When the connection is not adhoc, this shows the current SSID and the adhoc name from
        // resources, for example "Current SSID = Home.\n Is connected to Adhoc [X]? false"; in
        // this branch the ternary always yields "false".
        if (currentConnectionIsAdhoc == false) {
            String message = "Current SSID = "+currentSSID+".\n Is connected to Adhoc ["+ADHOC_SSID+"]? "+(currentConnectionIsAdhoc?"true":"false");
            AlertHelper.showAlert(message);

        } else {
            // get adhoc params from the DCM unit
            networkManager.getWiFiAdhocProvisioningValues(
                    dcmModel,
                    new ServiceAgentCallback() {
                        @Override
                        public void onSuccess(Object responseData) {
                            super.onSuccess(responseData);
                        }

                        @Override
                        public void onFailure(Exception error) {
                            Log.d(TAG, "error connecting to unit");
                        }
                    }
            );

            networkManager.getWiFiAdhocProvisioningStatus(
                    dcmModel,
                    new ServiceAgentCallback() {
                        @Override
                        public void onSuccess(Object responseData) {
                            super.onSuccess(responseData);
                        }

                        @Override
                        public void onFailure(Exception error) {
                            Log.d(TAG, "error connecting to unit");
                        }
                    }
            );

            // Request body with the keys install, ssid, password and security; a JSONException is
            // only printed, and the object is still posted.
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("install", "1");
                jsonObj.put("ssid", "EXAMPLE_SSID");
                jsonObj.put("password", "WIFI_PASSWORD_PLACEHOLDER");
                jsonObj.put("security", "2");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Chain: post the parameters, then on success finalize the provisioning, then on
            // success reconnect to the saved WiFi; any failure along the way is only logged and
            // exceptions are swallowed.
            networkManager.postWiFiAdhocProvisioningParameters(
                    dcmModel,
                    jsonObj,
                    new ServiceAgentCallback() {
                        @Override
                        public void onSuccess(Object responseData) {
                            super.onSuccess(responseData);

                            try {
                                networkManager.finalizeWiFiAdhocProvisioning(
                                        dcmModel,
                                        new ServiceAgentCallback() {
                                            @Override
                                            public void onSuccess(Object responseData) {
                                                super.onSuccess(responseData);
                                                try {
                                                    networkManager.reconnectToSavedWiFi();
                                                } catch (Exception e) {
                                                }
                                            }

                                            @Override
                                            public void onFailure(Exception error) {
                                                Log.d(TAG, "error connecting to unit");
                                            }
                                        }
                                );
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onFailure(Exception error) {
                            Log.d(TAG, "error connecting to unit");
                        }
                    }
            );


        }
    }

    // ------------------------------------------------------------------------
    // List view support
    // ------------------------------------------------------------------------

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        HashMap<String, Object> values = (HashMap<String, Object>) getListAdapter().getItem(position);
        String optionTitle = values.get("label").toString();
        if (optionTitle.startsWith("Logout")) {
            handleLogout();
        } else if (optionTitle.startsWith("Login")) {
            showMainMenu();
        } else if (optionTitle.startsWith("Reset")) {
            handleReset();
        } else if (optionTitle.startsWith("Terms")) {
            showTerms();
        } else if (optionTitle.startsWith("Change Security")) {
            showSecurity();
        } else if (optionTitle.startsWith("Show System Status")) {
            showSystemStatus();
        } else if (optionTitle.startsWith("Store")) {
            showStoreLocator();
        } else if (optionTitle.contains("Installation Video")) {
            showVideo();

        } else if (optionTitle.startsWith("FAQ")) {
            showFAQ();
        } else if (optionTitle.startsWith("Customer")) {
            handleCustomerServiceCall();
        } else if (optionTitle.startsWith("Refresh")) {
            handleRefresh();
        } else if (optionTitle.startsWith("Submit")) {
            submitLogReport();
        } else if (optionTitle.startsWith("Invites :")) {
            handleInvites(optionTitle);
        } else if (optionTitle.startsWith("Get SSID")) {
            handleGetSSID();
        }
    }

    /**
     * Keeps its own reference to the list handed to super, so getItem, getCount and clear act on
     * the same list that add() appends to. The resource id -1 is never used for inflation because
     * getView inflates its own layouts.
     */
    private class ListArrayAdapter extends ArrayAdapter {
        private final Context context;
        private final ArrayList<HashMap<String, Object>> values;

        public ListArrayAdapter(Context context, ArrayList<HashMap<String, Object>> values) {
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row map must hold "type" as an Integer and a non-null "label"; if either is
            // missing, the unboxing or the toString call below throws.
            HashMap<String, Object> hashMapItem = getItem(position);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = null;
            // This first inflation is always replaced by one of the branches below; no recycled
            // view is reused, so each call builds a fresh row.
            rowView = inflater.inflate(R.layout.list_row_label, parent, false);

            // row type 0 = heading
            // row type 1 = tip
            // row type 2 = info
            // row type 3 = switch
            int rowType = (Integer) hashMapItem.get("type");
            if (rowType == TYPE_HEADING) {
                rowView = inflater.inflate(R.layout.list_row_title, parent, false);
                rowView.setBackgroundColor(getResources().getColor(R.color.light_grey));
            } else if (rowType == TYPE_TIP) {
                rowView = inflater.inflate(R.layout.list_row_tip, parent, false);
                rowView.setBackgroundColor(getResources().getColor(R.color.white));
            } else if (rowType == TYPE_SWITCH) {
                rowView = inflater.inflate(R.layout.list_row_label_onoff, parent, false);
                rowView.setBackgroundColor(getResources().getColor(R.color.white));
            } else {
                rowView = inflater.inflate(R.layout.list_row_info, parent, false);
                rowView.setBackgroundColor(getResources().getColor(R.color.white));
            }

            String rawLabel = hashMapItem.get("label").toString();
            TextView textView = (TextView) rowView.findViewById(R.id.label);
            textView.setText(rawLabel);
            textView.setTextColor(getResources().getColor(R.color.black));

            // Label colours override the type background: Logout rows get a red background, Login
            // rows green, and rows flagged debug silver; the switch is wired only when none of
            // these apply.
            if (rawLabel.startsWith("Logout")) {
                rowView.setBackgroundColor(getResources().getColor(R.color.genie_red));
                textView.setTextColor(getResources().getColor(R.color.clouds));

            } else if (rawLabel.startsWith("Login")) {
                rowView.setBackgroundColor(getResources().getColor(R.color.green_sea));
                textView.setTextColor(getResources().getColor(R.color.clouds));

            } else if (hashMapItem.get("debug") != null && ((boolean) hashMapItem.get("debug"))) {
                rowView.setBackgroundColor(getResources().getColor(R.color.silver));
                textView.setTextColor(getResources().getColor(R.color.black));

            } else {
                if (rawLabel.startsWith("Disable")) {
                    textView.setTextColor(getResources().getColor(R.color.black));

                    Switch notificationSoundSwitch = (Switch) rowView.findViewById(R.id.switchOnOff);
                    // The switch is set before the listener is attached, so showing the stored
                    // state does not trigger a write back to the devices.
                    notificationSoundSwitch.setChecked(AppSettings.isNotificationSoundDisabled);
                    notificationSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                        @Override
                        public void onCheckedChanged(CompoundButton btn, final boolean isChecked) {
                            Log.d(TAG, "onCheckedChanged");

                            // persist value locally
                            AppSettings.isNotificationSoundDisabled = isChecked;
                            // The new value is kept in the static AppSettings field and saved
                            // through SettingsManager as the string "true" or "false".
                            SettingsManager.sharedInstance().setValue("isNotificationSoundDisabled", String.valueOf(isChecked));

                            // push the value to every active device of the owned locations
                            DCMManager dcmManager = DCMManager.sharedInstance();
                            // Shared locations are skipped, and one write is sent for each active
                            // device of each owned location; for example, two owned locations
                            // holding three active devices between them give three writes, each
                            // sending 1 when checked or 0 when not.
                            for (Location locationItem: dcmManager.configuration.locations) {
                                if (locationItem.isShare()) {
                                    continue;
                                }
                                String locationKey = locationItem.key;
                                for (Device deviceItem: locationItem.activeDevices()) {
                                    String deviceRid = deviceItem.rid;
                                    ExositeAgent.sharedInstance().writeDatasourceUsingAlias(
                                            deviceRid,
                                            locationKey,
                                            "dcm.push_notif_sound_disabled",
                                            isChecked ? 1 : 0,

                                            new ServiceAgentCallback() {
                                                @Override
                                                public void onSuccess(Object responseData) {
                                                    super.onSuccess(responseData);
                                                }

                                                @Override
                                                public void onFailure(Exception error) {
                                                    super.onFailure(error);

                                                    // A failed write is only logged; the local setting
                                                    // keeps the new value either way.
                                                    Log.e(TAG, "ERROR: setting push_notif_sound_disabled; error="+error.getLocalizedMessage());
                                                }
                                            }
                                    );
                                }
                            }

                        }
                    });
                }
            }

            return rowView;
        }


        @Override
        public HashMap<String, Object> getItem(int position) {
            // Positions outside the list give null instead of throwing, unlike ArrayList.get.
            if (position < 0) return null;
            if (position >= values.size()) return null;
            return values.get(position);
        }

        @Override
        public int getCount () {
            // The count is read straight from the shared list, so rows added through add() show up
            // after the next notify.
            return values.size();
        }

        @Override
        public void clear() {
            // Clears the list without notifying the view, so callers must call
            // notifyDataSetChanged, as clearListAdapter does.
            values.clear();
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, since the rows carry no id of their own.
            return position;
        }
    }

    private void clearListAdapter() {
        // Does nothing if no adapter has been set yet.
        ArrayAdapter arrayAdapter = (ArrayAdapter) getListAdapter();
        if (arrayAdapter == null) return;
        arrayAdapter.clear();
        // Notifying here redraws the list as empty right away, before it is refilled.
        arrayAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the rows in a fixed order: Login or Logout, the account and settings sections when
     * logged in, the help section, the version heading, then debug test rows when logged in with
     * DEBUG on. The callback is called synchronously with success set to true.
     */
    private void populateListAdapter(CompletionCallback completionCallback) {
        ArrayAdapter arrayAdapter = (ArrayAdapter) getListAdapter();
        if (arrayAdapter == null) return;
        // Clearing first stops rows from piling up across repeated calls from onActivityCreated,
        // onResume and the receivers.
        clearListAdapter();

        // basic properties
        boolean isLoggedIn = SessionManager.sharedInstance().isLoggedIn();

        if (isLoggedIn) {
            HashMap<String, Object> hashMapItem;

            hashMapItem = new HashMap<String, Object>();
            hashMapItem.put("type", TYPE_INFO);
            String userName = AccountManager.sharedInstance().account.email;
            // The label "Logout - " followed by the email is matched by prefix in both
            // onListItemClick and getView.
            hashMapItem.put("label","Logout - "+userName);
            arrayAdapter.add(hashMapItem);
        } else {
            HashMap<String, Object> hashMapItem;

            hashMapItem = new HashMap<String, Object>();
            hashMapItem.put("type", TYPE_INFO);
            hashMapItem.put("label","Login");
            arrayAdapter.add(hashMapItem);
        }

        if (isLoggedIn) {
            HashMap<String, Object> hashMapItem;

            // account settings
            //========== heading
            hashMapItem = new HashMap<String, Object>();
            hashMapItem.put("type", TYPE_HEADING);
            hashMapItem.put("label", "ACCOUNT");
            arrayAdapter.add(hashMapItem);

            hashMapItem = new HashMap<String, Object>();
            hashMapItem.put("type", TYPE_INFO);
            hashMapItem.put("label","Reset Password");
            arrayAdapter.add(hashMapItem);

            hashMapItem = new HashMap<String, Object>();
            hashMapItem.put("type", TYPE_INFO);
            hashMapItem.put("label","Terms & Conditions");
            arrayAdapter.add(hashMapItem);

            hashMapItem = new HashMap<String, Object>();
            hashMapItem.put("type", TYPE_INFO);
            hashMapItem.put("label","Change Security Q&A");
            arrayAdapter.add(hashMapItem);


            //========== heading
            hashMapItem = new HashMap<String, Object>();
            hashMapItem.put("type", TYPE_HEADING);
            hashMapItem.put("label", "SETTINGS");
            arrayAdapter.add(hashMapItem);

            hashMapItem = new HashMap<String, Object>();
            hashMapItem.put("type", TYPE_SWITCH);
            hashMapItem.put("label","Disable Notification Sound");
            arrayAdapter.add(hashMapItem);

        }

        // help
        //========== heading
        HashMap<String, Object> hashMapItem;

        hashMapItem = new HashMap<String, Object>();
        hashMapItem.put("type", TYPE_HEADING);
        hashMapItem.put("label", "HELP");
        arrayAdapter.add(hashMapItem);

        hashMapItem = new HashMap<String, Object>();
        hashMapItem.put("type", TYPE_INFO);
        hashMapItem.put("label","Store Locator");
        arrayAdapter.add(hashMapItem);

        hashMapItem = new HashMap<String, Object>();
        hashMapItem.put("type", TYPE_INFO);
        hashMapItem.put("label","View Installation Video");
        arrayAdapter.add(hashMapItem);

        hashMapItem = new HashMap<String, Object>();
        hashMapItem.put("type", TYPE_INFO);
        hashMapItem.put("label","FAQ");
        arrayAdapter.add(hashMapItem);

        hashMapItem = new HashMap<String, Object>();
        hashMapItem.put("type", TYPE_INFO);
        String phoneNumber = getString(R.string.CUSTOMER_SERVICE_PHONE);
        hashMapItem.put("label","Customer Service - "+phoneNumber);
        arrayAdapter.add(hashMapItem);

        hashMapItem = new HashMap<String, Object>();
        hashMapItem.put("type", TYPE_HEADING);
        String labelDevMode = "";
        labelDevMode = AppSettings.DEBUG_MODE ? " - DEBUG" : "";
        String labelDevServer = "";
        labelDevServer = AppSettings.DEV_SERVER ? " - DEV" : "";
        // For example, app version "2.1", build "45", DEV_SERVER on and DEBUG_MODE off give
        // "Version - 2.1.45 - DEV"; as a heading it triggers nothing when tapped.
        hashMapItem.put("label","Version - " + AppHelper.getAppVersion()+"."+AppHelper.getBuildVersion()+ labelDevServer + labelDevMode);
        arrayAdapter.add(hashMapItem);

        if (isLoggedIn) {
            // AppSettings.DEBUG controls these test rows, while DEBUG_MODE only adds a suffix to
            // the version label.
            if (AppSettings.DEBUG == true) {
                hashMapItem = new HashMap<String, Object>();
                hashMapItem.put("type", TYPE_HEADING);
                hashMapItem.put("label", "TEST CASES");
                arrayAdapter.add(hashMapItem);

                hashMapItem = new HashMap<String, Object>();
                hashMapItem.put("type", TYPE_INFO);
                hashMapItem.put("label", "Refresh Configuration");
                // The debug flag makes getView draw these rows with a silver background.
                hashMapItem.put("debug", true);
                arrayAdapter.add(hashMapItem);

                hashMapItem = new HashMap<String, Object>();
                hashMapItem.put("type", TYPE_INFO);
                hashMapItem.put("label", "Submit Log Report");
                hashMapItem.put("debug", true);
                arrayAdapter.add(hashMapItem);

                hashMapItem = new HashMap<String, Object>();
                hashMapItem.put("type", TYPE_INFO);
                hashMapItem.put("label", "Invites : GetAll");
                hashMapItem.put("debug", true);
                arrayAdapter.add(hashMapItem);

                hashMapItem = new HashMap<String, Object>();
                hashMapItem.put("type", TYPE_INFO);
                hashMapItem.put("label", "Get SSID");
                hashMapItem.put("debug", true);
                arrayAdapter.add(hashMapItem);

            }
        }

        // A null callback is allowed and simply skipped.
        if (completionCallback != null) {
            completionCallback.onCompletion(true, null);
        }
    }

    /**
     * Refresh list adapter
     */
    private void refreshListAdapter() {
        // The adapter is captured as final so the Runnable can use it; notifyDataSetChanged is
        // posted to the UI thread because updateDisplay is also reached from broadcast and network
        // callbacks.
        final ArrayAdapter listAdapter = (ArrayAdapter) getListAdapter();
        if (listAdapter == null) return;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    // ------------------------------------------------------------------------
    // Notification Receiver
    // ------------------------------------------------------------------------

    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "#################### " + action);

            // The list is rebuilt only while the current context is TabbedActivity; otherwise the
            // broadcast is ignored, and onResume rebuilds the list when the fragment shows again.
            if (!(AppController.currentContext instanceof TabbedActivity)) {
                return;
            }
            //
            // Reload view
            //
            updateDisplay();
        }
    };

    /**
     * Behaves the same way as logoutReceiver, but for the "NOTIF_LOGIN" action, so a login
     * elsewhere swaps the Login row for the logged-in sections.
     */
    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "#################### " + action);

            if (!(AppController.currentContext instanceof TabbedActivity)) {
                return;
            }
            //
            // Reload view
            //
            updateDisplay();
        }
    };
}
