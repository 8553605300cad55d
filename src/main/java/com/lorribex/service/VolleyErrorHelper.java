/*
 * Turns exceptions from network calls into text for the user and sorts them into timeouts or
 * connectivity failures. getMessage checks the exception type in a fixed order and takes localized
 * strings for the offline and timeout cases from the application context held by AppController.
 * When no type matches, it falls back to the caller's message, or to the exception's own text plus
 * any response body.
 */
package com.lorribex.service;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.welsavik.AppController;
import com.welsavik.R;

import java.net.UnknownHostException;

public class VolleyErrorHelper {

    /**
     * The order of the checks matters. NetworkError and NoConnectionError are matched before the
     * timeout and auth checks, and a ServerError returns here without reaching the generic
     * fallback below.
     */
    public static String getMessage(Exception e, String message) {
        Context context = AppController.contextOfApplication;

        if (e instanceof NetworkError || e instanceof NoConnectionError) {
            return context.getResources().getString(R.string.error_offline);
        } else if (e instanceof UnknownHostException) { // this happens when the server name (IP address) is invalid
            return "Invalid server address";
        } else if (e instanceof TimeoutError) { // this happens when the server timeout occurs (Interval)
            return context.getResources().getString(R.string.ERROR_MESG_TIMEOUT);
        }
        else if (e instanceof AuthFailureError) { // this happens because of authentication like unauthorized login credentials
            return "Invalid login credentials";
        }
        else if (e instanceof ServerError) {
            String errorMessage = VolleyErrorHelper.handleServerError(e);
            return errorMessage == null ? message : errorMessage;
        }

        // when all else fails, just return the message we were given
        if (message != null && !message.isEmpty()) {
            return message;
        }

        // Reached only when no type matched and message is null or empty. For example, a localized
        // message "Bad" with a response body "oops" gives "Bad - oops"; with no localized message
        // the result is just "oops".
        String errorMessage = e.getLocalizedMessage();
        if (errorMessage == null) {
            errorMessage = "";
        }
        NetworkResponse response = e instanceof VolleyError ? ((VolleyError) e).networkResponse : null;
        if (response != null) {
            if (errorMessage.length() > 0) {
                errorMessage += " - ";
            }
            errorMessage += new String(response.data);
        }

        return errorMessage;
    }

    public static boolean isTimeoutError(Exception e) {
        return e instanceof TimeoutError;
    }

    public static boolean isConnectivityError(Exception e) {
        if (e instanceof NetworkError || e instanceof NoConnectionError) {
            return true;
        }
        else if (e instanceof UnknownHostException) { // this happens when the server name (IP address) is invalid
            return true;
        }
        else if (e instanceof ServerError) {
            NetworkResponse response = ((VolleyError) e).networkResponse;
            if (response != null) {
                String serverError = new String(response.data);
                if (serverError != null && serverError.equalsIgnoreCase("Domain Not Found")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the Volley error's localized message when a network response is present, and an
     * empty string otherwise; a null message also becomes an empty string. The argument must be a
     * VolleyError, or the cast throws.
     */
    private static String handleServerError(Object error) {
        String errorMessage = "";

        Context context = AppController.contextOfApplication;

        VolleyError volleyError = (VolleyError) error;

        NetworkResponse response = volleyError.networkResponse;

        if(response != null) {
            int statusCode = response.statusCode;
            errorMessage = volleyError.getLocalizedMessage();
        }

        if (errorMessage == null) {
            errorMessage = "";
        }

        return errorMessage;
    }

}
