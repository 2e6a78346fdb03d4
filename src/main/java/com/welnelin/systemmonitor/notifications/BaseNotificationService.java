/*
 * Runs an ongoing foreground notification for one monitor; subclasses supply the monitor, titles,
 * colors, sizes and counts. Each start resolves its options and, on the first start only, makes
 * the builder, content intent and monitor views. Under lock, each start then builds a fresh
 * notification with new collapsed and expanded views and recreates the chart bitmaps. Finally it
 * starts the monitor with the resolved interval and puts the service in the foreground.
 * postNotification re-posts the current views under the same lock, and onDestroy halts the monitor
 * and leaves the foreground.
 */
package com.welnelin.systemmonitor.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.RemoteViews;

import com.welnelin.systemmonitor.MainActivity;
import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.backend.FormatUtils;
import com.welnelin.systemmonitor.scheduler.MonitorThread;
import com.welnelin.systemmonitor.settings.Settings;
import com.welnelin.systemmonitor.settings.SettingsNotifications;

/**
 * Ongoing notification fed by a monitor: the values in the collapsed view, a chart per stat in
 * the expanded one. Each start reads its options from the intent (SettingsNotifications) or, when
 * the intent lacks them (boot, sticky restart), from the stored preferences of its monitor type.
 */
public abstract class BaseNotificationService extends Service {

    // Indexed by getMonitorType(): 0 CPU, 1 RAM, 2 I/O, 3 network.
    private static final int[] TABS = {R.id.tab_cpu, R.id.tab_ram, R.id.tab_io, R.id.tab_net};
    /**
     * The key arrays share TABS's order, so getMonitorType() must return 0 to 3. Any other value
     * throws ArrayIndexOutOfBoundsException at the first lookup.
     */
    private static final int[] EXPANDED_KEYS = {R.string.settings_notifications_show_expanded_cpu_key,
            R.string.settings_notifications_show_expanded_ram_key,
            R.string.settings_notifications_show_expanded_io_key,
            R.string.settings_notifications_show_expanded_net_key};
    private static final int[] INTERVAL_KEYS = {R.string.settings_notifications_cpu_updatefreq_key,
            R.string.settings_notifications_ram_updatefreq_key,
            R.string.settings_notifications_io_updatefreq_key,
            R.string.settings_notifications_net_updatefreq_key};
    private static final int[] PRIORITY_KEYS = {R.string.notif_priority_cpu_key,
            R.string.notif_priority_ram_key, R.string.notif_priority_io_key,
            R.string.notif_priority_net_key};

    /**
     * One per getMonitorCount(), made on the first start only.
     */
    protected MonitorView[] monitorViews;
    protected MonitorThread monitor;
    protected Notification notification;
    protected NotificationCompat.Builder builder;
    /**
     * bitmaps and canvases hold one pair per getStatCount(), replaced on every start under lock.
     */
    protected Bitmap[] bitmaps;
    protected Canvas[] canvases;
    /**
     * Guards notification, its views and the bitmaps between a start and postNotification.
     */
    protected final Object lock = new Object();
    /** Update interval in ms. */
    protected long updateInterval;
    /** The expanded view with the charts is shown. */
    protected boolean showExpanded;
    /** All cores get a column (CPU only). */
    protected boolean showAllCores;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int type = getMonitorType();
        // An extra in the intent wins. hasExtra is checked because getBooleanExtra's default
        // cannot tell an absent extra from a sent one. A null intent, as on a sticky restart, uses
        // the stored preference.
        showExpanded = intent != null && intent.hasExtra("SHOW_EXPANDED")
                ? intent.getBooleanExtra("SHOW_EXPANDED", true)
                : prefs.getBoolean(getString(EXPANDED_KEYS[type]), true);
        showAllCores = intent != null && intent.hasExtra("SHOW_ALL_CORES")
                ? intent.getBooleanExtra("SHOW_ALL_CORES", true)
                : prefs.getBoolean(getString(R.string.settings_notification_display_all_cores_key), true);
        // The extra and the preference are both in seconds: 2 gives 2000 ms. The long factor keeps
        // the product a long.
        updateInterval = 1000L * (intent != null && intent.hasExtra("UPDATE_INTERVAL")
                ? intent.getIntExtra("UPDATE_INTERVAL", 1)
                : prefs.getInt(getString(INTERVAL_KEYS[type]), 1));
        // An absent PRIORITY extra gives null here, which falls back to the stored priority of
        // this monitor type.
        String priority = intent != null ? intent.getStringExtra("PRIORITY") : null;
        if (priority == null) {
            priority = prefs.getString(getString(PRIORITY_KEYS[type]), getString(R.string.notif_priority_def));
        }

