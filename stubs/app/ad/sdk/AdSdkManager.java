/*
 * Stand-in for the ad service's SDK set-up (no ad network here): initSdk only logs.
 */
package app.ad.sdk;

import android.content.Context;
import android.util.Log;

public class AdSdkManager {

    private static final AdSdkManager INSTANCE = new AdSdkManager();

    public static AdSdkManager getInstance() {
        return INSTANCE;
    }

    public void initSdk(Context context) {
        Log.d("AdSdk", "ad SDK stand-in initialised for " + context.getPackageName());
    }
}
