/*
 * Stand-in for part of the ad SDK that the APK downloader uses (the SDK cannot be had here): device checks.
 */
package ads.sdk.apk.download.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

public class DeviceUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * {available, total} bytes of the external storage, where the APK cache lives.
     */
    public static long[] getStorageSizes() {
        File storage = Environment.getExternalStorageDirectory();
        return new long[] {storage.getUsableSpace(), storage.getTotalSpace()};
    }
}
