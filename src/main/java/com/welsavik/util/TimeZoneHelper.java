/*
 * Supplies lists of time zone IDs: every ID the runtime knows, or lists read from app string-array
 * resources. It can also put the device's current zone in front of any list that lacks it. The
 * resource lists need AppController.contextOfApplication to be set before they are read.
 */
package com.welsavik.util;

import com.welsavik.AppController;
import com.welsavik.AppSettings;
import com.welsavik.R;

import java.util.ArrayList;
import java.util.TimeZone;

public class TimeZoneHelper {

	/*
	 * === CLASS METHODS ================================================================================================================================================================
	 */

	public static String timezoneCurrentIdentifier() {
		String identifier = TimeZone.getDefault().getID();
		// Falls back to the app's configured default when the default zone reports no ID.
		if (identifier == null)
			identifier = AppSettings.DEFAULT_TIMEZONE;
		return identifier;
	}

	public static String[] timezonesAll() {
		return TimeZone.getAvailableIDs();
	}

	public static String[] timezonesNorthAmerican() {
		// Dereferences the application context directly, so calling this before that context is
		// assigned throws.
		return AppController.contextOfApplication.getResources().getStringArray(R.array.timezones_north_america);
	}

	public static String[] timezonesPopularUS() {
		return AppController.contextOfApplication.getResources().getStringArray(R.array.timezones_popular_us);
	}

	/**
	 * Builds a new list and leaves the input array untouched. The match is case-insensitive, so
	 * "america/chicago" counts as present when the current zone is "America/Chicago". For example,
	 * input ["America/Chicago","America/Denver"] with current "Europe/Oslo" gives
	 * ["Europe/Oslo","America/Chicago","America/Denver"]. If the current zone is present, the
	 * result is a plain copy in the same order. A null element throws in the comparison.
	 */
	public static ArrayList<String> timezonesWithCurrent(String[] timezones) {
		String currentIdentifier = TimeZoneHelper.timezoneCurrentIdentifier();
		ArrayList<String> timezonesWithCurrent = new ArrayList<String>();
		boolean found = false;
		for (String timezone : timezones) {
			if (timezone.compareToIgnoreCase(currentIdentifier) == 0) {
				found = true;
				break;
			}
		}
		if (!found)
			timezonesWithCurrent.add(currentIdentifier);
		for (String timezone : timezones)
			timezonesWithCurrent.add(timezone);
		return timezonesWithCurrent;
	}

}
