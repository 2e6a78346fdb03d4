/*
 * Keeps the application context in a static field, runs c.a once at startup, and registers itself
 * for activity lifecycle callbacks. Of those callbacks, only onActivityCreated does anything. It
 * tints each new activity's status bar with colorPrimaryDark, and tintStatusBar acts only on API
 * 19 and 20.
 */
package com.welnelin.systemmonitor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import b.a.a.a.c;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import com.welnelin.systemmonitor.R;

public class App extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Holds the application context and is null until onCreate has run.
     */
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the callbacks are registered, because onActivityCreated reads it to load
        // the tint color.
        appContext = getApplicationContext();
        c.a(this, new com.a.a.a_2());
        registerActivityLifecycleCallbacks(this);
    }

    public static void tintStatusBar(Activity activity, int destColor) {
        // Acts only on API levels 19 and 20, from KitKat up to but not including Lollipop. On
        // other versions the method does nothing.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();

            WindowManager.LayoutParams winParams = window.getAttributes();
            // Both translucent flags and the no-limits layout flag are cleared first, then
            // translucent status alone is set, so only the status bar becomes translucent behind
            // the tint.
            winParams.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            winParams.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
            window.setAttributes(winParams);

            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // A factor of 1 leaves each channel unchanged, and Color.rgb makes the result opaque,
            // so 0x80336699 becomes 0xFF336699.
            float factor = 1f;
            int newR = (int) (Color.red(destColor) * factor);
            int newG = (int) (Color.green(destColor) * factor);
            int newB = (int) (Color.blue(destColor) * factor);

            int colorFinal = Color.rgb(newR, newG, newB);

            // A new tint manager is built on every call, so each created activity gets its own.
            SystemBarTintManager tintManager = new SystemBarTintManager(activity);

            // Tint the status bar, keep the navigation bar tint off
            tintManager.setStatusBarTintColor(colorFinal);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(false);
            tintManager.setNavigationBarTintColor(colorFinal);

        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        tintStatusBar(activity, appContext.getResources().getColor(R.color.colorPrimaryDark));
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
