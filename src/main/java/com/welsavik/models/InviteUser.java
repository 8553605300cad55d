/*
 * Holds an invite recipient's name, email, allowed flag and schedule-override flag. It converts
 * them to and from JSON, with "override_schedule" as the JSON key for overrideSchedule.
 */
package com.welsavik.models;

import com.lorribex.helpers.ValidationHelper;

import org.json.JSONObject;

import trikita.log.Log;

public class InviteUser implements Cloneable {
	
	public static String TAG = "InviteUser";

	public String name			            = null;
	public String email		                = null;
    public boolean allowed                  = false;
    public boolean overrideSchedule         = false;


	
	/**
	 * Requires both a name and an email that ValidationHelper does not count as empty; missing
	 * either gives false.
	 */
	public boolean isIncluded() {

        if (this.name == null || ValidationHelper.isEmptyString(this.name)) {
            return false;
        }

        return this.email != null && !ValidationHelper.isEmptyString(this.email);


	}
	
	public static InviteUser fromJSONObject(JSONObject jsonObj) {
		InviteUser user = new InviteUser();
		user.initFromJSONObject(jsonObj);
		return user;
	}
	
	public void initFromJSONObject(JSONObject jsonObj) {
		
		if (jsonObj == null) {
			return;
		}
		
		// All four keys are required and read in order. A missing "allowed" stops the parse before
		// "override_schedule", leaving both flags at their earlier values, false by default.
		try {
			this.name = jsonObj.getString("name");
			this.email = jsonObj.getString("email");
            this.allowed = jsonObj.getBoolean("allowed");
			this.overrideSchedule = jsonObj.getBoolean("override_schedule");

        } catch (Exception ex) {
			Log.e(TAG, "Unable to parse InviteUser JSON object; error=" + ex.getLocalizedMessage());
		}
		
	}

	
	public JSONObject toJSONObject() {
		JSONObject jsonObj = new JSONObject();
		
		try {
			if (this.name != null) {
                jsonObj.put("name", this.name);
            }
			if (this.email != null) {
                jsonObj.put("email", this.email);
            }
            // Both flags are always written; name and email appear only when non-null.
            jsonObj.put("allowed", this.allowed);
            jsonObj.put("override_schedule", this.overrideSchedule);

		} catch (Exception ex) {
			Log.e(TAG, "Unable to convert InviteUser to JSON object; error=" + ex.getLocalizedMessage());
		}
		
		return jsonObj;
	}





    public Object clone() throws CloneNotSupportedException {

        // Every field is a String or a boolean, so the field copy from super.clone already gives
        // an independent recipient.
        InviteUser cloneObj = (InviteUser)super.clone();

        cloneObj.name = this.name;
        cloneObj.email = this.email;
        cloneObj.allowed = this.allowed;
        cloneObj.overrideSchedule = this.overrideSchedule;

        return cloneObj;
    }


}
