/*
 * Tracks whether the device has a network connection and whether a configured host answers, and
 * broadcasts each change to the rest of the app. startMonitoring registers a receiver for
 * connectivity broadcasts and runs an immediate check; every check goes through
 * updateReachability, which calls online or offline only when internet reachability flips. online
 * starts a background task that requests hostUrl and calls available or unavailable only when host
 * reachability flips, while offline clears the host flags. All status lives in public fields of
 * one shared instance that other code reads.
 */
package com.lorribex.reachability;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.lorribex.helpers.AlertHelper;
import com.lorribex.helpers.AppHelper;
import com.welsavik.AppController;
import com.welsavik.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

import trikita.log.Log;

public class ReachabilityManager {
    private static final String TAG = "ReachabilityManager";
    /**
     * Milliseconds, passed as the connect timeout to both the HTTP and the socket check.
     */
    private static final int    TIMEOUT = 3000;

    private static ReachabilityManager instance = null;

    /**
     * Read from the application context when the instance is created, so that context must already
     * be set; the HTTP check treats it as a full URL.
     */
    public  String  hostUrl                       = AppController.contextOfApplication.getString(R.string.URL_REACHABILITY_HOST);
    public  boolean isMonitoring                  = false;
    public  boolean isWiFiAvailable               = false;
    public  boolean isInternetReachable           = false;
    public  boolean isHostReachable               = false;
    public  boolean isHostResolvable              = false;
    public  boolean isServerAvailable             = false;
    /**
     * Gates only the alerts in offline and unavailable; the broadcasts are sent either way.
     */
    public  boolean shouldShowReachabilityAlerts  = true;

    public ReachabilityManager() {
        Log.i(TAG, "CONSTRUCTOR");
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized ReachabilityManager sharedInstance() {
        if (instance == null) {
            instance = new ReachabilityManager();
        }

        return instance;
    }

    public void initialize() {
        Log.i(TAG, "initialize");

        isMonitoring     = false;
        isWiFiAvailable  = false;
        isInternetReachable = false;
        isHostReachable      = false;
        isHostResolvable     = false;
    }

    public void clear() {
        Log.i(TAG, "clear");
    }

    // callbacks

    private void online() {
        Log.i(TAG, "ONLINE");

        // Sent before the host check starts, so listeners hear about connectivity before they hear
        // about server status.
        AppHelper.sendBroadcast("NOTIF_REACHABILITY_ONLINE", "");

        // A new task is started on each online transition; the two-argument constructor leaves
        // port at 0, which selects the HTTP branch.
        CheckHostReachableTask checkHostReachableTask = new CheckHostReachableTask(hostUrl, TIMEOUT);
        checkHostReachableTask.execute();
    }

    private void offline() {
        Log.i(TAG, "OFFLINE");

        if (shouldShowReachabilityAlerts) {
            Log.i(TAG, "show error message - internet not reachable");
            AlertHelper.showAlert("Not Connected",
                    AppController.contextOfApplication.getString(R.string.error_offline));
        }

        // Clearing isHostReachable here makes the next successful host check after reconnecting
        // count as a change, so available() fires again.
        isInternetReachable = false;
        isHostReachable     = false;
        isHostResolvable     = false;
        isServerAvailable    = false;

        AppHelper.sendBroadcast("NOTIF_REACHABILITY_OFFLINE", "");
    }

    private void available() {
        Log.i(TAG, "SERVER AVAILABLE");

        AppHelper.sendBroadcast("NOTIF_REACHABILITY_SERVER_AVAILABLE", "");
    }

    private void unavailable() {
        Log.i(TAG, "SERVER UNAVAILABLE");

        // Requires internet reachability so that losing the network shows only the offline alert,
        // not a second server alert.
        if (shouldShowReachabilityAlerts && isInternetReachable) {
            Log.i(TAG, "show error message - server unavailable");
            AlertHelper.showAlert("Not Connected",
                    AppController.contextOfApplication.getString(R.string.ERROR_MESG_SERVER_UNAVAILABLE));
        }

        isHostReachable      = false;
        isHostResolvable     = false;
        isServerAvailable    = false;

        AppHelper.sendBroadcast("NOTIF_REACHABILITY_SERVER_UNAVAILABLE", "");
    }

    // helper methods
    private void updateReachability(Context context) {
        Log.d(TAG, "updateReachability");

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        boolean wasWiFiAvailable = isWiFiAvailable;

        // With no active network the Wi-Fi flag keeps its previous value rather than dropping to
        // false.
        if (networkInfo != null) {
            isWiFiAvailable = (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
        }

        if (isWiFiAvailable != wasWiFiAvailable) {
            Log.i(TAG, "isWiFiAvailable=" + isWiFiAvailable);
        }

        boolean wasInternetReachable = isInternetReachable;

        // A null network counts as unreachable.
        isInternetReachable = networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();

        // Callbacks fire only on a transition: after startMonitoring resets the flag to false, a
        // connected network gives true and calls online(); repeated broadcasts with the same state
        // do nothing.
        if (isInternetReachable != wasInternetReachable) {
            Log.i(TAG, "isInternetReachable=" + isInternetReachable);

            if (isInternetReachable) {
                online();
            } else {
                offline();
            }
        }
    }

    private void checkReachability(Context context) {
        Log.d(TAG, "checkReachability");

        updateReachability(context);
    }

    // start/stop monitoring
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        // Runs for each connectivity broadcast while registered and re-evaluates the state from
        // the current active network.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "#################### " + intent.getAction());

            updateReachability(context);
        }
    };

