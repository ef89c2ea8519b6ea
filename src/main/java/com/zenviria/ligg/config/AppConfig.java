/*
 * Reads and writes two values in a private preferences file, opened through the application
 * context so the object can outlive any activity. Each getter returns the stored value, or its
 * default when nothing is stored. Setters write with apply, which updates the in-memory values at
 * once and saves to disk in the background. A get right after a set therefore already sees the new
 * value.
 */
package com.zenviria.ligg.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenviria.ligg.constants.DefaultFolderPaths;

/**
 * The app's settings, kept in SharedPreferences: the folder downloads are saved in and the
 * player's repeat mode. BroApp makes one instance and the injectors hand it to every screen.
 */
public class AppConfig {
    /**
     * Whether the ad containers are shown at all. The ads themselves are stood in by AdHelper.
     */
    public static boolean showAds = true;

    private static final String PREFS_NAME = "app_config";
    private static final String KEY_DOWNLOAD_FOLDER = "download_folder";
    private static final String KEY_REPEAT_MODE = "repeat_mode";

    private final SharedPreferences prefs;

    public AppConfig(Context context) {
        // The application context is used, so keeping this object for the whole process does not
        // hold on to any activity.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The folder new downloads go to, without a trailing separator. Until one is chosen this is
     * DefaultFolderPaths.defaultFolder.
     */
    public String getDownloadFolder() {
        return prefs.getString(KEY_DOWNLOAD_FOLDER, DefaultFolderPaths.defaultFolder);
    }

    public void setDownloadFolder(String folder) {
        // Storing null through the editor removes the key, so the getter falls back to the default
        // folder.
        prefs.edit().putString(KEY_DOWNLOAD_FOLDER, folder).apply();
    }

    /**
     * The player's repeat mode, 0 until one is chosen.
     */
    public int getRepeatMode() {
        return prefs.getInt(KEY_REPEAT_MODE, 0);
    }

    public void setRepeatMode(int mode) {
        prefs.edit().putInt(KEY_REPEAT_MODE, mode).apply();
    }
}
