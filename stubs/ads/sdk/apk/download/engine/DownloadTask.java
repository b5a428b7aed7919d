/*
 * Stand-in for part of the ad SDK that the APK downloader uses (the SDK cannot be had here): one download, from a URL
 * into a file. The same URL and file give the same id.
 */
package ads.sdk.apk.download.engine;

import ads.sdk.apk.download.engine.model.breakpoint.BreakpointInfo;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadTask {

    private static final Map<String, Integer> IDS = new HashMap<>();

    private final int id;
    final String url;
    private final File file;
    final Map<String, List<String>> headers;
    final int callbackInterval;
    final boolean passIfAlreadyCompleted;
    private Object tag;
    volatile BreakpointInfo info;
    volatile boolean canceled;
    DownloadTaskListener listener;

    private DownloadTask(Builder builder) {
        url = builder.url;
        file = new File(builder.parentPath, builder.filename);
        headers = builder.headers;
        callbackInterval = builder.callbackInterval;
        passIfAlreadyCompleted = builder.passIfAlreadyCompleted;
        synchronized (IDS) {
            id = IDS.computeIfAbsent(url + "\n" + file.getAbsolutePath(), key -> IDS.size() + 1);
        }
    }

    public int getId() {
        return id;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public String getFilename() {
        return file.getName();
    }

    public File getFile() {
        return file;
    }

    /**
     * Null until the server has answered.
     */
    public BreakpointInfo getInfo() {
        return info;
    }

    public void cancel() {
        DownloadEngine.getInstance().getDispatcher().cancel(id);
    }

    public static class Builder {

        private final String url;
        private final String parentPath;
        private final String filename;
        private Map<String, List<String>> headers = Collections.emptyMap();
        private int callbackInterval;
        private boolean passIfAlreadyCompleted;

        public Builder(String url, String parentPath, String filename) {
            this.url = url;
            this.parentPath = parentPath;
            this.filename = filename;
        }

        public Builder setHeaders(Map<String, List<String>> headers) {
            this.headers = headers;
            return this;
        }

        /**
         * Least milliseconds between two progress callbacks.
         */
        public Builder setCallbackInterval(int callbackInterval) {
            this.callbackInterval = callbackInterval;
            return this;
        }

        /**
         * When the file is already there, the task ends COMPLETED without downloading.
         */
        public Builder setPassIfAlreadyCompleted(boolean passIfAlreadyCompleted) {
            this.passIfAlreadyCompleted = passIfAlreadyCompleted;
            return this;
        }

        /**
         * This engine downloads every type the same way, in one block.
         */
        public Builder setDefaultDownloadType(boolean defaultDownloadType) {
            return this;
        }

        public DownloadTask build() {
            return new DownloadTask(this);
        }
    }
}
