/*
 * Stand-in for part of the ad SDK that the APK downloader uses (the SDK cannot be had here): the User-Agent sent
 * with downloads.
 */
package ads.sdk.apk.download.util;

import android.os.Build;

public class UserAgentHelper {

    private static final UserAgentHelper INSTANCE = new UserAgentHelper();

    public static UserAgentHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The same device User-Agent for every URL.
     */
    public String getUserAgent(String url) {
        return "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + ")";
    }
}
