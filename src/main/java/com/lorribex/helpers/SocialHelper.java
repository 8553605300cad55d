package com.lorribex.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.Request;
import com.lorribex.service.ServiceAgentCallback;
import com.welsavik.managers.ExositeAgent;

import org.json.JSONObject;

import trikita.log.Log;

public class SocialHelper
{
    /* Constants
     */
    private	static final String				TAG =						"SocialHelper";


    // FACEBOOK SOCIAL METHODS ////////////////////////////////////////////////////////////////////////////////////////
    public static void openFacebook(final Context context, final String facebookID)
    {
        Log.d(TAG, "openFacebook - " + facebookID);

        // A null or empty ID returns before any request is made, so neither callback runs and
        // nothing is opened.
        if ((facebookID == null) || (facebookID.isEmpty()) == true) return;

        String					stringToLoad;
        ServiceAgentCallback	callback;
        ExositeAgent			exositeAgent;

        stringToLoad = "https://graph.facebook.com/" + facebookID;

        callback = new ServiceAgentCallback()
        {
            @Override
            public void onSuccess(Object response)
            {
                super.onSuccess(response);

                try
                {
                    JSONObject		jsonObject;
                    String			uri;
                    Intent			intent;

                    // A reply that is not a JSONObject throws ClassCastException here, and a reply
                    // without "id" throws JSONException; both land in the catch and open the web
                    // page.
                    jsonObject = (JSONObject)response;
                    uri = "fb://profile/" + jsonObject.getString("id");
                    Log.d(TAG, "openFacebook - " + uri);

                    /* Check if the Facebook app is installed on this device.  If not, this will throw an exception.
                     */
                    context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    context.startActivity(intent);
                }
                catch (Exception ex)
                {
                    String		uri;
                    Intent		intent;

                    ex.printStackTrace();

                    // The fallback uses the caller's facebookID because the graph id may be
                    // unavailable when this path runs.
                    uri = "https://www.facebook.com/" + facebookID;
                    Log.d(TAG, "openFacebook - " + uri);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    context.startActivity(intent);
                }
            }

            @Override
            public void onFailure(Exception exception)
            {
                String			uri;
                Intent			intent;

                // Mirrors the catch path above, so a failed graph request still ends with the web
                // profile being opened.
                exception.printStackTrace();

                uri = "https://www.facebook.com/" + facebookID;
                Log.d(TAG, "openFacebook - " + uri);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                context.startActivity(intent);
            }
        };

        /* Look up the Facebook profile through the graph API.
         */
        exositeAgent = new ExositeAgent(context);
        // The outcome arrives only through callback.onSuccess or callback.onFailure; this method
        // does nothing further with the result.
        exositeAgent.sendRequest(Request.Method.GET, stringToLoad, null, null,
                false, false, false, null, 0, callback);
    }


    // TWITTER SOCIAL METHODS /////////////////////////////////////////////////////////////////////////////////////////
    public static void openTwitter(final Context context, final String twitterID)
    {
        Log.d(TAG, "openTwitter - " + twitterID);

        // Same null-or-empty rule as the Facebook check, applied through ValidationHelper.
        if (ValidationHelper.isNonEmptyString(twitterID) == false) return;

        try
        {
            String			uri;
            Intent			intent;

            uri = "twitter://user?screen_name=" + twitterID;
            Log.d(TAG, "openTwitter - " + uri);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            context.startActivity(intent);
        }
        catch (Exception ex)
        {
            String			uri;
            Intent			intent;

            ex.printStackTrace();

            // This second startActivity has no surrounding try, so an exception here goes to the
            // caller.
            uri = "https://twitter.com/#!/" + twitterID;
            Log.d(TAG, "openTwitter - " + uri);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            context.startActivity(intent);
        }
    }
}
