/*
 * Sets up a launcher for widget tests and places widgets through Robolectric's AppWidgetManager
 * shadow. The constructor registers the home activity for the HOME intent and reports it as the
 * top task. place then binds ids counting from 1 and delivers the first update straight to the
 * provider. view and text read back what the provider last pushed for an id. Ids belong to one
 * instance, so a second WidgetHost starts again at 1.
 */
package com.welnelin.systemmonitor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * Host stand-in for the home-screen widgets: plays the launcher (a home activity as the top task,
 * its widget host over Robolectric's AppWidgetManager).
 */
public final class WidgetHost {

    public static final ComponentName HOME = new ComponentName("host.launcher", "host.launcher.Home");

    private final Application app = RuntimeEnvironment.getApplication();
    public final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    /**
     * Only grows, so each call to place on this host gets a new id.
     */
    private int nextId = 1;

    /** The launcher is installed and is the top task. */
    public WidgetHost() {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = HOME.getPackageName();
        home.activityInfo.name = HOME.getClassName();
        // Lets a lookup of the MAIN/HOME intent resolve to this launcher.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = HOME;
        // The launcher is the only running task, so any check of the top activity sees the home
        // screen.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
    }

    /**
     * Places a widget as a launcher does: binds a new id to the provider, then the provider alone
     * gets APPWIDGET_UPDATE (Robolectric would hand an explicit broadcast to every receiver whose
     * filter matches).
     */
    public int place(Class<? extends BroadcastReceiver> provider) throws Exception {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        int id = nextId++;
        shadowOf(manager).addBoundWidget(id, info);
        // A fresh provider instance gets the update directly, carrying only the new id, the way a
        // launcher's first update reaches only that provider. idle then runs whatever the provider
        // posted.
        provider.newInstance().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(info.provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** The widget's views as the launcher shows them, or null before its first update. */
    public View view(int id) {
        return shadowOf(manager).getViewFor(id);
    }

    public String text(int id, int viewId) {
        View view = view(id);
        // Null when nothing has been pushed yet. The view with viewId is cast to TextView.
        return view == null ? null : ((TextView) view.findViewById(viewId)).getText().toString();
    }
}
