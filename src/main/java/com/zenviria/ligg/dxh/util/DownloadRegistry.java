/*
 * Holds process-wide static state for media detection: the items found on the current page, the
 * keys a download was started for, and the page those items belong to. Writers add or replace
 * items under the class lock, while readers iterate the copy-on-write list without locking.
 * isPageChanged and setCurrentPage let callers notice a move to a new page, and clearProcessed
 * lets a revisited page be detected again. The static predicates sort urls: isExcluded drops
 * non-http(s) links and page assets, and the is…Url checks match HLS, Vimeo or a host held in a
 * string resource by substring.
 */
package com.zenviria.ligg.dxh.util;

import android.content.Context;

import com.soulhouse.download.hdvideo.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * The media found on the page shown in the browser, shared by the fetcher threads and the screens.
 * Also holds the url rules the resolver routes by.
 */
public class DownloadRegistry {

    /**
     * One media link found on a page.
     */
    public static class DownloadItem {
        public String url;
        public String name;
        public String extension;
        /** Length in bytes as text; empty while unknown to the server, "-1" when it could not be read. */
        public String size;
        public boolean checked;
        /** Height of the video (720 for 720p), 0 when unknown. */
        public int quality;
        public String title;
        /** FileDownloader id, 0 until an entity is made for the item. */
        public Integer id = 0;
        /** The page the link was found on. */
        public String referer;
        public boolean pending;
    }

    /**
     * The items of the current page. Copy-on-write, so the fetcher threads can add while a screen
     * iterates or sorts it.
     */
    public static List<DownloadItem> items = new CopyOnWriteArrayList<>();

    /** Keys (urls or pages) a download was already started for. */
    private static final Set<String> processed = Collections.synchronizedSet(new HashSet<String>());

    /** The page the items belong to. */
    private static String currentPage;

    /**
     * Compared against the end of the lower-cased path only, so "/a.js?v=2" counts but "/a.json"
     * does not.
     */
    private static final String[] PAGE_ASSETS = {
            ".js", ".css", ".png", ".jpg", ".jpeg", ".gif", ".svg", ".ico", ".woff", ".woff2", ".ttf"
    };

    /**
     * The lookahead forbids a word character, dot or hyphen after the digits: "vimeo.com/123" and
     * "vimeo.com/123/x" match, but "vimeo.com/123abc" and "vimeo.com/123.html" do not, because
     * backtracking over the digits never reaches an allowed end.
     */
    private static final Pattern VIMEO_VIDEO =
            Pattern.compile("(player\\.vimeo\\.com/video/\\d+|vimeo\\.com/\\d+)(?![\\w.-])");

    /**
     * Shares the class lock with addItem and updateItem, but a caller that checks hasItem and then
     * adds is atomic only if it holds the class lock itself.
     */
    public static synchronized boolean hasItem(String url) {
        return indexOf(url) >= 0;
    }

    /**
     * Appends without a duplicate check, so the same url can appear twice unless the caller tests
     * hasItem first.
     */
    public static synchronized void addItem(DownloadItem item) {
        items.add(item);
    }

    /**
     * Puts item in the place of the item with the same url.
     *
     * @return true when such an item was in the list
     */
    public static synchronized boolean updateItem(DownloadItem item) {
        // Matches by url only and replaces the first match; later duplicates are left as they are.
        int index = indexOf(item.url);
        if (index < 0) return false;
        items.set(index, item);
        return true;
    }

    /**
     * A linear scan with equals, called only under the class lock; a null url never matches, not
     * even an item whose url is null.
     */
    private static int indexOf(String url) {
        if (url == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            if (url.equals(items.get(i).url)) return i;
        }
        return -1;
    }

    public static boolean isProcessed(String key) {
        // The set is synchronized on its own, so these three work without the class lock; marking
        // a key twice has no further effect.
        return processed.contains(key);
    }

    public static void markProcessed(String key) {
        processed.add(key);
    }

    /** Forgets the processed keys, so a page visited again is detected again. */
    public static void clearProcessed() {
        processed.clear();
    }

