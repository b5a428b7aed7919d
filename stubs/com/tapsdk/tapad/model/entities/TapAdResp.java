/*
 * Stand-in for part of the ad SDK that the APK downloader uses (the SDK cannot be had here): the ad response's types.
 */
package com.tapsdk.tapad.model.entities;

public class TapAdResp {

    public enum ApkDownloadType {
        ApkDownloadType_default
    }
}
