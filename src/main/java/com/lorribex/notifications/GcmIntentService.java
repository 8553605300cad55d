package com.lorribex.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import trikita.log.Log;

/* This IntentService is responsible for handling GCM messages.
 */
public class GcmIntentService extends IntentService
{
    /* Constants
     */
    private static final String			TAG =		"GcmIntentService";


    /* Constructors
     */
    public GcmIntentService()
    {
        super("GcmIntentService");
    }


    /* Lifecycle Management Methods
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // -1 marks a value that was not parsed. The broadcast needs all four of these to be
        // non-negative.
        int 		doorVal = -1;
        int			doorStatVal = -1;
        int			linkStatVal = -1;
        int			dcmStatVal = -1;
        int			faultVal = 0;
        long		doorStatusTs = 0;

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // A message with empty extras only releases the wake lock.
        if (!extras.isEmpty())  // has effect of unparcelling Bundle
        {
            /* If device is not registered for GCM and receives a gcm message, errors might happen.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
            {

            }

            else
            {

                /* Get the push notification payload message from the push notification.
                 */
                String smsg = extras.getString("message");
                // Every non-error message is shown as a notification, status updates included.
                String stitle = extras.getString("title");
                /* Show the payload as a notification.
                 */
                NotificationManager.sharedInstance().sendNotification(this, stitle, smsg);

                String deviceKey = extras.getString("device");
                // Door fields are read only when a device key is present.
                if (deviceKey != null && deviceKey.length() > 0) {

                    String sdoor = extras.getString("door");
                    String sdoorStatus = extras.getString("door_status");
                    String sLinkStatus = extras.getString("link_status");
                    String sdcmStatus = extras.getString("dcm_status");
                    String sfaultStatus = extras.getString("fault");
                    String sdoorStatusTs = extras.getString("door_status_ts");

                    /* Values that fail to parse stay at their defaults; a missing timestamp still allows the broadcast.
                     */
                    try {
                        // Fields parse in this order and the first failure stops the rest. A bad
                        // "link_status" leaves link at -1, so nothing is broadcast. The optional
                        // timestamp and fault come last, so a missing or malformed one still lets
                        // the broadcast go out; a malformed timestamp leaves both at 0.
                        doorVal = Integer.valueOf(sdoor);
                        doorStatVal = Integer.valueOf(sdoorStatus);
                        linkStatVal = Integer.valueOf(sLinkStatus);
                        dcmStatVal = Integer.valueOf(sdcmStatus);
                        // The timestamp may be fractional and the cast truncates it, so "1500.9"
                        // becomes 1500.
                        if (sdoorStatusTs != null) doorStatusTs = (long) Double.parseDouble(sdoorStatusTs);
                        faultVal = Integer.valueOf(sfaultStatus);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Missing valid values of door, status, or link_status in push notif.");
                    }

                    if (doorVal >= 0 && doorStatVal >= 0 && linkStatVal >= 0 && dcmStatVal >= 0) {

                        Intent msgIntent = new Intent();

                        // Receivers match on this action. door_status_ts travels as a long and the
                        // rest as ints.
                        msgIntent.setAction("com.welsavik.DoorStatus");
                        msgIntent.putExtra("device", deviceKey);
                        msgIntent.putExtra("door", doorVal);
                        msgIntent.putExtra("door_status", doorStatVal);
                        msgIntent.putExtra("link_status", linkStatVal);
                        msgIntent.putExtra("dcm_status", dcmStatVal);
                        msgIntent.putExtra("fault", faultVal);
                        msgIntent.putExtra("door_status_ts", doorStatusTs);

                        sendBroadcast(msgIntent);
                    }

                }

            }
            Log.i(TAG, extras.toString());
        }

        // Release the wake lock provided by the GcmBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
