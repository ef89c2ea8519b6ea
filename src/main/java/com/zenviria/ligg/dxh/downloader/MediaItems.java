/*
 * All requests and registry additions of the fetchers pass through here: open builds the request,
 * readText or close ends it, heightIn and extensionOf name the item, and add turns a link into a
 * DownloadItem once per url. add also starts the size lookup and tells the browser, only for items
 * that were new.
 */
package com.zenviria.ligg.dxh.downloader;

import android.text.TextUtils;

import com.zenviria.ligg.bror.acty.BroAct;
import com.zenviria.ligg.download.util.CommonUtil;
import com.zenviria.ligg.dxh.fetch.SizeFetcher;
import com.zenviria.ligg.dxh.util.DownloadRegistry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What GenericDownloader and HlsDownloader share: the request, the text of a response, the height
 * a text names, the extension of a link, and turning a link into a registry item. The fetchers
 * end their requests through close as well.
 */
public final class MediaItems {
    /** Longest response read as text; a page or playlist is far smaller. */
    private static final int MAX_TEXT = 8 * 1024 * 1024;

    /** "720p", "1080P". */
    private static final Pattern HEIGHT_P = Pattern.compile("(?i)(?<![0-9a-z])(\\d{3,4})p(?![0-9a-z])");
    /** A bare 3 or 4 digit number, not part of a word or of a dotted address. */
    private static final Pattern NUMBER = Pattern.compile("(?<![0-9A-Za-z.])(\\d{3,4})(?![0-9]|\\.[0-9])");
    /** The heights a bare number is taken for. */
    private static final int[] HEIGHTS = {144, 240, 360, 480, 540, 576, 720, 1080, 1440, 2160, 4320};

    private MediaItems() {
    }

    /**
     * A GET request for url with the app's headers, not yet connected.
     */
    static URLConnection open(String url) throws IOException {
        URLConnection con = new URL(url).openConnection();
        // Ten seconds each for connecting and for every read, so a stalled server ends in an
        // IOException.
        con.setConnectTimeout(10000);
        con.setReadTimeout(10000);
        CommonUtil.applyHeaders(con, url);
        return con;
    }

    /**
     * The response body as UTF-8 text, at most MAX_TEXT bytes of it.
     */
    static String readText(URLConnection con) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = con.getInputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            // The cap is checked before each read of up to 8192 bytes, and read returning -1 at
            // the end stops the loop as well.
            while (out.size() < MAX_TEXT && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Ends a request whose body is not read.
     */
    public static void close(URLConnection con) {
        // Non-HTTP connections have nothing to disconnect.
        if (con instanceof HttpURLConnection) ((HttpURLConnection) con).disconnect();
    }

    /**
     * The video height text names: an "NNNp" first, else a bare number that is a usual height;
     * 0 when there is none.
     */
    static int heightIn(String text) {
        Matcher m = HEIGHT_P.matcher(text);
        // An NNNp wins over bare numbers anywhere in the text, so clip_1080_720p gives 720.
        if (m.find()) return Integer.parseInt(m.group(1));
        m = NUMBER.matcher(text);
        // Among bare numbers, the first one found in HEIGHTS wins, so 1234 is passed over.
        while (m.find()) {
            int n = Integer.parseInt(m.group(1));
            for (int height : HEIGHTS) {
                if (n == height) return n;
            }
        }
        return 0;
    }

    /**
     * The extension of the last segment of link's path (the query does not count), or fallback
     * when it has none.
     */
    static String extensionOf(String link, String fallback) {
        String ext = fileName(link);
        int dot = ext.lastIndexOf('.');
        ext = dot >= 0 ? ext.substring(dot + 1).toLowerCase(Locale.US) : "";
        // For a link ending in clip.MP4?x=1 this gives mp4; a last segment with no dot, or with
        // more than five letters and digits after it, gives fallback.
        return ext.matches("[a-z0-9]{1,5}") ? ext : fallback;
    }

    private static String fileName(String link) {
        String path = link;
        int cut = path.indexOf('?');
        if (cut >= 0) path = path.substring(0, cut);
        cut = path.indexOf('#');
        if (cut >= 0) path = path.substring(0, cut);
        // The query is cut at the first '?' and then the fragment at '#'; a link ending in '/'
        // gives an empty name.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Makes an item of link, titled and named title + "_" + quality, and adds it unless the
     * registry holds its url already; an added item gets its size read, and the browser is told.
     */
    static void add(String link, String referer, String title, int quality, String extension) {
        if (TextUtils.isEmpty(title)) {
            // No title given: the link's file name without its extension.
            title = fileName(link);
            int dot = title.lastIndexOf('.');
            // dot > 0 keeps a name whose only dot is its first character whole.
            if (dot > 0) title = title.substring(0, dot);
        }
        DownloadRegistry.DownloadItem item = new DownloadRegistry.DownloadItem();
        item.url = link;
        item.referer = referer;
        item.quality = quality;
        // Quality 0 still goes into the title, as in clip_0.
        item.title = title + "_" + quality;
        // The name becomes a file name, so characters a file cannot hold are dropped.
        item.name = CommonUtil.cleanFileName(item.title);
        item.extension = extension;
        boolean added = false;
        // The check and the add happen under one lock, so two callers of add with the same link
        // add it only once.
        synchronized (DownloadRegistry.class) {
            if (!DownloadRegistry.hasItem(link)) {
                DownloadRegistry.addItem(item);
                added = true;
            }
        }
        if (added) {
            new SizeFetcher(item).start();
            BroAct.postEvent(2, referer);
        }
    }
}
