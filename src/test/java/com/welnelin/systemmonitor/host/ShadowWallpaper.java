/*
 * Answers WallpaperManager.getDrawable with a new opaque ColorDrawable of one fixed colour on
 * every call, so callers get a drawable instead of a failure; this is the only method implemented
 * here.
 */
package com.welnelin.systemmonitor.host;

import android.app.WallpaperManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays the phone's wallpaper, a plain colour, in place of Robolectric 4.18.1's own shadow, which
 * names a class that SDK 35 lacks (android.app.wallpaper.WallpaperDescription) and so fails as
 * soon as WallpaperManager is used.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaper {

    @Implementation
    protected Drawable getDrawable() {
        return new ColorDrawable(0xFF204060);
    }
}
