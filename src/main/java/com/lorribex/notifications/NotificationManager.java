package com.lorribex.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.lorribex.helpers.AppHelper;
import com.lorribex.helpers.ValidationHelper;
import com.lorribex.settings.SettingsManager;
import com.welsavik.AppController;
import com.welsavik.AppSettings;
import com.welsavik.R;
import com.welsavik.managers.AppManager;
import com.welsavik.views.SplashActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import trikita.log.Log;

/* This singleton class handles registration of this device in the Google Cloud Messenger (GCM) service and allows
 * the client app to receive push notifications.
 */
public class NotificationManager
{
    /* Constants
     */
    private static final String			TAG =	"NotificationManager";
    /**
     * These keys must be the same for save and load. Token, date and version are always written
     * together.
     */
    private static final String			PROPERTY_DEVICE_TOKEN = "device_token";
    private static final String			PROPERTY_DEVICE_TOKEN_DATE = "device_token_date";
    private static final String			PROPERTY_PROJECT_NUMBER = "project_number";
    private static final String			PROPERTY_REG_VERSION =	"registration_version";
    /**
     * One fixed ID, so each new notification replaces the one before it.
     */
    private static final int			NOTIFICATION_ID = 1;

    /* Objects, Etc
     */
    // This singleton instance of NotificationManager.
    private static NotificationManager		instance;

    private GoogleCloudMessaging		gcm;
    /**
     * Set just before the background task starts and cleared at its end. It blocks a second
     * registration while one is running.
     */
    public	boolean						isRegistering;

    public	String	deviceToken;
    public	Date	deviceTokenDate;

    public static String					projectNumber;
    public static boolean					didRegisterForRemoteNotifications = false;

    /* Singleton Accessor Methods
     */
    public synchronized static NotificationManager sharedInstance()
    {
        // The method is synchronized so that only one instance is ever created.
        if (instance == null)
        {
            instance = new NotificationManager();
        }

        return instance;
    }


    // GENERAL METHODS ////////////////////////////////////////////////////////////////////////////////////////////////

    /** Initializes the NotificationManager.
     *
     */
    public void initialize()
    {
        Log.d(TAG, "initialize");

        /* Try to load the project number.
         */
        projectNumber = loadProjectNumber();

        /* Try to load the registration info (device token, and device token date) from the settings.
         */
        loadRegistrationInfo();
    }

    /** Load the saved project number.
     *
     * @return The saved project number, or null if it is missing or no longer matches the app's project number.
     */
    private String loadProjectNumber()
    {
        String pnumber;

        /* Try to load the saved project number from the settings.
         */
        pnumber = SettingsManager.sharedInstance().getValue(NotificationManager.PROPERTY_PROJECT_NUMBER);
        Log.d(TAG, "Project number=" + pnumber);

        /* If the prior project number is not found, then return null.
         */
        if (ValidationHelper.isNonEmptyString(pnumber) == false)
        {
            Log.e(TAG, "Project number not found.");
            return null;
        }

        /* If the project number was found, check whether it still matches the app's project number.
         */
        if (AppController.currentContext.getResources().getString(R.string.PROJECT_NUMBER).equalsIgnoreCase(pnumber) == false)
        {
            Log.i(TAG, "Project number changed.");
            return null;
        }

        return pnumber;
    }

    /** Load the registration ID (device token) and device token date from the settings.
     *
     * @return Whether or not the registration info was successfully found.
     */
    private boolean loadRegistrationInfo()
    {
        String	tokenDate;

        /* Try to load the registration info (device token, and device token date) from the settings.
         */
        deviceToken = SettingsManager.sharedInstance().getValue(NotificationManager.PROPERTY_DEVICE_TOKEN);
        Log.d(TAG, "Device Token=" + deviceToken);

        /* If the device token was not found, then return back immediately.
         */
        if (ValidationHelper.isNonEmptyString(deviceToken) == false)
        {
            Log.e(TAG, "Device Token not found.");
            return false;
        }

        /* Check if the device token date has been found.
         */
        tokenDate = SettingsManager.sharedInstance().getValue(NotificationManager.PROPERTY_DEVICE_TOKEN_DATE);
        // The date is stored as milliseconds text, and the load relies on it being present
        // whenever the token is. The token and date are assigned even when this method later
        // returns false.
        deviceTokenDate = new Date(Long.parseLong(tokenDate));
        Log.d(TAG, "Device Token Date=" + deviceTokenDate.toString());

        if (ValidationHelper.isValidDate(deviceTokenDate) == false)
        {
            Log.e(TAG, "Device Token Date not found.");
            return false;
        }

        /* Get the app version, and registrationVersion key.
         */
        String	appVersion = AppHelper.getAppVersion();
        String	registrationVersion = SettingsManager.sharedInstance().getValue(NotificationManager.PROPERTY_REG_VERSION);

        /* If the app version has changed since registration, then return back immediately.
         */
        if (registrationVersion.equalsIgnoreCase(appVersion) == false)
        {
            Log.i(TAG, "App version changed.  Registration ID is invalid.");
            return false;
        }

        return true;
    }

    // SAVING METHODS /////////////////////////////////////////////////////////////////////////////////////////////////

    /** Save the project number.
     *
     * @param projectNum the current project number
     */
    private void saveProjectNumber(String projectNum)
    {
        Log.i(TAG, "Saving project number " + projectNum);

        // A null number leaves the previously stored value in place.
        if (projectNum == null) return;

        SettingsManager.sharedInstance().setValue(NotificationManager.PROPERTY_PROJECT_NUMBER, projectNum);
    }

