/*
 * Shows one door controller as a form, read-only by default or editable for name, zip code and
 * timezone, and launches the Wi-Fi, add-door, door-detail and remove flows from it. The device and
 * the edit flag come in through the shared DCMManager fields selectedDevice and isEditingDevice;
 * initForm consumes and clears them, and switching modes puts them back and calls recreate() so a
 * new instance rebuilds the form. initForm builds the sections, then updateFromDevice fills the
 * model after a short delay, records the starting values and only then turns on change tracking.
 * On save, saveData queues one step per changed field and updateNext runs them one after another,
 * each step calling updateNext from its cloud callback until the queue is empty and saveCompleted
 * returns to view mode.
 */
package com.welsavik.views;

import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.lorribex.helpers.AlertHelper;
import com.lorribex.helpers.AppHelper;
import com.lorribex.helpers.CompletionCallback;
import com.lorribex.helpers.ValidationHelper;
import com.lorribex.service.ServiceAgentCallback;
import com.lorribex.ui.ActivityHUD;
import com.welsavik.AppController;
import com.welsavik.R;
import com.welsavik.managers.AppManager;
import com.welsavik.managers.DCMManager;
import com.welsavik.managers.ExositeAgent;
import com.welsavik.managers.NetworkManager;
import com.welsavik.models.Device;
import com.welsavik.models.Door;
import com.welsavik.models.PendingSetup;
import com.welsavik.util.TimeZoneHelper;
import com.welsavik.views.forms.BannerController;
import com.welsavik.views.forms.IconedValueController;
import com.welsavik.views.forms.OneButtonController;
import com.welsavik.views.forms.SpacerController;
import com.welsavik.views.forms.ZipCodeValidator;
import com.github.dkharrat.nexusdialog.FormController;
import com.github.dkharrat.nexusdialog.FormModel;
import com.github.dkharrat.nexusdialog.FormWithAppCompatActivity;
import com.github.dkharrat.nexusdialog.controllers.EditTextController;
import com.github.dkharrat.nexusdialog.controllers.FormSectionController;
import com.github.dkharrat.nexusdialog.controllers.SelectionController;
import com.github.dkharrat.nexusdialog.controllers.ValueController;
import com.github.dkharrat.nexusdialog.validations.InputValidator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;

import trikita.log.Log;

/**
 * initForm is the override through which the base form activity hands over the FormController that
 * every section below is added to.
 */
public class DeviceEditActivity extends FormWithAppCompatActivity
{
    private static final String TAG = "DeviceEditActivity";

    // form elements
    private static final String DEVICE_NAME = "deviceName";
    /**
     * Each key is used both as the form element name and as the FormModel property name, so
     * setValue and getValue in this class must use the same constants. DOOR_PREFIX is joined with
     * a door's 1-based position in device.doors, e.g. "door_3" for the third door.
     */
    private static final String ZIP_CODE = "zipCode";
    private static final String SERIAL = "serial";
    private static final String MODEL = "model";
    private static final String LINK_STATUS = "linkStatus";
    private static final String OWNER = "owner";
    private static final String DOOR_PREFIX = "door_";
    private static final String SPACER_1 = "spacer1";
    private static final String SPACER_2 = "spacer2";
    private static final String SPACER_3 = "spacer3";
    private static final String ADD_DOOR_BUTTON = "addDoorButton";
    private static final String CONFIGURE_WIFI_BUTTON = "configureWifiButton";
    private static final String DELETE_BUTTON = "deleteButton";
    private static final String BANNER = "banner";
    private static final String STATUS = "status";
    private static final String WIFI_NETWORK = "wifiNetwork";
    private static final String WIFI_SIGNAL = "wifiSignal";
    private static final String TIMEZONE = "timezone";


    // private members
    private ArrayList<Door> activeDoors = new ArrayList<>();
    private HashMap<String, Door> activeDoorNames = new HashMap<>();
    /**
     * Taken from DCMManager in initForm. When it is null the activity closes and no other method
     * here runs with it.
     */
    private Device device;
    /**
     * Chooses both the menu (edit or save) and whether the general section uses editable
     * controllers or read-only values.
     */
    private boolean isEditMode = false;
    private boolean hasBeenModified = false;
    /**
     * Gates the model listener so the values written by updateFromDevice are not counted as user
     * edits; it becomes true only after all those writes.
     */
    private boolean doneWithValueInit = false;

