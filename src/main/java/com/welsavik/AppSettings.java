/*
 * Static holder of app-wide settings: a few mutable startup flags and a notification-sound switch,
 * plus final constants read from boolean, string and integer resources through AppManager helpers.
 * The final values are computed once, when the JVM first initializes the class (for example when
 * AppController.onCreate reads LOGGING_LEVEL). They never change afterwards, so a changed resource
 * value takes effect only in a new process.
 */
package com.welsavik;

import com.welsavik.managers.AppManager;

import trikita.log.Log;

/**
 * The class representing the application-wide settings (such as constants and initialization flags).
 */
@SuppressWarnings("WeakerAccess")
public class AppSettings {

    /* initialization flags */

    public static boolean shouldDelayForSplash = true;
    /**
     * These flags are plain static fields, so any code can flip them at runtime. A change lasts
     * only for the life of the process, and each new process starts with them true again.
     */
    public static boolean shouldCheckAppReady = true;
    public static boolean shouldWaitForAppReady = true;
    public static boolean shouldRefreshUserData = true;

    /* global constants */

    public final static  boolean DEBUG = AppManager.getResourceBoolean(R.bool.DEBUG_MODE);
    /**
     * Reads the same DEBUG_MODE resource as DEBUG, so the two always hold equal values.
     */
    public final static  boolean DEBUG_MODE = AppManager.getResourceBoolean(R.bool.DEBUG_MODE);
    public final static  boolean TEST_MODE = AppManager.getResourceBoolean(R.bool.TEST_MODE);
    public final static  boolean TEST_USE_DEFAULTS = AppManager.getResourceBoolean(R.bool.TEST_USE_DEFAULTS);
    public final static  boolean TEST_PRELOAD_DATA = AppManager.getResourceBoolean(R.bool.TEST_PRELOAD_DATA);
    public final static  boolean SETUP_SHOULD_SAVE_TO_SERVER = AppManager.getResourceBoolean(R.bool.SETUP_SHOULD_SAVE_TO_SERVER);
    public final static  boolean SETUP_SHOULD_CONNECT_TO_DCM = AppManager.getResourceBoolean(R.bool.SETUP_SHOULD_CONNECT_TO_DCM);
    public final static  boolean DEV_SERVER = AppManager.getResourceBoolean(R.bool.DEV_SERVER);
    public final static  boolean ALLOW_IDCM = AppManager.getResourceBoolean(R.bool.ALLOW_IDCM);

    /**
     * DEFAULT_TIMEZONE becomes an invite's schedule timezone when none of the invite's doors maps
     * to a known device.
     */
    public final static  String  BRAND_KEY = AppManager.getResourceString(R.string.BRAND_KEY);
    public final static  String  DEFAULT_TIMEZONE = AppManager.getResourceString(R.string.DEFAULT_TIMEZONE);

    /**
     * Derived from DEBUG: a true DEBUG_MODE resource gives verbose logging (Log.V), otherwise info
     * level (Log.I), and AppController applies this level in onCreate.
     */
    public final static  int     LOGGING_LEVEL = DEBUG ? Log.V : Log.I;

    /**
     * Delays and timeouts come straight from integer resources; nothing here applies a unit, a
     * default or a range check.
     */
    public final static  int     SPLASH_DELAY = AppManager.getResourceInteger(R.integer.SPLASH_DELAY);
    public final static  int     CONNECT_DELAY = AppManager.getResourceInteger(R.integer.CONNECT_DELAY);
    public final static  int     CHECK_DELAY = AppManager.getResourceInteger(R.integer.CHECK_DELAY);
    public final static  int     MESSAGE_DELAY = AppManager.getResourceInteger(R.integer.MESSAGE_DELAY);
    public final static  int     CONNECT_TIMEOUT = AppManager.getResourceInteger(R.integer.CONNECT_TIMEOUT);
    public final static  int     STATUS_TIMEOUT = AppManager.getResourceInteger(R.integer.STATUS_TIMEOUT);
    public final static  int     HUD_TIMEOUT = AppManager.getResourceInteger(R.integer.HUD_TIMEOUT);
    public final static  int     LONG_STATUS_TIMEOUT = AppManager.getResourceInteger(R.integer.LONG_STATUS_TIMEOUT);
    public final static  int     LONG_TIMER_REPEAT_DELAY = AppManager.getResourceInteger(R.integer.LONG_TIMER_REPEAT_DELAY);
    /**
     * The three battery thresholds are separate resources, and nothing here checks that green,
     * yellow and red are in order.
     */
    public final static  int     MIN_BATTERY_GREEN = AppManager.getResourceInteger(R.integer.MIN_BATTERY_GREEN);
    public final static  int     MIN_BATTERY_YELLOW = AppManager.getResourceInteger(R.integer.MIN_BATTERY_YELLOW);
    public final static  int     MIN_BATTERY_RED = AppManager.getResourceInteger(R.integer.MIN_BATTERY_RED);
    public final static  int     MIN_TIME_WINDOW = AppManager.getResourceInteger(R.integer.MIN_TIME_WINDOW);
    public final static  int     MIN_LONGER_THAN_DURATION = AppManager.getResourceInteger(R.integer.MIN_LONGER_THAN_DURATION);
    public final static  int     MAX_LONGER_THAN_DURATION = AppManager.getResourceInteger(R.integer.MAX_LONGER_THAN_DURATION);
    public final static  int     DURING_TIME_RANGE_AUTO_DELAY = AppManager.getResourceInteger(R.integer.DURING_TIME_RANGE_AUTO_DELAY);

    /**
     * Test defaults are read at class initialization whether or not TEST_MODE or TEST_USE_DEFAULTS
     * is set.
     */
    public final static String  TEST_DEFAULT_USERNAME = AppManager.getResourceString(R.string.TEST_DEFAULT_USERNAME);
    public final static String  TEST_DEFAULT_PASSWORD = AppManager.getResourceString(R.string.TEST_DEFAULT_PASSWORD);
    public final static String  TEST_DEFAULT_SERIAL = AppManager.getResourceString(R.string.TEST_DEFAULT_SERIAL);
    public final static String  TEST_DEFAULT_SSID = AppManager.getResourceString(R.string.TEST_DEFAULT_SSID);
    public final static String  TEST_DEFAULT_SSID_KEY = AppManager.getResourceString(R.string.TEST_DEFAULT_SSID_KEY);

    /* global variables */

    public static boolean isNotificationSoundDisabled = false;

}
