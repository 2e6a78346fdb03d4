package com.welnelin.systemmonitor.scheduler;

import com.welnelin.systemmonitor.backend.CpuInfo;
import com.welnelin.systemmonitor.backend.FormatUtils;

/**
 * Arrays sized coreCount + 1 keep the overall entry at 0 and core n at n + 1. frequencies,
 * minFrequencies and maxFrequencies use the core index directly.
 */
public final class CpuMonitor extends MonitorThread {

    private String[] statsBefore;
    private String[] statsAfter;
    private String[][] statPairs;
    private int coreCount;

    /** Usage of each core, [0] is the overall value */
    public float[] usage;
    /** Current frequency of each core, -1 when offline */
    public int[] frequencies;
    /** Min frequency of each core */
    public int[] minFrequencies;
    /** Max frequency of each core */
    public int[] maxFrequencies;

    public CpuMonitor(long interval, UpdateListener listener) {
        super(interval, listener);

        coreCount = CpuInfo.cpuCount();

        usage = new float[coreCount + 1];
        statPairs = new String[coreCount + 1][2];
        statsBefore = new String[coreCount + 1];
        statsAfter = new String[coreCount + 1];

        frequencies = new int[coreCount];
        minFrequencies = new int[coreCount];
        maxFrequencies = new int[coreCount];

        // The thread starts here, so every array must already be allocated.
        start();
    }

    @Override
    protected final void sample() {
        // These lines become the first half of each pair, taken before the wait.
        CpuInfo.readCpuLines(statsBefore);
        for (int i = 0; i <= coreCount; i++)
            statPairs[i][0] = statsBefore[i];
    }

    @Override
    protected final void process() {
        // These must be filled before the loop below, which scales usage by them.
        for (int i = 0; i < coreCount; i++) {
            frequencies[i] = CpuInfo.cpuCurFreq(i);
            minFrequencies[i] = CpuInfo.cpuMinFreq(i);
            maxFrequencies[i] = CpuInfo.cpuMaxFreq(i);
        }
        CpuInfo.readCpuLines(statsAfter);

        for (int i = 0; i <= coreCount; i++) {
            statPairs[i][1] = statsAfter[i];

            // Entry i of the stat lines maps to core i - 1 in the per-core arrays.
            usage[i] = CpuInfo.computeCpuUsage(statPairs[i][0], statPairs[i][1]);
            if (i == 0) {
                // Weight the overall usage by the ratio of current to max frequency over all cores
                int sum = 0;
                for (int t : frequencies)
                    sum += t;
                int sumTotal = 0;
                for (int t : maxFrequencies)
                    sumTotal += t;
                // Two cores at 1000 and 2000 with max 2000 each give 3000 / 4000, so overall usage
                // is scaled by 0.75. A sumTotal of 0 gives a float division, which yields NaN or
                // Infinity rather than an exception.
                usage[0] *= (float) sum / sumTotal;
            } else if (CpuInfo.isCpuOffline(i - 1)) {
                // Override frequency and usage to signify offline state
                frequencies[i - 1] = -1;
                usage[i] = -1;
            } else {
                // Scale by the core's current frequency relative to its max frequency
                usage[i] *= (float) frequencies[i - 1] / maxFrequencies[i - 1];
            }
        }
    }

    /** @return Formatted usage of the given entry, index 0 is the overall value */
    public final String getUsage(int cpuIndex) {
        return FormatUtils.formatPercentOrOffline(usage[cpuIndex]);
    }

    /** @return The current frequency of the given core */
    public final String getFrequency(int coreIndex) {
        return FormatUtils.formatFrequency(frequencies[coreIndex]);
    }

    /** @return The minimum frequency of the first core */
    public final String getMinFrequency() {
        // Reads core 0 only.
        return FormatUtils.formatFrequency(minFrequencies[0]);
    }

    /** @return The maximum frequency of the first core */
    public final String getMaxFrequency() {
        return FormatUtils.formatFrequency(maxFrequencies[0]);
    }

}
