package com.welsavik.models;

import com.lorribex.helpers.DateHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import trikita.log.Log;

/**
 * A Schedule defines _when_ a DoorCode should be able to be used or not used.
 */
public class Schedule implements Cloneable {

    public static String TAG = "Schedule";

    /**
     * The status of a Schedule.
     */
    public enum ScheduleStatus {
        /**
         * Invalid (-1) and Unknown (0) are distinct. fromValue and fromJsonString fall back to
         * Unknown, so Invalid only comes from -1 or "invalid".
         */
        Invalid(-1) { public String toString() { return "Invalid"; } },
        Unknown(0) { public String toString() { return "Unknown"; } },
        Pending(1) { public String toString() { return "Pending"; } },
        Accepted(2) { public String toString() { return "Accepted"; } },
        Canceled(3) { public String toString() { return "Canceled"; } },
        Paused(4) { public String toString() { return "Paused"; } };

        private static ScheduleStatus[] allValues = values();
        public int value;

        ScheduleStatus(int value) { this.value = value; }
        public static ScheduleStatus fromValue(int value) {
            for (ScheduleStatus enumValue : ScheduleStatus.allValues) {
                if (enumValue.value == value) { return enumValue; }
            }
            return Unknown;
        }

        public String toReadableString() { return toString(); }

        public String toJsonString() {
            if (this == Invalid) { return "invalid"; }
            else if (this == Unknown) { return "unknown"; }
            else if (this == Pending) { return "pending"; }
            else if (this == Accepted) { return "accepted"; }
            else if (this == Canceled) { return "canceled"; }
            else if (this == Paused) { return "paused"; }
            return "unknown";
        }

        public static ScheduleStatus fromJsonString(String jsonString)
        {
            for (ScheduleStatus enumValue : ScheduleStatus.allValues) {
                if (enumValue.toJsonString().equalsIgnoreCase(jsonString)) { return enumValue; }
            }
            return Unknown;
        }
    }

    /**
     * Defines the frequency of repeating availability for a given schedule.
     */
    public enum ScheduleRepeatFrequency {
        None(0) { public String toString() { return "None"; } },
        Daily(1) { public String toString() { return "Daily"; } },
        Weekly(2) { public String toString() { return "Weekly"; } };

        private static ScheduleRepeatFrequency[] allValues = values();
        public int value;

        ScheduleRepeatFrequency(int value) { this.value = value; }
        public static ScheduleRepeatFrequency fromValue(int value) {
            for (ScheduleRepeatFrequency enumValue : ScheduleRepeatFrequency.allValues) {
                if (enumValue.value == value) { return enumValue; }
            }
            return None;
        }

        public String toReadableString() { return toString(); }

        public String toJsonString() {
            if (this == None) { return "none"; }
            else if (this == Daily) { return "daily"; }
            else if (this == Weekly) { return "weekly"; }
            return "none";
        }

        public static ScheduleRepeatFrequency fromJsonString(String jsonString)
        {
            for (ScheduleRepeatFrequency enumValue : ScheduleRepeatFrequency.allValues) {
                if (enumValue.toJsonString().equalsIgnoreCase(jsonString)) { return enumValue; }
            }
            return None;
        }
    }

    //
    // Public properties
    //

    /**
     * A human-readable name or identifier for the Schedule.
     */
    public String name = null;

    /**
     * The current status of the Schedule.
     */
    public ScheduleStatus status = ScheduleStatus.Unknown;

    /**
     * The timezone of the schedule as defined by how Java TimeZone represents itself.
     */
    public String timezone = "America/Chicago";

    /**
     * The start date of the schedule.
     */
    public Date startDate = null;

    /**
     * The end date of the schedule.
     */
    public Date endDate = null;

    /**
     * The start time of the schedule.
     */
    public Date startTime = null;

    /**
     * The end time of the schedule.
     */
    public Date endTime = null;

    /**
     * The number of seconds between the device's current timezone and the schedule's timezone.
     * This is used as an offset to make the recurring events show up as the user expects them to
     * (in their own timezone) for daily/weekly schedules.
     */
    public int timeDelta = 0;

    /**
     * The frequency with which the schedule repeats.
     */
    public ScheduleRepeatFrequency repeatFreq = ScheduleRepeatFrequency.None;

