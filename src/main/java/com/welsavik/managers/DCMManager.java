/*
 * Keeps the app's shared in-memory model of device configuration, pending setup, schedule rules,
 * sent and received invites and owner options, and keeps it in step with a remote service through
 * the service agent's asynchronous calls. Pushed door status updates arrive through onReceive, are
 * applied to the matching device and door, and are broadcast again for the rest of the app. The
 * configuration can be restored from a JSON string stored in settings under "config", and
 * refreshConfiguration swaps in a fresh object while a request runs, putting the old one back if
 * the request fails. Most operations report through CompletionCallback or ServiceAgentCallback and
 * announce state changes with named broadcasts. The static flags are shared by every instance,
 * including any the system creates to receive broadcasts.
 */
package com.welsavik.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.lorribex.helpers.AlertHelper;
import com.lorribex.helpers.AppHelper;
import com.lorribex.helpers.CompletionCallback;
import com.lorribex.helpers.ValidationHelper;
import com.lorribex.notifications.NotificationManager;
import com.lorribex.service.ServiceAgentCallback;
import com.lorribex.service.ServiceError;
import com.lorribex.settings.SettingsManager;
import com.lorribex.ui.ActivityHUD;
import com.welsavik.AppController;
import com.welsavik.AppSettings;
import com.welsavik.R;
import com.welsavik.models.Configuration;
import com.welsavik.models.Datasource;
import com.welsavik.models.Device;
import com.welsavik.models.Door;
import com.welsavik.models.Invite;
import com.welsavik.models.InviteOwnerOptions;
import com.welsavik.models.Location;
import com.welsavik.models.PendingSetup;
import com.welsavik.models.Rule;
import com.welsavik.models.Schedule;
import com.welsavik.util.DictionaryHelper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import trikita.log.Log;

/**
 * Serves both as the data holder reached through sharedInstance() and as a broadcast receiver; a
 * receiver instance created separately still writes into the singleton's configuration, because
 * onReceive looks the device up through sharedInstance().
 */
public class DCMManager extends BroadcastReceiver {
    private static final String TAG = "DCMManager";

    /**
     * Created lazily by sharedInstance(); the synchronized accessor keeps two threads from each
     * creating their own copy.
     */
    private static DCMManager instance;

    /**
     * isRefreshing makes refreshConfiguration refuse overlapping calls; isRefreshed is set true
     * only by a successful refresh, and is reset to false by clear() and at the start of each
     * refresh.
     */
    public static boolean isRefreshing = false, isRefreshed = false, accessChanged = false;

    /**
     * Replaced with a new object by initialize, cacheLoad, cacheClear, clearConfiguration and
     * refreshConfiguration rather than emptied in place, so code that kept an earlier reference
     * goes on reading the old object.
     */
    public Configuration configuration = new Configuration();
    public PendingSetup pendingSetup = new PendingSetup();

    /**
     * Filled through addReceivedInvite so unnamed invites get a numbered default name;
     * pendingInviteCount and isReceivedInvite read this list.
     */
    public ArrayList<Invite> invitesReceived = new ArrayList<Invite>();  // Invites received from other users
    public ArrayList<Invite> invitesSent = new ArrayList<Invite>();  // Invitations sent to other users
    /**
     * getRules replaces this list object with the service's list on success, and addRule derives
     * default names from its size.
     */
    public ArrayList<Rule> scheduleRules = new ArrayList<Rule>();
    public InviteOwnerOptions ownerOptions = new InviteOwnerOptions();

    /**
     * Selection and edit state shared between screens; this class only holds these values, and
     * neither initialize nor clear resets them.
     */
    public Invite selectedInvite = null;
    public Rule selectedRule = null;
    public Door selectedDoor = null;
    public boolean isEditingDoor = false;
    public Device selectedDevice = null;
    public boolean isEditingDevice = false;

    /**
     * Reset to zero at the start of each saveAppInfoToServer call and raised once per device as
     * each write finishes, until it equals that call's target count.
     */
    private int currentCount = 0;  // used to count completed app info writes

    public synchronized static DCMManager sharedInstance() {
        if (instance == null) {
            instance = new DCMManager();
        }

        return instance;
    }

    /**
     * Public and argument-free, so the class can also be created directly as a broadcast receiver;
     * such instances are separate from the singleton.
     */
    public DCMManager() {
        Log.i(TAG, "CONSTRUCTOR");
    }

