/*
 * Builds the form screen that creates a shared-access invite or shows an existing one, using the
 * nexusdialog form framework. initForm reads the selected invite from DCMManager. When none is
 * selected the screen is in add mode with editable fields; otherwise it is in view mode with
 * read-only values, plus accept and decline buttons when a received invite is still pending.
 * Sections are built first, and the model is filled after a 100 ms delay by updateFromInvite.
 * Property-change listeners on access type, repeat, all-day and the date fields then call
 * updateAccessHours, updateRepeat, updateDoors and adjustRecurringDates to swap validators, toggle
 * visibility and keep the end after the start. Saving turns model values into a cloned invite or a
 * full-share request sent through ThirdWishAgent, while accept, decline and remove go through
 * ExositeAgent.
 */
package com.welsavik.views;

import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.lorribex.account.AccountManager;
import com.lorribex.helpers.AlertHelper;
import com.lorribex.helpers.AppHelper;
import com.lorribex.helpers.CompletionCallback;
import com.lorribex.helpers.DateHelper;
import com.lorribex.service.ServiceAgentCallback;
import com.welsavik.AppController;
import com.welsavik.AppSettings;
import com.welsavik.R;
import com.welsavik.managers.DCMManager;
import com.welsavik.managers.ExositeAgent;
import com.welsavik.managers.ThirdWishAgent;
import com.welsavik.models.Device;
import com.welsavik.models.Door;
import com.welsavik.models.Invite;
import com.welsavik.models.Invite.InviteAction;
import com.welsavik.models.InviteDoor;
import com.welsavik.models.InviteUser;
import com.welsavik.models.Location;
import com.welsavik.models.Schedule;
import com.welsavik.models.Schedule.ScheduleRepeatFrequency;
import com.welsavik.models.Schedule.ScheduleStatus;
import com.welsavik.views.forms.AnyShareUserValidator;
import com.welsavik.views.forms.BannerController;
import com.welsavik.views.forms.CheckBoxSetController;
import com.welsavik.views.forms.EmailValidator;
import com.welsavik.views.forms.FullShareUserValidator;
import com.welsavik.views.forms.InfoController;
import com.welsavik.views.forms.InviteDoorsValidator;
import com.welsavik.views.forms.InviteNameUniqueValidator;
import com.welsavik.views.forms.NameLimitedValidator;
import com.welsavik.views.forms.OneButtonController;
import com.welsavik.views.forms.RepeatNonNoneValidator;
import com.welsavik.views.forms.RequiredStringValidator;
import com.welsavik.views.forms.SelfInviteValidator;
import com.welsavik.views.forms.SpacerController;
import com.welsavik.views.forms.StringMaxLengthValidator;
import com.welsavik.views.forms.WeekDayValidator;
import com.github.dkharrat.nexusdialog.FormController;
import com.github.dkharrat.nexusdialog.FormElementController;
import com.github.dkharrat.nexusdialog.FormModel;
import com.github.dkharrat.nexusdialog.FormWithAppCompatActivity;
import com.github.dkharrat.nexusdialog.controllers.CheckBoxController;
import com.github.dkharrat.nexusdialog.controllers.DatePickerController;
import com.github.dkharrat.nexusdialog.controllers.EditTextController;
import com.github.dkharrat.nexusdialog.controllers.FormSectionController;
import com.github.dkharrat.nexusdialog.controllers.SelectionController;
import com.github.dkharrat.nexusdialog.controllers.TimePickerController;
import com.github.dkharrat.nexusdialog.controllers.ValueController;
import com.github.dkharrat.nexusdialog.validations.InputValidator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

import trikita.log.Log;

/**
 * Form activity whose sections are built once in initForm; the fields below hold the invite shown,
 * the section controllers that later methods walk, and the mode flags that decide which elements
 * exist at all.
 */
public class InviteAddActivity extends FormWithAppCompatActivity {
    private static final String TAG = "InviteAddActivity";
    /**
     * Invite being shown or edited: the DCMManager selection, or in add mode a fresh Invite with
     * an empty Schedule; save applies form values to the object returned by its clone() and sends
     * that one.
     */
    private Invite _invite = null;
    /**
     * Kept from initForm so listeners and delayed callbacks can reach the model and its elements;
     * every method that reads it expects initForm to have run first.
     */
    private FormController _formController = null;

    /**
     * Model keys shared by the element controllers and by every getValue/setValue call; the
     * visibility loops also compare element names against these constants, so an element must be
     * created with the same key the code reads.
     */
    private static final String INVITE_NAME = "inviteName";
    private static final String INVITEE_NAME = "inviteeName";
    private static final String INVITEE_EMAIL = "inviteeEmail";
    private static final String ACCESS_TYPE = "accessType";
    private static final String ACCEPT_BUTTON = "acceptButton";
    private static final String DECLINE_BUTTON = "declineButton";
    private static final String DELETE_BUTTON = "deleteButton";
    private static final String DAYS_OF_WEEK = "daysOfWeek";
    private static final String CAN_ACCESS = "canAccess";
    private static final String REPEAT_END_DATE = "repeatEndDate";
    private static final String REPEAT = "repeat";
    private static final String DOORS = "doors";
    private static final String END_DATE = "endDate";
    private static final String START_DATE = "startDate";
    private static final String START_TIME = "startTime";
    private static final String END_TIME = "endTime";
    private static final String ALL_DAY = "allDay";
    private static final String BANNER = "banner";

    /**
     * Keys for the fixed-height spacers placed above the action buttons; they hold no value.
     */
    private static final String SPACER_1 = "spacer1";
    private static final String SPACER_2 = "spacer2";

    // Headers
    private FormSectionController _sectionBanner = null;
    /**
     * Sections are kept so later methods can walk their elements; _sectionWho is null for a sent
     * invite in view mode and _sectionActions is null in add mode, which is why updateHeader
     * checks for null.
     */
    private FormSectionController _sectionGeneral = null;
    private FormSectionController _sectionWho = null;
    private FormSectionController _sectionAccessHours = null;
    private FormSectionController _sectionDoors = null;
    private FormSectionController _sectionActions = null;

    /**
     * Static, so one map is shared by every instance of the class; it maps a door's "device :
     * door" display label to its Door, is rebuilt in add mode, and is read on save to turn checked
     * labels back into doors. Two doors with the same label leave only the later one in the map.
     */
    public static HashMap<String, Door> activeDoorNames = new HashMap<>();
    /**
     * Included doors of the primary location, filled only in add mode; updateFromInvite walks it
     * to pre-check the doors the invite already contains.
     */
    private ArrayList<Door> activeDoors = new ArrayList<>();

    /**
     * isViewMode is true whenever an existing invite was selected; isPendingMode is additionally
     * true when that invite was received and its schedule is still Pending. Both are set in
     * initForm before any element is added.
     */
    private boolean isViewMode = false;
    private boolean isPendingMode = false;
    /**
     * Set only inside the main-thread runnables of disableButtons and enableButtons, alongside the
     * save item's enabled state.
     */
    private boolean buttonsDisabled = false;

    /**
     * Kept so disableButtons and enableButtons can find the save item; it stays null until the
     * framework calls onCreateOptionsMenu, and both methods check for that.
     */
    protected Menu menu;

