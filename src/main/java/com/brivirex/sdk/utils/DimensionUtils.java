/*
 * Converts density-independent pixels to physical pixels through the given resources' display
 * metrics, truncating the result toward zero.
 */
package com.brivirex.sdk.utils;

import android.content.res.Resources;
import android.util.TypedValue;

public final class DimensionUtils {

    public static int dpToPx(Resources res, float dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                res.getDisplayMetrics()
        );
    }
}