    /**
     * Rules and invites are left as they are; only configuration, pending setup and owner options
     * start fresh, and loadConfiguration may then replace the configuration from the stored cache
     * before the initialized broadcast goes out.
     */
    public void initialize() {
        Log.i(TAG, "initialize");

        // Reset the configuration properties
        configuration = new Configuration();
        pendingSetup = new PendingSetup();
        ownerOptions = new InviteOwnerOptions();

        // Load other properties
        loadConfiguration();

        // Notify system that initial load is done
        AppHelper.sendBroadcast("NOTIF_DCM_MANAGER_INITIALIZED", null);
    }

    /**
     * Because clearConfiguration runs cacheClear, listeners see the cache-cleared,
     * configuration-cleared and pending-setup-cleared broadcasts before the final cleared
     * broadcast, by which point both stored settings values have been removed and every list is
     * empty.
     */
    public void clear() {
        Log.i(TAG, "clear");

        // Reset the refreshing and refreshed properties
        isRefreshing = false;
        isRefreshed = false;

        // Other properties
        clearConfiguration();
        clearPendingSetup();
        clearRules();
        clearInvites();
        clearEvents();
        ownerOptions = new InviteOwnerOptions();

        // Notify system that data is cleared
        AppHelper.sendBroadcast("NOTIF_DCM_MANAGER_CLEARED", null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive");

        // Without extras the update is dropped with no broadcast.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Get values out of the bundle
            long ts = DictionaryHelper.objToLong(bundle.get("ts")) * 1000;
            String deviceRid = bundle.getString("device");
            int dcmStatus = DictionaryHelper.objToInt(bundle.get("dcm_status"));
            int doorIndex = DictionaryHelper.objToInt(bundle.get("door"));
            int doorStatus = DictionaryHelper.objToInt(bundle.get("door_status"));
            int linkStatus = DictionaryHelper.objToInt(bundle.get("link_status"));
            int fault = DictionaryHelper.objToInt(bundle.get("fault"));
            long doorStatusUpdated = DictionaryHelper.objToLong(bundle.get("door_status_ts")) * 1000;

            // Update the device and door
            Device device = DCMManager.sharedInstance().configuration.deviceByRID(deviceRid);
            if (device != null) {
                // Status values arrive as ordinals and are mapped to enum constants through
                // fromOrdinal, so their order must match the sender's numbering.
                device.status = Device.DeviceStatus.fromOrdinal(dcmStatus);

                Door door = device.doorByIndex(doorIndex);
                if (door != null) {
                    door.doorStatus = Door.DoorStatus.fromOrdinal(doorStatus);
                    door.linkStatus = Door.LinkStatus.fromOrdinal(linkStatus);
                    door.doorFault = Door.DoorFault.fromOrdinal(fault);
                    door.lastContact = new Date(doorStatusUpdated);

                    // Notify system of the update
                    notifyUpdated(context, ts, deviceRid, doorIndex, doorStatus, linkStatus, fault, dcmStatus, doorStatusUpdated);
                }
            }
        }
    }

    /**
     * Sends the same keys the push carried, but ts and door_status_ts are already in milliseconds
     * here, so listeners must not scale them again. The intent goes out twice: as a system
     * broadcast limited to this app's package, and through LocalBroadcastManager on the
     * application context, so a receiver registered both ways gets it twice.
     */
    public void notifyUpdated(Context context, long ts, String deviceRID, int doorNum, int doorStatus, int linkStatus, int fault, int dcmStatus, long doorStatusUpdated) {
        Intent intent = new Intent();
        intent.setAction("NOTIF_DCM_MANAGER_UPDATED");
        intent.setPackage(context.getPackageName());
        intent.putExtra("ts", ts);
        intent.putExtra("device", deviceRID);
        intent.putExtra("dcm_status", dcmStatus);
        intent.putExtra("door", doorNum);
        intent.putExtra("door_status", doorStatus);
        intent.putExtra("link_status", linkStatus);
        intent.putExtra("fault", fault);
        intent.putExtra("door_status_ts", doorStatusUpdated);
        context.sendBroadcast(intent);

        LocalBroadcastManager.getInstance(AppController.contextOfApplication).sendBroadcast(intent);
    }

    /**
     * Only checks that a value is stored under "config", not that it parses.
     */
    private boolean cacheExists() {
        return SettingsManager.sharedInstance().getValue("config") != null;
    }

