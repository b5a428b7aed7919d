/*
 * Stand-in for part of the ad SDK that the APK downloader uses (the SDK cannot be had here): the app that an ad offers.
 */
package com.tapsdk.tapad.model.entities;

import java.io.Serializable;
import java.util.List;

public class AppInfo implements Serializable {

    public String packageName;
    public String appName;
    /**
     * Hex MD5 of the APK.
     */
    public String apkMd5;
    public long apkSize;
    /**
     * 0: the download is checked against apkSize and apkMd5; ApkVerifyType.APK_VERIFY_TYPE_NOT_VERIFY: it is not.
     */
    public int apkVerifyType;
    public List<ApkUrlInfo> apkUrls;

    public static class ApkVerifyType {

        public static final int APK_VERIFY_TYPE_NOT_VERIFY = 1;
    }
}
