/*
 * Passes url, referer and title unchanged to GenericDownloader.download, so any change to how site
 * G is searched belongs there.
 */
package com.zenviria.ligg.dxh.downloader;

/**
 * Finds the media of the pages of site G (its host is a string in res/values/sites.xml). The
 * project holds no format of its own for the site, so the generic search does the work.
 */
public class SiteDownloaderG {

    public static void download(String url, String referer, String title) {
        GenericDownloader.download(url, referer, title);
    }
}
