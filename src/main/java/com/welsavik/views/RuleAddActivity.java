/*
 * Builds a form screen for creating a new door rule or editing an existing one, then sends the
 * result to the server. initForm takes the rule handed over through DCMManager's selectedRule,
 * builds the form sections and registers listeners. It then has updateFromRule copy the rule into
 * the form model after a short delay. A change of condition type re-runs updateCriteria and
 * updateActions, which show or hide fields and swap their validators, and a change of either time
 * re-runs adjustTimeWindow. Choosing a menu item validates the form, copies the values into a
 * clone of the rule, applies cross-field checks and calls createRule or updateRule; the delete
 * button calls removeRule, and each closes the screen on success.
 */
package com.welsavik.views;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.ServerError;
import com.lorribex.helpers.AlertHelper;
import com.lorribex.helpers.AppHelper;
import com.lorribex.helpers.CompletionCallback;
import com.lorribex.helpers.DateHelper;
import com.lorribex.helpers.ValidationHelper;
import com.lorribex.service.ServiceAgentCallback;
import com.welsavik.AppController;
import com.welsavik.AppSettings;
import com.welsavik.R;
import com.welsavik.managers.DCMManager;
import com.welsavik.managers.ExositeAgent;
import com.welsavik.models.Device;
import com.welsavik.models.Door;
import com.welsavik.models.InviteDoor;
import com.welsavik.models.Location;
import com.welsavik.models.Rule;
import com.welsavik.views.forms.BannerController;
import com.welsavik.views.forms.ConditionTypeNonNoneValidator;
import com.welsavik.views.forms.DoorStateNonNoneValidator;
import com.welsavik.views.forms.EmailValidator;
import com.welsavik.views.forms.FormRuleDurationValidator;
import com.welsavik.views.forms.FullShareUserValidator;
import com.welsavik.views.forms.NameLimitedValidator;
import com.welsavik.views.forms.OneButtonController;
import com.welsavik.views.forms.RequiredStringValidator;
import com.welsavik.views.forms.RuleDoorsValidator;
import com.welsavik.views.forms.RuleNameUniqueValidator;
import com.welsavik.views.forms.SelfInviteValidator;
import com.welsavik.views.forms.SpacerController;
import com.welsavik.views.forms.StringMaxLengthValidator;
import com.github.dkharrat.nexusdialog.FormController;
import com.github.dkharrat.nexusdialog.FormElementController;
import com.github.dkharrat.nexusdialog.FormModel;
import com.github.dkharrat.nexusdialog.FormWithAppCompatActivity;
import com.github.dkharrat.nexusdialog.controllers.CheckBoxController;
import com.github.dkharrat.nexusdialog.controllers.EditTextController;
import com.github.dkharrat.nexusdialog.controllers.FormSectionController;
import com.github.dkharrat.nexusdialog.controllers.SelectionController;
import com.github.dkharrat.nexusdialog.controllers.TimePickerController;
import com.github.dkharrat.nexusdialog.controllers.ValueController;
import com.github.dkharrat.nexusdialog.validations.InputValidator;
import com.github.dkharrat.nexusdialog.validations.RequiredFieldValidator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

import trikita.log.Log;

/**
 * The form base class calls initForm to build the form. The static rule and activeDoorNames fields
 * hold the state of the most recently built form, and initForm replaces them each time it runs.
 */
public class RuleAddActivity extends FormWithAppCompatActivity {
    private static final String TAG = "RuleAddActivity";

    /** The rule being added or edited */
    public static Rule rule;

    /** Maps door display names to doors */
    public static HashMap<String, Door> activeDoorNames = new HashMap<>();

    /**
     * Keys under which each field's value is stored in the form model. DOOR_OPERATION also serves
     * as that row's visible label, and NOTIFY_ME is both the key and the single checkbox option;
     * its presence in the checked set means notification is on.
     */
    private static final String RULE_NAME = "ruleName";
    private static final String CONDITION_TYPE = "conditionType";
    private static final String DOOR_STATE = "doorState";
    private static final String START_TIME = "startTime";
    private static final String END_TIME = "endTime";
    private static final String DURATION = "duration";
    private static final String EMAIL = "ruleEmail";
    private static final String DOOR_OPERATION = "Door Operation";
    private static final String NOTIFY_ME = "Notify Me";
    private static final String DOORS = "doors";
    private static final String BANNER = "banner";
    private static final String SPACER_1 = "spacer1";
    private static final String SPACER_2 = "spacer2";
    private static final String DELETE_BUTTON = "deleteButton";

    /**
     * Doors offered as checkboxes, in the order getActiveDoors builds them; updateFromRule walks
     * this list to decide which boxes start checked.
     */
    private ArrayList<Door> activeDoors = new ArrayList<>();

    /**
     * Saved by onCreateOptionsMenu so enableButtons and disableButtons can find the save item;
     * both check it for null because they can run before the menu exists.
     */
    protected Menu menu;