    /**
     * True when ref is another page than the one the items belong to.
     */
    public static synchronized boolean isPageChanged(String ref) {
        // null/null gives false, null/"p" gives true, and "p"/null gives true, because
        // equals(null) is false.
        return currentPage == null ? ref != null : !currentPage.equals(ref);
    }

    public static synchronized void setCurrentPage(String ref) {
        currentPage = ref;
    }

    /**
     * True for what is no media link: anything but http(s), and the page's own scripts, styles,
     * images and fonts (judged by the path; the query does not count).
     */
    public static boolean isExcluded(String url) {
        if (url == null) return true;
        String lower = url.toLowerCase(Locale.US);
        int schemeEnd;
        if (lower.startsWith("http://")) {
            schemeEnd = 7;
        } else if (lower.startsWith("https://")) {
            schemeEnd = 8;
        } else {
            return true;
        }
        String path = lower.substring(schemeEnd);
        // The query and fragment are cut before the first slash is searched, so a "/x.css" that
        // appears only in the query is never taken as the path.
        int cut = indexOfAny(path, '?', '#');
        if (cut >= 0) path = path.substring(0, cut);
        int slash = path.indexOf('/');
        // A url with no path gives "", which ends with no asset extension, so a bare host is never
        // excluded even if its name ends in ".js".
        path = slash >= 0 ? path.substring(slash) : "";
        for (String ext : PAGE_ASSETS) {
            if (path.endsWith(ext)) return true;
        }
        return false;
    }

    /**
     * The earlier of the two positions, or the one that exists; -1 only when neither character
     * occurs.
     */
    private static int indexOfAny(String s, char a, char b) {
        int i = s.indexOf(a);
        int j = s.indexOf(b);
        if (i < 0) return j;
        if (j < 0) return i;
        return Math.min(i, j);
    }

    public static boolean isHlsUrl(Context context, String url) {
        // Matches anywhere in the url, the query included.
        return url != null && url.toLowerCase(Locale.US).contains(".m3u8");
    }

    public static boolean isVimeoUrl(Context context, String url) {
        return url != null && url.toLowerCase(Locale.US).contains("vimeo.com");
    }

    /**
     * vimeo.com/&lt;digits&gt; or player.vimeo.com/video/&lt;digits&gt;.
     */
    public static boolean isVimeoVideoUrl(Context context, String url) {
        return url != null && VIMEO_VIDEO.matcher(url.toLowerCase(Locale.US)).find();
    }

    public static boolean isSiteEUrl(Context context, String url) {
        return hasHost(context, url, R.string.site_e);
    }

    public static boolean isSiteEAltUrl(Context context, String url) {
        return hasHost(context, url, R.string.site_e_alt);
    }

    public static boolean isSiteEExtraUrl(Context context, String url) {
        return hasHost(context, url, R.string.site_e_extra);
    }

    public static boolean isSiteFUrl(Context context, String url) {
        return hasHost(context, url, R.string.site_f);
    }

    public static boolean isSiteGUrl(Context context, String url) {
        return hasHost(context, url, R.string.site_g);
    }

    public static boolean isSiteIUrl(Context context, String url) {
        return hasHost(context, url, R.string.site_i);
    }

    public static boolean isSiteJUrl(Context context, String url) {
        return hasHost(context, url, R.string.site_j);
    }

    public static boolean isSiteJAltUrl(Context context, String url) {
        return hasHost(context, url, R.string.site_j_alt);
    }

    public static boolean isSiteKUrl(Context context, String url) {
        return hasHost(context, url, R.string.site_k);
    }

    public static boolean isSiteLUrl(Context context, String url) {
        return hasHost(context, url, R.string.site_l);
    }

    /**
     * True when url contains the host held by the string resource hostRes.
     */
    private static boolean hasHost(Context context, String url, int hostRes) {
        if (url == null || context == null) return false;
        // The host is compared by substring against the whole url, so a host that appears only in
        // the query also matches; an empty host gives false instead of matching every url.
        String host = context.getString(hostRes).toLowerCase(Locale.US);
        return !host.isEmpty() && url.toLowerCase(Locale.US).contains(host);
    }
}
