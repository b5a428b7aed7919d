/*
 * Downloads the APK for one ad into a shared cache folder and reports the result to a
 * DownloadListener on the main thread. startDownload removes an outdated cached copy, picks a URL
 * that has not expired, checks the network and free storage, then builds a DownloadTask and
 * registers taskListener with the process-wide DownloadManager. Progress and end events from the
 * engine become Handler messages. A network error moves on to the next URL. A completed file has
 * its size and MD5 checked off the main thread before success is reported, a broadcast is sent
 * and, in auto-install mode, the AutoInstaller is told. A one-second Timer cancels the task when
 * progress callbacks stop arriving.
 */
package apk.download;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.internal.ApkNotificationReceiver;
import com.tapsdk.tapad.internal.download.StatusUtil;
import com.tapsdk.tapad.internal.download.core.cause.EndCause;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ApkUrlInfo;
import com.tapsdk.tapad.model.entities.AppInfo;
import com.tapsdk.tapad.model.entities.TapAdResp;
import com.tapsdk.tapad.model.entities.UninstalledAdInfo;

import ads.sdk.apk.download.engine.DownloadEngine;
import ads.sdk.apk.download.engine.DownloadTask;
import ads.sdk.apk.download.engine.DownloadTaskListener;
import ads.sdk.apk.download.engine.DownloaderRegistry;
import ads.sdk.apk.download.engine.ListenerManager;
import ads.sdk.apk.download.engine.SpeedCalculator;
import ads.sdk.apk.download.engine.core.listener.DownloadSpeedListener;
import ads.sdk.apk.download.engine.core.listener.assist.SpeedAssist;
import ads.sdk.apk.download.engine.model.breakpoint.BlockInfo;
import ads.sdk.apk.download.engine.model.breakpoint.BreakpointInfo;
import ads.sdk.apk.download.install.auto.AutoInstaller;
import ads.sdk.apk.download.util.DeviceUtils;
import ads.sdk.apk.download.util.Md5Utils;
import ads.sdk.apk.download.util.UserAgentHelper;
import ads.sdk.apk.tracking.UninstalledAdTracker;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * apk 下载
 */
public class ApkDownloader {

    /**
     * Application context, so the downloader does not keep the caller's Activity or other context
     * alive. It is used for network checks, cache paths, broadcasts and the installer.
     */
    private final Context appContext;

    /**
     * Holds the URL list, expected size, MD5, verify type, package name and app name that drive
     * URL choice, validation and the file name.
     */
    private final AdInfo adInfo;

    /**
     * Apk 下载地址选取
     */
    private int urlIndex = 0;

    /**
     * 自动安装模式下的安装器
     */
    private AutoInstaller apkInstaller;

    /**
     * 文件夹目录
     */
    private static String cacheDir;


    /**
     * 是否自动下载完成后安装
     */
    private boolean isAutoInstall = false;

    /**
     * 下载模式（普通模式和自动安装下载模式）
     */
    private int downloadMode = TYPE_NORMAL;

    /**
     * 普通模式
     */
    public static final int TYPE_NORMAL = 0;
    /**
     * 自动安装下载模式
     */
    public static final int TYPE_AUTO_INSTALL = 1;


    /**
     * 下载任务
     */
    private DownloadTask downloadTask;

    /**
     * Epoch seconds at construction. selectValidUrl adds small expire values to it, so relative
     * expiries count from when this downloader was built, not from when a retry happens.
     */
    private final long startTime = (System.currentTimeMillis() / 1000);

    /**
     * Created by startTimeoutTimer and cancelled by the timer task itself or by taskEnd.
     */
    private Timer timer;
    /**
     * One listener instance per downloader, built in the constructor. The same object is added,
     * run and removed through DownloadManager, so removal matches what was added.
     */
    private DownloadSpeedListener taskListener;

    /**
     * Keeps progress callbacks, which call startTimeoutTimer every time, from scheduling a second
     * watchdog while one is active.
     */
    private final AtomicBoolean timerRunning = new AtomicBoolean(false);
    /**
     * Number of one-second timer ticks since the last progress callback. progress() resets it to
     * 0, and taskEnd and the timer reset it when they stop.
     */
    private final AtomicInteger timeoutCounter = new AtomicInteger(0);

    /**
     * May be null. Errors in startDownload are delivered to it directly, and everything else goes
     * through the handler, which checks it again at delivery time.
     */
    private DownloadListener apkDownloadListener;

    /**
     * 下载状态：成功
     */
    private static final int STATE_DONE = 1;

    /**
     * 下载状态：进度
     */
    private static final int STATE_PROGRESS = 2;


    /**
     * 下载结果code ：错误
     */
    private static final int MSG_ERROR = -1;

