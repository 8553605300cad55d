/*
 * Models one door-opener rule (a condition, the door state it compares against, the action to take
 * and the doors it covers) and converts it to and from org.json objects. Four nested enums share
 * one pattern: each maps between an int value, a display string and a lowercase JSON token, and
 * falls back to Invalid when input matches nothing. fromJSONObject wraps initFromJSONObject, which
 * fills an existing instance field by field. toJSONObject writes the fields back and leaves out
 * null strings, a zero id and most Invalid enums. clone gives the copy its own doors list.
 */
package com.welsavik.models;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import trikita.log.Log;

/**
 * Open / close rules that define how a Genie Door Opener should behave in various actions and
 * situations.
 */
public class Rule implements Cloneable {

    /**
     * Used as the log tag in both catch blocks; it is public and not final, so any code can
     * reassign it.
     */
    public static String TAG = "Rule";

    /**
     * Defines the status of the rule.
     */
    public enum RuleStatus {
        Invalid(0) { public String toString() { return "Invalid"; } },
        Accepted(1) { public String toString() { return "Accepted"; } };

        /**
         * Caches values() once, so the lookups below do not build a new array on every call.
         */
        private static RuleStatus[] allValues = values();
        public int value;

        RuleStatus(int value) { this.value = value; }
        /**
         * Linear scan over the cached constants; an unmatched int such as 5 or -1 yields Invalid
         * rather than throwing.
         */
        public static RuleStatus fromValue(int value) {
            for (RuleStatus enumValue : RuleStatus.allValues) {
                if (enumValue.value == value) { return enumValue; }
            }
            return Invalid;
        }

        public String toReadableString() { return toString(); }

        /**
         * Lowercase wire token read back by fromJsonString; the trailing return is reached only by
         * a constant that has no branch above.
         */
        public String toJsonString() {
            if (this == Invalid) { return "invalid"; }
            else if (this == Accepted) { return "accepted"; }
            return "invalid";
        }

        /**
         * Matching is case-insensitive, so "ACCEPTED" maps to Accepted; null or any unknown token
         * gives Invalid, since equalsIgnoreCase(null) is false.
         */
        public static RuleStatus fromJsonString(String jsonString)
        {
            for (RuleStatus enumValue : RuleStatus.allValues) {
                if (enumValue.toJsonString().equalsIgnoreCase(jsonString)) { return enumValue; }
            }
            return Invalid;
        }
    }

    /**
     * Defines the Condition for the rule.
     */
    public enum RuleConditionType {
        Invalid(0) { public String toString() { return "Invalid"; } },
        DuringTimeRange(1) { public String toString() { return "During Time Range"; } },
        LongerThanDuration(2) { public String toString() { return "Longer Than Duration"; } },
        ByUser(3) { public String toString() { return "Operated By User"; } };

        private static RuleConditionType[] allValues = values();
        public int value;

        RuleConditionType(int value) { this.value = value; }
        public static RuleConditionType fromValue(int value) {
            for (RuleConditionType enumValue : RuleConditionType.allValues) {
                if (enumValue.value == value) { return enumValue; }
            }
            return Invalid;
        }

        public String toReadableString() { return toString(); }

        public String toJsonString() {
            if (this == Invalid) { return "invalid"; }
            else if (this == DuringTimeRange) { return "during_time_range"; }
            else if (this == LongerThanDuration) { return "longer_than_duration"; }
            else if (this == ByUser) { return "by_user"; }
            // No constant produces "unknown", and fromJsonString maps that token to Invalid.
            return "unknown";
        }

        public static RuleConditionType fromJsonString(String jsonString)
        {
            for (RuleConditionType enumValue : RuleConditionType.allValues) {
                if (enumValue.toJsonString().equalsIgnoreCase(jsonString)) { return enumValue; }
            }
            return Invalid;
        }
    }

    /**
     * Defines the Door State for comparing against the rule condition.
     */
    public enum RuleDoorState {
        Invalid(0) { public String toString() { return "Invalid"; } },
        Open(1) { public String toString() { return "Open"; } },
        Closed(2) { public String toString() { return "Closed"; } };

        private static RuleDoorState[] allValues = values();
        public int value;

        RuleDoorState(int value) { this.value = value; }
        public static RuleDoorState fromValue(int value) {
            for (RuleDoorState enumValue : RuleDoorState.allValues) {
                if (enumValue.value == value) { return enumValue; }
            }
            return Invalid;
        }

        public String toReadableString() { return toString(); }

        public String toJsonString() {
            if (this == Invalid) { return "invalid"; }
            else if (this == Open) { return "open"; }
            else if (this == Closed) { return "closed"; }
            // "none" is not matched by any constant's token, so fromJsonString turns it into
            // Invalid.
            return "none";
        }

