/*
 * Background thread that takes a media URL, together with its referer page and title, and routes
 * it to one downloader. Vimeo player URLs go straight to DirectDownloader. So do vimeo .mp4 links
 * on Android below 5.1, once they are rewritten to a player URL. Dailymotion URLs go to
 * GenericDownloader by way of a metadata URL. DownloadRegistry's site checks pick the HLS
 * downloader or a site-specific one, and any other URL goes to MetadataFetcher. Except for that
 * last path, each route first checks and marks a key in the registry's processed set, so a key
 * starts a download only once, and later attempts post event 2 to BroAct instead.
 */
package com.zenviria.ligg.dxh.fetch;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.zenviria.ligg.bror.acty.BroAct;
import com.zenviria.ligg.dxh.downloader.DirectDownloader;
import com.zenviria.ligg.dxh.downloader.GenericDownloader;
import com.zenviria.ligg.dxh.downloader.HlsDownloader;
import com.zenviria.ligg.dxh.downloader.SiteDownloaderE;
import com.zenviria.ligg.dxh.downloader.SiteDownloaderF;
import com.zenviria.ligg.dxh.downloader.SiteDownloaderG;
import com.zenviria.ligg.dxh.downloader.SiteDownloaderI;
import com.zenviria.ligg.dxh.downloader.SiteDownloaderJ;
import com.zenviria.ligg.dxh.downloader.SiteDownloaderK;
import com.zenviria.ligg.dxh.downloader.SiteDownloaderL;
import com.zenviria.ligg.dxh.downloader.VimeoDownloader;
import com.zenviria.ligg.dxh.util.DownloadRegistry;

public class UrlResolver extends Thread {
    private Activity activity;
    private String url;
    private String referer;
    private String title;

    public UrlResolver(Activity activity, String url, String referer, String title) {
        this.activity = activity;
        this.url = url;
        this.referer = referer;
        this.title = title;
    }

    /**
     * Marks ref as processed before starting GenericDownloader, so resolving again with the same
     * ref only posts event 2.
     */
    private void startDownload(String mediaUrl, String ref, String name) {
        if (!DownloadRegistry.isProcessed(ref)) {
            DownloadRegistry.markProcessed(ref);
            GenericDownloader.download(mediaUrl, ref, name);
        } else {
            BroAct.postEvent(2, ref);
        }
    }

    /**
     * Returns false the first time ref is seen, after marking it, so the caller starts its
     * downloader. On later calls it posts event 2 for this thread's referer field, not for ref,
     * and returns true.
     */
    private boolean tryQueue(String ref) {
        if (!DownloadRegistry.isProcessed(ref)) {
            DownloadRegistry.markProcessed(ref);
            return false;
        }
        BroAct.postEvent(2, referer);
        return true;
    }

