/*
 * Background loop that samples every listed process twice per cycle and turns the differences into
 * CPU percent, network bytes and memory per process. Each sample comes from collectStats, which
 * runs per-process reader tasks in a fresh thread pool and fills a pid-keyed map of ProcessStats.
 * Between the two samples the thread sleeps 100 ms on the first cycle and updateInterval
 * afterwards. It then builds CacheItems, sorts them with the comparator set by the fragment, and
 * posts a copy to the adapter through the Handler. Stat read buffers are borrowed from bufferPool
 * by the CPU task and returned at each cycle's end, and the loop stops after the cycle in which
 * running is cleared.
 */
package com.welnelin.systemmonitor.fragment;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Debug;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;
import android.view.View;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.backend.CpuInfo;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.util.BufferPool;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This is the thread that keeps collecting updated data about top process(es)
 * running in the system.
 */
@SuppressLint("UseSparseArrays")
public final class TopAppsStatsThread extends Thread {

    /**
     * Milliseconds: the stored seconds (default 1) times 1000, set in the constructor. It is
     * static, so the last thread built sets it for all.
     */
    public static int updateInterval;

    /**
     * Cleared by the fragment. The loop then exits after its current cycle. Set from the start,
     * so a clear that comes before the thread runs holds.
     */
    public volatile boolean running = true;

    public AppListAdapter adapter;
    private BufferPool<byte[]> bufferPool = new BufferPool<byte[]>();

    private PackageManager packageManager;

    /**
     * Maps pid to uid. A SparseIntArray returns 0 for an absent key, so 0 means not cached.
     */
    private SparseIntArray uidCache = new SparseIntArray(100);

    public boolean firstRun;
    public boolean showAllProcesses;
    /**
     * The pair read just before and after the sleep, used for the overall CPU percent.
     */
    private String[] cpuSnapshots = new String[2];
    public String lastCpuSnapshot;
    public String currentCpuSnapshot;

    /**
     * Package names that had no application info. They are skipped on later cycles without another
     * lookup, or listed under their process name when showAllProcesses is set.
     */
    private Set<String> ignoredPackages = new HashSet<String>();
    private Map<String, String> labelCache = new HashMap<String, String>();
    /**
     * Reused and cleared every cycle. The adapter only ever gets a copy of it.
     */
    public List<CacheItem> results = new ArrayList<CacheItem>(200);
    /**
     * Set by the fragment before start and on header clicks, and read at each sort.
     */
    public Comparator<CacheItem> comparator;
    private final ActivityManager activityManager;

    private Handler handler;

    private View progressView;

