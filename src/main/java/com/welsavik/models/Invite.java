/*
 * Models a door-sharing invite: its doors, recipient, owner and Schedule, read from and written
 * back to JSON. The nested InviteDoor, InviteUser and Schedule each parse and serialize
 * themselves. Status checks are layered: isProperlyPopulated underlies isValid, which gates
 * isAccepted and isActive. isActive then asks isActionableNow, which runs calcActionableStatus and
 * stores its result in actionableStatus as a side effect. calcActionableStatus reads the device
 * configuration through DCMManager and the current time, so its answer can change between calls.
 */
package com.welsavik.models;

import com.welsavik.managers.DCMManager;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import trikita.log.Log;

public class Invite implements Cloneable {

	public static String TAG = "Invite";

	public int id						    = 0;
	/**
	 * Starts as an empty list, so the size checks in the status methods work even before any
	 * parse.
	 */
	public ArrayList<InviteDoor> doors       = new ArrayList<InviteDoor>();
	public Schedule schedule                = null;

    public InviteUser toUser                = null;

	public String ownerName                 = null;
	public String ownerEmail                = null;
	public String name                      = null;

    public ActionableStatus actionableStatus    = ActionableStatus.Invalid;


	/**
	 * Always returns an Invite; a null or partly bad object leaves defaults in the fields that
	 * were not reached.
	 */
	public static Invite fromJSONObject(JSONObject jsonObj) {
		Invite invite = new Invite();
		invite.initFromJSONObject(jsonObj);
		return invite;
	}

	public void initFromJSONObject(JSONObject jsonObj) {

		if (jsonObj == null) {
			return;
		}

		// getInt, getJSONArray and getJSONObject throw when "lid", "doors" or "schedule" is
		// absent. The catch then logs the error, and the fields assigned before the failure keep
		// their new values.
		try {
            this.id = jsonObj.getInt("lid");
            this.name = jsonObj.optString("name");

			// The door list is replaced before reading, so parsing into an existing Invite drops
			// its old doors.
			this.doors = new ArrayList<InviteDoor>();
			JSONArray doorsArray = jsonObj.getJSONArray("doors");
			for (int ii = 0; ii < doorsArray.length(); ii++) {
				JSONObject curObj = doorsArray.getJSONObject(ii);
				InviteDoor inviteDoor = InviteDoor.fromJSONObject(curObj);
				doors.add(inviteDoor);
			}

            JSONObject toObj = jsonObj.optJSONObject("to");
            if (toObj != null) {
                toUser = InviteUser.fromJSONObject(toObj);
            }


			JSONObject scheduleObj = jsonObj.getJSONObject("schedule");
			if (scheduleObj != null) {
				this.schedule = Schedule.fromJSONObject(scheduleObj);
			}

            // An empty or missing top-level name falls back to the schedule's name.
            if (this.schedule != null) {
                if (this.name == null || this.name.isEmpty()) {
                    this.name = this.schedule.name;
                }
            }


            // optString gives "" when a key is absent, so after a full parse the owner name is
            // never null; an absent owner email stays null.
            this.ownerName = jsonObj.optString("owner_name");
            this.ownerEmail = jsonObj.optString("owner_email", null);

		} catch (Exception ex) {
			Log.e(TAG, "Unable to parse InviteDoor JSON object; error=" + ex.getLocalizedMessage());
		}

	}


	public JSONObject toJSONObject() {
		JSONObject jsonObj = new JSONObject();

		try {
			// An id of 0 is treated as unset and omitted. "doors" is always written, even as an
			// empty array.
			if (this.id != 0) {
                jsonObj.put("lid", this.id);
            }
            if (this.name != null) {
                jsonObj.put("name", this.name);
            }
            if (this.toUser != null) {
                jsonObj.put("to", this.toUser.toJSONObject());
            }

			// doors
			JSONArray doorsArray= new JSONArray();
			for (InviteDoor inviteDoor : this.doors) {
				JSONObject doorObj = inviteDoor.toJSONObject();
				doorsArray.put(doorObj);
			}
			jsonObj.put("doors", doorsArray);

			if (this.schedule != null) {
				jsonObj.put("schedule", this.schedule.toJSONObject());
			}
		    if (this.ownerName != null) {
                jsonObj.put("owner_name", this.ownerName);
            }
			if (this.ownerEmail != null) {
                jsonObj.put("owner_email", this.ownerEmail);
            }

		} catch (Exception ex) {
			Log.e(TAG, "Unable to convert InviteDoor to JSON object; error=" + ex.getLocalizedMessage());
		}

		return jsonObj;
	}


    /**
     * Full access depends only on the schedule's shareUserPortal flag; a missing schedule gives
     * false.
     */
    public boolean isFullAccess() {
        if (this.schedule == null) {
            return false;
        }

        if (!this.schedule.shareUserPortal) {
            return false;
        }

        return true;
    }


