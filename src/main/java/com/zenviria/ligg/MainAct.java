/*
 * Entry screen that sends the user either into the browser or into the download lists. Typed text
 * passes through openBrowser, which trims it and adds a scheme before starting BroAct. The
 * downloads button starts FilesAct for a result, and a page URL FilesAct returns goes through the
 * same openBrowser path as typed text. When started from a download notification, it opens
 * FilesAct on the matching page straight away, once per fresh start.
 */
package com.zenviria.ligg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.soulhouse.download.hdvideo.R;
import com.zenviria.ligg.bror.acty.BroAct;
import com.zenviria.ligg.download.FilesAct;
import com.zenviria.ligg.download.SettingsActivity;
import com.zenviria.ligg.download.util.AdHelper;
import com.zenviria.ligg.dxh.notification.DownloadNotificationListener;

/**
 * The launcher: a URL field whose Go opens the browser, and buttons for the downloads and the
 * settings. A notification click starts it with DownloadNotificationListener.intentFlag, and it
 * then opens the downloads on the matching page.
 */
public class MainAct extends AppCompatActivity {
    /**
     * The ad unit the download sheets show; AdHelper stands in for the ad network.
     */
    public static String commonAds;

    /**
     * Request code for FilesAct, which may answer with a page URL under "this_is_new_url".
     */
    static final int REQUEST_FILES = 1122;

    /**
     * Read only when Go is pressed, so the current text is taken at that moment.
     */
    private EditText urlField;

    /**
     * Shows the ad unit in the container, through AdHelper.
     */
    public static void showAds(LinearLayout container, String unit) {
        // Just passes the container and the unit through; this class adds no logic of its own.
        AdHelper.showAd(container, unit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with the application, which keeps only a weak reference, so this screen can
        // still be collected after it closes.
        BroApp.getInstance().addActivity(this);
        setContentView(R.layout.act_main);
        urlField = findViewById(R.id.vdr_main_url);
        findViewById(R.id.vdr_main_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBrowser(urlField.getText().toString());
            }
        });
        findViewById(R.id.vdr_main_downloads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started for a result, so that onActivityResult receives the URL FilesAct may
                // send back.
                startActivityForResult(new Intent(MainAct.this, FilesAct.class), REQUEST_FILES);
            }
        });
        findViewById(R.id.vdr_main_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainAct.this, SettingsActivity.class));
            }
        });
        // Only on a fresh start: a screen recreated after rotation must not open FilesAct again.
        Intent intent = getIntent();
        if (savedInstanceState == null && intent != null
                && intent.hasExtra(DownloadNotificationListener.intentFlag)) {
            // true comes from a running download's notification, false from a finished one.
            boolean downloading = intent.getBooleanExtra(DownloadNotificationListener.intentFlag, false);
            Intent files = new Intent(this, FilesAct.class);
            // FilesAct reads this as the page to show: 0 for a running download's notification, 1
            // for a finished one.
            files.putExtra("position_viewpager", downloading ? 0 : 1);
            // The same request code is used as the button, so the answer is handled the same way.
            startActivityForResult(files, REQUEST_FILES);
        }
    }

    /**
     * Opens the browser on the URL; an empty one opens nothing. A URL typed without a scheme gets
     * "http://".
     */
    private void openBrowser(String url) {
        // null is treated like an empty field, and surrounding spaces are removed before the
        // checks below.
        url = url == null ? "" : url.trim();
        if (url.isEmpty()) {
            return;
        }
        // Only a missing "://" adds the prefix. Text already naming any scheme, https for example,
        // is passed on as it is.
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        Intent intent = new Intent(this, BroAct.class);
        // BroAct reads this extra under its EXTRA_URL key, which holds the same string.
        intent.putExtra("url", url);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // FilesAct's website buttons answer with the page the download came from.
        if (requestCode == REQUEST_FILES && resultCode == Activity.RESULT_OK && data != null) {
            String url = data.getStringExtra("this_is_new_url");
            // A result without a URL, or with an empty one, opens nothing.
            if (!TextUtils.isEmpty(url)) {
                openBrowser(url);
            }
        }
    }
}
