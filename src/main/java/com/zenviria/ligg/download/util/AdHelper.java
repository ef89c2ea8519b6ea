/*
 * unit is never read; showAd only removes whatever views the container held before.
 */
package com.zenviria.ligg.download.util;

import android.widget.LinearLayout;

/**
 * Stands in for the ad network, which is not part of this project: it shows no ad, so the
 * container stays empty.
 */
public class AdHelper {

    public static void showAd(LinearLayout container, String unit) {
        container.removeAllViews();
    }
}
