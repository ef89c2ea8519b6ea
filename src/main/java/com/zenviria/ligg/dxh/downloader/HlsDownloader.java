/*
 * download fetches the playlist and hands its text to parse, which GenericDownloader also calls
 * directly when a response is already a playlist. parse walks the lines once, pairing each
 * stream-info tag with the next uri line, and every pair, or the fallback item, goes through
 * MediaItems.add.
 */
package com.zenviria.ligg.dxh.downloader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an HLS playlist: each variant of a master playlist becomes an item with its height as
 * quality; a playlist without variants is an item itself.
 */
public class HlsDownloader {
    private static final Pattern RESOLUTION = Pattern.compile("(?i)RESOLUTION=(\\d+)x(\\d+)");

    public static void download(String url, String referer, String title) {
        try {
            URLConnection con = MediaItems.open(url);
            String text = MediaItems.readText(con);
            // Variants are resolved against where the playlist was served from, after redirects.
            parse(con.getURL().toString(), url, text, referer, title);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the variants of the playlist text served from base, or url itself when it has none.
     * A text that is no playlist adds nothing.
     */
    static void parse(String base, String url, String text, String referer, String title) {
        // A leading byte-order mark and surrounding blanks are ignored before the header check.
        if (!text.replace("\uFEFF", "").trim().startsWith("#EXTM3U")) return;
        boolean hasVariants = false;
        boolean inVariant = false;
        int height = 0;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                Matcher m = RESOLUTION.matcher(line);
                // The second number is the height, so RESOLUTION=1280x720 gives 720; a tag without
                // it gives 0.
                height = m.find() ? Integer.parseInt(m.group(2)) : 0;
                inVariant = true;
            } else if (inVariant && !line.isEmpty() && !line.startsWith("#")) {
                inVariant = false;
                String link;
                try {
                    // Relative uris resolve against base, so v720/index.m3u8 served beside
                    // a/master.m3u8 becomes a/v720/index.m3u8.
                    link = new URL(new URL(base), line).toString();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    // A bad uri is skipped; its tag is already used up, so the next uri line is
                    // not taken in its place.
                    continue;
                }
                hasVariants = true;
                MediaItems.add(link, referer, title, height, MediaItems.extensionOf(link, "m3u8"));
            }
        }
        // A media playlist has segments but no stream-info tags, so the playlist url is the item,
        // with any height its url names.
        if (!hasVariants) {
            MediaItems.add(url, referer, title, MediaItems.heightIn(url), MediaItems.extensionOf(url, "m3u8"));
        }
    }
}
