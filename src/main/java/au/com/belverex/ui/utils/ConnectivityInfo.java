package au.com.belverex.ui.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Class that provides info whether device if online/offline.
 */
public class ConnectivityInfo {
    /**
     * Boolean value showing whether device is connected or not.
     */
    public static boolean connecivityAvailable;

    /**
     * Check whether device is connected to network or not.
     *
     * @param context
     * @return boolean value showing whether device is connected or not.
     */
    public static boolean isConnectedToInternet(Context context) {
        // Reads the legacy per-type network info for wifi and mobile only; other network types
        // such as ethernet or VPN are not checked.
        ConnectivityManager conectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = conectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetworkInfo = conectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean wifiDisconnected = false;
        boolean mobileDisconnected = false;
        // A missing wifi entry counts as disconnected, and so does one that is reported but not
        // available, whatever its state.
        if (wifiNetworkInfo == null || wifiNetworkInfo.getState() == NetworkInfo.State.DISCONNECTED || !wifiNetworkInfo.isAvailable()) {
            wifiDisconnected = true;
        }
        if (mobileNetworkInfo == null || mobileNetworkInfo.getState() == NetworkInfo.State.DISCONNECTED || !mobileNetworkInfo.isAvailable()) {
            mobileDisconnected = true;
        }
        // True when at least one of wifi or mobile is not disconnected. The answer is also kept in
        // the static field so later code can read the last result without a Context.
        connecivityAvailable = wifiDisconnected == false || mobileDisconnected == false;
        return connecivityAvailable;
    }
}
