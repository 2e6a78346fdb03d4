/*
 * Reads Mali GPU figures from platform sysfs files and reports them through the CpuMonitor
 * overrides. One file serves two purposes: its first line gives the current clock and its second
 * line the table of available clocks. The values in it are multiplied by 1000 * 1000 to give the
 * Hz figures returned. The table is parsed once into static state, and the lowest and highest
 * clocks taken from it are cached as well. getUsage scales the dvfs utilisation figure by the
 * current clock relative to that cached highest clock.
 */
package com.welnelin.systemmonitor.backend;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class MaliGpuMonitor extends CpuMonitor {

    /**
     * The same path as frequencyTableFile; the two fields read different lines of it.
     */
    private static final File currentClockFile = new File("/sys/devices/platform/mali.0/clock");

    private static final File frequencyTableFile = new File("/sys/devices/platform/mali.0/clock");

    private static final File dvfsFile = new File("/sys/devices/platform/mali.0/dvfs");

    private static int minFrequency = Integer.MIN_VALUE;
    private static int maxFrequency = Integer.MIN_VALUE;

    private static Integer[] frequencies;

    /**
     * Returns the file only if it exists and is, or can be made, readable to everyone; otherwise
     * it returns null.
     */
    private static File checkReadable(File file) {
        if (file.exists() && (file.canRead() || file.setReadable(true, false))) {
            return file;
        }

        return null;
    }

    @Override
    public final float getUsage() {
        float usage = -1;
        try {
            // Removing newlines, carriage returns and tabs turns the file into one line. The
            // greedy prefix then replaces everything up to the last "utilisation:" plus the one to
            // three digits that follow with just those digits. Text after the digits is kept, so
            // parseInt succeeds only when the number ends the file.
            final String result = FileUtils.readFileToString(checkReadable(dvfsFile))
                .replaceAll("\\n", "").replaceAll("\\r", "")
                .replaceAll("\\t", "").replaceFirst("(.*utilisation:)(\\d{1,3})", "$2");
            final float freq = getFrequency();
            if (freq < 0) {
                return usage;
            }
            // Example: utilisation 50 at 200 MHz out of a 400 MHz maximum gives 50 * 0.5 = 25.
            // freq is a float, so the ratio is not truncated.
            usage = Integer.parseInt(result) * (freq/computeMaxFrequency());
        } catch (Exception e) {}
        return usage;
    }

    @Override
    public final int getFrequency() {
        int hz = -1;
        try {
            // Takes the first line and keeps its first run of three or more digits. For example,
            // "x 400 y" becomes "400", which becomes 400000000 Hz.
            final String result = FileUtils.readFileToString(checkReadable(currentClockFile))
                .split("\\n")[0].replaceFirst("(.*?)(\\d{3,})(.*)", "$2");
            hz = Integer.parseInt(result) * 1000 * 1000;
        } catch (Exception e) {}
        return hz;
    }

    private static Integer[] loadFrequencies() {
        if (frequencies != null) {
            return frequencies;
        }

        try {
            // The second line is scanned for every run of digits, and each run becomes one entry
            // of the table.
            final String frequencyTable = FileUtils.readFileToString(checkReadable(frequencyTableFile))
                    .split("\\n")[1];
            final List<Integer> freqs = new LinkedList<Integer>();
            final Matcher m = Pattern.compile("\\d+").matcher(frequencyTable);
            while (m.find()) {
                freqs.add(Integer.parseInt(m.group()));
            }
            frequencies = freqs.toArray(new Integer[freqs.size()]);
            return frequencies;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public final int getMinFrequency() {
        final int minFreq;
        if (minFrequency != Integer.MIN_VALUE) {
            minFreq = minFrequency;
        }
        else {
            final Integer[] freqs = loadFrequencies();
            // Sorting ascending places the lowest clock at index 0. The sorted order persists in
            // the shared cache that computeMaxFrequency also reads.
            Arrays.sort(freqs);
            minFrequency = minFreq = freqs[0] * 1000 * 1000;
        }

        return minFreq;
    }

    private static int computeMaxFrequency() {
        final int maxFreq;
        if (maxFrequency != Integer.MIN_VALUE) {
            maxFreq = maxFrequency;
        }
        else {
            final Integer[] freqs = loadFrequencies();
            Arrays.sort(freqs);
            // After the ascending sort, the last element is the highest clock.
            maxFrequency = maxFreq = freqs[freqs.length-1] * 1000 * 1000;
        }

        return maxFreq;
    }

    @Override
    public final int getMaxFrequency() {
        return computeMaxFrequency();
    }

    @Override
    public final boolean isSupported() {
        // Needs at least two parsed clocks as well as all three files. A second call to
        // loadFrequencies returns the cached array.
        return checkReadable(frequencyTableFile) != null && loadFrequencies() != null
            && loadFrequencies().length > 1 && checkReadable(dvfsFile) != null
            && checkReadable(currentClockFile) != null && checkReadable(frequencyTableFile) != null;
    }
}
