/*
 * Stand-in for part of the ad SDK that the APK downloader uses (the SDK cannot be had here): the listeners of each
 * task. Every listener added for a task id hears that task's callbacks.
 */
package ads.sdk.apk.download.engine;

import com.tapsdk.tapad.internal.download.StatusUtil;
import com.tapsdk.tapad.internal.download.core.cause.EndCause;

import ads.sdk.apk.download.engine.model.breakpoint.BreakpointInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerManager {

    private final Map<Integer, List<DownloadTaskListener>> listeners = new ConcurrentHashMap<>();

    private final DownloadTaskListener hostListener = new DownloadTaskListener() {
        @Override
        public void taskStart(DownloadTask task) {
            for (DownloadTaskListener listener : of(task)) {
                listener.taskStart(task);
            }
        }

        @Override
        public void connectStart(DownloadTask task, int blockIndex, Map<String, List<String>> requestHeaderFields) {
            for (DownloadTaskListener listener : of(task)) {
                listener.connectStart(task, blockIndex, requestHeaderFields);
            }
        }

        @Override
        public void connectEnd(DownloadTask task, int blockIndex, int responseCode,
                               Map<String, List<String>> responseHeaderFields) {
            for (DownloadTaskListener listener : of(task)) {
                listener.connectEnd(task, blockIndex, responseCode, responseHeaderFields);
            }
        }

        @Override
        public void infoReady(DownloadTask task, BreakpointInfo info) {
            for (DownloadTaskListener listener : of(task)) {
                listener.infoReady(task, info);
            }
        }

        @Override
        public void fetchProgress(DownloadTask task, long currentOffset) {
            for (DownloadTaskListener listener : of(task)) {
                listener.fetchProgress(task, currentOffset);
            }
        }

        @Override
        public void taskEnd(DownloadTask task, EndCause cause, Exception realCause) {
            for (DownloadTaskListener listener : of(task)) {
                listener.taskEnd(task, cause, realCause);
            }
        }
    };

    private List<DownloadTaskListener> of(DownloadTask task) {
        return listeners.computeIfAbsent(task.getId(), id -> new CopyOnWriteArrayList<>());
    }

    /**
     * How many tasks the engine runs at once.
     */
    public void setMaxTasks(int maxTasks) {
        DownloadEngine.getInstance().getDispatcher().setMaxTasks(maxTasks);
    }

    public void addListener(DownloadTask task, DownloadTaskListener listener) {
        if (listener != null && !of(task).contains(listener)) {
            of(task).add(listener);
        }
    }

    public void removeListener(DownloadTask task, DownloadTaskListener listener) {
        of(task).remove(listener);
    }

    /**
     * Adds the listener and queues the task.
     */
    public void runTask(DownloadTask task, DownloadTaskListener listener) {
        addListener(task, listener);
        DownloadEngine.getInstance().getDispatcher().enqueue(task, hostListener);
    }

    /**
     * Whether the task is pending or running with this listener attached.
     */
    public boolean isTaskRunning(DownloadTask task, DownloadTaskListener listener) {
        return StatusUtil.i(task) && of(task).contains(listener);
    }

    /**
     * Attaches the listener to the task, pending, running or to come, unless it is attached already.
     */
    public void updateListener(DownloadTask task, DownloadTaskListener listener) {
        addListener(task, listener);
    }
}
