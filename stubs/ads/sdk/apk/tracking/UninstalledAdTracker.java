/*
 * Stand-in for part of the ad SDK that the APK downloader uses (the SDK cannot be had here): the tracker of ads
 * whose APK was downloaded but not installed. The SDK would report them; this one logs them.
 */
package ads.sdk.apk.tracking;

import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.UninstalledAdInfo;

public class UninstalledAdTracker {

    public static void record(UninstalledAdInfo info) {
        TapADLogger.d("APKDownload not installed yet: " + info.adInfo.appInfo.packageName + " " + info.filePath);
    }
}
