/*
 * Stand-in for part of the ad SDK that the APK downloader uses (the SDK cannot be had here): what a speed listener
 * is handed when a task's size is known.
 */
package ads.sdk.apk.download.engine.core.listener.assist;

public class SpeedAssist {

    public static class SpeedModel {
    }
}
