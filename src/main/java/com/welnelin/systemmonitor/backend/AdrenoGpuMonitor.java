/*
 * Reads Adreno GPU figures from the kgsl sysfs files and reports them through the CpuMonitor
 * overrides. Each find method returns the first listed file that exists and is readable, first
 * trying to make it readable to all users. The list of available clocks is parsed once into static
 * state shared by every instance. The lowest and highest clocks are then taken from that list once
 * it is sorted, and are cached as well. getUsage combines the busy counters, the current clock and
 * that cached highest clock, while getMaxFrequency reads max_gpuclk afresh on every call.
 */
package com.welnelin.systemmonitor.backend;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

/**
 * GPU monitor for Adreno (kgsl) devices that fills the CpuMonitor interface: usage, current clock,
 * lowest available clock and max_gpuclk.
 */
public class AdrenoGpuMonitor extends CpuMonitor {

    /**
     * Integer.MIN_VALUE means "not computed yet". These fields are static, so the first successful
     * lookup serves every instance.
     */
    private static int minFrequency = Integer.MIN_VALUE;
    private static int maxFrequency = Integer.MIN_VALUE;
    /**
     * Filled by readFrequencies and returned as the same array afterwards, so the Arrays.sort
     * calls below reorder this cache in place.
     */
    private static Integer[] frequencies;

    /**
     * Each of these arrays is searched in order by its find method.
     */
    static final File[] busyFiles = new File[] {
            new File("/sys/class/kgsl/kgsl-3d0/gpubusy"),
    };

    static final File[] clockFiles = new File[] {
            new File("/sys/class/kgsl/kgsl-3d0/gpuclk"),
    };

    static final File[] frequencyFiles = new File[] {
            new File("/sys/class/kgsl/kgsl-3d0/gpu_available_frequencies")
    };

    static final File[] maxClockFiles = new File[] {
            new File("/sys/class/kgsl/kgsl-3d0/max_gpuclk"),
    };

    private static File findBusyFile() {
        for (File f : busyFiles) {
            // setReadable(true, false) asks for read permission for everyone; if that also fails,
            // the next candidate is tried.
            if (f.exists() && (f.canRead() || f.setReadable(true, false))) {
                return f;
            }
        }
        return null;
    }

    private static File findClockFile() {
        for (File f : clockFiles) {
            if (f.exists() && (f.canRead() || f.setReadable(true, false))) {
                return f;
            }
        }
        return null;
    }

    private static File findMaxClockFile() {
        for (File f : maxClockFiles) {
            if (f.exists() && (f.canRead() || f.setReadable(true, false))) {
                return f;
            }
        }
        return null;
    }

    private static File findFrequenciesFile() {
        for (File f : frequencyFiles) {
            if (f.exists() && (f.canRead() || f.setReadable(true, false))) {
                return f;
            }
        }

        return null;
    }

    @Override
    public final float getUsage() {
        try {
            // gpubusy holds two whitespace-separated counts: busy time first, then total time.
            final String s = FileUtils.readFileToString(findBusyFile()).trim();
            final String[] parts = s.split("\\s+");
            final int active = Integer.parseInt(parts[0]);
            final int total = Integer.parseInt(parts[1]);

            // A zero total would divide by zero, so an idle or reset counter reports 0 instead.
            if (total == 0) {
                return 0;
            }

            // Busy share as a percentage. For example, "300 1000" gives 30; at 300000000 of a
            // 600000000 maximum clock, the returned value is 30 * 0.5 = 15.
            final float adrenoUsage = ((float) active / total) * 100.0f;
            final float freq = getFrequency();
            // getFrequency signals a read or parse failure with -1, and that value is passed on.
            if (freq < 0) {
                return -1.0F;
            }

            final int maxFreq;
            if (maxFrequency != Integer.MIN_VALUE) {
                maxFreq = maxFrequency;
            }
            else {
                final Integer[] freqs = readFrequencies();
                if (freqs == null) {
                    return -1.0F;
                }
                // Sorting ascending puts the highest clock last. The order persists in the shared
                // cache, which getMinFrequency also relies on.
                Arrays.sort(freqs);
                maxFrequency = maxFreq = freqs[freqs.length - 1];
            }

            // Busy percentage scaled by the current clock relative to the highest available clock
            return (freq / maxFreq) * adrenoUsage;
        } catch (IOException e) {
            e.printStackTrace();
            return -1.0F;
        }
    }

    @Override
    public final int getFrequency() {
        try {
            // The file is trimmed and parsed as a whole. Any exception, including a parse error,
            // yields -1.
            final String s = FileUtils.readFileToString(findClockFile()).trim();
            return Integer.parseInt(s);
        } catch (Exception e) {
            return -1;
        }
    }

    private static Integer[] readFrequencies() {
        if (frequencies != null) {
            return frequencies;
        }

        try {
            final String s = FileUtils.readFileToString(findFrequenciesFile()).trim();
            final String[] parts = s.split("\\s+");
            // The array is built with one slot per whitespace-separated token and is assigned to
            // the cache before parsing.
            frequencies = new Integer[parts.length];
            for (int i = 0; i < parts.length; i++) {
                frequencies[i] = Integer.parseInt(parts[i]);
            }
            return frequencies;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the lowest available clock, cached after the first call, or -1 when the list can't
     * be read.
     */
    @Override
    public final int getMinFrequency() {
        final int minFreq;
        if (minFrequency != Integer.MIN_VALUE) {
            minFreq = minFrequency;
        }
        else {
            final Integer[] freqs = readFrequencies();
            if (freqs == null) {
                return -1;
            }
            // After an ascending sort, index 0 holds the lowest clock.
            Arrays.sort(freqs);
            minFrequency = minFreq = freqs[0];
        }

        return minFreq;
    }

    @Override
    public final int getMaxFrequency() {
        try {
            // Not cached: the file is read on each call, separately from the available-frequency
            // list that getUsage uses.
            final String s = FileUtils.readFileToString(findMaxClockFile()).trim();
            return Integer.parseInt(s);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public final boolean isSupported() {
        // All four files must be found. Each check may also change file permissions through
        // setReadable.
        return findFrequenciesFile() != null && findBusyFile() != null
            && findClockFile() != null && findMaxClockFile() != null;
    }
}
