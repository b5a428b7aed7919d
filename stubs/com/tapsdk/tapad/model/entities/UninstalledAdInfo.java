/*
 * Stand-in for part of the ad SDK that the APK downloader uses (the SDK cannot be had here): an ad whose APK is downloaded and not yet installed.
 */
package com.tapsdk.tapad.model.entities;

import java.io.Serializable;

public class UninstalledAdInfo implements Serializable {

    public final AdInfo adInfo;
    public final String filePath;

    public UninstalledAdInfo(AdInfo adInfo, String filePath) {
        this.adInfo = adInfo;
        this.filePath = filePath;
    }
}
