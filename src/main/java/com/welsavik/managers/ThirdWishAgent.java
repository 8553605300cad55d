package com.welsavik.managers;

import android.content.Context;

import com.lorribex.account.AccountManager;
import com.lorribex.service.GeneralServiceAgent;
import com.lorribex.service.ServiceAgentCallback;
import com.welsavik.AppController;
import com.welsavik.AppSettings;
import com.welsavik.models.Device;
import com.welsavik.models.Door;
import com.welsavik.models.Invite;
import com.welsavik.models.InviteDoor;
import com.welsavik.models.InviteUser;
import com.welsavik.models.Location;
import com.welsavik.models.Schedule;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

/**
 * A ServiceAgent handling Third Wish invites, including the timezone used for them.
 */
@SuppressWarnings("unused")
public class ThirdWishAgent extends GeneralServiceAgent {

    private static final String TAG = "ThirdWishAgent";

    private static ThirdWishAgent instance;

    public ThirdWishAgent(Context context) {
        super(context);
    }

    /**
     * Built with whatever AppController.currentContext holds at the first call, possibly an
     * activity, and kept for the life of the process.
     */
    public static synchronized ThirdWishAgent sharedInstance() {
        if (null == instance) {
            instance = new ThirdWishAgent(AppController.currentContext);
        }
        return instance;
    }

    public void initialize() {
        Log.i(TAG, "initialize");
        // Overrides the inherited authorizationHeaderField. Only initialize sets it, not the
        // constructor.
        authorizationHeaderField = "X-TW-SN-TOKEN";
    }

    public void clean() {
        Log.i(TAG, "clean");
    }

    /* Public Methods */

