package com.welnelin.systemmonitor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Host stand-in for the home-screen widgets: plays the launcher (a home activity as the top task,
 * its widget host over Robolectric's AppWidgetManager) and the system's delivery of startService
 * to the one running instance of a service.
 */
public final class WidgetHost {

    public static final ComponentName HOME = new ComponentName("host.launcher", "host.launcher.Home");

    private final Application app = RuntimeEnvironment.getApplication();
    public final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int nextId = 1;

    /** The launcher is installed and is the top task. */
    public WidgetHost() {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = HOME.getPackageName();
        home.activityInfo.name = HOME.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = HOME;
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
        return view == null ? null : ((TextView) view.findViewById(viewId)).getText().toString();
    }

    /**
     * Plays the system's part in startService: each start since the last call goes to the running
     * instance of its service, created first when there is none. Returns the services started.
     */
    @SuppressWarnings("unchecked")
    public List<Service> runServices() throws ClassNotFoundException {
        List<Service> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                running.put(name, service);
            }
            started.add(service.withIntent(intent).startCommand(0, started.size()).get());
        }
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    /** Stops every running service, as the system does when the process ends. */
    public void stopServices() {
        for (ServiceController<? extends Service> service : running.values())
            service.destroy();
        running.clear();
    }
}
