package com.zenviria.ligg.constants;

import android.os.Environment;

/**
 * The folder downloads go to until the user picks another one in FolderActivity.
 */
public class DefaultFolderPaths {
    /**
     * The external storage directory plus "/VideoDownloader", the same folder name FolderActivity
     * uses.
     */
    public static String defaultFolder =
            Environment.getExternalStorageDirectory().getPath() + "/VideoDownloader";
}
