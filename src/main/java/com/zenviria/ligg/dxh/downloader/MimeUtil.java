/*
 * Maps a media content type to a file extension using a fixed table that the static block fills
 * once. extensionForMimeType drops any parameters, trims and lower-cases the type, looks it up,
 * and falls back to "mp4" for anything the table lacks.
 */
package com.zenviria.ligg.dxh.downloader;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * File extensions for the media types the detection meets.
 */
public class MimeUtil {
    /**
     * Keys are bare lower-case types with no parameters; audio and video forms of one container
     * share an extension, e.g. both webm types give "webm".
     */
    private static final Map<String, String> EXTENSIONS = new HashMap<>();

    static {
        EXTENSIONS.put("video/mp4", "mp4");
        EXTENSIONS.put("video/webm", "webm");
        EXTENSIONS.put("audio/webm", "webm");
        EXTENSIONS.put("video/mp2t", "ts");
        EXTENSIONS.put("video/3gpp", "3gp");
        EXTENSIONS.put("audio/3gpp", "3gp");
        EXTENSIONS.put("video/x-matroska", "mkv");
        EXTENSIONS.put("video/quicktime", "mov");
        EXTENSIONS.put("audio/mpeg", "mp3");
        EXTENSIONS.put("audio/mp4", "m4a");
        EXTENSIONS.put("audio/ogg", "ogg");
        EXTENSIONS.put("video/ogg", "ogg");
        EXTENSIONS.put("audio/aac", "aac");
    }

    /**
     * The extension for a content type such as "video/webm; codecs=vp9"; parameters after ";" are
     * ignored. Unknown or missing types give "mp4".
     */
    public static String extensionForMimeType(String type) {
        if (type == null) return "mp4";
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) type = type.substring(0, semicolon);
        // Example: " Video/WebM; codecs=vp9" is cut to " Video/WebM", then trimmed and lower-cased
        // to "video/webm", which gives "webm".
        String ext = EXTENSIONS.get(type.trim().toLowerCase(Locale.US));
        return ext != null ? ext : "mp4";
    }
}