    private FormController formController;  // Access to the form for validation
    private boolean isEditMode = false;     // Indicates whether we are in edit or add rule mode
    private boolean hasBeenModified = false; // Indicates if we changed anything and we need a save
    /**
     * Until this becomes true, formListener ignores change events, so the values updateFromRule
     * writes into the form do not count as user edits.
     */
    private boolean doneWithValueInit = false;      // Indicates if we have completed fully initializing value from the set rule
    private boolean buttonsDisabled  = false;   // Tracks if buttons are disabled or not

    /**
     * Section controllers are kept so visibility, validators and header colours can be changed
     * after the form is built. sectionBanner is assigned only in edit mode when the rule's status
     * is Invalid, and sectionButtons only in edit mode.
     */
    private FormSectionController sectionBanner;
    private FormSectionController sectionGeneral;
    private FormSectionController sectionCondition;
    private FormSectionController sectionCriteria;
    private FormSectionController sectionActions;
    private FormSectionController sectionDoors;
    private FormSectionController sectionButtons;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored before inflating so later calls to enableButtons or disableButtons can reach the
        // save item.
        this.menu = menu;

        // Inflate the menu; this adds items to the action bar (if present)
        MenuInflater inflater = getMenuInflater();
        if (isEditMode && !hasBeenModified) {
            inflater.inflate(R.menu.rule_save, menu);
        } else {
            inflater.inflate(R.menu.rule_save, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After the base handling, every selected item is treated as a save; the item id is not
        // checked.
        super.onOptionsItemSelected(item);

        // disableButtons posts its work to the main looper, so the item is disabled after this
        // handler returns. The rejection paths below re-enable it.
        disableButtons();   // Disable buttons until we complete

        // Reset previous errors
        getFormController().resetValidationErrors();
        getModel().getValue(DOORS);

        // Check if any errors exist
        if (formController.isValidInput()) {
            // Validation passed. The form values are written into a clone, so the loaded rule's
            // own fields are not assigned here even when a check below rejects the save.
            try {
                // Get all the values back from the form
                Rule newRule = (Rule)rule.clone();

                // A saved rule is sent enabled and with Accepted status, whatever the loaded rule
                // held.
                newRule.enabled = true;
                newRule.status = Rule.RuleStatus.Accepted;

                // Get general settings
                newRule.name = ((String) getModel().getValue(RULE_NAME)).trim();

                // Get rule conditions
                newRule.conditionType = (Rule.RuleConditionType) getModel().getValue(CONDITION_TYPE);

                // Get the email
                String email = (String) getModel().getValue(EMAIL);
                // Trims only when the field has content; an empty or null value is passed through
                // unchanged.
                newRule.conditionUserEmail = (!ValidationHelper.isEmptyString(email) ? email.trim() : email);
                newRule.conditionDoorState = (Rule.RuleDoorState) getModel().getValue(DOOR_STATE);
                newRule.doorAction = (Rule.RuleDoorAction) getModel().getValue(DOOR_OPERATION);
                String duration = (String) getModel().getValue(DURATION);
                // The duration arrives as text. An empty or null value falls back to the default
                // delay. Text that fails to parse shows an error but does not stop the save; it
                // also uses the default.
                if ((duration != null) && (!duration.isEmpty())) {

                    // Check if the number is formed correctly
                    try {
                        newRule.conditionDuration = Integer.parseInt(duration);
                    }
                    catch (NumberFormatException ex) {
                        AlertHelper.showError("Invalid duration value.");
                        newRule.conditionDuration = AppSettings.DURING_TIME_RANGE_AUTO_DELAY;
                    }
                }
                else {
                    newRule.conditionDuration = AppSettings.DURING_TIME_RANGE_AUTO_DELAY;
                }

                // If we have an invalid duration or it's the time range type
                // then we reset the duration to the default
                if ((newRule.conditionDuration < AppSettings.DURING_TIME_RANGE_AUTO_DELAY) || (newRule.conditionType == Rule.RuleConditionType.DuringTimeRange)) {
                    // Example: a typed value below DURING_TIME_RANGE_AUTO_DELAY is raised to it.
                    // For a DuringTimeRange rule, any typed duration is replaced by the default,
                    // because that field is hidden for this type.
                    newRule.conditionDuration = AppSettings.DURING_TIME_RANGE_AUTO_DELAY;
                }

                // Get the actions
                HashSet<String> set = (HashSet<String>)getModel().getValue(NOTIFY_ME);
                // The checkbox value is the set of checked option labels. Notification is on only
                // when the NOTIFY_ME label is in the set, and a null set counts as off.
                newRule.notifyCondition = ((set != null) ? set.contains(NOTIFY_ME) : false);

                // If the condition is by user, then override the settings for the door
                if (newRule.conditionType == Rule.RuleConditionType.ByUser) {
                    // A ByUser rule only notifies. Its door state and action, which are hidden for
                    // this type, are forced to Invalid and notification is forced on. As a result,
                    // neither check below can reject a ByUser rule.
                    newRule.notifyCondition = true;
                    newRule.conditionDoorState = Rule.RuleDoorState.Invalid;
                    newRule.doorAction = Rule.RuleDoorAction.Invalid;
                }

                // Get the times
                newRule.conditionStartTime = (Date) getModel().getValue(START_TIME);
                // Start and end are copied as picked, even for types that hide them.
                newRule.conditionEndTime = (Date) getModel().getValue(END_TIME);

                // Do final checks if we have to do extra validation.
                // 1) Conditions option of door closed (condition) and close door (action) should not be allowed.
                // 2) At least one option must be there

                if ((newRule.conditionDoorState == Rule.RuleDoorState.Closed) && (newRule.doorAction == Rule.RuleDoorAction.Close)) {
                    // A rejected rule returns early with the buttons re-enabled, and nothing is
                    // sent.
                    AlertHelper.showError("Door state cannot be closed if the door operation is close.");
                    enableButtons();
                    return true;
                }
                else if ((newRule.doorAction == Rule.RuleDoorAction.Invalid) && !newRule.notifyCondition) {
                    // Reached when the door operation is NONE (Invalid) and the notify box is
                    // unchecked, which would leave the rule with no action at all.
                    AlertHelper.showError("At least one rule action is required.");
                    enableButtons();
                    return true;
                }

                // Get the door list
                LinkedHashSet<String> selectedDoors = (LinkedHashSet<String>)getModel().getValue(DOORS);
                ArrayList<InviteDoor> doors = new ArrayList<>();
                // Each checked label is mapped back to its door through activeDoorNames; a label
                // with no entry in the map is skipped rather than failing the save.
                for (String doorName : selectedDoors) {
                    Door door = activeDoorNames.get(doorName);
                    if (door != null) {
                        doors.add(InviteDoor.fromDoor(door));
                    }
                }
                newRule.doors = doors;

                // isEditMode was set by initForm, according to whether a rule was handed over
                // through selectedRule.
                if (isEditMode) {
                    updateRule(newRule);
                }
                else {
                    createRule(newRule);
                }
            }
            catch (CloneNotSupportedException ex) {
                ex.printStackTrace();

                // Log an error
                Log.e(TAG, "exception="+ex.getLocalizedMessage());
            }
        }
        else {
            // Display an error and re-enable the buttons
            getFormController().showValidationErrors();
            // On invalid input the errors stay on screen, and the save item is re-enabled only
            // when AppHelper.delay(2000) completes, not right away.
            AppHelper.delay(2000, new CompletionCallback() {
                @Override
                public void onCompletion(boolean success, Object  args) {
                    super.onCompletion(success, args);
                    enableButtons();
                }
            });
        }

        // Always reports the selection as handled, whether or not the save went ahead.
        return true;
    }

    @Override
    public void initForm(FormController formController) {
        // The controller is kept so onOptionsItemSelected and adjustTimeWindow can validate the
        // form and read its model.
        this.formController = formController;

        // Get the rule model object
        rule = DCMManager.sharedInstance().selectedRule;
        // The handed-over rule is consumed. Clearing selectedRule means the next time this screen
        // opens without a new selection, it starts in add mode with a fresh rule.
        DCMManager.sharedInstance().selectedRule = null;
        hasBeenModified = false;
        // Reset so events fired while the form is built and filled are not counted as edits.
        doneWithValueInit = false;

        // Determine if we're adding or editing a rule
        if (rule == null) {
            // Add rule mode
            setTitle("Add Rule");

            // Set defaults
            rule = new Rule();
            // A new rule defaults to a window from now until one hour later.
            rule.conditionStartTime = new Date();
            rule.conditionEndTime = DateHelper.addHours(rule.conditionStartTime, 1);

            isEditMode = false;
        } else {
            // Edit rule mode
            setTitle("Edit Rule");
            isEditMode = true;
        }

        // Form change listener
        PropertyChangeListener formListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Events before updateFromRule finishes are ignored. After that, any change marks
                // the rule modified and asks the activity to rebuild the options menu.
                if (doneWithValueInit) {
                    hasBeenModified = true;
                    invalidateOptionsMenu();
                }
            }
        };

