package net.velrefen.mp3.naruto;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the network may be used now, and whether it may be used for downloads. */
final class NetworkPolicy {
    // Remembered by isConnected so the context-free checks can reach the ConnectivityManager.
    private static Context appContext;

    private NetworkPolicy() {
    }

    static boolean isConnected(Context context) {
        // The application context is kept, so this static field holds no activity.
        appContext = context.getApplicationContext();
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    /**
     * False until isConnected has run once, since no context is known before.
     */
    static boolean isAllowed() {
        return (appContext != null) && isConnected(appContext);
    }

    static boolean isDownloadAllowed() {
        // A connected but metered network is refused for downloads.
        return isAllowed() && !connectivity().isActiveNetworkMetered();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
