/*
 * Holds the settings for one server request as public mutable fields: the target URL and HTTP
 * method, an optional payload, how activity and errors are shown, a retry limit and a timeout. The
 * constructor fills in the defaults: GET, both indicators shown, no expected error, three retries,
 * zero attempts made and the default activity message.
 */
package com.lorribex.service;

import com.android.volley.Request;

public class ServiceRequest {
    public static final String SERVICE_REQUEST_ACTIVITY_MESSAGE_DEFAULT = "Performing Server Request";

    /**
     * Null by default, unlike the activity message, so a new request has no custom error text.
     */
    public static final String SERVICE_REQUEST_ERROR_MESSAGE_DEFAULT = null;

    public static final int SERVICE_REQUEST_MAX_RETRIES_DEFAULT = 3;

    public String tag;
    public String urlString;
    public int httpMethod;
    public Object payload;
    public boolean showError;
    public boolean showActivity;
    public boolean isErrorExpected;
    public int maxRetries;
    public int numAttempts;
    public String activityMessage;
    public String errorMessage;
    public int[] acceptableErrorCodes;
    public int timeout;
    public ServiceAgentCallback callback;

    public ServiceRequest() {
        tag = null;
        urlString = null;
        httpMethod = Request.Method.GET;
        payload = null;
        showError = true;
        showActivity = true;
        isErrorExpected = false;
        maxRetries = SERVICE_REQUEST_MAX_RETRIES_DEFAULT;
        numAttempts = 0;
        activityMessage = SERVICE_REQUEST_ACTIVITY_MESSAGE_DEFAULT;
        errorMessage = SERVICE_REQUEST_ERROR_MESSAGE_DEFAULT;
        timeout = 0;
        callback = null;
    }

    /**
     * Maps only the four Volley method constants GET, POST, PUT and DELETE to their names. Any
     * other value, such as Request.Method.PATCH, gives null.
     */
    public String httpMethodString() {
        if (httpMethod == Request.Method.GET) {
            return "GET";
        }
        else if (httpMethod == Request.Method.POST) {
            return "POST";
        }
        else if (httpMethod == Request.Method.PUT) {
            return "PUT";
        }
        else if (httpMethod == Request.Method.DELETE) {
            return "DELETE";
        }

        return null;
    }

}
