/*
 * Static helper that keeps the application Context given to init and asks ConnectivityManager for
 * the active network on each isConnected call.
 */
package ar.pelnovia.rais.quran.mawa3id;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a connected network. AudioCacheService hands it its Context in
 * onCreate.
 */
public final class ConnectivityChecker {

    private static Context context;

    private ConnectivityChecker() {
    }

    static void init(Context context) {
        // The application context is kept, so the static field does not hold on to the service
        // that called init.
        ConnectivityChecker.context = context.getApplicationContext();
    }

    public static boolean isConnected() {
        // context is null until init has run, so isConnected needs init first.
        ConnectivityManager manager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
