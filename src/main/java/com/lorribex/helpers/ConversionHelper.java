/*
 * Static conversions between Date and text, currency formatting, address assembly and JSON-to-map
 * copying. It uses fixed patterns, UTC Zulu form, or the device's preferred date and time formats.
 * Parsing methods log and return null on failure instead of throwing. Everything except the Zulu
 * methods uses the default time zone and locale.
 */
package com.lorribex.helpers;

import android.text.format.DateFormat;

import com.welsavik.AppController;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

public class ConversionHelper {

    private final static String TAG = "ConversionHelper";

    /**
     * The year is taken in the default time zone and returned as text.
     */
    public static String currentYearFromDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return "" + calendar.get(Calendar.YEAR);
    }

    /**
     * Produces "01/01/" plus the current year, matching the MM/dd/yyyy pattern that
     * firstDayOfYearDate parses.
     */
    public static String firstDayOfYearDateString() {
        Date date = new Date();
        return "01/01/" + currentYearFromDate(date);
    }

    public static Date firstDayOfYearDate() {
        Date date = new Date();
        String dateString = "01/01/" + currentYearFromDate(date);
        // Parsed in the default time zone, so the result is local midnight at the start of the
        // year.
        return convertStringToDate(dateString, "MM/dd/yyyy");
    }

    public static String convertDateToString(Date date, String format) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);

        return simpleDateFormat.format(calendar.getTime());
    }

    /**
     * Formats only the date part with the date format from the user's device settings, so the day,
     * month and year order follows their locale.
     */
    public static String convertDateToPreferenceDateString(Date date, boolean timeValuesAsUTC) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        long longValue = calendar.getTimeInMillis();

        java.text.DateFormat dateFormat = DateFormat.getDateFormat(AppController.contextOfApplication);

        Date dateValue = new Date(longValue);
        String dateString = dateFormat.format(dateValue);

        return dateString;
    }

    /**
     * Formats only the time part with the user's time format, which follows their 12- or 24-hour
     * setting.
     */
    public static String convertDateToPreferenceTimeString(Date date, boolean timeValuesAsUTC) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        long longValue = calendar.getTimeInMillis();

        java.text.DateFormat dateFormat = DateFormat.getTimeFormat(AppController.contextOfApplication);

        Date dateValue = new Date(longValue);
        String dateString = dateFormat.format(dateValue);

        return dateString;
    }

    public static String convertDateToStringZulu(Date date) {
        // The 'Z' is a literal in the pattern; the output is true UTC only because the formatter's
        // zone is set to UTC on the next line.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(date);
    }

    /**
     * Any failure, including a bad pattern, unparseable text or null input, is logged and yields
     * null.
     */
    public static Date convertStringToDate(String dateString, String format) {
        Date date = null;

        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
            date = simpleDateFormat.parse(dateString);
        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex);
            date = null;
        }

        return date;
    }

    /**
     * Reverses convertDateToStringZulu. Input must match the pattern exactly, so text with
     * fractional seconds before the Z does not match and gives null.
     */
    public static Date convertZuluStringToDate(String dateString) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return simpleDateFormat.parse(dateString);
        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex);
            return null;
        }
    }

    /**
     * Uses the default locale's currency; under a US locale, 1234.5 becomes "$1,234.50".
     */
    public static String convertToCurrencyString(double amount) {
        return NumberFormat.getCurrencyInstance().format(amount);
    }

    /**
     * Empty or missing parts are skipped. Example: "1 Main St", null, "Springfield", "IL", "62701"
     * gives "1 Main St\nSpringfield, IL  62701" in multi-line mode, or "1 Main St Springfield IL
     * 62701" in single-line mode. State and zip are always joined by two spaces.
     */
    public static String convertAddressToString(String streetLine1, String streetLine2, String city, String state, String zipCode, boolean singleLine) {
        StringBuffer addressStringBuffer = new StringBuffer();

        boolean hasCity = false;
        boolean hasState = false;
        boolean hasZipcode = false;

        hasCity = ValidationHelper.isNonEmptyString(city);
        hasState = ValidationHelper.isNonEmptyString(state);
        hasZipcode = ValidationHelper.isNonEmptyString(zipCode);

        if (ValidationHelper.isNonEmptyString(streetLine1)) {
            addressStringBuffer.append(streetLine1);
            addressStringBuffer.append(singleLine ? " " : "\n");
        }

        if (ValidationHelper.isNonEmptyString(streetLine2)) {
            addressStringBuffer.append(streetLine2);
            addressStringBuffer.append(singleLine ? " " : "\n");
        }

        if (hasCity) {
            addressStringBuffer.append(city);
            if (hasState) {
                addressStringBuffer.append(singleLine ? " " : ", ");
            }
        }

        if (hasState) {
            addressStringBuffer.append(state);
            if (hasZipcode) {
                addressStringBuffer.append("  ");
            }
        }

        if (hasZipcode) {
            addressStringBuffer.append(zipCode);
        }

        return addressStringBuffer.toString();
    }

    /**
     * Copies every top-level key with its value read as a string. A JSONException during the copy
     * returns null instead of a partial map.
     */
    public static HashMap<String, String> convertJSONObjectToHashMap(JSONObject jsonObject) {
        HashMap<String, String> hashMap = new HashMap<String, String>();

        try {
            Iterator iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                String value = jsonObject.getString(key);
                hashMap.put(key, value);
            }
        } catch (JSONException ex) {
            Log.e(TAG, "Unable to parse JSON: " + ex.getLocalizedMessage());
            ex.printStackTrace();
            hashMap = null;
        }

        return hashMap;
    }
}