    /**
     * The interval of the frequency.  For daily repeats, how many days it repeats on/off, for
     * weekly repeats, how many weeks between repeats.
     */
    public int repeatEvery = 0;

    /**
     * Optional end date to stop repeating.
     */
    public Date repeatEnd = null;

    /**
     * For weekly repeats, the days of the week the schedule repeats within (sun, mon, tue, wed,
     * thu, fri, sat).
     */
    public ArrayList<String> repeatDays = new ArrayList<>();

    /**
     * Indicates to Genie that this Schedule's rules should be seen by the end-user mobile app.
     */
    public boolean shareUserPortal = false;

    public DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
    public DateFormat displayDateFormatter = new SimpleDateFormat("MM-dd-yyyy");
    public DateFormat timeFormatter = new SimpleDateFormat("HH:mm");
    /**
     * "hh:mmaa" is the 12-hour display form, so 17:05 shows as "05:05PM". The two formatters
     * without the display prefix are the wire formats used for JSON.
     */
    public DateFormat displayTimeFormatter = new SimpleDateFormat("hh:mmaa");

    /**
     * Creates a new Schedule object from a given JSON object.
     * @param jsonObject A valid JSON representation of a Schedule.
     * @return A Schedule object created from the JSON representation; fields that could not be
     *  parsed keep their default values.
     */
    public static Schedule fromJSONObject(JSONObject jsonObject) {
        Schedule schedule = new Schedule();
        schedule.initFromJSONObject(jsonObject);
        return schedule;
    }

    /**
     * Gets the start date of the Schedule as a string.
     * @return The string representation of the start date.
     */
    public String startDateString() {
        // Check for a ::no start date::.
        if(startDate == null) { return ""; }
        return displayDateFormatter.format(startDate).trim();
    }

    /**
     * Gets the end date of the Schedule as a string.
     * @return The string representation of the end date.
     */
    public String endDateString() {
        // Check for a ::no end date:: (permanent access).
        if(endDate == null) { return ""; }
        return displayDateFormatter.format(endDate).trim();
    }

    /**
     * Gets the start time of the Schedule as a string.
     * @return The string representation of the start time.
     */
    public String startTimeString() {
        // Check for a ::no start time:: (all day long).
        if(startTime == null) { return ""; }
        return displayTimeFormatter.format(startTime).trim();
    }

    /**
     * Gets the end time of the Schedule as a string.
     * @return The string representation of the end time.
     */
    public String endTimeString() {
        // Check for a ::no end time:: (all day long).
        if(endTime == null) { return ""; }
        return displayTimeFormatter.format(endTime).trim();
    }

    /**
     * For weekly schedules, gets the string description of the days of the week it repeats on.
     * @return The day(s) the Schedule repeats on in string form (ie: "M TU W").
     */
    public String repeatDaysString() {
        // For example, ["mon","thu","sat"] gives "M TH SA". Only sun, sat and thu keep a second
        // letter, so tue shows as "T". Every entry must be non-empty or charAt throws.
        String string = "";
        for(String day : repeatDays) {
            String upperDay = day.toUpperCase();
            String dayString = "" + upperDay.charAt(0);
            if (upperDay.equals("SUN") || upperDay.equals("SAT") || upperDay.equals("THU")) { dayString += upperDay.charAt(1); }
            string += " " + dayString;
        }
        return string.trim();
    }

    /**
     * Gets the Schedule's "recurring" string that identifies how often and on what dates the
     * schedule recurs.
     * @return A string to display the Schedule's recurring properties (eg: "every 3 days",
     *  "every week on M TU TH", etc).
     */
    public String recurringString() {
        // Check for a ::no repeat:: (temporary access).
        if (this.repeatFreq == ScheduleRepeatFrequency.None) { return ""; }
        String string = this.repeatFreq.toReadableString();
        // Build a daily recurring schedule string.
        if (this.repeatFreq == ScheduleRepeatFrequency.Daily) {
            // repeatEvery is printed as it stands. Only exactly 1 gets the singular wording.
            if (this.repeatEvery == 1) { string = "every day"; }
            else { string = "every " + this.repeatEvery + " days"; }
        }
        // Build a weekly recurring schedule string.
        else if(this.repeatFreq == ScheduleRepeatFrequency.Weekly)
        {
            if (this.repeatEvery == 1) { string = "every week"; }
            else { string = "every " + this.repeatEvery + " weeks"; }
            if (this.repeatDays.size() > 0) { string += " on " + this.repeatDaysString(); }
            // The repeat end is shown only for weekly schedules, in the "MM-dd-yyyy" display form.
            if (this.repeatEnd != null) { string += " until " + displayDateFormatter.format(this.repeatEnd); }
        }
        return string.trim();
    }

