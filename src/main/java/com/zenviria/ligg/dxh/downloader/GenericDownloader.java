/*
 * Blocking network code, so it runs off the UI thread. download connects, looks at the content
 * type and takes one path: a playlist goes to HlsDownloader.parse, a media type becomes an item at
 * once, and anything else is read as text and scanned with LINK. Every item ends in
 * MediaItems.add, which also skips links the registry already holds.
 */
package com.zenviria.ligg.dxh.downloader;

import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the media links in the text behind a url (an HTML page or a JSON answer) and adds them to
 * the registry. A media response is an item itself; playlists go to HlsDownloader.
 */
public class GenericDownloader {
    /** An absolute http(s) link whose path ends in .mp4, .webm or .m3u8, with its query. */
    private static final Pattern LINK = Pattern.compile(
            "(?i)https?://[^\\s\"'<>\\\\]+?\\.(mp4|webm|m3u8)(\\?[^\\s\"'<>\\\\]*)?(?![\\w./])");

    /** How far around a link its JSON neighbours are looked for. */
    private static final int NEIGHBOURHOOD = 300;

    public static void download(String url, String referer, String title) {
        try {
            URLConnection con = MediaItems.open(url);
            // Asking for the content type makes the connection, so this is where an unreachable
            // url throws.
            String type = con.getContentType();
            type = type == null ? "" : type.toLowerCase(Locale.US);
            // Checked before the audio/ test, because a playlist type such as audio/x-mpegurl
            // starts with audio/ as well.
            if (type.contains("mpegurl")) {
                // The url after redirects is the base for relative variants, while url stays the
                // item's own link.
                HlsDownloader.parse(con.getURL().toString(), url, MediaItems.readText(con), referer, title);
                return;
            }
            if (type.startsWith("video/") || type.startsWith("audio/")) {
                // The url is the media itself.
                MediaItems.close(con);
                MediaItems.add(url, referer, title, MediaItems.heightIn(url),
                        MediaItems.extensionOf(url, MimeUtil.extensionForMimeType(type)));
                return;
            }
            // JSON writes "/" as "\/" and "&" as "\u0026".
            String text = MediaItems.readText(con).replace("\\/", "/").replace("\\u0026", "&");
            addLinks(text, referer, title);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void addLinks(String text, String referer, String title) {
        // All matches are collected first, so that neighbours can see where the next link starts.
        List<int[]> spans = new ArrayList<>();
        List<String> types = new ArrayList<>();
        Matcher m = LINK.matcher(text);
        while (m.find()) {
            spans.add(new int[]{m.start(), m.end()});
            types.add(m.group(1).toLowerCase(Locale.US));
        }
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < spans.size(); i++) {
            String link = text.substring(spans.get(i)[0], spans.get(i)[1]);
            if (!seen.add(link)) continue;
            if (types.get(i).equals("m3u8")) {
                // Each distinct playlist link costs another request here.
                HlsDownloader.download(link, referer, title);
                continue;
            }
            int quality = MediaItems.heightIn(link);
            // The text around a link is searched only when the link itself names no height.
            if (quality == 0) quality = MediaItems.heightIn(neighbours(text, spans, i));
            MediaItems.add(link, referer, title, quality, MediaItems.extensionOf(link, types.get(i)));
        }
    }

    /**
     * The text around link i: its JSON object when it has one, else up to NEIGHBOURHOOD characters
     * on each side, never reaching into the next or previous link. The text before it comes first.
     */
    private static String neighbours(String text, List<int[]> spans, int i) {
        int start = spans.get(i)[0];
        int end = spans.get(i)[1];
        int from = Math.max(i > 0 ? spans.get(i - 1)[1] : 0, start - NEIGHBOURHOOD);
        int to = Math.min(i + 1 < spans.size() ? spans.get(i + 1)[0] : text.length(), end + NEIGHBOURHOOD);
        // For {"label":"720p","file":"LINK"}, the braces bound the text, which gives
        // {"label":"720p","file":" plus "} and lets heightIn find 720.
        int open = text.lastIndexOf('{', start);
        if (open >= from) from = open;
        int close = text.indexOf('}', end);
        if (close >= 0 && close < to) to = close + 1;
        return text.substring(from, start) + " " + text.substring(end, to);
    }
}
