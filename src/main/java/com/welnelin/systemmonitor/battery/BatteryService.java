/*
 * Runs as a sticky, unbound service with two receivers: battery changes drive record, and
 * ACTION_INFO_REQUEST only sends the update broadcast again. record writes in a fixed order: level
 * and temperature histories, the last reading, the BatteryStatsHelper statistics, then a
 * prediction built from those statistics. Only after that does it broadcast, so readers find a
 * complete set. All state is Java-serialized into files in the private battery folder through
 * loadObject and saveObject. The static getters read those files again on every call, so any
 * component with a Context can use them.
 */
package com.welnelin.systemmonitor.battery;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the battery in the background: every ACTION_BATTERY_CHANGED adds the level and the
 * temperature to their histories, updates the speed statistics and the prediction, and is passed
 * on as ACTION_BATTERY_INFO_UPDATE. Everything is kept in the app's private files, so widgets,
 * extensions and notifications read it through the static getters.
 */
public class BatteryService extends Service {

    /**
     * Sent within this package after each record and on every request.
     */
    public static final String ACTION_BATTERY_INFO_UPDATE = "com.welnelin.systemmonitor.battery.ACTION_BATTERY_INFO_UPDATE";
    /**
     * A reader sends this to get an update broadcast without waiting for the next battery change.
     */
    public static final String ACTION_INFO_REQUEST = "com.welnelin.systemmonitor.battery.ACTION_INFO_REQUEST";

    static final String DIR = "battery";
    private static final String LEVELS = "levels";
    private static final String TEMPERATURES = "temperatures";
    private static final String LAST = "last";
    private static final String PREDICTION = "prediction";

