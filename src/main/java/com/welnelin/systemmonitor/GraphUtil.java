/*
 * Converts a length in density-independent pixels to pixels using the given resources' display
 * metrics.
 */
package com.welnelin.systemmonitor;

import android.content.res.Resources;
import android.util.TypedValue;

public class GraphUtil {

    public static float dpToPx(float dp, Resources res) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, res.getDisplayMetrics());
    }
}
