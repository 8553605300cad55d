/*
 * Stand-in of Google Play services' GoogleCloudMessaging (GCM) for this build. No GCM server is
 * contacted: register() makes up a registration token, and getMessageType() reads the
 * "message_type" extra of a received message intent, as the real class does.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * Returns a new token for every call; the sender IDs are not checked.
     */
    public String register(String... senderIds) throws IOException {
        return "stand-in-" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The "message_type" extra, or MESSAGE_TYPE_MESSAGE when it is absent.
     */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
