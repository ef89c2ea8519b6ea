package com.zenviria.ligg;

/**
 * Switches fixed when the app is built.
 */
public class BuildFlags {
    /**
     * DownloadSheet's fast download button stays hidden unless this is set.
     */
    public static boolean fastDownloadEnabled = false;
}
