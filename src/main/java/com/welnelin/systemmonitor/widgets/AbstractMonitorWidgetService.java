/*
 * Runs home-screen widgets that show a live chart of one sampled value and four text stats, with
 * subclasses supplying the strings, the sampled value, the colors and the sampling thread through
 * the abstract hooks. Each sample reaches onUpdate, which feeds a shared MonitorView and, once at
 * least 3000 ms of sample gaps have built up while the screen is on and the home screen is in
 * front, draws one widget. The widget ids of every subclass are pooled in a static list and drawn
 * round-robin, so the id list, bitmap cache, draw index and drawLock are shared across services. A
 * draw applies that widget's own preferences, renders the chart into a bitmap sized from the
 * widget's options, and pushes RemoteViews to AppWidgetManager, switching to a PNG file URI after
 * an update error.
 */
package com.welnelin.systemmonitor.widgets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.welnelin.systemmonitor.BatteryMonitorView;
import com.welnelin.systemmonitor.MainActivity;
import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.backend.FormatUtils;
import com.welnelin.systemmonitor.scheduler.MonitorThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

@SuppressLint("UseSparseArrays")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class AbstractMonitorWidgetService extends Service implements MonitorThread.UpdateListener {

    /**
     * Holds the ids of every subclass's widgets; each service keeps only its current ids in it
     * through refreshWidgetIds, and drawNextWidget walks it with currentWidgetIndex.
     */
    protected static List<Integer> allWidgetIds = new LinkedList<Integer>();
    /**
     * Keyed by width and height in dp, so widgets of equal size share a bitmap. Entries can be
     * recycled, so a bitmap must not be kept beyond one draw.
     */
    private static Map<Long, Bitmap> bitmapCache = new HashMap<Long, Bitmap>();
    /**
     * Held by every service while it changes or reads allWidgetIds, bitmapCache and the draw
     * state, whether on the main thread or on a monitor thread.
     */
    private static final Object drawLock = new Object();
    /**
     * A negative value means not yet computed; onStartCommand computes it once for all services.
     */
    private static Float scaleFactor = -1.0f;
    /**
     * Minimum gap between draws in drawNextWidget and the divisor for gap padding in onUpdate;
     * drawWidget's error path sets it to 2000 and saveBitmapToUri sets it to 1000 plus twice the
     * PNG write time, both also copying it to updater.interval.
     */
    private static long updateInterval = 3000;
    /**
     * Passed to startUpdates when the service first starts sampling.
     */
    private static long defaultUpdateInterval = 1000;
    /**
     * Position in allWidgetIds of the next widget to draw, shared by all services.
     */
    private static int currentWidgetIndex = 0;
    /**
     * This provider's widget ids as last returned by AppWidgetManager; null until the first
     * refreshWidgetIds.
     */
    protected int[] widgetIds;

    /**
     * Flipped on each saveBitmapToUri, so two file names alternate and a write never replaces the
     * file of the previous draw.
     */
    private boolean fileToggle;

    /**
     * Time of the last draw by any service, used to pace drawNextWidget.
     */
    private static long lastDrawTime;

    protected MonitorThread updater;
    protected Canvas canvas;
    protected MonitorView monitorView;
    protected AppWidgetManager widgetManager;
    /**
     * Per-widget RemoteViews with click intents already set, reused across draws and rebuilt after
     * an update error or a "changed" start.
     */
    protected Map<Integer, RemoteViews> remoteViewsCache = new HashMap<Integer, RemoteViews>();
    /**
     * Milliseconds of sample gaps summed since the last draw; null until the first onUpdate.
     */
    private Long accumulatedTime;
    /**
     * When the previous onUpdate finished; zero before the first one, which turns off gap padding
     * for that call.
     */
    private long lastUpdateTime;
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Once set by an update error, each later draw of this service passes the chart as a file URI.
     */
    private boolean useUriFallback;

    /**
     * The hooks below give string resources for the title and four stat titles, the four stat
     * values, the sampled value, chart color resources, the label type, the provider whose widgets
     * are drawn, how sampling starts and a prefix for PNG file names.
     */
    protected abstract int getTitleRes();
    protected abstract int getStatTitle0();
    protected abstract int getStatTitle1();
    protected abstract int getStatTitle2();
    protected abstract int getStatTitle3();
    protected abstract String getStat0Value();
    protected abstract String getStat1Value();
    protected abstract String getStat2Value();
    protected abstract String getStat3Value();
    protected abstract float getCurrentValue();
    protected abstract int getLineColorRes();
    protected abstract int getGridColorRes();
    protected abstract int getBackgroundColorRes();
    protected abstract int getLabelType();
    protected abstract Class<?> getWidgetProviderClass();
    protected abstract void startUpdates(MonitorThread.UpdateListener listener, long interval);
    protected abstract String getFilePrefix();

    /**
     * Width and height in dp, as produced by computeSize.
     */
    public static final class WidgetSize {
        public int width;
        public int height;

        public WidgetSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    @Override
    public void onDestroy() {
        // Stops the sampling thread; the field is cleared afterwards either way.
        if(updater != null)
            updater.halt();
            updater = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an updater the method only starts sampling; with one it handles a "changed"
        // redraw or a click, in that order of precedence.
        synchronized (drawLock) {
            refreshWidgetIds();
        }

        synchronized (scaleFactor) {
            if(scaleFactor < 0)
                scaleFactor = computeScaleFactor();
        }

        if(monitorView == null) {
            monitorView = new MonitorView(getApplicationContext());
            monitorView.setColors(getResources().getColor(getBackgroundColorRes()), getResources().getColor(getGridColorRes()), getResources().getColor(getLineColorRes()));
            monitorView.signatureInvalid = FormatUtils.isSignatureInvalid(getApplicationContext());
            monitorView.setLineWidth(1);
            monitorView.setLabelType(getLabelType());
            monitorView.setMargin(MonitorView.dpToPx(1.5f, getResources()));
            monitorView.setEdges(false, false, false);
            // Gives the subclass hook a first call before any real sample arrives.
            onMonitorSample(monitorView, 100000.0f);
        }

        if(updater == null) {
            startUpdates(this, defaultUpdateInterval);
        } else if(intent != null && intent.hasExtra("changed")) {
            // "changed" carries a widget id whose settings changed; fresh RemoteViews replace the
            // cached ones so the redraw starts from a clean layout.
            int changedId = intent.getIntExtra("changed", 0);
            RemoteViews widgetRemoteViews = buildRemoteViews(changedId);
            synchronized (drawLock) {
                remoteViewsCache.put(changedId, widgetRemoteViews);
                drawWidget(changedId);
            }
        } else if(intent != null && intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            int sideClick = intent.getIntExtra("side-click", -1);

            // The left area sends -1 and the right area sends 1; an intent without the extra also
            // defaults to -1 and opens the configuration screen.
            if(sideClick == -1) {
                Intent configurationIntent = new Intent(getApplicationContext(), WidgetLiveMonitorConfigure.class);
                configurationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                configurationIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                startActivity(configurationIntent);
            } else {
                Intent intentMain = new Intent(getApplicationContext(), MainActivity.class);
                intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentMain);
            }

        }
        // START_STICKY asks the system to restart the service after killing it, and the restart
        // gets a null intent, which the checks above allow for.
        return START_STICKY;
    }

    /**
     * Runs under drawLock; swaps this service's previous ids in the shared list for the current
     * ones, so repeated starts do not duplicate ids.
     */
    private synchronized void refreshWidgetIds() {
        widgetManager = AppWidgetManager.getInstance(getApplicationContext());
        ComponentName thisWidget = new ComponentName(getApplicationContext(), getWidgetProviderClass());

        // Casting to Integer picks the remove(Object) overload, removing the id value rather than
        // the element at that index.
        if(widgetIds != null)
            for(int id : widgetIds)
                allWidgetIds.remove((Integer) id);

        widgetIds = widgetManager.getAppWidgetIds(thisWidget);

        for(int id : widgetIds)
            allWidgetIds.add(id);
    }

    /**
     * Both click intents target this same service class; the request codes widgetId-1 and
     * widgetId+1 keep the two sides apart, since intents that differ only in extras would
     * otherwise match one PendingIntent.
     */
    private RemoteViews buildRemoteViews(int widgetId) {
        RemoteViews widgetRemoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout_live_monitor);

        Intent leftIntent = new Intent(getApplicationContext(), getClass());
        leftIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        leftIntent.putExtra("side-click", -1);
        PendingIntent leftPendingIntent = PendingIntent.getService(getApplicationContext(), widgetId-1, leftIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        widgetRemoteViews.setOnClickPendingIntent(R.id.widgetLayoutLeft, leftPendingIntent);

        Intent rightIntent = new Intent(getApplicationContext(), getClass());
        rightIntent.putExtra("side-click", 1);
        rightIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        PendingIntent rightPendingIntent = PendingIntent.getService(getApplicationContext(), widgetId+1, rightIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        widgetRemoteViews.setOnClickPendingIntent(R.id.widgetLayoutRight, rightPendingIntent);
        return widgetRemoteViews;
    }

    @SuppressLint("NewApi")
    private synchronized void drawNextWidget() {
        if(allWidgetIds.size() == 0)
            return;

        // refreshWidgetIds may have shrunk the list since the last draw.
        if(currentWidgetIndex >= allWidgetIds.size())
            currentWidgetIndex = 0;

        int id = allWidgetIds.get(currentWidgetIndex);
        for(int ownId : widgetIds) {
            if(ownId == id) {
                long lastDrawDiff = (System.currentTimeMillis() - lastDrawTime);
                long waitTime = Math.max(0l, updateInterval - lastDrawDiff);
                try {
                    Thread.sleep(waitTime);
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
                lastDrawTime = System.currentTimeMillis();
                drawWidget(id);
                currentWidgetIndex++;
            }
        }
        // Wrapped again so that the index stays in range.
        if(currentWidgetIndex >= allWidgetIds.size())
            currentWidgetIndex = 0;
    }

    /**
     * GONE rather than INVISIBLE, so hidden views take no room in the layout.
     */
    public static void setVisibility(boolean isVisible, int vId, RemoteViews widgetRemoteViews) {
        if(isVisible)
            widgetRemoteViews.setViewVisibility(vId, View.VISIBLE);
        else
            widgetRemoteViews.setViewVisibility(vId, View.GONE);
    }

    /**
     * Both callers hold drawLock, since this reads and changes the shared bitmap cache and the
     * shared MonitorView.
     */
    private void drawWidget(int widgetId) {
        RemoteViews widgetRemoteViews = remoteViewsCache.get(widgetId);
        if(widgetRemoteViews == null) {
            widgetRemoteViews = buildRemoteViews(widgetId);
            remoteViewsCache.put(widgetId, widgetRemoteViews);
        }

        widgetRemoteViews.setTextViewText(R.id.widgetTitle, getString(getTitleRes()));
        widgetRemoteViews.setTextViewText(R.id.widgetStatTitle0, getString(getStatTitle0()));
        widgetRemoteViews.setTextViewText(R.id.widgetStatTitle1, getString(getStatTitle1()));
        widgetRemoteViews.setTextViewText(R.id.widgetStatTitle2, getString(getStatTitle2()));
        widgetRemoteViews.setTextViewText(R.id.widgetStatTitle3, getString(getStatTitle3()));
        // With signatureInvalid set, every stat shows "-" instead of a value.
        widgetRemoteViews.setTextViewText(R.id.widgetStat0, monitorView.signatureInvalid ? "-" : getStat0Value());
        widgetRemoteViews.setTextViewText(R.id.widgetStat1, monitorView.signatureInvalid ? "-" : getStat1Value());
        widgetRemoteViews.setTextViewText(R.id.widgetStat2, monitorView.signatureInvalid ? "-" : getStat2Value());
        widgetRemoteViews.setTextViewText(R.id.widgetStat3, monitorView.signatureInvalid ? "-" : getStat3Value());

        SharedPreferences prefs = getSharedPreferences("widget-" + widgetId, MODE_MULTI_PROCESS);
        // Label type 0 hides the chart labels unless the widget's showLabel is on.
        if(prefs.getBoolean("showLabel", false))
            monitorView.setLabelType(getLabelType());
        else
            monitorView.setLabelType(0);

        setVisibility(prefs.getBoolean("showTitle", true), R.id.widgetTitle, widgetRemoteViews);
        boolean showStat0 = prefs.getBoolean("showStat0", true);
        boolean showStat1 = prefs.getBoolean("showStat1", true);
        boolean showStat2 = prefs.getBoolean("showStat2", true);
        boolean showStat3 = prefs.getBoolean("showStat3", true);

        boolean isStatsVisible = showStat0 || showStat1 || showStat2 || showStat3;
        // With all four stats off the whole stats area is hidden, which also makes computeSize
        // keep the full height in portrait.
        if(!isStatsVisible) {
            widgetRemoteViews.setViewVisibility(R.id.statsLayout, View.GONE);
        } else {
            widgetRemoteViews.setViewVisibility(R.id.statsLayout, View.VISIBLE);
            setVisibility(showStat0, R.id.statLayout0, widgetRemoteViews);
            setVisibility(showStat1, R.id.statLayout1, widgetRemoteViews);
            setVisibility(showStat2, R.id.statLayout2, widgetRemoteViews);
            setVisibility(showStat3, R.id.statLayout3, widgetRemoteViews);
        }

        // The theme is stored as a string; "0" is the light theme and any other number dark.
        applyTheme(widgetRemoteViews, Integer.parseInt(prefs.getString("theme", "0")), getApplicationContext(), monitorView, null);

        // Runs after applyTheme so a custom color replaces the theme's background resource.
        if(prefs.getBoolean("customBg", false))
            widgetRemoteViews.setInt(R.id.widgetBg, "setBackgroundColor", prefs.getInt("bgColor", Color.TRANSPARENT));

        WidgetLiveMonitorConfigure.applyGraphZoom(prefs.getInt("graphZoom", 50), monitorView, getApplicationContext());
        WidgetLiveMonitorConfigure.applyFillColor(prefs.getInt("fillColor", getResources().getColor(getBackgroundColorRes())), monitorView);
        WidgetLiveMonitorConfigure.applyLineColor(prefs.getInt("lineColor", getResources().getColor(getLineColorRes())), monitorView);
        WidgetLiveMonitorConfigure.applyGridColor(prefs.getInt("gridColor", getResources().getColor(getGridColorRes())), monitorView);

        widgetRemoteViews.setInt(R.id.widgetTitle, "setBackgroundColor", prefs.getInt("widgetTitleColor", getResources().getColor(getBackgroundColorRes())));
        widgetRemoteViews.setInt(R.id.widgetTitle, "setTextColor", prefs.getInt("widgetTitleTextColor", Color.WHITE));

        WidgetLiveMonitorConfigure.applyLineWidth(prefs.getInt("lineWidth", 10), monitorView);
        WidgetLiveMonitorConfigure.applyGridLineWidth(prefs.getInt("gridLineWidth", 10), monitorView);

        WidgetSize widgetSize = computeSize(widgetId, isStatsVisible, widgetManager, getApplicationContext());

        bitmapWidth = widgetSize.width;
        bitmapHeight = widgetSize.height;
        // Width in the high 32 bits, height in the low ones, so 250 x 145 and 145 x 250 dp get
        // different keys.
        long key = ((long)bitmapWidth << 32) | bitmapHeight;

        Bitmap bmp = bitmapCache.get(key);
        if(bmp == null) {
            // The size is converted from dp to pixels with a floor of 180 by 40 pixels, so 250 by
            // 145 dp at density 2 gives 500 by 290.
            bmp = Bitmap.createBitmap(Math.max(180, (int) MonitorView.dpToPx(bitmapWidth, getResources())), Math.max(40, (int) MonitorView.dpToPx(bitmapHeight, getResources())), Bitmap.Config.ARGB_8888);
            bitmapCache.put(key, bmp);
        }

        // Keys are kept only when some id in allWidgetIds has that size, so this widget's bitmap
        // stays as long as its id is in the list.
        recycleUnusedBitmaps();

        if(canvas == null)
            canvas = new Canvas();

        try {
            canvas.setBitmap(bmp);
        } catch(Exception e) {

        }

        // A transparent chart background lets the widget background chosen above show through.
        monitorView.setBgColor(Color.TRANSPARENT);
        monitorView.drawChart(canvas);

        // On Jelly Bean and later the bitmap goes into the RemoteViews directly unless an earlier
        // error set useUriFallback; older versions always go through a PNG file.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !useUriFallback) {
            widgetRemoteViews.setImageViewBitmap(R.id.update, bmp);
        } else {
            widgetRemoteViews.setImageViewUri(R.id.update, saveBitmapToUri(bmp));
        }

        try {
            // An error mentioning "recycle" only rebuilds this widget's RemoteViews; any other
            // error recycles and drops every cached bitmap and RemoteViews, sets the interval to
            // 2000 ms and moves this service to the file URI path.
            widgetManager.updateAppWidget(widgetId, widgetRemoteViews);
        } catch(Exception e) {
            if((e.getMessage() != null && e.getMessage().contains("recycle")) || e.toString().contains("recycle")) {
                remoteViewsCache.put(widgetId, buildRemoteViews(widgetId));
            } else {
                for(Long k : bitmapCache.keySet()) {
                    Bitmap b = bitmapCache.get(k);
                    b.recycle();
                }
                bitmapCache.clear();
                remoteViewsCache.clear();
                updateInterval = 2000;
                updater.interval = updateInterval;
                remoteViewsCache.put(widgetId, buildRemoteViews(widgetId));
                e.printStackTrace();
                useUriFallback = true;
            }
        }

    }

    /**
     * Collects unused keys first and removes them in a second loop, so the map is not changed
     * while it is iterated; a ConcurrentModificationException in the first loop ends the pass with
     * nothing removed.
     */
    private void recycleUnusedBitmaps() {
        try {
            List<Long> unusedKeys = new LinkedList<Long>();

            for (Long k : bitmapCache.keySet()) {
                boolean isUsed = false;
                for (int widgetId : allWidgetIds) {
                    SharedPreferences prefs = getSharedPreferences("widget-" + widgetId, MODE_MULTI_PROCESS);

                    boolean showStat0 = prefs.getBoolean("showStat0", true);
                    boolean showStat1 = prefs.getBoolean("showStat1", true);
                    boolean showStat2 = prefs.getBoolean("showStat2", true);
                    boolean showStat3 = prefs.getBoolean("showStat3", true);

                    boolean isStatsVisible = showStat0 || showStat1 || showStat2 || showStat3;

                    WidgetSize widgetSize = computeSize(widgetId, isStatsVisible, widgetManager, getApplicationContext());
                    // Uses the same stats check, size and key packing as drawWidget, so keys match
                    // only for sizes a widget currently needs.
                    long key = ((long)widgetSize.width << 32) | widgetSize.height;
                    // The boxed k is unboxed here, so the comparison is by value.
                    if (key == k)
                        isUsed = true;
                }

                if (!isUsed)
                    unusedKeys.add(k);
            }

            for (Long key : unusedKeys) {
                try {
                    Bitmap bitmap = bitmapCache.get(key);
                    bitmapCache.remove(key);
                    if(bitmap != null)
                        bitmap.recycle();
                } catch(Exception e) {

                }
            }
        } catch(ConcurrentModificationException e) {
            // Ignore quietly
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static WidgetSize computeSize(int widgetId, boolean isStatsVisible, AppWidgetManager appWidgetManager, Context c) {
        int width;
        int height;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
            width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            if(c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                height = minHeight - 35;
            } else {
                width = minWidth;
                if(isStatsVisible)
                    height -= 35;
            }
        } else {
            width = 180;
            height = 40;
        }

        if(width <= 0)
            width = 180;

        if(height <= 0)
            height = 40;
        return new WidgetSize(width, height);
    }

    /**
     * Theme 0 selects the light background and text color, anything else the dark ones; the same
     * text color goes to all stat values and titles and to whichever view is not null.
     */
    public static void applyTheme(RemoteViews widgetRemoteViews, int theme, Context context, MonitorView monitorView, BatteryMonitorView batteryMonitorView) {

        int bgRes;
        int textColor;
        if(theme == 0) {
            bgRes = R.drawable.appwidget_bg;
            textColor = context.getResources().getColor(R.color.abc_primary_text_material_light);
        } else {
            bgRes = R.drawable.appwidget_dark_bg;
            textColor = context.getResources().getColor(R.color.abc_primary_text_material_dark);
        }

        widgetRemoteViews.setInt(R.id.widgetBg, "setBackgroundResource", bgRes);
        widgetRemoteViews.setInt(R.id.widgetStat0, "setTextColor", textColor);
        widgetRemoteViews.setInt(R.id.widgetStat1, "setTextColor", textColor);
        widgetRemoteViews.setInt(R.id.widgetStat2, "setTextColor", textColor);
        widgetRemoteViews.setInt(R.id.widgetStat3, "setTextColor", textColor);
        widgetRemoteViews.setInt(R.id.widgetStatTitle0, "setTextColor", textColor);
        widgetRemoteViews.setInt(R.id.widgetStatTitle1, "setTextColor", textColor);
        widgetRemoteViews.setInt(R.id.widgetStatTitle2, "setTextColor", textColor);
        widgetRemoteViews.setInt(R.id.widgetStatTitle3, "setTextColor", textColor);

        if(monitorView != null)
            monitorView.setLabelColor(textColor);

        if(batteryMonitorView != null)
            batteryMonitorView.setTextColor(textColor);
    }

    @Override
    public final void onUpdate() {
        long diff = (System.currentTimeMillis() - lastUpdateTime);
        if(lastUpdateTime > 0 && diff > 5000 && shouldRedraw()) {
            long times = diff / updateInterval;
            for(int i = 1; i <= times; i ++) {
                monitorView.addValue(0, false);
            }
        }
        monitorView.addValue(getCurrentValue(), false);

        onMonitorSample(monitorView, getCurrentValue());

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        boolean isScreenOn = powerManager.isScreenOn();

        if(accumulatedTime == null)
            accumulatedTime = 0l;

        accumulatedTime += diff;

        // Time keeps building while the screen is off or another app is in front, so the first
        // qualifying sample afterwards draws immediately.
        if(accumulatedTime >= 3000 && isScreenOn && isLauncherInForeground()) {
            synchronized (drawLock) {
                drawNextWidget();
            }
            accumulatedTime = 0l;
        }

        // Set after drawing, so time spent in drawNextWidget, including its sleep, counts toward
        // the next gap.
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * True when the package of the top task's activity matches the package of any activity that
     * answers the HOME intent; false when no task is returned.
     */
    private boolean isLauncherInForeground ( ) {
        Context context = getApplicationContext();
        ActivityManager activityManager = (ActivityManager) context.getSystemService ( Context.ACTIVITY_SERVICE );
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks (1);
        ActivityManager.RunningTaskInfo topTask = null ;

        if (tasks != null && tasks.size() > 0) {
            topTask = tasks.get(0);
        }

        if (topTask != null) {
            ComponentName topAppName = topTask.topActivity;
            PackageManager pm = context.getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> homeActivities = pm.queryIntentActivities(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo homeActivity : homeActivities) {
                if (homeActivity.activityInfo.packageName.equals(topAppName.getPackageName())) {
                    return true ;
                }
            }
        }
        return false;
    }

    /**
     * Only gates the zero padding in onUpdate.
     */
    protected boolean shouldRedraw() {
        return true;
    }

    /**
     * Receives each sampled value, plus one call with 100000 when the MonitorView is created.
     */
    protected void onMonitorSample(MonitorView monitorView, float sampledValue) {}

    @SuppressLint({"InlinedApi", "WorldReadableFiles", "NewApi"})
    private synchronized Uri saveBitmapToUri(Bitmap bmp) {
        fileToggle = !fileToggle;
        String fileName = getFilePrefix() + fileToggle + ".png";

        FileOutputStream f = null;
        try {
            long start = System.currentTimeMillis();
            f = openFileOutput(fileName, Context.MODE_MULTI_PROCESS | Context.MODE_WORLD_READABLE);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
            long diff = System.currentTimeMillis() - start;
            updateInterval = 1000 + 2 * diff;
            updater.interval = updateInterval;
        } catch(Exception e) {
        } finally {
            IOUtils.closeQuietly(f);
        }

        File file = getFileStreamPath(fileName);
        Uri uri = Uri.fromFile(file);
        return uri;
    }

    /**
     * Writes a 100 by 100 PNG marked extra-high density, loads it into an ImageView through its
     * URI and divides 100 by the measured height, so 150 gives about 0.667; an IOException leaves
     * 1.0.
     */
    private float computeScaleFactor() {
        float scale = 1.0f;
        try {
            Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            b.setDensity(DisplayMetrics.DENSITY_XHIGH);
            File f = getFileStreamPath("test.png");
            OutputStream out = openFileOutput("test.png", Context.MODE_PRIVATE);
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            ImageView iv = new ImageView(this);
            iv.setImageURI(Uri.fromFile(f));
            iv.measure(0, 0);
            int height = iv.getMeasuredHeight();
            scale = 100.0f / height;
            f.delete();
        } catch(IOException e) {
            e.printStackTrace();
        }
        return scale;
    }

}