        // builder is null only on this instance's first start, so the views, license flag and
        // content intent below are made once. A later change of the click action applies only to a
        // new instance.
        if (builder == null) {
            // Runs before createMonitorViews, so any count an override sets is in place when
            // getMonitorCount sizes the array.
            updateCoreCount(true);
            createMonitorViews();
            boolean unlicensed = FormatUtils.isSignatureInvalid(getApplicationContext());
            for (MonitorView monitorView : monitorViews) {
                monitorView.signatureInvalid = unlicensed;
            }
            builder = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(getIconResource(0)).setContentTitle(getNotificationTitle())
                    .setOngoing(true).setWhen(0).setContentIntent(createContentIntent(prefs, type));
        }
        // Rebuilt on each start, so a changed expanded view, core count or priority shows.
        synchronized (lock) {
            // The builder is reused, so the priority is set again on each start before build makes
            // a new notification.
            notification = builder.setPriority(BatteryNotificationService.priorityValue(priority)).build();
            // Replaces the content view that build produced with the custom layout and its titles.
            notification.contentView = setTitles(new RemoteViews(getPackageName(), getLayoutId()));
            // The bigContentView field exists from API 16. On older devices only the collapsed
            // view is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification.bigContentView = createRemoteViews();
            }
        }
        // Recreates the bitmaps under the lock, so they match the current getStatCount and chart
        // size.
        updateViews();
        startMonitor();
        // Set after startMonitor, so the interval of this start applies to whatever monitor
        // startMonitor left in place. startMonitor must leave monitor non-null.
        monitor.interval = updateInterval;
        startForeground(getNotificationId(), notification);
        // START_STICKY has the system restart the service with a null intent, the case the
        // preference fallbacks above serve.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // monitor is null if no start ever ran. After halt it is cleared, so a second destroy does
        // nothing with it.
        if (monitor != null) {
            monitor.halt();
            monitor = null;
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    /** A tap opens the monitor's page, or Settings and then the notifications settings. */
    private PendingIntent createContentIntent(SharedPreferences prefs, int type) {
        Intent main = new Intent(getApplicationContext(), MainActivity.class);
        // NEW_TASK is needed since the intent is started from outside an activity.
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addNextIntent(main);
        if (prefs.getString(getString(R.string.settings_notifications_click_action),
                getString(R.string.action_open_app)).equals(getString(R.string.action_open_app))) {
            // pos carries this monitor type's tab id from TABS.
            main.putExtra("pos", TABS[type]);
        } else {
            // The back stack becomes main, Settings, SettingsNotifications, so Back from the
            // notification settings returns through the other two.
            stackBuilder.addNextIntent(new Intent(getApplicationContext(), Settings.class));
            stackBuilder.addNextIntent(new Intent(getApplicationContext(), SettingsNotifications.class));
        }
        // Using the notification id as request code keeps each service's PendingIntent apart.
        // FLAG_UPDATE_CURRENT makes an existing one take the new extras.
        return stackBuilder.getPendingIntent(getNotificationId(), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private RemoteViews setTitles(RemoteViews rv) {
        rv.setImageViewResource(R.id.image, getIconResource(0));
        rv.setTextViewText(R.id.title0, getTitle());
        rv.setTextViewText(R.id.title1, getTitle1());
        rv.setTextViewText(R.id.title2, getTitle2());
        rv.setTextViewText(R.id.title3, getTitle3());
        // The statTitle views are numbered from 0 and the getters from 1: statTitle0 gets
        // getStatTitle1.
        rv.setTextViewText(R.id.statTitle0, getStatTitle1());
        rv.setTextViewText(R.id.statTitle1, getStatTitle2());
        rv.setTextViewText(R.id.statTitle2, getStatTitle3());
        rv.setTextViewText(R.id.statTitle3, getStatTitle4());
        return rv;
    }

    protected int getLayoutId() {
        // Subclasses may return another collapsed layout. It must have the ids that setTitles
        // writes.
        return R.layout.not_layout;
    }

    /** The expanded view, or null when it is switched off. */
    protected RemoteViews createRemoteViews() {
        // Null leaves bigContentView empty, so the notification has no expanded form.
        return showExpanded ? setTitles(new RemoteViews(getPackageName(), R.layout.not_layout_big)) : null;
    }

    protected void updateViews() {
        synchronized (lock) {
            createBitmaps();
        }
    }

    /**
     * Empty here. It is called with true on the first start, before the monitor views are made.
     */
    protected void updateCoreCount(boolean refresh) {
    }

    protected void createMonitorViews() {
        monitorViews = new MonitorView[getMonitorCount()];
        for (int i = 0; i < monitorViews.length; i++) {
            monitorViews[i] = new MonitorView(getApplicationContext());
            // Fill, grid and line colors come from the subclass's resource ids. The background is
            // the platform's dark background.
            monitorViews[i].setColors(getResources().getColor(getFillColorRes()),
                    getResources().getColor(getGridColorRes()),
                    getResources().getColor(getLineColorRes()));
            monitorViews[i].setBgColor(getResources().getColor(android.R.color.background_dark));
            monitorViews[i].setMargin(MonitorView.dpToPx(20, getResources()));
            monitorViews[i].setEdges(true, true, true);
        }
    }

    /** One chart bitmap per stat column, getGraphWidth() by getGraphHeight() dp. */
    protected final void createBitmaps() {
        // dp are converted to pixels for this density and truncated to int.
        int width = (int) MonitorView.dpToPx(getGraphWidth(), getResources());
        int height = (int) MonitorView.dpToPx(getGraphHeight(), getResources());
        bitmaps = new Bitmap[getStatCount()];
        canvases = new Canvas[bitmaps.length];
        for (int i = 0; i < bitmaps.length; i++) {
            // ARGB_8888 takes 4 bytes per pixel. Each call allocates new bitmaps and drops the old
            // ones.
            bitmaps[i] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvases[i] = new Canvas(bitmaps[i]);
        }
    }

    /**
     * Posts the notification. The status bar shows the builder's small icon, so the level icon
     * that onUpdate put in notification.icon goes through the builder. Under the lock, so that
     * views that a start has just replaced are not posted again.
     */
    protected final void postNotification() {
        synchronized (lock) {
            Notification posted = builder.setSmallIcon(notification.icon).build();
            // build makes new views, so the ones the last start set are carried over to the posted
            // notification.
            posted.contentView = notification.contentView;
            posted.bigContentView = notification.bigContentView;
            notification = posted;
            startForeground(getNotificationId(), notification);
        }
    }

    protected abstract void startMonitor();

    /**
     * level picks the icon. 0 gives the icon used for the collapsed view and the first post.
     */
    protected abstract int getIconResource(int level);

    /**
     * Also serves as the content intent's request code and the id passed to startForeground.
     */
    protected abstract int getNotificationId();

    protected abstract String getTitle();

    protected abstract String getTitle1();

    protected abstract String getTitle2();

    protected abstract String getTitle3();

    protected abstract String getStatTitle1();

    protected abstract String getStatTitle2();

    protected abstract String getStatTitle3();

    protected abstract String getStatTitle4();

    /** Number of charts. */
    protected abstract int getStatCount();

    /** Chart width in dp. */
    protected abstract float getGraphWidth();

    /** Chart height in dp. */
    protected abstract float getGraphHeight();

    protected abstract int getLineColorRes();

    protected abstract int getGridColorRes();

    protected abstract int getFillColorRes();

    /**
     * Sizes monitorViews. getStatCount sizes the bitmaps, and the two counts are independent.
     */
    protected abstract int getMonitorCount();

    /** 0 CPU, 1 RAM, 2 I/O, 3 network: picks the preference keys and the page. */
    protected abstract int getMonitorType();

    /**
     * Set once, as the builder's content title on the first start.
     */
    protected abstract CharSequence getNotificationTitle();
}
