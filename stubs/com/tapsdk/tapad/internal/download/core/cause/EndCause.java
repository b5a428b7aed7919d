/*
 * Stand-in for part of the ad SDK that the APK downloader uses (the SDK cannot be had here): why a download task ended.
 */
package com.tapsdk.tapad.internal.download.core.cause;

public enum EndCause {
    COMPLETED,
    ERROR,
    CANCELED,
    /**
     * Another task writes the same file.
     */
    FILE_BUSY,
    /**
     * The same task is already pending or running.
     */
    SAME_TASK_BUSY
}