    /**
     * Creates an invite.
     * @param invite Invite to create.
     * @param serviceAgentCallback A reference to the callback class to use upon success or failure.
     */
    public void createInvite(Invite invite, final ServiceAgentCallback serviceAgentCallback) {

        // The timezone is set on the invite before it is sent. The caller only ever gets
        // onSuccess(null), never the created invite, even when allowing the invitee fails.
        // onFailure comes only from creation. A null or non-Invite result calls neither.

        // determine the timezone to use for the invite
        sharedInstance().determineTimezoneForInviteFromDoors(invite);

        // first create an invite via the Exosite API
        ExositeAgent.sharedInstance().createInvite(invite, new ServiceAgentCallback() {

            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                Log.d(TAG, "Invite created successfully");

                // we got back an invite response
                if (null != result && result instanceof Invite) {

                    Invite responseInvite = (Invite) result;

                    // allow the invitee as well to ensure the invite is valid on a share account
                    if (!responseInvite.toUser.allowed) {

                        // Full-share invites built below already set allowed to true, so they skip
                        // this extra request.
                        ExositeAgent.sharedInstance().allowInvitee(responseInvite.toUser, new ServiceAgentCallback() {
                            @Override
                            public void onSuccess(Object result) {
                                super.onSuccess(result);
                                Log.d(TAG, "Invitee updated to allow shares");
                                // we were able to update the invitee
                                if (null != serviceAgentCallback) {
                                    serviceAgentCallback.onSuccess(null);
                                }
                            }

                            @Override
                            public void onFailure(Exception exception) {
                                super.onFailure(exception);
                                Log.e(TAG, "Unable to allow invitee to use shares; error=" + exception.getLocalizedMessage());
                                // we were not able to allow the invitee, but still a success because invite was created
                                if (null != serviceAgentCallback) {
                                    serviceAgentCallback.onSuccess(null);
                                }
                            }

                        });

                    } else {

                        if (null != serviceAgentCallback) {
                            serviceAgentCallback.onSuccess(null);
                        }

                    }

                }

            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);
                Log.e(TAG, "Create invite failed; error=" + exception.getLocalizedMessage());
                if (null != serviceAgentCallback) {
                    serviceAgentCallback.onFailure(exception);
                }
            }

        });

    }

    /**
     * Owner comes from the current account, which is dereferenced, so it must be loaded. The
     * invite starts now, is Pending, shares the user portal and holds every included door of the
     * location's active devices.
     */
    public void createFullShareInvite(Location location,
                                      String name,
                                      String userName,
                                      String email,
                                      final ServiceAgentCallback serviceAgentCallback) {

        // One Date, so startDate and startTime hold the same instant.
        final Date now = new Date();
        Invite fullShareInvite = new Invite();

        fullShareInvite.name = name;
        fullShareInvite.ownerEmail = AccountManager.sharedInstance().account.email;
        fullShareInvite.ownerName = AccountManager.sharedInstance().account.name;

        fullShareInvite.toUser = new InviteUser();
        fullShareInvite.toUser.allowed = true;
        fullShareInvite.toUser.overrideSchedule = false;
        fullShareInvite.toUser.name = userName;
        fullShareInvite.toUser.email = email;

        fullShareInvite.schedule = new Schedule();
        fullShareInvite.schedule.name = name;
        fullShareInvite.schedule.status = Schedule.ScheduleStatus.Pending;
        fullShareInvite.schedule.startDate = now;
        fullShareInvite.schedule.startTime = now;
        fullShareInvite.schedule.shareUserPortal = true;

        // add all doors registered with the location
        sharedInstance().addAllDeviceDoorsToInvite(location, fullShareInvite);

        // trigger the creation of the invite
        sharedInstance().createInvite(fullShareInvite, serviceAgentCallback);

    }

    /**
     * For each USER share on the primary location's portal whose email has no full-access invite
     * in invitesSent, creates an "Existing Full Share" invite, using the email as both name and
     * address. Outcomes are only logged or dropped.
     */
    public void checkForMissingFullShareInvites() {

        Log.i(TAG, "checkForMissingFullShareInvites");

        // Skips the network request entirely when the account has no devices.
        if (DCMManager.sharedInstance().configuration.myDeviceCount() == 0) return;

        // fetch the portal shares
        ExositeAgent.sharedInstance().getPortalShares(new ServiceAgentCallback() {

            @Override
            public void onSuccess(Object result) {

                super.onSuccess(result);

                // A null result ends quietly, and nothing is logged.
                if (null == result) return;

                // get the primary location
                Location primaryLocation = DCMManager.sharedInstance().configuration.primaryLocation();

                // we'll need a valid location
                if (null == primaryLocation) return;

                // and we won't bother if they have no devices (and therefore no doors!)
                if (primaryLocation.activeDeviceCount() == 0) return;

                // the result is a JSONArray containing one (or more) JSONObjects
                JSONArray jsonShares = (JSONArray) result;

                // loop through the results in search of the portal of the primary location
                for (int i=0; i<jsonShares.length(); i++) {

                    // grab an object and parse it
                    try {

                        // The try covers one portal entry. A parse error logs, skips the rest of
                        // that entry's shares and moves on to the next entry.
                        JSONObject jsonShare = jsonShares.getJSONObject(i);

                        // The PortalID and type checks ignore case, but the email match below is
                        // case-sensitive.
                        if (jsonShare.getString("PortalID").equalsIgnoreCase(primaryLocation.id)) {

                            // loop through the shares of the portal
                            JSONArray jsonSharesArray = jsonShare.getJSONArray("Shares");

                            for (int j=0; j<jsonSharesArray.length(); j++) {

                                // get the shared email
                                JSONObject jsonDetails = jsonSharesArray.getJSONObject(j).getJSONObject("oid");

                                if (jsonDetails.getString("type").equalsIgnoreCase("USER")) {

                                    String sharedEmail = jsonDetails.getString("email");

                                    // check our invite list for any full shares with this email
                                    boolean isMatchingInviteFound = false;

                                        for (Invite invite : DCMManager.sharedInstance().invitesSent) {
                                            if (invite.isFullAccess() && invite.toUser.email.equals(sharedEmail)) {
                                                isMatchingInviteFound = true;
                                            }
                                        }

                                    // Each creation is sent without waiting, and invitesSent is
                                    // not updated here, so a second run before it refreshes finds
                                    // no match again.
                                    if (!isMatchingInviteFound) {

                                        // no match; we'll go ahead and create the fullshare invite
                                        sharedInstance().createFullShareInvite(primaryLocation,
                                                "Existing Full Share",
                                                sharedEmail,
                                                sharedEmail,
                                                new ServiceAgentCallback() {
                                                    @Override
                                                    public void onSuccess(Object result) {
                                                        super.onSuccess(result);
                                                    }
                                                    @Override
                                                    public void onFailure(Exception error) {
                                                        super.onFailure(error);
                                                    }
                                                }
                                        );

                                    }

                                }

                            }

                        }

                    } catch (JSONException exception) {

                        Log.e(TAG, "Unable to parse portal shares; Error=" + exception.getLocalizedMessage());

                    }

                }

            }

            @Override
            public void onFailure(Exception exception) {
                super.onFailure(exception);
                Log.e(TAG, "Unable to fetch portal shares; Error=" + exception.getLocalizedMessage());
            }

        });

    }

    /**
     * Determines timezone to use for an invite from its doors and sets it.
     * @param invite The invite to modify.
     */
    public void determineTimezoneForInviteFromDoors(Invite invite) {

        Log.d(TAG, "determineTimezoneForInviteFromDoors");

        String timezone = "";

        // loop through the doors of the invite until we find a known device
        for (InviteDoor inviteDoor : invite.doors) {

            if (null == inviteDoor.rid) continue;

            // The first door with an rid known to the configuration decides the timezone for the
            // whole invite. Other doors are ignored.
            Device knownDevice = DCMManager.sharedInstance().configuration.deviceByRID(inviteDoor.rid);

            if (null == knownDevice) continue;

            // take the timezone of the first device that we encounter
            timezone = knownDevice.timezone;
            break;

        }

        // Creates a schedule when missing, because the timezone is stored on it. This mutates the
        // passed invite.
        if (null == invite.schedule) {
            invite.schedule = new Schedule();
        }

        // if the timezone is empty, set to the AppSetting default timezone
        if (timezone.isEmpty()) {
            timezone = AppSettings.DEFAULT_TIMEZONE;
        }

        // set the timezone
        invite.schedule.timezone = timezone;

    }

    /**
     * Adds the included doors of all active devices from the specified location to the invite's doors collection.
     *
     * @param location Parent location of doors.
     * @param invite Invite to add doors to.
     */
    public void addAllDeviceDoorsToInvite(Location location, Invite invite) {

        Log.d(TAG, "addAllDeviceDoorsToInvite");

        // Appends to invite.doors without clearing it or skipping duplicates, so calling this
        // twice adds each door twice.
        for (Device device : location.activeDevices()) {

            for (Door door : device.doors) {

                // only include doors that are marked as included
                if (!door.isIncluded()) continue;

                invite.doors.add(InviteDoor.fromDoor(door));

            }

        }

    }

}
