/*
 * Passes url, referer and title unchanged to GenericDownloader.download, so any change to Vimeo
 * handling belongs there.
 */
package com.zenviria.ligg.dxh.downloader;

/**
 * Finds the media of a vimeo video page. The project holds no format of its own for the site,
 * so the generic search does the work.
 */
public class VimeoDownloader {

    public static void download(String url, String referer, String title) {
        GenericDownloader.download(url, referer, title);
    }
}
