/*
 * Must be injected before use: onCreate fills appConfig, localStore and statsReporter through the
 * component before any view reads them. onResume then reads the folder from appConfig, so the
 * shown path always comes from the stored setting. The three fields are package-private so that
 * the injector in this package can assign them.
 */
package com.zenviria.ligg.download;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.soulhouse.download.hdvideo.R;
import com.zenviria.ligg.BroApp;
import com.zenviria.ligg.config.AppConfig;
import com.zenviria.ligg.download.folr.FolderActivity;
import com.zenviria.ligg.stats.report.StatsReporter;
import com.zenviria.ligg.store.LocalStore;

/**
 * Settings: one row showing the download folder. Tapping it opens FolderActivity; the row shows
 * the saved folder again each time this screen comes back.
 */
public class SettingsActivity extends AppCompatActivity {
    AppConfig appConfig;
    LocalStore localStore;
    StatsReporter statsReporter;

    private TextView folderPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection comes before everything else, because onResume reads appConfig and would fail
        // on a null field.
        BroApp.getComponent().inject(this);
        setContentView(R.layout.act_settings);
        setTitle(R.string.app_settings_title);
        folderPath = findViewById(R.id.vdr_settings_folder_path);
        findViewById(R.id.vdr_settings_folder_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FolderActivity is started without a result. The chosen folder is read back from
                // the config in onResume instead.
                startActivity(new Intent(SettingsActivity.this, FolderActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // FolderActivity may have saved another folder while this screen was behind it.
        folderPath.setText(appConfig.getDownloadFolder());
    }
}