        // Set TextView validation (Rule Name)
        HashSet<InputValidator> ruleNameValidators = new HashSet<>();
        // These four validators on the rule name stay fixed in both modes; other rows get their
        // validators in updateCriteria.
        ruleNameValidators.add(new RequiredStringValidator());
        ruleNameValidators.add(new StringMaxLengthValidator());
        ruleNameValidators.add(new NameLimitedValidator());
        ruleNameValidators.add(new RuleNameUniqueValidator());

        HashSet<InputValidator> emailValidators = new HashSet<>();
        emailValidators.add(new RequiredStringValidator());
        emailValidators.add(new StringMaxLengthValidator());

        // Add rule status banner for edit mode
        if (isEditMode) {
            // A banner is added only for an edited rule whose status is Invalid. Any other status
            // leaves the title empty, and no banner section is created.
            String bannerTitle = "";
            if (rule.status == Rule.RuleStatus.Invalid) {
                bannerTitle = "Invalid";
            }

            if (!bannerTitle.isEmpty()) {
                // Create the section first as it need to be positioned before the general section
                sectionBanner = new FormSectionController(this, "");
                BannerController bannerController = new BannerController(this, BANNER, 44);
                bannerController.getBannerButton().setText(bannerTitle);
                sectionBanner.addElement(bannerController);
                formController.addSection(sectionBanner);
            }
        }

