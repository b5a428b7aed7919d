/*
 * Stand-in for part of the ad SDK that the APK downloader uses (the SDK cannot be had here): a task listener that
 * adds the download speed to its progress and end callbacks.
 */
package ads.sdk.apk.download.engine.core.listener;

import com.tapsdk.tapad.internal.download.core.cause.EndCause;

import ads.sdk.apk.download.engine.DownloadTask;
import ads.sdk.apk.download.engine.DownloadTaskListener;
import ads.sdk.apk.download.engine.SpeedCalculator;
import ads.sdk.apk.download.engine.core.listener.assist.SpeedAssist;
import ads.sdk.apk.download.engine.model.breakpoint.BlockInfo;
import ads.sdk.apk.download.engine.model.breakpoint.BreakpointInfo;

public abstract class DownloadSpeedListener implements DownloadTaskListener {

    private SpeedCalculator speed = new SpeedCalculator();

    public abstract void infoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint,
                                   SpeedAssist.SpeedModel model);

    public abstract void progressBlock(DownloadTask task, int blockIndex, long currentOffset,
                                       SpeedCalculator blockSpeed);

    public abstract void progress(DownloadTask task, long currentOffset, SpeedCalculator taskSpeed);

    public abstract void blockEnd(DownloadTask task, int blockIndex, BlockInfo info, SpeedCalculator blockSpeed);

    public abstract void taskEnd(DownloadTask task, EndCause cause, Exception realCause, SpeedCalculator taskSpeed);

    @Override
    public void infoReady(DownloadTask task, BreakpointInfo info) {
        speed = new SpeedCalculator();
        // fromBreakpoint is always false here because this stub never resumes, while okdownload
        // passes true when it continues from saved progress.
        infoReady(task, info, false, new SpeedAssist.SpeedModel());
    }

    @Override
    public void fetchProgress(DownloadTask task, long currentOffset) {
        speed.update(currentOffset);
        progressBlock(task, 0, currentOffset, speed);
        progress(task, currentOffset, speed);
    }

    @Override
    public void taskEnd(DownloadTask task, EndCause cause, Exception realCause) {
        if (task.getInfo() != null) {
            blockEnd(task, 0, new BlockInfo(task.getInfo().getTotalLength()), speed);
        }
        taskEnd(task, cause, realCause, speed);
    }
}