    public boolean isRecurringAccess() {

        if (this.schedule == null) {
            return false;
        }

        // Full-access shares are never reported as recurring.
        if (isFullAccess()) {
            return false;
        }

        return (this.schedule.repeatFreq != Schedule.ScheduleRepeatFrequency.None);
    }


    /**
     * Needs a schedule, at least one of ownerEmail or toUser, at least one door, and a schedule
     * status other than Unknown.
     */
    public boolean isProperlyPopulated() {

        if (this.schedule == null) {
            return false;
        }

        if (this.ownerEmail == null && this.toUser == null) {
            return false;
        }

        if (this.doors.size() == 0) {
            return false;
        }

        if (this.schedule.status == Schedule.ScheduleStatus.Unknown) {
            return false;
        }

        return true;
    }


    /**
     * Both Accepted and Paused count as accepted here, unlike isActive, which requires Accepted.
     */
    public boolean isAccepted() {
        if (!isValid()) return false;

        if (this.schedule.status == Schedule.ScheduleStatus.Accepted) {
            return true;
        } else if (this.schedule.status == Schedule.ScheduleStatus.Paused) {
            return true;
        }

        return false;
    }


    public boolean isValid() {
        if (!isProperlyPopulated()) {
            return false;
        }
        return this.schedule.status != Schedule.ScheduleStatus.Invalid;
    }


    /**
     * Calling this also refreshes actionableStatus through isActionableNow, even when the final
     * answer is false.
     */
    public boolean isActive() {
		if (!isValid()) {
			return false;
		}

        if (this.schedule.status != Schedule.ScheduleStatus.Accepted) {
            return false;
        }

        if (!isActionableNow()) {
            return false;
        }

		return true;
	}


	/**
	 * Recomputes the status on each call and caches it in actionableStatus for later reads.
	 */
	public boolean isActionableNow() {

        this.actionableStatus = calcActionableStatus();
        return (this.actionableStatus == Invite.ActionableStatus.Actionable);
	}


    /**
     * Checks run in a fixed order and the first match wins. A missing schedule or empty door list
     * gives Invalid. A recipient who is not allowed gives NotAllowed before any schedule status is
     * consulted. Pending, Canceled, Paused and Invalid schedule states come next, and full access
     * returns Actionable without checking any time window. For example, a Paused schedule with a
     * disallowed user reports NotAllowed, not Paused.
     */
    public ActionableStatus calcActionableStatus() {

        ActionableStatus newStatus = Invite.ActionableStatus.Invalid;

        if (this.schedule == null) {
            newStatus = ActionableStatus.Invalid;
            return newStatus;
        }

        if (this.doors.size() == 0) {
            newStatus = ActionableStatus.Invalid;
            return newStatus;
        }

        if (this.toUser != null) {
            if (!this.toUser.allowed) {
                newStatus = ActionableStatus.NotAllowed;
                return newStatus;
            }
        }

        if (this.schedule.status == Schedule.ScheduleStatus.Pending) {
            newStatus = ActionableStatus.Pending;
            return newStatus;
        }

        if (this.schedule.status == Schedule.ScheduleStatus.Canceled) {
            newStatus = ActionableStatus.Canceled;
            return newStatus;
        }

        if (this.schedule.status == Schedule.ScheduleStatus.Paused) {
            newStatus = ActionableStatus.Paused;
            return newStatus;
        }

        if (this.schedule.status == Schedule.ScheduleStatus.Invalid) {
            newStatus = ActionableStatus.Invalid;
            return newStatus;
        }

        if (this.isFullAccess()) {
            newStatus = ActionableStatus.Actionable;
            return newStatus;
        }


        // A door the user holds through a share location counts as already fully shared.
        InviteDoor inviteDoor = this.doors.get(0);
        // Only the first door is looked up. A missing rid, unknown device or device without a
        // location skips to the time-window check.
        if (inviteDoor.rid != null) {
            Device device = DCMManager.sharedInstance().configuration.deviceByRID(inviteDoor.rid);
            if (device != null) {
                if (device.location != null) {
                    if (device.location.isShare()) {
                        newStatus = ActionableStatus.HasFullShare;
                        return newStatus;
                    }
                }
            }
        }


        // The current time is taken here, so the same invite can move between Actionable and
        // another window status from call to call.
        Date nowTS = new Date();
        newStatus = this.schedule.isTimestampInWindow(nowTS);
        return newStatus;
    }



    public enum InviteAction {

