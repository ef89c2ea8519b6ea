/*
 * Runs once per process, before any activity, and prepares what the screens later reach through
 * static members. These are the FileDownloader setup, the component holding the single config, the
 * thumbnail loader and the card path stored in CommonUtil. getInstance and getComponent return
 * null until onCreate has assigned them. The clipboard helper depends on none of this state.
 */
package com.zenviria.ligg;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.liulishuo.filedownloader.FileDownloader;
import com.zenviria.ligg.config.AppConfig;
import com.zenviria.ligg.download.util.CommonUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The application: sets up FileDownloader, makes the one AppConfig and the AppComponent that
 * injects it, and finds the SD card path FolderActivity offers.
 */
public class BroApp extends Application {
    private static BroApp instance;
    private static AppComponent component;

    /**
     * Loads the video thumbnails of the download lists.
     */
    public ImageLoader imageLoader;

    /**
     * The activities registered through addActivity. Weak references, so a closed screen is not
     * kept alive by this list.
     */
    private final List<WeakReference<Activity>> activities = new ArrayList<>();

    public static BroApp getInstance() {
        return instance;
    }

    public static AppComponent getComponent() {
        return component;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is assigned first, so anything that runs later in this method can already
        // reach it through getInstance.
        instance = this;
        // The download library must be set up before any screen asks it for a status or starts a
        // download.
        FileDownloader.setup(this);
        AppConfig appConfig = new AppConfig(this);
        component = new AppComponent(appConfig);
        imageLoader = new ImageLoader();
        // The first entry is the primary storage; a second one, when present and mounted, lies on
        // a removable card.
        File[] dirs = getExternalFilesDirs(null);
        // Entries for storage that is not mounted can be null. With only one entry, or a null
        // second one, the path is set to empty.
        if (dirs != null && dirs.length > 1 && dirs[1] != null) {
            CommonUtil.sdCardPath = dirs[1].getPath();
        } else {
            // The empty string is written explicitly, so the path always holds the result of this
            // start.
            CommonUtil.sdCardPath = "";
        }
    }

    /**
     * Adds the activity to the list, dropping entries whose activity is gone.
     */
    public void addActivity(Activity activity) {
        // Pruning runs before the add, so the list grows only by activities that are still alive.
        for (Iterator<WeakReference<Activity>> it = activities.iterator(); it.hasNext(); ) {
            if (it.next().get() == null) {
                it.remove();
            }
        }
        activities.add(new WeakReference<>(activity));
    }

    /**
     * Puts the text on the system clipboard as plain text.
     */
    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // When the service cannot be obtained, nothing is copied and no error is raised. The
        // "text" label is the clip's description, not its content.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }
}
