/*
 * Estimates RAM use entirely in sample(); process() is empty. It parses MemTotal, MemFree and
 * Cached from /proc/meminfo into a reusable MemInfoBuffer, counts free plus cached memory above
 * the system low-memory threshold as available, and adds the proportional set size of background
 * processes. The results are stored in megabytes along with a used percentage, and the getters
 * format them. The low-memory threshold is read once, in the constructor, from ActivityManager.
 */
package com.welnelin.systemmonitor.scheduler;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.StrictMode;

import com.welnelin.systemmonitor.backend.FormatUtils;
import com.welnelin.systemmonitor.backend.memory.MemInfoBuffer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class MemoryMonitor extends MonitorThread {

    private Context context;

    private ActivityManager activityManager;
    private MemInfoBuffer memInfo;
    /**
     * In bytes, as ActivityManager.MemoryInfo.threshold reports it; it is never refreshed after
     * construction.
     */
    private long lowMemThreshold;

    public float usagePercent;
    public long used, available, total;

    public MemoryMonitor(long interval, UpdateListener listener, Context context) {
        super(interval, listener);

        this.context = context;
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        this.memInfo = new MemInfoBuffer();

        // Low memory threshold
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        this.lowMemThreshold = memoryInfo.threshold;

        start();
    }

    @Override
    protected final void sample() {
        // Parse MemTotal, MemFree and Cached from /proc/meminfo
        MemInfoBuffer memInfo = this.memInfo;
        // Lets this thread read the proc file without a StrictMode disk-read violation; the saved
        // policy is restored in finally, even when the read fails.
        StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskReads();
        try {
            // Zeroed first, so a failed or partial read leaves zeros rather than the previous
            // cycle's values.
            memInfo.total = 0;
            memInfo.free = 0;
            memInfo.cached = 0;
            FileInputStream is = new FileInputStream("/proc/meminfo");
            // A single read fills at most the buffer's length; a shorter file gives a smaller len,
            // and -1 on end of stream skips the loop.
            int len = is.read(memInfo.data);
            is.close();
            final int BUFLEN = memInfo.data.length;
            int count = 0;
            // Stops once all three keys are found. After each check the inner while moves i to the
            // newline and the loop's i++ moves it to the next line start, so keys match only at
            // line starts and "SwapCached" is not taken for "Cached".
            for (int i = 0; i < len && count < 3; i++) {
                if (MemInfoBuffer.matchesAt(memInfo.data, i, "MemTotal")) {
                    // Skips the key name, which is eight characters long, before parseValue reads
                    // the number.
                    i += 8;
                    memInfo.total = MemInfoBuffer.parseValue(memInfo.data, i);
                    count++;
                } else if (MemInfoBuffer.matchesAt(memInfo.data, i, "MemFree")) {
                    i += 7;
                    memInfo.free = MemInfoBuffer.parseValue(memInfo.data, i);
                    count++;
                } else if (MemInfoBuffer.matchesAt(memInfo.data, i, "Cached")) {
                    i += 6;
                    memInfo.cached = MemInfoBuffer.parseValue(memInfo.data, i);
                    count++;
                }
                // Advances to the end of the current line; bounded by the buffer length rather
                // than by len.
                while (i < BUFLEN && memInfo.data[i] != '\n') {
                    i++;
                }
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            StrictMode.setThreadPolicy(savedPolicy);
        }

        // Free plus cached bytes above the low memory threshold
        long bytes = memInfo.free + memInfo.cached - lowMemThreshold;
        // When free plus cached is below the threshold, available is clamped to zero instead of
        // going negative.
        if (bytes < 0) {
            bytes = 0;
        }

        // Add the memory held by background processes
        List<ActivityManager.RunningAppProcessInfo> appProcs = activityManager.getRunningAppProcesses();
        Set<Integer> pids = new HashSet<Integer>();
        for (ActivityManager.RunningAppProcessInfo procInfo : appProcs) {
            // Only processes ranked IMPORTANCE_BACKGROUND count, and the set drops duplicate pids.
            if (procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                pids.add(procInfo.pid);
            }
        }
        // getProcessMemoryInfo takes a primitive int array, so the set is copied into one.
        int[] pidsArray = new int[pids.size()];
        int pidsIdx = 0;
        for (int pid : pids) {
            pidsArray[pidsIdx++] = pid;
        }
        for (Debug.MemoryInfo procMemInfo : activityManager.getProcessMemoryInfo(pidsArray)) {
            // The PSS fields are in kilobytes. For example, 2048 + 1024 + 512 kB makes 3,670,016
            // bytes.
            bytes += (procMemInfo.otherPss + procMemInfo.dalvikPss + procMemInfo.nativePss) * 1024;
        }

        // Each value is divided by 1024 twice. 3,221,225,472 bytes give 3072.
        available = bytes / 1024 / 1024;
        total = memInfo.total / 1024 / 1024; // MB
        // The used figure can go negative if available, swelled by background PSS, exceeds the
        // total.
        used = total - available;

        // Divides in double, so 1536 used of 3072 total gives 50.0.
        usagePercent = (float) (used / (double) total * 100.0);
    }

    @Override
    protected final void process() {

    }

    public final String getUsageText() {
        return String.format(Locale.getDefault(), "%.0f%%", usagePercent);
    }

    public final String getUsedText() {
        return FormatUtils.formatSizeMb(used);
    }

    public final String getAvailableText() {
        return FormatUtils.formatSizeMb(available);
    }

    public final String getTotalText() {
        return FormatUtils.formatSizeMb(total);
    }
}
