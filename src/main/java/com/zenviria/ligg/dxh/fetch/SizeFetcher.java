/*
 * Background thread that fills in the extension and byte size of a DownloadRegistry item from its
 * URL's response headers and pushes the updated item back to the registry. If the extension is
 * absent it comes from the Content-Type. The size comes from Content-Length, and dailymotion.com
 * URLs get a second probe request when the first reports no length. The size is kept as a decimal
 * string, with "-1" marking an unknown size, including after any exception. Event 2 is posted to
 * BroAct whenever updateItem returns true.
 */
package com.zenviria.ligg.dxh.fetch;

import android.text.TextUtils;

import com.zenviria.ligg.bror.acty.BroAct;
import com.zenviria.ligg.download.util.CommonUtil;
import com.zenviria.ligg.dxh.downloader.MediaItems;
import com.zenviria.ligg.dxh.util.DownloadRegistry;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class SizeFetcher extends Thread {
    private DownloadRegistry.DownloadItem info;

    public SizeFetcher(DownloadRegistry.DownloadItem info) {
        this.info = info;
    }

    /**
     * Makes a second request that sends fixed Referer, User-Agent and Cookie headers instead of
     * calling CommonUtil.applyHeaders. It is called only after the first request gave no positive
     * length.
     */
    private int probeContentLength(DownloadRegistry.DownloadItem item) throws IOException {
        URLConnection ucon = null;
        try {
            URL link = new URL(item.url);
            ucon = link.openConnection();
            ucon.setConnectTimeout(10000);
            ucon.setReadTimeout(10000);
            ucon.addRequestProperty("Referer", item.url);
            ucon.addRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 8.0.0) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Focus/9.0 Chrome/73.0.3683.75 Mobile Safari/537.36");
            ucon.addRequestProperty("Cookie", "ts=YOUR_TS; v1st=YOUR_V1ST; client_token=YOUR_CLIENT_TOKEN; ff=on; lang=vi_VN; fban=YOUR_FBAN; _csrf/link=YOUR_CSRF_TOKEN; dmvk=YOUR_DMVK; damd=YOUR_DAMD");
            ucon.connect();

            //might be -1: server did not report the length
            int l = ucon.getContentLength();
            // A length of 0 is treated the same as an unknown length and is also returned as -1.
            return (l > 0) ? l : -1;
        } finally {
            // ucon is null only if URL parsing or openConnection threw. Otherwise its input stream
            // is opened and closed, and an IOException from that step is only printed.
            if (ucon != null) {
                try {
                    ucon.getInputStream().close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void run() {
        URLConnection con = null;
        try {
            // With a null item only the finally block runs; nothing is updated or posted.
            if (info == null) return;
            URL url = new URL(info.url);
            con = url.openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            CommonUtil.applyHeaders(con, info.url);
            con.connect();
            String contentType = con.getContentType();
            if (info.extension == null || TextUtils.isEmpty(info.extension)) {
                String ext;
                // A String switch compares with equals, and default shares the mp4 case, so every
                // unlisted type becomes mp4. For example, video/mp2t gives ts, while "video/mp4;
                // codecs=x" or application/octet-stream gives mp4.
                switch (contentType) {
                    case "video/mp4":
                    default:
                        ext = "mp4";
                        break;
                    case "video/webm":
                    case "audio/webm":
                        ext = "webm";
                        break;
                    case "video/mp2t":
                        ext = "ts";
                        break;
                }
                info.extension = ext;
            }
            // getContentLength returns -1 when the header is missing or its value exceeds
            // Integer.MAX_VALUE, so a file over about 2 GB reads as unknown here.
            int l = con.getContentLength();
            if (l <= 0) {
                // Only dailymotion.com URLs get the second probe; for other URLs l stays at zero
                // or below.
                if (info.url.contains("dailymotion.com")) l = probeContentLength(info);
            }

            // For example, l = 1048576 stores "1048576", and l = 0 or -1 stores "-1".
            info.size = l <= 0 ? "-1" : String.valueOf(l);

            if (DownloadRegistry.updateItem(info)) {
                BroAct.postEvent(2, info.referer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            info.size = "-1";
            if (DownloadRegistry.updateItem(info)) {
                BroAct.postEvent(2, info.referer);
            }
        } finally {
            // Only the headers are read, so the connection is closed here.
            MediaItems.close(con);
        }
    }
}
