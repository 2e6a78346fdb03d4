/*
 * Keeps running totals of battery charge and discharge time in a nine-entry long array that
 * BatteryService stores under the name STATS. record is fed each battery reading. It moves a
 * time-and-level mark and adds whole-percent steps to the totals of the current plug state and of
 * the current cycle. reset clears the totals it is asked to clear, and the getters load the array
 * and divide time by steps. Both writers hold the class lock, so their load, change and save
 * sequences never interleave.
 */
package com.welnelin.systemmonitor.battery;

import android.content.Context;

/**
 * Charge and discharge speeds, in milliseconds per percent, kept by BatteryService in its private
 * files. Only whole steps count: the time from one level change to the next one in the direction
 * of the plug state. -1 means that no step has been recorded.
 */
public class BatteryStatsHelper {

    static final String STATS = "stats";

    /**
     * Indexes into the stored array. Each steps index is its time index plus one, which record
     * relies on when it writes at + 1.
     */
    private static final int CHARGE_MS = 0, CHARGE_STEPS = 1, DISCHARGE_MS = 2, DISCHARGE_STEPS = 3,
            CYCLE_MS = 4, CYCLE_STEPS = 5, MARK_TIME = 6, MARK_LEVEL = 7, PLUGGED = 8;

    /** Average over all steps since the last reset, for charging or for discharging. */
    public static long getAverageTimePerPercent(Context context, boolean charging) {
        long[] stats = load(context);
        return perPercent(stats[charging ? CHARGE_MS : DISCHARGE_MS], stats[charging ? CHARGE_STEPS : DISCHARGE_STEPS]);
    }

    /** Average over the steps since the plug state last changed. */
    public static long getCurrentTimePerPercent(Context context) {
        long[] stats = load(context);
        return perPercent(stats[CYCLE_MS], stats[CYCLE_STEPS]);
    }

    private static long perPercent(long ms, long steps) {
        // Never 0 when there are steps: 500 ms over 1000 steps divides to 0 and is raised to 1.
        return steps == 0 ? -1 : Math.max(1, ms / steps);
    }

    private static long[] load(Context context) {
        // The stored object must be a long[] in the layout above, since it is cast without a
        // check.
        long[] stats = (long[]) BatteryService.loadObject(context, BatteryService.DIR, STATS);
        // No mark time yet (-1) and no plug state yet (-1).
        return stats != null ? stats : new long[]{0, 0, 0, 0, 0, 0, -1, 0, -1};
    }

    /**
     * A plug state change starts a new cycle. The first level change after it only sets the mark,
     * since the cycle began part way through a percent.
     */
    static synchronized void record(Context context, BatteryInfo info, long now) {
        long[] stats = load(context);
        long plugged = info.charging ? 1 : 0;
        // A fresh array holds -1 here, which matches neither 0 nor 1, so the first reading always
        // starts a cycle.
        if (stats[PLUGGED] != plugged) {
            stats[PLUGGED] = plugged;
            stats[CYCLE_MS] = stats[CYCLE_STEPS] = 0;
            stats[MARK_TIME] = -1;
            stats[MARK_LEVEL] = info.level;
        } else if (info.level != stats[MARK_LEVEL]) {
            // Counted in the direction of the plug state. Charging from 50 to 52 gives 2.
            // Discharging from 50 to 52 gives -2, which adds nothing but still moves the mark.
            long steps = info.charging ? info.level - stats[MARK_LEVEL] : stats[MARK_LEVEL] - info.level;
            if (steps > 0 && stats[MARK_TIME] != -1) {
                int at = info.charging ? CHARGE_MS : DISCHARGE_MS;
                // Example: with the mark at 1000 ms and level 50, a charging reading of 52 at
                // 121000 ms adds 120000 ms and 2 steps, or 60000 ms per percent.
                stats[at] += now - stats[MARK_TIME];
                stats[at + 1] += steps;
                stats[CYCLE_MS] += now - stats[MARK_TIME];
                stats[CYCLE_STEPS] += steps;
            }
            stats[MARK_TIME] = now;
            stats[MARK_LEVEL] = info.level;
        }
        BatteryService.saveObject(context, BatteryService.DIR, STATS, stats);
    }

    /** Clears the charge and/or discharge totals, and the current cycle when asked. */
    static synchronized void reset(Context context, boolean charge, boolean discharge, boolean cycle) {
        long[] stats = load(context);
        if (charge) {
            stats[CHARGE_MS] = stats[CHARGE_STEPS] = 0;
        }
        if (discharge) {
            stats[DISCHARGE_MS] = stats[DISCHARGE_STEPS] = 0;
        }
        if (cycle) {
            stats[CYCLE_MS] = stats[CYCLE_STEPS] = 0;
        }
        BatteryService.saveObject(context, BatteryService.DIR, STATS, stats);
    }
}