    /**
     * The configuration is assigned only after every door has been linked back to its device,
     * since updateImportantDatasourcesForDoor, updateDoorStatusHistory and
     * updateDesiredStatusUserHistory read door.device.
     */
    private void cacheLoad() {
        Log.d(TAG, "cacheLoad");

        String cachedConfig = SettingsManager.sharedInstance().getValue("config");
        if (cachedConfig == null) {
            return;
        }

        Gson gson = new Gson();
        // Gson fills the object from the stored JSON text, with no constructor logic, so only the
        // fields present in the text are restored.
        Configuration newConfiguration = gson.fromJson(cachedConfig, Configuration.class);

        // Set device parent for all doors
        for (Location location: newConfiguration.locations) {
            for (Device device: location.devices) {
                for (Door door: device.doors) {
                    door.device = device;
                }
            }
        }

        // Set configuration property
        configuration = newConfiguration;
        Log.d(TAG, "configuration=" + configuration);

        // Notify if cache has been loaded
        AppHelper.sendBroadcast("NOTIF_DCM_MANAGER_CACHE_LOADED", null);
    }

    private void cacheSave() {
        Log.d(TAG, "cacheSave");

        // Notify after attempt to save
        AppHelper.sendBroadcast("NOTIF_DCM_MANAGER_CACHE_SAVED", null);
    }

    /**
     * Removing the key alone changes only the settings in memory; saveSettings is called so the
     * removal is also persisted.
     */
    private void cacheClear() {
        Log.d(TAG, "cacheClear");

        // Reset to new config
        configuration = new Configuration();

        // Remove the cached config
        SettingsManager.sharedInstance().removeValue("config");
        SettingsManager.sharedInstance().saveSettings();

        // Notify after attempt to clear
        AppHelper.sendBroadcast("NOTIF_DCM_MANAGER_CACHE_CLEARED", null);
    }

    /**
     * CONFIGURATION_LOADED is broadcast whether or not a cache existed, so listeners can't use it
     * to tell that anything was loaded; without a cache the configuration stays as it was.
     */
    public void loadConfiguration() {
        Log.i(TAG, "loadConfiguration");

        // Load from cache if available
        if (cacheExists()) {
            cacheLoad();
        }

        // Notify that data is loaded
        AppHelper.sendBroadcast("NOTIF_DCM_MANAGER_CONFIGURATION_LOADED", null);
    }

    /**
     * Called after a successful refresh and after each successful timezone write; listeners
     * receive CACHE_SAVED first, then CONFIGURATION_SAVED.
     */
    public void saveConfiguration() {
        Log.i(TAG, "saveConfiguration");

        // Save to the cache
        cacheSave();

        // Notify that configuration is saved
        AppHelper.sendBroadcast("NOTIF_DCM_MANAGER_CONFIGURATION_SAVED", null);
    }

    /**
     * cacheClear replaces the configuration again and removes the stored "config" value, so after
     * this both memory and settings are empty.
     */
    public void clearConfiguration() {
        Log.i(TAG, "clearConfiguration");

        // Clear the configuration
        configuration = new Configuration();

        // Clear the cache of the configuration
        cacheClear();

        // Notify that configuration is cleared
        AppHelper.sendBroadcast("NOTIF_DCM_MANAGER_CONFIGURATION_CLEARED", null);
    }

    /**
     * Removes the stored "pendingSetup" value as well and persists that removal, so the cleared
     * setup does not come back from settings.
     */
    public void clearPendingSetup() {
        Log.i(TAG, "clearPendingSetup");

        // Clear the pending setup
        pendingSetup = new PendingSetup();

        // Clear the cache of the pending setup
        SettingsManager.sharedInstance().removeValue("pendingSetup");
        SettingsManager.sharedInstance().saveSettings();

        // Notify that pending is cleared
        AppHelper.sendBroadcast("NOTIF_DCM_MANAGER_PENDING_SETUP_CLEARED", null);
    }

    /**
     * Returns a new list that shares the Rule objects with scheduleRules, so changing a returned
     * rule changes the stored one.
     */
    public ArrayList<Rule> rulesByStatus(Rule.RuleStatus status) {
        ArrayList<Rule> result = new ArrayList<>();

        for (Rule rule: scheduleRules) {
            if (rule.status == status) {
                result.add(rule);
            }
        }

        return result;
    }

    public void clearRules() {
        Log.i(TAG, "clearRules");

        scheduleRules.clear();
    }

    /**
     * The default name counts from the list size before the add: an empty list gives "Rule #1",
     * and three existing rules give "Rule #4".
     */
    public void addRule(Rule rule) {
        if (rule.name == null || rule.name.isEmpty()) {
            rule.name = "Rule #" + (scheduleRules.size() + 1);
        }

        scheduleRules.add(rule);
    }