        // Set section name
        sectionGeneral = new FormSectionController(this, "General");
        sectionGeneral.addElement(new EditTextController(this, RULE_NAME, "Rule Name", "Please enter", ruleNameValidators));
        formController.addSection(sectionGeneral);

        // Set section name
        sectionCondition = new FormSectionController(this, "Condition");

        // An existing rule's condition type is shown read-only. Only a new rule gets a selector,
        // whose labels and values pair by position, so "Please select" maps to Invalid.
        if (isEditMode) {
            ValueController conditionTypeElement = new ValueController(this, CONDITION_TYPE, "Condition Type");
            sectionCondition.addElement(conditionTypeElement);
        }
        else {
            HashSet<InputValidator> conditionTypeValidators = new HashSet<>();
            conditionTypeValidators.add(new ConditionTypeNonNoneValidator());

            SelectionController conditionTypeElement = new SelectionController(this, CONDITION_TYPE, "Condition Type", conditionTypeValidators, "Select",
                    Arrays.asList("Please select", "DURING TIME RANGE", "LONGER THAN DURATION", "OPERATED BY USER"),
                    Arrays.asList(Rule.RuleConditionType.Invalid, Rule.RuleConditionType.DuringTimeRange, Rule.RuleConditionType.LongerThanDuration, Rule.RuleConditionType.ByUser));
            sectionCondition.addElement(conditionTypeElement);
        }

        formController.addSection(sectionCondition);