    /**
     * View mode inflates invite_view and add mode inflates invite_save, which carries the save
     * action; isViewMode must already be set by initForm when the framework asks for the menu.
     * Returning true makes the menu display.
     */
    @Override
    public  boolean onCreateOptionsMenu(Menu menu)
    {
        this.menu = menu;

        MenuInflater inflater = getMenuInflater();

        if (isViewMode)
            inflater.inflate(R.menu.invite_view, menu);
        else
            inflater.inflate(R.menu.invite_save, menu);

        return true;
    }

    /**
     * Only the save item goes further; any other item is passed to the superclass and then
     * reported as handled. The save item is disabled first so a second tap cannot start another
     * request while this one validates or runs, and it is re-enabled after a validation failure or
     * a failed create request.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);
        if (item.getItemId() != R.id.action_save) return true;
        disableButtons();

        // Clears the errors from the previous tap so that only the current validation result is
        // shown.
        getFormController().resetValidationErrors();
        getModel().getValue(DOORS);

        // Runs whichever validators are attached at this moment; updateAccessHours and
        // updateRepeat replace them whenever access type or repeat changes, so the rules checked
        // depend on the current selections.
        if (_formController.isValidInput()) {

            try {
                // A full share needs the primary location, so a missing one stops the save with an
                // error alert before any value is read.
                Location location = DCMManager.sharedInstance().configuration.primaryLocation();
                if (location == null) {
                    AlertHelper.showError("Missing location!!!");  /// TODO: i18n
                    return true;
                }
                // Names and email are trimmed before being sent; access type is uppercased so the
                // "Full" selection compares equal to "FULL".
                String inviteName = ((String)getModel().getValue(INVITE_NAME)).trim();
                String inviteeName = ((String)getModel().getValue(INVITEE_NAME)).trim();
                String inviteeEmail = ((String)getModel().getValue(INVITEE_EMAIL)).trim();
                String accessType = ((String)getModel().getValue(ACCESS_TYPE)).toUpperCase();

                // For example "Recurring" becomes "RECURRING", which is not "FULL", so the
                // schedule path below runs.
                boolean isFullAccess = (accessType.compareTo("FULL") == 0);

                //--------------------------------------------------------------------------

                if (isFullAccess) {

                    // Full access carries no schedule and no doors, so only the location, invite
                    // name, invitee name and email are passed on.
                    createFullShareInvite(location, inviteName, inviteeName, inviteeEmail);

                } else {

                    // Recurring and temporary access edit a clone of _invite; clone() declares
                    // CloneNotSupportedException, which the catch below handles.
                    Invite invite = (Invite) this._invite.clone();
                    invite.name = inviteName;

                    // The owner is always the logged-in account, whatever the invite previously
                    // held.
                    invite.ownerEmail = AccountManager.sharedInstance().account.email;
                    invite.ownerName = AccountManager.sharedInstance().account.name;

                    // A new Invite in add mode gets a Schedule in initForm but no InviteUser, so
                    // the user is created here when absent.
                    if (invite.toUser == null) {
                        invite.toUser = new InviteUser();
                    }

                    // The invitee is allowed and follows the schedule, because overrideSchedule is
                    // false.
                    invite.toUser.allowed = true;
                    invite.toUser.overrideSchedule = false;
                    invite.toUser.name = inviteeName;
                    invite.toUser.email = inviteeEmail;

                    if (invite.schedule == null) {
                        invite.schedule = new Schedule();
                    }

                    // The schedule takes the invite's name and starts as Pending; shareUserPortal
                    // is set false here even though add mode started it as true.
                    invite.schedule.name = invite.name;
                    invite.schedule.status = ScheduleStatus.Pending;
                    invite.schedule.shareUserPortal = false;

                    // Date and time values are copied as separate fields exactly as the pickers
                    // hold them; adjustRecurringDates has already moved them so that the end
                    // follows the start.
                    Date startDate = (Date) getModel().getValue(START_DATE);
                    invite.schedule.startDate = startDate;

                    Date startTime = (Date) getModel().getValue(START_TIME);
                    invite.schedule.startTime = startTime;

                    Date endDate = (Date) getModel().getValue(END_DATE);
                    invite.schedule.endDate = endDate;

                    Date endTime = (Date) getModel().getValue(END_TIME);
                    invite.schedule.endTime = endTime;

                    // The repeat selection holds an enum value, not a label; repeatEvery is fixed
                    // at 1, so a Weekly choice means every week.
                    ScheduleRepeatFrequency frequency = (ScheduleRepeatFrequency) getModel().getValue(REPEAT);
                    invite.schedule.repeatFreq = frequency;
                    invite.schedule.repeatEvery = 1;

                    Date repeatEndDate = (Date) getModel().getValue(REPEAT_END_DATE);
                    invite.schedule.repeatEnd = repeatEndDate;

                    // Checkbox labels map to lowercase three-letter codes in set order, for
                    // example {"Monday", "Friday"} becomes ["mon", "fri"]; any other label is
                    // dropped. updateFromInvite always writes a LinkedHashSet to this key in add
                    // mode, which the cast relies on.
                    LinkedHashSet repeatDaysUI = (LinkedHashSet) getModel().getValue(DAYS_OF_WEEK);
                    ArrayList<String> repeatDays = new ArrayList<>();
                    for (Object dayItem : repeatDaysUI) {
                        String day = (String) dayItem;
                        if (day.compareTo("Sunday") == 0) {
                            repeatDays.add("sun");
                        } else if (day.compareTo("Monday") == 0) {
                            repeatDays.add("mon");
                        } else if (day.compareTo("Tuesday") == 0) {
                            repeatDays.add("tue");
                        } else if (day.compareTo("Wednesday") == 0) {
                            repeatDays.add("wed");
                        } else if (day.compareTo("Thursday") == 0) {
                            repeatDays.add("thu");
                        } else if (day.compareTo("Friday") == 0) {
                            repeatDays.add("fri");
                        } else if (day.compareTo("Saturday") == 0) {
                            repeatDays.add("sat");
                        }
                    }
                    invite.schedule.repeatDays = repeatDays;

                    HashSet allDaysSet = (HashSet) getModel().getValue(ALL_DAY);
                    boolean allDay = (allDaysSet != null) && (!allDaysSet.isEmpty());

                    // Checked door labels are looked up in activeDoorNames and converted with
                    // InviteDoor.fromDoor; a label with no entry in the map is skipped, so the
                    // invite can carry fewer doors than were checked.
                    LinkedHashSet doorsUI = (LinkedHashSet) getModel().getValue(DOORS);

                    ArrayList<InviteDoor> iDoors = new ArrayList<>();
                    for (Object doorNameItem : doorsUI) {
                        String doorName = (String) doorNameItem;
                        Door door = InviteAddActivity.activeDoorNames.get(doorName);
                        if (door != null) {
                            iDoors.add(InviteDoor.fromDoor(door));
                        }
                    }

                    invite.doors = iDoors;

                    // Only add mode submits; createInvite closes the activity on success and
                    // re-enables the save item on failure.
                    if (isViewMode) {
                        AlertHelper.showError("View mode only"); /// TODO: i18n
                    } else {
                        createInvite(invite);  // Closes activity
                    }
                }
            } catch (CloneNotSupportedException exception) {
                // On a clone failure the exception is logged and no request is sent.
                exception.printStackTrace();

                Log.e(TAG, "exception=" + exception.getLocalizedMessage());
            }

        }
        else
        {
            // Shows the errors collected by isValidInput, then re-enables the save item after 2000
            // ms so the user can correct the form and try again.
            getFormController().showValidationErrors();

            AppHelper.delay(2000, new CompletionCallback() {
                @Override
                public void onCompletion(boolean success, Object response) {
                    super.onCompletion(success, response);

                    InviteAddActivity.this.enableButtons();
                }
            });
        }

        return true;
    }

    /**
     * Called by the form framework to build the sections, which display in the order they are
     * added. Elements must exist before the listeners that look them up by key can run, and model
     * values are filled in later by the delayed updateFromInvite.
     */
    @Override
    public void initForm(FormController formController)
    {
        _formController = formController;

        // The DCMManager selection decides the mode; the selected rule is cleared so no earlier
        // rule selection is left set while this screen is open.
        _invite = DCMManager.sharedInstance().selectedInvite;
        DCMManager.sharedInstance().selectedRule = null;  // Just in case it was set

        // Add-mode defaults: an empty schedule with no end date or time and repeat None, so
        // updateFromInvite later fills start and end with now and one hour from now.
        if(_invite == null) { // This is the "add" case
            setTitle("Add Invite");  /// TODO: i18n
            _invite = new Invite();
            _invite.schedule = new Schedule();

            _invite.schedule.shareUserPortal = true;

            _invite.schedule.endDate = null;
            _invite.schedule.endTime = null;
            _invite.schedule.repeatFreq = ScheduleRepeatFrequency.None;

            isPendingMode = false;
            isViewMode = false;
        } else { // This is the "view" case
            // Pending mode needs both a received invite and a Pending status; any other existing
            // invite is plain view mode.
            setTitle("Shared Access");  /// TODO: i18n

            if (DCMManager.sharedInstance().isReceivedInvite(_invite) &&
                    _invite.schedule.status == ScheduleStatus.Pending) {
                isPendingMode = true;
                isViewMode = true;
            } else {
                isPendingMode = false;
                isViewMode = true;
            }

        }

        // Invite names also need to be unique, invitee names share the other three rules, and
        // emails need a valid form, must not be the user's own and start with
        // AnyShareUserValidator; updateAccessHours later replaces the email set according to the
        // access type.
        HashSet<InputValidator> nameValidators = new HashSet<>();
        nameValidators.add(new RequiredStringValidator());
        nameValidators.add(new StringMaxLengthValidator());
        nameValidators.add(new NameLimitedValidator());
        nameValidators.add(new InviteNameUniqueValidator());

        HashSet<InputValidator> nameReqValidators = new HashSet<>();
        nameReqValidators.add(new RequiredStringValidator());
        nameReqValidators.add(new StringMaxLengthValidator());
        nameReqValidators.add(new NameLimitedValidator());

        HashSet<InputValidator> emailValidators = new HashSet<>();
        emailValidators.add(new RequiredStringValidator());
        emailValidators.add(new StringMaxLengthValidator());
        emailValidators.add(new EmailValidator());
        emailValidators.add(new SelfInviteValidator());
        emailValidators.add(new AnyShareUserValidator());

        //----------------------------------------------------------------------------
        // Header banner
        //----------------------------------------------------------------------------

        if (isViewMode) { // Banner only in view mode
            // The banner is added only when the invite cannot be acted on now; its text combines
            // "Not Available - " with the readable actionable status, and 44 is passed to
            // BannerController as given.
            String errorMessage = "";

            if (!_invite.isActionableNow()) {
                errorMessage = "Not Available - " + _invite.actionableStatus.toReadableString();
            }

            if (!errorMessage.isEmpty()) {
                _sectionBanner = new FormSectionController(this, "");
                BannerController bannerController = new BannerController(this, BANNER, 44);  /// TODO: constants
                bannerController.getBannerButton().setText(errorMessage);

                _sectionBanner.addElement(bannerController);
                _formController.addSection(_sectionBanner);
            }
        }

        //----------------------------------------------------------------------------
        // General
        //----------------------------------------------------------------------------

        _sectionGeneral = new FormSectionController(this, "General");  /// TODO: i18n

        // In view mode the name is a read-only ValueController; in add mode it is an edit field
        // with the full name validator set.
        if (isViewMode) {
            ValueController inviteName = new ValueController(this, INVITE_NAME, "Name");  /// TODO: i18n
            _sectionGeneral.addElement(inviteName);
        } else {
            _sectionGeneral.addElement(new EditTextController(this, INVITE_NAME, "Invite Name", "Please enter", nameValidators));  /// TODO: i18n
        }

        _formController.addSection(_sectionGeneral);

        //----------------------------------------------------------------------------
        // Who
        //----------------------------------------------------------------------------

        final PropertyChangeListener accessChangedListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                // Transitioning to/from FULL access is different since it does not support schedules
                updateAccessHours(true);
                updateDoors();
            }
        };

        // A received invite shows its owner under the INVITEE keys, and updateFromInvite fills
        // them with the owner's name and email; a sent invite in view mode has no Who section.
        if (isViewMode) {
            // Logged-in user has received access, so the name of the invite creator is relevant
            if (DCMManager.sharedInstance().isReceivedInvite(_invite)) {
                _sectionWho = new FormSectionController(this, "OWNER");  /// TODO: i18n
                _sectionWho.addElement(new ValueController(this, INVITEE_NAME, "Name"));  /// TODO: i18n
                _sectionWho.addElement(new ValueController(this, INVITEE_EMAIL, "Email"));  /// TODO: i18n
                _formController.addSection(_sectionWho);
            }
        } else {
            // Logged-in user is sharing access, so the name of invitee is relevant
            _sectionWho = new FormSectionController(this, "Who");  /// TODO: i18n
            _sectionWho.addElement(new EditTextController(this, INVITEE_NAME, "Invitee Name", "Please enter", nameReqValidators));      /// TODO: i18n
            _sectionWho.addElement(new EditTextController(this, INVITEE_EMAIL, "Invitee Email", "Please enter", emailValidators));      /// TODO: i18n

            // The three labels here are the exact strings that updateAccessHours, updateRepeat,
            // updateDoors and adjustRecurringDates compare against, and that updateFromInvite
            // writes back.
            _sectionWho.addElement(new SelectionController(this, ACCESS_TYPE,
                    "Access Type",
                    true,
                    "Select",
                    Arrays.asList("Full", "Recurring", "Temporary"),
                    true)); /// TODO: i18n and constants for values?

            _formController.addSection(_sectionWho);
        }

        //----------------------------------------------------------------------------
        // Info Section : Access Hours - FULL vs RECURRING x FROM x TO
        //----------------------------------------------------------------------------


        // Schedule start date must be prior to end date

        final PropertyChangeListener startDateChangedListener = new PropertyChangeListener() {

            // Defers adjustRecurringDates by 100 ms instead of running it inside the change
            // notification. adjustRecurringDates sets these same keys only when it changes a
            // value, and each such set can notify this listener again.
            @Override
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {

                AppHelper.delay(100, new CompletionCallback() {
                    @Override
                    public void onCompletion(boolean success, Object response) {
                        super.onCompletion(success, response);
                        // Ensures end date is not before start date
                        adjustRecurringDates();
                    }
                });
            }
        };

        // After a 50 ms delay, it first shows or hides the time pickers to match the All Day box,
        // then snaps the dates to day bounds through adjustRecurringDates.
        final PropertyChangeListener allDayListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {

                AppHelper.delay(50, new CompletionCallback() {
                    @Override
                    public void onCompletion(boolean success, Object response) {
                        super.onCompletion(success, response);
                        updateAccessHours(true); // Shows or hides the time fields
                        adjustRecurringDates();
                    }
                });
            }
        };

        // View mode shows read-only values chosen by the invite's type: full access shows only
        // when it applies, recurring shows times, repeat, days and repeat end, and anything else
        // shows start and end dates.
        if (isViewMode) {
            _sectionAccessHours = new FormSectionController(this, "Access");
            _sectionAccessHours.addElement(new ValueController(this, ACCESS_TYPE, "Type"));

            if (_invite.isFullAccess()) {


                _sectionAccessHours.addElement(new ValueController(this, CAN_ACCESS, "When"));
            } else if (_invite.isRecurringAccess()) {
                _sectionAccessHours.addElement(new ValueController(this, START_TIME, "Start"));
                _sectionAccessHours.addElement(new ValueController(this, END_TIME, "End"));
                _sectionAccessHours.addElement(new ValueController(this, REPEAT, "Repeat Frequency"));
                _sectionAccessHours.addElement(new ValueController(this, DAYS_OF_WEEK, "Repeat Days"));

                _sectionAccessHours.addElement(new ValueController(this, REPEAT_END_DATE, "Repeat End"));

            } else {
                _sectionAccessHours.addElement(new ValueController(this, START_DATE, "Start Date"));
                _sectionAccessHours.addElement(new ValueController(this, END_DATE, "End Date"));
            }
        } else {
            // Add mode
            _sectionAccessHours = new FormSectionController(this, "Access Hours"); /// TODO: i18n

            // Add mode adds every access-hours element and lets updateAccessHours and updateRepeat
            // decide which ones are visible. The All Day set holds "All Day" when it is checked,
            // so any non-empty set means all day.
            _sectionAccessHours.addElement(new ValueController(this, CAN_ACCESS, "Can Access"));

            _sectionAccessHours.addElement(new CheckBoxSetController(this, ALL_DAY, "",
                    false, Arrays.asList( "All Day" ), true));

           _sectionAccessHours.addElement(new DatePickerController(this, START_DATE, "Choose Start Date"));
           _sectionAccessHours.addElement(new TimePickerController(this, START_TIME, "Choose Start Time"));
           _sectionAccessHours.addElement(new DatePickerController(this, END_DATE, "Choose End Date"));
           _sectionAccessHours.addElement(new TimePickerController(this, END_TIME, "Choose End Time"));

            // The four date and time keys share one listener, so changing any of them runs
            // adjustRecurringDates.
            _formController.getModel().addPropertyChangeListener(ALL_DAY, allDayListener);
            _formController.getModel().addPropertyChangeListener(START_DATE, startDateChangedListener);
            _formController.getModel().addPropertyChangeListener(START_TIME, startDateChangedListener);
            _formController.getModel().addPropertyChangeListener(END_DATE, startDateChangedListener);
            _formController.getModel().addPropertyChangeListener(END_TIME, startDateChangedListener);

            // Labels map one-to-one to enum values, so the model holds ScheduleRepeatFrequency
            // values, which updateRepeat compares by identity and save casts directly.
            _sectionAccessHours.addElement(new SelectionController(this, REPEAT, "Repeat", false, "Select",
                    Arrays.asList("Please select", "Daily", "Weekly"),
                    Arrays.asList(ScheduleRepeatFrequency.None, ScheduleRepeatFrequency.Daily, ScheduleRepeatFrequency.Weekly)));
            // These day labels must match the ones the save mapping and updateFromInvite translate
            // to and from the three-letter codes.
            _sectionAccessHours.addElement(new CheckBoxController(this, DAYS_OF_WEEK, "", false, Arrays.asList("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"), true)); /// TODO: i18n
            _sectionAccessHours.addElement(new DatePickerController(this, REPEAT_END_DATE, "Repeat End Date"));
        }

        _formController.addSection(_sectionAccessHours);

        // Will trigger updateAccessHours
        _formController.getModel().addPropertyChangeListener(ACCESS_TYPE, accessChangedListener);

        // Registered in both modes; in view mode updateRepeat only toggles visibility, while in
        // add mode it also swaps the repeat and day validators.
        final PropertyChangeListener repeatChangedListener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                updateRepeat(); // This will change requiredness
            }
        };
        _formController.getModel().addPropertyChangeListener(REPEAT, repeatChangedListener);

        //-----------------------------------------------------------------------------
        // Doors
        //-----------------------------------------------------------------------------

        _sectionDoors = new FormSectionController(this, "Doors");  /// TODO: i18n

        // Collects the door labels that become the add-mode checkbox choices.
        ArrayList<String> fromNames = new ArrayList<>();

        // View mode lists each invite door as its own info row keyed DOORS1, DOORS2 and so on,
        // labelled "dcm_name - door_name"; the section is not added at all for full access.
        if (isViewMode) {
            if (!_invite.isFullAccess()) {
                int index = 1;
                for (InviteDoor door : _invite.doors) {
                    _sectionDoors.addElement(new InfoController(this, DOORS + index, door.dcm_name + " - " + door.door_name));
                    index++;
                }

                _formController.addSection(_sectionDoors);
            }


        } else {  // Add mode
            // The map is replaced rather than cleared, so entries left in the static map by an
            // earlier screen are dropped. Each label takes the form "device : door"; for example
            // device "A" with door "B" gives "A : B".
            activeDoors = getActiveDoors();
            activeDoorNames = new HashMap<>();

            ArrayList<Door> fromDoor = new ArrayList<>();

            for (Door door : activeDoors) {
                String doorName = doorDisplayName(door);
                fromNames.add(doorName);
                activeDoorNames.put(doorName, door);
                fromDoor.add(door);
            }

            if (isViewMode) {
                _sectionDoors.addElement(new ValueController(this, DOORS, ""));
            } else {
                _sectionDoors.addElement(new CheckBoxController(this, DOORS, "", true, fromNames, true));
            }

            _formController.addSection(_sectionDoors);
        }

        //------------------------------------------------------------------------------------------
        // Actions
        //------------------------------------------------------------------------------------------

        if (isPendingMode) {

            // Pending mode offers Accept and Decline; each request closes the activity when it
            // finishes, whether it succeeds or fails.
            _sectionActions = new FormSectionController(this, "");

            _sectionActions.addElement(new SpacerController(this, SPACER_1, 20));

            final OneButtonController buttonAccept = new OneButtonController(this, ACCEPT_BUTTON, "Accept Shared Access"); /// TODO: i18n
            buttonAccept.getButton().setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    acceptInvite(_invite);  // Handles closing activity
                }
            });
            _sectionActions.addElement(buttonAccept);

            _sectionActions.addElement(new SpacerController(this, SPACER_2, 20));

            final OneButtonController buttonDecline = new OneButtonController(this, DECLINE_BUTTON, "Decline Shared Access"); /// TODO: i18n
            buttonDecline.getButton().setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Decline asks for confirmation first, and the request is sent only when the
                    // dialog callback reports success.
                    AlertHelper.showAlertDialog("Confirm",  /// TODO: i18n
                            "Are you sure you want to decline this shared access?",   /// TODO: i18n
                            "Decline",  /// TODO: i18n
                            "Cancel",  /// TODO: i18n
                            new CompletionCallback() {
                                @Override
                                public void onCompletion(boolean success, Object response) {
                                    super.onCompletion(success, response);
                                    if (success) {
                                        declineInvite(_invite);  // Handles closing activity
                                    }
                                }
                            });
                }
            });
            _sectionActions.addElement(buttonDecline);

            _formController.addSection(_sectionActions);

        } else if (isViewMode) {

            // Plain view mode offers only removal, which also goes through a confirmation dialog.
            _sectionActions = new FormSectionController(this, "");

            _sectionActions.addElement(new SpacerController(this, SPACER_1, 20));

            final OneButtonController buttonDelete = new OneButtonController(this, DELETE_BUTTON, "Remove Shared Access"); /// TODO: i18n
            buttonDelete.getButton().setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AlertHelper.showAlertDialog("Confirm",  /// TODO: i18n
                            "Are you sure you want to remove this shared access?",   /// TODO: i18n
                            "Remove",  /// TODO: i18n
                            "Cancel",  /// TODO: i18n
                            new CompletionCallback() {
                                @Override
                                public void onCompletion(boolean success, Object response) {
                                    super.onCompletion(success, response);
                                    if (success) {
                                        removeInvite(_invite);  // Handles closing activity
                                    }
                                }
                            });
                }
            });
            _sectionActions.addElement(buttonDelete);

            _formController.addSection(_sectionActions);
        }

        //----------------------------------------------------------------------------

        updateFromInvite(); // Delayed
        // Both calls are deferred: the model is filled 100 ms later and the enable runs as a
        // posted main-thread task. If the menu does not exist yet, the null check inside
        // enableButtons skips the item.
        enableButtons(); // Delayed
    }

    /**
     * Copies the invite into the model after a 100 ms delay, in this order: name, people, access
     * type, dates, repeat, days, doors and then header colours. Setting ACCESS_TYPE fires
     * accessChangedListener, which lays out the access-hours and doors sections.
     */
    private void updateFromInvite()
    {
        AppHelper.delay(100, new CompletionCallback() {
            @Override
            public void onCompletion(boolean success, Object response) {
                super.onCompletion(success, response);

                FormModel model = _formController.getModel();

                // An empty or missing name is not written, so a new invite starts with a blank
                // name field.
                if (_invite.name != null && !_invite.name.isEmpty()) {
                    model.setValue(INVITE_NAME, _invite.name);
                }

                // A received invite shows its owner; in add mode the invitee fields are filled
                // from toUser only when it exists and holds non-empty values.
                if (DCMManager.sharedInstance().isReceivedInvite(_invite)) {
                    model.setValue(INVITEE_NAME, _invite.ownerName);
                    model.setValue(INVITEE_EMAIL, _invite.ownerEmail);
                } else if (!isViewMode) {
                    if (_invite.toUser != null && !_invite.toUser.name.isEmpty()) {
                        model.setValue(INVITEE_NAME, _invite.toUser.name);
                    }

                    if (_invite.toUser != null && !_invite.toUser.email.isEmpty()) {
                        model.setValue(INVITEE_EMAIL, _invite.toUser.email);
                    }
                }

                // Any invite that is neither full nor recurring is shown as Temporary.
                if (_invite.isFullAccess()) {
                    model.setValue(ACCESS_TYPE, "Full");  /// TODO: constants and i18n
                } else if (_invite.isRecurringAccess()) {
                    model.setValue(ACCESS_TYPE, "Recurring");  /// TODO: constants and i18n
                } else {
                    model.setValue(ACCESS_TYPE, "Temporary");  /// TODO: constants and i18n
                }

                // These are the fallbacks for missing values; for example, opened at 14:20, start
                // falls back to 14:20 and end time to 15:20.
                Date today = new Date();
                Date oneHourFromNow = DateHelper.addHours(today, 1);

                // View-mode values are preformatted strings for the ValueControllers, for example
                // a start time shown as "02:30 PM", while the fallbacks below put raw Date objects
                // into the model.
                if (isViewMode) {
                    if (!_invite.isFullAccess()) {  // View mode - Temporary, Recurring

                        if (_invite.isRecurringAccess()) {
                            if (_invite.schedule.startTime != null) {
                                model.setValue(START_TIME, timeFormatter.format(_invite.schedule.startTime));
                            } else {
                                model.setValue(START_TIME, today);
                            }

                            if (_invite.schedule.endTime != null) {
                                model.setValue(END_TIME, timeFormatter.format(_invite.schedule.endTime));
                            } else {
                                model.setValue(END_TIME, oneHourFromNow);
                            }

                            model.setValue(REPEAT, _invite.schedule.repeatFreq);

                            // Day codes become short letters, each followed by a space; for
                            // example ["mon", "wed"] gives "M W ". The value is written only when
                            // the list has at least one entry.
                            String daysCSV = "";
                            LinkedHashSet repeatDaysLHS = new LinkedHashSet();
                            if ((_invite.schedule.repeatDays != null) && (!_invite.schedule.repeatDays.isEmpty())) {
                                for (String day : _invite.schedule.repeatDays) {
                                    if (day.compareToIgnoreCase("sun") == 0) {
                                        daysCSV = daysCSV + "SU ";
                                    } else if (day.compareToIgnoreCase("mon") == 0) {
                                        daysCSV = daysCSV + "M ";
                                    } else if (day.compareToIgnoreCase("tue") == 0) {
                                        daysCSV = daysCSV + "T ";
                                    } else if (day.compareToIgnoreCase("wed") == 0) {
                                        daysCSV = daysCSV + "W ";
                                    } else if (day.compareToIgnoreCase("thu") == 0) {
                                        daysCSV = daysCSV + "TH ";
                                    } else if (day.compareToIgnoreCase("fri") == 0) {
                                        daysCSV = daysCSV + "F ";
                                    } else if (day.compareToIgnoreCase("sat") == 0) {
                                        daysCSV = daysCSV + "SA ";
                                    }
                                }

                                model.setValue(DAYS_OF_WEEK, daysCSV);
                            }
                        } else { // Temporary
                            // Temporary access shows date and time merged into one value using the
                            // datetime pattern; if either part is missing the field falls back to
                            // today.
                            if (_invite.schedule.startDate != null) {
                                if (_invite.schedule.startTime != null) {
                                    Date fullDate = DateHelper.mergeTime(_invite.schedule.startDate, _invite.schedule.startTime);
                                    model.setValue(START_DATE, datetimeFormatter.format(fullDate));
                                } else {
                                    model.setValue(START_DATE, today);
                                }
                            } else {
                                model.setValue(START_DATE, today);
                            }

                            if (_invite.schedule.endDate != null) {
                                if (_invite.schedule.endTime != null) {
                                    Date fullDate = DateHelper.mergeTime(_invite.schedule.endDate, _invite.schedule.endTime);
                                    model.setValue(END_DATE, datetimeFormatter.format(fullDate));
                                } else {
                                    model.setValue(END_DATE, today);
                                }
                            } else {
                                model.setValue(END_DATE, today);
                            }
                        }

                        // Repeat end is written only when set; it uses the datetime pattern even
                        // though it is a date.
                        if (_invite.schedule.repeatEnd != null) {
                            model.setValue(REPEAT_END_DATE, datetimeFormatter.format(_invite.schedule.repeatEnd));
                        }
                    }
                } else {  // Add mode

                    // Add-mode pickers take Date objects; missing values become now and one hour
                    // from now. Each set can fire startDateChangedListener, so
                    // adjustRecurringDates runs after these values arrive.
                    if (_invite.schedule.startDate != null) {
                        model.setValue(START_DATE, _invite.schedule.startDate);
                    } else {
                        model.setValue(START_DATE, today);
                    }
                    if (_invite.schedule.endDate != null) {
                        model.setValue(END_DATE, _invite.schedule.endDate);
                    } else {
                        model.setValue(END_DATE, today);
                    }
                    if (_invite.schedule.startTime != null) {
                        model.setValue(START_TIME, _invite.schedule.startTime);
                    } else {
                        model.setValue(START_TIME, today);
                    }
                    if (_invite.schedule.endTime != null) {
                        model.setValue(END_TIME, _invite.schedule.endTime);
                    } else {
                        model.setValue(END_TIME, oneHourFromNow);
                    }

                    model.setValue(REPEAT, _invite.schedule.repeatFreq);

                    // The reverse of the save mapping, with codes matched case-insensitively; for
                    // example "MON" becomes "Monday". An empty set is written when there are no
                    // days, so save always finds a LinkedHashSet under this key.
                    LinkedHashSet repeatDaysLHS = new LinkedHashSet();
                    if ((_invite.schedule.repeatDays != null) && (!_invite.schedule.repeatDays.isEmpty())) {
                        for (String day : _invite.schedule.repeatDays) {
                            if (day.compareToIgnoreCase("sun") == 0) {
                                repeatDaysLHS.add("Sunday");
                            } else if (day.compareToIgnoreCase("mon") == 0) {
                                repeatDaysLHS.add("Monday");
                            } else if (day.compareToIgnoreCase("tue") == 0) {
                                repeatDaysLHS.add("Tuesday");
                            } else if (day.compareToIgnoreCase("wed") == 0) {
                                repeatDaysLHS.add("Wednesday");
                            } else if (day.compareToIgnoreCase("thu") == 0) {
                                repeatDaysLHS.add("Thursday");
                            } else if (day.compareToIgnoreCase("fri") == 0) {
                                repeatDaysLHS.add("Friday");
                            } else if (day.compareToIgnoreCase("sat") == 0) {
                                repeatDaysLHS.add("Saturday");
                            }
                        }
                    }
                    model.setValue(DAYS_OF_WEEK, repeatDaysLHS);

                    if (_invite.schedule.repeatEnd != null) {
                        model.setValue(REPEAT_END_DATE, _invite.schedule.repeatEnd);
                    }
                }

                // TODO: Only show doors user has access to
                if (!isViewMode) {
                    // Pre-checks the active doors that the invite already contains, using the same
                    // labels that the checkbox choices and activeDoorNames use.
                    LinkedHashSet<String> doorsLHS = new LinkedHashSet<>();

                    for (Door door : activeDoors) {
                        if (isDoorIncluded(door)) {
                            String doorDisplayName = doorDisplayName(door);
                            doorsLHS.add(doorDisplayName);
                        }
                    }

                    model.setValue(DOORS, doorsLHS);
                }

                // Colouring runs last, after the sections have been added and filled.
                updateHeaders();
            }
        });
    }

    /**
     * In add mode, swaps the email and door validators to match the access type, then sets the
     * visibility of every element in the access-hours section and finishes with updateRepeat. It
     * reads ACCESS_TYPE without a null check, so that value must already be set, as
     * updateFromInvite does before any date field.
     */
    private void updateAccessHours(boolean triggerUpdateRepeat)
    {
        Object selectedAccessValue = _formController.getModel().getValue(ACCESS_TYPE);

        FormModel model = _formController.getModel();

        // Checking All Day hides both time pickers in the recurring and temporary layouts.
        HashSet allDaySet = (HashSet)model.getValue(ALL_DAY);
        boolean allDay = (allDaySet != null) && (!allDaySet.isEmpty());

        if (!isViewMode) {
            HashSet<InputValidator> emailValidators = new HashSet<>();
            emailValidators.add(new RequiredStringValidator());
            emailValidators.add(new StringMaxLengthValidator());
            emailValidators.add(new EmailValidator());
            emailValidators.add(new SelfInviteValidator());

            // Full access keeps AnyShareUserValidator and requires no doors; recurring and
            // temporary use FullShareUserValidator instead and add InviteDoorsValidator to the
            // door checkbox.
            if (selectedAccessValue.equals("Full")) {
                emailValidators.add(new AnyShareUserValidator());
            } else {
                emailValidators.add(new FullShareUserValidator());
            }

            EditTextController emailCtrl = (EditTextController) _formController.getElement(INVITEE_EMAIL);
            emailCtrl.setValidators(emailValidators);

            HashSet<InputValidator> doorValidators = new HashSet<>();

            if (!selectedAccessValue.equals("Full")) {
                doorValidators.add(new InviteDoorsValidator());
            }

            CheckBoxController doorCtrl = (CheckBoxController) _formController.getElement(DOORS);
            doorCtrl.setValidators(doorValidators);
        }

        ArrayList<FormElementController> elements = _sectionAccessHours.getElements();
        for (FormElementController element : elements) {
            String elementName = element.getName();

            if (selectedAccessValue.equals("Full")) { // Full
                element.getView().setVisibility(View.GONE);
            } else {
                element.getView().setVisibility(View.VISIBLE);
            }

            // Full access leaves only the "Can Access" row visible, reading "Always" in add mode
            // and "Anytime" in view mode, plus the Type row; every other element is hidden.
            if (selectedAccessValue.equals("Full")) { // Full
                if (elementName == CAN_ACCESS) {
                    if (isViewMode) {
                        model.setValue(CAN_ACCESS, "Anytime"); /// TODO: constant
                    } else {
                        model.setValue(CAN_ACCESS, "Always"); /// TODO: constant
                    }
                    element.getView().setVisibility(View.VISIBLE);
                } else if (elementName == ACCESS_TYPE) {
                    element.getView().setVisibility(View.VISIBLE);
                } else {
                    element.getView().setVisibility(View.GONE);
                }
            } else if (selectedAccessValue.equals("Recurring")) { // Recurring

                // Recurring shows All Day, the start date and Repeat, plus both times unless All
                // Day is checked, and Type only in view mode; the end date stays hidden, and days
                // and repeat end are left to updateRepeat. For example, with All Day checked only
                // All Day, the start date and Repeat remain.
                if ((elementName == ALL_DAY) ||
                    (elementName == START_DATE) ||
                    (elementName == START_TIME && !allDay) ||
                    (elementName == END_TIME && !allDay) ||
                    (elementName == REPEAT) ||
                    (elementName == ACCESS_TYPE && isViewMode)) {
                    element.getView().setVisibility(View.VISIBLE);
                } else {
                    element.getView().setVisibility(View.GONE);
                }
            } else { // Temporary

                // Temporary shows the same rows as recurring but adds the end date and leaves out
                // Repeat.
                if ((elementName == ALL_DAY) ||
                    (elementName == START_DATE) ||
                    (elementName == START_TIME && !allDay) ||
                    (elementName == END_DATE) ||
                    (elementName == END_TIME && !allDay) ||
                    (elementName == ACCESS_TYPE && isViewMode)) {
                    element.getView().setVisibility(View.VISIBLE);
                } else {
                    element.getView().setVisibility(View.GONE);
                }
            }
        }

        // Runs after the loop above has hidden the days and repeat-end rows, so updateRepeat
        // decides their final visibility.
        updateRepeat();
    }

    /**
     * In add mode, requires a non-None repeat only for recurring access, and at least one weekday
     * only for recurring weekly; empty validator sets remove the rules for other choices. The days
     * row shows only for recurring weekly, and repeat end shows for recurring weekly or daily; for
     * example, recurring daily shows repeat end but not the days.
     */
    private void updateRepeat()
    {
        Object selectedAccessValue = _formController.getModel().getValue(ACCESS_TYPE);

        Object selectedRepeatValue = _formController.getModel().getValue(REPEAT);

        if (!isViewMode) {

            HashSet<InputValidator> repeatValidators = new HashSet<>();
            HashSet<InputValidator> daysValidators = new HashSet<>();

            if (selectedAccessValue.equals("Recurring")) {
                repeatValidators.add(new RepeatNonNoneValidator());

                if (selectedRepeatValue == ScheduleRepeatFrequency.Weekly) {
                    daysValidators.add(new WeekDayValidator());
                }
            }

            // Add or remove RepeatNonNoneValidator
            SelectionController repeatCtrl = (SelectionController) _formController.getElement(REPEAT);
            repeatCtrl.setValidators(repeatValidators);

            // Add or remove WeekDayValidator
            CheckBoxController daysCtrl = (CheckBoxController) _formController.getElement(DAYS_OF_WEEK);
            daysCtrl.setValidators(daysValidators);
        }

        ArrayList<FormElementController> elements = _sectionAccessHours.getElements();
        for (FormElementController element : elements) {
            String elementName = element.getName();

            if ((elementName == DAYS_OF_WEEK) || (elementName == REPEAT_END_DATE)) {
                if (selectedAccessValue.equals("Recurring")) {
                    if (selectedRepeatValue == ScheduleRepeatFrequency.Weekly) { // Weekly
                        element.getView().setVisibility(View.VISIBLE);
                    } else if (selectedRepeatValue == ScheduleRepeatFrequency.Daily) { // Daily
                        if (elementName == REPEAT_END_DATE) {
                            element.getView().setVisibility(View.VISIBLE);
                        } else {
                            element.getView().setVisibility(View.GONE);
                        }
                    } else { // None
                        element.getView().setVisibility(View.GONE);
                    }
                } else {
                    element.getView().setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Hides the doors section and each of its rows for Full access and shows them otherwise. It
     * then styles the action buttons, which exist because pending and view mode always add
     * _sectionActions.
     */
    private void updateDoors()
    {
        Object selectedValue = _formController.getModel().getValue(ACCESS_TYPE);

        if (selectedValue.equals("Full")) {
            _sectionDoors.getView().setVisibility(View.GONE);
        } else {
            _sectionDoors.getView().setVisibility(View.VISIBLE);
        }

        ArrayList<FormElementController> elements = _sectionDoors.getElements();
        for (FormElementController element : elements) {
            String elementName = element.getName();

            if (selectedValue.equals("Full")) {
                element.getView().setVisibility(View.GONE);
            } else {
                element.getView().setVisibility(View.VISIBLE);
            }
        }

        // Accept and Delete get a red background and Decline a grey one, all with white text; this
        // runs on every access-type change, so the styling is reapplied each time.
        if (isPendingMode) {
            OneButtonController buttonAccept = (OneButtonController) _sectionActions.getElement(ACCEPT_BUTTON);
            buttonAccept.getButton().setBackgroundColor(getResources().getColor(R.color.genie_red));
            buttonAccept.getButton().setTextColor(getResources().getColor(R.color.white));

            OneButtonController buttonDecline = (OneButtonController) _sectionActions.getElement(DECLINE_BUTTON);
            buttonDecline.getButton().setBackgroundColor(getResources().getColor(R.color.grey));
            buttonDecline.getButton().setTextColor(getResources().getColor(R.color.white));
        } else if (isViewMode) {
            OneButtonController buttonDelete = (OneButtonController) _sectionActions.getElement(DELETE_BUTTON);
            buttonDelete.getButton().setBackgroundColor(getResources().getColor(R.color.genie_red));
            buttonDelete.getButton().setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Gives the section headers a light grey background; the banner section is not included.
     */
    private void updateHeaders()
    {
        updateHeader(_sectionGeneral);
        updateHeader(_sectionWho);
        updateHeader(_sectionAccessHours);
        updateHeader(_sectionDoors);
        updateHeader(_sectionActions);
    }

    private void updateHeader(FormSectionController headerController)
    {
        if (headerController != null)
            headerController.getView().setBackgroundColor(getResources().getColor(R.color.light_grey));
    }

    /**
     * Walks the active devices of the primary location and keeps only included doors; with no
     * primary location the list is empty.
     */
    public ArrayList<Door> getActiveDoors() {
        ArrayList<Door> doors = new ArrayList<>();

        Location location = DCMManager.sharedInstance().configuration.primaryLocation();
        if (location != null) {
            for (Device device : location.activeDevices()) {
                for (Door door : device.doors) {
                    if (door.isIncluded()) {
                        doors.add(door);
                        String deviceDoorName = device.name + " : " + door.name;
                    }
                }
            }
        }

        return doors;
    }

    /**
     * Labels a door as "device : door"; the checkbox choices, activeDoorNames and the pre-checked
     * set must all use this same label.
     */
    public String doorDisplayName(Door door) {
        return door.device.name + " : " + door.name;
    }

    /**
     * Matches a door to an invite door by device rid, ignoring case, and by door index against
     * door_num, returning at the first match; it iterates _invite.doors, so that list must be set.
     */
    public boolean isDoorIncluded(Door door)
    {
        for (InviteDoor iDoor : _invite.doors) {
            if (door.device.rid.equalsIgnoreCase(iDoor.rid) && door.index == iDoor.door_num) {
                return true;
            }
        }
        return false;
    }

    /**
     * Patterns give year-month-day, abbreviated month with day, year and 12-hour time with AM/PM,
     * and 12-hour time alone.
     */
    public  final DateFormat dateFormatter  = new SimpleDateFormat("yyyy-MM-dd");
    public  final DateFormat datetimeFormatter  = new SimpleDateFormat("MMM dd, yyyy hh:mm aa");
    public  final DateFormat  timeFormatter  = new SimpleDateFormat("hh:mm aa");

    /**
     * Keeps the end after the start by at least AppSettings.MIN_TIME_WINDOW minutes. It does
     * nothing until all four date and time values exist, and it works on each date merged with its
     * time. Only values that actually change are written back.
     */
    private void adjustRecurringDates() {
        FormModel model = _formController.getModel();

        Object accessTypeValue = _formController.getModel().getValue(ACCESS_TYPE);

        HashSet allDayValue = (HashSet) model.getValue(ALL_DAY);
        boolean allDay = (allDayValue != null) && !allDayValue.isEmpty();

        Date startDateOrig = (Date) model.getValue(START_DATE);
        Date startTimeOrig = (Date) model.getValue(START_TIME);
        Date endDateOrig = (Date) model.getValue(END_DATE);
        Date endTimeOrig = (Date) model.getValue(END_TIME);

        if ((startDateOrig == null) || (startTimeOrig == null) ||
            (endDateOrig == null) || (endTimeOrig == null))
            return;

        Date startDateMerged = DateHelper.mergeTime(startDateOrig, startTimeOrig);
        Date endDateMerged = DateHelper.mergeTime(endDateOrig, endTimeOrig);
        Date startDate = startDateMerged;
        Date endDate = endDateMerged;

        // Recurring all-day spans from the start of the start day to its end. Otherwise the end
        // time is placed on the start day: an end more than 60 seconds before the start moves to
        // the next day, and a shorter gap is stretched to the window. For example, start 22:00 and
        // end 01:00 gives 01:00 on the following day.
        if (accessTypeValue.equals("Recurring")) {
            {
                if (allDay) {
                    startDate = DateHelper.beginningOfDay(startDateMerged);
                    endDate = DateHelper.endOfDay(startDateMerged);
                } else {
                    Date endDateMod = DateHelper.mergeTime(startDate, endDate);
                    long endAfterStart = DateHelper.secondsDifferent(startDate, endDateMod);
                    if (endAfterStart < -60) { // Less than -60 seconds we assume next day
                        endDateMod = DateHelper.addDays(endDateMod, 1);
                    } else if (endAfterStart < (AppSettings.MIN_TIME_WINDOW * 60)) { // Enforce the minimum time window
                        endDateMod = DateHelper.addMinutes(startDate, AppSettings.MIN_TIME_WINDOW);
                    }

                    endDate = endDateMod;
                }
            }
        } else if (accessTypeValue.equals("Temporary")) {

            {
                // Temporary all-day spans from the start of the start day to the end of the end
                // day. The same next-day and minimum-window checks then run against the merged
                // start; for example, with start and end both at 10:00 the gap is 0, so the end
                // becomes 10:00 plus the window.
                if (allDay) {
                    startDate = DateHelper.beginningOfDay(startDateMerged);
                    endDate = DateHelper.endOfDay(endDateMerged);
                }

                long endAfterStart = DateHelper.secondsDifferent(startDateMerged, endDate);
                if (endAfterStart < -60) { // Less than -60 seconds we assume next day
                    endDate = DateHelper.addDays(endDate, 1);
                } else if (endAfterStart < (AppSettings.MIN_TIME_WINDOW * 60)) { // Enforce the minimum time window
                    endDate = DateHelper.addMinutes(startDateMerged, AppSettings.MIN_TIME_WINDOW);
                }
            }
        }

        // Each changed value is written to both its date and its time key from one Date, so both
        // pickers agree; those sets can notify the date listener again.
        boolean modifiedStartDate = !DateHelper.isEqualToDate(startDate, startDateMerged);
        boolean modifiedEndDate = !DateHelper.isEqualToDate(endDate, endDateMerged);

        if (modifiedStartDate) {
            model.setValue(START_DATE, startDate);
            model.setValue(START_TIME, startDate);
        }

        if (modifiedEndDate) {
            model.setValue(END_DATE, endDate);
            model.setValue(END_TIME, endDate);
        }
    }

    /**
     * Closes after 500 ms so the toast shown just before it has time to appear.
     */
    private void closeActivity()
    {
        AppHelper.closeActivity(this, 500L); // Allows toast to display
    }

    /**
     * On success it shows a toast and closes the activity; on failure it shows an error and
     * re-enables the save item so the user can retry.
     */
    private void createInvite(final Invite invite)
    {
        Log.d(TAG, "createInvite");

        ThirdWishAgent.sharedInstance().createInvite(invite, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                Log.d(TAG, "Shared access created successfully");  /// TODO: i18n and constants
                AlertHelper.showToast(AppController.currentContext, "Shared access created successfully", Toast.LENGTH_LONG);
                closeActivity();
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(TAG, "Unable to create shared access; error=" + e.getLocalizedMessage());  /// TODO: i18n and constants
                AlertHelper.showError("Unable to create shared access");  /// TODO: i18n and constants
                enableButtons();
            }
        });
    }

    /**
     * Behaves like createInvite but sends the location and the three strings instead of a built
     * invite, since full access has no schedule or doors.
     */
    private void createFullShareInvite(Location location, String name, String fullName, String email)
    {
        Log.d(TAG, "createFullShareInvite");

        ThirdWishAgent.sharedInstance().createFullShareInvite(location, name, fullName, email, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                Log.d(TAG, "Shared access created successfully");  /// TODO: i18n and constants
                AlertHelper.showToast(AppController.currentContext, "Shared access created successfully", Toast.LENGTH_LONG);
                closeActivity();
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(TAG, "Unable to create shared access; error=" + e.getLocalizedMessage());  /// TODO: i18n and constants
                AlertHelper.showError("Unable to create shared access");  /// TODO: i18n and constants
                enableButtons();
            }
        });
    }

    /**
     * On success it marks the local schedule Accepted and sets DCMManager.accessChanged. For full
     * access it refreshes user data before closing; otherwise it closes at once. A failure shows
     * an error and also closes the activity.
     */
    private void acceptInvite(final Invite invite)
    {
        Log.d(TAG, "acceptInvite");

        ExositeAgent.sharedInstance().actionOnInvite(invite, InviteAction.Accept, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                AlertHelper.showToast(AppController.currentContext, "Shared access accepted successfully", Toast.LENGTH_LONG);
                invite.schedule.status = ScheduleStatus.Accepted;
                DCMManager.accessChanged = true;

                if (invite.isFullAccess()) {
                    DCMManager.sharedInstance().refreshUserData(false, new CompletionCallback() {
                        @Override
                        public void onCompletion(boolean success, Object response) {
                            super.onCompletion(success, response);
                            closeActivity();
                        }
                    });
                } else {
                    closeActivity();
                }
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                AlertHelper.showError("Unable to accept shared access");  /// TODO: i18n and constants
                closeActivity();
            }
        });
    }

    /**
     * On success it marks the local schedule Canceled and sets accessChanged; both success and
     * failure close the activity.
     */
    private void declineInvite(final Invite invite)
    {
        Log.d(TAG, "declineInvite");

        ExositeAgent.sharedInstance().actionOnInvite(invite, InviteAction.Decline, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                AlertHelper.showToast(AppController.currentContext, "Shared access declined successfully", Toast.LENGTH_LONG);
                invite.schedule.status = ScheduleStatus.Canceled;
                DCMManager.accessChanged = true;
                closeActivity();
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                AlertHelper.showError("Unable to decline shared access");  /// TODO: i18n and constants
                closeActivity();
            }
        });
    }

    /**
     * On success it removes the invite from DCMManager's invitesReceived list and sets
     * accessChanged; both outcomes close the activity.
     */
    private void removeInvite(final Invite invite)
    {
        Log.d(TAG, "removeInvite");

        ExositeAgent.sharedInstance().deleteInvite(invite, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                AlertHelper.showToast(AppController.currentContext, "Shared access removed successfully", Toast.LENGTH_LONG);
                DCMManager.sharedInstance().invitesReceived.remove(invite);
                DCMManager.accessChanged = true;
                closeActivity();
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                AlertHelper.showError("Unable to remove shared access");  /// TODO: i18n and constants
                closeActivity();
            }
        });
    }

    /**
     * Posts the change to the main looper because Android menu items must be changed on the UI
     * thread. When called from a main-thread handler such as onOptionsItemSelected, the posted
     * task runs after that handler returns.
     */
    private void disableButtons() {

        Log.d(TAG, "disableButtons");

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                buttonsDisabled = true;

                if (menu != null) {
                    MenuItem item = menu.findItem(R.id.action_save);
                    if (item != null) {
                        item.setEnabled(false); // Disable the action item
                    }
                }

            }
        });
    }

    /**
     * Mirror of disableButtons: a main-thread task clears the flag and enables the save item when
     * the menu and the item exist.
     */
    private void enableButtons() {

        Log.d(TAG, "enableButtons");

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                buttonsDisabled = false;

                if (menu != null) {
                    MenuItem item = menu.findItem(R.id.action_save);
                    if (item != null) {
                        item.setEnabled(true); // Enable the action item
                    }
                }
            }
        });
    }

}
