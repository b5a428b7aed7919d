/*
 * Stand-in for part of the ad SDK that the APK downloader uses (the SDK cannot be had here): the downloaders that
 * have started, held so that a download outlives the screen that began it.
 */
package ads.sdk.apk.download.engine;

import apk.download.ApkDownloader;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class DownloaderRegistry {

    private static final DownloaderRegistry INSTANCE = new DownloaderRegistry();
    private final Set<ApkDownloader> downloaders = Collections.synchronizedSet(new LinkedHashSet<>());

    public static DownloaderRegistry getInstance() {
        return INSTANCE;
    }

    public void register(ApkDownloader downloader) {
        downloaders.add(downloader);
    }
}
