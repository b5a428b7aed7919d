/*
 * Stand-in for part of the ad SDK that the APK downloader uses (the SDK cannot be had here): the installer of the
 * auto-install mode. When a download has ended well, it asks the system to install the file.
 */
package ads.sdk.apk.download.install.auto;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.tapsdk.tapad.internal.download.core.cause.EndCause;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import ads.sdk.apk.download.engine.DownloadTask;
import ads.sdk.apk.download.engine.DownloadTaskListener;

public class AutoInstaller implements DownloadTaskListener {

    private final Context context;
    private final AdInfo adInfo;
    private boolean downloadFailed;

    public AutoInstaller(Context context, AdInfo adInfo) {
        this.context = context.getApplicationContext();
        this.adInfo = adInfo;
    }

    public void init() {
        downloadFailed = false;
    }

    public void setDownloadFailed(boolean downloadFailed) {
        this.downloadFailed = downloadFailed;
    }

    public void onDownloadEnd(EndCause cause, DownloadTask task) {
        if (downloadFailed || cause != EndCause.COMPLETED) {
            return;
        }
        TapADLogger.d("APKDownload install " + adInfo.appInfo.packageName + " from " + task.getFile());
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".apk.provider", task.getFile());
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
