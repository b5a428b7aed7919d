/*
 * Stand-in for part of the ad SDK that the APK downloader uses (the SDK cannot be had here): one downloaded block
 * of a file; this engine downloads each file as one block.
 */
package ads.sdk.apk.download.engine.model.breakpoint;

public class BlockInfo {

    public final long contentLength;

    public BlockInfo(long contentLength) {
        this.contentLength = contentLength;
    }
}
