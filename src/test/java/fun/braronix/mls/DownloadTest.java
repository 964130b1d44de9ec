/*
 * Robolectric tests that drive DownloadManagerAdapter against a local HTTP server. The server has
 * three endpoints: a full file that records the Cookie header, a 404, and a slow stream for
 * cancelling. A listener records callbacks as strings, so tests check event order, the saved bytes
 * under the public Downloads category folders and the posted notifications. Singletons are reset
 * before each test, so managers and their lists start empty.
 */
package fun.braronix.mls;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import fun.braronix.mls.activitys.GeneralWebviewActivity;
import fun.braronix.mls.download_core.DownloadManager;
import fun.braronix.mls.download_core.DownloadManagerAdapter;
import fun.braronix.mls.download_core.DownloadService;
import fun.braronix.mls.webview_core.BlobDownloadBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Robolectric application used for services, notifications, preferences and started intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callback log in arrival order, such as "added", "progress 4" and "completed pack.zip".
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Cookie header of each request to the full-file endpoint, in order.
     */
    private final List<String> cookies = new ArrayList<>();
    /**
     * 200000 bytes filled with i mod 256, so a byte-for-byte comparison catches truncation or
     * reordering.
     */
    private final byte[] payload = new byte[200_000];
    private HttpServer server;

    private final DownloadManager.OnDownloadUpdateListener recorder = new DownloadManager.OnDownloadUpdateListener() {
        @Override
        public void onDownloadAdded(DownloadManager.DownloadItem item) {
            events.add("added");
        }

        @Override
        public void onDownloadProgressUpdated(DownloadManager.DownloadItem item) {
            events.add("progress " + item.getProgress());
        }

        @Override
        public void onDownloadCompleted(DownloadManager.DownloadItem item) {
            events.add("completed " + item.getFileName());
        }

        @Override
        public void onDownloadCancelled(DownloadManager.DownloadItem item) {
            events.add("cancelled " + item.getFileName());
        }
    };

    @Before
    public void setUp() throws Exception {
        // Without the reset, listeners and download lists from earlier tests would leak into this
        // one.
        TestSupport.resetSingletons();
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) i;
        }
        server = TestSupport.startServer();
        server.createContext("/file.zip", exchange -> {
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            // Declares the length, so the manager knows the size and reports percentages.
            exchange.sendResponseHeaders(200, payload.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(payload);
            }
        });
        server.createContext("/missing.zip", exchange -> {
            // -1 means the response has no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // Sends a kilobyte every 20 ms, so a transfer is still running when the test cancels it.
        server.createContext("/slow.mp4", exchange -> {
            // 200 chunks of 1000 bytes with 20 ms between them take about four seconds in all.
            exchange.sendResponseHeaders(200, payload.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < payload.length / 1000; i++) {
                    out.write(payload, i * 1000, 1000);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception ignored) {
                // the client went away
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static File saved(String category, String name) {
        // Files land in the public Downloads directory, under the app's folder, then the category,
        // then the name.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "梦灵山/" + category + "/" + name);
    }

    /** Does the host's part: creates and starts the service that the manager asked for. */
    private void startServiceThatTheManagerAskedFor() {
        // Robolectric records started services without creating them; this builds and starts the
        // recorded one.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    private Notification notificationTitled(String title) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the first posted notification with that title; missing ones fail the test.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        throw new AssertionError("no notification " + title);
    }

    @Test
    public void webViewDownloadWithCookieIsSavedReportedAndNotified() throws Exception {
        // Setting up the activity runs the base fragment's setupWebView, which installs the
        // download listener checked here.
        WebView webView = Robolectric.buildActivity(GeneralWebviewActivity.class).setup().get().findViewById(R.id.webview);
        // The listener is set through a separate adapter from the WebView's, yet the assertions
        // below expect its events.
        new DownloadManagerAdapter(app).setOnDownloadUpdateListener(recorder);
        String url = TestSupport.url(server, "/file.zip");
        CookieManager.getInstance().setCookie(url, "sid=abc");

        // The Content-Disposition filename becomes the saved name, and the zip mime type picks the
        // archive category.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "UA", "attachment; filename=\"pack.zip\"", "application/zip", payload.length);
        startServiceThatTheManagerAskedFor();
        TestSupport.waitFor(() -> events.contains("completed pack.zip"));

        assertArrayEquals(payload, Files.readAllBytes(saved("压缩包", "pack.zip").toPath()));
        // The cookie stored in CookieManager reached the server.
        assertTrue(cookies.get(0).contains("sid=abc"));
        assertEquals("added", events.get(0));
        // At least one progress event comes between "added" and completion.
        assertTrue(events.get(1).startsWith("progress"));
        Notification done = notificationTitled("下载完成");
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        // Tapping the completion notification opens the files tab.
        assertTrue(open.getBooleanExtra("open_files_tab", false));
        // Exactly one download is listed after this run.
        assertEquals(1, new DownloadManagerAdapter(app).getDownloadList().size());
    }

    @Test
    public void serviceShowsDownloadsReportedBeforeItStarted() {
        // The item is handed over before any service exists; the service created afterwards must
        // still show it.
        DownloadService.addDownloadSafely(new DownloadManager.DownloadItem("early.zip", "https://portal.example/early.zip", "application/zip"));
        DownloadService service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1).get();
        Notification running = shadowOf(service).getLastForegroundNotification();
        assertEquals("正在下载: early.zip", running.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, service.getActiveDownloadCount());
    }

    @Test
    public void httpErrorEndsAsFailedWithNotification() throws Exception {
        new DownloadManagerAdapter(app).setOnDownloadUpdateListener(recorder);
        // The 404 becomes an IOException whose message carries the code, which ends up in the
        // failure notification text.
        new DownloadManagerAdapter(app).startDownload(TestSupport.url(server, "/missing.zip"), "missing.zip", "application/zip");
        startServiceThatTheManagerAskedFor();
        // the adapter reports a failure to the Files tab as a cancel
        TestSupport.waitFor(() -> events.contains("cancelled missing.zip"));

        assertTrue(notificationTitled("下载失败").extras.getString(Notification.EXTRA_TEXT).contains("404"));
        // The failed transfer left no file behind.
        assertFalse(saved("压缩包", "missing.zip").exists());
    }

    private void startCancelAndCheck(DownloadManagerAdapter adapter) throws Exception {
        // Shared by both implementations so cancel behaves the same in each.
        String url = TestSupport.url(server, "/slow.mp4");
        events.clear();
        adapter.startDownload(url, "slow.mp4", "video/mp4", "");
        // In the original-implementation test the service may already be running from the earlier
        // download.
        if (!DownloadService.isRunning()) {
            startServiceThatTheManagerAskedFor();
        }
        TestSupport.waitFor(() -> events.stream().anyMatch(e -> e.startsWith("progress")));
        // The file exists while the transfer is still running.
        assertTrue(saved("视频", "slow.mp4").exists());

        // cancel while a progress update that the transfer posted is still waiting on the main thread
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(5);
        }
        // The loop above waits until a posted progress update is queued on the main looper, so the
        // cancel races it; the cancelled check in that post must drop it.
        int eventsBeforeCancel = events.size();
        adapter.cancelDownload(url);
        TestSupport.waitFor(() -> events.contains("cancelled slow.mp4") && !saved("视频", "slow.mp4").exists());
        // Leftover main-thread posts run after the wait, so any stray progress or completion would
        // show up.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(saved("视频", "slow.mp4").exists());
        assertFalse(events.contains("completed slow.mp4"));
        // After the cancel the only event is the cancel itself.
        assertEquals(Collections.singletonList("cancelled slow.mp4"), events.subList(eventsBeforeCancel, events.size()));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // No notification still shows this file as downloading.
            assertFalse(notification.extras.getString(Notification.EXTRA_TITLE).contains("正在下载: slow.mp4"));
        }
    }

    @Test
    public void cancelStopsTheTransferAndRemovesThePartialFile() throws Exception {
        DownloadManagerAdapter adapter = new DownloadManagerAdapter(app);
        adapter.setOnDownloadUpdateListener(recorder);
        startCancelAndCheck(adapter);
    }

    @Test
    public void blobBridgeSavesDecodedBytesUnderTheGivenName() throws Exception {
        DownloadManagerAdapter adapter = new DownloadManagerAdapter(app);
        adapter.setOnDownloadUpdateListener(recorder);
        String data = Base64.encodeToString("hello".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        // The bridge decodes and saves synchronously; text/plain lands in the other-files
        // category.
        new BlobDownloadBridge(adapter).saveBase64("note.txt", "text/plain", data);
        TestSupport.waitFor(() -> events.contains("completed note.txt"));

        assertEquals("hello", new String(Files.readAllBytes(saved("其他", "note.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void dataUrlIsDecodedAndSaved() throws Exception {
        // data: URLs are saved on the calling thread, so the files can be read without waiting.
        new DownloadManagerAdapter(app).startDownload("data:image/png;base64," + Base64.encodeToString(payload, Base64.NO_WRAP), "dot.png", null);
        // Not base64, so the payload is percent-decoded: "a%20b" becomes "a b".
        new DownloadManagerAdapter(app).startDownload("data:text/plain,a%20b", "plain.txt", null);

        assertArrayEquals(payload, Files.readAllBytes(saved("图片", "dot.png").toPath()));
        assertEquals("a b", new String(Files.readAllBytes(saved("其他", "plain.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void originalImplementationStartsCancelsAndSaves() throws Exception {
        DownloadManagerAdapter adapter = new DownloadManagerAdapter(app);
        // Switches the adapter to DownloadManager, which gets the cookie exactly as passed.
        adapter.setUseImprovedImplementation(false);
        adapter.setOnDownloadUpdateListener(recorder);

        adapter.startDownload(TestSupport.url(server, "/file.zip"), "old.zip", "application/zip", "k=v");
        TestSupport.waitFor(() -> events.contains("completed old.zip"));
        assertArrayEquals(payload, Files.readAllBytes(saved("压缩包", "old.zip").toPath()));
        // The server got the cookie string unchanged.
        assertEquals("k=v", cookies.get(0));

        startCancelAndCheck(adapter);

        adapter.saveBase64File(Base64.encodeToString(payload, Base64.NO_WRAP), "raw.bin", "application/octet-stream");
        assertArrayEquals(payload, Files.readAllBytes(saved("其他", "raw.bin").toPath()));
        // In this mode the adapter's download list is empty even after the downloads above.
        assertTrue(adapter.getDownloadList().isEmpty());
    }

    @Test
    public void belowAndroid11TheBrowserGetsTheLinkWithTheStoredToken() {
        app.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit().putString("auth_token", "t1").apply();
        int sdk = Build.VERSION.SDK_INT;
        // Forces API 29 (Q); the finally block restores the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        List<String> opened = new ArrayList<>();
        try {
            // the token goes only to the portal itself over https
            for (String url : new String[]{"https://portal.example/f.zip?x=1", "http://portal.example/f.zip", "https://files.other.example/f.zip"}) {
                // Only the https link on the portal host gets the stored token appended; the http
                // link and the other host pass unchanged.
                new DownloadManagerAdapter(app).onDownloadStartWithCookie(url, "UA", null, "application/zip", 1, "");
                Intent browser = shadowOf(app).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, browser.getAction());
                opened.add(browser.getDataString());
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(Arrays.asList("https://portal.example/f.zip?x=1&app_token=t1", "http://portal.example/f.zip", "https://files.other.example/f.zip"), opened);
        // Below Android 11 the browser receives the link and no download service starts.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
