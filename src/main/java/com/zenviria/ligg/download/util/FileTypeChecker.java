/*
 * One shared instance compares a name's extension, as CommonUtils.getExtension returns it, against
 * fixed lower-case sets. Matches are exact and the kinds do not overlap, so a name in none of the
 * sets, or with no extension, is none of them.
 */
package com.zenviria.ligg.download.util;

import com.zenviria.ligg.utils.CommonUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Tells a file's kind by the extension of its name.
 */
public class FileTypeChecker {

    /**
     * Made once when the class loads; the sets are never changed after that.
     */
    private static final FileTypeChecker instance = new FileTypeChecker();

    private final Set<String> video = new HashSet<>(Arrays.asList("mp4", "webm", "mkv", "3gp", "ts", "mov", "avi", "flv", "m4v"));
    private final Set<String> audio = new HashSet<>(Arrays.asList("mp3", "m4a", "aac", "ogg", "wav", "flac"));
    private final Set<String> image = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp"));

    public static FileTypeChecker getInstance() {
        return instance;
    }

    public boolean isVideo(String name) {
        return video.contains(CommonUtils.getExtension(name));
    }

    public boolean isAudio(String name) {
        return audio.contains(CommonUtils.getExtension(name));
    }

    public boolean isImage(String name) {
        return image.contains(CommonUtils.getExtension(name));
    }

    public boolean isApk(String name) {
        return "apk".equals(CommonUtils.getExtension(name));
    }
}