        public static RuleDoorState fromJsonString(String jsonString)
        {
            for (RuleDoorState enumValue : RuleDoorState.allValues) {
                if (enumValue.toJsonString().equalsIgnoreCase(jsonString)) { return enumValue; }
            }
            return Invalid;
        }
    }

    /**
     * Defines the action to take on the door when rule conditions are met.
     */
    public enum RuleDoorAction {
        Invalid(0) { public String toString() { return "Invalid"; } },
        Open(1) { public String toString() { return "Open"; } },
        Close(2) { public String toString() { return "Close"; } };

        private static RuleDoorAction[] allValues = values();
        public int value;

        RuleDoorAction(int value) { this.value = value; }
        public static RuleDoorAction fromValue(int value) {
            for (RuleDoorAction enumValue : RuleDoorAction.allValues) {
                if (enumValue.value == value) { return enumValue; }
            }
            return Invalid;
        }

        public String toReadableString() { return toString(); }

        public String toJsonString() {
            if (this == Invalid) { return "invalid"; }
            else if (this == Open) { return "open"; }
            else if (this == Close) { return "close"; }
            // As with the door state, "none" reads back as Invalid.
            return "none";
        }

        public static RuleDoorAction fromJsonString(String jsonString)
        {
            for (RuleDoorAction enumValue : RuleDoorAction.allValues) {
                if (enumValue.toJsonString().equalsIgnoreCase(jsonString)) { return enumValue; }
            }
            return Invalid;
        }
    }

    //
    // Public properties
    //

    public int id = 0;
    /**
     * Stays null until parsed; toJSONObject omits null strings.
     */
    public String name = null;
    public String ownerName = null;
    public String ownerEmail = null;
    public boolean enabled = false;
    /**
     * initFromJSONObject replaces this list rather than appending to it, and clone copies the list
     * but not its elements.
     */
    public ArrayList<InviteDoor> doors = new ArrayList<>();

    public RuleStatus status = RuleStatus.Invalid;
    public RuleConditionType conditionType = RuleConditionType.Invalid;
    public String conditionUserEmail = null;
    public RuleDoorState conditionDoorState = RuleDoorState.Invalid;
    /**
     * Held in minutes; the JSON form is seconds, so 2 here is written as 120.
     */
    public int conditionDuration = 0;
    /**
     * Only the time of day matters: parsing with the "HH:mm" formatter puts the date on the epoch
     * day in the default timezone.
     */
    public Date conditionStartTime = null;
    public Date conditionEndTime = null;
    public RuleDoorAction doorAction = RuleDoorAction.Invalid;
    public boolean notifyCondition = false;

    public DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Per-instance formatter; SimpleDateFormat keeps mutable state, so a separate one per rule
     * avoids sharing one across rules.
     */
    public DateFormat timeFormatter = new SimpleDateFormat("HH:mm");

    /**
     * Creates a new Rule object from a given JSON object.
     * @param jsonObject A valid JSON representation of a Rule.
     * @return A Rule object created from the JSON representation; fields that could not be parsed
     * keep their default values.
     */
    public static Rule fromJSONObject(JSONObject jsonObject) {
        Rule rule = new Rule();
        rule.initFromJSONObject(jsonObject);
        return rule;
    }

    public void initFromJSONObject(JSONObject jsonObject) {
        if (jsonObject == null) { return; }
        // In org.json, get and getString throw on a missing key rather than returning null, so any
        // other absent key ends the parse in the catch below. Fields read before it keep their new
        // values; later ones keep whatever they held. The condition email and times are optional.
        try {
            // The JSON key for id is "lid", matching the key toJSONObject writes.
            this.id = jsonObject.getInt("lid");
            this.name = jsonObject.getString("name");
            this.ownerName = jsonObject.getString("owner_name");
            this.ownerEmail = jsonObject.getString("owner_email");
            if (jsonObject.get("enabled") != null) { this.enabled = jsonObject.getBoolean("enabled"); }
            this.status = RuleStatus.fromJsonString(jsonObject.getString("status"));
            this.conditionType = RuleConditionType.fromJsonString(jsonObject.getString("condition_type"));
            // optString with a null fallback leaves the email null when the key is absent, instead
            // of ending the parse.
            this.conditionUserEmail = jsonObject.optString("condition_user_email", null);
            this.conditionDoorState = RuleDoorState.fromJsonString(jsonObject.getString("condition_door_state"));
            // The duration is sent in seconds and kept in minutes.
            if (jsonObject.get("condition_duration") != null) { this.conditionDuration = jsonObject.getInt("condition_duration") / 60; }
            // opt returns null only for an absent key, which clears the field; a value that does
            // not parse as "HH:mm" throws ParseException and ends the parse in the catch.
            if (jsonObject.opt("condition_start_time") != null) { this.conditionStartTime = timeFormatter.parse(jsonObject.getString("condition_start_time")); } else { this.conditionStartTime = null; }
            if (jsonObject.opt("condition_end_time") != null) { this.conditionEndTime = timeFormatter.parse(jsonObject.getString("condition_end_time")); } else { this.conditionEndTime = null; }
            this.doorAction = RuleDoorAction.fromJsonString(jsonObject.getString("door_action"));
            if (jsonObject.get("notify_condition") != null) { this.notifyCondition = jsonObject.getBoolean("notify_condition"); }
            // The list is replaced before "doors" is read, so if that key is missing the rule ends
            // up with an empty list, not its previous doors.
            this.doors = new ArrayList<>();
            JSONArray doorsArray = jsonObject.getJSONArray("doors");
            for (int itemIdx = 0; itemIdx < doorsArray.length(); itemIdx++) {
                JSONObject object = doorsArray.getJSONObject(itemIdx);
                // Elements are built in array order; a non-object element throws, keeping only the
                // doors added before it.
                this.doors.add(InviteDoor.fromJSONObject(object));
            }
        }
        catch(Exception err) {
            // Errors are logged and swallowed, so callers get a partly filled rule with no signal
            // that parsing stopped early.
            Log.e(TAG, "Unable to parse Rule JSON object; error=" + err.getLocalizedMessage());
        }
    }

