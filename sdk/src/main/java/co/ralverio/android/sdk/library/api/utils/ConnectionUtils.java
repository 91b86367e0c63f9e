/*
 * Reports whether the device has a connected active network, through the system's
 * ConnectivityManager.
 */
package co.ralverio.android.sdk.library.api.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionUtils {
    private Context mContext;

    public ConnectionUtils(Context context) {
        // Keeps the application context rather than the one passed in, so this object does not
        // hold on to an Activity.
        mContext = context.getApplicationContext();
    }

    /**
     * True when the active network is connected.
     */
    public boolean hasConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service or no active network both count as no connection.
        NetworkInfo activeNetwork = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
