/*
 * Background thread that opens a connection to an item's URL and reads only the response headers
 * to decide whether the URL points at audio or video. For such media it fills in the item's
 * extension, name and size, then records it in DownloadRegistry: it updates any existing entry,
 * marks the referer page processed, clears the list when the page changes, and adds the item if it
 * is absent. Event 2 is posted to BroAct after an update or an add. Event 6 is posted when the
 * thread ends with a non-null item, whether the response was media or not and whether the request
 * failed.
 */
package com.zenviria.ligg.dxh.fetch;

import android.text.TextUtils;

import com.zenviria.ligg.bror.acty.BroAct;
import com.zenviria.ligg.dxh.downloader.MediaItems;
import com.zenviria.ligg.dxh.downloader.MimeUtil;
import com.zenviria.ligg.download.util.CommonUtil;
import com.zenviria.ligg.dxh.util.DownloadRegistry;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class MetadataFetcher extends Thread {
    private DownloadRegistry.DownloadItem info;

    public MetadataFetcher(DownloadRegistry.DownloadItem info) {
        this.info = info;
    }

    @Override
    public void run() {
        URLConnection con = null;
        try {
            // Returning here still runs the finally block, which posts nothing because info is
            // null.
            if (info == null) return;
            URL url = new URL(info.url);
            con = url.openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            CommonUtil.applyHeaders(con, info.url);
            con.connect();
            String contentType = con.getHeaderField("content-type");
            if (contentType != null) {
                String lowerType = contentType.toLowerCase();
                // Types without "video" or "audio", such as text/html, leave both the item and the
                // registry untouched.
                if (lowerType.contains("video") || lowerType.contains("audio")) {
                    String size = con.getHeaderField("content-length");
                    // A missing or empty Content-Length is stored as an empty string, whereas
                    // SizeFetcher uses "-1" for an unknown size.
                    if (TextUtils.isEmpty(size)) size = "";

                    // An extension that is already set is kept, and only a missing one is derived
                    // from the lower-cased MIME type.
                    if (info.extension == null || TextUtils.isEmpty(info.extension)) {
                        info.extension = MimeUtil.extensionForMimeType(lowerType);
                    }

                    if (info.url.contains("." + info.extension)) {
                        int len = info.url.indexOf("." + info.extension);
                        String cutUrl = info.url.substring(0, len);
                        String fName = cutUrl;
                        if (cutUrl.contains("/")) {
                            fName = cutUrl.substring(cutUrl.lastIndexOf("/")+1);
                        }
                        info.name = fName;
                    } else {
                        // If the extension does not appear in the URL, the current time in
                        // milliseconds is used as the name.
                        info.name = String.valueOf(System.currentTimeMillis());
                    }
                    info.size = size;
                    // Event 2 is posted only when updateItem returns true.
                    if (DownloadRegistry.updateItem(info)) {
                        BroAct.postEvent(2, info.referer);
                    }
                    if (!DownloadRegistry.isProcessed(info.referer))
                        DownloadRegistry.markProcessed(info.referer);
                    // When the registry reports a different page, the list is emptied first, so
                    // the addItem below starts the list for the new page.
                    if (DownloadRegistry.isPageChanged(info.referer)) {
                        DownloadRegistry.setCurrentPage(info.referer);
                        DownloadRegistry.items.clear();
                    }
                    // hasItem is checked against the URL, so a URL that is already listed is not
                    // added a second time.
                    if (!DownloadRegistry.hasItem(info.url)) {
                        DownloadRegistry.addItem(info);
                        BroAct.postEvent(2, info.referer);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Only the headers are read, so the connection is closed here.
            MediaItems.close(con);
            // Event 6 is posted on every exit with a non-null item, including non-media responses
            // and I/O errors.
            if (info != null) BroAct.postEvent(6, info.referer);
        }
    }
}
