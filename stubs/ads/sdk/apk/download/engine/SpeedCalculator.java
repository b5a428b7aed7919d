/*
 * Stand-in for part of the ad SDK that the APK downloader uses (the SDK cannot be had here): a task's download speed.
 */
package ads.sdk.apk.download.engine;

public class SpeedCalculator {

    private final long startMillis = System.currentTimeMillis();
    private long downloadedBytes;

    public void update(long currentOffset) {
        downloadedBytes = currentOffset;
    }

    public long getBytesPerSecond() {
        long millis = System.currentTimeMillis() - startMillis;
        return millis <= 0 ? 0 : downloadedBytes * 1000 / millis;
    }
}
