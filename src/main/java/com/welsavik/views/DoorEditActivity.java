/*
 * Shows one door of a device as a form and lets the user rename it or change its icon. The door
 * arrives through the shared DCMManager singleton's selectedDoor field, together with an
 * isEditingDoor flag. Both the Edit action and a finished save set that field and flag and then
 * call recreate(), so initForm on the new instance rebuilds the form in the right mode. Saving
 * queues one asynchronous cloud write per changed field, and updateNext runs the writes in order
 * before returning to view mode. For the EDCM device family, a confirmed Remove Door button asks
 * the cloud to remove the door, clears its name, sends an unpair command and then closes the
 * activity.
 */
package com.welsavik.views;

import android.os.Bundle;
import android.os.Handler;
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
import com.welsavik.AppSettings;
import com.welsavik.R;
import com.welsavik.managers.AppManager;
import com.welsavik.managers.DCMManager;
import com.welsavik.managers.ExositeAgent;
import com.welsavik.models.Device;
import com.welsavik.models.Door;
import com.welsavik.models.Location;
import com.welsavik.views.forms.BannerController;
import com.welsavik.views.forms.IconController;
import com.welsavik.views.forms.OneButtonController;
import com.welsavik.views.forms.SpacerController;
import com.github.dkharrat.nexusdialog.FormController;
import com.github.dkharrat.nexusdialog.FormModel;
import com.github.dkharrat.nexusdialog.FormWithAppCompatActivity;
import com.github.dkharrat.nexusdialog.controllers.EditTextController;
import com.github.dkharrat.nexusdialog.controllers.FormSectionController;
import com.github.dkharrat.nexusdialog.controllers.SelectionController;
import com.github.dkharrat.nexusdialog.controllers.ValueController;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.HashMap;

import trikita.log.Log;

public class DoorEditActivity extends FormWithAppCompatActivity{

	private static final String TAG = "DoorEditActivity";
	/**
	 * Each key names both a form element and its value in the form model, and the property
	 * listener matches event names against DOOR_NAME and DOOR_ICON.
	 */
	public static final String DOOR_ICON = "doorIcon";
	public static final String BATTERY_LEVEL = "batteryLevel";
	private static final String DOOR_NAME = "doorName";
	private static final String BLE_SIGNAL = "bleSignal";
	private static final String LINK_STATUS = "linkStatus";
	private static final String STATUS = "status";
	private static final String TEMPERATURE = "temperature";
	private static final String SPACER_1 = "spacer1";
	private static final String SPACER_2 = "spacer2";
	private static final String DELETE_BUTTON = "deleteButton";
	private static final String BANNER = "banner";
	
	/**
	 * A single queued save step; saveData adds these steps to saveFunctions.
	 */
	private interface SaveChangeListener extends EventListener{
		// on save change - make the change asynchronously 
		// and call updateNext; if it failed, clear the queue
		// instead, without setting 'modified' to false; the form
		// stays in edit mode, so the save call gets made again
		public void saveChange();
	}
	
	private FormController formController;
	
	/**
	 * Created only when the door is inactive, so it stays null otherwise.
	 */
	private FormSectionController sectionBanner;
	private FormSectionController sectionGeneral;
	private FormSectionController sectionStatus;
	private FormSectionController sectionButtons;

	private Device device;

	private Door door;
	private ArrayList<Door> activeDoors = new ArrayList<Door>();
	private HashMap<String, Door> activeDoorNames = new HashMap<String, Door>();
	/**
	 * Chooses the menu and whether the name and icon rows are editable; initForm sets it from
	 * DCMManager.isEditingDoor, because recreate() builds a new instance that starts with false.
	 */
	private boolean isEditMode = false;
	private boolean hasBeenModified = false;
	/**
	 * Keeps the property listener from counting the values that updateFromDoor loads as user
	 * edits.
	 */
	private boolean doneWithValueInit = false;
	/**
	 * These flags are set by the listener or by the comparison in saveData, and are cleared only
	 * after that field's cloud write succeeds.
	 */
	private boolean nameModified;
	private boolean doorIconModified;
	/**
	 * False for the IDCM family, which hides the battery, BLE and link rows and skips loading
	 * their values.
	 */
	private boolean hasDoorSensor = true;
	/**
	 * Snapshot taken in updateFromDoor after loading; saveData compares the form against it.
	 */
	private String oldName = null;
	private int oldDoorIcon = 1;
	/**
	 * FIFO queue of save steps; updateNext takes them from the front, and a failed write empties
	 * it.
	 */
	private ArrayList<SaveChangeListener> saveFunctions = new ArrayList<SaveChangeListener>();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
		
