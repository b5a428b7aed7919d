/*
 * Stand-in for part of the ad SDK that the APK downloader uses (the SDK cannot be had here): what the server said
 * of a task's file.
 */
package ads.sdk.apk.download.engine.model.breakpoint;

public class BreakpointInfo {

    private final long totalLength;

    public BreakpointInfo(long totalLength) {
        this.totalLength = totalLength;
    }

    /**
     * The file's size in bytes; -1 when the server did not say.
     */
    public long getTotalLength() {
        return totalLength;
    }
}