    /**
     * Gets the Schedule's "date time range" string that identifies what dates and times the
     * schedule is active.
     * @return A string to display the Schedule's date and time range.
     */
    public String dateTimeRangeString() {
        // Start building the actual string representation of the schedule.
        String string = "";

        // Get the start and end dates of the schedule.  If it's a recurring schedule, only end
        //  dates really have any meaning for the time range.
        String startDateString = this.startDateString();
        String endDateString = this.endDateString();
        // Recurring schedules leave out the start date, yet the end date is still added whenever
        // its string differs from the start date's.
        if (this.repeatFreq == ScheduleRepeatFrequency.None) { string = startDateString; }

        // Determine if the end date needs to be included because it is different from the start
        //  date.
        boolean includeEndDate = !startDateString.equals(endDateString);

        // Get the start and end times.
        String startTimeString = this.startTimeString();
        String endTimeString = this.endTimeString();

        // Pieces are added in order: start time, " -" only when there is an end time, the end date
        // only when it differs from the start date, then the end time. With no end time but a
        // later end date, no dash appears.
        if (!startTimeString.isEmpty()) { string += " " + startTimeString; }
        if (!endTimeString.isEmpty()) { string += " -"; }
        if (includeEndDate) { string += " " + endDateString; }
        if (!endTimeString.isEmpty()) { string += " " + endTimeString; }

        return string.trim();
    }

    /**
     * Gets a human-readable display string detailing the Schedule of this DoorCode.
     * @return The human-readable string describing the details of the Schedule structure.
     */
    public String toReadableString() {
        String string = "";
        // A missing end date means "Full Access" before repeat settings are considered, so a
        // recurring schedule without an end date shows no recurrence.
        boolean noEndDate = (this.endDate == null);
        boolean noRepeat = (this.repeatFreq == ScheduleRepeatFrequency.None);

        // It's permanent access.
        if (noEndDate) { string = "Full Access"; }

        // It's uniquely recurring access.
        else if (!noRepeat) { string = "Recurring Access\n" + this.recurringString() + "\n" + this.dateTimeRangeString(); }

        // It's temporary access.
        else { string = "Temporary Access\n" + this.dateTimeRangeString(); }

        return string.trim();
    }

