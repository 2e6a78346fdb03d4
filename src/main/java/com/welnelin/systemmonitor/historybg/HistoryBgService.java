/*
 * Records CPU, memory, disk I/O and network samples in the background as a foreground service,
 * appending them to static lists that the history screen reads through the shared HistoryData.
 * onCreate marks recording as running in preferences, replaces the lists and listener registries,
 * and hands each monitor its interval and callback. Each callback builds a sample and notifies the
 * registered UpdateListeners; the CPU, disk and network callbacks also pad missed intervals with
 * zero samples. scheduleFinish stores a schedule marker and sets start and end alarms. The end
 * alarm makes onStartCommand pad and save the data, post a finished notification, and stop the
 * service once no saved schedule window contains the current time.
 */
package com.welnelin.systemmonitor.historybg;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.battery.BatteryService;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.scheduler.CpuMonitor;
import com.welnelin.systemmonitor.scheduler.DiskIoMonitor;
import com.welnelin.systemmonitor.scheduler.MemoryMonitor;
import com.welnelin.systemmonitor.scheduler.MonitorThread;
import com.welnelin.systemmonitor.scheduler.TrafficMonitor;

import java.io.File;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

public class HistoryBgService extends Service {

    /**
     * Callback for screens that follow live data; missedUpdates is true when filler samples were
     * inserted before the new one.
     */
    public interface UpdateListener {

        public void onUpdate(boolean missedUpdates);

    }

    /**
     * Set from preferences in onCreate; it is also the step between filler samples and the divisor
     * used to count missed intervals.
     */
    public static long updateIntervalMs = 5000;
    // values; empty until the first service instance replaces them, so the live view can open
    // before any recording
    public static List<CpuSample> cpuSamples = new LinkedList<CpuSample>();
    public static List<HistoryEntry> memorySampleList = new LinkedList<HistoryEntry>();
    public static List<IoSample> diskSampleList = new LinkedList<IoSample>();
    public static List<NetSample> networkSampleList = new LinkedList<NetSample>();