    public TopAppsStatsThread(AppListAdapter adapter,
            Context context, Handler handler, View progressView) {
        this.adapter = adapter;
        // Stored for the memory tasks, which query process memory through it.
        activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        updateInterval = PreferenceManager.getDefaultSharedPreferences(context).getInt(
                App.appContext.getString(R.string.settings_app_topapps_updatefreq_key), 1) * 1000;
        packageManager = context.getPackageManager();
        this.handler = handler;
        this.progressView = progressView;
        // Toggles the progress view: GONE becomes VISIBLE, anything else becomes GONE. Each
        // cycle's posted result sets it to GONE.
        if(this.progressView.getVisibility() == View.GONE) {
            this.progressView.setVisibility(View.VISIBLE);
        } else {
            this.progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Loops over the currently running processes and
     * updates the infos about them at the specified interval.
     * All necessary reads are done here.
     */
    @Override
    public final void run() {

        firstRun = true;

        // The name of each process
        String label;

        // The percentage of CPU time each process is using
        float percent;

        // Elements of the list that holds data about the currently running
        // processes
        final List<CacheItem> items = this.results;

        // Stats snapshots
        String beforeStat;
        String afterStat;

        CacheItem item;

        while (running) {

            // Fresh maps each cycle, so no ProcessStats or buffer carries over. Only the second
            // map gets memory readings.
            HashMap<Integer, ProcessStats> snapshotBefore = new HashMap<Integer, ProcessStats>();
            HashMap<Integer, ProcessStats> snapshotAfter = new HashMap<Integer, ProcessStats>();

            // The process list is read once per cycle and used for both samples, so the pids match
            // between the maps.
            Set<CpuInfo.ProcessEntry> processes = CpuInfo.listProcesses();

            collectStats(processes, snapshotBefore, false);

            // Read the CPU stats
            cpuSnapshots[0] = CpuInfo.readAggregateCpuLine();
            // Starts the wider interval used for busyTicks, which runs until currentCpuSnapshot
            // is read after the second collection.
            lastCpuSnapshot = CpuInfo.readAggregateCpuLine();

            // Wait a short time on the first run, the update interval afterwards
            try {
                // firstRun is cleared only when the sleep completes, so an interrupted first sleep
                // keeps the short wait for the next cycle.
                Thread.sleep(firstRun ? 100 : updateInterval);
                firstRun = false;
            } catch (InterruptedException e1) {
            }

            // Read the CPU stats again
            cpuSnapshots[1] = CpuInfo.readAggregateCpuLine();

            // The total CPU percentage use
            float totalCPU = Math.round(CpuInfo.computeCpuUsage(cpuSnapshots[0],
                    cpuSnapshots[1]));

            collectStats(processes, snapshotAfter, true);

            currentCpuSnapshot = CpuInfo.readAggregateCpuLine();

            // Lines are split on single spaces before busyTicks reads them. The tick count is end
            // minus start.
            String[] startCpuLine = lastCpuSnapshot.split(" ");
            String[] endCpuLine = currentCpuSnapshot.split(" ");

            long busyTicks = CpuInfo.busyTicks(endCpuLine) - CpuInfo.busyTicks(startCpuLine);

            items.clear();

            float frequencyRatio = CpuInfo.averageFrequencyRatio(0);

            // Build an entry for each process found in both snapshots
            for(Iterator<CpuInfo.ProcessEntry> iter = processes.iterator(); iter.hasNext(); ) {

                CpuInfo.ProcessEntry next = iter.next();
                // Each process needs a before and an after sample, or it is skipped.
                ProcessStats beforeStats = snapshotBefore.get(next.pid);
                ProcessStats afterStats = snapshotAfter.get(next.pid);

                if (beforeStats == null || afterStats == null) {
                    continue;
                }
                label = next.name;
                // The package name is the text before the first colon: "com.example.app:service"
                // gives "com.example.app".
                final String packageName = label.split(":")[0];
                // Packages already known to lack application info are dropped unless
                // showAllProcesses is set.
                if (ignoredPackages.contains(packageName) && !showAllProcesses) {
                    continue;
                }
                try {
                    item = new CacheItem();

                    String cachedLabel = labelCache.get(packageName);

                    // The package manager is asked only when the package is not already ignored. A
                    // failed lookup jumps to the catch, so that process is left out of this
                    // cycle's list.
                    if (cachedLabel == null && !ignoredPackages.contains(packageName)) {
                        cachedLabel = packageManager
                                .getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                                .loadLabel(packageManager).toString();
                    }

                    beforeStat = beforeStats.statLine;
                    afterStat = afterStats.statLine;

                    // Delta of combined received and sent bytes. For example, before 1000 + 500
                    // and after 1800 + 700 gives 1000.
                    long trafficBytes = (afterStats.rxBytes + afterStats.txBytes) -
                            (beforeStats.rxBytes + beforeStats.txBytes);
                    percent = CpuInfo.scaledCpuUsage(frequencyRatio, beforeStat, afterStat, busyTicks,
                            totalCPU);

                    // Add information about the process to the cache

                    if (label.contains(":"))
                        item.description = label.replaceFirst(
                                "(.*:)(.*)", "$2");

                    // The description set above is the text after the last colon, because the
                    // first group is greedy: "a:b:c" gives "c". Without a label, the name falls
                    // back to the raw process name and packageName stays null.
                    item.name = cachedLabel != null ? cachedLabel : label;
                    item.packageName = cachedLabel != null ? packageName : null;
                    item.percent = percent;
                    // size holds memory bytes. ByLastUsedComparator sorts on the traffic delta
                    // in trafficBytes.
                    item.trafficBytes = trafficBytes;
                    item.size = afterStats.memoryBytes;

                    items.add(item);

                } catch (PackageManager.NameNotFoundException e) {
                    // From now on the package is skipped, or shown under its process name when
                    // showAllProcesses is set.
                    ignoredPackages.add(packageName);
                }

            }

            try {
                // An ArrayIndexOutOfBoundsException from the sort is ignored, and the list keeps
                // whatever order it reached.
                Collections.sort(items, comparator);
            } catch (ArrayIndexOutOfBoundsException e) {

            }


            // Hand the results to the adapter on the handler's thread. Copied here, before the next
            // cycle's items.clear(), so that cannot change the list the adapter shows.
            final List<CacheItem> copy = new ArrayList<CacheItem>(items);
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    adapter.items = copy;
                    adapter.notifyDataSetChanged();
                    progressView.setVisibility(View.GONE);
                }
            });

            // Buffers go back to the pool only after the items are built. The CPU tasks of the
            // next cycle reuse them.
            for (ProcessStats stats : snapshotBefore.values()) {
                bufferPool.release(stats.buffer);
            }
            for (ProcessStats stats : snapshotAfter.values()) {
                bufferPool.release(stats.buffer);
            }
            try {
                // A short pause between cycles, in addition to the sleep between samples.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void collectStats(Set<CpuInfo.ProcessEntry> processes, Map<Integer, ProcessStats> stats, boolean includeMemory) {
        // Half the cores, but at least 2: 8 cores give 4, and 2 cores give 2.
        int poolSize = Math.max(Runtime.getRuntime().availableProcessors() / 2, 2);
        // A new pool each call with an unbounded queue, so every task is accepted and queued.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(poolSize, poolSize, 0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue());

        for (Iterator<CpuInfo.ProcessEntry> iter = processes.iterator(); iter.hasNext(); ) {
            CpuInfo.ProcessEntry next = iter.next();
            // Reuses an entry already in the map. A fresh map gets a new ProcessStats per pid.
            ProcessStats stat = stats.get(next.pid);
            // Resolved once per process and shared by the receive and send tasks.
            int uid = resolveUid(next.pid);
            if(stat == null) {
                stat = new ProcessStats();
                stats.put(next.pid, stat);
            }
            // Three tasks per process, plus a memory task when includeMemory is set. Each writes a
            // different field of the same ProcessStats. The executor calls their run methods on
            // pool threads.
            executor.execute(new CpuUsageThread(next, stat, bufferPool));
            executor.execute(new TrafficRxThread(next, stat, uid));
            executor.execute(new TrafficTxThread(next, stat, uid));
            if(includeMemory)
                executor.execute(new ProcessMemoryThread(activityManager, next, stat));
        }

        // Polls every 10 ms until the completed count reaches twice the process count. With 50
        // processes that is 100. shutdown then lets the queued rest run, and awaitTermination
        // waits up to one minute for them.
        while (executor.getCompletedTaskCount() < processes.size() * 2) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        executor.shutdown();
        try {
            executor.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private int resolveUid(int pid) {
        // A cached 0 cannot be told from a miss, so uid 0 is looked up again on every call.
        int ret = uidCache.get(pid);
        if (ret != 0) {
            return ret;
        }
        try {
            // Looked up by reflection on each uncached call. Any failure, or a null result, falls
            // through to -1.
            Method getUidForPid = android.os.Process.class.getMethod("getUidForPid",
                    int.class);
            getUidForPid.setAccessible(true);
            Integer result = (Integer) getUidForPid.invoke(null, pid);
            if (result != null) {
                uidCache.put(pid, result);
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1; // unknown: no uid's traffic is reported
    }

    /**
     * One per pid per sample. Its fields are filled by separate pool tasks, and buffer stays
     * borrowed until the run loop returns it.
     */
    private static final class ProcessStats {
        byte[] buffer;
        String statLine;
        long rxBytes;
        long txBytes;
        long memoryBytes;
    }

    private static final class CpuUsageThread extends Thread {
        BufferPool<byte[]> bufferPool;
        CpuInfo.ProcessEntry processInfo;
        ProcessStats stats;

        public CpuUsageThread(CpuInfo.ProcessEntry processInfo, ProcessStats stats, BufferPool<byte[]> bufferPool) {
            this.processInfo = processInfo;
            this.stats = stats;
            this.bufferPool = bufferPool;
        }

        @Override
        public final void run() {
            // Borrows a buffer from the pool, or allocates 512 bytes when the pool has none.
            stats.buffer = bufferPool.get();
            if (stats.buffer == null)
                stats.buffer = new byte[512];
            // The line is kept as a string, so the buffer can go back to the pool before the line
            // is used.
            stats.statLine = CpuInfo.readProcessStat(processInfo.pid, stats.buffer);
        }
    }

    private static final class ProcessMemoryThread extends Thread {
        CpuInfo.ProcessEntry processInfo;
        ProcessStats stats;
        ActivityManager activityManager;

        public ProcessMemoryThread(ActivityManager activityManager, CpuInfo.ProcessEntry processInfo, ProcessStats stats) {
            this.processInfo = processInfo;
            this.stats = stats;
            this.activityManager = activityManager;
        }

        @Override
        public final void run() {
            setPriority(Thread.MIN_PRIORITY);
            int[] pids = new int[1];
            pids[0] = processInfo.pid;
            // Queries memory for this single pid, so the result is read at index 0.
            Debug.MemoryInfo[] procMemInfo = activityManager.getProcessMemoryInfo(pids);
            long memoryConsumption = 0;
            memoryConsumption += procMemInfo[0].dalvikPss;
            memoryConsumption += procMemInfo[0].nativePss;
            memoryConsumption += procMemInfo[0].otherPss;

            // Dalvik, native and other PSS are summed in kB and scaled. For example, 10000 + 5000
            // + 2000 kB gives 17,408,000 bytes.
            memoryConsumption *= 1024; // kB to bytes

            stats.memoryBytes = memoryConsumption;

        }
    }

    private static final class TrafficRxThread extends Thread {
        CpuInfo.ProcessEntry processInfo;
        ProcessStats stats;
        int uid;
        public TrafficRxThread(CpuInfo.ProcessEntry processInfo, ProcessStats stats, int uid) {
            this.processInfo = processInfo;
            this.stats = stats;
            this.uid = uid;
        }

        @Override
        public final void run() {
            setPriority(Thread.MIN_PRIORITY);
            // The counters are per uid, so processes sharing a uid report the same traffic. Each
            // fresh ProcessStats starts at zero, so this holds the uid's current received count.
            stats.rxBytes += TrafficStats.getUidRxBytes(uid);
        }
    }

    private static final class TrafficTxThread extends Thread {
        CpuInfo.ProcessEntry processInfo;
        ProcessStats stats;
        int uid;
        public TrafficTxThread(CpuInfo.ProcessEntry processInfo, ProcessStats stats, int uid) {
            this.processInfo = processInfo;
            this.stats = stats;
            this.uid = uid;
        }

        @Override
        public final void run() {
            setPriority(Thread.MIN_PRIORITY);
            // Sent-byte counter for the process's uid, read in each sample. The run loop subtracts
            // it between the two samples.
            stats.txBytes = TrafficStats.getUidTxBytes(uid);
        }
    }
}
