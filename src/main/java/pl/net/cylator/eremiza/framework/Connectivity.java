/*
 * Answers whether the device has an active network connection and whether that connection is fast,
 * based on the ConnectivityManager's active NetworkInfo. Both checks go through getNetworkInfo,
 * which returns null for a null context or a missing service. A null result counts as not
 * connected.
 */
package pl.net.cylator.eremiza.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Sprawdzanie stanu połączenia z siecią.
 */
public class Connectivity {

    private static NetworkInfo getNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * @return Czy połączenie jest szybkie (Wi-Fi, Ethernet albo sieć komórkowa 3G lub nowsza)?
     */
    public static boolean isConnectedFast(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Every connected non-mobile type counts as fast, whatever its real throughput.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        // The listed 2G-class subtypes and an unknown subtype count as slow. Every other mobile
        // subtype counts as fast, including any value not listed here.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return false;
            default:
                return true;
        }
    }
}
