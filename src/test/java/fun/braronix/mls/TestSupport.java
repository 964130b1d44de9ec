package fun.braronix.mls;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import fun.braronix.mls.download_core.DownloadManager;
import fun.braronix.mls.download_core.DownloadService;
import fun.braronix.mls.download_core.ImprovedDownloadManager;
import fun.braronix.mls.notify_core.NotificationManagerHelper;

import static org.robolectric.Shadows.shadowOf;

/** Shared test setup: fresh singletons per test, an HTTP server on 127.0.0.1, waiting for background work. */
final class TestSupport {

    private TestSupport() {
    }

    /** The app's singletons keep the Application of the test that made them; each test starts anew. */
    static void resetSingletons() {
        ReflectionHelpers.setStaticField(DownloadManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ImprovedDownloadManager.class, "instance", null);
        ReflectionHelpers.setStaticField(NotificationManagerHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(DownloadService.class, "instance", null);
        ((List<?>) ReflectionHelpers.getStaticField(DownloadService.class, "pendingDownloads")).clear();
    }

    static HttpServer startServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the main looper until the condition holds (background threads post their results there). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not reached");
    }
}
