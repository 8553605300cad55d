/*
 * Returns the SSID of the Wi-Fi network the device is fully connected to, or null otherwise.
 */
package com.lorribex.helpers;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkHelper {

    private final static String TAG = "NetworkHelper";

    public static String currentWifiNetwork(Context context) {
        String networkSSID = null;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // COMPLETED means association and authentication have finished.
        if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
            networkSSID = wifiInfo.getSSID();
            if (networkSSID != null) {
                // getSSID wraps UTF-8 names in double quotes, so "\"HomeNet\"" becomes HomeNet.
                networkSSID = networkSSID.replaceAll("\"", "");
            }
        }

        return networkSSID;
    }
}