        Unknown     (0) { @Override public String toString() { return "Unknown"; } },
        Accept		(1) { @Override public String toString() { return "Accept"; } },
        Decline		(2) { @Override public String toString() { return "Decline"; } },
        Enable      (3) { @Override public String toString() { return "Enable"; } },
        Disable     (4) { @Override public String toString() { return "Disable"; } };

		public int value;
        private static InviteAction[] allValues = values();
		
		private InviteAction(int value) {
			this.value = value;
		}
		
		/**
		 * Looks up by the value field; an unknown number gives Unknown.
		 */
		public static InviteAction fromValue(int n) {
			for(InviteAction action : allValues) {
				if(action.value == n) {
					return action;
				}
			}
			return Unknown;
		}

        public String toReadableString() {
            String str = this.toString();
            return str;
        }

        /**
         * Produces the lower-case word used in JSON, separate from the capitalized toString label.
         */
        public String toJsonString() {

            String str = "unknown";
            if (this == Unknown) {
                str = "unknown";
            } else if (this == Accept) {
                str = "accept";
            } else if (this == Decline) {
                str = "decline";
            } else if (this == Enable) {
                str = "enable";
            } else if (this == Disable) {
                str = "disable";
            }
            return str;
        }
    }



    public enum InviteDoorAction {

        Unknown     (0) { @Override public String toString() { return "Unknown"; } },
        Open		(1) { @Override public String toString() { return "Open"; } },
        Close		(2) { @Override public String toString() { return "Close"; } };

        public int value;
        private static InviteDoorAction[] allValues = values();

        private InviteDoorAction(int value) {
            this.value = value;
        }

        /**
         * Any number other than 1 or 2 maps to Unknown.
         */
        public static InviteDoorAction fromValue(int n) {
            for(InviteDoorAction action : allValues) {
                if(action.value == n) {
                    return action;
                }
            }
            return Unknown;
        }

        public String toReadableString() {
            String str = this.toString();
            return str;
        }

        /**
         * Gives the lower-case JSON word; the fallback "unknown" covers every other case.
         */
        public String toJsonString() {

            String str = "unknown";
            if (this == Unknown) {
                str = "unknown";
            } else if (this == Open) {
                str = "open";
            } else if (this == Close) {
                str = "close";
            }
            return str;
        }
    }

    public enum ActionableStatus {

        Invalid         (0) { @Override public String toString() { return "Invalid"; } },
        Actionable      (1) { @Override public String toString() { return "Actionable"; } },
        OutsideOfWindow (2) { @Override public String toString() { return "OutsideOfWindow"; } },
        Pending         (3) { @Override public String toString() { return "Pending"; } },
        Canceled        (4) { @Override public String toString() { return "Canceled"; } },
        Paused          (5) { @Override public String toString() { return "Paused"; } },
        NotAllowed      (6) { @Override public String toString() { return "NotAllowed"; } },
        NoSharesAllowed (7) { @Override public String toString() { return "NoSharesAllowed"; } },
        HasFullShare    (8) { @Override public String toString() { return "HasFullShare"; } };

        public int value;
        private static ActionableStatus[] allValues = values();

        private ActionableStatus(int value) {
            this.value = value;
        }

        /**
         * Unmatched numbers fall back to Invalid.
         */
        public static ActionableStatus fromValue(int n) {
            for(ActionableStatus status : allValues) {
                if(status.value == n) {
                    return status;
                }
            }
            return Invalid;
        }

        /**
         * Only the four multi-word states get a spaced label; the others reuse toString unchanged.
         */
        public String toReadableString() {
            String str = this.toString();
            if (this == NotAllowed) {
                str = "Not Allowed";
            } else if (this == OutsideOfWindow) {
                str = "Outside Window";
            } else if (this == NoSharesAllowed) {
                str = "No Shares Allowed";
            } else if (this == HasFullShare) {
                str = "Has Full Share";
            }


            return str;
        }
    }


    @Override
    public Object clone() throws CloneNotSupportedException {

        // super.clone copies every field first. The steps below then give the copy its own toUser
        // and Schedule objects.
        Invite cloneObj = (Invite)super.clone();

        cloneObj.id = this.id;
        cloneObj.name = this.name;

        cloneObj.ownerName = this.ownerName;
        cloneObj.ownerEmail = this.ownerEmail;

        if (this.toUser == null) {
            cloneObj.toUser = null;
        } else {
            cloneObj.toUser = (InviteUser)this.toUser.clone();
        }

        cloneObj.actionableStatus = this.actionableStatus;


        // The list is new, but it holds the same InviteDoor objects, so editing a door through the
        // clone also changes the original.
        cloneObj.doors = new ArrayList<InviteDoor>(this.doors);

        if (this.schedule == null) {
            cloneObj.schedule = null;
        } else {
            cloneObj.schedule = (Schedule)this.schedule.clone();
        }

        return cloneObj;
    }
}
