/*
 * Runs the Wi-Fi step of a controller setup wizard: it reads the network list from the controller
 * over its ad-hoc network, fills the form, validates the entries, posts the credentials, then
 * waits through several timed stages until the controller is online in the cloud.
 * onActivityCreated starts the network fetch. btnNextPressed runs setLocalsFromForm, validateForm,
 * saveSetupProgress and submitForm in that order, and the stages then chain: provisioned, then
 * Internet restored, then SSID written to the cloud, then controller connected, and finally
 * wifiConfigured. Each stage has its own CheckTimer and a start, repeat, finish and timeout
 * method. The stages share the form fields, the networks list, the buttonsDisabled guard and the
 * shared pendingSetup.
 */
package com.welsavik.views;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorribex.helpers.AlertHelper;
import com.lorribex.helpers.AppHelper;
import com.lorribex.helpers.CheckTimer;
import com.lorribex.helpers.CompletionCallback;
import com.lorribex.helpers.ValidationHelper;
import com.lorribex.reachability.ReachabilityManager;
import com.lorribex.service.ServiceAgentCallback;
import com.lorribex.ui.ActivityHUD;
import com.welsavik.AppSettings;
import com.welsavik.R;
import com.welsavik.managers.AppManager;
import com.welsavik.managers.DCMManager;
import com.welsavik.managers.ExositeAgent;
import com.welsavik.managers.NetworkManager;
import com.welsavik.models.Datasource;
import com.welsavik.models.Device;
import com.welsavik.models.PendingSetup;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import trikita.log.Log;

public class SetupWifiInfoFragment extends SetupFragment {
    private static final String TAG = "SetupWifiInfo";
    private static final String STEP_KEY = "SetupWifiInfo";

    private static final String SETUP_TITLE = "Wi-Fi";

    /**
     * Help link resource passed to the base class in onCreate.
     */
    private static final int ID_URL_HELP = R.string.URL_HELP_DCM_INFO;

    /**
     * Next wizard step, passed to the base class in onCreate and reached through goNext.
     */
    private SetupFragment nextFragment = new SetupDPSSensorTabFragment();

    /**
     * The spinner labels for the install type. This list runs parallel to installTypeValuesArray:
     * the label at index i is sent as the value at index i.
     */
    private final ArrayList<String> installTypeArray = new ArrayList<>(Arrays.asList("Standard Install", "Lowe's Iris Install"));
    /**
     * Values sent as the "install" parameter. For example, the label at index 1 is sent as "2".
     * setLocalsFromForm falls back to index 0, which is "1", when no label matches.
     */
    private final ArrayList<String> installTypeValuesArray = new ArrayList<>(Arrays.asList("1", "2"));

    /**
     * Network list last read from the controller. For the IDCM family each entry is a JSONArray
     * with the name at index 0 and the security code at index 2; for other families each entry is
     * a plain string. setFormWithExtractedValues replaces it.
     */
    private JSONArray networks = new JSONArray();
    private String networkName = "";
    private String networkPassword = "";
    /**
     * Security code sent to the controller. For listed IDCM networks it comes from the scanned
     * list. Otherwise it comes from the security spinner through the model's value list. The code
     * "0" disables the password field and lifts the empty-password check.
     */
    private String networkSecurityType = "";
    /**
     * Either "1" or "2", taken from installTypeValuesArray; saveProvision sends it and
     * repeatCheckInternetRestoredFinished reads it.
     */
    private String networkInstallType = "";

    /**
     * Guard read by the three button handlers. It is set and cleared together with the menu state
     * by disableButtons and enableButtons.
     */
    private boolean buttonsDisabled = false;
    /**
     * Set to false for the IDCM family in onActivityCreated. While it is false, the install
     * spinner is never read and the install type is always "1".
     */
    private boolean allowCloudSelection = true;
    /**
     * Counts timeouts of the controller-connected stage to pick an escalating message.
     * repeatCheckInternetRestoredFinished resets it; the Green retry does not.
     */
    private int timeoutCheckControllerConnectedCount = 0;

    private boolean nameChanged = false;

    /**
     * One timer per wait stage. The start methods give each timer a delay, a repeat callback, a
     * timeout and a timeout callback, and the matching stop method halts it.
     */
    private CheckTimer timerCheckAvailableNetworks = new CheckTimer();
    private CheckTimer timerCheckControllerProvisioned = new CheckTimer();
    private CheckTimer timerCheckInternetRestored = new CheckTimer();
    private CheckTimer timerCheckControllerConnected = new CheckTimer();


    /**
     * Adapter that lets the timer call repeatCheckAvailableNetworks. The seven callbacks below
     * follow the same pattern: each calls super first and then forwards to the matching repeat or
     * timeout method of its stage.
     */
    private CompletionCallback repeatCheckAvailableNetworksCallback = new CompletionCallback() {
        @Override
        public void onCompletion(boolean success, Object error) {
            super.onCompletion(success, error);
            repeatCheckAvailableNetworks();
        }
    };

    /**
     * Timeout adapter for the network fetch stage.
     */
    private CompletionCallback timeoutCheckAvailableNetworksCallback = new CompletionCallback() {
        @Override
        public void onCompletion(boolean success, Object error) {
            super.onCompletion(success, error);
            timeoutCheckAvailableNetworks();
        }
    };

    /**
     * Repeat adapter for the provisioned stage.
     */
    private CompletionCallback repeatCheckControllerProvisionedCallback = new CompletionCallback() {
        @Override
        public void onCompletion(boolean success, Object error) {
            super.onCompletion(success, error);
            repeatCheckControllerProvisioned();
        }
    };

    /**
     * Timeout adapter for the provisioned stage.
     */
    private CompletionCallback timeoutCheckControllerProvisionedCallback = new CompletionCallback() {
        @Override
        public void onCompletion(boolean success, Object error) {
            super.onCompletion(success, error);
            timeoutCheckControllerProvisioned();
        }
    };

    /**
     * Repeat adapter for the Internet-restored stage.
     */
    private CompletionCallback repeatCheckInternetRestoredCallback = new CompletionCallback() {
        @Override
        public void onCompletion(boolean success, Object error) {
            super.onCompletion(success, error);
            repeatCheckInternetRestored();
        }
    };

    /**
     * Timeout adapter for the Internet-restored stage.
     */
    private CompletionCallback timeoutCheckInternetRestoredCallback = new CompletionCallback() {
        @Override
        public void onCompletion(boolean success, Object error) {
            super.onCompletion(success, error);
            timeoutCheckInternetRestored();
        }
    };

    /**
     * Repeat adapter for the controller-connected stage.
     */
    private CompletionCallback repeatCheckControllerConnectedCallback = new CompletionCallback() {
        @Override
        public void onCompletion(boolean success, Object error) {
            super.onCompletion(success, error);
            repeatCheckControllerConnected();
        }
    };

    /**
     * Timeout adapter for the controller-connected stage.
     */
    private CompletionCallback timeoutCheckControllerConnectedCallback = new CompletionCallback() {
        @Override
        public void onCompletion(boolean success, Object error) {
            super.onCompletion(success, error);
            timeoutCheckControllerConnected();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "########## onCreate");

        // Copies this step's tag, step key, help link, title and next fragment into the base class
        // fields before the base onCreate runs.
        super.TAG = TAG;
        super.STEP_KEY = STEP_KEY;
        super.ID_URL_HELP = ID_URL_HELP;

        setupTitle = SETUP_TITLE;

        super.nextFragment = nextFragment;

        super.ID_LAYOUT = R.layout.fragment_setup_edcm_wifi_info;
        // The layout depends on the pending setup's model family: the IDCM family gets its own
        // layout and every other family gets the EDCM one.
        if (DCMManager.sharedInstance().pendingSetup.model().family() == Device.DcmModelFamily.IDCMfamily) {
            super.ID_LAYOUT = R.layout.fragment_setup_idcm_wifi_info;
        }

        super.onCreate(savedInstanceState);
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

        updateDisplay();
    }

    @Override
    public void onPause() {
        Log.v(TAG, "########## onPause");

        super.onPause();
   }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "########## onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        final View view = getView();

