/*
 * Provides shared test plumbing under Robolectric. start resets the app's static singletons and
 * counters, builds FileDownloader's service in-process, and registers its binder so bindService
 * connects without a real process. waitFor drives the main looper while polling; start and
 * stopDownloads use it to wait on the library's asynchronous callbacks. serve and base start a
 * loopback HTTP server whose fixed answers the tests load.
 */
package com.zenviria.ligg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.util.SparseArray;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.sun.net.httpserver.HttpServer;
import com.zenviria.ligg.download.db.DownloadDatabase;
import com.zenviria.ligg.download.model.DownloadManager;
import com.zenviria.ligg.download.util.CommonUtil;
import com.zenviria.ligg.dxh.util.DownloadRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: binds FileDownloader's service as Android would, serves files
 * on loopback, advances the main looper while waiting, and clears the app's singletons between
 * tests (Robolectric keeps static state across tests in one class loader).
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Resets the singletons and binds the download service; call first in each test.
     */
    public static void start() throws Exception {
        // Nulling the instance fields by reflection makes the next getInstance build fresh objects
        // for this test.
        setStatic(DownloadManager.class, "instance", null);
        setStatic(DownloadDatabase.class, "instance", null);
        DownloadRegistry.items.clear();
        CommonUtil.downloadingCount = 0;
        CommonUtil.finishedCount = 0;
        // The binder from onBind is what the shadow application returns to any later bindService
        // for this component.
        IBinder binder = Robolectric.buildService(FileDownloadService.SeparateProcessService.class)
                .create().get().onBind(new Intent());
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), FileDownloadService.SeparateProcessService.class), binder);
        FileDownloader.getImpl().bindService();
        // The connection callback is delivered through the main looper, so waiting must idle that
        // looper, which waitFor does.
        waitFor(() -> FileDownloader.getImpl().isServiceConnected(), 5000);
        // The service built above takes FileDownloader's one in-process message flow; hand it back
        // to the client side, as the library does once per class loader.
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
    }

    /**
     * Pauses the downloads and lets them end, so a test's callbacks cannot stall the next test's.
     */
    public static void stopDownloads() throws Exception {
        FileDownloader.getImpl().pauseAll();
        // Only this manager's tasks are awaited; any other task is paused by pauseAll but not
        // waited on.
        SparseArray<BaseDownloadTask> tasks = DownloadManager.getInstance().tasks;
        waitFor(() -> {
            for (int i = 0; i < tasks.size(); i++) {
                if (!FileDownloadStatus.isOver(tasks.valueAt(i).getStatus())) return false;
            }
            return true;
        }, 5000);
        // A short real sleep lets callbacks still running on other threads post to the main looper
        // before it is idled once more.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // Needed because the instance fields are not public.
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper in steps of 100 ms until the condition holds; fails after timeoutMs of
     * real time.
     */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The deadline counts real time, while each step also advances the looper clock by 100 ms;
        // with a 5000 ms timeout and the 20 ms sleep, that is at most about 250 passes.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /**
     * A loopback server; each path answers with the given content type and body.
     */
    public static HttpServer serve(Object... pathTypeBody) throws Exception {
        // Port 0 lets the system choose a free port, which base reads back; a backlog of 0 uses
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Arguments come in triples of path, type and body, so their count must be a multiple of
        // three.
        for (int i = 0; i < pathTypeBody.length; i += 3) {
            final String type = (String) pathTypeBody[i + 1];
            final Object body = pathTypeBody[i + 2];
            // createContext matches by path prefix, so "/v/" answers every path under it, such as
            // "/v/clip.mp4".
            server.createContext((String) pathTypeBody[i], exchange -> {
                // The body may be a byte array or a String sent as UTF-8; every request gets the
                // same bytes.
                byte[] bytes = body instanceof byte[] ? (byte[]) body : ((String) body).getBytes("UTF-8");
                exchange.getResponseHeaders().add("Content-Type", type);
                // The exact length gives clients a Content-Length (1234 for the test video); an
                // empty body would have length 0, which HttpServer sends chunked instead.
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
        }
        server.start();
        return server;
    }

    public static String base(HttpServer server) {
        // No trailing slash, so callers append paths that start with "/".
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
