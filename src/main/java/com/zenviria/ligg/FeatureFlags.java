package com.zenviria.ligg;

/**
 * Switches for features that are off by default.
 */
public class FeatureFlags {
    /**
     * VideoListFragment shows its 2x download button only when this is set.
     */
    public static boolean show2x = false;
}