    /**
     * Set either by the model listener or by the comparison in saveData. Each is cleared only
     * after its cloud write succeeds, and each queued save step checks its flag again before doing
     * anything.
     */
    private boolean nameModified;
    private boolean zipCodeModified;
    private boolean timezoneModified;

    private FormController formController;
    private FormSectionController sectionBanner;
    private FormSectionController sectionGeneral;
    private FormSectionController sectionStatus;
    private FormSectionController sectionButtons;
    private FormSectionController sectionDoors;

    /**
     * Captured at the end of the delayed fill. If save runs before that fill, they are still null,
     * so any non-null model value counts as a change.
     */
    private String oldName = null;
    private String oldZipCode = null;
    private String oldTimezone = null;

    private Door selectedDoor;

    /**
     * One queued save step. Every implementation must call updateNext exactly once on each of its
     * paths (success, failure, skipped), or the remaining steps and saveCompleted never run.
     */
    private interface SaveChangeListener extends EventListener {
        void saveChange();
    }

    /**
     * FIFO queue of pending save steps. updateNext always takes index 0.
     */
    private ArrayList<SaveChangeListener> saveFunctions = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * View mode inflates the edit menu and edit mode the save menu. invalidateOptionsMenu calls
     * elsewhere make the system call this again after isEditMode changes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (!isEditMode) {
            inflater.inflate(R.menu.door_edit, menu);
        } else {
            inflater.inflate(R.menu.door_save, menu);
        }
        return true;
    }

    /**
     * Returns true for every item, including ids not handled in the switch, after letting the
     * superclass see the item first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_edit:
                // edit device
                isEditMode = true;
                invalidateOptionsMenu();
                // recreate() builds a new instance whose isEditMode starts false and whose
                // initForm has already cleared selectedDevice. The device and the edit flag must
                // therefore be put back on DCMManager for the next initForm to find them.
                DCMManager.sharedInstance().selectedDevice = device;
                DCMManager.sharedInstance().isEditingDevice = true;
                recreate();
                break;
            case R.id.action_save:
                // save device
                getFormController().resetValidationErrors();
                if (formController.isValidInput()) {
                    saveData();
                } else {
                    getFormController().showValidationErrors();
                }
                break;
        }
        return true;
    }

    @Override
    public void initForm(FormController controller) {
        formController = controller;

        // Consumes the handoff. Clearing it keeps a later open of this screen from reusing this
        // device.
        device = DCMManager.sharedInstance().selectedDevice;
        DCMManager.sharedInstance().selectedDevice = null;

        hasBeenModified = false;
        doneWithValueInit = false;
        nameModified = false;
        zipCodeModified = false;
        timezoneModified = false;

        // The edit flag is also read once and cleared, so only the instance created right after an
        // edit request opens in edit mode.
        if (DCMManager.sharedInstance().isEditingDevice) {
            isEditMode = true;
            DCMManager.sharedInstance().isEditingDevice = false;
        }

        // With no device, the method returns before any section is added and the activity closes
        // after 200 ms. The delay leaves the error shown by AlertHelper visible first.
        if (device == null) {
            AlertHelper.showError("Unable to detect controller to edit");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppHelper.closeActivity(DeviceEditActivity.this);
                }
            }, 200);
            return;
        }

        setTitle("Door Controller");
        // Records which of the three editable fields changed. It is registered only in edit mode,
        // and it ignores events until doneWithValueInit is true.
        PropertyChangeListener formModelListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                if (doneWithValueInit) {
                    hasBeenModified = true;

                    if (propertyChangeEvent.getPropertyName().equals(DEVICE_NAME)) {
                        nameModified = true;
                    } else if (propertyChangeEvent.getPropertyName().equals(ZIP_CODE)) {
                        zipCodeModified = true;
                    } else if (propertyChangeEvent.getPropertyName().equals(TIMEZONE)) {
                        timezoneModified = true;
                    }
                }
            }
        };

        // Compute status banner
        String statusMessage = "";
        // "Not Activated" wins over "Offline": an inactive device that is also offline shows only
        // "Not Activated". When neither applies, no banner section is added and sectionBanner
        // stays null.
        if (!device.isActivated) {
            statusMessage = "Not Activated";
        } else if (device.status == Device.DeviceStatus.Offline) {
            statusMessage = "Offline";
        }
        if (!statusMessage.isEmpty()) {
            // create banner section
            sectionBanner = new FormSectionController(this, "");
            BannerController bannerController = new BannerController(this, BANNER, 44);
            bannerController.getBannerButton().setText(statusMessage);
            sectionBanner.addElement(bannerController);
            formController.addSection(sectionBanner);
        }

        // create device section
        sectionGeneral = new FormSectionController(this, "GENERAL");
        // Edit mode makes the name, zip code and timezone editable. The zip field gets the
        // ZipCodeValidator checked on save and a numeric keyboard. Serial and model remain
        // read-only values in both modes.
        if (isEditMode) {
            HashSet<InputValidator> validators = new HashSet<>();
            validators.add(new ZipCodeValidator());

            sectionGeneral.addElement(new EditTextController(this, DEVICE_NAME, "Device Name", "Please enter", true));
            sectionGeneral.addElement(new EditTextController(this, ZIP_CODE, "Zip Code", "Please enter", validators, InputType.TYPE_CLASS_NUMBER));
            sectionGeneral.addElement(new ValueController(this, SERIAL, "Serial"));
            sectionGeneral.addElement(new ValueController(this, MODEL, "Model"));

            // setup timezone
            String[] popularTimezones = TimeZoneHelper.timezonesPopularUS();
            ArrayList<String> timezones = TimeZoneHelper.timezonesWithCurrent(popularTimezones);
            sectionGeneral.addElement(new SelectionController(this, TIMEZONE, "Timezone", true, "Select", timezones, true));
        } else {
            sectionGeneral.addElement(new ValueController(this, DEVICE_NAME, "Device Name"));
            sectionGeneral.addElement(new ValueController(this, ZIP_CODE, "Zip Code"));
            sectionGeneral.addElement(new ValueController(this, SERIAL, "Serial"));
            sectionGeneral.addElement(new ValueController(this, MODEL, "Model"));
            sectionGeneral.addElement(new ValueController(this, TIMEZONE, "Timezone"));
        }
        // Owner is added in both modes and is never editable.
        sectionGeneral.addElement(new ValueController(this, OWNER, "Owner"));

        formController.addSection(sectionGeneral);

        // create status section
        sectionStatus = new FormSectionController(this, "STATUS");
        sectionStatus.addElement(new ValueController(this, STATUS, "Status"));
        sectionStatus.addElement(new ValueController(this, WIFI_NETWORK, "WIFI Network"));
        sectionStatus.addElement(new ValueController(this, WIFI_SIGNAL, "WIFI Signal"));

        formController.addSection(sectionStatus);

        // locate doors
        sectionDoors = new FormSectionController(this, "DOORS");
        // The counter advances for every door, named or not, so element keys follow position. For
        // doors named "A", "" and "C", the keys are door_1 and door_3. updateFromDevice repeats
        // this exact scheme to find the same elements, so the two loops must stay in step.
        int count = 1;
        for (Door d : device.doors) {
            if (d.name != null && !d.name.isEmpty()) {

                int iconResID;
                // Icons 1 to 3 map to their own drawables. Any other value, including 0 or
                // negative values, falls back to door_closed_4.
                switch (d.icon) {
                    case 1:
                        iconResID = R.drawable.door_closed_1;
                        break;
                    case 2:
                        iconResID = R.drawable.door_closed_2;
                        break;
                    case 3:
                        iconResID = R.drawable.door_closed_3;
                        break;
                    default:
                        iconResID = R.drawable.door_closed_4;
                        break;
                }

                sectionDoors.addElement(new IconedValueController(this, DOOR_PREFIX + count, iconResID, false));
            }

            count++;
        }

        formController.addSection(sectionDoors);

        // check condition to activate add door
        boolean showAddDoor = (device.model.family() == Device.DcmModelFamily.IDCMfamily ? false : true);
        if (device.doorCount() >= getResources().getInteger(R.integer.MAX_DOOR_SENSORS)) {
            showAddDoor = false;
        }

        // custom buttons section
        sectionButtons = new FormSectionController(this, "");
        sectionButtons.addElement(new SpacerController(this, SPACER_1, 20));
        // The Add Door button and its spacer exist only when showAddDoor is true. That is why
        // updateHeaders null-checks that element but not the Wi-Fi or delete buttons.
        if (showAddDoor) {
            OneButtonController addDoorElement = new OneButtonController(this, ADD_DOOR_BUTTON, "Add Door");
            addDoorElement.getButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddDoor();
                }
            });
            sectionButtons.addElement(addDoorElement);
            sectionButtons.addElement(new SpacerController(this, SPACER_2, 30));
        }
        OneButtonController wifiElement = new OneButtonController(this, CONFIGURE_WIFI_BUTTON, "Configure Wifi");
        wifiElement.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDeviceWiFi();
            }
        });
        sectionButtons.addElement(wifiElement);
        sectionButtons.addElement(new SpacerController(this, SPACER_3, 30));
        OneButtonController deleteElement = new OneButtonController(this, DELETE_BUTTON, "Remove Controller");
        deleteElement.getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRemoveDevice();
            }
        });
        sectionButtons.addElement(deleteElement);

        formController.addSection(sectionButtons);

        // listen for changes on the form model
        if (isEditMode) {
            formController.getModel().addPropertyChangeListener(DEVICE_NAME, formModelListener);
            formController.getModel().addPropertyChangeListener(ZIP_CODE, formModelListener);
            formController.getModel().addPropertyChangeListener(TIMEZONE, formModelListener);
        }

        // fill the form with the device values
        updateFromDevice();
    }

    /**
     * Runs the fill inside an AppHelper.delay callback of 100 ms rather than immediately. It
     * writes every model value, wires the door rows, records the old values, enables change
     * tracking and styles the sections, in that order.
     */
    private void updateFromDevice() {
        AppHelper.delay(100, new CompletionCallback() {
            @Override
            public void onCompletion(boolean success, Object value) {
                super.onCompletion(success, value);

                FormModel model = formController.getModel();

                // An empty or null name is not written, so the name field keeps whatever the
                // controller shows when no value is set.
                if (device.name != null && !device.name.isEmpty()) {
                    model.setValue(DEVICE_NAME, device.name);
                }
                model.setValue(ZIP_CODE, device.zipCode);
                // Serial is shown with a leading "#", e.g. 1234 becomes "#1234". The signal value
                // gets "dB" appended, e.g. -60 becomes "-60dB".
                model.setValue(SERIAL, "#" + device.serial);
                model.setValue(MODEL, device.model.toString());
                model.setValue(TIMEZONE, device.timezone);
                model.setValue(OWNER, device.location.email);
                model.setValue(STATUS, device.status);

                Object dsValue = device.datasourceValueByAlias("dcm.wifi_ssid");
                model.setValue(WIFI_NETWORK, dsValue);

                dsValue = device.datasourceValueByAlias("dcm.wifi_rssi");
                model.setValue(WIFI_SIGNAL, dsValue + "dB");

                // Same position-based keys as initForm. Each named door's element view gets a
                // click listener that opens that door, captured per loop iteration.
                int count = 1;
                for (Door d : device.doors) {
                    if (d.name != null && !d.name.isEmpty()) {
                        model.setValue(DOOR_PREFIX + count, d.name);
                        sectionDoors.getElement(DOOR_PREFIX + count).getView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showDoor(d);
                            }
                        });
                    }
                    count++;
                }

                //  get the initial values so that we can then determine changes later
                oldName = device.name;
                oldZipCode = device.zipCode;
                oldTimezone = device.timezone;

                doneWithValueInit = true;

                updateHeaders();
            }
        });
    }

    /**
     * Called at the end of the delayed fill, once the section and button views exist. Section
     * backgrounds are greyed, the add and Wi-Fi buttons become dark grey, and the delete button
     * gets the red color.
     */
    private void updateHeaders() {
        updateHeader(sectionGeneral);
        updateHeader(sectionStatus);
        updateHeader(sectionDoors);

        OneButtonController addBtn = (OneButtonController) sectionButtons.getElement(ADD_DOOR_BUTTON);
        if (addBtn != null) {
            addBtn.getButton().setBackgroundColor(getResources().getColor(R.color.dark_grey));
            addBtn.getButton().setTextColor(getResources().getColor(R.color.white));
        }

        OneButtonController cfgBtn = (OneButtonController) sectionButtons.getElement(CONFIGURE_WIFI_BUTTON);
        cfgBtn.getButton().setBackgroundColor(getResources().getColor(R.color.dark_grey));
        cfgBtn.getButton().setTextColor(getResources().getColor(R.color.white));

        OneButtonController delBtn = (OneButtonController) sectionButtons.getElement(DELETE_BUTTON);
        delBtn.getButton().setBackgroundColor(getResources().getColor(R.color.genie_red));
        delBtn.getButton().setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Tolerates a null section, the state the banner section is left in when no banner was needed.
     */
    private void updateHeader(FormSectionController formSection) {
        if (formSection != null) {
            formSection.getView().setBackgroundColor(getResources().getColor(R.color.light_grey));
        }
    }

    /**
     * Removing before calling keeps a step from running twice. Example: name and timezone changed
     * gives the queue [name, timezone]. The name step's callback calls updateNext, which runs the
     * timezone step, whose callback finds the queue empty and calls saveCompleted.
     */
    private void updateNext() {
        if (!saveFunctions.isEmpty()) {
            SaveChangeListener listener = saveFunctions.get(0);
            saveFunctions.remove(0);
            listener.saveChange();
        } else {
            saveCompleted();
        }
    }

    private void saveData() {
        Log.d(TAG, "NAV: saveData");

        // a device may have no name yet
        if (oldName == null ? getModel().getValue(DEVICE_NAME) != null : !oldName.equals((String) getModel().getValue(DEVICE_NAME))) {
            nameModified = true;
        }

        if (oldZipCode == null ? getModel().getValue(ZIP_CODE) != null : !oldZipCode.equals((String) getModel().getValue(ZIP_CODE))) {
            zipCodeModified = true;
        }

        if (oldTimezone == null ? getModel().getValue(TIMEZONE) != null : !oldTimezone.equals((String) getModel().getValue(TIMEZONE))) {
            timezoneModified = true;
        }

        // Steps are queued in a fixed order, name then zip code then timezone, and run in that
        // order.
        if (nameModified) {
            saveFunctions.add(new SaveChangeListener() {
                @Override
                public void saveChange() {
                    Log.d(TAG, "NAV: save name changes");

                    if (nameModified) {
                        // The local device object is updated before the cloud call. It keeps the
                        // new name even when the call fails or is skipped.
                        device.name = (String) getModel().getValue(DEVICE_NAME);

                        String name = device.name;
                        String rid = device.rid;

                        // A cleared name, or a device without rid, is never sent. The step still
                        // advances the queue, and nameModified stays true.
                        if (!ValidationHelper.isEmptyString(rid) && !ValidationHelper.isEmptyString(name)) {
                            ExositeAgent.sharedInstance().updateDevice(rid, name, new ServiceAgentCallback() {
                                @Override
                                public void onSuccess(Object value) {
                                    super.onSuccess(value);
                                    // On success the configuration is persisted and the flag
                                    // cleared. On failure the error is shown but the chain still
                                    // continues, so the later steps and saveCompleted run
                                    // regardless.
                                    DCMManager.sharedInstance().saveConfiguration();
                                    nameModified = false;
                                    updateNext();
                                }
                                @Override
                                public void onFailure(Exception e) {
                                    super.onFailure(e);
                                    Log.e(TAG, "ERROR: Unable to save device name to cloud. Error=" + e.getLocalizedMessage());
                                    AlertHelper.showError(e);
                                    updateNext();
                                }
                            });
                        } else {
                            Log.e(TAG, "ERROR: Unable to save data to the cloud due to missing RID or key values");
                            updateNext();
                        }
                    } else {
                        updateNext();
                    }

                }
            });
        }

        if (zipCodeModified) {
            saveFunctions.add(new SaveChangeListener() {
                @Override
                public void saveChange() {
                    Log.d(TAG, "NAV: save zipcode changes");

                    if (zipCodeModified) {
                        // The zip code is written as the "dcm.zip_code" datasource using the
                        // location key as auth. It is skipped when rid, key or value is empty.
                        device.zipCode = (String) getModel().getValue(ZIP_CODE);

                        final String value = device.zipCode;
                        String rid = device.rid;
                        String auth = device.location.key;

                        if (!ValidationHelper.isEmptyString(rid) && !ValidationHelper.isEmptyString(auth) && !ValidationHelper.isEmptyString(value)) {
                            ExositeAgent.sharedInstance().writeDatasourceUsingAlias(rid, auth, "dcm.zip_code", value, new ServiceAgentCallback() {
                                @Override
                                public void onSuccess(Object result) {
                                    super.onSuccess(result);
                                    DCMManager.sharedInstance().saveConfiguration();
                                    zipCodeModified = false;
                                    updateNext();
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    super.onFailure(e);
                                    Log.e(TAG, "ERROR: Unable to save device name to cloud. Error=" + e.getLocalizedMessage());
                                    AlertHelper.showError(e);
                                    updateNext();
                                }
                            });
                        } else {
                            Log.e(TAG, "ERROR: Unable to save data to the cloud due to missing RID or key values");
                            updateNext();
                        }
                    } else {
                        updateNext();
                    }
                }
            });
        }

        if (timezoneModified) {
            saveFunctions.add(new SaveChangeListener() {
                @Override
                public void saveChange() {
                    Log.d(TAG, "NAV: save timezone changes");

                    if (timezoneModified) {
                        // Same pattern as the zip step, written to the "dcm.timezone" datasource
                        // with the location key.
                        device.timezone = (String) getModel().getValue(TIMEZONE);

                        final String timezone = device.timezone;
                        String rid = device.rid;
                        String auth = device.location.key;

                        if (!ValidationHelper.isEmptyString(rid) && !ValidationHelper.isEmptyString(auth) && !ValidationHelper.isEmptyString(timezone)) {
                            ExositeAgent.sharedInstance().writeDatasourceUsingAlias(rid, auth, "dcm.timezone", timezone, new ServiceAgentCallback() {
                                @Override
                                public void onSuccess(Object result) {
                                    super.onSuccess(result);
                                    DCMManager.sharedInstance().saveConfiguration();
                                    timezoneModified = false;
                                    updateNext();
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    super.onFailure(e);
                                    Log.e(TAG, "ERROR: Unable to save device name to cloud. Error=" + e.getLocalizedMessage());
                                    AlertHelper.showError(e);
                                    updateNext();
                                }
                            });
                        } else {
                            Log.e(TAG, "ERROR: Unable to save data to the cloud due to missing RID or key values");
                            updateNext();
                        }
                    } else {
                        updateNext();
                    }
                }
            });
        }

        // Starts the chain. When nothing changed the queue is empty, so saveCompleted runs at once
        // and the screen returns to view mode.
        updateNext();
    }

    /**
     * Hands the device back through DCMManager with the edit flag false. The recreated instance's
     * initForm therefore finds the device and builds the read-only form.
     */
    private void saveCompleted() {
        Log.d(TAG, "NAV: saveCompleted");

        isEditMode = false;
        invalidateOptionsMenu();
        DCMManager.sharedInstance().selectedDevice = device;
        DCMManager.sharedInstance().isEditingDevice = false;
        recreate();
    }

    /**
     * The 3W removal result does not stop the flow: success and failure both continue to
     * removeDeviceInner, and the failure is only logged.
     */
    private void removeDevice() {
        Log.d(TAG, "removeDevice");
        final String rid = device.rid;
        final String name = device.name;

        ActivityHUD.sharedInstance().showHUD(this, "Removing Door Controller", AppManager.getResourceString(R.string.ALERT_MESSAGE_WAIT_MINUTE), true);
        ExositeAgent.sharedInstance().removeDevice3W(rid, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object value) {
                super.onSuccess(value);
                removeDeviceInner();
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(TAG, "removeDevice: Unable to remove door controller on 3W cloud; value=" + name + "; error=" + e);
                removeDeviceInner();
            }
        });
    }

    /**
     * Sends the Deactivate command, then deletes the device. Only when both succeed is it removed
     * from the local configuration, saved, announced through a toast and the
     * NOTIF_USER_DATA_REFRESH_SUCCESS broadcast, and the activity closed. If either call fails,
     * the HUD is hidden, an error is shown and the local configuration is left unchanged.
     */
    private void removeDeviceInner() {
        Log.d(TAG, "removeDeviceInner");
        final String deviceRID = device.rid;
        final String name = device.name;
        String auth = device.location.key;

        ExositeAgent.sharedInstance().writeDeviceCommand(deviceRID, auth, Device.DeviceCommand.Deactivate, "", new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                ExositeAgent.sharedInstance().deleteDevice(deviceRID, new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        super.onSuccess(result);
                        DCMManager.sharedInstance().configuration.removeDevice(deviceRID);
                        DCMManager.sharedInstance().saveConfiguration();
                        ActivityHUD.sharedInstance().hideHUD(this);
                        AlertHelper.showToast(AppController.currentContext, "Door controller removed successfully", Toast.LENGTH_LONG);
                        AppHelper.sendBroadcast("NOTIF_USER_DATA_REFRESH_SUCCESS", null);
                        AppHelper.closeActivity(DeviceEditActivity.this);
                    }
                    @Override
                    public void onFailure(Exception e) {
                        super.onFailure(e);
                        Log.e(TAG, "removeDeviceInner: Unable to remove door controller with name " + name + "; error=" + e);
                        ActivityHUD.sharedInstance().hideHUD(this);
                        AlertHelper.showError(e);
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(TAG, "removeDeviceInner: Unable to send deactivate command to door controller with name " + name + "; error=" + e);
                ActivityHUD.sharedInstance().hideHUD(this);
                AlertHelper.showError(e);
            }
        });
    }

    /**
     * Removal starts only when the dialog callback reports success; otherwise nothing happens.
     */
    private void showRemoveDevice() {
        Log.d(TAG, "NAV: showRemoveDevice");
        AlertHelper.showAlertDialog("Confirm", "Are you sure you want to delete this door controller?", "Yes", "No", new CompletionCallback() {
            @Override
            public void onCompletion(boolean success, Object value) {
                super.onCompletion(success, value);
                if (success) {
                    removeDevice();
                }
            }
        });
    }

    /**
     * Resets the shared pending setup and fills it with this device's identity, keys and current
     * settings plus the phone's current network. It then opens SetupActivity for the step range
     * SetupWifiButton to SetupWifiInfo, with isNewSetup false.
     */
    private void showEditDeviceWiFi() {
        Log.d(TAG, "NAV: showEditDeviceWiFi");

        DCMManager.sharedInstance().clearPendingSetup();
        PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;
        pendingSetup.isNewSetup = false;
        pendingSetup.stepStartKey = "SetupWifiButton";
        pendingSetup.stepEndKey = "SetupWifiInfo";
        pendingSetup.wifiNetwork = NetworkManager.sharedInstance().currentNetwork();
        pendingSetup.locationID = device.location.id;
        pendingSetup.locationKey = device.location.key;
        pendingSetup.deviceKey = device.key;
        pendingSetup.deviceRID = device.rid;
        pendingSetup.setModel(device.model);
        pendingSetup.deviceName = device.name;
        pendingSetup.zipCode = device.zipCode;
        pendingSetup.timezone = device.timezone;
        pendingSetup.serialNumber = device.serial;

        AppHelper.openActivityFromCurrentContext(SetupActivity.class);
    }

    /**
     * doorIndex is the 1-based position of the first door whose isIncluded() is false, or
     * doors.size() + 1 when all are included. Example: included flags [true, true, false, true]
     * give index 3 and the default door name followed by " 3".
     */
    private void showAddDoor() {
        Log.d(TAG, "NAV: showAddDoor");

        int doorIndex = 1;
        for (Door door : device.doors) {
            if (!door.isIncluded()) {
                break;
            }
            doorIndex += 1;
        }

        DCMManager.sharedInstance().clearPendingSetup();

        PendingSetup pendingSetup = DCMManager.sharedInstance().pendingSetup;
        pendingSetup.isNewSetup = false;
        pendingSetup.stepStartKey = "SetupDPSSensorTab";
        pendingSetup.stepEndKey = "SetupDPSConfirmController";
        pendingSetup.serialNumber = device.serial;
        pendingSetup.locationID = device.location.id;
        pendingSetup.locationKey = device.location.key;
        pendingSetup.deviceKey = device.key;
        pendingSetup.setModel(device.model);
        pendingSetup.deviceRID = device.rid;
        pendingSetup.doorName = AppManager.getResourceString(R.string.DEFAULT_DOOR_NAME) + " " + doorIndex;
        pendingSetup.doorIndex = doorIndex;
        pendingSetup.shouldShowPairingSteps = true;

        AppHelper.openActivityFromCurrentContext(SetupActivity.class);
    }

    /**
     * Passes the door to DoorEditActivity through DCMManager.selectedDoor, the same shared-field
     * handoff this screen uses for its device.
     */
    private void showDoor(Door door) {
        selectedDoor = door;
        DCMManager.sharedInstance().selectedDoor = door;
        AppHelper.openActivityFromCurrentContext(DoorEditActivity.class);
    }
}
