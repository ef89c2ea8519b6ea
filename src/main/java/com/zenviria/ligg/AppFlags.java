package com.zenviria.ligg;

/**
 * An app-wide switch that FolderActivity reads; off by default.
 */
public class AppFlags {
    public static boolean enabled = false;
}
