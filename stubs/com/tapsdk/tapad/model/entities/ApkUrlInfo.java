/*
 * Stand-in for part of the ad SDK that the APK downloader uses (the SDK cannot be had here): one download address of an APK.
 */
package com.tapsdk.tapad.model.entities;

import java.io.Serializable;

public class ApkUrlInfo implements Serializable {

    public String url;
    /**
     * Unix seconds; a value before the year 2000 counts in seconds from the downloader's creation.
     */
    public long expire;
    public TapAdResp.ApkDownloadType apkDownloadType;
}
