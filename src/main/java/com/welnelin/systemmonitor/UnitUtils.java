package com.welnelin.systemmonitor;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Converts with device density, so 2 dp at density 2.0 gives 4 px.
 */
public final class UnitUtils {
    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     */
    public static float toPixels(float dp, Resources resources) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
