/*
 * Small static helpers used across the app. They sort strings in place with a locale-aware
 * collator, check whether any network is active, and show the shared no-connection toast.
 */
package com.caltevio.dropboxdownloader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.text.Collator;
import java.util.Collections;
import java.util.List;

/*
 * Utility methods used for sorting and determining an active communication channel.
 */
public class Utils {

    /**
     * Created once for the default locale at class load, so orders follow that language's rules
     * rather than raw character codes.
     */
    private static final Collator _collator = Collator.getInstance();
    
    public static void sortAlphabetically(List<String> theArray) {
        // Sorts the given list in place.
        Collections.sort(theArray, _collator);
    }
    
    public static boolean isDataConnectionOn(Context context)
    {
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

        if (activeNetwork == null) {
                // No active network is reported as no connection.
                return false;
        } else {
                // A network that is still connecting also counts as on.
                return activeNetwork.isConnectedOrConnecting();
        }
    }
    
    public static void reportNoConnection(Context context) {
    	Toast.makeText(context, R.string.noConnection, Toast.LENGTH_LONG).show();
    }
}
