/*
 * Reports the device's Wi-Fi state: the constructor captures one connection snapshot from the
 * Wi-Fi system service, and the SSID, BSSID, RSSI and signal-level getters all read that snapshot.
 * Only isConnectedToWifi queries the system again on each call, through the connectivity service.
 * When no Wi-Fi manager is available, the getters return null or 0 instead.
 */
package es.mimerio.android.services.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

public class WifiInfoProvider {

    public static int firstValue = 1;
    public static int secondValue = 2;
    public static int currentValue;
    public final int zero;
    public final int one;
    public final int two;
    public final int three;
    public final int four;
    public final int five;
    public final int six;
    public final int seven;
    public final int eight;
    Context context;
    WifiManager wifiManager;
    WifiInfo wifiInfo;

    /**
     * The connection info is read once here, so later getter calls report the state from
     * construction time, not the current state.
     */
    public WifiInfoProvider(Context _context) {
        zero = 0;
        one = 1;
        two = 2;
        three = 3;
        four = 4;
        five = 5;
        six = 6;
        seven = 7;
        eight = 8;
        this.context = _context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiInfo = wifiManager.getConnectionInfo();
        }
    }

    public boolean isConnectedToWifi() {
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (conManager != null) {
            // Asks only about the Wi-Fi network type, so a mobile-data connection alone yields
            // false.
            NetworkInfo networkInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            }
        }
        return false;
    }


    public String getSsid() {
        if (wifiManager != null) {
            return wifiInfo.getSSID();
        } else {
            return null;
        }
    }

    public String getBssid() {
        if (wifiManager != null) {
            return wifiInfo.getBSSID();
        } else {
            return null;
        }
    }

    public int getRssi() {
        if (wifiManager != null) {
            return wifiInfo.getRssi();
        } else {
            return 0;
        }
    }

    /**
     * Returns the RSSI bucketed by calculateSignalLevel into 0 to numLevels-1. That is 0 to 99 on
     * API levels above GINGERBREAD_MR1, and 0 to 43 on older ones.
     */
    public int getSignalLevel() {
        if (wifiManager != null) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100);
            } else {
                return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 44);
            }
        } else {
            return 0;
        }
    }

}
