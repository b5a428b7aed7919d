/*
 * Stand-in for part of the ad SDK that the APK downloader uses (the SDK cannot be had here): the engine's queue.
 * It runs up to maxTasks tasks at once on background threads, downloads each over HTTP and calls
 * the task's listener on the main looper. A file that exists is a finished download: a failed or
 * cancelled one is deleted.
 */
package ads.sdk.apk.download.engine;

import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.internal.download.StatusUtil;
import com.tapsdk.tapad.internal.download.core.cause.EndCause;

import ads.sdk.apk.download.engine.model.breakpoint.BreakpointInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadDispatcher {

    private static final int TIMEOUT_MILLIS = 15_000;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<DownloadTask> pending = new ArrayList<>();
    private final List<DownloadTask> running = new ArrayList<>();
    private int maxTasks = 5;

    synchronized void setMaxTasks(int maxTasks) {
        this.maxTasks = maxTasks;
        startPending();
    }

    synchronized void enqueue(DownloadTask task, DownloadTaskListener listener) {
        for (DownloadTask other : tasks()) {
            boolean sameTask = other.getId() == task.getId();
            if (sameTask || other.getFile().equals(task.getFile())) {
                EndCause cause = sameTask ? EndCause.SAME_TASK_BUSY : EndCause.FILE_BUSY;
                mainHandler.post(() -> listener.taskEnd(task, cause, null));
                return;
            }
        }
        task.listener = listener;
        task.canceled = false;
        pending.add(task);
        startPending();
    }

    private void startPending() {
        while (running.size() < maxTasks && !pending.isEmpty()) {
            DownloadTask task = pending.remove(0);
            running.add(task);
            executor.execute(() -> run(task));
        }
    }

    private List<DownloadTask> tasks() {
        List<DownloadTask> tasks = new ArrayList<>(running);
        tasks.addAll(pending);
        return tasks;
    }

    public synchronized void cancel(int id) {
        for (DownloadTask task : tasks()) {
            if (task.getId() != id) {
                continue;
            }
            // a running task stops at its next read
            task.canceled = true;
            if (pending.remove(task)) {
                mainHandler.post(() -> task.listener.taskEnd(task, EndCause.CANCELED, null));
            }
        }
    }

    /**
     * The pending or running task with the same id, or null.
     */
    public synchronized DownloadTask findSameTask(DownloadTask task) {
        for (DownloadTask other : tasks()) {
            if (other.getId() == task.getId()) {
                return other;
            }
        }
        return null;
    }

    public synchronized StatusUtil.Status getStatus(DownloadTask task) {
        DownloadTask same = findSameTask(task);
        if (same == null) {
            return StatusUtil.Status.IDLE;
        }
        return pending.contains(same) ? StatusUtil.Status.PENDING : StatusUtil.Status.RUNNING;
    }

    private void run(DownloadTask task) {
        DownloadTaskListener listener = task.listener;
        EndCause cause = EndCause.COMPLETED;
        Exception realCause = null;
        try {
            download(task, listener);
        } catch (IOException e) {
            cause = EndCause.ERROR;
            realCause = e;
        }
        if (task.canceled) {
            cause = EndCause.CANCELED;
            realCause = null;
        }
        if (cause != EndCause.COMPLETED) {
            // Unlike okdownload, which keeps a partial file to resume from, this stub deletes it
            // on error or cancel.
            task.getFile().delete();
        }
        synchronized (this) {
            running.remove(task);
            startPending();
        }
        EndCause endCause = cause;
        Exception endException = realCause;
        mainHandler.post(() -> listener.taskEnd(task, endCause, endException));
    }

    private void download(DownloadTask task, DownloadTaskListener listener) throws IOException {
        File file = task.getFile();
        mainHandler.post(() -> listener.taskStart(task));
        if (task.passIfAlreadyCompleted && file.exists()) {
            task.info = new BreakpointInfo(file.length());
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(task.url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            for (Map.Entry<String, List<String>> header : task.headers.entrySet()) {
                for (String value : header.getValue()) {
                    connection.addRequestProperty(header.getKey(), value);
                }
            }
            // Block index is fixed at 0, since this stub fetches each file over one connection,
            // whereas okdownload can split a download into several blocks, each with its own
            // index.
            mainHandler.post(() -> listener.connectStart(task, 0, task.headers));
            int responseCode = connection.getResponseCode();
            Map<String, List<String>> responseHeaders = connection.getHeaderFields();
            mainHandler.post(() -> listener.connectEnd(task, 0, responseCode, responseHeaders));
            if (responseCode / 100 != 2) {
                throw new IOException("HTTP " + responseCode + " for " + task.url);
            }
            BreakpointInfo info = new BreakpointInfo(connection.getContentLengthLong());
            task.info = info;
            mainHandler.post(() -> listener.infoReady(task, info));
            file.getParentFile().mkdirs();
            // FileOutputStream truncates the file, so every run starts again from byte 0;
            // okdownload instead resumes from its saved breakpoint when one matches.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long offset = 0;
                long lastCallback = 0;
                int read;
                while (!task.canceled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    offset += read;
                    long now = System.currentTimeMillis();
                    if (now - lastCallback >= task.callbackInterval) {
                        lastCallback = now;
                        long currentOffset = offset;
                        mainHandler.post(() -> listener.fetchProgress(task, currentOffset));
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