    /**
     * On success the whole list is replaced by the response, cast unchecked, so the agent must
     * deliver an ArrayList of Rule; on failure the existing rules are kept and the callback gets
     * the exception.
     */
    public void getRules(final CompletionCallback callback) {
        Log.d(TAG, "getRules");

        ExositeAgent.sharedInstance().getAllRules(new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);
                Log.d(TAG, "Get rules succeeded; response=" + response);

                // Set the rules
                scheduleRules = (ArrayList<Rule>)response;

                if (callback != null) {
                    callback.onCompletion(true, null);
                }
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(TAG, "Get rules failed; error=" + e);

                if (callback != null) {
                    callback.onCompletion(false, e);
                }
            }
        });
    }

    /**
     * Counts only received invites whose schedule is Pending, reading the singleton's list even
     * when called on another instance.
     */
    public int pendingInviteCount() {
        int result = 0;

        // Get list of pending invites
        for (Invite invite: DCMManager.sharedInstance().invitesReceived) {
            if (invite.schedule.status == Schedule.ScheduleStatus.Pending) {
                result++;
            }
        }

        Log.d(TAG, "pendingInviteCount=" + result);
        return result;
    }

    /**
     * Ranks an invite for sorting: Pending 1, Accepted or Paused 2, Invalid 3, Canceled 4, and any
     * other status or a missing schedule 5.
     */
    private int inviteSentGrouping(Invite invite) {
        if (invite.schedule == null) {
            return 5;
        }

        switch (invite.schedule.status) {
            case Pending:
                return 1;

            case Accepted:
            case Paused:
                return 2;

            case Invalid:
                return 3;

            case Canceled:
                return 4;

            default:
                return 5;
        }
    }

    /**
     * Sorts a copy, so invitesSent keeps its order. Within a rank, names are compared with
     * String.compareTo, which is case-sensitive and puts uppercase before lowercase. For example,
     * Canceled "Ann" (4), Pending "Zed" (1) and Accepted "Bob" (2) sort as Zed, Bob, Ann.
     */
    public ArrayList<Invite> invitesSentSorted() {
        ArrayList<Invite> result = new ArrayList<>();
        result.addAll(invitesSent);

        // Sorted by status then alphabetically
        Collections.sort(result, new Comparator<Invite>() {
            @Override
            public int compare(Invite lhs, Invite rhs) {
                int lhsStatusGroup = inviteSentGrouping(lhs);
                int rhsStatusGroup = inviteSentGrouping(rhs);
                if (lhsStatusGroup == rhsStatusGroup) {
                    return lhs.name.compareTo(rhs.name);
                } else if (lhsStatusGroup < rhsStatusGroup) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });

        return result;
    }

    /**
     * Invites with no schedule or no recipient are left out whatever their status.
     */
    public ArrayList<Invite> invitesSentByStatus(Schedule.ScheduleStatus status) {
        ArrayList<Invite> result = new ArrayList<Invite>();

        for (Invite invite: invitesSent) {
            if (invite.schedule == null || invite.toUser == null) {
                continue;
            }

            if (invite.schedule.status == status) {
                result.add(invite);
            }
        }

        return result;
    }

    public void clearInvites() {
        Log.d(TAG, "clearInvites");

        invitesSent.clear();
        invitesReceived.clear();
    }

    /**
     * The default number comes from the list size before the add: with two received invites
     * already held, an unnamed one becomes "Shared Access #3".
     */
    public void addReceivedInvite(Invite invite) {
        Log.d(TAG, "addReceivedInvite");

        // Set name
        if (ValidationHelper.isEmptyString(invite.name)) {
            invite.name = "Shared Access #" + (invitesReceived.size() + 1);
        }

        // Add to the list
        invitesReceived.add(invite);
    }

    public void addSentInvite(Invite invite) {
        Log.d(TAG, "addSentInvite");

        // Set name
        if (ValidationHelper.isEmptyString(invite.name)) {
            invite.name = "Shared Access #" + (invitesSent.size() + 1);
        }

        // Add to the list
        invitesSent.add(invite);
    }

    /**
     * The response must be a map whose "sent" and "recv" entries are invite lists. Each invite
     * goes through addSentInvite or addReceivedInvite, so unnamed ones are numbered after whatever
     * is already in the list.
     */
    public void getInvites(final CompletionCallback callback) {
        Log.d(TAG, "getInvites");

        ExositeAgent.sharedInstance().getAllInvites(new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);
                Log.d(TAG, "Get invites succeeded; response=" + response);

                HashMap<String, Object> invites = (HashMap<String, Object>)response;

                // Sent invites
                ArrayList<Invite> sent = (ArrayList<Invite>)invites.get("sent");
                // In test mode the lists are not cleared, so fetched invites are appended to those
                // already held and the default numbering continues from the old size.
                if (!AppSettings.TEST_MODE) {
                    invitesSent.clear();
                }
                for (Invite invite: sent) {
                    addSentInvite(invite);
                }

                // Received invites
                ArrayList<Invite> recv = (ArrayList<Invite>)invites.get("recv");
                if (!AppSettings.TEST_MODE) {
                    invitesReceived.clear();
                }
                for (Invite invite: recv) {
                    addReceivedInvite(invite);
                }

                if (callback != null) {
                    callback.onCompletion(true, null);
                }
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(TAG, "Get invites failed; error=" + e);

                // On failure both invite lists are left unchanged.
                if (callback != null) {
                    callback.onCompletion(false, e);
                }
            }
        });
    }

    /**
     * Matches on id alone, so a different Invite object with the same id as a received one also
     * counts as received.
     */
    public boolean isReceivedInvite(Invite invite) {
        if (invitesReceived == null) {
            return false;
        }

        for (Invite inv: invitesReceived) {
            if (inv.id == invite.id) {
                return true;
            }
        }

        return false;
    }

    public void clearEvents() {
        Log.i(TAG, "clearEvents");
    }

    /**
     * Only active devices in locations that are not shares are checked, and an empty timezone
     * string counts as missing; the first such device ends the search.
     */
    public boolean haveMissingTimezones() {
        for (Location location: DCMManager.sharedInstance().configuration.locations) {
            if (location.isShare()) {
                continue;
            }
            for (Device device: location.activeDevices()) {
                if (device.timezone.isEmpty()) {
                    Log.d(TAG, "haveMissingTimezones=true");
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Picks devices by the same rule as haveMissingTimezones and starts one write per device
     * without waiting, so several devices mean several writes in flight and one configuration save
     * for each write that succeeds. Failures are already shown to the user by updateTimezone.
     */
    public void updateMissingTimezones(final String timezone) {
        Log.d(TAG, "updateMissingTimezones");

        for (Location location: DCMManager.sharedInstance().configuration.locations) {
            if (location.isShare()) {
                continue;
            }
            for (Device device: location.activeDevices()) {
                if (device.timezone.isEmpty()) {
                    updateTimezone(device, timezone, new ServiceAgentCallback() {
                        @Override
                        public void onSuccess(Object response) {
                            super.onSuccess(response);

                            // Save the configuration
                            DCMManager.sharedInstance().saveConfiguration();
                        }

                        @Override
                        public void onFailure(Exception e) {
                            super.onFailure(e);
                        }
                    });
                }
            }
        }
    }

    /**
     * Needs a non-empty RID and a device linked to a location with a non-empty key; otherwise the
     * callback gets a ServiceError with code -99 and no request is made.
     */
    public void updateTimezone(final Device device, final String timezone, final ServiceAgentCallback callback) {
        Log.d(TAG, "updateTimezone");

        final String rid = device.rid;
        final String locKey = device.location != null ? device.location.key : null;
        if (rid.isEmpty() || locKey == null || locKey.isEmpty()) {
            Log.e(TAG, "Unable to save data to the cloud due to missing RID or key values");
            if (callback != null) {
                callback.onFailure(new ServiceError(-99, "Unable to save data to the cloud due to missing RID or key values"));
            }
            return;
        }

        // The value is written under the "dcm.timezone" alias, and device.timezone is changed only
        // once the service confirms, so a failed write leaves the in-memory value as it was.
        ExositeAgent.sharedInstance().writeDatasourceUsingAlias(rid, locKey, "dcm.timezone", timezone, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);

                // Set the timezone (in memory level, app level)
                device.timezone = timezone;

                // Notify caller of the successful save
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(TAG, "Unable to save device timezone value to the cloud; error=" + e.getLocalizedMessage());
                // Every failed timezone write shows its own alert dialog before the caller's
                // callback runs.
                AlertHelper.showAlertDialog("Error", "Unable to save device timezone value to the cloud.  Error=" + e.getLocalizedMessage(), "Ok", "");

                // Notify caller of the failure
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        });
    }

    /**
     * Requests 17 aliases: desired status, door status, link status, fault and battery level for
     * each of the three door slots dps1 to dps3, plus the device-wide door_status_updated and
     * status values. The response is not used here, and the caller's callback gets null on
     * success. Requires device.location to be set.
     */
    public void updateImportantDatasourcesForDevice(final Device device, final ServiceAgentCallback callback) {
        ArrayList<Datasource> datasourceList = new ArrayList<>();
        datasourceList.add(new Datasource("", "dps1" + ".desired_status"));
        datasourceList.add(new Datasource("", "dps1" + ".door_status"));
        datasourceList.add(new Datasource("", "dps1" + ".link_status"));
        datasourceList.add(new Datasource("", "dps1" + ".fault"));
        datasourceList.add(new Datasource("", "dps1" + ".battery_level"));
        datasourceList.add(new Datasource("", "dps2" + ".desired_status"));
        datasourceList.add(new Datasource("", "dps2" + ".door_status"));
        datasourceList.add(new Datasource("", "dps2" + ".link_status"));
        datasourceList.add(new Datasource("", "dps2" + ".fault"));
        datasourceList.add(new Datasource("", "dps2" + ".battery_level"));
        datasourceList.add(new Datasource("", "dps3" + ".desired_status"));
        datasourceList.add(new Datasource("", "dps3" + ".door_status"));
        datasourceList.add(new Datasource("", "dps3" + ".link_status"));
        datasourceList.add(new Datasource("", "dps3" + ".fault"));
        datasourceList.add(new Datasource("", "dps3" + ".battery_level"));
        datasourceList.add(new Datasource("", "dcm.door_status_updated"));
        datasourceList.add(new Datasource("", "dcm.status"));
        ExositeAgent.sharedInstance().readDatasourcesForDevice(device.rid, device.location.key, datasourceList, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);

                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(TAG, "Invalid value for datasources response; error=" + e);

                // Set error
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        });
    }

    /**
     * Requests the same five per-door aliases as the device version, but only for this door's
     * index, plus dcm.status, six in all; a door with index 2 asks for "dps2.desired_status" and
     * so on. door.device and its location must be set.
     */
    public void updateImportantDatasourcesForDoor(final Door door, final ServiceAgentCallback callback) {
        ArrayList<Datasource> datasourceList = new ArrayList<>();
        datasourceList.add(new Datasource("", "dps" + door.index + ".desired_status"));
        datasourceList.add(new Datasource("", "dps" + door.index + ".door_status"));
        datasourceList.add(new Datasource("", "dps" + door.index + ".link_status"));
        datasourceList.add(new Datasource("", "dps" + door.index + ".fault"));
        datasourceList.add(new Datasource("", "dps" + door.index + ".battery_level"));
        datasourceList.add(new Datasource("", "dcm.status"));
        ExositeAgent.sharedInstance().readDatasourcesForDevice(door.device.rid, door.device.location.key, datasourceList, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);

                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(TAG, "Invalid value for datasources response; error=" + e);

                // Set error
                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        });
    }

    /**
     * Reads history through the datasource's own RID rather than an alias, so the datasource must
     * already be known to the device. A door with index 1 looks up "dps1.door_status", and a
     * missing door, device or datasource fails with code -99 before any request.
     */
    public void updateDoorStatusHistory(final Door door, final ServiceAgentCallback callback) {
        if (door == null || door.device == null) {
            if (callback != null) {
                callback.onFailure(new ServiceError(-99, "Missing Door or Door Device"));
            }
            return;
        }

        // Get the door status datasource
        String alias = "dps" + door.index + ".door_status";
        Datasource ds = door.device.datasourceByAlias(alias);
        if (ds == null) {
            if (callback != null) {
                callback.onFailure(new ServiceError(-99, "Unable to find datasource: " + alias));
            }
            return;
        }

        // Read the door status history
        ExositeAgent.sharedInstance().readDatasourceHistoryUsingDatasourceID(ds.rid, 100, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);

                // The history replaces the door's stored list and the same list is passed to the
                // caller.
                door.doorStatusHistory = (ArrayList)response;

                if (callback != null) {
                    callback.onSuccess(door.doorStatusHistory);
                }
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);

                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        });
    }

    /**
     * Works like updateDoorStatusHistory but reads the "desired_status_user" datasource and stores
     * the result in desiredStatusUserHistory.
     */
    public void updateDesiredStatusUserHistory(final Door door, final ServiceAgentCallback callback) {
        if (door == null || door.device == null) {
            if (callback != null) {
                callback.onFailure(new ServiceError(-99, "Missing Door or Door Device"));
            }
            return;
        }

        // Get the desired status user datasource
        String alias = "dps" + door.index + ".desired_status_user";
        Datasource ds = door.device.datasourceByAlias(alias);
        if (ds == null) {
            if (callback != null) {
                callback.onFailure(new ServiceError(-99, "Unable to find datasource: " + alias));
            }
            return;
        }

        // Read the desired status user history
        ExositeAgent.sharedInstance().readDatasourceHistoryUsingDatasourceID(ds.rid, 100, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);

                door.desiredStatusUserHistory = (ArrayList)response;

                if (callback != null) {
                    callback.onSuccess(door.desiredStatusUserHistory);
                }
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);

                if (callback != null) {
                    callback.onFailure(e);
                }
            }
        });
    }

    /**
     * On success the owner options object is replaced by the response cast unchecked; on failure
     * the previous options are kept.
     */
    public void getOwnerOptions(final CompletionCallback callback) {
        Log.d(TAG, "getOwnerOptions");

        ExositeAgent.sharedInstance().getOwnerOptions(new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);

                // Set the owner options
                ownerOptions = (InviteOwnerOptions)response;

                Log.d(TAG, "Get owner options succeeded");

                if (callback != null) {
                    callback.onCompletion(true, null);
                }
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                Log.e(TAG, "Get owner options failed; error=" + e);

                if (callback != null) {
                    callback.onCompletion(false, e);
                }
            }
        });
    }

    /**
     * Runs refreshConfiguration and then getInvites whatever the refresh result, so the caller's
     * callback carries the invite fetch's outcome, not the refresh's.
     * NOTIF_USER_DATA_REFRESH_SUCCESS is broadcast after the invite fetch whether or not either
     * call succeeded.
     */
    public void refreshUserData(final boolean saveDeviceToken, final CompletionCallback callback) {
        Log.d(TAG, "refreshUserData - saveDeviceToken=" + saveDeviceToken + ", callback=" + callback);

        // Show HUD to indicate to the user that the app is waiting
        ActivityHUD.sharedInstance().showHUD(this, "Refreshing Configuration", AppManager.getResourceString(R.string.ALERT_MESSAGE_WAIT_MINUTE), false);

        // Refresh the configuration
        DCMManager.sharedInstance().refreshConfiguration(saveDeviceToken, new CompletionCallback() {
            @Override
            public void onCompletion(boolean success, Object response) {
                super.onCompletion(success, response);

                // Get sent and received invitations
                DCMManager.sharedInstance().getInvites(new CompletionCallback() {
                    @Override
                    public void onCompletion(boolean success, Object response) {
                        super.onCompletion(success, response);

                        // Remove HUD to indicate to the user that we are no longer waiting
                        ActivityHUD.sharedInstance().hideHUD(this);

                        // Notify the system
                        AppHelper.sendBroadcast("NOTIF_USER_DATA_REFRESH_SUCCESS", null);

                        // Notify caller
                        if (callback != null) {
                            callback.onCompletion(success, response);
                        }
                    }
                });
            }
        });
    }

    /**
     * A call made while a refresh is running returns false with a null response at once, the same
     * as a failed refresh, so callers can't tell the two apart by the callback alone.
     */
    public void refreshConfiguration(final boolean saveDeviceToken, final CompletionCallback callback) {
        Log.d(TAG, "refreshConfiguration - saveDeviceToken=" + saveDeviceToken + ", callback=" + callback);

        // If already refreshing, skip
        if (isRefreshing) {
            if (callback != null) {
                callback.onCompletion(false, null);
            }
            return;
        }

        // Show HUD to indicate to the user that the app is waiting
        ActivityHUD.sharedInstance().showHUD(this, "Refreshing Configuration", AppManager.getResourceString(R.string.ALERT_MESSAGE_WAIT_MINUTE), false);

        // Set refreshing flag
        isRefreshing = true;
        isRefreshed = false;

        // Get the current configuration (copy reference).  Needed in case refresh fails
        final Configuration savedConfiguration = configuration;

        // Create a new configuration
        configuration = new Configuration();

        // Make request to refresh the configuration
        ExositeAgent.sharedInstance().refreshConfiguration(new ServiceAgentCallback() {
            // Success keeps the new configuration, saves it, updates the notification state,
            // writes the app version to each device and, when asked, registers the push token. The
            // last two run in the background with no callback, so the caller is notified before
            // they finish.
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);

                // Clear refreshing flag
                DCMManager.isRefreshing = false;
                DCMManager.isRefreshed = true;

                // Save the config
                DCMManager.sharedInstance().saveConfiguration();

                // Start up and shut down notifications for the device(s)
                AppManager.sharedInstance().updateNotificationDisabled();

                Log.i(TAG, "Data refreshed");

                // Update some app info on the server
                DCMManager.sharedInstance().saveAppInfoToServer(null);

                // Register the device token with the server
                if (saveDeviceToken) {
                    DCMManager.sharedInstance().registerDeviceTokenWithServer(null);
                }

                // Remove HUD to indicate to the user that we are no longer waiting
                ActivityHUD.sharedInstance().hideHUD(this);

                // Notify caller
                if (callback != null) {
                    callback.onCompletion(true, response);
                }
            }

            // isRefreshed stays false after a failure, and the callback gets false with a null
            // response rather than the exception.
            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);

                // Clear refreshing flag
                DCMManager.isRefreshing = false;

                // Set configuration to what it was before
                DCMManager.sharedInstance().configuration = savedConfiguration;

                Log.w(TAG, "Data unable to be refreshed");

                // Remove HUD to indicate to the user that we are no longer waiting
                ActivityHUD.sharedInstance().hideHUD(this);

                // Notify caller
                if (callback != null) {
                    callback.onCompletion(false, null);
                }
            }
        });
    }

    /**
     * Sends a value of the form "A:<brand key>:<device token>"; with brand key "k" and token "t"
     * that is "A:k:t". With no token or no active devices nothing is sent, and the callback still
     * reports success.
     */
    public void registerDeviceTokenWithServer(final CompletionCallback callback) {
        final String BRAND_KEY = AppController.sharedInstance().getResources().getString(R.string.BRAND_KEY);
        String value = "A:" + BRAND_KEY + ":" + NotificationManager.sharedInstance().deviceToken;

        // If no token or no devices, skip
        if (NotificationManager.sharedInstance().deviceToken == null || configuration.activeDeviceCount() == 0) {
            if (callback != null) {
                callback.onCompletion(true, null);
            }
            return;
        }

        // Save value
        ExositeAgent.sharedInstance().saveDeviceToken(value, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);

                if (callback != null) {
                    callback.onCompletion(true, response);
                }
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);

                if (callback != null) {
                    callback.onCompletion(false, e);
                }
            }
        });
    }

    /**
     * Uses the same format with the "AU:" prefix and goes through the same saveDeviceToken call as
     * registration. With no active devices nothing is sent and the callback reports success.
     */
    public void unregisterDeviceTokenWithServer(final CompletionCallback callback) {
        final String BRAND_KEY = AppController.sharedInstance().getResources().getString(R.string.BRAND_KEY);
        String value = "AU:" + BRAND_KEY + ":" + NotificationManager.sharedInstance().deviceToken;

        // If no devices, skip
        if (value == null || configuration.activeDeviceCount() == 0) {
            if (callback != null) {
                callback.onCompletion(true, null);
            }
            return;
        }

        // Save value
        ExositeAgent.sharedInstance().saveDeviceToken(value, new ServiceAgentCallback() {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);

                if (callback != null) {
                    callback.onCompletion(true, response);
                }
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);

                if (callback != null) {
                    callback.onCompletion(false, e);
                }
            }
        });
    }

    /**
     * Writes AppManager.appInfo to the "app.version" alias of every active device in every
     * location. A device's location key is used, or its own key if the location has none; a device
     * with neither counts as done without a request.
     */
    public void saveAppInfoToServer(final CompletionCallback callback) {
        // The callback fires once currentCount reaches this target, and success is taken from
        // whichever device finishes last. With three devices where the second write fails and the
        // third succeeds last, the callback reports true; if the failing write finishes last, it
        // reports false.
        final int finishCount = configuration.myDeviceCount();
        // With no devices counted, the callback reports success at once and no writes are made.
        if (finishCount == 0) {
            if (callback != null) {
                callback.onCompletion(true, null);
            }
            return;
        }

        // Reset count (incremented after each write)
        currentCount = 0;

        // Update some info on the server
        for (Location loc: configuration.locations) {
            for (Device dev: loc.activeDevices()) {
                final String rid = dev.rid;

                // Use location key and if none use the device key
                String locKey = loc.key;
                if (ValidationHelper.isEmptyString(locKey)) {
                    locKey = dev.key;
                }

                // If no key then bail out now
                if (ValidationHelper.isEmptyString(locKey)) {
                    // A key-less device still counts toward the target, so the callback can fire
                    // from here with success if it is the last one counted.
                    currentCount++;
                    if (currentCount == finishCount && callback != null) {
                        callback.onCompletion(true, null);
                    }
                    continue;
                }

                // Save the app version
                ExositeAgent.sharedInstance().writeDatasourceUsingAlias(rid, locKey, "app.version", AppManager.appInfo, new ServiceAgentCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        super.onSuccess(response);

                        // Keep track of the count of installations we have completed saving app info to
                        currentCount++;
                        if (currentCount == finishCount && callback != null) {
                            callback.onCompletion(true, null);
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        super.onFailure(e);
                        Log.d(TAG, "Write app.version error=" + e.getLocalizedMessage());

                        // Keep track of the count of installations we have completed saving app info to
                        currentCount++;
                        if (currentCount == finishCount && callback != null) {
                            callback.onCompletion(false, null);
                        }
                    }
                });
            }
        }
    }
}