    /**
     * Wraps the very list objects above, so anything holding it sees later appends; onCreate
     * rebuilds the lists and this wrapper together.
     */
    public static HistoryData history = new HistoryData(cpuSamples, memorySampleList, diskSampleList, networkSampleList);
    private CpuMonitor cpuCollector;
    /**
     * called when a new update occurred
     */
    private MonitorThread.UpdateListener cpuListener = new MonitorThread.UpdateListener() {

        @Override
        public void onUpdate() {

            // CpuSample keeps the references it is given, so cloning keeps later changes in the
            // collector's arrays out of the stored sample.
            CpuSample sample = new CpuSample(cpuCollector.frequencies.clone(), cpuCollector.minFrequencies.clone(), cpuCollector.maxFrequencies.clone(), cpuCollector.usage.clone());

            boolean missedUpdates = false;

            synchronized (cpuSamples) {
                if (cpuSamples.size() > 0) {
                    CpuSample lastUpdate = cpuSamples.get(cpuSamples.size() - 1);
                    long nextSample = lastUpdate.timestamp;
                    // Counts whole intervals since the last sample. With an interval of 5000, a
                    // last sample at 10000 and a new one at 27000 this gives 3, so fillers go in
                    // at 15000 and 20000 and the real sample follows. A gap of less than two
                    // intervals adds none.
                    long diffTime = (sample.timestamp - lastUpdate.timestamp) / updateIntervalMs;
                    for (int i = 1; i < diffTime; i++) {
                        nextSample += updateIntervalMs;
                        cpuSamples.add(new CpuSample(nextSample));
                        missedUpdates = true;
                    }
                }
                cpuSamples.add(sample);
            }

            // Listeners are called after the lock is released.
            for(UpdateListener listener : cpuListeners) {
                listener.onUpdate(missedUpdates);
            }
        }
    };
    private MemoryMonitor memoryCollector;
    /**
     * called when a new update occurred
     */
    private MonitorThread.UpdateListener memoryListener = new MonitorThread.UpdateListener() {

        @Override
        public void onUpdate() {
            // Memory samples get no gap filling, so their listeners are always told nothing was
            // missed.
            HistoryEntry sample = new HistoryEntry(memoryCollector.usagePercent, memoryCollector.used, memoryCollector.available, memoryCollector.total);

            synchronized (memorySampleList) {
                memorySampleList.add(sample);
            }

            for(UpdateListener listener : memoryListeners) {
                listener.onUpdate(false);
            }
        }
    };
    private DiskIoMonitor diskCollector;
    /**
     * called when a new update occurred
     */
    private MonitorThread.UpdateListener diskListener = new MonitorThread.UpdateListener() {

        @Override
        public void onUpdate() {
            // Disk and network samples carry the interval, and their padding uses the same
            // whole-interval count as the CPU callback.
            IoSample sample = new IoSample(diskCollector.usagePercent, diskCollector.readBytes, diskCollector.writeBytes, updateIntervalMs);
            boolean missedUpdates = false;

            synchronized (diskSampleList) {
                if (diskSampleList.size() > 0) {
                    IoSample lastUpdate = diskSampleList.get(diskSampleList.size() - 1);
                    long nextSample = lastUpdate.timestamp;
                    long diffTime = (sample.timestamp - lastUpdate.timestamp) / updateIntervalMs;
                    for (int i = 1; i < diffTime; i++) {
                        nextSample += updateIntervalMs;
                        diskSampleList.add(new IoSample(nextSample, updateIntervalMs));
                        missedUpdates = true;
                    }
                }
                diskSampleList.add(sample);
            }

            for(UpdateListener listener : diskListeners) {
                listener.onUpdate(missedUpdates);
            }
        }
    };
    private TrafficMonitor networkCollector;
    /**
     * called when a new update occurred
     */
    private MonitorThread.UpdateListener networkListener = new MonitorThread.UpdateListener() {

        @Override
        public void onUpdate() {
            NetSample sample = new NetSample(networkCollector.wifiTotal, networkCollector.wifiRx, networkCollector.wifiTx, networkCollector.mobileTotal, networkCollector.mobileRx, networkCollector.mobileTx, updateIntervalMs);
            boolean missedUpdates = false;

            synchronized (networkSampleList) {
                if (networkSampleList.size() > 0) {
                    NetSample lastUpdate = networkSampleList.get(networkSampleList.size() - 1);
                    long nextSample = lastUpdate.timestamp;
                    long diffTime = (sample.timestamp - lastUpdate.timestamp) / updateIntervalMs;
                    for (int i = 1; i < diffTime; i++) {
                        nextSample += updateIntervalMs;
                        networkSampleList.add(new NetSample(nextSample, updateIntervalMs));
                        missedUpdates = true;
                    }
                }
                networkSampleList.add(sample);
            }

            for(UpdateListener listener : networkListeners) {
                listener.onUpdate(missedUpdates);
            }
        }
    };
    // listeners
    public static List<UpdateListener> cpuListeners = new LinkedList<HistoryBgService.UpdateListener>();
    /**
     * These are the registries the callbacks iterate. onCreate swaps in empty lists, so anything
     * registered before the service starts is no longer called.
     */
    public static List<UpdateListener> memoryListeners = new LinkedList<HistoryBgService.UpdateListener>();
    public static List<UpdateListener> diskListeners = new LinkedList<HistoryBgService.UpdateListener>();
    public static List<UpdateListener> networkListeners = new LinkedList<HistoryBgService.UpdateListener>();
    // notifications
    private NotificationCompat.Builder notificationBuilder;
    private Notification notification;

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; screens read the static fields instead.
        return null;
    }

    @Override
    public void onDestroy() {
        // Removes the ongoing notification along with the foreground state.
        stopForeground(true);

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(App.appContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // commit writes synchronously, so the activity's next onCreate reads false.
        editor.putBoolean(App.appContext.getString(R.string.history_bg_status_key), false);
        editor.commit();

        // The lists stay in the static fields after this, so an open or later view can still show
        // them.
        cpuCollector.halt();
        memoryCollector.halt();
        diskCollector.halt();
        networkCollector.halt();

        super.onDestroy();
    }

    @Override
    public void onCreate() {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(App.appContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Read by the activity to choose the stop or play icon.
        editor.putBoolean(App.appContext.getString(R.string.history_bg_status_key), true);
        editor.commit();

        super.onCreate();

        // update interval
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(App.appContext);
        // Stored in seconds with a default of 5; e.g. 10 gives an updateIntervalMs of 10000.
        int updateIntervalSec = prefs.getInt(
                App.appContext.getString(R.string.history_bg_update_interval_key), 5);
        updateIntervalMs = updateIntervalSec * 1000;

        // New registries and lists start each recording empty; a screen opened earlier keeps the
        // old objects, which is why the activity restarts itself after starting the service.
        cpuListeners = new LinkedList<HistoryBgService.UpdateListener>();
        memoryListeners = new LinkedList<HistoryBgService.UpdateListener>();
        diskListeners = new LinkedList<HistoryBgService.UpdateListener>();
        networkListeners = new LinkedList<HistoryBgService.UpdateListener>();

        cpuSamples = new LinkedList<CpuSample>();
        memorySampleList = new LinkedList<HistoryEntry>();
        diskSampleList = new LinkedList<IoSample>();
        networkSampleList = new LinkedList<NetSample>();

        history = new HistoryData(cpuSamples, memorySampleList, diskSampleList, networkSampleList);

        // Each monitor gets the interval and its callback; apart from this, the service only calls
        // halt on them, in onDestroy.
        cpuCollector = new CpuMonitor(updateIntervalMs, cpuListener);
        memoryCollector = new MemoryMonitor(updateIntervalMs, memoryListener, App.appContext);
        diskCollector = new DiskIoMonitor(updateIntervalMs, diskListener);
        networkCollector = new TrafficMonitor(updateIntervalMs, networkListener);

        // Tapping the ongoing notification opens the live view, since no SEE_ONLY extra is set.
        Intent i = new Intent(App.appContext, HistoryBgActivity.class);
        PendingIntent pi = PendingIntent.getActivity(App.appContext, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder = new NotificationCompat.Builder(
                App.appContext)
                .setContentTitle(
                        App.appContext.getString(R.string.history_bg_service_is_running))
                .setContentText(
                        App.appContext.getString(R.string.history_bg_service_see_progress))
                .setTicker(
                        App.appContext.getString(R.string.history_bg_service_is_running))
                .setSmallIcon(R.drawable.ic_stat_iconstatus).setAutoCancel(false)
                .setWhen(0).setOngoing(true).setContentIntent(pi);
        notification = notificationBuilder.build();
        // Foreground status uses ID 9920; the finish notifications use a name tag with ID 12.
        startForeground(9920, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the end alarm from scheduleFinish sets EXTRA_FINISH. Other starts, including the
        // start alarm and a sticky restart's null intent, do nothing here beyond what onCreate
        // already did.
        if (intent != null && intent.getBooleanExtra("EXTRA_FINISH", false)) {

            String name = intent.getStringExtra("SCHEDULE_NAME");

            if (cpuSamples.size() > 0) {
                // add missing values
                long lastMs = cpuSamples.get(cpuSamples.size() - 1).timestamp;
                long current = GregorianCalendar.getInstance().getTimeInMillis();
                // Pads all three interval-based lists from the CPU list's last timestamp up to
                // now, using the same whole-interval count as the callbacks.
                long diffTime = (current - lastMs) / updateIntervalMs;

                boolean missedUpdates = false;
                if (diffTime > 1) {
                    missedUpdates = true;
                }

                long nextStamp = lastMs;
                for (int i = 1; i < diffTime; i++) {
                    nextStamp += updateIntervalMs;
                    cpuSamples.add(new CpuSample(nextStamp));
                    diskSampleList.add(new IoSample(nextStamp, updateIntervalMs));
                    networkSampleList.add(new NetSample(nextStamp, updateIntervalMs));

                }

                if (missedUpdates) {
                    // Memory gets a single entry at the current time, built from the last entry's
                    // fields, rather than one entry per interval.
                    HistoryEntry lastEntry = memorySampleList.get(memorySampleList.size() - 1);
                    memorySampleList.add(new HistoryEntry(lastEntry.usage, lastEntry.available, lastEntry.used, lastEntry.total, current));
                }
            }

            // Saved under the full schedule name, e.g. "night"1000-2000, which the finished
            // notification later opens through SEE_ONLY.
            BatteryService.saveObject(App.appContext, "history", name, HistoryBgService.history);
            File dir = App.appContext.getDir("schedules", Context.MODE_PRIVATE);

            Date now = new Date();
            boolean allFinished = true;
            // Each name in "schedules" is "\"name\"start-end". The start sits between the last
            // quote and the last '-', and the end follows that '-'. Example: "\"night\"1000-2000"
            // gives 1000 and 2000; a '-' in the name comes before them.
            for (File file : dir.listFiles()) {
                String fileName = file.getName();
                Long startTime = Long.parseLong(fileName.substring(file.getName().lastIndexOf('"') + 1, fileName.lastIndexOf('-')));
                Date startDate = new Date(startTime);

                Long endTime = Long.parseLong(fileName.substring(fileName.lastIndexOf('-') + 1));
                Date endDate = new Date(endTime);

                // A schedule whose window still contains now keeps the service recording; when the
                // service does stop, a later schedule's start alarm starts it again.
                if (startDate.before(now) && endDate.after(now)) {
                    allFinished = false;
                    break;
                }
            }

            if (allFinished) {
                stopSelf();
            }

            Intent i = new Intent(getApplicationContext(), HistoryBgActivity.class);
            i.putExtra("SEE_ONLY", name);

            // The finish time, cut to int, is the request code, so each schedule keeps its own
            // PendingIntent and extras; without that extra it falls back to 1.
            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),
                    (int) intent.getLongExtra("EXTRA_FINISH_TIME", 1), i, PendingIntent.FLAG_UPDATE_CURRENT);

            // Drops the leading quote and keeps the text up to the last quote: "night"1000-2000
            // gives night.
            String title = name.substring(1, name.lastIndexOf('"'));
            notificationBuilder
                    .setTicker(
                            title + " "
                            + App.appContext
                            .getString(R.string.history_bg_service_is_finished))
                    .setContentTitle(
                            title
                            + " "
                            + App.appContext
                            .getString(R.string.history_bg_service_is_finished))
                    .setContentIntent(pi).setOngoing(false).setAutoCancel(true);
            Notification notification = notificationBuilder.build();


            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Using the name as the tag gives each finished schedule its own notification, shown
            // beside the ongoing one.
            notificationManager.notify(name, 12, notification);


        }

        // Asks the system to recreate the service if it is killed; the restart can arrive with a
        // null intent, which the check above passes over.
        return START_STICKY;
    }

    public static void scheduleFinish(long startTime, long finishTime, String name, Context context) {

        // The marker file's name carries the window that onStartCommand parses; its Boolean
        // content is not read in this code.
        BatteryService.saveObject(context, "schedules", "\""+name+"\"" + startTime + "-" + finishTime, Boolean.TRUE);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent iStart = new Intent(context, HistoryBgService.class);
        // Request codes are the times cut to int, so cancelFinish can rebuild equal PendingIntents
        // from the same two times.
        PendingIntent piStart = PendingIntent.getService(context, (int) startTime, iStart, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent iEnd = new Intent(context, HistoryBgService.class);
        iEnd.putExtra("EXTRA_FINISH", true);
        iEnd.putExtra("SCHEDULE_NAME", "\""+name+"\"" + startTime + "-" + finishTime);
        iEnd.putExtra("EXTRA_FINISH_TIME", finishTime);
        PendingIntent piEnd = PendingIntent.getService(context, (int) finishTime, iEnd, PendingIntent.FLAG_UPDATE_CURRENT);

        // RTC_WAKEUP fires at wall-clock time and wakes the device.
        am.set(AlarmManager.RTC_WAKEUP, startTime, piStart);
        am.set(AlarmManager.RTC_WAKEUP, finishTime, piEnd);
    }

    public static void cancelFinish(long startTime, long finishTime, Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent iStart = new Intent(context, HistoryBgService.class);
        PendingIntent piStart = PendingIntent.getService(context, (int) startTime, iStart, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent iEnd = new Intent(context, HistoryBgService.class);
        iEnd.putExtra("EXTRA_FINISH", true);
        // Extras take no part in PendingIntent matching, so leaving out SCHEDULE_NAME still finds
        // the alarm scheduleFinish set; the request code and target class must match.
        PendingIntent piEnd = PendingIntent.getService(context, (int) finishTime, iEnd, PendingIntent.FLAG_UPDATE_CURRENT);

        am.cancel(piStart);
        am.cancel(piEnd);
    }


}