    /**
     * Determines if a given timestamp falls within the time/date window of the Schedule.  The
     * `timestamp` value will first have `timeDelta` applied to it as a means to adjust the
     * incoming time delta to be relative to the timezone of the Schedule.
     * @param timestamp The timestamp that represents the time the actionable event happened (the
     *                  current Date value typically).
     * @return An ActionableStatus value that helps determine if taking an action within the Invite
     *  at the specified time is a valid activity.
     */
    public Invite.ActionableStatus isTimestampInWindow(Date timestamp) {
        // Only the presence of a timezone is checked here. The shift itself was computed into
        // timeDelta when the JSON was parsed.
        if(this.timezone == null || this.timezone.isEmpty()) { return Invite.ActionableStatus.Invalid; }

        // Apply the timestamp delta between the start date and the schedule's timezone.
        Date inputDate = DateHelper.addSeconds(timestamp,this.timeDelta);

        // Start and end date is all-day long, so having the input date just outside either of
        //  those dates will make it outside the window.
        if(DateHelper.isGreaterThanDate(this.startDate, inputDate)) { return Invite.ActionableStatus.OutsideOfWindow; }

        // Get the schedule's window start date/time.  If there's no start time, its the very
        //  beginning of the day.
        Date startDate = DateHelper.mergeTime(this.startDate, this.startTime);

        // If the input time is before the schedule's window start time, it's outside of the
        //  window.
        if(DateHelper.isGreaterThanDate(startDate, inputDate)) { return Invite.ActionableStatus.OutsideOfWindow; }

        // If there's an end date for the schedule, use it.
        Date endDate;
        if(this.endDate != null) {
            // Get the schedule's window end date/time.  If there's no end time, it's the very end
            //  of the day.
            endDate = DateHelper.mergeTime(this.endDate, this.endTime);
        }
        // Else just use the start date as a template for the end time.
        else
        {
            // Get the end date/time.  If there's no end time, it's the very end of the day.
            endDate = DateHelper.mergeTime(this.startDate, this.endTime);
        }

        // It's a one-time deal, the date is the only deal.
        if (this.repeatFreq == ScheduleRepeatFrequency.None) {
            // If the input date is after the schedule's window end time, it's outside of the
            //  window.  Equal is ok, that is at the end of the schedule.
            if(DateHelper.isLessThanDate(endDate, inputDate)) { return Invite.ActionableStatus.OutsideOfWindow; }
        }
        else {
            // There's an end date on the repeating rule, check it.
            if(this.repeatEnd != null) {
                //  End of that day, the actual day specified is okay, that is the last day of
                //   the schedule.
                Date repeatEndDate = DateHelper.endOfDay(this.repeatEnd);
                if(DateHelper.isLessThanDate(repeatEndDate, inputDate)) { return Invite.ActionableStatus.OutsideOfWindow; }
            }

            // Find the millisecond difference between the start date and the end date.
            long millisSinceEventStart;
            // The length of one occurrence is the span from the merged start to the merged end
            // computed above.
            long startEndMillisDiff = DateHelper.millisecondsDifferent(startDate, endDate);

            // Find the last repeat date/time using the relevant criteria.
            Date lastRepeatDate;
            if (this.repeatFreq == ScheduleRepeatFrequency.Weekly) {
                // The input is passed as lastRepeatDate's startDate and the merged window start as
                // its startTime.
                lastRepeatDate = this.lastRepeatDate(inputDate, startDate);
            }
            else {
                // Daily occurrences are anchored to the input's own day only. An input earlier
                // than that day's start time gives a negative difference below and is outside,
                // even if the previous day's window would still be open.
                lastRepeatDate = DateHelper.mergeTime(inputDate, startDate);  // Daily always repeats today
            }
            // Null means no day in the eight searched matched repeatDays, for example when the
            // list is empty.
            if (lastRepeatDate == null) { return Invite.ActionableStatus.Invalid; }

            // If using the start date as a template with the most recent repeat date, find the difference.
            millisSinceEventStart = DateHelper.millisecondsDifferent(lastRepeatDate, inputDate);

            // Same as the check above for one-timers, but with the repeat small window.
            if(millisSinceEventStart < 0) { return Invite.ActionableStatus.OutsideOfWindow; }
            // A difference exactly equal to the span still counts as inside.
            if(millisSinceEventStart > startEndMillisDiff) { return Invite.ActionableStatus.OutsideOfWindow; }
        }

        return Invite.ActionableStatus.Actionable;
    }

    /**
     * Checks to see if a given date occurs on a matching day as specified by the Schedule object's
     * repeat rules.
     * @param date The date to check.
     * @return True if the specified date occurs on a repeat day of the Schedule, false otherwise.
     */
    public boolean isOnARepeatDay(Date date) {
        // Get the weekday of the specified date.
        Calendar calendar = Calendar.getInstance();
        // Calendar uses the device's default timezone to pick the weekday.
        calendar.setTime(date);
        int weekday = calendar.get(Calendar.DAY_OF_WEEK);

        // Determine if the weekday is represented in the days object set.
        for(String day : this.repeatDays) {
            // Entries must be exactly lowercase, such as "mon". "Mon" matches nothing here,
            // although repeatDaysString would still display it.
            if(weekday == Calendar.SUNDAY && day.equals("sun")) { return true; }
            if(weekday == Calendar.MONDAY && day.equals("mon")) { return true; }
            if(weekday == Calendar.TUESDAY && day.equals("tue")) { return true; }
            if(weekday == Calendar.WEDNESDAY && day.equals("wed")) { return true; }
            if(weekday == Calendar.THURSDAY && day.equals("thu")) { return true; }
            if(weekday == Calendar.FRIDAY && day.equals("fri")) { return true; }
            if(weekday == Calendar.SATURDAY && day.equals("sat")) { return true; }
        }

        return false;
    }