    /** Histories keep seven days. */
    private static final long KEPT_MS = DateUtils.WEEK_IN_MILLIS;

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the wall clock as the sample time and records on every ACTION_BATTERY_CHANGED,
            // even when the values are unchanged.
            record(BatteryService.this, toBatteryInfo(intent), System.currentTimeMillis());
        }
    };

    private final BroadcastReceiver requestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendUpdate(BatteryService.this);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering for the sticky ACTION_BATTERY_CHANGED delivers the current intent at once,
        // so the first reading is recorded right after creation.
        registerReceiver(requestReceiver, new IntentFilter(ACTION_INFO_REQUEST));
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then registers the receivers again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Both receivers were registered in onCreate and must be unregistered before the service
        // goes away.
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(requestReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients use the broadcasts and the static getters.
        return null;
    }

    private static BatteryInfo toBatteryInfo(Intent intent) {
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer math to percent: level 150 of scale 200 gives 75, and a missing or zero scale
        // counts as 100.
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / (scale > 0 ? scale : 100);
        // Plugged into any source counts as charging, even when full, and so does a charging
        // status.
        boolean charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
                || intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0) == BatteryManager.BATTERY_STATUS_CHARGING;
        // The temperature stays in raw tenths, e.g. 312 for 31.2 °C.
        return new BatteryInfo(level, charging, intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0));
    }

    private static void record(Context context, BatteryInfo info, long now) {
        // Level and temperature share one timestamp, so the two histories line up entry for entry.
        append(context, LEVELS, new BatteryHistoryEntry(now, info.level));
        append(context, TEMPERATURES, new BatteryHistoryEntry(now, info.temperature));
        saveObject(context, DIR, LAST, info);
        // The statistics are updated before predict, so the prediction already uses this reading.
        BatteryStatsHelper.record(context, info, now);
        saveObject(context, DIR, PREDICTION, predict(context, info, now));
        // Broadcast last, so listeners find every file written.
        sendUpdate(context);
    }

    @SuppressWarnings("unchecked")
    private static void append(Context context, String name, BatteryHistoryEntry entry) {
        // A missing or unreadable file starts a new history.
        List<BatteryHistoryEntry> history = (List<BatteryHistoryEntry>) loadObject(context, DIR, name);
        if (history == null) {
            history = new ArrayList<>();
        }
        // Entries are in ascending time, so the ones older than a week before this entry are
        // removed from the front.
        while (!history.isEmpty() && history.get(0).time < entry.time - KEPT_MS) {
            history.remove(0);
        }
        history.add(entry);
        saveObject(context, DIR, name, history);
    }

    /**
     * Empty until a speed is known; then it starts at (now, level) and ends where the battery is
     * full while charging or empty while discharging. The current cycle's speed comes first.
     */
    private static ArrayList<BatteryHistoryEntry> predict(Context context, BatteryInfo info, long now) {
        ArrayList<BatteryHistoryEntry> prediction = new ArrayList<>();
        long timePerPercent = BatteryStatsHelper.getCurrentTimePerPercent(context);
        // -1 means the current cycle has no speed yet, so the average for the current direction is
        // used instead.
        if (timePerPercent == -1) {
            timePerPercent = BatteryStatsHelper.getAverageTimePerPercent(context, info.charging);
        }
        if (timePerPercent != -1) {
            int target = info.charging ? 100 : 0;
            prediction.add(new BatteryHistoryEntry(now, info.level));
            if (info.level != target) {
                // Remaining percent × ms per percent: at 40% while discharging at 60000 ms per
                // percent, level 0 is reached 40 × 60000 = 2400000 ms (40 min) later. At the
                // target already, only the first point remains.
                prediction.add(new BatteryHistoryEntry(now + Math.abs(target - info.level) * timePerPercent, target));
            }
        }
        return prediction;
    }

    /**
     * Tells the pages, the notification, the extension and the chart widget (a manifest receiver,
     * hence the package) that new data is stored, and has the circle widget redraw itself.
     */
    private static void sendUpdate(Context context) {
        // setPackage keeps the broadcast within this app while still reaching its manifest
        // receivers.
        context.sendBroadcast(new Intent(ACTION_BATTERY_INFO_UPDATE).setPackage(context.getPackageName()));

        ComponentName circleWidget = new ComponentName(context.getPackageName(), "com.welnelin.systemmonitor.widgets.BatteryWidgetProvider");
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(circleWidget);
        // Broadcast only when the circle widget has placed instances.
        if (ids != null && ids.length > 0) {
            context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(circleWidget)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        }
    }

    /** The live reading of the sticky ACTION_BATTERY_CHANGED, or null when there is none. */
    public static BatteryInfo getBatteryInfo(Context context) {
        // A null receiver registers nothing and only returns the current sticky intent.
        Intent sticky = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return sticky == null ? null : toBatteryInfo(sticky);
    }

    /** The last reading the service stored, or null before the first one. */
    public static BatteryInfo getLastBatteryInfo(Context context) {
        return (BatteryInfo) loadObject(context, DIR, LAST);
    }

    /** (time, level %) in ascending time, or null before the first reading. */
    @SuppressWarnings("unchecked")
    public static List<BatteryHistoryEntry> getLevelHistory(Context context) {
        return (List<BatteryHistoryEntry>) loadObject(context, DIR, LEVELS);
    }

    /** (time, tenths of °C) in ascending time, or null before the first reading. */
    @SuppressWarnings("unchecked")
    public static List<BatteryHistoryEntry> getTemperatureHistory(Context context) {
        return (List<BatteryHistoryEntry>) loadObject(context, DIR, TEMPERATURES);
    }

    /** The predicted levels up to full or empty, the last entry's time being when; empty while no speed is known, null before the first reading. */
    @SuppressWarnings("unchecked")
    public static List<BatteryHistoryEntry> getPrediction(Context context) {
        return (List<BatteryHistoryEntry>) loadObject(context, DIR, PREDICTION);
    }

    public static void resetStatistics(Context context, boolean charging) {
        // Only the given direction's statistics are reset; the last flag stays false, unlike in
        // resetAllStatistics.
        BatteryStatsHelper.reset(context, charging, !charging, false);
        // Listeners refresh at once, but the stored prediction keeps its old value until the next
        // battery change.
        sendUpdate(context);
    }

    public static void resetAllStatistics(Context context) {
        BatteryStatsHelper.reset(context, true, true, true);
        sendUpdate(context);
    }

    /** Reads the object stored under name in the private folder dir, or null if there is none. */
    public static Object loadObject(Context context, String dir, String name) {
        // getDir creates the private folder when it doesn't exist yet.
        File file = new File(context.getDir(dir, Context.MODE_PRIVATE), name);
        if (!file.exists()) {
            return null;
        }
        try {
            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
            // Any read error, such as a truncated file or a changed class, is printed and returns
            // null, which callers treat as no data.
            Object object = ois.readObject();
            ois.close();
            return object;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Stores a Serializable object under exactly name in the private folder dir. */
    public static void saveObject(Context context, String dir, String name, Object object) {
        try {
            // Replaces the file's whole content; errors are only printed, so callers never learn
            // that a write failed.
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(context.getDir(dir, Context.MODE_PRIVATE), name)));
            oos.writeObject(object);
            oos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