        // Test defaults are applied first, so any name or password already saved in pendingSetup
        // (from an earlier visit through saveSetupProgress) overrides them below.
        if (AppSettings.TEST_MODE && AppSettings.TEST_USE_DEFAULTS) {
            networkName = AppSettings.TEST_DEFAULT_SSID;
            networkPassword = AppSettings.TEST_DEFAULT_SSID_KEY;
        }

        PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;
        // Only non-empty saved values replace the current ones, so an empty saved password keeps
        // the test default or the initial empty string.
        if (pendingSetup.wifiNetwork != null && !pendingSetup.wifiNetwork.isEmpty()) {
            networkName = pendingSetup.wifiNetwork;
        }
        if (pendingSetup.wifiPassword != null && ! pendingSetup.wifiPassword.isEmpty()) {
            networkPassword = pendingSetup.wifiPassword;
        }

        allowCloudSelection = true;
        if (pendingSetup.model().family() == Device.DcmModelFamily.IDCMfamily) {
            allowCloudSelection = false;
        }

        // Picks the family-specific progress image. That image is shown only for a new setup;
        // otherwise the generic Wi-Fi info image is used.
        int idWifiProgress = R.drawable.progress_edcm_wifi;
        if (pendingSetup.model().family() == Device.DcmModelFamily.IDCMfamily) {
            idWifiProgress = R.drawable.progress_idcm_wifi;
        }


        ImageView ivSetupProgress = (ImageView) view.findViewById(R.id.ivProgress);
        if (ivSetupProgress != null) {
            int idResourceImage = R.drawable.progress_wifi_info;
            if (pendingSetup.isNewSetup) {
                idResourceImage = idWifiProgress;
            }

            ivSetupProgress.setImageResource(idResourceImage);
        }

        EditText editTextNetworkPassword = (EditText)view.findViewById(R.id.editTextNetworkPassword);
        editTextNetworkPassword.setText(networkPassword);

