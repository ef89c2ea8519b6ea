/*
 * Holds stateless helpers for the screens: dp-to-pixel conversion with the system density, a short
 * toast from a string resource, and extraction of a file extension from the last path segment.
 */
package com.zenviria.ligg.utils;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import java.util.Locale;

/**
 * Small helpers shared by the screens.
 */
public class CommonUtils {

    /**
     * Converts dp to whole pixels with the system display density, rounding to nearest.
     */
    public static int dp2px(float dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to the nearest whole number: 10 dp at
        // density 2.625 gives 26.25 + 0.5, which casts to 26.
        return (int) (dp * density + 0.5f);
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * The part of the file name after its last dot, in lower case; "" when the name has no dot.
     * Only the last path segment counts, so a dot in a folder name is not taken.
     */
    public static String getExtension(String path) {
        if (path == null) {
            return "";
        }
        // With no slash, lastIndexOf gives -1 and +1 keeps the whole string; for "a.b/c" the name
        // is "c", so the result is "".
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
