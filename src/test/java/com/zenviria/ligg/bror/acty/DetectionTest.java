/*
 * Runs BroAct against a loopback server and checks what media detection leaves in DownloadRegistry
 * and on the Download button. setUp serves a page, a .css served as video, a prefix for direct
 * videos, an HLS master playlist with two variants, and a /watch JSON whose escaped links point
 * back at the server. Tests drive the WebView through its client's onLoadResource and wait for the
 * resolver and fetcher threads with settle. They then compare the items as a sorted url=quality
 * map.
 */
package com.zenviria.ligg.bror.acty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.soulhouse.download.hdvideo.R;
import com.sun.net.httpserver.HttpServer;
import com.zenviria.ligg.TestSupport;
import com.zenviria.ligg.dxh.fetch.MetadataFetcher;
import com.zenviria.ligg.dxh.fetch.SizeFetcher;
import com.zenviria.ligg.dxh.fetch.UrlResolver;
import com.zenviria.ligg.dxh.util.DownloadRegistry;
import com.zenviria.ligg.dxh.util.DownloadRegistry.DownloadItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Detection of the media on a page: BroAct hands its URL and resources to the real resolver,
 * fetchers and downloaders, against a loopback server; the registry fills and the button counts.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectionTest {

    /**
     * Its length is what the tests expect as the item size, "1234".
     */
    private static final byte[] VIDEO = new byte[1234];

    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        TestSupport.start();
        // The registry is static, so an earlier test's page or processed keys would otherwise
        // carry over into this one.
        DownloadRegistry.setCurrentPage(null);
        DownloadRegistry.clearProcessed();
        // The .css is served as video/mp4, so leaving it out shows that exclusion goes by path and
        // not by type.
        server = TestSupport.serve("/page.html", "text/html", "<html></html>",
                "/style.css", "video/mp4", VIDEO, "/v/", "video/mp4", VIDEO,
                "/master.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow/index.m3u8\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nhigh/index.m3u8\n");
        base = TestSupport.base(server);
        // JSON writes "/" as "\/"; the links point back at this server.
        String host = base.replace("/", "\\/");
        // The first source carries height 720 and the second none, yet the test expects 480 for
        // b_480p.mp4.
        byte[] json = ("{\"sources\":[{\"src\":\"" + host + "\\/v\\/a.mp4\",\"height\":720},"
                + "{\"src\":\"" + host + "\\/v\\/b_480p.mp4\"}]}").getBytes(StandardCharsets.UTF_8);
        server.createContext("/watch", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, json.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(json);
            }
        });
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * The job: a page that is a direct .mp4 gives one item named from its URL with its size, and
     * the Download button shows 1.
     */
    @Test
    public void directMp4PageGivesOneItemOnTheButton() throws Exception {
        BroAct bro = open(base + "/v/clip.mp4");
        Button button = bro.findViewById(R.id.vdr_bro_download);
        // Polls for up to 10 s of real time because the fetchers run on their own threads.
        TestSupport.waitFor(() -> "Download (1)".equals(button.getText().toString()), 10000);
        DownloadItem item = DownloadRegistry.items.get(0);
        assertEquals("clip", item.name);
        assertEquals("mp4", item.extension);
        assertEquals("1234", item.size);
    }

    /**
     * A page served as HTML and an excluded .css (even one served as video) give no item; an HLS
     * master playlist gives one item per variant, its height as quality, kept beside the page's
     * direct .mp4; a second page's media replace the first page's items.
     */
    @Test
    public void pageKeepsItsMediaAndSecondPageClears() throws Exception {
        BroAct bro = open(base + "/page.html");
        loadResource(bro, base + "/style.css");
        loadResource(bro, base + "/master.m3u8");
        settle();
        loadResource(bro, base + "/v/one.mp4");
        settle();
        // Expected: two variants with the RESOLUTION heights 720 and 360, and the direct mp4 with
        // 0 for no height; neither the HTML page nor the css adds anything.
        assertEquals("{" + base + "/high/index.m3u8=720, " + base + "/low/index.m3u8=360, "
                + base + "/v/one.mp4=0}", qualities());

        // Loading another url makes a new page, and the query makes this resource url differ from
        // the first page's; only the variants remain, and one.mp4 is gone.
        bro.<WebView>findViewById(R.id.vdr_bro_web_view).loadUrl(base + "/other.html");
        loadResource(bro, base + "/master.m3u8?page=2");
        settle();
        assertEquals("{" + base + "/high/index.m3u8=720, " + base + "/low/index.m3u8=360}", qualities());
        assertEquals("Download (2)", bro.<Button>findViewById(R.id.vdr_bro_download).getText().toString());
    }

    /**
     * Moving to a page with nothing (a Vimeo page whose answer holds no media) hides the old
     * page's count at once; the HLS page visited again is detected again.
     */
    @Test
    public void newPageHidesOldCountAndRevisitedPageIsFoundAgain() throws Exception {
        BroAct bro = open(base + "/master.m3u8");
        settle();
        Button button = bro.findViewById(R.id.vdr_bro_download);
        assertEquals("Download (2)", button.getText().toString());
        // The count must be hidden before settle, so clearing it cannot wait for any fetch.
        visit(bro, base + "/vimeo.com/1");
        assertEquals(View.GONE, button.getVisibility());
        settle();
        visit(bro, base + "/master.m3u8");
        settle();
        // The same two variants come back, so returning to the HLS page starts detection again
        // instead of being skipped.
        assertEquals("Download (2)", button.getText().toString());
    }

    /** A Vimeo page resolved again (the WebView loads it as a resource too) is fetched once. */
    @Test
    public void vimeoPageResolvedAgainIsFetchedOnce() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // Counts requests; a 404 with length -1 sends no body, so the fetch finds nothing.
        server.createContext("/vimeo.com/2", exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        BroAct bro = open(base + "/vimeo.com/2");
        settle();
        loadResource(bro, base + "/vimeo.com/2");
        settle();
        // One hit: the second resolve of the same page url makes no request.
        assertEquals(1, hits.get());
    }

    /**
     * A page whose URL holds a host of sites.xml goes to that site's downloader, which finds the
     * escaped links of its JSON with their heights, names and sizes (as JSON, the page itself is no
     * media).
     */
    @Test
    public void sitePageJsonGivesItsLinks() throws Exception {
        // hasHost matches by substring, so the host in the query is enough to route this page to
        // the site's downloader.
        open(base + "/watch?from=site-e.invalid");
        settle();
        assertEquals("{" + base + "/v/a.mp4=720, " + base + "/v/b_480p.mp4=480}", qualities());
        DownloadItem first = DownloadRegistry.items.get(0);
        // Named from the page rather than the link's a.mp4, with the height appended.
        assertEquals("watch_720", first.name);
        assertEquals("mp4", first.extension);
        assertEquals("1234", first.size);
    }

    /**
     * Events 2 and 6 refresh the Download button from the registry; other events do not, and with
     * no item the button is hidden.
     */
    @Test
    public void events2And6RefreshTheButton() {
        // Built with no url, so nothing is detected and only the posted events change the button.
        BroAct bro = Robolectric.buildActivity(BroAct.class).setup().get();
        Button button = bro.findViewById(R.id.vdr_bro_download);
        assertEquals(View.GONE, button.getVisibility());
        // Adding directly does not touch the button; only a later refreshing event shows the
        // count.
        DownloadRegistry.addItem(new DownloadItem());
        assertEquals("Download (1)", post(6, button));
        assertEquals(View.VISIBLE, button.getVisibility());
        DownloadRegistry.addItem(new DownloadItem());
        // After event 3 the text stays at 1 although the registry now holds 2.
        assertEquals("Download (1)", post(3, button));
        assertEquals("Download (2)", post(2, button));
    }

    private static String post(int event, Button button) {
        BroAct.postEvent(event, null);
        // The event's effect is run by idling the main looper before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return button.getText().toString();
    }

    private static BroAct open(String url) {
        Intent intent = new Intent(TestSupport.app(), BroAct.class).putExtra(BroAct.EXTRA_URL, url);
        return Robolectric.buildActivity(BroAct.class, intent).setup().get();
    }

    /** Follows a link to url: the WebView loads it as its page, then as its first resource. */
    private static void visit(BroAct bro, String url) {
        bro.<WebView>findViewById(R.id.vdr_bro_web_view).loadUrl(url);
        loadResource(bro, url);
    }

    /** What the WebView does for each resource a page loads. */
    private static void loadResource(BroAct bro, String url) {
        WebView web = bro.findViewById(R.id.vdr_bro_web_view);
        // Calls the client that BroAct installed on the WebView, since Robolectric's WebView loads
        // nothing by itself.
        shadowOf(web).getWebViewClient().onLoadResource(web, url);
    }

    /** Joins the resolver and fetcher threads (a started one is in its group), then runs the events. */
    private static void settle() throws InterruptedException {
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        // Repeats until a pass finds no such thread, because a joined thread may have started
        // another one meanwhile.
        for (boolean busy = true; busy; ) {
            busy = false;
            // The 16 spare slots cover threads started between activeCount and enumerate, which
            // fills no more than the array holds.
            Thread[] threads = new Thread[group.activeCount() + 16];
            for (int i = group.enumerate(threads) - 1; i >= 0; i--) {
                Thread t = threads[i];
                if (t instanceof UrlResolver || t instanceof MetadataFetcher || t instanceof SizeFetcher) {
                    // Waits up to 15 s per thread; one still alive fails the test instead of
                    // hanging it.
                    t.join(15000);
                    if (t.isAlive()) throw new AssertionError("still running: " + t);
                    busy = true;
                }
            }
        }
        // Events that the threads posted run only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The registry's items as url=quality, sorted by url. */
    private static String qualities() {
        // A TreeMap sorts by url, so the string does not depend on fetch order; a duplicate url
        // keeps the last item's quality.
        TreeMap<String, Integer> map = new TreeMap<>();
        for (DownloadItem item : DownloadRegistry.items) {
            map.put(item.url, item.quality);
        }
        return map.toString();
    }
}