    // Reads the numeric id between the last two slashes of the url
    private long parseVideoId(String url) {
        try {
            int lastCharToIndex = url.length() - 1;
            int prevPos = 0;
            int lastPos = 0;

            while (lastCharToIndex > 0 && (prevPos <= 0 || lastPos <= 0)) {
                if (url.charAt(lastCharToIndex) == '/') {
                    if (lastPos == 0) {
                        lastPos = lastCharToIndex;
                    } else {
                        prevPos = lastCharToIndex;
                    }
                }
                lastCharToIndex--;
            }
            // A non-numeric segment makes parseLong throw, and 0 is returned.
            return Long.parseLong(url.substring(prevPos + 1, lastPos));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

    }

    /**
     * Uses the same processed-set check as startDownload, but hands the URL to DirectDownloader.
     */
    private void startDownloadTask(String mediaUrl, String ref, String name) {
        if (!DownloadRegistry.isProcessed(ref)) {
            DownloadRegistry.markProcessed(ref);
            DirectDownloader.download(mediaUrl, ref, name);
        } else {
            BroAct.postEvent(2, ref);
        }
    }

    private void queueDownload(String mediaUrl, String ref, String name) {

        // URLs whose referer page is on vimeo.com or dailymotion.com are dropped here, since those
        // hosts have their own routes in run.
        if (!TextUtils.isEmpty(ref)) {
            if (ref.contains("vimeo.com") || ref.contains("dailymotion.com")) return;
        }

        if (!TextUtils.isEmpty(mediaUrl)) {
            // Excluded URLs and URLs already in the registry are skipped. Otherwise
            // MetadataFetcher decides in the background whether the URL is media and, if it is,
            // adds it.
            if (!DownloadRegistry.isExcluded(mediaUrl)) {
                DownloadRegistry.DownloadItem info = new DownloadRegistry.DownloadItem();
                info.url = mediaUrl;
                info.name = name;
                info.referer = ref;
                info.pending = false;
                if (!DownloadRegistry.hasItem(mediaUrl)) {
                    new MetadataFetcher(info).start();
                }
            }
        }
    }

    @Override
    public void run() {
        // Player URLs skip all the routing below and reach startDownloadTask at the end.
        if (!url.contains("https://player.vimeo.com/video/")) {
            // LOLLIPOP_MR1 is API 22, so this rewrite applies only below Android 5.1. If no id
            // parses, control falls through to startDownloadTask with the original URL.
            if (url.contains("vimeo") && url.endsWith(".mp4") && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                long vId = parseVideoId(url);
                if (vId > 0) {
                    String newUrl = "https://player.vimeo.com/video/" + vId;
                    startDownloadTask(newUrl, referer, title);
                    return;
                }
            } else {
                if (url.contains("dailymotion.com")) {
                    // A metadata URL is already in its final form and is keyed on the page
                    // referer.
                    if (url.contains("dailymotion.com/player/metadata/video/")) {
                        startDownload(url, referer, title);
                        return;
                    }
                    try {
                        String videoId;

                        // The id runs from the last slash up to ?playlist when that comes after
                        // it. For example, .../video/x7ab?playlist=y and .../video/x7ab both give
                        // x7ab.
                        int last = url.lastIndexOf('/');
                        int lastSub = url.lastIndexOf("?playlist");
                        if (lastSub > last + 1) videoId = url.substring(last + 1, lastSub);
                        else videoId = url.substring(last + 1);
                        if (TextUtils.isEmpty(videoId)) return;

                        String dailymotionEmbedUrl = "https://www.dailymotion.com/player/metadata/video/" + videoId;
                        // The rewritten URL is keyed on the original URL rather than on the
                        // referer.
                        startDownload(dailymotionEmbedUrl, url, title);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // The checks run in this order and each tests both the URL and the referer, so a
                // URL matching several patterns goes to the earliest branch. These branches use
                // the URL both as the processed key and as the downloader's referer.
                if (DownloadRegistry.isHlsUrl(activity, url) || DownloadRegistry.isHlsUrl(activity, referer)) {
                    if (!tryQueue(url)) HlsDownloader.download(url, url, title);
                } else if (DownloadRegistry.isSiteJUrl(activity, url) || DownloadRegistry.isSiteJAltUrl(activity, url) || DownloadRegistry.isSiteJUrl(activity, referer) || DownloadRegistry.isSiteJAltUrl(activity, referer)) {
                    if (!tryQueue(url)) SiteDownloaderJ.download(url, url, title);
                } else if (DownloadRegistry.isSiteEUrl(activity, url) || DownloadRegistry.isSiteEAltUrl(activity, url) || DownloadRegistry.isSiteEExtraUrl(activity, url) || DownloadRegistry.isSiteEUrl(activity, referer) || DownloadRegistry.isSiteEAltUrl(activity, referer) || DownloadRegistry.isSiteEExtraUrl(activity, referer)) {
                    if (!tryQueue(url)) SiteDownloaderE.download(url, url, title);
                } else if (DownloadRegistry.isSiteLUrl(activity, url) || DownloadRegistry.isSiteLUrl(activity, referer)) {
                    if (!tryQueue(url)) SiteDownloaderL.download(url, url, title);
                } else if (DownloadRegistry.isSiteIUrl(activity, url) || DownloadRegistry.isSiteIUrl(activity, referer)) {
                    if (!tryQueue(url)) SiteDownloaderI.download(url, url, title);
                } else if (DownloadRegistry.isSiteKUrl(activity, url) || DownloadRegistry.isSiteKUrl(activity, referer)) {
                    if (!tryQueue(url)) SiteDownloaderK.download(url, url, title);
                } else if (DownloadRegistry.isSiteGUrl(activity, url) || DownloadRegistry.isSiteGUrl(activity, referer)) {
                    if (!tryQueue(url)) SiteDownloaderG.download(url, url, title);
                } else if (DownloadRegistry.isSiteFUrl(activity, url) || DownloadRegistry.isSiteFUrl(activity, referer)) {
                    if (!tryQueue(url)) SiteDownloaderF.download(url, url, title);
                } else if (DownloadRegistry.isVimeoUrl(activity, referer) || DownloadRegistry.isVimeoUrl(activity, url)) {
                    // Vimeo matches that are not video URLs start nothing and post no event.
                    if (DownloadRegistry.isVimeoVideoUrl(activity, url)) {
                        // Keyed by the page (referer), so a page resolved again is not fetched again.
                        if (!tryQueue(referer)) VimeoDownloader.download(url, referer, title);
                    }
                } else {
                    // Unrecognised URLs go to MetadataFetcher, which probes the headers before any
                    // download is started.
                    queueDownload(url, referer, title);
                }
                return;
            }
        }

        startDownloadTask(url, referer, title);
    }
}