    /**
     * Bound to the main looper, so listener callbacks run on the main thread whatever thread sends
     * the message. STATE_DONE carries the file path String in obj, STATE_PROGRESS carries the
     * percent in arg1, and MSG_ERROR carries the error code in arg1 and a possibly null Exception
     * in obj. Other what values are ignored.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            int state = msg.what;
            // Checked when the message is handled, so a clearListener call after messages were
            // queued makes those messages drop silently.
            if (apkDownloadListener == null) {
                TapADLogger.d("APKDownload download " + state + " apkDownloadListener is null");
                return;
            }
            switch (state) {
                case STATE_DONE:
                    // The path can be an empty string when the task had no file, which gives new
                    // File("").
                    apkDownloadListener.onSuccess(new File((String) msg.obj));
                    TapADLogger.d("ApkDownload handleMessage DOWNLOAD_SUCCESS");
                    break;
                case STATE_PROGRESS: {
                    int progress = msg.arg1;
                    apkDownloadListener.onProgress(progress);
                }
                break;
                case MSG_ERROR: {
                    // Codes sent through here are -1 for a busy task or file, 0 when no URL yields
                    // a valid file, 1 when offline, 3 for other errors and 4 for a cancel.
                    int code = msg.arg1;
                    Exception exception = (Exception) msg.obj;
                    apkDownloadListener.onError(code, exception);
                    break;
                }
            }
        }
    };


    /**
     * @param context    上下文
     * @param adInfo     广告数据
     * @param isAutoIns  是否自动下载完成安装
     */

    public ApkDownloader(@NonNull Context context, @NonNull AdInfo adInfo, boolean isAutoIns) {
        // This constructor leaves downloadMode at TYPE_NORMAL even when isAutoIns is true. That
        // matters in startDownload, where the same-task branch checks downloadMode and not
        // isAutoInstall.
        this.adInfo = adInfo;
        this.isAutoInstall = isAutoIns;
        this.appContext = context.getApplicationContext();
        // Fills the static cacheDir shared by all instances, if it is not set yet.
        initCacheDir(context);
        initTaskListener();
    }

    /**
     * @param context 上下文
     * @param adInfo  广告数据
     * @param type    下载模式
     */
    public ApkDownloader(@NonNull Context context, @NonNull AdInfo adInfo, int type) {
        // Any type other than TYPE_AUTO_INSTALL leaves auto-install off, but the value is still
        // stored as downloadMode.
        this.adInfo = adInfo;
        // 下载完成安装模式
        if (type == TYPE_AUTO_INSTALL) {
            this.isAutoInstall = true;
        }
        this.downloadMode = type;
        this.appContext = context.getApplicationContext();
        initCacheDir(context);
        initTaskListener();
    }

    /**
     * 初始化目录
     *
     * @param context 上下文
     */
    private void initCacheDir(Context context) {
        // The return value is discarded; the call is made only to fill the static cacheDir.
        getCacheDir(context);
    }

