/*
 * Wraps a failure from a service call as a checked exception that carries a numeric code and three
 * flags classifying the failure. The constructor that takes a cause sets the flags from the
 * cause's type, so callers can tell timeouts from lost connectivity and can see whether the
 * failure is final.
 */
package com.lorribex.service;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.net.UnknownHostException;

public class ServiceError extends Exception {

    public int code = 0;
    public boolean isTimeoutError = false;
    public boolean isConnectivityError = false;
    public boolean isFinal = false;

    public ServiceError(int code, String message) {
        super(message);

        this.code = code;
        this.isTimeoutError = false;
        this.isConnectivityError = false;
        this.isFinal = false;
    }

    public ServiceError(int code, String message, boolean isFinal) {
        super(message);

        this.code = code;
        this.isTimeoutError = false;
        this.isConnectivityError = false;
        this.isFinal = isFinal;
    }

    public ServiceError(int code, String message, Throwable e) {
        super(message, e);

        this.code = code;
        this.isTimeoutError = false;
        this.isConnectivityError = false;
        this.isFinal = false;

        // Every Volley error counts as final. A cause such as a Volley ServerError is therefore
        // final even though it sets neither of the flags below.
        if (e instanceof VolleyError) {
            this.isFinal = true;
        }

        boolean isTimeout   = e instanceof TimeoutError;
        boolean isNoConnection = e instanceof NoConnectionError;
        boolean isNetwork = e instanceof NetworkError;
        boolean isAuthFailure = e instanceof AuthFailureError;
        boolean isUnknownHost = e instanceof UnknownHostException;

        if (isTimeout || isNoConnection || isNetwork || isAuthFailure || isUnknownHost) {
            this.isFinal = true;
        }

        if (isTimeout) {
            this.isTimeoutError = true;
        }

        // An AuthFailureError stays final but sets neither flag. A TimeoutError, for example,
        // makes isFinal and isTimeoutError true and leaves isConnectivityError false.
        if (isNoConnection || isNetwork || isUnknownHost) {
            this.isConnectivityError = true;
        }
    }

}
