/*
 * Tests ApkDownloader against a local HttpServer that serves a seeded 50,000-byte body under
 * several paths. Each test builds an AdInfo whose MD5 and size describe that body. It then runs a
 * download into a Result listener and pumps the Robolectric main looper until success or an error
 * is reported. The checks cover where the file lands and what it holds, the notification
 * broadcast, fallback across URLs, error codes 0, 1, 3 and 4, the install intent, reuse of a
 * matching cached file, and which URLs are collected.
 */
package apk.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.internal.ApkNotificationReceiver;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ApkUrlInfo;
import com.tapsdk.tapad.model.entities.AppInfo;
import com.tapsdk.tapad.model.entities.TapAdResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloaderTest {

    /**
     * APK and OTHER have the same length, so /other.apk differs from the expected file only in
     * content, which ad() describes by APK's MD5.
     */
    private static final byte[] APK = new byte[50_000];
    private static final byte[] OTHER = new byte[50_000];
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts requests that reach the serve() handlers; the cache test expects it to stay 0.
     */
    private final AtomicInteger served = new AtomicInteger();
    private HttpServer server;
    private String base;

    static {
        // Fixed seeds give the same bytes on every run, and different bytes for the two arrays.
        new Random(1).nextBytes(APK);
        new Random(2).nextBytes(OTHER);
    }

    /**
     * What the downloader reported to its listener.
     */
    static class Result implements ApkDownloader.DownloadListener {
        final List<Integer> progress = new ArrayList<>();
        File file;
        /**
         * Kept as an Integer so that null means no error has come yet; awaitEnd polls it.
         */
        Integer errorCode;
        Exception error;

        public void onSuccess(File file) {
            this.file = file;
        }

        public void onError(int errorCode, Exception exception) {
            this.errorCode = errorCode;
            this.error = exception;
        }

        public void onProgress(int progress) {
            this.progress.add(progress);
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the slow handler run while other requests are answered.
        server.setExecutor(Executors.newCachedThreadPool());
        serve("/app.apk", APK, false);
        serve("/other.apk", OTHER, false);
        serve("/slow.apk", APK, true);
        server.createContext("/missing.apk", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // each test has its own cache folder, which the downloader keeps in a static field
        Field cacheDir = ApkDownloader.class.getDeclaredField("cacheDir");
        cacheDir.setAccessible(true);
        cacheDir.set(null, null);
    }

    /**
     * Serves the body at once, or slowly in 1000-byte pieces.
     */
    private void serve(String path, byte[] body, boolean slow) {
        server.createContext(path, exchange -> {
            // Counted before any bytes go out, so a request that is later cancelled still counts.
            served.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Fast mode writes all 50,000 bytes in one pass. Slow mode writes 50 pieces of
                // 1000 bytes with 50 ms between them, about 2.5 s in all, which leaves the cancel
                // test time to act mid-download.
                for (int sent = 0; sent < body.length; sent += slow ? 1000 : body.length) {
                    out.write(body, sent, slow ? 1000 : body.length);
                    out.flush();
                    Thread.sleep(slow ? 50 : 0);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * The ad carries APK's lowercase hex MD5 and length, plus one URL entry per argument. Called
     * with no arguments, it serves only to look up the cache path for this APK.
     */
    private static AdInfo ad(String... urls) throws Exception {
        AdInfo ad = new AdInfo();
        ad.appInfo = new AppInfo();
        ad.appInfo.packageName = "com.example.game";
        ad.appInfo.appName = "Game";
        ad.appInfo.apkMd5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(APK));
        ad.appInfo.apkSize = APK.length;
        ad.appInfo.apkUrls = new ArrayList<>();
        for (String url : urls) {
            ApkUrlInfo info = new ApkUrlInfo();
            info.url = url;
            // The expiry test swaps in 1_000_000_000 so that the same URL counts as expired.
            info.expire = 3600;
            info.apkDownloadType = TapAdResp.ApkDownloadType.ApkDownloadType_default;
            ad.appInfo.apkUrls.add(info);
        }
        ad.renderStyles = new AdInfo.RenderStyles();
        ad.renderStyles.type = 2;
        return ad;
    }

    /**
     * The listener is set before the download starts so that no callback is missed; the call
     * returns only after a result or a timeout.
     */
    private Result download(ApkDownloader downloader) throws Exception {
        Result result = new Result();
        downloader.setListener(result);
        downloader.startDownload();
        awaitEnd(result);
        return result;
    }

    private static void awaitEnd(Result result) throws Exception {
        // Up to 1000 rounds of 10 ms, about 10 s, idling the main looper each round so that posted
        // callbacks can run.
        for (int i = 0; i < 1000 && result.file == null && result.errorCode == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // A last idle runs main-looper work queued along with the final callback, such as the
        // broadcast, before the assertions.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The port is bound and released on leaving the try block, so the returned URL points where
     * nothing listens and the connection is refused.
     */
    private static String refusedUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/gone.apk";
        }
    }

    @Test
    public void downloadsTheApkIntoTheCacheAndReportsIt() throws Exception {
        AdInfo ad = ad(base + "/app.apk");
        ApkDownloader downloader = new ApkDownloader(app, ad, ApkDownloader.TYPE_NORMAL);
        Result result = download(downloader);
        assertEquals(ApkDownloader.getApkFile(app, ad), result.file);
        assertTrue(result.file.getName().endsWith(".apk"));
        assertEquals(result.file.getName(), downloader.getTaskTag());
        assertArrayEquals(APK, Files.readAllBytes(result.file.toPath()));
        assertEquals(100, (int) result.progress.get(result.progress.size() - 1));
        // The downloader announces the result with an explicit broadcast to
        // ApkNotificationReceiver, carrying result 1 and the file's path.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(ApkNotificationReceiver.class.getName(), broadcast.getComponent().getClassName());
        assertEquals(1, broadcast.getIntExtra("download_result", 0));
        assertEquals(result.file.getAbsolutePath(), broadcast.getStringExtra("filePath"));
    }

    @Test
    public void failingAndMismatchedUrlsFallOverToTheNext() throws Exception {
        // other.apk downloads but fails the MD5 check. With no URL left, the result is code 0 "no
        // valid url" and no file is left at the cache path.
        Result mismatched = download(new ApkDownloader(app, ad(base + "/other.apk"), false));
        assertEquals(0, (int) mismatched.errorCode);
        assertEquals("no valid url", mismatched.error.getMessage());
        assertFalse(ApkDownloader.getApkFile(app, ad()).exists());

        // A 404 followed by a refused connection ends with code 3, not the 0 of a content
        // mismatch.
        Result failed = download(new ApkDownloader(app, ad(base + "/missing.apk", refusedUrl()), false));
        assertEquals(3, (int) failed.errorCode);

        // Only the fourth URL passes: the downloader moves past a 404, a refused connection and a
        // wrong MD5 in turn.
        ApkDownloader downloader = new ApkDownloader(app,
                ad(base + "/missing.apk", refusedUrl(), base + "/other.apk", base + "/app.apk"), false);
        Result result = download(downloader);
        assertArrayEquals(APK, Files.readAllBytes(result.file.toPath()));
    }

    @Test
    public void noUnexpiredUrlCancelAndNoNetworkEndWithTheirCodes() throws Exception {
        AdInfo expired = ad(base + "/app.apk");
        expired.appInfo.apkUrls.get(0).expire = 1_000_000_000L;
        assertEquals(0, (int) download(new ApkDownloader(app, expired, false)).errorCode);

        ApkDownloader slow = new ApkDownloader(app, ad(base + "/slow.apk"), false);
        Result result = new Result();
        slow.setListener(result);
        slow.startDownload();
        // Waits for the first progress report, so the cancel comes mid-download; the outcome is
        // code 4 with the partial file removed.
        for (int i = 0; i < 500 && result.progress.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        slow.cancelDownload();
        awaitEnd(result);
        assertEquals(4, (int) result.errorCode);
        assertFalse(ApkDownloader.getApkFile(app, ad()).exists());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the download ends with code 1.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(1, (int) download(new ApkDownloader(app, ad(base + "/app.apk"), false)).errorCode);
    }

    @Test
    public void autoInstallModeAsksTheSystemToInstallTheFile() throws Exception {
        Result result = download(new ApkDownloader(app, ad(base + "/app.apk"), ApkDownloader.TYPE_AUTO_INSTALL));
        assertNotNull(result.file);
        // The install intent views the file by content URI from the app's provider authority, with
        // the package-archive MIME type.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.galrovel.hnjc.apk.provider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith(result.file.getName()));
    }

    @Test
    public void cachedApkIsKeptOnlyWhenItsMd5Matches() throws Exception {
        // The cache path depends on the MD5: the ad with "0123" gets a separate stale file. The
        // run deletes the stale file and returns the matching cached file without a single
        // request.
        File cached = ApkDownloader.getApkFile(app, ad());
        AdInfo older = ad();
        older.appInfo.apkMd5 = "0123";
        File stale = ApkDownloader.getApkFile(app, older);
        Files.write(stale.toPath(), OTHER);
        Files.write(cached.toPath(), APK);
        Result result = download(new ApkDownloader(app, ad(base + "/app.apk"), false));
        assertFalse(stale.exists());
        assertEquals(cached, result.file);
        assertEquals(0, served.get());
    }

    @Test
    public void collectUrlsSkipsMissingAddresses() throws Exception {
        AdInfo ad = ad("http://a/1.apk", "", "http://b/2.apk");
        ad.appInfo.apkUrls.add(null);
        assertEquals(Arrays.asList("http://a/1.apk", "http://b/2.apk"), ApkDownloader.collectUrls(ad.appInfo.apkUrls));
        // collectUrls drops the empty and null entries, yet the ad's own list keeps all four;
        // index 3 is the appended null.
        assertNull(new ApkDownloader(app, ad, false).getAdInfo().appInfo.apkUrls.get(3));
    }
}