    /** Save the registration ID (device token) and device token date to the settings.
     *
     * @param token the current device token
     * @param tokenDate the current token's date
     */
    private void saveRegistrationInfo(String token, Date tokenDate)
    {
        // A failed registration nulls the token, so nothing is written and the earlier stored
        // token, date and version remain.
        if ((token == null) || (token.isEmpty() == true)) return;

        /* Save the registration ID (token), the token date, and the registration version in the settings.
         */
        String	appVersion = AppHelper.getAppVersion();

        Log.i(TAG, "Saving Device Token " + token + " for app version " + appVersion);

        SettingsManager.sharedInstance().setValue(NotificationManager.PROPERTY_DEVICE_TOKEN, token);
        // The date is stored as getTime() text so that loadRegistrationInfo can read it back with
        // Long.parseLong.
        SettingsManager.sharedInstance().setValue(NotificationManager.PROPERTY_DEVICE_TOKEN_DATE, String.valueOf(tokenDate.getTime()));
        SettingsManager.sharedInstance().setValue(NotificationManager.PROPERTY_REG_VERSION, appVersion);
    }

    // REGISTRATION METHODS ///////////////////////////////////////////////////////////////////////////////////////////

    /** Send a remote registration call to the appropriate push notification service.
     *
     */
    public void registerForRemoteNotifications()
    {
        Log.d(TAG, "registerForRemoteNotifications");

        // If we are already in the process of registering, then return.
        if (isRegistering == true) return;

        /* Check the device for Google Play services APK.  If check succeeds, proceed with
         *  GCM registration.
         */
        if (AppManager.isGooglePlayServicesAvailable == false)
        {
            Log.e(TAG, "No valid Google Play Services APK found.");
            // Without Play services registration is still marked done and the broadcast sent, so
            // anything waiting on it can proceed.
            didRegisterForRemoteNotifications = true;
            AppHelper.sendBroadcast("NOTIF_REGISTRATION_COMPLETE", null);
            isRegistering = false;
            return;
        }

        // Note whether registration information is already cached; registration runs either way.
        if ((ValidationHelper.isNonEmptyString(projectNumber) == true) &&
                (ValidationHelper.isNonEmptyString(deviceToken) == true) &&
                (ValidationHelper.isValidDate(deviceTokenDate) == true))
        {
            // Cached information does not skip registration.
            Log.i(TAG, "Already have registration information cached.");
        }

        gcm = GoogleCloudMessaging.getInstance(AppController.contextOfApplication);

        isRegistering = true;
        registerInBackground();
    }

    /** Register in the background.
     *
     */
    private void registerInBackground()
    {
        /* Start up an AsyncTask to complete the registration on a background thread.
         */
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    if (gcm == null)
                    {
                        gcm = GoogleCloudMessaging.getInstance(AppController.contextOfApplication);
                    }

                    // The project number always comes from the resource. It is saved even when
                    // registration fails.
                    projectNumber = AppController.currentContext.getResources().getString(R.string.PROJECT_NUMBER);
                    deviceToken = gcm.register(projectNumber);
                    deviceTokenDate = new Date();

                    Log.i(TAG, "Device registered; project number=" + projectNumber + ", device token=" + deviceToken);
                }
                catch (IOException ex)
                {
                    Log.e(TAG, "Exception occurred - " + ex);
                    deviceToken = null;
                    deviceTokenDate = null;
                }

                saveRegistrationInfo(deviceToken, deviceTokenDate);
                saveProjectNumber(projectNumber);

                // The flag and the broadcast are sent whether or not registration succeeded.
                // Success shows as a non-null deviceToken.
                didRegisterForRemoteNotifications = true;
                AppHelper.sendBroadcast("NOTIF_REGISTRATION_COMPLETE", null);

                isRegistering = false;

                return null;
            }
        }.execute(null, null, null);
    }

    /** Send a notification with the specified title and message.
     *
     * @param context The Context of the app.
     * @param title The notification title.
     * @param message The notification message.
     */
    public void sendNotification(Context context, String title, String message)
    {
        Log.d(TAG, "sendNotification; title=" + title + ", message=" + message);

        /* Construct the NotificationManager and PendingIntent so the built notification can be dispatched, and trigger the
         * SplashActivity screen when the user taps on the notification.
         */
        android.app.NotificationManager 	mNotificationManager;
        NotificationCompat.Builder 			mBuilder;
        PendingIntent 						contentIntent;

        mNotificationManager = (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A tap opens SplashActivity. Request code and flags are both 0.
        contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, SplashActivity.class), 0);

        mBuilder = new NotificationCompat.Builder(context);

        mBuilder.setContentTitle(title);

        /* Set the notification style.
         */
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        /* Set the notification text and icon.
         */
        mBuilder.setContentText(message);
        mBuilder.setSmallIcon(R.drawable.ic_stat_gcm_custom);

        /* Configure the sound based on settings in this app.
         */
        if (AppSettings.isNotificationSoundDisabled == true) {
            mBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + File.separator + R.raw.pushnotice));
            mBuilder.setDefaults(0);
        } else {
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        mBuilder.setContentIntent(contentIntent);

        /* Send the notification to the user.
         */
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * This method only logs.
     */
    public void updateBadge()
    {
        Log.d(TAG, "updateBadge");
    }
}
