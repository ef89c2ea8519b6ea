/*
 * Runs real FileDownloader downloads against HTTP servers on the loopback address and checks what
 * the shared listener leaves behind. It checks the notification, which is read by inflating its
 * RemoteViews, along with the bound list row, the DownloadManager maps and the database. start()
 * builds the item, entity and task as the download sheet does and binds a row before starting.
 * Each test then polls with TestSupport.waitFor, with a 20 s limit, until the row or the manager
 * changes. The fields task and record always hold the most recently started download. The release
 * latch holds back the rest of every served body until tearDown.
 */
package com.zenviria.ligg.dxh.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.soulhouse.download.hdvideo.R;
import com.sun.net.httpserver.HttpServer;
import com.zenviria.ligg.TestSupport;
import com.zenviria.ligg.config.AppConfig;
import com.zenviria.ligg.download.db.DownloadDatabase;
import com.zenviria.ligg.download.model.DownloadEntity;
import com.zenviria.ligg.download.model.DownloadManager;
import com.zenviria.ligg.download.model.DownloadRecord;
import com.zenviria.ligg.download.util.CommonUtil;
import com.zenviria.ligg.dxh.util.DownloadRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Real FileDownloader tasks made as the download sheets make them, against loopback servers: the
 * shared DownloadNotificationListener drives the notifications, the bound row and the database.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadNotificationTest {

    /**
     * Handler threads wait on this latch before sending the bytes past sendFirst; only tearDown
     * counts it down, so a download that is not complete cannot finish during its test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String folder;
    private BaseDownloadTask task;
    private DownloadRecord record;

    @Before
    public void setUp() throws Exception {
        TestSupport.start();
        // The default folder, where new entities are written, which is why the StatFs
        // registrations use it.
        folder = new AppConfig(TestSupport.app()).getDownloadFolder();
        // Robolectric's StatFs reports no free space unless told; FileDownloader checks it.
        ShadowStatFs.registerStats(folder, 1 << 20, 1 << 20, 1 << 20);
    }

    @After
    public void tearDown() throws Exception {
        // Downloads are stopped before the latch opens, so no task is still reading when the
        // held-back bytes go out; server.stop(0) then closes at once.
        TestSupport.stopDownloads();
        release.countDown();
        server.stop(0);
    }

    /**
     * A finished download: a completed notification with the time replaces the progress one under
     * the task's id, a toast names the file, a row is in the database, the manager lets it go.
     */
    @Test
    public void completedDownloadIsNotifiedAndStored() throws Exception {
        // 4000 bytes in all: an empty first write, then the 4000-byte tail, so the download
        // completes without waiting on the latch.
        start(serve(4000, 4000), "clip");
        // The manager drops the entity when the download completes, which marks the end.
        TestSupport.waitFor(() -> DownloadManager.getInstance().entities.isEmpty(), 20000);

        View shown = content(task.getId());
        assertEquals("Download completed", text(shown, R.id.vdr_content_title));
        assertEquals("clip.mp4", text(shown, R.id.vdr_content_text));
        assertTrue(text(shown, R.id.vdr_timestamp).matches(".*\\d.*"));
        // Only one notification remains, so the completed one replaced the progress one under the
        // task's id.
        assertEquals(1, shadowOf(manager()).getAllNotifications().size());
        assertEquals("Finished clip.mp4", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, DownloadManager.getInstance().tasks.indexOfKey(task.getId()));
        // Clearing the singleton makes getInstance build a new database object, so the row must
        // come from storage and not from an object kept in memory.
        TestSupport.setStatic(DownloadDatabase.class, "instance", null);
        List<DownloadEntity> stored = DownloadDatabase.getInstance(TestSupport.app()).getEntities();
        assertEquals(task.getId(), stored.get(0).getId());
    }

    /**
     * A download paused half way shows its sizes while it runs, then a paused notification with
     * its percent; its row says paused with the action "Start"; the entity stays in the manager.
     */
    @Test
    public void pausedHalfWayKeepsItsPercent() throws Exception {
        // 96000 bytes, a pause, then 4000 bytes give one report at 100000 of 200000, which is 50%;
        // the other 100000 wait on the latch.
        start(serve(200000, 100000), "half");
        TestSupport.waitFor(() -> record.progressBar.getProgress() == 50, 20000);
        // 100000 bytes show as "100.0 kB", so sizes are shown in 1000-based units with one
        // decimal.
        assertTrue(text(content(task.getId()), R.id.vdr_content_text).endsWith("100.0 kB/200.0 kB"));
        assertEquals("Pause", record.actionButton.getTag());

        // Paused through FileDownloader directly, not through the row's button.
        FileDownloader.getImpl().pause(task.getId());
        TestSupport.waitFor(() -> "Start".equals(record.actionButton.getTag()), 20000);
        View paused = content(task.getId());
        assertEquals("half.mp4", text(paused, R.id.vdr_content_title));
        // The two spaces after "Paused" are part of the expected text.
        assertEquals("Paused  100.0 kB/200.0 kB", text(paused, R.id.vdr_content_text));
        assertEquals(50, ((ProgressBar) paused.findViewById(R.id.vdr_progress_bar)).getProgress());
        assertEquals("Paused", record.statusText.getText().toString());
        assertEquals(50, record.progressBar.getProgress());
        // Unlike a completed download, a paused one keeps its entity in the manager.
        assertEquals(1, DownloadManager.getInstance().entities.size());
    }

    /**
     * Failures leave an error notification and a row naming the kind: HTTP 404 a plain error,
     * https to a plain HTTP server (SSLException) 98 network error, too little space 99.
     */
    @Test
    public void failuresNameTheirKindInTheRow() throws Exception {
        String url = serve(100000, 100000);
        // Port 0 picks a free port, with a backlog of 5, on loopback only; it accepts one
        // connection and answers a TLS hello with plain HTTP text.
        ServerSocket plain = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = plain.accept()) {
                // Read the TLS hello first and drain to the end, so no reset cuts the answer.
                socket.setSoTimeout(20000);
                socket.getInputStream().read(new byte[8192]);
                socket.getOutputStream().write("HTTP/1.0 400 Bad\r\n\r\n".getBytes("US-ASCII"));
                // shutdownOutput ends the reply cleanly; the loop then reads until the client
                // closes.
                socket.shutdownOutput();
                while (socket.getInputStream().read() != -1) {
                    // until the client hangs up
                }
                plain.close();
            } catch (Exception e) {
                // the test fails on its own
            }
        }).start();
        // Each case holds a URL, a file name and the expected row status. /b.mp4 has no context on
        // the server, so HttpServer answers it with 404.
        String[][] cases = {
                {url.replace("/a.mp4", "/b.mp4"), "missing", "Download failed"},
                {"https://127.0.0.1:" + plain.getLocalPort() + "/a.mp4", "tls", "Network error"},
                {url, "big", "No space left"},
        };
        for (String[] c : cases) {
            if (c[1].equals("big")) {
                // 0 free blocks against a length of 100000 bytes; registered just before the last
                // case so it cannot affect the earlier ones.
                ShadowStatFs.registerStats(folder, 100, 0, 0);
            }
            // Each start replaces task and record, so the wait and the assertions follow the
            // newest download.
            start(c[0], c[1]);
            TestSupport.waitFor(() -> "Start".equals(record.actionButton.getTag()), 20000);
            View shown = content(task.getId());
            // c[1] as the message names the failing case.
            assertEquals(c[1], c[1] + ".mp4", text(shown, R.id.vdr_content_title));
            assertEquals(c[1], "Download failed", text(shown, R.id.vdr_content_text));
            assertEquals(c[1], c[2], record.statusText.getText().toString());
        }
    }

    /**
     * Serves /a.mp4 as a web server does (a range probe gets 206 and the length), sending the
     * first sendFirst bytes and the rest at the end of the test; returns its URL.
     */
    private String serve(int length, int sendFirst) throws Exception {
        // Port 0 gives a free port; the cached pool lets new requests, such as the range probe, be
        // served while another handler waits on the latch.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/a.mp4", exchange -> {
            try (OutputStream out = exchange.getResponseBody()) {
                // A request for only byte 0 gets 206, the total length in Content-Range and one
                // byte.
                if ("bytes=0-0".equals(exchange.getRequestHeaders().getFirst("Range"))) {
                    exchange.getResponseHeaders().add("Content-Range", "bytes 0-0/" + length);
                    exchange.sendResponseHeaders(206, 1);
                    out.write(0);
                    return;
                }
                exchange.sendResponseHeaders(200, length);
                // The last 4000 bytes come alone: one read, one progress report at sendFirst.
                out.write(new byte[sendFirst - 4000]);
                out.flush();
                // The body goes out as sendFirst - 4000 bytes, a 500 ms pause, then 4000 bytes; a
                // sendFirst below 4000 makes the first array size negative and throws.
                Thread.sleep(500);
                out.write(new byte[4000]);
                out.flush();
                // When sendFirst equals length the body is already complete. If the 30 s wait
                // times out, the rest is never written and the body ends short.
                if (sendFirst < length && release.await(30, TimeUnit.SECONDS)) {
                    out.write(new byte[length - sendFirst]);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the executor thread still sees it.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        return TestSupport.base(server) + "/a.mp4";
    }

    /** Starts a download as the download sheet does, with a row of the list bound to it. */
    private void start(String url, String name) {
        DownloadRegistry.DownloadItem item = new DownloadRegistry.DownloadItem();
        item.url = url;
        item.name = name;
        item.extension = "mp4";
        // An empty size and the URL itself as referer.
        item.size = "";
        item.referer = url;
        DownloadRegistry.addItem(item);
        AppConfig config = new AppConfig(TestSupport.app());
        DownloadEntity entity = DownloadManager.getInstance().createEntity(item, config);
        task = CommonUtil.createTask(entity, config);
        DownloadManager.getInstance().addTask(task);
        // The layout is inflated with AppTheme, so attributes that come from the theme can
        // resolve.
        Context themed = new ContextThemeWrapper(TestSupport.app(), R.style.AppTheme);
        record = new DownloadRecord(LayoutInflater.from(themed).inflate(R.layout.item_pro_fil, null));
        record.bindTask(entity.getId(), 0);
        // The row is bound before startTask, so the listener's first callbacks already find it.
        DownloadManager.getInstance().bindViewHolder(entity.getId(), record);
        DownloadManager.getInstance().startTask(task);
    }

    private static NotificationManager manager() {
        return (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification shown under id, laid out as the status bar would draw it. */
    private static View content(int id) {
        // getNotification returns the notification posted under id, and a missing one fails here;
        // apply inflates its contentView layout with no parent.
        return shadowOf(manager()).getNotification(id).contentView.apply(TestSupport.app(), null);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
