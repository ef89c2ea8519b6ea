/*
 * Hosts the WebView and turns what a page loads into download candidates. Every URL the page
 * requests goes through resolve. resolve empties the shared DownloadRegistry when the page changes
 * and then starts a UrlResolver for that URL. Resolvers and other screens report back only through
 * the static post methods. These queue messages on this activity's main-thread handler, and
 * UiHandler uses them to refresh the Download button, the open sheet or the count of running
 * downloads. The Download button chooses the sheet by whether the registry's items carry quality
 * titles. A page URL that FilesAct returns is loaded here again.
 */
package com.zenviria.ligg.bror.acty;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.liulishuo.filedownloader.FileDownloader;
import com.soulhouse.download.hdvideo.R;
import com.zenviria.ligg.download.DownloadSheet;
import com.zenviria.ligg.download.FilesAct;
import com.zenviria.ligg.download.VideoListFragment;
import com.zenviria.ligg.download.model.DownloadEntity;
import com.zenviria.ligg.download.model.DownloadManager;
import com.zenviria.ligg.download.util.CommonUtil;
import com.zenviria.ligg.dxh.fetch.UrlResolver;
import com.zenviria.ligg.dxh.util.DownloadRegistry;

/**
 * The browser. Shows a page and hands its url and every resource it loads to the resolver; the
 * Download button offers the media found, the Downloads button the download lists.
 */
public class BroAct extends AppCompatActivity implements View.OnClickListener {
    /** The intent extra holding the URL to open. */
    public static final String EXTRA_URL = "url";

    /**
     * Compared in onActivityResult after masking, so the button's request and a sheet's request
     * both match it.
     */
    public static final int REQUEST_FILES = 1122;

    /** Ad units of the download lists' pages. */
    public static String progressAd = "progress";
    public static String finishedAd = "finished";

    /**
     * The kind becomes Message.what and the code goes into arg1, which is how UiHandler tells them
     * apart.
     */
    private static final int KIND_EVENT = 0;
    private static final int KIND_MESSAGE = 1;
    private static final int KIND_ACTION = 2;

    /**
     * Static, so the fetcher threads and the other screens can post without holding the activity.
     * Each onCreate replaces it, so only the newest instance gets messages; nothing is posted
     * before the first onCreate or after the newest instance's onDestroy.
     */
    private static volatile Handler handler;
    /** This instance's handler, taken out of the static one at destroy unless a newer one replaced it. */
    private Handler uiHandler;

    /**
     * Read by UiHandler, which may still hold queued messages after this activity has ended.
     */
    private boolean destroyed;
    private WebView webView;
    private Button downloadButton;
    private Button filesButton;
    /** The open DownloadSheet or VideoListFragment, null when none is. */
    private DialogFragment sheet;

    /**
     * Events of the detection: 2 (an item was added or changed) and 6 (a fetch ended) refresh the
     * Download button and the open sheet.
     */
    public static void postEvent(int event, String referer) {
        post(KIND_EVENT, event, referer);
    }

    /**
     * Messages of the download lists: 0 refreshes the open sheet, 1 recounts the running downloads.
     */
    public static void sendMessage(int message) {
        post(KIND_MESSAGE, message, null);
    }

    /**
     * Actions of the sheets: 0 the sheet closed, 1 downloads were started, 4 a regular download was
     * started.
     */
    public static void sendAction(int action) {
        post(KIND_ACTION, action, null);
    }

    private static void post(int kind, int code, String referer) {
        // The volatile field is read once into a local, so it cannot turn null between the check
        // and the send.
        Handler h = handler;
        if (h != null) {
            h.sendMessage(Message.obtain(h, kind, code, 0, referer));
        }
    }

    @SuppressLint("HandlerLeak")
    private class UiHandler extends Handler {

        /**
         * Bound to the main looper, so handleMessage runs on the UI thread even when post is
         * called from another thread.
         */
        private UiHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // The static handler can outlive this activity: messages after onDestroy are dropped.
            if (destroyed) {
                return;
            }
            int code = msg.arg1;
            switch (msg.what) {
                case KIND_EVENT:
                    // Any other event code is ignored.
                    if (code == 2 || code == 6) {
                        refreshDownloadButton();
                        refreshSheet();
                    }
                    break;
                case KIND_MESSAGE:
                    if (code == 0) {
                        refreshSheet();
                    } else if (code == 1) {
                        countDownloads();
                    }
                    break;
                case KIND_ACTION:
                    if (code == 0) {
                        // Forgetting the closed sheet stops refreshSheet from touching a fragment
                        // that is no longer shown.
                        sheet = null;
                    } else if (code == 1 || code == 4) {
                        // 4 is the slot of the interstitial ad after a regular download; the ads
                        // are stood in, so it only recounts like 1.
                        countDownloads();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_bro);
        destroyed = false;
        // Messages are handled on the main thread only after onCreate returns. By then the buttons
        // and the WebView below are assigned, so an early post finds them ready.
        handler = uiHandler = new UiHandler();
        downloadButton = findViewById(R.id.vdr_bro_download);
        downloadButton.setOnClickListener(this);
        filesButton = findViewById(R.id.vdr_bro_downloads);
        filesButton.setOnClickListener(this);
        webView = findViewById(R.id.vdr_bro_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new PageClient());
        // The intent may carry no URL; loadPage then leaves the WebView blank.
        loadPage(getIntent().getStringExtra(EXTRA_URL));
    }

