/*
 * Stand-in for part of the ad SDK that the APK downloader uses (the SDK cannot be had here): a task's state in the download engine.
 */
package com.tapsdk.tapad.internal.download;

import ads.sdk.apk.download.engine.DownloadEngine;
import ads.sdk.apk.download.engine.DownloadTask;

public class StatusUtil {

    public enum Status {
        PENDING,
        RUNNING,
        IDLE
    }

    /**
     * Whether the same task (same URL and file) is pending or running.
     */
    public static boolean i(DownloadTask task) {
        Status status = c(task);
        return status == Status.PENDING || status == Status.RUNNING;
    }

    public static Status c(DownloadTask task) {
        return DownloadEngine.getInstance().getDispatcher().getStatus(task);
    }
}
