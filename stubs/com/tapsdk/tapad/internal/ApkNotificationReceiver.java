/*
 * Stand-in for part of the ad SDK that the APK downloader uses (the SDK cannot be had here): the receiver of a
 * download's result. The SDK would tell the user; this one logs it.
 */
package com.tapsdk.tapad.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tapsdk.tapad.internal.utils.TapADLogger;

public class ApkNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TapADLogger.d("APK download result " + intent.getIntExtra("download_result", 0) + " "
                + intent.getStringExtra("filePath") + " " + intent.getStringExtra("reason"));
    }
}
