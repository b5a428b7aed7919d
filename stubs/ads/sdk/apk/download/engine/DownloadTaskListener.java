/*
 * Stand-in for part of the ad SDK that the APK downloader uses (the SDK cannot be had here): what a download task
 * tells its listener, on the main looper. Each callback does nothing unless overridden.
 */
package ads.sdk.apk.download.engine;

import com.tapsdk.tapad.internal.download.core.cause.EndCause;

import ads.sdk.apk.download.engine.model.breakpoint.BreakpointInfo;

import java.util.List;
import java.util.Map;

public interface DownloadTaskListener {

    default void taskStart(DownloadTask task) {
    }

    default void connectStart(DownloadTask task, int blockIndex, Map<String, List<String>> requestHeaderFields) {
    }

    default void connectEnd(DownloadTask task, int blockIndex, int responseCode,
                            Map<String, List<String>> responseHeaderFields) {
    }

    default void infoReady(DownloadTask task, BreakpointInfo info) {
    }

    default void fetchProgress(DownloadTask task, long currentOffset) {
    }

    default void taskEnd(DownloadTask task, EndCause cause, Exception realCause) {
    }
}