        // Set up value change listener for the condition type
        PropertyChangeListener conditionTypeListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Any change of condition type re-applies visibility and validators for both the
                // Criteria and Actions sections, always with visible set to true.
                updateCriteria(true);
                updateActions(true);
            }
        };
        getFormController().getModel().addPropertyChangeListener(CONDITION_TYPE, conditionTypeListener);

        // Set up value change listener for the date so we can automatically move the end time if the start time and end time are the same
        PropertyChangeListener timeWindow = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Each start or end change schedules its own adjustTimeWindow call through
                // AppHelper.delay, instead of adjusting inside the change event.
                AppHelper.delay(100, new CompletionCallback() {
                    @Override
                    public void onCompletion(boolean success, Object  args) {
                        super.onCompletion(success, args);
                        adjustTimeWindow();
                    }
                });
            }
        };

        sectionCriteria = new FormSectionController(this, "Criteria");

        // Door state is created without validators; updateCriteria attaches them for the types
        // that use it.
        SelectionController doorStateElement = new SelectionController(this, DOOR_STATE, "Door State", false, "Select",
                Arrays.asList("Please select", "OPEN", "CLOSED"),
                Arrays.asList(Rule.RuleDoorState.Invalid, Rule.RuleDoorState.Open, Rule.RuleDoorState.Closed));
        sectionCriteria.addElement(doorStateElement);

        TimePickerController startTime = new TimePickerController(this, START_TIME, "Start Time");
        sectionCriteria.addElement(startTime);

        TimePickerController endTime = new TimePickerController(this, END_TIME, "End Time");
        sectionCriteria.addElement(endTime);
        formController.addSection(sectionCriteria);

        // Set TextView validation (Rule Duration Time)
        HashSet<InputValidator> ruleDurationTimeValidators = new HashSet<>();

        // The validator set starts empty; updateCriteria installs FormRuleDurationValidator only
        // for LongerThanDuration. TYPE_CLASS_NUMBER sets the keyboard type, but the value still
        // reaches the save step as text and is parsed there.
        EditTextController durationValue = new EditTextController(this, DURATION, "Duration (in minutes)", "Please enter", ruleDurationTimeValidators, InputType.TYPE_CLASS_NUMBER);
        sectionCriteria.addElement(durationValue);

        // Add the email address
        EditTextController email = new EditTextController(this, EMAIL, "User Email", "Please enter", false);
        // Created without validators. updateCriteria adds the required, length, email, full-share
        // and self-invite validators only for ByUser.
        sectionCriteria.addElement(email);

        sectionActions = new FormSectionController(this, "Actions To Perform");
        // Labels and values pair by position. NONE maps to Invalid, which the save checks treat as
        // "no door action".
        SelectionController doorOperationElement = new SelectionController(this, DOOR_OPERATION, DOOR_OPERATION, false, "Select",
            Arrays.asList("NONE", "CLOSE"),
            Arrays.asList(Rule.RuleDoorAction.Invalid, Rule.RuleDoorAction.Close));
        sectionActions.addElement(doorOperationElement);

        // Set checkbox option
        CheckBoxController checkBoxController = new CheckBoxController(this, NOTIFY_ME, "", false, Arrays.asList(NOTIFY_ME), true);
        // A single-option checkbox whose only option label is NOTIFY_ME itself, which is how both
        // updateFromRule and the save step read it.
        sectionActions.addElement(checkBoxController);
        formController.addSection(sectionActions);

        // Set checkbox option
        HashSet<InputValidator> doorValidators = new HashSet<>();
        doorValidators.add(new RuleDoorsValidator());

        sectionDoors = new FormSectionController(this, "Doors");
        // doorList holds the checkbox labels, and activeDoorNames maps each label back to its
        // door. Both are built with doorDisplayName, so the labels updateFromRule checks will
        // match. Two doors with the same device name and door name would share a label, and the
        // later door would replace the earlier one in the map.
        ArrayList<String> doorList = new ArrayList<>();
        activeDoors = getActiveDoors();
        activeDoorNames = new HashMap<>();
        ArrayList<Door> sourceList = new ArrayList<>();
        for (Door door : activeDoors) {
            // Get the name
            String entryName = doorDisplayName(door);

            doorList.add(entryName);
            activeDoorNames.put(entryName, door);
            sourceList.add(door);
        }

        CheckBoxController doorsController = new CheckBoxController(this, DOORS, "", doorValidators, doorList, true);
        sectionDoors.addElement(doorsController);
        formController.addSection(sectionDoors);

        // Only an edited rule gets a spacer and a delete button; an added rule has no
        // sectionButtons.
        if (isEditMode) {
            // Add a spacer
            sectionButtons = new FormSectionController(this, "");
            sectionButtons.addElement(new SpacerController(this, SPACER_1, 20));

            // Set up delete button
            OneButtonController deleteButton = new OneButtonController(this, DELETE_BUTTON, "Remove Rule");
            deleteButton.getButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The rule is removed only when the confirmation callback reports success.
                    AlertHelper.showAlertDialog("Confirm",
                            "Are you sure you want to remove this rule?",
                            "Remove",
                            "Cancel",
                            new CompletionCallback() {

                                @Override
                                public void onCompletion(boolean success, Object result) {
                                    super.onCompletion(success, result);

                                    if (success) {
                                        // Deletes the rule as it was loaded, not the values
                                        // currently shown in the form.
                                        removeRule(rule);
                                    }
                                }
                            });
                }
            });
            sectionButtons.addElement(deleteButton);
            formController.addSection(sectionButtons);
        }

        // The timeWindow listener is attached to both time fields, so changing either one triggers
        // adjustTimeWindow.
        this.formController.getModel().addPropertyChangeListener(START_TIME, timeWindow);
        this.formController.getModel().addPropertyChangeListener(END_TIME, timeWindow);

        // Set up change listeners so we can track when something changes so we can enable the save menu option
        getFormController().getModel().addPropertyChangeListener(RULE_NAME, formListener);
        // All editable fields feed formListener, so any edit made after initialisation sets
        // hasBeenModified. CONDITION_TYPE also keeps its visibility listener, so it has two
        // listeners.
        getFormController().getModel().addPropertyChangeListener(CONDITION_TYPE, formListener);
        getFormController().getModel().addPropertyChangeListener(DOOR_STATE, formListener);
        getFormController().getModel().addPropertyChangeListener(START_TIME, formListener);
        getFormController().getModel().addPropertyChangeListener(END_TIME, formListener);
        getFormController().getModel().addPropertyChangeListener(DURATION, formListener);
        getFormController().getModel().addPropertyChangeListener(EMAIL, formListener);
        getFormController().getModel().addPropertyChangeListener(DOOR_OPERATION, formListener);
        getFormController().getModel().addPropertyChangeListener(NOTIFY_ME, formListener);
        getFormController().getModel().addPropertyChangeListener(DOORS, formListener);

        // Update settings from the rule
        updateFromRule();

        // Enable buttons
        enableButtons();
    }

    /**
     * Writes the rule's fields into the form model inside a delayed callback, then sets
     * doneWithValueInit and colours the headers. Because the flag is set last, none of these
     * setValue calls mark the form modified.
     */
    private void updateFromRule() {
        // Apply the values after a short delay so the form is fully initialized
        AppHelper.delay(100, new CompletionCallback() {
            @Override
            public void onCompletion(boolean success, Object  args) {
                super.onCompletion(success, args);


                // Assign the values to the controls
                FormModel model = getFormController().getModel();

                // An empty or missing name leaves the field blank for the user to fill.
                if ((rule.name != null) && !rule.name.isEmpty()) {
                    model.setValue(RULE_NAME, rule.name);
                }

                model.setValue(CONDITION_TYPE, rule.conditionType);
                model.setValue(DOOR_STATE, rule.conditionDoorState);
                model.setValue(START_TIME, rule.conditionStartTime);
                model.setValue(END_TIME, rule.conditionEndTime);

                model.setValue(DURATION, rule.conditionDuration);

                model.setValue(EMAIL, rule.conditionUserEmail);

                model.setValue(DOOR_OPERATION, rule.doorAction);
                // The notify checkbox value is a set that holds the NOTIFY_ME label only when
                // notifyCondition is true. This mirrors how the save step turns the set back into
                // a boolean.
                HashSet<String> notifySet = new HashSet<>();
                if (rule.notifyCondition) {
                    notifySet.add(NOTIFY_ME);
                }
                model.setValue(NOTIFY_ME, notifySet);

                // Set the doors
                LinkedHashSet<String> selectedDoorNames = new LinkedHashSet<>();
                // Each offered door is pre-checked when it matches an entry in rule.doors. A rule
                // door that is no longer active has no checkbox, so it is left out of
                // newRule.doors on the next save.
                for (Door door : activeDoors) {
                    if (isDoorIncluded(door)) {
                        String entryName = doorDisplayName(door);
                        selectedDoorNames.add(entryName);
                    }
                }
                model.setValue(DOORS, selectedDoorNames);

                // Set the flag to indicate we are done with the value initialization
                doneWithValueInit = true;

                // Update formatting of headers
                updateHeaders();
            }
        });
    }

    /**
     * Shows or hides the Criteria section and its rows for the current condition type. It also
     * replaces each row's validators, so every hidden row is left with an empty validator set.
     * Passing visible as false hides every row.
     */
    private void updateCriteria(boolean visible) {

        Object conditionType = getFormController().getModel().getValue(CONDITION_TYPE);

        // Update visibility of the entire criteria section
        if (conditionType == Rule.RuleConditionType.Invalid) {
            sectionCriteria.getView().setVisibility(View.GONE);
        }
        else {
            sectionCriteria.getView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        SelectionController doorStateElement = (SelectionController)getFormController().getElement(DOOR_STATE);
        // New, empty validator sets are built on every call, so a type with no branch below clears
        // the validators of that row.
        HashSet<InputValidator> doorStateValidators = new HashSet<>();

        // Set up validations
        TimePickerController startTimeElement = (TimePickerController)getFormController().getElement(START_TIME);
        TimePickerController endTimeElement = (TimePickerController)getFormController().getElement(END_TIME);
        HashSet<InputValidator> dateValidators = new HashSet<>();

        EditTextController durationElement = (EditTextController)getFormController().getElement(DURATION);
        HashSet<InputValidator> durationValidators = new HashSet<>();

        // LongerThanDuration validates duration and door state; DuringTimeRange validates door
        // state and requires both times. The same dateValidators set is given to both the start
        // and end rows.
        if (conditionType == Rule.RuleConditionType.LongerThanDuration) {
            durationValidators.add(new FormRuleDurationValidator());

            doorStateValidators.add(new DoorStateNonNoneValidator());
        }
        else if (conditionType == Rule.RuleConditionType.DuringTimeRange) {
            doorStateValidators.add(new DoorStateNonNoneValidator());
            dateValidators.add(new RequiredFieldValidator());
        }

        // Each element lookup is null-checked before its validators are replaced.
        if (durationElement != null) {
            durationElement.setValidators(durationValidators);
        }

        if (doorStateElement != null) {
            doorStateElement.setValidators(doorStateValidators);
        }

        if (startTimeElement != null) {
            startTimeElement.setValidators(dateValidators);
        }

        if (endTimeElement != null) {
            endTimeElement.setValidators(dateValidators);
        }

        EditTextController emailElement = (EditTextController)getFormController().getElement(EMAIL);
        HashSet<InputValidator> emailElementValidators = new HashSet<>();

        // Only ByUser validates the email row, with format, full-share user and self-invite checks
        // added to the required and length checks.
        if (conditionType == Rule.RuleConditionType.ByUser) {
            // Shared with user must be an e-mail address
            emailElementValidators.add(new RequiredStringValidator());
            emailElementValidators.add(new StringMaxLengthValidator());
            emailElementValidators.add(new EmailValidator());
            emailElementValidators.add(new FullShareUserValidator());
            emailElementValidators.add(new SelfInviteValidator());
        }

        if (emailElement != null) {
            emailElement.setValidators(emailElementValidators);
        }

        // Row visibility by type: DuringTimeRange shows door state, start and end;
        // LongerThanDuration shows duration and door state; ByUser shows email. Any other type, or
        // visible set to false, hides every row.
        for (FormElementController controller : sectionCriteria.getElements()) {
            if (visible) {
                String name = controller.getName();
                if ((conditionType == Rule.RuleConditionType.DuringTimeRange) && (name == DOOR_STATE || name == START_TIME || name == END_TIME)) {
                    controller.getView().setVisibility(View.VISIBLE);
                }
                else if ((conditionType == Rule.RuleConditionType.LongerThanDuration) && (name == DURATION || name == DOOR_STATE)) {
                    controller.getView().setVisibility(View.VISIBLE);
                }
                else if ((conditionType == Rule.RuleConditionType.ByUser) && (name == EMAIL)) {
                    controller.getView().setVisibility(View.VISIBLE);
                }
                else {
                    controller.getView().setVisibility(View.GONE);
                }
            }
            else {
                controller.getView().setVisibility(View.GONE);
            }
        }


        // Set the color of the button
        if (isEditMode) {
            OneButtonController deleteButtonElement = (OneButtonController) sectionButtons.getElement(DELETE_BUTTON);
            deleteButtonElement.getButton().setBackgroundColor(getResources().getColor(R.color.genie_red));
            deleteButtonElement.getButton().setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Works like updateCriteria for the Actions section but sets no validators. The section hides
     * for Invalid and ByUser, and its door operation and notify rows show only for DuringTimeRange
     * and LongerThanDuration.
     */
    private void updateActions(boolean visible) {

        Object conditionType = getFormController().getModel().getValue(CONDITION_TYPE);

        // Update visibility of the entire action section
        if ((conditionType == Rule.RuleConditionType.Invalid) || (conditionType == Rule.RuleConditionType.ByUser)) {
            sectionActions.getView().setVisibility(View.GONE);
        }
        else {
            sectionActions.getView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        for (FormElementController controller : sectionActions.getElements()) {
            if (visible) {
                String name = controller.getName();
                if ((conditionType == Rule.RuleConditionType.DuringTimeRange || conditionType ==  Rule.RuleConditionType.LongerThanDuration) && (name == DOOR_OPERATION || name == NOTIFY_ME)) {
                    controller.getView().setVisibility(View.VISIBLE);
                }
                else {
                    controller.getView().setVisibility(View.GONE);
                }
            }
            else {
                controller.getView().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs once, at the end of updateFromRule. The banner and buttons sections are not recoloured,
     * and updateHeader skips any null section.
     */
    private void updateHeaders() {
        updateHeader(sectionGeneral);
        updateHeader(sectionCondition);
        updateHeader(sectionCriteria);
        updateHeader(sectionDoors);
        updateHeader(sectionActions);
    }

    private void updateHeader(FormSectionController section) {
        if (section != null) {
            section.getView().setBackgroundColor(getResources().getColor(R.color.light_grey));
        }
    }

    /**
     * Collects every door whose isIncluded() is true from the active devices of the primary
     * location, in device order and then door order. Returns an empty list when there is no
     * primary location.
     */
    public ArrayList<Door> getActiveDoors() {
        ArrayList<Door> doors = new ArrayList<>();

        Location location = DCMManager.sharedInstance().configuration.primaryLocation();

        if (location != null) {
            for (Device device : location.activeDevices()) {
                for (Door door : device.doors) {
                    if (door.isIncluded()) {
                        doors.add(door);

                        // Build describable entry
                        String display = device.name + " : " + door.name;
                    }
                }
            }
        }

        return doors;
    }

    /**
     * Label format "device name : door name". The checkbox list, activeDoorNames and the pre-check
     * in updateFromRule all depend on this same format to match.
     */
    public String doorDisplayName(Door door) {
        return door.device.name + " : " + door.name;
    }

    /**
     * Linear scan of rule.doors. A door matches when its device rid equals the rule door's rid
     * ignoring case and its index equals door_num.
     */
    public boolean isDoorIncluded(Door door) {
        boolean included = false;

        for (InviteDoor ruleDoor : rule.doors) {
            if (door.device.rid.equalsIgnoreCase(ruleDoor.rid) && (door.index == ruleDoor.door_num)) {
                included = true;
                break;
            }
        }

        return included;
    }

    /**
     * Keeps the end at least MIN_TIME_WINDOW minutes after the start, treating both as times of
     * day placed on today's date. Example: start 22:00 and end 01:00 give a difference below -60
     * seconds, so the end moves to 01:00 the next day. Example: start 10:00 and end 10:00 give 0,
     * which is under the window, so the end becomes 10:00 plus MIN_TIME_WINDOW minutes.
     */
    private void adjustTimeWindow() {
        FormModel model = formController.getModel();
        formController.getModel().getValue(CONDITION_TYPE);

        Date startTime = (Date) model.getValue(START_TIME);
        Date endTime = (Date) model.getValue(END_TIME);

        // Ensure the times are valid
        if ((startTime == null) || (endTime == null)) {
            // If either time is missing, there is nothing to adjust.
            return;
        }

        // Get the normalized start and end times for the current day
        startTime = DateHelper.mergeTime(new Date(), startTime);
        endTime = DateHelper.mergeTime(new Date(), endTime);
        Date adjustedEndTime = DateHelper.mergeTime(startTime, endTime);

        // Determine how many seconds we have
        long diff = DateHelper.secondsDifferent(startTime, adjustedEndTime);
        // An end more than a minute before the start is read as the next day. An end from one
        // minute before the start up to less than the window after it is pushed to the start plus
        // the window.
        if (diff < -60L) {
            adjustedEndTime = DateHelper.addDays(adjustedEndTime, 1);
        }
        else if (diff < AppSettings.MIN_TIME_WINDOW*60) {
            // The difference is too small, we move the end time some minutes forward
            adjustedEndTime = DateHelper.addMinutes(startTime, AppSettings.MIN_TIME_WINDOW);
        }

        if (!DateHelper.isEqualToDate(startTime, startTime)) {
            model.setValue(START_TIME, startTime);
        }

        // END_TIME is written only when the adjusted value differs from the normalised end, which
        // limits the change events this method sends back through the timeWindow listener.
        if (!DateHelper.isEqualToDate(adjustedEndTime, endTime)) {
            model.setValue(END_TIME, adjustedEndTime);
        }
    }

    private void closeActivity() {
        // Closes this screen through AppHelper with a 500L argument.
        AppHelper.closeActivity(this, 500L);
    }

    /**
     * Sends the new rule. On success it shows a toast and closes the screen; on failure it
     * re-enables save and shows an error.
     */
    private void createRule(Rule value) {
        Log.d(TAG, "createRule");

        ExositeAgent.sharedInstance().createRule( value, new ServiceAgentCallback() {

            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);

                Log.d(TAG, "Rule created successfully");
                AlertHelper.showToast(AppController.currentContext, "Rule created successfully", Toast.LENGTH_LONG);

                // Close the activity
                closeActivity();
            }

            @Override
            public void onFailure(Exception ex) {
                super.onFailure(ex);
                enableButtons();

                String err = null;
                if (ex instanceof ServerError) {
                    ServerError se = (ServerError)ex;
                    // The response body bytes are decoded with the platform's default charset.
                    err = new String(se.networkResponse.data);
                }

                // A server body containing "is not a known invitee" is reported as the rule's
                // email being an unknown user; every other failure gets a generic message.
                if ((err != null) && (err.contains("is not a known invitee"))) {
                    Log.e(TAG, "ERROR: Unable to create rule; error="+ex.getLocalizedMessage());
                    AlertHelper.showError(value.conditionUserEmail + " is not a known user.");
                }
                else {
                    Log.e(TAG, "ERROR: Unable to create rule; error="+ex.getLocalizedMessage());
                    AlertHelper.showError("Unable to create rule");
                }
            }
        });
    }

    /**
     * Same flow and error mapping as createRule, but through the update call and with update
     * wording in the messages.
     */
    private void updateRule(Rule value) {
        Log.d(TAG, "updateRule");

        ExositeAgent.sharedInstance().updateRule( value, new ServiceAgentCallback() {

            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);

                Log.d(TAG, "Rule updated successfully");
                AlertHelper.showToast(AppController.currentContext, "Rule updated successfully", Toast.LENGTH_LONG);

                // Close the activity
                closeActivity();
            }

            @Override
            public void onFailure(Exception ex) {
                super.onFailure(ex);
                enableButtons();

                String err = null;
                if (ex instanceof ServerError) {
                    ServerError se = (ServerError)ex;
                    err = new String(se.networkResponse.data);
                }

                if ((err != null) && (err.contains("is not a known invitee"))) {
                    Log.e(TAG, "ERROR: Unable to update rule; error="+ex.getLocalizedMessage());
                    AlertHelper.showError(value.conditionUserEmail + " is not a known user.");
                }
                else {
                    Log.e(TAG, "ERROR: Unable to update rule; error="+ex.getLocalizedMessage());
                    AlertHelper.showError("Unable to update rule");
                }
            }
        });
    }


    /**
     * A failed delete does not re-enable the save item, unlike create and update. The screen
     * closes once the error dialog's callback runs.
     */
    private void removeRule(final Rule value) {
        Log.d(TAG, "removeRule");

        ExositeAgent.sharedInstance().deleteRule( value, new ServiceAgentCallback() {

            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);

                AlertHelper.showToast(AppController.currentContext, "Rule removed successfully", Toast.LENGTH_LONG);

                // Close the activity
                closeActivity();
            }

            @Override
            public void onFailure(Exception ex) {
                super.onFailure(ex);

                AlertHelper.showError("Unable to remove rule with id="+value.id, false, new CompletionCallback() {
                    @Override
                    public void onCompletion(boolean success, Object  args) {
                        super.onCompletion(success, args);

                        closeActivity();
                    }

                });

            }
        });
    }

    /**
     * Disables the buttons
     */
    private void disableButtons() {

        // Posts the change to the main looper, so callers on any thread can use it. The save item
        // is disabled on a later main-thread pass, not before this method returns.
        Log.d(TAG, "disableButtons");

        // We need to do this on the UI thread!
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                buttonsDisabled = true;
                if (menu != null) {
                    MenuItem menuItem = menu.findItem(R.id.action_save);
                    if (menuItem != null) {
                        menuItem.setEnabled(false);
                    }
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Enables the buttons
     */
    private void enableButtons() {

        // Called from network callbacks, delayed callbacks and initForm. If the menu or the save
        // item does not exist yet, only the flag changes.
        Log.d(TAG, "enableButtons");

        // We need to do this on the UI thread!
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                buttonsDisabled = false;
                if (menu != null) {
                    MenuItem menuItem = menu.findItem(R.id.action_save);
                    if (menuItem != null) {
                        menuItem.setEnabled(true);
                    }
                }
            }
        };
        mainHandler.post(myRunnable);
    }
}