        ImageView ivQuestion = (ImageView) view.findViewById(R.id.ivQuestion);
        if (ivQuestion != null) {
            ivQuestion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnQuestionPressed(view);
                }
            });
        }

        // The install spinner gets its adapter only when cloud selection is allowed.
        // setLocalsFromForm reads the spinner under the same condition.
        if (allowCloudSelection) {
            Spinner spinInstall = (Spinner) view.findViewById(R.id.spinInstall);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, installTypeArray);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinInstall.setAdapter(adapter);
        }

        // Seeds the free-text name field with the saved name. Whether that field is shown is
        // decided later by setFormWithExtractedValues, once the scanned list is known.
        EditText etNetworkNameOther = (EditText)getActivity().findViewById(R.id.editTextNetworkNameOther);
        if (etNetworkNameOther != null) {
            etNetworkNameOther.setText(networkName);
        }

        Spinner spinNetworkSecurity = (Spinner) view.findViewById(R.id.spinNetworkSecurity);
        Device.DcmModel model = pendingSetup.model();
        // Security labels come from the model. Their positions line up with
        // Device.networkSecurityValuesForModel, which setLocalsFromForm uses to turn a label into
        // a code.
        ArrayAdapter<String> adapterSecurity = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
                Device.networkSecurityTypesForModel(model));
        adapterSecurity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinNetworkSecurity.setAdapter(adapterSecurity);

        // The default selection is position 1 for the IDCM family and position 0 otherwise.
        if (model.family() == Device.DcmModelFamily.IDCMfamily) {
            spinNetworkSecurity.setSelection(1);
        } else {
            spinNetworkSecurity.setSelection(0);
        }

        // The listener is attached after the default selection is set. Changing to a label equal
        // to "OPEN" disables the password field.
        spinNetworkSecurity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                dpNetworkSecurityValueChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });



        // In test mode without a controller connection, the form is filled from no values. With
        // null values, setFormWithExtractedValues ends in the no-networks retry prompt. Otherwise
        // the timed fetch of available networks starts.
        if (AppSettings.TEST_MODE && !AppSettings.SETUP_SHOULD_CONNECT_TO_DCM) {
            setFormWithExtractedValues(null);
        }
        else {
            startCheckAvailableNetworks();
        }
    }

    /*
     *****************************************************************************************
     * PUBLIC BUTTON PRESSED ACTION METHODS
     *****************************************************************************************
     */
    public void btnQuestionPressed(View v) {
        Log.d(TAG, "ACTION: btnQuestionPressed");

        // Ignored while a stage is running, like the other button handlers.
        if (buttonsDisabled) {
            return;
        }

        AppHelper.hideKeyboard();

        // Shows the install type help text.
        AlertHelper.showAlert("Help", AppManager.getResourceString(R.string.HELP_MESSAGE_INSTALL_TYPE));
    }

    @Override
    public void btnBackPressed(View v) {
        Log.d(TAG, "ACTION: btnBackPressed");

        if (buttonsDisabled) {
            return;
        }

        AppHelper.hideKeyboard();

        // The base class handles the actual navigation back.
        super.btnBackPressed(v);
    }

    @Override
    public void btnNextPressed(View v) {
        Log.d(TAG, "ACTION: btnNextPressed");

        if (buttonsDisabled) {
            return;
        }

        AppHelper.hideKeyboard();

        // Get form values and validate
        setLocalsFromForm();
        if (! validateForm()) {
            return;
        }

        // Save off form values locally
        saveSetupProgress();

        // Buttons are locked before the asynchronous post. A second Next press during the post
        // therefore returns at the buttonsDisabled check.
        disableButtons();

        // The callback given here does nothing beyond its super call. Success continues inside
        // submitForm through startCheckControllerProvisioned.
        submitForm(new CompletionCallback() {
            @Override
            public void onCompletion(boolean success, Object error) {
                super.onCompletion(success, error);
            }
        });
    }

    /*
     *****************************************************************************************
     * HELPER METHODS
     *****************************************************************************************
     */
   private void hideNetworkNameOther() {
        // Hides and disables the free-text name field. For the IDCM family it also hides the
        // security label and spinner, because a listed IDCM network brings its own security code.
        // setLocalsFromForm reads the spinner only while it is visible, so hiding it keeps the
        // scanned code.
        EditText etNetworkNameOther = (EditText)getActivity().findViewById(R.id.editTextNetworkNameOther);
        if (etNetworkNameOther != null) {
            etNetworkNameOther.setEnabled(false);
            etNetworkNameOther.setVisibility(View.GONE);
        }
       if (DCMManager.sharedInstance().pendingSetup.model().family() == Device.DcmModelFamily.IDCMfamily) {
           TextView lblSecurityType = (TextView) getActivity().findViewById(R.id.lblSecurityType);
           if (lblSecurityType != null) {
               lblSecurityType.setVisibility(View.GONE);
           }

           Spinner spinSecurity = (Spinner) getActivity().findViewById(R.id.spinNetworkSecurity);
           if (spinSecurity != null) {
               spinSecurity.setEnabled(false);
               spinSecurity.setVisibility(View.GONE);
           }
       }
   }


    private void showNetworkNameOther() {
        // Reverse of hideNetworkNameOther. A typed network name has no scanned security code, so
        // for the IDCM family the security spinner is shown again and read by setLocalsFromForm.
        EditText etNetworkNameOther = (EditText)getActivity().findViewById(R.id.editTextNetworkNameOther);
        if (etNetworkNameOther != null) {
            etNetworkNameOther.setEnabled(true);
            etNetworkNameOther.setVisibility(View.VISIBLE);
        }
        if (DCMManager.sharedInstance().pendingSetup.model().family() == Device.DcmModelFamily.IDCMfamily) {
            TextView lblSecurityType = (TextView) getActivity().findViewById(R.id.lblSecurityType);
            if (lblSecurityType != null) {
                lblSecurityType.setVisibility(View.VISIBLE);
            }

            Spinner spinSecurity = (Spinner) getActivity().findViewById(R.id.spinNetworkSecurity);
            if (spinSecurity != null) {
                spinSecurity.setEnabled(true);
                spinSecurity.setVisibility(View.VISIBLE);
            }
        }
     }

    /**
     * Finds the scanned entry whose element 0 equals the name and returns the first match. It
     * returns null when networks is null, when no entry matches, when a string entry comes before
     * the match (the non-IDCM list format), or when parsing throws.
     */
    private JSONArray dataForNetworkName(String name) {
        JSONArray ssidData = null;

        if (networks == null) {
            return ssidData;
        }

        int nSize = 0;
        try {
            nSize = networks.length();
            for (int n = 0; n < nSize; n++) {
                // For example, with a non-IDCM list ["Home","Guest"], the first entry is a String,
                // so the method returns null even when searching for "Guest".
                if (networks.get(n) instanceof String) {
                    // only get the security type if we have the full network information
                    return null;
                }

                JSONArray data = networks.getJSONArray(n);
                if (data.getString(0).equals(name)) {
                    ssidData = data;
                    break;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "dataForNetworkName; error=" + ex);
        }

        return ssidData;
    }


    private void dpNetworkNameValueChanged()
    {
        Log.d(TAG, "dpNetworkNameValueChanged");

        // Runs whenever the network spinner selection changes. It toggles the free-text field and,
        // for the IDCM family, sets networkSecurityType and the password field state from the
        // scanned entry.
        PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;

        Spinner spinNetworkName = (Spinner) getActivity().findViewById(R.id.spinNetworkName);
        if (spinNetworkName == null) {
            return;
        }

        String selectedItem = "";
        if (spinNetworkName.getSelectedItem() != null) {
            selectedItem = spinNetworkName.getSelectedItem().toString();
        }
        if (selectedItem == null) {
            return;
        }

        // Choosing "OTHER" shows the free-text name field; any listed name hides it.
        if (selectedItem == "OTHER") {
            showNetworkNameOther();
        }
        else {
            hideNetworkNameOther();

            // if IDCM, adjust password UI for security value
            if (pendingSetup.model().family() == Device.DcmModelFamily.IDCMfamily) {
                // If the lookup returns null or throws, networkSecurityType keeps its previous
                // value, and the password field below is set from that value.
                try {
                    // Get the security type of the chosen network from our list
                    JSONArray networkData = dataForNetworkName(selectedItem);
                    if (networkData != null) {
                        networkSecurityType = networkData.getString(2);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e(TAG, "Error getting security type from network listing; error=" + ex.getLocalizedMessage());
                }

                TextView textViewNetworkPassword = (TextView) getActivity().findViewById(R.id.editTextNetworkPassword);
                if (textViewNetworkPassword != null) {
                    // For example, a scanned entry ["Cafe", …, "0"] disables the password field
                    // with the hint "no password". Any other code enables it again.
                    if (networkSecurityType.equals("0")) {
                        textViewNetworkPassword.setHint("no password");
                        textViewNetworkPassword.setEnabled(false);
                    } else {
                        textViewNetworkPassword.setHint("Wi-Fi Network Password");
                        textViewNetworkPassword.setEnabled(true);
                    }
                 }
            }
        }
    }


    private void dpNetworkSecurityValueChanged()
    {
        Log.d(TAG, "dpNetworkSecurityValueChanged");

        // Runs when the security spinner changes. Only the label "OPEN" disables the password
        // field; every other label enables it.
        Spinner spinNetworkSecurity = (Spinner) getActivity().findViewById(R.id.spinNetworkSecurity);
        if (spinNetworkSecurity == null) {
            return;
        }

        String selectedValue = spinNetworkSecurity.getSelectedItem().toString();
        if (selectedValue == null) {
            return;
        }

        TextView textViewNetworkPassword = (TextView) getActivity().findViewById(R.id.editTextNetworkPassword);
        if (textViewNetworkPassword != null) {
            if (selectedValue.equals("OPEN")) {
                textViewNetworkPassword.setHint("no password");
                textViewNetworkPassword.setEnabled(false);
            } else {
                textViewNetworkPassword.setHint("Wi-Fi Network Password");
                textViewNetworkPassword.setEnabled(true);
            }
        }
    }

    /**
     * Builds the network spinner from the controller's response and preselects the saved name.
     * With null values the list stays empty and the method ends in askRetryCheckAvailableNetworks.
     * getAvailableNetworks calls it on each successful response.
     */
    private void setFormWithExtractedValues(JSONObject adhocValues)
    {
        Log.d(TAG, "setFormWithExtractedValues; values=" + adhocValues);

        ArrayList<String> networkNames = new ArrayList<String>();

        if (adhocValues != null) {
            try {
                if (allowCloudSelection) {
                    // cloud_server_type is 1-based while the spinner is 0-based. For example, a
                    // value of 2 selects index 1, which is the second install type.
                    int nInstall = adhocValues.getInt("cloud_server_type") - 1;
                    Spinner spinInstall = (Spinner) getActivity().findViewById(R.id.spinInstall);
                    if (spinInstall != null) {
                        spinInstall.setSelection(nInstall);
                    }
                }

                PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;
                // If reading this key or any entry throws, the catch below leaves networkNames
                // partly filled and "OTHER" is never added.
                networks = adhocValues.getJSONArray("networks");
                int nSize = 0;

                // The list is read as arrays for the IDCM family and as plain strings for other
                // families, matching the two formats that dataForNetworkName handles.
                if (pendingSetup.model().family() == Device.DcmModelFamily.IDCMfamily) {
                    nSize = networks.length();
                    for (int n = 0; n < nSize; n++) {
                        JSONArray array = networks.getJSONArray(n);

                        networkNames.add(array.getString(0));
                    }
                } else {
                    nSize = networks.length();
                    for (int n = 0; n < nSize; n++) {
                        networkNames.add(networks.getString(n));
                    }
                }

                // "OTHER" is added as the last entry, after every scanned name, so the user can
                // type a network that was not found.
                networkNames.add("OTHER");
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, "setFormWithExtractedValues; error=" + ex);
            }
        }

        // The listener is attached after the adapter. Selection changes from here on, including
        // the setSelection calls below, run dpNetworkNameValueChanged.
        Spinner spinNetworkName = (Spinner) getActivity().findViewById(R.id.spinNetworkName);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, networkNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinNetworkName.setAdapter(adapter);

        spinNetworkName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
               dpNetworkNameValueChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });


        if (networkName.isEmpty() == false) {
            boolean bFoundNetworkName = false;
            int nPosNetworkName = 0;
            boolean bFoundOther = false;
            int nPosOther = 0;

            // Finds the index of the first item equal to the saved name and of the first "OTHER".
            // For example, with ["Home","Guest","OTHER"] and the name "Guest", nPosNetworkName is
            // 1 and nPosOther is 2. With the name "Cafe", which is not in the list,
            // bFoundNetworkName stays false, so the free-text field is shown and index 2 ("OTHER")
            // is selected.
            for (String item : networkNames) {
                if (bFoundNetworkName == false && !item.equals(networkName)) {
                    nPosNetworkName++;
                } else {
                    bFoundNetworkName = true;
                }

                if (bFoundOther == false && !item.equals("OTHER")) {
                    nPosOther++;
                } else {
                    bFoundOther = true;
                }
            }

            if (bFoundNetworkName == false) {
                showNetworkNameOther();

                // With an empty list, for example after a parse failure before "OTHER" was added,
                // nothing is selected.
                if (bFoundOther == true) {
                    spinNetworkName.setSelection(nPosOther);
                }
            } else {
                spinNetworkName.setSelection(nPosNetworkName);

                try {
                    // Get the security type from our list, network before is set
                    JSONArray networkData = dataForNetworkName(networkName);
                    if (networkData != null) {
                        networkSecurityType = networkData.getString(2);
                    }
                    else {
                        // A name found in a plain-string list has no scanned security code, so the
                        // model's default code is used.
                        networkSecurityType = Device.networkSecurityDefaultValueForModel(
                                DCMManager.sharedInstance().pendingSetup.model());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e(TAG, "Error getting security type from network listing; error=" + ex.getLocalizedMessage());
                }
            }
        }


        // Both a missing response and an empty list end in the retry prompt. Because networks is a
        // field, a list left from an earlier fetch keeps this check from firing when the new
        // values were not null.
        if (adhocValues == null || networks == null || networks.length() == 0) {
            askRetryCheckAvailableNetworks();
        }
    }

    private void setLocalsFromForm()
    {
        Log.d(TAG, "setLocalsFromForm");

        PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;

        Spinner spinNetworkName = (Spinner) getActivity().findViewById(R.id.spinNetworkName);
        // Reads the spinner label into networkName. "OTHER" is replaced by the trimmed free-text
        // entry, so a typed name of "  Home " becomes "Home".
        String selectedItem = spinNetworkName.getSelectedItem() == null ? "" : spinNetworkName.getSelectedItem().toString();

        EditText etNetworkNameOther = (EditText)getActivity().findViewById(R.id.editTextNetworkNameOther);
        networkName = selectedItem;
        if (networkName.equals("OTHER")) {
            networkName = etNetworkNameOther.getText() == null ? "" : etNetworkNameOther.getText().toString().trim();
        }

        EditText etNetworkPassword = (EditText)getActivity().findViewById(R.id.editTextNetworkPassword);
        // The password is trimmed before it is stored, so the length rules in validateForm apply
        // to the trimmed value.
        networkPassword = etNetworkPassword.getText() == null ? "" : etNetworkPassword.getText().toString().trim();

        Spinner spinNetworkSecurity = (Spinner) getActivity().findViewById(R.id.spinNetworkSecurity);
        // The spinner counts only while it is visible. When hideNetworkNameOther has hidden it for
        // a listed IDCM network, the code taken from the scan list is kept.
        if (spinNetworkSecurity.getVisibility() == View.VISIBLE) {
            Device.DcmModel model = pendingSetup.model();

            networkSecurityType = Device.networkSecurityDefaultValueForModel(model);
            String securityLabel = spinNetworkSecurity.getSelectedItem() == null ? "" : spinNetworkSecurity.getSelectedItem().toString();
            // Maps the label to a code through two parallel lists from Device. For example, a
            // label at position 2 of the model's types list gives the entry at position 2 of its
            // values list. An unknown label leaves the model's default code.
            int nPos = Device.networkSecurityTypesForModel(model).indexOf(securityLabel);
            if (nPos != -1) {
                networkSecurityType = Device.networkSecurityValuesForModel(model).get(nPos);
            }
        }

        if (allowCloudSelection) {
            Spinner spinInstall = (Spinner) getActivity().findViewById(R.id.spinInstall);
            String installType = spinInstall.getSelectedItem() == null ? "" : spinInstall.getSelectedItem().toString();
            // An unmatched or empty install label falls back to index 0, which sends "1".
            int nPos = installTypeArray.indexOf(installType);
            if (nPos == -1) {
                nPos = 0;
            }
            networkInstallType = installTypeValuesArray.get(nPos);
        }
        else {
            // Without cloud selection (the IDCM family), the install type is always the first
            // value, "1".
            networkInstallType = installTypeValuesArray.get(0);
        }
    }

    @Override
    protected boolean validateForm() {
        Log.d(TAG, "validateForm");

        boolean bRet = true;

        // In test mode without saving to the server, every check is skipped and the form is
        // accepted.
        if (AppSettings.TEST_MODE && ! AppSettings.SETUP_SHOULD_SAVE_TO_SERVER) {
            return bRet;
        }

        // The network name must have 1 to 64 characters; for example, a 65-character name is
        // rejected.
        if (networkName.isEmpty()) {
            AlertHelper.showError("Invalid network name");
            bRet = false;
        }
        else if (networkName.length() > 64) {
            AlertHelper.showError("Max length for network name is 64 characters");
            bRet = false;
        }


        // The spinner labels are read straight from the views here, not from the fields set by
        // setLocalsFromForm, because the rules below depend on the labels.
        Spinner spinNetworkName = (Spinner) getActivity().findViewById(R.id.spinNetworkName);
        String selectedItem = (spinNetworkName.getSelectedItem() == null ? "" : spinNetworkName.getSelectedItem().toString());

        Spinner spinNetworkSecurity = (Spinner) getActivity().findViewById(R.id.spinNetworkSecurity);
        String securityType = (spinNetworkSecurity.getSelectedItem() == null ? "" : spinNetworkSecurity.getSelectedItem().toString());

        int nLen = networkPassword.length();

        // check password patterns for EDCM, or for IDCM with a custom network name
        if ((DCMManager.sharedInstance().pendingSetup.model().family() != Device.DcmModelFamily.IDCMfamily) ||
                (selectedItem.equals("OTHER"))) {
            // The pattern rules run only if the name passed. Each rule shows one error for the
            // first condition that fails: the length is checked before the allowed characters.
            if (bRet == true) {
                // Example: with the WPA2/WPA mixed ASCII label, a 7-character password fails on
                // length, while 8 to 32 printable characters pass.
                if (securityType.equals("WPA2/WPA Mixed ASCII 8-32 char")) {
                    if (nLen < 8 || nLen > 32) {
                        AlertHelper.showError("Network password must be 8 - 32 characters for WPA2/WPA Mixed ASCII.");
                        bRet = false;
                    } else if (ValidationHelper.isRegExMatch(networkPassword, ValidationHelper.REGEX_ASCII_PRINTABLE) == false) {
                        AlertHelper.showError("Invalid character in network password.  Must all be printable ASCII characters.");
                        bRet = false;
                    }
                } else if (securityType.equals("WPA2 ASCII 8-32 char")) {
                    if (nLen < 8 || nLen > 32) {
                        AlertHelper.showError("Network password must be 8 - 32 characters for WPA2 ASCII.");
                        bRet = false;
                    } else if (ValidationHelper.isRegExMatch(networkPassword, ValidationHelper.REGEX_ASCII_PRINTABLE) == false) {
                        AlertHelper.showError("Invalid character in network password.  Must all be printable ASCII characters.");
                        bRet = false;
                    }
                } else if (securityType.equals("WPA ASCII 8-32 char")) {
                    if (nLen < 8 || nLen > 32) {
                        AlertHelper.showError("Network password must be 8 - 32 characters for WPA ASCII.");
                        bRet = false;
                    } else if (ValidationHelper.isRegExMatch(networkPassword, ValidationHelper.REGEX_ASCII_PRINTABLE) == false) {
                        AlertHelper.showError("Invalid character in network password.  Must all be printable ASCII characters.");
                        bRet = false;
                    }
                } else if (securityType.equals("WEP ASCII 5 or 13 char")) {
                    // WEP ASCII accepts only lengths 5 or 13; for example, a 6-character key fails
                    // before the character check runs.
                    if (nLen != 5 && nLen != 13) {
                        AlertHelper.showError("Network password must be 5 or 13 characters for WEP ASCII.");
                        bRet = false;
                    } else if (ValidationHelper.isRegExMatch(networkPassword, ValidationHelper.REGEX_ASCII_PRINTABLE) == false) {
                        AlertHelper.showError("Invalid character in network password.  Must all be printable ASCII characters.");
                        bRet = false;
                    }
                } else if (securityType.equals("WEP HEX 10 or 26 char")) {
                    // WEP HEX accepts 10 or 26 characters, all of which must match the hex
                    // pattern.
                    if (nLen != 10 && nLen != 26) {
                        AlertHelper.showError("Network password must be 10 or 26 characters for WEP HEX.");
                        bRet = false;
                    } else if (ValidationHelper.isRegExMatch(networkPassword, ValidationHelper.REGEX_HEX) == false) {
                        AlertHelper.showError("Invalid character in network password.  Must all be HEX values.");
                        bRet = false;
                    }
                } else if (securityType.equals("WPA2 HEX 64 char")) {
                    // WPA2 HEX requires exactly 64 characters, all hex. Labels not named in this
                    // chain skip the pattern checks and meet only the empty-password rule below.
                    if (nLen != 64) {
                        AlertHelper.showError("Network password must be 64 characters for WPA2 HEX.");
                        bRet = false;
                    } else if (ValidationHelper.isRegExMatch(networkPassword, ValidationHelper.REGEX_HEX) == false) {
                        AlertHelper.showError("Invalid character in network password.  Must all be HEX values.");
                        bRet = false;
                    }
                }
            }
        }

        if (bRet == true) {
            // An empty password is rejected unless the label is "OPEN" or the code is "0". For
            // example, a listed IDCM network scanned with code "0" passes with no password even
            // though the hidden spinner still holds some other label.
            if (!securityType.equals("OPEN") && !networkSecurityType.equals("0") && networkPassword.isEmpty()) {
                AlertHelper.showError("Invalid network password");
                bRet = false;
            }
        }

        return bRet;
    }

   @Override
   protected void submitForm(final CompletionCallback callback) {
       Log.d(TAG, "submitForm; callback:" + callback);

       // The HUD stays up on success until startCheckControllerProvisioned replaces it. The
       // failure paths in saveProvision hide it.
       ActivityHUD.sharedInstance().showHUD(this, "Configuring Wi-Fi", "Saving provisioning information.  Please wait a few moments.", true);

       saveProvision(new CompletionCallback() {
           @Override
           public void onCompletion(boolean success, Object error) {
               super.onCompletion(success, error);

               // Failure is passed back to btnNextPressed. Buttons stay disabled until the user
               // picks "Try Again" in the dialog shown by saveProvision, or until saveProvision
               // shows an error for a security value it cannot send.
               if (success == false) {
                   if (callback != null) {
                       callback.onCompletion(false, error);
                   }
               }
               else {
                   startCheckControllerProvisioned();
               }
           }
       });
   }

   private void updateDisplay()
   {
       Log.d(TAG, "updateDisplay");
   }

   /*
    *****************************************************************************************
    * SUBMIT FORM METHODS
    *****************************************************************************************
    */
   private void reconnectToInternet()
   {
       // Turns Wi-Fi off when needed, starts reachability monitoring and rejoins the saved Wi-Fi,
       // so the phone leaves the controller's ad-hoc network. repeatCheckInternetRestored then
       // waits on the reachability flags.
       NetworkManager.sharedInstance().turnOffWifiIfNeeded();

       ReachabilityManager.sharedInstance().startMonitoring();

       NetworkManager.sharedInstance().reconnectToSavedWiFi();
   }

    private void getAvailableNetworks(final CompletionCallback callback)
    {
        Log.d(TAG, "getAvailableNetworks: callback=" + callback);

        // The provisioning values can only be read while the phone is on the controller's ad-hoc
        // network. Otherwise the fetch timer and HUD are stopped, a prompt is shown, and the
        // caller gets false.
        if (NetworkManager.sharedInstance().isConnectedToAdhocNetwork() == false) {
            stopCheckAvailableNetworks(true);

            AlertHelper.showNotConnectedToAdhocNetworkMessage("Try Again", "Cancel Setup",
                    new CompletionCallback() {
                        @Override
                        public void onCompletion(boolean success, Object error) {
                            super.onCompletion(success, error);

                            if (success) {
                                // Buttons are enabled first because btnBackPressed returns at once
                                // while buttonsDisabled is true.
                                enableButtons();

                                // to try again, go back to the previous step
                                btnBackPressed(getView());
                            } else {
                                setupActivity.cancelSetup(true);
                            }
                        }
                    });

            if (callback != null) {
                callback.onCompletion(false, null);
            }

            return;
        }

        final PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;

        // Asks the controller for its provisioning values for this model. A JSONObject response
        // fills the form.
        NetworkManager.sharedInstance().getWiFiAdhocProvisioningValues(pendingSetup.model(), new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);

                // A null response leaves the form unchanged but still reports success, so
                // repeatCheckAvailableNetworks ends the fetch stage without a retry prompt.
                if (response != null) {
                    setFormWithExtractedValues((JSONObject)response);
                }

                if (callback != null) {
                    callback.onCompletion(true, null);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);

                // Stops the fetch stage before the dialog. Try Again restarts the whole stage with
                // a new HUD and timer.
                stopCheckAvailableNetworks(true);

                String message = "Unable to retrieve available networks";

                AlertHelper.showAlertDialog("Error", message, "Try Again", "Cancel Setup",
                        new CompletionCallback() {
                            @Override
                            public void onCompletion(boolean success, Object error) {
                                super.onCompletion(success, error);

                                PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;

                                if (success) {
                                    startCheckAvailableNetworks();
                                } else {
                                    setupActivity.cancelSetup(true);
                                }
                            }
                        });

                if (callback != null) {
                    callback.onCompletion(false, exception);
                }
            }
        });
    }


    private void saveProvision(final CompletionCallback callback)
    {
        Log.d(TAG, "saveProvision: callback=" + callback);

        // Posting requires the ad-hoc network. When the phone is not on it, this path hides the
        // HUD and prompts; Try Again reruns btnNextPressed, which reads, validates and saves the
        // form again.
        if (NetworkManager.sharedInstance().isConnectedToAdhocNetwork() == false) {
            ActivityHUD.sharedInstance().hideHUD(this, true);

            AlertHelper.showNotConnectedToAdhocNetworkMessage("Try Again", "Cancel Setup",
                    new CompletionCallback() {
                        @Override
                        public void onCompletion(boolean success, Object error) {
                            super.onCompletion(success, error);

                            if (success) {
                                // buttonsDisabled must be cleared before btnNextPressed, or that
                                // handler would return at its guard.
                                enableButtons();
                                // if we can try again, force the submit to re-attempt
                                btnNextPressed(getView());
                            } else {
                                setupActivity.cancelSetup(true);
                            }
                        }
                    });

            if (callback != null) {
                callback.onCompletion(false, null);
            }

            return;
        }

        final PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;

        // Submit the form to the controller
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("ssid", networkName);
            parameters.put("password", networkPassword);
            if (pendingSetup.model().family() == Device.DcmModelFamily.IDCMfamily) {
                // IDCM expects a numeric security value. A non-numeric string, such as the empty
                // default, makes parseInt throw, which the catch below turns into an error
                // message and a failed callback.
                parameters.put("security", Integer.parseInt(networkSecurityType));
            }
            else {
                // Non-IDCM models get the security code as a string, with no numeric conversion.
                parameters.put("security", networkSecurityType);
            }
            parameters.put("install", networkInstallType);
        }
        catch (Exception ex) {
            Log.e(TAG, "Unable to create parameters object; error=" + ex);
            ActivityHUD.sharedInstance().hideHUD(this, true);
            enableButtons();
            AlertHelper.showError("Invalid network security type");

            if (callback != null) {
                callback.onCompletion(false, ex);
            }

            return;
        }

        // On success the HUD is left showing and the callback is told true, which starts the
        // provisioned stage in submitForm.
        NetworkManager.sharedInstance().postWiFiAdhocProvisioningParameters(pendingSetup.model(), parameters, new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        super.onSuccess(response);

                        if (callback != null) {
                            callback.onCompletion(true, null);
                        }
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        super.onFailure(exception);

                        ActivityHUD.sharedInstance().hideHUD(this, true);

                        String message = "Unable to post wi-fi information to door controller.";


                        // Try Again re-enables the buttons before rerunning btnNextPressed, for
                        // the same guard reason as the not-connected path.
                        AlertHelper.showAlertDialog("Not Connected", message, "Try Again", "Cancel Setup",
                                new CompletionCallback() {
                            @Override
                            public void onCompletion(boolean success, Object error) {
                              super.onCompletion(success, error);

                               if (success) {
                                    enableButtons();
                                   // if we can try again, force the submit to re-attempt
                                   btnNextPressed(getView());
                                } else {
                                    setupActivity.cancelSetup(true);
                                }
                            }
                        });

                        if (callback != null) {
                            callback.onCompletion(false, exception);
                        }
                    }
                });
    }

    private void finalizeProvision(final CompletionCallback callback)
    {
        Log.d(TAG, "finalizeProvision: callback=" + callback);

        // Finalizing also needs the ad-hoc network. This branch stops the provisioned timer and
        // prompts; Try Again restarts that stage, since the parameters were already posted.
        if (NetworkManager.sharedInstance().isConnectedToAdhocNetwork() == false) {
            stopCheckControllerProvisioned(true);

            AlertHelper.showNotConnectedToAdhocNetworkMessage("Try Again", "Cancel Setup",
                    new CompletionCallback() {
                        @Override
                        public void onCompletion(boolean success, Object error) {
                            super.onCompletion(success, error);

                            if (success) {
                                // if we can try again, start the check again knowing parameter are stored
                                startCheckControllerProvisioned();
                            } else {
                                setupActivity.cancelSetup(true);
                            }
                        }
                    });

            if (callback != null) {
                callback.onCompletion(false, null);
            }

            return;
        }

        final PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;

        // Replaces the HUD while the controller finalizes; the callback is then told true whether
        // the request succeeded or failed.
        ActivityHUD.sharedInstance().showHUD(this, "Configuring Wi-Fi",
                "Finalizing network information. Please wait a minute.", true);

        NetworkManager.sharedInstance().finalizeWiFiAdhocProvisioning(pendingSetup.model(), new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);

                if (callback != null) {
                    callback.onCompletion(true, null);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);

                // errors are reported as success
                if (callback != null) {
                    callback.onCompletion(true, null);
                }
            }
        });
    }


    private void submitWiFiDataportInfo(final CompletionCallback callback)
    {
        Log.d(TAG, "submitWiFiDataportInfo: callback=" + callback);

        // The reverse of the other checks: writing to the cloud needs the phone to be off the
        // ad-hoc network. Try Again reruns repeatCheckInternetRestoredFinished, which calls this
        // method again.
        if (NetworkManager.sharedInstance().isConnectedToAdhocNetwork() == true) {
            ActivityHUD.sharedInstance().hideHUD(this, true);

            AlertHelper.showConnectedToAdhocNetworkMessage("Try Again", "Cancel Setup",
                    new CompletionCallback() {
                        @Override
                        public void onCompletion(boolean success, Object error) {
                            super.onCompletion(success, error);

                            if (success) {
                                // if we can try again, force the submit to re-attempt
                                repeatCheckInternetRestoredFinished();
                            } else {
                                setupActivity.cancelSetup(true);
                            }
                        }
                    });

            if (callback != null) {
                callback.onCompletion(false, null);
            }

            return;
        }

        final PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;
        final String deviceRID = pendingSetup.deviceRID;
        final String locationKey = pendingSetup.locationKey;
        // The SSID comes from pendingSetup, where saveSetupProgress stored the validated name,
        // rather than from the local field.
        final String ssid = pendingSetup.wifiNetwork;

        // A null SSID fails with no dialog; the caller only logs the error.
        if (ssid == null) {
            if (callback != null) {
                callback.onCompletion(false, null);
            }
            return;
        }

        ArrayList<Datasource> valuesForDevice = new ArrayList<Datasource>();
        // Writes the SSID into the device's dcm.wifi_ssid datasource as a string.
        valuesForDevice.add(new Datasource("", "dcm.wifi_ssid", "string", ssid));

        ExositeAgent.sharedInstance().writeDatasourcesForDevice(deviceRID, locationKey, valuesForDevice, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);

                // After the cloud write, the same value is stored in the cached device and the
                // configuration is saved, so the local copy matches the cloud.
                Device device = DCMManager.sharedInstance().configuration.deviceByRID(deviceRID);
                if (device != null) {
                    device.updateDatasourceValue("", "dcm.wifi_ssid", ssid);
                }
                DCMManager.sharedInstance().saveConfiguration();

                if (callback != null) {
                    callback.onCompletion(true, null);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);

                ActivityHUD.sharedInstance().hideHUD(this, true);

                AlertHelper.showAlertDialog("Error", "Failed to write SSID information to cloud.",
                        "Try Again", "Cancel Setup",
                        new CompletionCallback() {
                            @Override
                            public void onCompletion(boolean success, Object error) {
                                super.onCompletion(success, error);

                                if (success) {
                                    // try writing the SSID again
                                    repeatCheckInternetRestoredFinished();
                                } else {
                                    setupActivity.cancelSetup(true);
                                }
                            }
                        });

                if (callback != null) {
                    callback.onCompletion(false, exception);
                }
            }
        });
    }

    private void readControllerStatus(final CompletionCallback callback)
    {
        Log.d(TAG, "readControllerStatus: callback=" + callback);

        PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;

        // The device must already be in the cached configuration. If it is not, the check fails
        // silently each time and the stage ends only by timing out.
        final Device device = DCMManager.sharedInstance().configuration.deviceByRID(pendingSetup.deviceRID);
        if (device == null) {
            Log.e(TAG, "Unable to find device with RID=" + pendingSetup.deviceRID);
            if (callback != null) {
                callback.onCompletion(false, null);
            }

            return;
        }

        // Refreshes the device's datasources, then reads its status.
        DCMManager.sharedInstance().updateImportantDatasourcesForDevice(device, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);

                boolean bConnected = false;

                // Only the Online status counts as connected.
                if (device.status == Device.DeviceStatus.Online) {
                    bConnected = true;
                }

                Log.d(TAG, "connected=" + bConnected);

                // An offline device reports false with no error. repeatCheckControllerConnected
                // then only logs, and the timer keeps running until a later check or its timeout.
                if (callback != null) {
                    callback.onCompletion(bConnected, null);
                }
            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);

                Log.e(TAG, "error=" + exception);

                // A refresh failure stops the stage and prompts; Try Again starts the stage again
                // without resetting the timeout count.
                stopCheckControllerConnected(true);

                AlertHelper.showAlertDialog("Error", "Unable to check if door controller connected to cloud.",
                        "Try Again", "Cancel Setup",
                        new CompletionCallback() {
                            @Override
                            public void onCompletion(boolean success, Object errors) {
                                super.onCompletion(success, errors);

                                if (success) {
                                    startCheckControllerConnected();
                                } else {
                                    setupActivity.cancelSetup(true);
                                }
                            }
                        });

                if (callback != null) {
                    callback.onCompletion(false, exception);
                }
            }
        });
    }

   /*
    *****************************************************************************************
    * CHECK TIMER METHODS
    *****************************************************************************************
    */

    private void stopCheckAvailableNetworks(boolean bHideHud)
    {
        // Each stop method halts its timer and re-enables the buttons. The HUD is hidden only when
        // asked, because finish paths pass false so that the next stage can replace the HUD.
        Log.d(TAG, "stopCheckAvailableNetworks");

        timerCheckAvailableNetworks.stopTimer();

        enableButtons();

        if (bHideHud == true) {
            ActivityHUD.sharedInstance().hideHUD(this);
        }
    }

    private void startCheckAvailableNetworks()
    {
        Log.d(TAG, "startCheckAvailableNetworks");

        // Shows the HUD and locks the buttons, then starts the timer with the long repeat delay
        // and long timeout.
        ActivityHUD.sharedInstance().showHUD(this, "Configuring Wi-Fi",
                "Fetching available networks.  Please wait a few moments.", true);

        disableButtons();

        timerCheckAvailableNetworks.startTimer(AppSettings.LONG_TIMER_REPEAT_DELAY, repeatCheckAvailableNetworksCallback,
                AppSettings.LONG_STATUS_TIMEOUT, timeoutCheckAvailableNetworksCallback);

        // check now (don't wait delay interval)
        repeatCheckAvailableNetworks();
    }

    private void repeatCheckAvailableNetworks()
    {
        Log.d(TAG, "repeatCheckAvailableNetworks");

        getAvailableNetworks(new CompletionCallback() {
            @Override
            public void onCompletion(boolean success, Object error) {
                super.onCompletion(success, error);

                // Every failure path in getAvailableNetworks has already stopped this stage and
                // shown a prompt, so there is nothing left to do here.
                if (success == false) {
                    Log.d(TAG, "getAvailableNetworks callback:false");
                    return;
                }

                // One successful response ends the fetch stage.
                repeatCheckAvailableNetworksFinished();
            }
        });
    }

    private void repeatCheckAvailableNetworksFinished()
    {
        Log.d(TAG, "repeatCheckAvailableNetworksFinished");

        stopCheckAvailableNetworks(true);
    }

    /**
     * Stops the fetch stage before asking. For the IDCM family, Try Again fetches again in place;
     * for other families it returns to the previous wizard step so the controller can be reset
     * first.
     */
    private void askRetryCheckAvailableNetworks()
    {
        Log.d(TAG, "askRetryCheckAvailableNetworks");

        stopCheckAvailableNetworks(true);

        PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;
        if (pendingSetup.model().family() == Device.DcmModelFamily.IDCMfamily) {
            AlertHelper.showAlertDialog("No Available Networks",
                    "Controller did not return any available networks.",
                    "Try Again", "Cancel",
                    new CompletionCallback() {
                        @Override
                        public void onCompletion(boolean success, Object error) {
                            super.onCompletion(success, error);

                            if (success) {
                                startCheckAvailableNetworks();
                            } else {
                                // just keep waiting on current fragment
                            }
                        }
                    }
            );
        } else {
           AlertHelper.showAlertDialog("No Available Networks",
                   "Controller did not return any available networks. Press Wi-Fi button on controller once to reset before retrying.",
                    "Try Again", "Cancel",
                    new CompletionCallback() {
                        @Override
                        public void onCompletion(boolean success, Object error) {
                            super.onCompletion(success, error);

                            if (success) {
                                // go back to the previous step before retrying
                                setupActivity.popBackStack();
                            } else {
                                // just keep waiting on current fragment
                            }
                        }
                    }
            );
        }

    }

    /**
     * Timing out stops the fetch. Try Again restarts it and Cancel Setup ends the wizard.
     */
    private void timeoutCheckAvailableNetworks()
    {
        Log.d(TAG, "timeoutCheckAvailableNetworks");

        stopCheckAvailableNetworks(true);

        String message = "Timed out while trying to fetch available networks.";

        AlertHelper.showAlertDialog("Timeout", message, "Try Again", "Cancel Setup",
                new CompletionCallback() {
                    @Override
                    public void onCompletion(boolean success, Object error) {
                        super.onCompletion(success, error);

                        if (success) {
                            startCheckAvailableNetworks();
                        } else {
                            setupActivity.cancelSetup(true);
                        }
                    }
                });
    }


    private void stopCheckControllerProvisioned(boolean bHideHud)
    {
        Log.d(TAG, "stopCheckControllerProvisioned");

        timerCheckControllerProvisioned.stopTimer();

        enableButtons();

        if (bHideHud == true) {
            ActivityHUD.sharedInstance().hideHUD(this);
        }
    }

    /**
     * Starts the provisioned stage with CONNECT_DELAY and STATUS_TIMEOUT.
     */
    private void startCheckControllerProvisioned()
    {
        Log.d(TAG, "startCheckControllerProvisioned");

        ActivityHUD.sharedInstance().showHUD(this, "Configuring Wi-Fi",
                "Waiting for controller to configure network information. Please wait a minute.", true);

        disableButtons();

        timerCheckControllerProvisioned.startTimer(AppSettings.CONNECT_DELAY,
                repeatCheckControllerProvisionedCallback,
                AppSettings.STATUS_TIMEOUT, timeoutCheckControllerProvisionedCallback);
    }

    private void repeatCheckControllerProvisioned()
    {
        Log.d(TAG, "repeatCheckControllerProvisioned");

        // Each time the timer calls the repeat callback, the stage counts as done at once; the
        // controller is not queried.
        repeatCheckControllerProvisionedFinished();
    }

    private void repeatCheckControllerProvisionedFinished()
    {
        Log.d(TAG, "repeatCheckControllerProvisionedFinished");

        PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;

        // The timer stops but the HUD stays up, because the next stage shows its own.
        stopCheckControllerProvisioned(false);

        // IDCM models skip finalizeProvision and go straight to reconnecting. Other families
        // finalize first.
        if (pendingSetup.model().family() == Device.DcmModelFamily.IDCMfamily) {
            reconnectToInternet();
            startCheckInternetRestored();
        } else {
            finalizeProvision(new CompletionCallback() {
                @Override
                public void onCompletion(boolean success, Object error) {
                    super.onCompletion(success, error);

                    // A false result comes only from finalizeProvision's not-on-ad-hoc-network
                    // branch, since its onFailure reports true. The reconnect and the Internet
                    // check still run after the error.
                    if (!success) {
                        AlertHelper.showError("Unable to restart controller.  Please manually power cycle your garage door controller.");
                    }

                    reconnectToInternet();
                    startCheckInternetRestored();
                }
            });
        }
    }

    private void errorCheckControllerProvisioned(Exception exception)
    {
        Log.d(TAG, "errorCheckControllerProvisioned");

        stopCheckControllerProvisioned(true);

        String message = "Your credentials were invalid.  Please correct and try your submission again.";

        AlertHelper.showAlertDialog("Error", message, "OK", null,
                new CompletionCallback() {
                    @Override
                    public void onCompletion(boolean success, Object error) {
                        super.onCompletion(success, error);
                    }
                });
    }

    /**
     * Try Again re-enables the buttons and resubmits through btnNextPressed, which reads and
     * validates the form again before posting.
     */
    private void timeoutCheckControllerProvisioned()
    {
        Log.d(TAG, "timeoutCheckControllerProvisioned");

        stopCheckControllerProvisioned(true);

        String message = "The door controller was unable to confirm your Wi-Fi information.";

        AlertHelper.showAlertDialog("Timeout", message, "Try Again", "Cancel Setup",
                new CompletionCallback() {
                    @Override
                    public void onCompletion(boolean success, Object error) {
                        super.onCompletion(success, error);

                        if (success) {
                            // resubmit the form
                            enableButtons();
                            btnNextPressed(getView());
                        } else {
                            setupActivity.cancelSetup(true);
                        }
                    }
                });
    }

    private void stopCheckInternetRestored(boolean bHideHud)
    {
        Log.d(TAG, "stopCheckInternetRestored");

        timerCheckInternetRestored.stopTimer();

        enableButtons();

        if (bHideHud == true) {
            ActivityHUD.sharedInstance().hideHUD(this);
        }
    }

    private void startCheckInternetRestored()
    {
        Log.d(TAG, "startCheckInternetRestored");

        // Uses CONNECT_TIMEOUT rather than the STATUS_TIMEOUT used by the provisioned and
        // connected stages.
        ActivityHUD.sharedInstance().showHUD(this, "Configuring Wi-Fi",
                "Waiting for Internet connection to be restored. Please wait a minute.", true);

        disableButtons();

        // first back on WiFi to normal access point, check if mobile device restored its Internet connection
        timerCheckInternetRestored.startTimer(AppSettings.CONNECT_DELAY,
                repeatCheckInternetRestoredCallback,
                AppSettings.CONNECT_TIMEOUT, timeoutCheckInternetRestoredCallback);
    }

    private void repeatCheckInternetRestored()
    {
        Log.d(TAG, "repeatCheckInternetRestored; current=" + NetworkManager.sharedInstance().currentNetwork());

        // Waits until both the Internet and the server are reachable; until then each repeat
        // returns and the timer keeps running.
        if (ReachabilityManager.sharedInstance().isInternetReachable == false) {
            return;
        }

        if (ReachabilityManager.sharedInstance().isServerAvailable == false) {
            return;
        }

        // Starts a configuration refresh when none has run or is running. It is not awaited: the
        // next step runs at once, and a failed refresh is only logged.
        if (DCMManager.isRefreshed == false && DCMManager.isRefreshing == false) {
            DCMManager.sharedInstance().refreshConfiguration(false, new CompletionCallback() {
                @Override
                public void onCompletion(boolean success, Object error) {
                    super.onCompletion(success, error);

                    if (success == false) {
                        Log.e(TAG, "ERROR: failed to refresh configuration");
                    }
                }
            });
        }

        repeatCheckInternetRestoredFinished();
    }

    private void repeatCheckInternetRestoredFinished()
    {
        Log.d(TAG, "repeatCheckInternetRestoredFinished");

        // Stops the Internet-restored timer and keeps the HUD. Reachability alerts are turned back
        // on before the cloud write starts.
        stopCheckInternetRestored(false);

        ReachabilityManager.sharedInstance().shouldShowReachabilityAlerts = true;

        submitWiFiDataportInfo(new CompletionCallback() {
            @Override
            public void onCompletion(boolean success, Object error) {
                super.onCompletion(success, error);

                if (success == false) {
                    // Failures from submitWiFiDataportInfo have already shown their own dialog,
                    // except a null SSID, which is only logged here.
                    Log.e(TAG, "error=" + error);
                    return;
                }

                boolean shouldWaitForController = false;

                // This is also true for IDCM, since allowCloudSelection is false there.
                // Example: networkInstallType "1" waits for the controller to come online,
                // while "2" calls wifiConfigured right away.
                if (allowCloudSelection == false || networkInstallType.equalsIgnoreCase(installTypeValuesArray.get(0)) == true) {
                    shouldWaitForController = true;
                }

                // without cloud selection or with the standard install, wait for the controller to connect; wifiConfigured is called at the end
                if (shouldWaitForController == true) {
                    // The timeout count starts from zero each time this path enters the
                    // controller-connected stage.
                    timeoutCheckControllerConnectedCount = 0;
                    startCheckControllerConnected();
                } else { // otherwise, finish right away
                    wifiConfigured();
                }
            }
        });
    }

    /**
     * Timing out stops the Internet check. Try Again starts the whole check again with a new
     * timer.
     */
    private void timeoutCheckInternetRestored()
    {
        Log.d(TAG, "timeoutCheckInternetRestored");

        stopCheckInternetRestored(true);

        String message = "You have successfully configured your door controller but " +
                "your mobile device was unable to reconnect to the Internet.  " +
                "Please re-establish your Internet connection before pressing try again.";

        AlertHelper.showAlertDialog("Timeout", message, "Try Again", "Cancel Setup",
                new CompletionCallback() {
                    @Override
                    public void onCompletion(boolean success, Object error) {
                        super.onCompletion(success, error);

                        if (success) {
                            startCheckInternetRestored();
                        } else {
                            setupActivity.cancelSetup(true);
                        }
                    }
                });
    }

    private void stopCheckControllerConnected(boolean bHideHud)
    {
        Log.d(TAG, "stopCheckControllerConnected");

        timerCheckControllerConnected.stopTimer();

        enableButtons();

        if (bHideHud == true) {
            ActivityHUD.sharedInstance().hideHUD(this);
        }
    }

    /**
     * Starts the controller-connected stage with CONNECT_DELAY and STATUS_TIMEOUT. Each repeat
     * calls readControllerStatus.
     */
    private void startCheckControllerConnected()
    {
        Log.d(TAG, "startCheckControllerConnected");

        ActivityHUD.sharedInstance().showHUD(this, "Configuring Wi-Fi",
                "Waiting for controller to report online. Please wait a minute.", true);

        disableButtons();

        timerCheckControllerConnected.startTimer(AppSettings.CONNECT_DELAY,
                repeatCheckControllerConnectedCallback,
                AppSettings.STATUS_TIMEOUT, timeoutCheckControllerConnectedCallback);
    }

    private void repeatCheckControllerConnected()
    {
        Log.d(TAG, "repeatCheckControllerConnected");

        readControllerStatus(new CompletionCallback() {
            @Override
            public void onCompletion(boolean success, Object error) {
                super.onCompletion(success, error);

                if (success == false) {
                    Log.e(TAG, "error=" + error);
                    return;
                }

                repeatCheckControllerConnectedFinished();
            }
        });
    }

    /**
     * The controller is online: the stage stops with the HUD kept, and wifiConfigured shows its
     * own message.
     */
    private void repeatCheckControllerConnectedFinished()
    {
        Log.d(TAG, "repeatCheckControllerConnectedFinished");

        stopCheckControllerConnected(false);

        wifiConfigured();
    }

    /**
     * Stops the stage and escalates by timeout count. Count 1 suggests bad credentials, count 2
     * asks for a power cycle, and count 3 or more replaces Cancel Setup with Complete Setup. The
     * non-green LED label depends on the model family.
     */
    private void timeoutCheckControllerConnected()
    {
        Log.d(TAG, "timeoutCheckControllerConnected");

        stopCheckControllerConnected(true);

        PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;
        final String nonGreenButtonText = pendingSetup.model().family() == Device.DcmModelFamily.IDCMfamily
                ? "Red/Blue" : "Red/Yellow";

        String message = "";

        String cancelButton = "Cancel Setup";

        timeoutCheckControllerConnectedCount++;
        if (timeoutCheckControllerConnectedCount > 2) {
            message = "Timed out while waiting for controller to connect to cloud." +
                    "  You are configured but need to check back later to see if you controller has connected.";

            cancelButton = "Complete Setup";
        } else if (timeoutCheckControllerConnectedCount > 1) {
            message = "Timed out while waiting for controller to connect to cloud.  " +
                    "Please cycle the power on your controller, wait 30 seconds, and then press the color of the LED on your controller.";
        }
        else {
            message = "Timed out while waiting for controller to connect to cloud." +
                    "  Network credentials may have been invalid." +
                    "  Please choose the color of the LED on your controller.";
        }

        final String finalCancelButton = cancelButton;
        // Three buttons: Green, then the cancel label, then the non-green LED label. The callback
        // receives the title of the button pressed.
        AlertHelper.showAlertDialog("Timeout", message, "Green", cancelButton, nonGreenButtonText,
                new CompletionCallback() {
                    @Override
                    public void onCompletion(String buttonTitle, Object error) {
                        super.onCompletion(buttonTitle, error);

                        // Green restarts the stage without resetting the count, so the next
                        // timeout shows the next message.
                        if (buttonTitle.equals("Green") == true) {
                            // try again
                            startCheckControllerConnected();
                        }
                        else if (buttonTitle.equals(nonGreenButtonText) == true) {
                            // A non-green LED sends the user back one wizard step to re-enter the
                            // credentials.
                            setupActivity.popBackStack();
                        }
                        else if (finalCancelButton.compareTo("Complete Setup") == 0) {
                            // once button as been pressed, try to complete the WiFi fragment
                            finishForm();
                            goNext();
                        } else {
                            setupActivity.cancelSetup(true);
                        }
                    }
                });
    }

    private void wifiConfigured()
    {
        Log.d(TAG, "wifiConfigured");

        // Shows a success HUD for MESSAGE_DELAY. When it completes, the form is finished and the
        // wizard moves to the next step.
        ActivityHUD.sharedInstance().showHUD(this, "Wi-Fi Configured",
                "Your Wi-Fi was configured successfully", false,
                AppManager.getResourceInteger(R.integer.MESSAGE_DELAY), true,
                new CompletionCallback() {
                    @Override
                    public void onCompletion(boolean success, Object error) {
                        super.onCompletion(success, error);

                        finishForm();
                        goNext();
                    }
                });
    }

   /*
    *****************************************************************************************
    * OTHER HELPER METHODS
    *****************************************************************************************
    */



    private void disableButtons()
    {
        Log.d(TAG, "disableButtons");

        // The flag changes at once, so the button handlers reject presses even before the posted
        // UI update has run.
        buttonsDisabled = true;

        // run on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // With no menu yet, only the flag changes. The help icon is also toggled only
                // inside this check.
                if (menu != null) {
                    MenuItem backItem = menu.findItem(R.id.action_setup_back);
                    MenuItem nextItem = menu.findItem(R.id.action_setup_next);
                    ImageView ivQuestion = null;
                    if (getActivity() != null) {
                        ivQuestion = (ImageView) getActivity().findViewById(R.id.ivQuestion);
                    }

                    if (backItem != null) {
                        backItem.setEnabled(false);
                    }
                    if (nextItem != null) {
                        nextItem.setEnabled(false);
                    }
                    if (ivQuestion != null) {
                        ivQuestion.setEnabled(false);
                    }
                }
            }
        });
    }

    private void enableButtons()
    {
        Log.d(TAG, "enableButtons");

        // Mirror of disableButtons. The flag clears at once, so a btnNextPressed or btnBackPressed
        // call right after this method passes the guard.
        buttonsDisabled = false;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (menu != null) {
                    MenuItem backItem = menu.findItem(R.id.action_setup_back);
                    MenuItem nextItem = menu.findItem(R.id.action_setup_next);
                    ImageView ivQuestion = null;
                    if (getActivity() != null) {
                        ivQuestion = (ImageView) getActivity().findViewById(R.id.ivQuestion);
                    }

                    if (backItem != null) {
                        backItem.setEnabled(true);
                    }
                    if (nextItem != null) {
                        nextItem.setEnabled(true);
                    }
                    if (ivQuestion != null) {
                        ivQuestion.setEnabled(true);
                    }
                }
            }
        });
    }

    /*
     *****************************************************************************************
     * ABSTRACT METHODS
     *****************************************************************************************
     */

    @Override
    protected void saveSetupProgress()
    {
        Log.d(TAG, "saveSetupProgress");

        PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;

        // Stores only the name and password. onActivityCreated uses them to seed the form on
        // return, and submitWiFiDataportInfo writes the name to the cloud. The security and
        // install types are not kept here.
        pendingSetup.wifiNetwork = networkName;
        pendingSetup.wifiPassword = networkPassword;
    }
}