    private class PageClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The old page's items are dropped when the new page's first URL is resolved; here the
            // button only follows the list.
            refreshDownloadButton();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            // Before the WebView reports a page URL, the loaded resource's own URL is treated as
            // the page.
            String page = view.getUrl() != null ? view.getUrl() : url;
            resolve(url, page, view.getTitle());
        }
    }

    /**
     * Opens url in the WebView and hands it to the resolver as its own page.
     */
    private void loadPage(String url) {
        if (TextUtils.isEmpty(url)) return;
        webView.loadUrl(url);
        // Passing the URL as its own page means the first request of a new page already triggers
        // the registry reset in resolve.
        resolve(url, url, null);
    }

    /**
     * Starts the resolver for url, found on page. The title is the page's, else the last segment
     * of the page's URL.
     */
    private void resolve(String url, String page, String pageTitle) {
        String title = pageTitle;
        // Until a page's title is known, the WebView gives its URL as the title.
        if (TextUtils.isEmpty(title) || title.contains("://") || page.endsWith(title)) {
            Uri uri = Uri.parse(page);
            title = uri.getLastPathSegment();
            if (TextUtils.isEmpty(title)) title = uri.getHost();
            if (TextUtils.isEmpty(title)) title = page;
        }
        // The items belong to one page, whichever fetcher or downloader finds them.
        if (DownloadRegistry.isPageChanged(page)) {
            DownloadRegistry.setCurrentPage(page);
            // The registry is cleared before the refreshes, so the button drops to zero and the
            // sheet sees the empty list. Clearing also comes before the new resolver starts, so
            // its items land in the fresh list.
            DownloadRegistry.items.clear();
            DownloadRegistry.clearProcessed();
            refreshDownloadButton();
            refreshSheet();
        }
        // A new resolver is made for every URL, even on the same page.
        new UrlResolver(this, url, page, title).start();
    }

    /**
     * True when every item carries a quality title (the downloaders' items), which the quality
     * list shows; the items of single links have none.
     */
    private static boolean carryQualityTitles() {
        // An empty list returns true, so an empty registry counts as carrying quality titles.
        for (DownloadRegistry.DownloadItem item : DownloadRegistry.items) {
            if (TextUtils.isEmpty(item.title)) return false;
        }
        return true;
    }

    private void refreshDownloadButton() {
        int count = DownloadRegistry.items.size();
        downloadButton.setText(getString(R.string.vdr_bro_download_count, count));
        // With no items the button is removed from the layout, so an empty sheet cannot be opened.
        downloadButton.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    private void refreshFilesButton() {
        int running = CommonUtil.downloadingCount;
        // A count of zero shows the plain label; any higher count is shown in the text.
        filesButton.setText(running > 0 ? getString(R.string.vdr_bro_downloads_count, running)
                : getString(R.string.vdr_bro_downloads));
    }

    private void refreshSheet() {
        // A sheet that is already dismissed, or not yet attached, is skipped.
        if (sheet == null || !sheet.isAdded()) return;
        if (sheet instanceof DownloadSheet) {
            ((DownloadSheet) sheet).refreshList();
        } else if (carryQualityTitles()) {
            ((VideoListFragment) sheet).loadVideoList();
        } else {
            // A new page brought items without a quality title, which the quality list cannot show.
            sheet.dismissAllowingStateLoss();
            sheet = null;
        }
    }

    /**
     * Counts the entities whose download is running and shows the count on the Downloads button.
     */
    private void countDownloads() {
        // Rebuilt from scratch on each call, so the count always matches the library's current
        // statuses rather than adding up changes.
        int running = 0;
        for (DownloadEntity entity : DownloadManager.getInstance().entities) {
            // The status is looked up by URL and path together, and only values above zero are
            // counted as running.
            if (FileDownloader.getImpl().getStatus(entity.getUrl(), entity.getPath()) > 0) {
                running++;
            }
        }
        // Stored in CommonUtil, so refreshFilesButton and other screens read the same number.
        CommonUtil.downloadingCount = running;
        refreshFilesButton();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.vdr_bro_download) {
            // The sheet is kept in a field so that messages can later refresh it or close it.
            sheet = carryQualityTitles() ? new VideoListFragment() : new DownloadSheet();
            sheet.show(getSupportFragmentManager(), "download_sheet");
        } else if (id == R.id.vdr_bro_downloads) {
            // Uses the same request code as the sheets' FilesAct requests, so every answer is
            // handled below in one place.
            startActivityForResult(new Intent(this, FilesAct.class), REQUEST_FILES);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The sheets start FilesAct too; their request codes carry the fragment's index in the
        // upper bits.
        if ((requestCode & 0xffff) == REQUEST_FILES && resultCode == RESULT_OK && data != null) {
            // A missing or empty URL is ignored by loadPage.
            loadPage(data.getStringExtra("this_is_new_url"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The registry and the running count may have changed while another screen was in front,
        // so both buttons are redrawn on return.
        refreshDownloadButton();
        refreshFilesButton();
    }

    @Override
    protected void onDestroy() {
        // Set first, so a message handled from here on is dropped.
        destroyed = true;
        if (handler == uiHandler) handler = null;
        // The WebView is destroyed only after the handler has been released, so no queued refresh
        // reaches a destroyed view.
        webView.destroy();
        super.onDestroy();
    }
}
