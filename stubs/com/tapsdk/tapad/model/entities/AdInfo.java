/*
 * Stand-in for part of the ad SDK that the APK downloader uses (the SDK cannot be had here): an ad.
 */
package com.tapsdk.tapad.model.entities;

import java.io.Serializable;

public class AdInfo implements Serializable {

    public AppInfo appInfo;
    public RenderStyles renderStyles;

    public static class RenderStyles implements Serializable {

        /**
         * How the ad is drawn; 2 and 3 are the styles whose downloads are tracked until installed.
         */
        public int type;
    }
}
