/*
 * Wraps a single owner setting, whether shares are allowed, and converts it to and from JSON under
 * the key "sharesAllowed".
 */
package com.welsavik.models;

import org.json.JSONObject;

import trikita.log.Log;

public class InviteOwnerOptions {

    public static String TAG = "InviteOwnerOptions";

    /**
     * Defaults to true, and stays true when the JSON is null or lacks a boolean "sharesAllowed",
     * because the failed read leaves the field alone.
     */
    public boolean sharesAllowed = true;


    /**
     * Always reports included, whatever the field holds.
     */
    public boolean isIncluded() {
        return true;
    }

    public static InviteOwnerOptions fromJSONObject(JSONObject jsonObj) {
        InviteOwnerOptions ownerOptions = new InviteOwnerOptions();
        ownerOptions.initFromJSONObject(jsonObj);
        return ownerOptions;
    }

    public void initFromJSONObject(JSONObject jsonObj) {

        if (jsonObj == null) {
            return;
        }

        try {
            this.sharesAllowed = jsonObj.getBoolean("sharesAllowed");

        } catch (Exception ex) {
            Log.e(TAG, "Unable to parse InviteOwnerOptions JSON object; error=" + ex.getLocalizedMessage());
        }

    }


    public JSONObject toJSONObject() {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("sharesAllowed", this.sharesAllowed);

        } catch (Exception ex) {
            Log.e(TAG, "Unable to convert InviteOwnerOptions to JSON object; error=" + ex.getLocalizedMessage());
        }

        return jsonObj;
    }
}