    public void startMonitoring() {
        Log.i(TAG, "startMonitoring");

        // Prevents registering the same receiver twice.
        if (isMonitoring) {
            Log.i(TAG, "already monitoring");
            return;
        }

        isMonitoring = true;

        // Resetting to false makes the first check report a change whenever the device is
        // connected, so online() runs and a host check starts.
        isWiFiAvailable = false;
        isInternetReachable = false;
        isHostReachable = false;
        isHostResolvable = false;

        Context context = AppController.contextOfApplication;

        IntentFilter filter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application context; stopMonitoring unregisters the same receiver
        // object from the same context.
        context.registerReceiver(connectivityReceiver, filter);

        checkReachability(context);
    }


    public void stopMonitoring() {
        Log.i(TAG, "stopMonitoring");

        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // guard keeps stop calls idempotent.
        if (! isMonitoring) {
            Log.i(TAG, "not monitoring");
            return;
        }

        // The status flags keep their last values after monitoring stops.
        isMonitoring = false;

        Context context = AppController.contextOfApplication;
        context.unregisterReceiver(connectivityReceiver);
    }

    // check network tasks
    private class CheckHostReachableTask extends AsyncTask<Void, Void, Void> {

        private String  hostname;
        /**
         * Zero selects the HTTP check; any other value selects a plain TCP connect to hostname and
         * port.
         */
        private int     port    = 0;
        private int     timeout;

        public CheckHostReachableTask(String hostname, int timeout) {
            this.hostname   = hostname;
            this.timeout    = timeout;
        }

        public CheckHostReachableTask(String hostname, int port, int timeout) {
            this.hostname   = hostname;
            this.port       = port;
            this.timeout    = timeout;
        }

        /**
         * Runs off the main thread and reads and writes the outer instance's status fields
         * directly, including the callbacks it triggers.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // save previous status
            boolean wasHostReachable = isHostReachable;

            try {
                if (port == 0) {
                    // hostname must be a full URL here; a malformed one throws
                    // MalformedURLException, an IOException, and is handled below as unreachable.
                    URL url = new URL(hostname);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    Resources resources = AppController.contextOfApplication.getResources();

                    connection.setRequestProperty("User-Agent", resources.getString(R.string.APP_NAME));
                    connection.setRequestProperty("Connection", "close");
                    connection.setConnectTimeout(this.timeout);
                    connection.connect();

                    // Only status 200 counts; a redirect or any other code marks the host
                    // unreachable.
                    isHostReachable = (connection.getResponseCode() == 200);
                    connection.disconnect();
                } else {
                    Socket socket = new Socket();
                    // In socket mode a completed TCP connect alone counts as reachable; no data is
                    // exchanged.
                    socket.connect(new InetSocketAddress(hostname, port), timeout);
                    socket.close();

                    isHostReachable = true;
                }
            } catch(IOException e) {
                // Any I/O failure, including a timeout, marks the host unreachable.
                isHostReachable = false;
                Log.e(TAG, e.getMessage());
            }

            // The server counts as available only when both the network and the host check
            // succeed.
            isServerAvailable = isInternetReachable && isHostReachable;

            Log.i(TAG, "isServerAvailable=" + isServerAvailable);

            // Callbacks fire only on a change, for example from false, as reset by offline, to
            // true after a 200 response.
            if (isHostReachable != wasHostReachable) {
                Log.i(TAG, "isHostReachable=" + isHostReachable);

                if (isHostReachable) {
                    available();
                } else {
                    unavailable();
                }

            }

            return null;
        }

    }

    /**
     * Sets isHostResolvable to true when a name lookup for hostname succeeds and to false on
     * UnknownHostException.
     */
    private class CheckHostResolvableTask extends AsyncTask<Void, Void, Void> {

        private String  hostname;

        public CheckHostResolvableTask(String hostname) {
            this.hostname   = hostname;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                InetAddress.getByName(hostname);

                isHostResolvable = true;
            } catch(UnknownHostException e) {
                isHostResolvable = false;
            }

            return null;
        }

    }

}