    /**
     * Focuses on weekly repeat rules only, finds the most recent date that is on a repeat day.
     * @param startDate A date to start considering, if the start date is on a match repeat day
     *                  that will be the last repeat date.
     * @param startTime The earliest time of day that is valid for a prospective repeat day.  If
     *                  the repeat day occurs before this time, then the search for the last valid
     *                  day will continue.
     * @return The most recent date prior to the `startDate` that is on a calendar day that is a
     *  repeat day within the Schedule contract.
     */
    public Date lastRepeatDate(Date startDate, Date startTime) {
        Date lastDate = null;

        // Search a week prior to the input date, return the first one that is on a repeat date.
        for(int idx = 0; idx < 8; idx++) {
            lastDate = DateHelper.addDays(startDate, -idx);
            if(this.isOnARepeatDay(lastDate)) {
                // Make sure the startDate at this day isn't before the start time.
                Date adjustedDate = DateHelper.mergeTime(lastDate, startTime);
                // Only a day whose start is strictly earlier than the given date counts. A match
                // that starts at or after it moves the search one more day back.
                if(DateHelper.isLessThanDate(adjustedDate,startDate)) { break; }
            }
            // Cleared on every miss, so a loop that ends without a break returns null.
            lastDate = null;
        }

        return lastDate != null ? DateHelper.mergeTime(lastDate, startTime) : lastDate;
    }

    /**
     * Initializes the Schedule with values from a JSON object representation.
     * @param jsonObject The JSON object to use to initialize the object.
     */
    public void initFromJSONObject(JSONObject jsonObject) {
        if (jsonObject == null) { return; }
        // name, status, shareUserPortal, repeatFreq, repeatEvery and repeatDays are required: a
        // missing one throws and ends the parse. The date and time keys are optional, and an empty
        // string counts as absent.
        try {
            this.name = jsonObject.getString("name");
            this.status = ScheduleStatus.fromJsonString(jsonObject.getString("status"));
            this.shareUserPortal = jsonObject.getBoolean("shareUserPortal");
            if (jsonObject.has("date") && !jsonObject.getString("date").isEmpty()) { this.startDate = dateFormatter.parse(jsonObject.getString("date")); } else { this.startDate = null; }
            if (jsonObject.has("startTime") && !jsonObject.getString("startTime").isEmpty()) { this.startTime = timeFormatter.parse(jsonObject.getString("startTime")); } else { this.startTime = null; }
            if (jsonObject.has("endDate") && !jsonObject.getString("endDate").isEmpty()) { this.endDate = dateFormatter.parse(jsonObject.getString("endDate")); } else { this.endDate = null; }
            if (jsonObject.has("endTime") && !jsonObject.getString("endTime").isEmpty()) {
                // This pairs with toJSONObject, which sends start plus one minute when there is no
                // end time. For example, start 08:00 goes out with end 08:01, 60 seconds apart,
                // which reads back as no end time. The limit of 65 leaves a few seconds over that
                // minute.
                this.endTime = timeFormatter.parse(jsonObject.getString("endTime"));

                // An end time within about a minute of the start time is treated as no end time.
                if(DateHelper.secondsDifferent(this.startTime, this.endTime) <= 65L) { this.endTime = null; }
            } else { this.endTime = null; }

            // Set the timezone and time delta.
            if (jsonObject.has("timezone") && !jsonObject.getString("timezone").isEmpty()) {
                // timezone and timeDelta change only when this key is present and non-empty.
                // Otherwise both keep their previous values.
                this.timezone = jsonObject.getString("timezone");

                // Calculate the number of seconds between the current time in the device's
                //  timezone and the schedule's timezone that was just pulled from JSON.
                this.timeDelta = 0;
                // For example, a schedule zone at UTC-5 (-18000000 ms) on a device at UTC-8
                // (-28800000 ms) gives 10800000 ms, so timeDelta is 10800 seconds. The offsets are
                // taken for this instant only, so a later daylight-saving change is not reflected
                // until the next parse.
                long millis = System.currentTimeMillis();
                TimeZone appTimeZone = TimeZone.getTimeZone(this.timezone);
                long appCurrentZoneOffset = TimeZone.getDefault().getOffset(millis);
                long appSetZoneOffset = appTimeZone.getOffset(millis);
                // An ID that TimeZone does not recognize counts as GMT, since getTimeZone maps
                // those to GMT.
                long millisDelta = appSetZoneOffset - appCurrentZoneOffset;
                this.timeDelta = (int) (millisDelta / 1000L);
            }

            this.repeatFreq = ScheduleRepeatFrequency.fromJsonString(jsonObject.getString("repeatFreq"));
            if (jsonObject.get("repeatEvery") != null) { this.repeatEvery = jsonObject.getInt("repeatEvery"); }
            if (jsonObject.has("repeatEnd") && !jsonObject.getString("repeatEnd").isEmpty()) { this.repeatEnd = dateFormatter.parse(jsonObject.getString("repeatEnd")); } else { this.repeatEnd = null; }
            // The list is replaced, not appended to, so re-parsing drops earlier days.
            this.repeatDays = new ArrayList<>();
            JSONArray repeatDaysArray = jsonObject.getJSONArray("repeatDays");
            for (int itemIdx = 0; itemIdx < repeatDaysArray.length(); itemIdx++) {
                this.repeatDays.add(repeatDaysArray.getString(itemIdx));
            }
        }
        catch(Exception err) {
            // Errors are only logged, and the Schedule stays partly filled.
            Log.e(TAG, "Unable to parse Schedule JSON object; error=" + err.getLocalizedMessage());
        }
    }