    /**
     * Reverses initFromJSONObject: enabled, status, condition_duration, notify_condition and doors
     * are always written, while the other keys appear only when set. Status is written even when
     * Invalid, as "invalid".
     */
    public JSONObject toJSONObject() {
        JSONObject jsonRoot = new JSONObject();
        try {
            if (this.id != 0) { jsonRoot.put("lid",this.id); }
            if (this.name != null) { jsonRoot.put("name", this.name); }
            if (this.ownerName != null) { jsonRoot.put("owner_name", this.ownerName); }
            if (this.ownerEmail != null) { jsonRoot.put("owner_email", this.ownerEmail); }
            jsonRoot.put("enabled", this.enabled);
            jsonRoot.put("status", this.status.toJsonString());
            if (this.conditionType != RuleConditionType.Invalid) { jsonRoot.put("condition_type", this.conditionType.toJsonString()); }
            if (this.conditionUserEmail != null) { jsonRoot.put("condition_user_email", this.conditionUserEmail); }
            if (this.conditionDoorState != RuleDoorState.Invalid) { jsonRoot.put("condition_door_state", this.conditionDoorState.toJsonString()); }
            // Minutes back to seconds, the inverse of the parse: 5 minutes becomes 300.
            jsonRoot.put("condition_duration", this.conditionDuration * 60);
            // Formats only hours and minutes, so a start of 07:30 is sent as "07:30" whatever date
            // the Date carries.
            if (this.conditionStartTime != null) { jsonRoot.put("condition_start_time", timeFormatter.format(this.conditionStartTime)); }
            if (this.conditionEndTime != null) { jsonRoot.put("condition_end_time", timeFormatter.format(this.conditionEndTime)); }
            if (this.doorAction != RuleDoorAction.Invalid) { jsonRoot.put("door_action", this.doorAction.toJsonString()); }
            jsonRoot.put("notify_condition", this.notifyCondition);
            JSONArray jsonArray = new JSONArray();
            // Each door is serialized by InviteDoor.toJSONObject in list order.
            for (InviteDoor door : this.doors) { jsonArray.put(door.toJSONObject()); }
            jsonRoot.put("doors", jsonArray);
        }
        catch(Exception err) {
            // On failure the keys put so far are still returned.
            Log.e(TAG, "Unable to convert Rule to JSON object; error=" + err.getLocalizedMessage());
        }
        return jsonRoot;
    }



    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone already copies every field shallowly, including both formatters, which the
        // copy shares with the original; the assignments below keep the same values except doors.
        Rule object = (Rule) super.clone();
        object.id = this.id;
        object.name = this.name;
        object.ownerName = this.ownerName;
        object.ownerEmail = this.ownerEmail;
        object.enabled = this.enabled;
        // A new list, so adding or removing doors on the copy leaves the original alone, though
        // both lists hold the same InviteDoor objects.
        object.doors = new ArrayList<>(this.doors);
        object.status = this.status;
        object.conditionType = this.conditionType;
        object.conditionUserEmail = this.conditionUserEmail;
        object.conditionDoorState = this.conditionDoorState;
        object.conditionDuration = this.conditionDuration;
        // The Date objects are shared, so calling setTime on either rule's start or end time
        // changes both.
        object.conditionStartTime = this.conditionStartTime;
        object.conditionEndTime = this.conditionEndTime;
        object.doorAction = this.doorAction;
        object.notifyCondition = this.notifyCondition;
        return object;
    }
}
