/*
 * Delegates with the same arguments, so a direct link goes through exactly the content-type checks
 * and link search that GenericDownloader applies.
 */
package com.zenviria.ligg.dxh.downloader;

/**
 * Finds the media behind a link the resolver takes for a video. The project holds no format of
 * its own for it, so the generic search does the work: a media response becomes an item itself.
 */
public class DirectDownloader {

    public static void download(String url, String referer, String title) {
        GenericDownloader.download(url, referer, title);
    }
}