    /**
     * Converts the Schedule to a JSON object representation of itself.
     * @return The Schedule object represented in a JSON object.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonRoot = new JSONObject();
        try {
            if (this.name != null) { jsonRoot.put("name", this.name); }
            // Unknown is the default and is left out. Any other status, including Invalid, is
            // written.
            if (this.status != ScheduleStatus.Unknown) { jsonRoot.put("status", this.status.toJsonString()); }
            if (this.timezone != null) { jsonRoot.put("timezone", this.timezone); }
            jsonRoot.put("shareUserPortal", this.shareUserPortal);
            if (this.startDate != null) { jsonRoot.put("date", dateFormatter.format(this.startDate)); }
            if (this.endDate != null) { jsonRoot.put("endDate", dateFormatter.format(this.endDate)); }
            if (this.startTime != null) { jsonRoot.put("startTime", timeFormatter.format(this.startTime)); }
            if (this.endTime != null) { jsonRoot.put("endTime", timeFormatter.format(this.endTime)); }
            else if (this.startTime != null)
            {
                // Without an end time, send one minute after the start time.
                Date defaultEndTime = DateHelper.addMinutes(this.startTime, 1);
                jsonRoot.put("endTime", timeFormatter.format(defaultEndTime));
            }
            jsonRoot.put("repeatFreq", this.repeatFreq.toJsonString());
            jsonRoot.put("repeatEvery", this.repeatEvery);
            if (this.repeatEnd != null) { jsonRoot.put("repeatEnd", dateFormatter.format(this.repeatEnd)); }
            JSONArray repeatDaysArray = new JSONArray();
            for (String day : this.repeatDays) { repeatDaysArray.put(day); }
            jsonRoot.put("repeatDays", repeatDaysArray);
        }
        catch(Exception err) {
            Log.e(TAG, "Unable to convert Schedule to JSON object; error=" + err.getLocalizedMessage());
        }
        return jsonRoot;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone already copies every field, including the four formatters, which stay
        // shared. Only repeatDays gets a new list. The Date objects are shared with this Schedule.
        Schedule object = (Schedule) super.clone();
        object.name = this.name;
        object.status = this.status;
        object.timezone = this.timezone;
        object.startDate = this.startDate;
        object.endDate = this.endDate;
        object.startTime = this.startTime;
        object.endTime = this.endTime;
        object.timeDelta = this.timeDelta;
        object.repeatFreq = this.repeatFreq;
        object.repeatEvery = this.repeatEvery;
        object.repeatEnd = this.repeatEnd;
        object.repeatDays = new ArrayList<>(this.repeatDays);
        object.shareUserPortal = this.shareUserPortal;
        return object;
    }
}
