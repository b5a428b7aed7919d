/*
 * Stand-in for part of the ad SDK that the APK downloader uses (the SDK cannot be had here): the download engine,
 * which downloads each task's URL over HTTP into its file.
 */
package ads.sdk.apk.download.engine;

public class DownloadEngine {

    private static final DownloadEngine INSTANCE = new DownloadEngine();
    private final DownloadDispatcher dispatcher = new DownloadDispatcher();

    public static DownloadEngine getInstance() {
        return INSTANCE;
    }

    public DownloadDispatcher getDispatcher() {
        return dispatcher;
    }
}