    /**
     * 启动定时器
     * 开启一个timer 用来监听下载状态
     */
    private void startTimeoutTimer() {
        // Only one watchdog runs per downloader at a time. It is started from the first progress
        // callback with a known total length.
        if (!timerRunning.get()) {
            timerRunning.set(true);
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Each tick first asks DownloadManager whether this task is still running with
                    // this listener. If it is not, the watchdog stops itself and resets its state
                    // without cancelling anything.
                    boolean isRunning = DownloadManager.getInstance().isTaskRunning(downloadTask, taskListener);
                    if (!isRunning) {
                        timer.cancel();
                        timerRunning.set(false);
                        timeoutCounter.set(0);
                        return;
                    }
                    // Trace with no progress: ticks 1 to 6 raise the counter from 0 to 6, and on
                    // tick 7, about seven seconds after the last progress callback, 6 > 5 cancels
                    // the task. Callbacks come every 1000 ms, so a steady download keeps resetting
                    // the counter.
                    if (timeoutCounter.get() > 5) {
                        TapADLogger.d("APKDownload DownloadTask timeout so cancel ----");
                        // Cancels by task id through the engine's dispatcher instead of calling
                        // downloadTask.cancel().
                        DownloadEngine.getInstance().getDispatcher().cancel(downloadTask.getId());
                        timerRunning.set(false);
                        timeoutCounter.set(0);
                        timer.cancel();
                        return;
                    }
                    timeoutCounter.set(timeoutCounter.get() + 1);
                }
            };
            // First run after 1000 ms, then every 1000 ms, on the Timer's own thread rather than
            // the main thread.
            timer.schedule(timerTask, 1000, 1000);
        }
    }

    /**
     * 初始化下载监听
     */
    private void initTaskListener() {
        // Both constructors call this, and the null check builds the listener once per instance.
        if (taskListener == null) {
            taskListener = new DownloadSpeedListener() {
                @Override
                public void taskStart(@NonNull DownloadTask task) {
                    TapADLogger.d("APKDownload task taskStart end name= " + task.getFilename());
                }

                // The block, info and connect callbacks do nothing. Progress is tracked only
                // through progress() and the outcome only through taskEnd().
                @Override
                public void blockEnd(@NonNull DownloadTask task, int blockIndex, BlockInfo info, @NonNull SpeedCalculator subListener) {
                }


                @Override
                public void infoReady(@NonNull DownloadTask task, @NonNull BreakpointInfo info, boolean fromBreakpoint, @NonNull SpeedAssist.SpeedModel model) {

                }

                @Override
                public void progressBlock(@NonNull DownloadTask task, int blockIndex, long currentOffset, @NonNull SpeedCalculator subListener) {
                }


                @Override
                public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause, @NonNull SpeedCalculator subListener) {
                    // realCause may be null. An empty string is used only for the log line; the
                    // messages below carry realCause itself.
                    String error = realCause == null ? "" : realCause.getMessage();
                    TapADLogger.d("APKDownload task end name= " + task.getFilename() + " state = " + cause + " realCause = " + error);
                    // The watchdog is stopped before anything else, so it does not keep polling or
                    // cancel a task that has already ended.
                    timerRunning.set(false);
                    timeoutCounter.set(0);
                    if (timer != null) {
                        timer.cancel();
                    }
                    Message message = handler.obtainMessage();
                    // SAME_TASK_BUSY and FILE_BUSY are both reported as code -1 with the engine's
                    // exception.
                    if (cause == EndCause.SAME_TASK_BUSY) {
                        message.what = MSG_ERROR;
                        message.arg1 = -1;
                        message.obj = realCause;
                    } else if (cause == EndCause.ERROR) {
                        // When the device is offline the URL list is not advanced. The caller gets
                        // code 1 with a new exception instead of the engine's cause.
                        if (!DeviceUtils.isNetworkAvailable(appContext)) {
                            TapADLogger.d("APKDownload download fail error :  network error");
                            message.what = MSG_ERROR;
                            message.arg1 = 1;
                            message.obj = new RuntimeException("network is disconnected");
                        } else {
                            // Online errors try the next URL first. On a restart this callback
                            // returns without sending a message or removing listeners, and the new
                            // run reuses the same taskListener, so the caller sees no error yet.
                            // Code 3 is sent only when no later URL is valid.
                            boolean isTryNext = requestNextUrl();
                            if (isTryNext) {
                                return;
                            }
                            message.what = MSG_ERROR;
                            message.arg1 = 3;
                            message.obj = realCause;
                        }
                    } else if (cause == EndCause.FILE_BUSY) {
                        message.what = MSG_ERROR;
                        message.arg1 = -1;
                        message.obj = realCause;
                    } else if (cause == EndCause.COMPLETED) {
                        TapADLogger.d("APKDownload download complete");
                        // Completed downloads go to handleTaskEnd, which validates the file and
                        // sends its own messages and listener removals. The return skips the
                        // shared code below.
                        handleTaskEnd(task, cause, realCause);
                        return;
                    } else if (cause == EndCause.CANCELED) {
                        // A cancel, whether from cancelDownload or from the watchdog's dispatcher
                        // call, is reported as code 4 when it ends with CANCELED.
                        message.what = MSG_ERROR;
                        message.arg1 = 4;
                        message.obj = realCause;
                    } else {
                        message.what = MSG_ERROR;
                        message.arg1 = 3;
                        message.obj = realCause;
                    }
                    // The error message is queued, and then both this listener and the installer
                    // are detached from the task so later engine events no longer reach this
                    // downloader.
                    handler.sendMessage(message);
                    DownloadManager.getInstance().removeListener(task, taskListener);
                    DownloadManager.getInstance().removeListener(task, apkInstaller);
                }

                @Override
                public void connectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> responseHeaderFields) {
                }

                @Override
                public void progress(@NonNull DownloadTask task, long currentOffset, @NonNull SpeedCalculator subListener) {
                    // Without breakpoint info, or with a total length of 0, the callback returns
                    // early. In that case it neither resets the watchdog nor starts it, and avoids
                    // dividing by zero.
                    long fileTotalLength = 0;
                    if (task.getInfo() != null) {
                        fileTotalLength = task.getInfo().getTotalLength();
                        TapADLogger.d("APKDownload PROGRESS fileTotalLength = " + fileTotalLength + " currentOffset = " + currentOffset);
                    }
                    if (fileTotalLength == 0) {
                        return;
                    }

                    // Any progress with a known length counts as activity and restarts the
                    // watchdog's count.
                    timeoutCounter.set(0);

                    // Computed in long arithmetic before the int cast. For example, 52,428,800 of
                    // 104,857,600 bytes gives 50, and a full file gives 100, which is capped to
                    // 99.
                    int progress = (int) (currentOffset * 100 / fileTotalLength);
                    // 100 is only sent by dealMessage after the file has been validated, so the
                    // listener never sees 100 before that check.
                    if (progress > 99) {
                        progress = 99;
                    }
                    Message message = handler.obtainMessage();
                    message.what = STATE_PROGRESS;
                    message.arg1 = progress;
                    handler.sendMessage(message);
                    // A no-op after the first call, thanks to the timerRunning guard.
                    startTimeoutTimer();
                    TapADLogger.d("APKDownload download progress " + progress + "%  task name = " + task.getFilename() + " listener = " + taskListener.hashCode());
                }

                @Override
                public void connectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {
                }
            };
        }
    }

    /**
     * 下载监听
     */
    public interface DownloadListener {

        /**
         * 下载成功
         *
         * @param file apk 文件
         */
        void onSuccess(File file);

        /**
         * 下载失败
         *
         * @param errorCode      错误码
         * @param exception      异常
         */
        void onError(int errorCode, @Nullable Exception exception);

        /**
         * 下载进度监听
         *
         * @param progress       进度,范围[0～100]
         */
        void onProgress(int progress);
    }

    /**
     * Valid only after prepareTask has built downloadTask. The tag is the same string as the file
     * name from buildFileName.
     */
    public Object getTaskTag() {
        return downloadTask.getTag();
    }

    /**
     * 启动下载
     */
    public void startDownload() {
        // 删除 未使用文件
        boolean isSuccess = removeOldCacheFile();
        // Only logs the result: the download continues whether or not the old file could be
        // removed.
        TapADLogger.d("APKDownload handle old cache file " + isSuccess);
        // 选取合法地址
        ApkUrlInfo apkUrlInfo = selectValidUrl();
        // selectValidUrl scans from the current urlIndex, so after requestNextUrl this picks up
        // the advanced index. The early errors (0 invalid url, 1 network) go to the listener
        // directly on the calling thread, not through the handler.
        if (apkUrlInfo == null || TextUtils.isEmpty(apkUrlInfo.url)) {
            if (apkDownloadListener != null) {
                apkDownloadListener.onError(0, new RuntimeException("invalid url"));
            }
            return;
        }

        if (!DeviceUtils.isNetworkAvailable(appContext)) {
            if (apkDownloadListener != null) {
                apkDownloadListener.onError(1, new RuntimeException("network error "));
            }
            return;
        }

        // Free space is measured on an io thread, and the result, along with task preparation and
        // registration, is handled on the main thread.
        checkStorageSpace(appContext)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        isStorageSufficient -> {
                            if (!isStorageSufficient) {
                                if (apkDownloadListener != null) {
                                    apkDownloadListener.onError(2, new RuntimeException("no sufficient storage"));
                                }
                            } else {
                                // 准备下载任务
                                boolean needStart = prepareTask(apkUrlInfo);
                                // prepareTask always assigns downloadTask, and its return value is
                                // false only when an equal task is already pending or running.
                                if (downloadTask != null) {
                                    if (needStart) {
                                        // The installer is added as a listener before the task
                                        // runs, so it receives this task's events along with
                                        // taskListener.
                                        if (isAutoInstall) {
                                            // 初始化 安装器
                                            ensureInstaller(appContext);
                                            DownloadManager.getInstance().addListener(downloadTask, apkInstaller);
                                        }
                                        // This downloader is registered in DownloaderRegistry only
                                        // when a new run starts, not when attaching to an existing
                                        // one.
                                        DownloaderRegistry.getInstance().register(ApkDownloader.this);
                                        DownloadManager.getInstance().addListener(downloadTask, taskListener);
                                        DownloadManager.getInstance().setMaxTasks(downloadTask.getId());
                                        DownloadManager.getInstance().runTask(downloadTask, taskListener);
                                        TapADLogger.d("APKDownload start download task id = " + downloadTask.getId());
                                    } else {
                                        // 自动安装模式下不重复添加 listener
                                        if (downloadMode == TYPE_AUTO_INSTALL) {
                                            return;
                                        }
                                        // In normal mode this instance joins the task that is
                                        // already running, so its messages come from that task's
                                        // progress and end events.
                                        DownloadManager.getInstance().addListener(downloadTask, taskListener);
                                        TapADLogger.d("APKDownload same task is running just return");
                                    }
                                }
                            }
                        }, throwable -> {
                            // Any failure in the storage check or the subscriber body is reported
                            // as code 3, wrapping the throwable.
                            if (apkDownloadListener != null) {
                                apkDownloadListener.onError(3, new RuntimeException(throwable));
                            }
                        });
    }

    /**
     * 取消下载
     */
    public void cancelDownload() {
        // Does nothing before the first task is built, and only cancels the task held by this
        // instance.
        if (downloadTask != null) {
            downloadTask.cancel();
        }
    }

    /**
     * 设置Apk下载监听
     *
     * @param listener Apk下载监听
     */
    public void setListener(DownloadListener listener) {
        TapADLogger.d("ApkDownload set listener");
        // Replaces any earlier listener. Messages still in the queue are delivered to whichever
        // listener is set when they are handled.
        this.apkDownloadListener = listener;
    }

    /**
     * 获取广告数据
     *
     * @return 广告数据
     */
    public AdInfo getAdInfo() {
        return this.adInfo;
    }


    public void clearListener() {
        // Messages still in the queue are dropped by the handler's null check.
        apkDownloadListener = null;
    }

    /**
     * 推进到下一个地址，若有效则重新启动下载
     *
     * @return 是否已使用下一个地址重新下载
     */
    private boolean requestNextUrl() {
        // The index is raised first so that the failed URL is skipped. If no later URL is valid,
        // urlIndex keeps the raised value, because selectValidUrl only writes it on a match.
        urlIndex++;
        ApkUrlInfo apkUrlInfo = selectValidUrl();
        if (apkUrlInfo != null && !TextUtils.isEmpty(apkUrlInfo.url)) {
            TapADLogger.d("APKDownload start download from requestNextUrl");
            // Restarts the whole flow, including the cache cleanup, network check and storage
            // check, and builds a new task for the next URL.
            startDownload();
            return true;
        } else {
            return false;
        }
    }

    /**
     * 从URL集合中选择一个有效的URL
     *
     * @return 有效的URL
     */
    private ApkUrlInfo selectValidUrl() {
        ApkUrlInfo apkUrlInfo = null;
        // Assumes adInfo.appInfo is non-null. A null or empty list gives null, which startDownload
        // reports as code 0.
        List<ApkUrlInfo> apkUrlInfos = adInfo.appInfo.apkUrls;
        if (apkUrlInfos == null || apkUrlInfos.isEmpty()) {
            return null;
        }
        // Expired entries are skipped. For example, with URLs [a, b, c], a failed, b expired and c
        // valid, urlIndex becomes 2 and c is returned.
        for (int i = urlIndex; i < apkUrlInfos.size(); i++) {
            long expire = apkUrlInfos.get(i).expire;
            // Values below 946656000 are treated as offsets in seconds from startTime, and larger
            // ones as absolute epoch seconds. For example, startTime 1000 and expire 600 give
            // 1600.
            if (expire < 946656000L) {
                expire = startTime + expire;
            }
            // An entry is chosen only if its expiry is strictly later than the current epoch
            // second.
            if (apkUrlInfos.get(i) != null && expire > System.currentTimeMillis() / 1000) {
                urlIndex = i;
                apkUrlInfo = apkUrlInfos.get(i);
                break;
            }
        }
        return apkUrlInfo;
    }

    /**
     * 准备下载任务
     */
    private boolean prepareTask(@NonNull ApkUrlInfo apkUrlInfo) {
        // 准备参数
        DownloadTask.Builder builder = new DownloadTask.Builder(apkUrlInfo.url, cacheDir, buildFileName(adInfo))
                .setHeaders(buildHeaders(apkUrlInfo.url))
                .setCallbackInterval(1000);
        // The callback interval of 1000 ms set above paces progress() and so matches the
        // watchdog's one-second tick. The default-type flag is true only for
        // ApkDownloadType_default.
        downloadTask = builder.setPassIfAlreadyCompleted(true)
                .setDefaultDownloadType(apkUrlInfo.apkDownloadType == TapAdResp.ApkDownloadType.ApkDownloadType_default)
                .build();
        // The file name depends only on adInfo, so repeated downloads of the same ad target the
        // same file in cacheDir.
        downloadTask.setTag(buildFileName(adInfo));
        boolean isSameTask = StatusUtil.i(downloadTask);

        // 是否需要下载
        boolean isNeedStart = true;
        // Only when isSameTask is set is the dispatcher's matching task looked up. If that task is
        // PENDING or RUNNING, no new start is needed. A null lookup or any other state still
        // starts a new run.
        if (isSameTask) {
            TapADLogger.d("APKDownload init download task find same task");
            // 存在相同任务时检查其状态
            DownloadTask task = DownloadEngine.getInstance().getDispatcher().findSameTask(downloadTask);
            if (task != null) {
                TapADLogger.d("APKDownload same task state = " + StatusUtil.c(task));
                if (StatusUtil.c(task) == StatusUtil.Status.PENDING ||
                        StatusUtil.c(task) == StatusUtil.Status.RUNNING) {
                    isNeedStart = false;
                }
            }
        }
        return isNeedStart;
    }

    /**
     * 任务结束后的动作处理
     */
    private void handleTaskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause) {
        // Validation, which may hash the whole file, runs on an io thread. Any throwable becomes
        // false, so a crash while checking counts as an invalid file.
        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {
                    try {
                        TapADLogger.d("ApkDownload taskEndAction start checkFileValid");
                        // 检验文件是有效性
                        boolean isValid = checkFileValid(task.getFile());
                        TapADLogger.d("ApkDownload taskEndAction end checkFileValid valid:" + isValid);
                        emitter.onNext(isValid);
                        emitter.onComplete();
                    } catch (Throwable e) {
                        emitter.onNext(false);
                        emitter.onComplete();
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        valid -> {
                            Message message = handler.obtainMessage();
                            // The only caller passes EndCause.COMPLETED, so on this path
                            // download_result is 1 and reason is an empty string.
                            if (valid) {
                                message.what = STATE_DONE;
                                message.obj = task.getFile() != null ? task.getFile().getAbsolutePath() : "";

                                Intent intent = new Intent(appContext, ApkNotificationReceiver.class);
                                intent.putExtra("ad", getAdInfo());
                                intent.putExtra("download_result", cause == EndCause.COMPLETED ? 1 : 0);
                                intent.putExtra("reason", cause == EndCause.COMPLETED || realCause == null ? "" : realCause.getMessage());
                                if (task.getFile() != null) {
                                    intent.putExtra("filePath", task.getFile().getAbsolutePath());
                                }
                                appContext.sendBroadcast(intent);

                                // Only auto-install instances have an installer to notify.
                                if (cause == EndCause.COMPLETED && apkInstaller != null) {
                                    apkInstaller.onDownloadEnd(cause, task);
                                }
                                // Ads with render style type 2 or 3 are recorded with the file
                                // path in UninstalledAdTracker.
                                if (getAdInfo().renderStyles.type == 3 || getAdInfo().renderStyles.type == 2) {
                                    UninstalledAdTracker.record(new UninstalledAdInfo(getAdInfo(), task.getFile() != null ? task.getFile().getAbsolutePath() : ""));
                                }
                            } else {
                                // 回收文件
                                deleteFile(task.getFile());
                                // 尝试下一个地址下载
                                if (requestNextUrl()) {
                                    return;
                                }
                                // The installer is marked as failed only when no other URL remains
                                // to try.
                                if (apkInstaller != null) {
                                    apkInstaller.setDownloadFailed(true);
                                }
                                message.what = MSG_ERROR;
                                message.arg1 = 0;
                                message.obj = new RuntimeException("no valid url");
                            }
                            TapADLogger.d("ApkDownload taskEndAction Assemble message");
                            // This runs for both success and final failure, while a successful
                            // retry returns earlier.
                            dealMessage(task, message);
                        },
                        throwable -> {
                            TapADLogger.e(throwable.toString());
                        }
                );
    }

    /**
     * 检查文件有效性
     *
     * @param file 被检查的文件
     * @return 有效返回 true, 否则 false
     */
    private boolean checkFileValid(File file) {
        // The checks run in order: the file must exist, a not-verify type accepts any existing
        // file, and a negative expected size rejects. Otherwise the size must be within 9 bytes
        // before the MD5 is compared.
        if (file == null || !file.exists()) {
            TapADLogger.d("APKDownload checkFileValid file is null or not exists");
            return false;
        }
        if (adInfo.appInfo.apkVerifyType == AppInfo.ApkVerifyType.APK_VERIFY_TYPE_NOT_VERIFY) {
            return true;
        }
        if (adInfo.appInfo.apkSize < 0) {
            return false;
        }
        long diff = Math.abs(file.length() - adInfo.appInfo.apkSize);
        // For example, with apkSize 1000, a 1005-byte file goes on to the MD5 check and a
        // 1010-byte file is rejected.
        if (diff < 10) {
            String downloadFileMd5 = Md5Utils.getFileMd5(file);
            TapADLogger.d("APKDownload checkFileValid downloadFile md5 = " + downloadFileMd5 + " origin md5 = " + adInfo.appInfo.apkMd5);
            // An empty expected MD5 accepts the file, and the comparison ignores case.
            return TextUtils.isEmpty(adInfo.appInfo.apkMd5) || adInfo.appInfo.apkMd5.equalsIgnoreCase(downloadFileMd5);
        } else {
            TapADLogger.d("APKDownload checkFileValid file size not match");
            return false;
        }
    }

    /**
     * 发送消息通知
     */
    private boolean dealMessage(DownloadTask task, Message message) {
        // Always returns true, and a null message sends nothing.
        TapADLogger.d("ApkDownload dealMsg start");
        if (message != null) {
            TapADLogger.d("ApkDownload dealMsg end");
            // 确保进度条是完成的
            Message progress = handler.obtainMessage();
            progress.what = STATE_PROGRESS;
            progress.arg1 = 100;
            handler.sendMessage(progress);

            handler.sendMessage(message);
            // Listeners are detached only after the final message is queued, which mirrors the end
            // of taskEnd.
            DownloadManager.getInstance().removeListener(task, taskListener);
            DownloadManager.getInstance().removeListener(task, apkInstaller);
        }
        return true;
    }

    /**
     * 获取url集合
     */
    public static List<String> collectUrls(List<ApkUrlInfo> apkUrlInfoList) {
        // Keeps the order of the input list and any duplicates, and drops null entries and null or
        // empty URLs. A null list throws.
        List<String> list = new ArrayList<>();
        for (int i = 0; i < apkUrlInfoList.size(); i++) {
            ApkUrlInfo apkUrlInfo = apkUrlInfoList.get(i);
            if (apkUrlInfo != null && apkUrlInfo.url != null && apkUrlInfo.url.length() > 0) {
                list.add(apkUrlInfo.url);
            }
        }
        return list;
    }

    /**
     * 构造下载头
     */
    private Map<String, List<String>> buildHeaders(@NonNull String apkUrl) {
        // The only header sent is User-Agent, with a value built for the specific URL by
        // UserAgentHelper.
        Map<String, List<String>> map = new HashMap<>();
        List<String> value = new ArrayList<>();
        value.add(UserAgentHelper.getInstance().getUserAgent(apkUrl));
        map.put("User-Agent", value);
        return map;
    }


    /**
     * 缓存地址
     */
    private static String getCacheDir(Context context) {
        // Computed once per process and shared by all instances. It prefers the external cache
        // folder and falls back to the external files folder. If both are null, cacheDir stays
        // empty and the next call tries again.
        if (TextUtils.isEmpty(cacheDir)) {
            File externalCacheDir = context.getApplicationContext().getExternalCacheDir();
            if (externalCacheDir == null) {
                File file = context.getApplicationContext().getExternalFilesDir(null);
                if (file != null) {
                    cacheDir = file.getAbsolutePath();
                }
            } else {
                cacheDir = externalCacheDir.getAbsolutePath();
            }
        }
        return cacheDir;
    }

    /**
     * 取得apk文件
     */
    public static File getApkFile(@NonNull Context context, @NonNull AdInfo adInfo) {
        // Gives the same path the download task writes to, because it uses the same cache folder
        // and file name.
        String path = getCacheDir(context) + File.separator + buildFileName(adInfo);
        return new File(path);
    }

    /**
     * 创建文件名
     */
    private static String buildFileName(@NonNull AdInfo adInfo) {
        // The format is packageName_md5_appName.apk, and removeOldCacheFile reads the MD5 back
        // from between the first two underscores. For example, package "com.example.game", MD5
        // "abc123" and app "My/Game" give "com.example.game_abc123_My-Game.apk".
        return toFileNamePart(adInfo.appInfo.packageName) + "_" + toFileNamePart(adInfo.appInfo.apkMd5) + "_" + toFileNamePart(adInfo.appInfo.appName) + ".apk";
    }

    /**
     * 将文件名片段中的路径分隔符替换为 '-'
     */
    private static String toFileNamePart(String part) {
        // Null is passed through, and string concatenation in buildFileName then writes it as
        // "null".
        if (part == null) {
            return null;
        }
        // Both slash kinds become '-', so a name part cannot add folder levels to the path.
        return part.replace('/', '-').replace('\\', '-');
    }

    /**
     * 删除缓存目录下所有 apk 文件
     */
    private void deleteApkFiles(@NonNull Context context) {
        // Removes every .apk in the cache folder, including other ads' files. Results of delete
        // are ignored and exceptions are only logged. checkStorageSpace calls it when space is
        // short.
        String cacheDir = getCacheDir(context.getApplicationContext());
        String apkType = ".apk";
        try {
            File cacheFile = new File(cacheDir);
            if (!(cacheFile.exists() && cacheFile.isDirectory())) {
                return;
            }

            File[] listFiles = cacheFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().endsWith(apkType);
                }
            });
            if (listFiles != null) {
                for (File listFile : listFiles) {
                    listFile.delete();
                }
            }
        } catch (Exception e) {
            TapADLogger.d("ApkDownload delete file fail reason = " + e.getMessage());
        }
    }

    /**
     * 初始化安装器
     */
    private void ensureInstaller(Context context) {
        if (apkInstaller == null) {
            // 防止重复创建
            apkInstaller = new AutoInstaller(context, adInfo);
            // init is called exactly once, right after the installer is built.
            apkInstaller.init();
        }
    }


    /**
     * 删除文件
     */
    private void deleteFile(File file) {
        // A null or missing file is ignored, and failures are printed rather than thrown.
        if (file == null) return;
        try {
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 移除旧apk包名文件
     */
    private boolean removeOldCacheFile() {
        // Returns true unless a stale file was found and its delete failed. A missing folder also
        // gives true.
        String pkgName = adInfo.appInfo.packageName;
        String cacheDir = getCacheDir(appContext.getApplicationContext());
        String apkType = ".apk";
        try {
            File cacheFile = new File(cacheDir);
            if (!(cacheFile.exists() && cacheFile.isDirectory())) {
                return true;
            }
            File[] listFiles = cacheFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().endsWith(apkType);
                }
            });
            if (listFiles != null) {
                File targetFile = null;
                // Every .apk whose name starts with the package name is matched, and the last
                // match in the listing order wins.
                for (File apkFile : listFiles) {
                    // 查找包名相同的文件
                    if (apkFile.getName().startsWith(pkgName)) {
                        targetFile = apkFile;
                    }
                }
                if (targetFile != null) {
                    TapADLogger.d("APKDownload find same package apk file");
                    // 不校验时不检查 md5
                    if (adInfo.appInfo.apkVerifyType == AppInfo.ApkVerifyType.APK_VERIFY_TYPE_NOT_VERIFY) {
                        TapADLogger.d("APK type is not verify, don't check the cache file of md5");
                        return true;
                    }
                    // 从文件名中取 md5
                    String name = targetFile.getName();
                    // For example, "pkg_abc123_Game.apk" gives start 4 and MD5 "abc123". A name
                    // with no second underscore makes substring throw, which the catch logs, and
                    // the method then returns true.
                    int start = name.indexOf("_") + 1;
                    String downloadMd5 = name.substring(start, name.indexOf("_", start));
                    // 比较是否相同
                    if (!downloadMd5.equals(adInfo.appInfo.apkMd5)) {
                        TapADLogger.d("APKDownload find same package apk file but md5 different so delete");
                        return targetFile.delete();
                    } else {
                        TapADLogger.d("APKDownload find same package apk file and md5 same");
                    }
                }
            }
        } catch (Exception e) {
            TapADLogger.d("APKDownload delete old cache file fail reason = " + e.getMessage());
        }
        return true;
    }

    /**
     * 检查存储空间
     *
     * @return true 或者 false (空间不足时先清理 apk 缓存再检查；需要校验但 apk 大小无效时返回 false)
     */
    private Observable<Boolean> checkStorageSpace(Context context) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                // A not-verify type always passes. A verify type with apkSize below 0 fails.
                // Otherwise the first element of getStorageSizes is compared with apkSize.
                boolean isEnough = true;
                long[] memorySize = DeviceUtils.getStorageSizes();
                if (getAdInfo().appInfo.apkVerifyType != AppInfo.ApkVerifyType.APK_VERIFY_TYPE_NOT_VERIFY) {
                    if (getAdInfo().appInfo.apkSize >= 0) {
                        // When space is short, all cached APKs are deleted and the size is read
                        // again. For example, apkSize 80 MB with 50 MB reported gives a cleanup,
                        // and a new reading of 120 MB gives true.
                        if (memorySize[0] < getAdInfo().appInfo.apkSize) {
                            deleteApkFiles(context);
                        } else {
                            emitter.onNext(true);
                            emitter.onComplete();
                            return;
                        }
                        emitter.onNext(DeviceUtils.getStorageSizes()[0] >= getAdInfo().appInfo.apkSize);
                        return;
                    }
                    isEnough = false;
                }
                emitter.onNext(isEnough);
                emitter.onComplete();
            }
        });
    }

    /**
     * 下载任务监听管理（单例）
     */
    public static class DownloadManager {
        /**
         * One ListenerManager lives behind a process-wide singleton, so every ApkDownloader
         * registers with and runs tasks through the same manager.
         */
        private final ListenerManager listenerManager = new ListenerManager();

        private DownloadManager() {
        }

        public static DownloadManager getInstance() {
            return Holder.getInstance();
        }

        /**
         * Forwards the given task id unchanged to ListenerManager.setMaxTasks.
         */
        public void setMaxTasks(int taskId) {
            listenerManager.setMaxTasks(taskId);
        }

        public void addListener(@NonNull DownloadTask task, @NonNull DownloadTaskListener listener) {
            listenerManager.addListener(task, listener);
        }

        public void removeListener(@NonNull DownloadTask task, @NonNull DownloadTaskListener listener) {
            listenerManager.removeListener(task, listener);
        }

        public void runTask(@NonNull DownloadTask task, @NonNull DownloadTaskListener listener) {
            listenerManager.runTask(task, listener);
        }

        /**
         * The watchdog uses this to decide when to stop itself.
         */
        public boolean isTaskRunning(@NonNull DownloadTask task, @NonNull DownloadTaskListener listener) {
            return listenerManager.isTaskRunning(task, listener);
        }

        public void updateListener(@NonNull DownloadTask task, @NonNull DownloadTaskListener listener) {
            listenerManager.updateListener(task, listener);
        }

        public static class Holder {
            /**
             * Created when Holder is first loaded, which happens on the first getInstance call.
             * The JVM's class initialization makes this thread-safe without locking.
             */
            private static final DownloadManager INSTANCE = new DownloadManager();

            private Holder() {
            }

            public static DownloadManager getInstance() {
                return INSTANCE;
            }
        }
    }


}
