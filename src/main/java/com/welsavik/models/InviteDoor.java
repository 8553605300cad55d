/*
 * Identifies one door within an invite by device rid and door number, and carries the device and
 * door display names. It can be built from a Door and its Device, or from a JSON object. It
 * serializes back with the keys "rid", "door", "dcm_name" and "door_name". actionable_status is
 * neither parsed nor written, so it survives only in memory.
 */
package com.welsavik.models;

import org.json.JSONObject;

import trikita.log.Log;

public class InviteDoor {

	public static String TAG = "InviteDoor";

	public String rid		= null;
	public int door_num		= 0;
	public String dcm_name	= null;
	public String door_name	= null;
    public Invite.ActionableStatus actionable_status = Invite.ActionableStatus.Invalid;



	public InviteDoor() {
	}

	public InviteDoor(String in_rid, int in_doorNum, String in_dcmName, String in_doorName) {

		this.rid = in_rid;
		this.door_num = in_doorNum;
		this.dcm_name = in_dcmName;
		this.door_name = in_doorName;

        this.actionable_status = Invite.ActionableStatus.Invalid;
    }


    public static InviteDoor fromDoor(Door door) {
        InviteDoor doorObj = new InviteDoor();
        doorObj.initFromDoor(door);
        return doorObj;
    }

    /**
     * Reads through doorObj.device. A Door without a device throws inside the try, the error is
     * logged, and rid and later fields keep their previous values.
     */
    public void initFromDoor(Door doorObj) {

        if (doorObj == null) {
            return;
        }

        try {
            this.rid = doorObj.device.rid;
            this.door_num = doorObj.index;
            this.dcm_name = doorObj.device.name;
            this.door_name = doorObj.name;

        } catch (Exception ex) {
            Log.e(TAG, "Unable to parse InviteDoor Door object; error=" + ex.getLocalizedMessage());
        }

    }


	public static InviteDoor fromJSONObject(JSONObject jsonObj) {
		InviteDoor inviteDoor = new InviteDoor();
		inviteDoor.initFromJSONObject(jsonObj);
		return inviteDoor;
	}

	public void initFromJSONObject(JSONObject jsonObj) {

		if (jsonObj == null) {
			return;
		}

		// All four keys are required. Reading stops at the first missing one, so any fields before
		// it keep their new values.
		try {
			this.rid = jsonObj.getString("rid");
			this.door_num = jsonObj.getInt("door");
			this.dcm_name = jsonObj.getString("dcm_name");
			this.door_name = jsonObj.getString("door_name");

		} catch (Exception ex) {
			Log.e(TAG, "Unable to parse InviteDoor JSON object; error=" + ex.getLocalizedMessage());
		}

	}


	public JSONObject toJSONObject() {
		JSONObject jsonObj = new JSONObject();

		try {
			if (this.rid != null) {
                jsonObj.put("rid", this.rid);
            }
			// The door number is always written, even when it is the default 0; the string fields
			// are written only when non-null.
			jsonObj.put("door", this.door_num);
			if (this.dcm_name != null) {
                jsonObj.put("dcm_name", this.dcm_name);
            }
			if (this.door_name != null) {
                jsonObj.put("door_name", this.door_name);
            }

		} catch (Exception ex) {
			Log.e(TAG, "Unable to convert InviteDoor to JSON object; error=" + ex.getLocalizedMessage());
		}

		return jsonObj;
	}
}