        // invalidateOptionsMenu() makes Android call this again, so the menu follows isEditMode.
        if (!this.isEditMode){
    		menuInflater.inflate(R.menu.door_edit, menu);
    	}else{
    		menuInflater.inflate(R.menu.door_save, menu);
    	}
      
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        
        // Handle item selection
        int i = item.getItemId();
        if (i == R.id.action_edit) {
            // The door and isEditingDoor are handed over through DCMManager so the recreated
            // instance's initForm can pick them up and build edit controls.
            isEditMode = true;
            invalidateOptionsMenu();
            DCMManager.sharedInstance().selectedDoor = this.door;
            DCMManager.sharedInstance().isEditingDoor = true;
            recreate();
        } else if (i == R.id.action_save) {
                // Old errors are cleared first so only current failures show, and saving starts
                // only when every required field passes.
                getFormController().resetValidationErrors();
                if(formController.isValidInput()){
                    saveData();
                }else{
                    getFormController().showValidationErrors();
                }
        }
		return true;
	}

	@Override
	public void initForm(FormController formController) {
		this.formController = formController;
		// The hand-off is consumed and cleared, so one selectedDoor value serves one initForm.
		this.door = DCMManager.sharedInstance().selectedDoor;
		DCMManager.sharedInstance().selectedDoor = null;
		hasBeenModified = false;
		doneWithValueInit = false;
		nameModified = false;
		doorIconModified = false;
		// The edit flag is consumed in the same way; once set, isEditMode stays true until
		// saveCompleted.
		if (DCMManager.sharedInstance().isEditingDoor){
			isEditMode = true;
			DCMManager.sharedInstance().isEditingDoor = false;
		}
		
		// With no door, the activity shows an error and closes after 200 ms.
		if (this.door == null){
			AlertHelper.showError("Unable to detect door to edit");
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					AppHelper.closeActivity(DoorEditActivity.this);
				}
			}, 200);
			// nothing to build without a door; the activity is closing
			return;
		}else{
			this.device = DCMManager.sharedInstance().configuration.deviceByDoor(this.door);
			
			setTitle("Door");
		}
		
		// Changes are ignored until doneWithValueInit is true; after that, a DOOR_NAME or
		// DOOR_ICON change marks hasBeenModified and the matching field flag.
		PropertyChangeListener propertyListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (doneWithValueInit){
					hasBeenModified = true;
					if (evt.getPropertyName().equals(DOOR_NAME)){
						nameModified = true;
					}else if (evt.getPropertyName().equals(DOOR_ICON)){
						doorIconModified = true;
					}
				}
			}
		};
		
		if (this.device.model.family() == Device.DcmModelFamily.IDCMfamily){
			hasDoorSensor = false;
		}else{
			hasDoorSensor = true;
		}
		
		// An empty banner text means no banner section is added.
		String bannerText = "";
		if (!this.door.isActive()){
			bannerText = "Not Active";
		}
		
        // Banner
        if (!bannerText.isEmpty()){
        	sectionBanner = new FormSectionController(this, "");
            BannerController bannerController = new BannerController(this, BANNER, 44);
            bannerController.getBannerButton().setText(bannerText);
            sectionBanner.addElement(bannerController);
            this.formController.addSection(sectionBanner);
        }
        
		// General
		this.sectionGeneral = new FormSectionController(this, "General");
		
		if (this.isEditMode) {
			// The trailing true marks the name as required, which isValidInput checks on save.
			EditTextController doorName = new EditTextController(this, DOOR_NAME, "Name", "Please enter", true);
			sectionGeneral.addElement(doorName);
			// Labels map by position to stored values 1 to 4, so picking "Adobe" stores 3.
			SelectionController doorIcon = new SelectionController(this, DOOR_ICON, "Icon", true, "Select", Arrays.asList("Cottage", "Traditional", "Adobe", "Deluxe"), Arrays.asList(new Integer[]{1, 2, 3, 4}));
			sectionGeneral.addElement(doorIcon);
		}else{
			sectionGeneral.addElement(new ValueController(this, DOOR_NAME, "Name"));
			sectionGeneral.addElement(new IconController(this, DOOR_ICON, "Icon"));
		}
		this.formController.addSection(sectionGeneral);
		
		// Status
		this.sectionStatus = new FormSectionController(this, "Status");
		if (this.hasDoorSensor){
			sectionStatus.addElement(new IconController(this, BATTERY_LEVEL, "Battery Level"));
			sectionStatus.addElement(new ValueController(this, BLE_SIGNAL, "BLE Signal"));
			sectionStatus.addElement(new ValueController(this, LINK_STATUS, "Link Status"));
		}
		sectionStatus.addElement(new ValueController(this, STATUS, "Status"));
		this.formController.addSection(sectionStatus);

        sectionButtons = new FormSectionController(this, "");
        // Only the EDCM family gets a Remove Door button, with a 20-unit spacer above it.
        if (this.device.model.family() == Device.DcmModelFamily.EDCMfamily){
            sectionButtons.addElement(new SpacerController(this, SPACER_1, 20));
			OneButtonController deleteDoorController = new OneButtonController(this, DELETE_BUTTON, "Remove Door");
            deleteDoorController.getButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRemoveDoor();
                }
            });
            sectionButtons.addElement(deleteDoorController);
        }
		this.formController.addSection(sectionButtons);

		// Listeners are attached only in edit mode, because view-mode controls cannot change
		// values.
		if (this.isEditMode == true){
			this.formController.getModel().addPropertyChangeListener(DOOR_NAME, propertyListener);
			this.formController.getModel().addPropertyChangeListener(DOOR_ICON, propertyListener);
		}
		
		this.updateFromDoor();

	}

	private void updateFromDoor(){
		// The values are set in a callback 100 ms later, not directly in initForm; because
		// doneWithValueInit turns true only at the end of that callback, these setValue calls are
		// not counted as edits.
		AppHelper.delay(100, new CompletionCallback() {
			public void onCompletion(boolean success, Object context) {
				super.onCompletion(success, context);
				FormModel formModel = formController.getModel();

		        // A null or empty name is not written, so the field stays empty.
		        if (door.name != null && !door.name.isEmpty()) {
		            formModel.setValue(DOOR_NAME, door.name);
		        }
		        formModel.setValue(DOOR_ICON, door.icon);
		        if (hasDoorSensor) {
		            // The cloud alias is built from the door index, so index 2 reads
		            // "dps2.battery_level".
		            Object batteryLevel = device.datasourceValueByAlias("dps" + door.index + ".battery_level");
		            // The value is -1 when the device is offline, the door is inactive or there is
		            // no reading; otherwise the raw value is cast to int, which needs it to be an
		            // Integer.
		            formModel.setValue(BATTERY_LEVEL, (device.status != Device.DeviceStatus.Offline && door.isActive() && batteryLevel != null) ? ((int) batteryLevel) : -1);
		            // The raw strength is shown with a "dB" suffix, so -70 is displayed as
		            // "-70dB".
		            formModel.setValue(BLE_SIGNAL, device.datasourceValueByAlias("dps" + door.index + ".ble_strength") + "dB");
		            formModel.setValue(LINK_STATUS, door.linkStatus);
		        }
		        formModel.setValue(STATUS, door.doorStatus);
		        
		        // Taken after loading, so saveData compares against what the form first showed.
		        oldName = door.name;
		        oldDoorIcon = door.icon;
		        doneWithValueInit = true;
		        
		        updateHeaders();
			}
		});
	}
	
	private void updateHeaders(){
		updateHeader(sectionGeneral);
		updateHeader(sectionStatus);

		// The button exists only for the EDCM family, hence the null check.
		OneButtonController button = (OneButtonController) sectionButtons.getElement(DELETE_BUTTON);
		if (button != null){
			button.getButton().setBackgroundColor(getResources().getColor(R.color.genie_red));
			button.getButton().setTextColor(getResources().getColor(R.color.white));
		}
	}

	private void updateHeader(FormSectionController section){
		// Allows for a section that was never created.
		if (section == null){ return; }
		
		View vHeader = section.getView();
		vHeader.setBackgroundColor(getResources().getColor(R.color.light_grey));
	}
	
	/**
	 * Runs the next queued save step, or finishes the save when the queue is empty. Each step must
	 * call this exactly once, or clear the queue when its write fails. If a step never calls it, the
	 * chain stops. If a step calls it twice, later steps are skipped.
	 */
	private void updateNext(){
		if (!saveFunctions.isEmpty()){
			// The head is removed before it runs, so a step's own updateNext call gets the
			// following step.
			SaveChangeListener saveChangeListener = saveFunctions.get(0);
			saveFunctions.remove(0);
			saveChangeListener.saveChange();
		}else{
			saveCompleted();
		}
	}
	
	private void saveData() {
        Log.d(TAG, "NAV: saveData");

        String newName = (String)getModel().getValue(DOOR_NAME);
        // Compares null-safely: two nulls count as unchanged, and "Garage" against "Garage 2" sets
        // nameModified.
        if (oldName == null ? newName != null : !oldName.equals(newName)) {
            nameModified = true;
        }
        // Catches an icon change that the listener missed by comparing the model value with the
        // snapshot.
        if (oldDoorIcon != (Integer)getModel().getValue(DOOR_ICON)) {
        	doorIconModified = true;
        }
        
        // the changes are saved one after another; each step calls
        // updateNext when it is done

        // update door name
        if (this.nameModified) {
            // The name step is queued before the icon step, so the writes run in that order.
            saveFunctions.add(new SaveChangeListener() {

                @Override
                public void saveChange() {
                    Log.d(TAG, "NAV: save door name changes");

                    // The flag is checked again when the step runs, so an already-saved field
                    // passes straight to the next step.
                    if (!nameModified){
                        updateNext();
                        return;
                    }

                    // The local door object is updated before the cloud write, so it holds the new
                    // name even if the write fails.
                    door.name = (String) getModel().getValue(DOOR_NAME);

                    String doorName = door.name;
                    String rid = device.rid;
                    String key = device.location.key;
                    // With no RID or an empty name, the write is skipped and the chain goes on;
                    // nameModified stays true.
                    if (ValidationHelper.isEmptyString(rid) || ValidationHelper.isEmptyString(doorName)) {
                        Log.e(TAG, "ERROR: Unable to save data to the cloud due to missing RID or key values");
                        updateNext();
                        return;
                    }

                    // update door name
                    ExositeAgent.sharedInstance().writeDatasourceUsingAlias(rid, key, "dps" + door.index + ".name", doorName, new ServiceAgentCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            super.onSuccess(result);
                            // On success the configuration is saved locally, the flag is cleared
                            // and the chain continues.
                            DCMManager.sharedInstance().saveConfiguration();
                            nameModified = false;
                            updateNext();
                        }

                        @Override
                        public void onFailure(Exception error) {
                            super.onFailure(error);
                            Log.e(TAG, "ERROR: Unable to save device name to cloud. Error=" + error.getLocalizedMessage());
                            AlertHelper.showError(error);
                            // do not reset modified name so we can try again later
                            saveFunctions.clear();
                        }
                    });
                }
            });
        }

        // update door icon
        if (this.doorIconModified) {
            saveFunctions.add(new SaveChangeListener() {

                @Override
                public void saveChange() {
                    Log.d(TAG, "NAV: save door icon changes");

                    if (!doorIconModified){
                        updateNext();
                        return;
                    }

                    // The selected icon value goes into the door object before the write, as with
                    // the name.
                    door.icon = (Integer) getModel().getValue(DOOR_ICON);

                    Integer doorIcon = door.icon;
                    String rid = device.rid;
                    String key = device.location.key;
                    // Only icon values 1 to 4 from the selection list are written; 0 or anything
                    // above 4 skips the write and continues the chain.
                    if (ValidationHelper.isEmptyString(rid) || ValidationHelper.isEmptyString(key) ||
                            doorIcon == 0 || doorIcon > 4) {
                        Log.e(TAG, "ERROR: Unable to save data to the cloud due to missing RID or key values");
                        updateNext();
                        return;
                    }

                    // update icon
                    ExositeAgent.sharedInstance().writeDatasourceUsingAlias(rid, key, "dps" + door.index + ".icon", doorIcon, new ServiceAgentCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            super.onSuccess(result);
                            DCMManager.sharedInstance().saveConfiguration();
                            doorIconModified = false;
                            updateNext();
                        }

                        @Override
                        public void onFailure(Exception error) {
                            super.onFailure(error);
                            Log.e(TAG, "ERROR: Unable to save door icon to cloud. Error=" + error.getLocalizedMessage());
                            AlertHelper.showError(error);
                            // do not reset modified icon so we can try again later
                            saveFunctions.clear();
                        }
                    });
                }
            });
        }

        // Starts the chain; with nothing queued it goes straight to saveCompleted, so saving with
        // no changes still leaves edit mode.
        updateNext();
    }

	// called when all of the save calls have been made
	private void saveCompleted(){
		Log.d(TAG, "NAV: saveCompleted");

		// Leaving edit mode switches the menu back to Edit.
		this.isEditMode = false;
		this.invalidateOptionsMenu();
		
		// pass current door back and recreate view
		DCMManager.sharedInstance().selectedDoor = this.door;
		DCMManager.sharedInstance().isEditingDoor = false;
		recreate();
	}
	
	private int resourceIdForBatteryLevel(int batteryLevel, Device.DeviceStatus deviceStatus){
		// Grey is the default whenever the device is offline or the door is inactive. Otherwise
		// the level is compared with the two AppSettings thresholds: below MIN_BATTERY_YELLOW is
		// red, below MIN_BATTERY_GREEN is yellow, and anything else is green.
		int resourceId = R.drawable.icon_battery_3_grey;
		
		if (deviceStatus != Device.DeviceStatus.Offline && this.door.isActive()){
			if (batteryLevel < AppSettings.MIN_BATTERY_YELLOW){
				resourceId = R.drawable.icon_battery_3_red;
			}else if (batteryLevel < AppSettings.MIN_BATTERY_GREEN){
				resourceId = R.drawable.icon_battery_3_yellow;
			}else{
				resourceId = R.drawable.icon_battery_3_green;
			}
		}
		return resourceId;
	}
	
	/// returns list of included doors of the active devices
	public ArrayList<Door> getActiveDoors(){
		ArrayList<Door> doors = new ArrayList<Door>();

		// Returns an empty list when there is no primary location.
		Location location = DCMManager.sharedInstance().configuration.primaryLocation();
        if (location == null){
        	return doors;
        }
        
        for (Device device : location.activeDevices()){
    		for (Door door : device.doors){
    			// Only included doors of active devices are kept, ordered by device and then by
    			// door.
    			if (!door.isIncluded()){ continue; }
    			doors.add(door);
				String name = device.name + " : " + door.name;
    		}
        }
		
		return doors;
	}

	private void removeDoor(){
		Log.d(TAG, "removeDoor");
		final int doorIndex = this.door.index;
		final String rid = this.door.device.rid;
		// The HUD stays up through removeDoorInner and is hidden only when that chain ends.
		ActivityHUD.sharedInstance().showHUD(this, "Removing Door", AppManager.getResourceString(R.string.ALERT_MESSAGE_WAIT_SECOND), true);
		// removeDoorInner runs after this call whether it succeeds or fails.
		ExositeAgent.sharedInstance().removeDoor3W(rid, doorIndex, new ServiceAgentCallback(){
			public void onSuccess(Object context) {
				super.onSuccess(context);
				removeDoorInner();
			}
			public void onFailure(Exception error) {
				super.onFailure(error);
				
				Log.e(TAG, "removeDoor; error=" + error.getLocalizedMessage());
				
				// just continue on
				removeDoorInner();
			}
		});
	}
	
	private void removeDoorInner(){
		Log.d(TAG, "removeDoorInner");
		
		final int idxDoor = this.door.index;
		final String rid = this.door.device.rid;
		// The key comes from this.device's location, while the RID is read through the door's own
		// device.
		final String key = this.device.location.key;
		
		// first clear the door name, then send the unpair command
		final String dsAlias = "dps" + idxDoor + ".name";
		// Clearing the name comes first, and the unpair command is sent only if that write
		// succeeds.
		ExositeAgent.sharedInstance().writeDatasourceUsingAlias(rid, key, dsAlias, "", new ServiceAgentCallback(){
			public void onSuccess(Object context) {
				super.onSuccess(context);
				DCMManager.sharedInstance().saveConfiguration();
				
				// (Unpair, door)
				ExositeAgent.sharedInstance().writeDeviceCommand(rid, key, Device.DeviceCommand.UnpairDoor, "" + (idxDoor - 1), new ServiceAgentCallback(){
					public void onSuccess(Object context) {
						super.onSuccess(context);
						
						// we are done
						ActivityHUD.sharedInstance().hideHUD(this);
						AlertHelper.showToast(AppController.currentContext, "Door removed successfully", Toast.LENGTH_LONG);
						
						// The refresh broadcast is sent before the activity closes.
						AppHelper.sendBroadcast("NOTIF_USER_DATA_REFRESH_SUCCESS", null);
						
						AppHelper.closeActivity(DoorEditActivity.this);
					}
					
					// On failure the HUD is hidden and the error logged, and the activity stays
					// open on the door.
					public void onFailure(Exception error) {
						super.onFailure(error);
						error.printStackTrace();
						ActivityHUD.sharedInstance().hideHUD(this);
						Log.e(TAG, "removeDoorInner; Unable to send remove door " + idxDoor + "command to controller with name " + "" + "; error=" + error.getLocalizedMessage());
					}
				});// end of writeDeviceCommand
				
			}// end of onSuccess for first call
			
			// If the name write fails, no unpair command is sent and the activity stays open.
			public void onFailure(Exception error) {
				super.onFailure(error);
				error.printStackTrace();
				ActivityHUD.sharedInstance().hideHUD(this);
				Log.e(TAG, "removeDoorInner; Unable to remove door " + idxDoor + "from controller with name " + "" + "; error=" + error.getLocalizedMessage());
			}
		}); // end of first write call
	}
	
	private void showRemoveDoor(){
        Log.d(TAG, "NAV: showRemoveDoor");

        // Removal starts only when the dialog reports success, meaning the user chose Yes.
        AlertHelper.showAlertDialog("Confirm", "Are you sure you want to delete the door?", "Yes", "No", new CompletionCallback() {

            @Override
            public void onCompletion(boolean success, Object context) {
                super.onCompletion(success, context);

                if (success) {
                    removeDoor();
                }
            }
        });
    }
	
	private int resourceIdForDoorIcon(int doorIcon){
		int resourceId = 0;
		// Values 1, 2 and 3 each have their own drawable, and any other value, including 0, falls
		// through to door_closed_4.
		switch (doorIcon) {
		case 1:
			resourceId = R.drawable.door_closed_1;
			break;
		case 2:
			resourceId = R.drawable.door_closed_2;
			break;
		case 3:
			resourceId = R.drawable.door_closed_3;
			break;
		default:
			resourceId = R.drawable.door_closed_4;
			break;
		}
		return resourceId;
	}
}
