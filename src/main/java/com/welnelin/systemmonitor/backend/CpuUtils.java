/*
 * Reads CPU, process and frequency counters from /proc and /sys and turns pairs of snapshots into
 * usage percentages. Callers read a line with readSystemStat or readProcessStat, wait, read again,
 * then pass both strings to getSystemCpuUsage or getProcessCpuUsage. Process usage is further
 * scaled by the ratio of current to maximum core frequencies. Time-in-state figures come from the
 * timeInState file plus a deep-sleep entry. resetTimeInStates stores current totals in default
 * shared preferences as a baseline that getTimeInStates later subtracts. A core argument of 0
 * means all cores in the stat and multiplier methods, while the frequency getters take the
 * kernel's zero-based core number.
 */
package com.welnelin.systemmonitor.backend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * The DefaultLocale suppression covers the String.format calls that build sysfs paths from core
 * numbers using the default locale.
 */
@SuppressLint("DefaultLocale")
public final class CpuUtils {

    private static final String CPU_DIR = "/sys/devices/system/cpu";
    private static final File PROC_DIR = new File("/proc");
    /**
     * Each path template takes the zero-based core number through %d. The scaling files hold the
     * governor's current limits and the cpuinfo files the hardware limits, both in kHz.
     */
    private static final String MIN_SCALING_FREQ_PATH = CPU_DIR + "/cpu%d/cpufreq/scaling_min_freq";
	private static final String MAX_INFO_FREQ_PATH = CPU_DIR + "/cpu%d/cpufreq/cpuinfo_max_freq";
    private static final String MAX_SCALING_FREQ_PATH = CPU_DIR + "/cpu%d/cpufreq/scaling_max_freq";
    private static final String MIN_INFO_FREQ_PATH = CPU_DIR + "/cpu%d/cpufreq/cpuinfo_min_freq";
    private static final String CUR_FREQ_PATH = CPU_DIR + "/cpu%d/cpufreq/scaling_cur_freq";
    private static final String ONLINE_PATH = "/sys/devices/system/cpu/cpu%d/online";
    /**
     * Public and reassignable; getStates and getTimeInStates read this file, whose lines are a
     * frequency and a time in 10 ms units, and by default it points at cpu0 only.
     */
    public static String timeInState = CPU_DIR + "/cpu0/cpufreq/stats/time_in_state";

    /**
     * Returns the /proc/stat counters for core 0 (the aggregate line) or for core n (the line of
     * kernel cpu n-1), with the first five characters, the label and its padding, cut off; e.g.
     * 'cpu0 10 0 5 100 2' becomes '10 0 5 100 2'. Returns null if no line matches or the file
     * cannot be read.
     */
    public static String readSystemStat(int core) {
        String res = null;

        try {
            BufferedReader reader = new BufferedReader(new FileReader(new File("/proc/stat")));
            String line = reader.readLine();

            while (line != null) {
                if (core == 0) {
                    // The trailing space keeps the aggregate 'cpu ' pattern from matching per-core
                    // lines such as 'cpu0'.
                    if (line.contains("cpu ")) {
                        res = line;
                        break;
                    }
                } else if (line.contains("cpu" + (core - 1) + " ")) {
                    res = line;
                    break;
                }
                line = reader.readLine();
            }

            reader.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        if (res != null) {
            res = res.substring(5);
        }

        return res;
    }

    /**
     * Returns -1 when either snapshot is null, and 0 when any field fails to parse, total time did
     * not grow or busy time fell. Otherwise it returns the busy delta over the total delta times
     * 100; e.g. busy 100 and idle 900 before, busy 150 and idle 1000 after give 50 / 150 * 100 =
     * 33.3.
     */
    public static float getSystemCpuUsage(String before, String after) {
        float percentage = -1.0f;

        if (before == null || after == null) {
            return percentage;
        }

        percentage = 0.0f;

        String[] toks = before.split(" ");

        long idle1 = getSystemIdleTime(toks);
        long cpu1 = getSystemBusyTime(toks);

        toks = after.split(" ");

        long idle2 = getSystemIdleTime(toks);
        long cpu2 = getSystemBusyTime(toks);

        if (idle1 >= 0 && cpu1 >= 0 && idle2 >= 0 && cpu2 >= 0) {
            if ((cpu2 + idle2) > (cpu1 + idle1) && cpu2 >= cpu1) {
                percentage = (float) (cpu2 - cpu1) /
                        ((cpu2 + idle2) - (cpu1 + idle1)) * 100.f;

            }
        }

        return percentage;

    }

    /**
     * Sums every field except index 3, the idle column, so iowait and the rest count as busy; e.g.
     * '10 0 5 100 2' gives 17. Any non-numeric token makes the result -1.
     */
    public static long getSystemBusyTime(String[] toks) {

        long time = 0;
        for (int i = 0; i < toks.length; i++) {
            if (i != 3) {
                try {
                    time += Long.parseLong(toks[i]);
                } catch (NumberFormatException ex) {
                    return -1;
                }
            }
        }
        return time;
    }

    /**
     * Index 3 is the idle column once the label is stripped; a non-numeric value leaves -1, which
     * getSystemCpuUsage treats as unusable.
     */
    public static long getSystemIdleTime(String[] toks) {
        long idle = -1;
        try {
            idle = Long.parseLong(toks[3]);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        return idle;
    }

    /**
     * Returns the whole first line of /proc/<pid>/stat, or null if the read fails.
     */
    public static String readProcessStat(int pid) {
        String line = null;

        try {
            RandomAccessFile mStatsFile = new RandomAccessFile("/proc/" + pid
                    + "/stat", "r");
            line = mStatsFile.readLine();
            mStatsFile.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return line;
    }

    /**
     * Core 0 gives the sum of all cores' current frequencies over the sum of their maximums, and
     * core n gives kernel cpu n-1's own ratio. Example: two cores at 1000000 and 500000 kHz, each
     * with a maximum of 2000000, yield 1500000 / 4000000 = 0.375.
     */
    public static float getCpuFrequencyMultiplier(int core) {
        if (core == 0) {
            int cpus = getNumCpus();
            int[] curFrequency = new int[cpus];
            int[] maxFrequency = new int[cpus];
            int i = 0;
            // one pass per core
            for (int k = core; k < cpus; ++k, ++i) {
                curFrequency[i] = getCpuFreqCur(i);
                maxFrequency[i] = getCpuFreqMax(i);
            }
            int curSum = 0, maxSum = 0;
            for (int n : curFrequency) {
                curSum += n;
            }
            for (int p : maxFrequency) {
                maxSum += p;
            }

            return (float) curSum / (float) maxSum;
        } else {
            int cur = getCpuFreqCur(core - 1);
            int max = getCpuFreqMax(core - 1);
            return (float) cur / (float) max;
        }
    }

    /**
     * Turns the growth of a process's utime plus stime between two stat lines into a percentage of
     * uptime, which must be in the same tick units. The result is then scaled by the all-core
     * frequency multiplier; e.g. 20 ticks over an uptime of 100 give 20, and a multiplier of 0.5
     * brings that to 10. Any exception, such as from a null or short line, returns 0.
     */
    public static float getProcessCpuUsage(String before, String after, long uptime) {
        float percentage = 0.f;
        try {
            String[] toks = before.split(" ");

            long cpu1 = getProcessCpuTime(toks);

            toks = after.split(" ");

            long cpu2 = getProcessCpuTime(toks);
            float usage = 0.f;

            if (cpu1 >= 0 && cpu2 >= cpu1 && uptime > 0.0) {
                usage = 100.f * (cpu2 - cpu1) / (float) uptime;
            }

            usage = Math.max(0, usage);

            // adjust to freq multiplier
            percentage = getCpuFrequencyMultiplier(0) * usage;
        } catch (Exception ignored) {
        }

        return percentage;
    }

    /**
     * Indices 13 and 14 are utime and stime in clock ticks, counting the pid as index 0 in proc(5)
     * field order.
     */
    public static long getProcessCpuTime(String[] toks) {
        return Long.parseLong(toks[13]) + Long.parseLong(toks[14]);
    }

    /**
     * Indices 15 and 16 are cutime and cstime, the ticks of waited-for children.
     */
    public static long getProcessChildrenCpuTime(String[] toks) {
        return Long.parseLong(toks[15]) + Long.parseLong(toks[16]);
    }

    /**
     * Takes the second space-separated token, the command name, and drops the parentheses around
     * it; e.g. '42 (sh) S ...' gives 'sh'. A missing parenthesis leaves that end untrimmed, and a
     * line of one token gives an empty string.
     */
    public static CharSequence getProcessName(int pid) {
        String statData = SysFileReader.readFirstLine("/proc/" + pid + "/stat");

        String ret = "";
        String[] parts = statData.split(" ");

        if (parts.length > 1) {
            ret = parts[1];
            int start = ret.indexOf('(');
            int end = ret.indexOf(')');

            start = ((start == -1) ? 0 : start + 1);
            end = ((end == -1) ? ret.length() : end);

            ret = ret.substring(start, end);
        }

        return ret;
    }

    /**
     * Index 22 is vsize, the virtual memory size in bytes; a line of one token or fewer returns 0.
     */
    public static long getProcessMemory(int pid) {
        String statData = SysFileReader.readFirstLine("/proc/" + pid + "/stat");

        String[] parts = statData.split(" ");

        if (parts.length > 1) {
            return Long.parseLong(parts[22]);
        }

        return 0;
    }

    public static int getCpuFreqMin() {
        return getCpuFreqMin(0);
    }

    public static int getCpuFreqMax() {
        return getCpuFreqMax(0);
    }

    public static int getCpuFreqCur() {
        return getCpuFreqCur(0);
    }

    /**
     * The online file holds 1 or 0; only 0 counts as offline, and non-numeric content throws
     * NumberFormatException.
     */
    public static boolean isCpuOffline(int core) {
        String path = String.format(ONLINE_PATH, core);
        String onLine = SysFileReader.readFirstLine(path);
        int online = Integer.parseInt(onLine);
        return online == 0;
    }

	/**
	 * Reads the scaling minimum and falls back to the cpuinfo minimum when that value is 0 or
	 * negative.
	 */
	public static int getCpuFreqMin(int core) {
        int freq = Integer.parseInt(SysFileReader
                .readFirstLine(String.format(MIN_SCALING_FREQ_PATH, core)));
        if (freq <= 0) {
            // cant read min freq; assume cpuinfo
            freq = Integer.parseInt(SysFileReader
                    .readFirstLine(String.format(MIN_INFO_FREQ_PATH, core)));
        }

        return freq;
    }

	/**
	 * Same fallback as getCpuFreqMin, on the maximum files; getCpuFrequencyMultiplier divides by
	 * these values.
	 */
	public static int getCpuFreqMax(int core) {
        int freq = Integer.parseInt(SysFileReader
                .readFirstLine(String.format(MAX_SCALING_FREQ_PATH, core)));
        if (freq <= 0) {
            // fall back to cpuinfo
            freq = Integer.parseInt(SysFileReader
                    .readFirstLine(String.format(MAX_INFO_FREQ_PATH, core)));
        }

        return freq;
    }

	/**
	 * Unlike the min and max getters, there is no fallback: the scaling current frequency is
	 * parsed as read.
	 */
	public static int getCpuFreqCur(int core) {
        return Integer.parseInt(SysFileReader.readFirstLine(String.format(
					CUR_FREQ_PATH, core)));
    }
	

	
	/**
	 * Counts entries of the cpu directory named 'cpu' followed by a digit, so cpu0 and cpu7 count
	 * while cpufreq and cpuidle do not. Names shorter than four characters get the non-digit 'k'
	 * and are rejected.
	 */
	public static int getNumCpus() {
        String[] contents = new File(CPU_DIR).list();
        int cores = 0;

        for (String core : contents) {
            char digit = 'k';
            if (core.length() >= 4) {
                digit = core.charAt(3);
            }

            boolean validCore = digit >= '0' && digit <= '9';
            if (core.startsWith("cpu") && validCore) {
                ++cores;
            }
        }

        return cores;
    }

    /**
     * Every all-digit name under /proc is a process id; other entries such as self or meminfo fail
     * to parse and are skipped. The order is that of File.list, which is unspecified.
     */
    public static List<Integer> getPids() {
        List<Integer> ret = new ArrayList<Integer>();

        for (String fileName : PROC_DIR.list()) {
            try {
                Integer pid = Integer.parseInt(fileName);
                ret.add(pid);
            } catch (Exception ignored) {
            }
        }

        return ret;
    }

    /**
     * Same scan as getPids, collected into a HashSet for membership tests.
     */
    public static Set<Integer> getPidsSet() {
        Set<Integer> ret = new HashSet<Integer>();

        for (String fileName : PROC_DIR.list()) {
            try {
                Integer pid = Integer.parseInt(fileName);
                ret.add(pid);
            } catch (Exception ignored) {
            }
        }

        return ret;
    }

    /**
     * Returns the text between the first '(' and the last ')' of a stat line's second token;
     * unlike getProcessName it throws when the closing parenthesis is missing.
     */
    @SuppressWarnings("boxing")
	public static String getPidName(String state) {
        String name = state.split(" ")[1];
        return name.substring(name.indexOf('(') + 1, name.lastIndexOf(')'));
    }

	/**
	 * Weights the process usage by the system's busy share; e.g. a system usage of 50 and a
	 * process usage of 20 give 0.5 * 20 = 10.
	 */
	public static float getProcessCpuUsage(String before, String after, long diff,
			float systemCpuUsage) {
        return systemCpuUsage / 100.f * getProcessCpuUsage(before, after, diff);
    }

    /**
     * Stores each state's current total in milliseconds under its frequency as a string key, '0'
     * for deep sleep, so that later getTimeInStates calls report only the time accumulated since
     * this call. commit writes synchronously.
     */
    public static void resetTimeInStates(Context context) throws IOException {
        List<CpuTimeInStateItem> states = getStates();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        for (CpuTimeInStateItem state : states) {
            editor.putLong("" + state.frequency, state.time);
        }

        editor.commit();
    }

    /**
     * Builds the raw list: a deep-sleep entry first, then one entry per timeInState line, with its
     * time multiplied by 10 to turn 10 ms units into the milliseconds getDeepSleepTime uses.
     */
    private static List<CpuTimeInStateItem> getStates() throws IOException {
        List<CpuTimeInStateItem> output = new LinkedList<CpuTimeInStateItem>();

        BufferedReader br = new BufferedReader(new FileReader(timeInState));

        long deepSleep = Math.max(0, getDeepSleepTime());
        output.add(new CpuTimeInStateItem(0, deepSleep));

        String line;
        while ((line = br.readLine()) != null) {
            String[] itemSplit = line.split(" ");
            CpuTimeInStateItem item =
                    new CpuTimeInStateItem(Integer.parseInt(itemSplit[0]),
                            Math.max(0, Long.parseLong(itemSplit[1])*10));
            output.add(item);
        }

        br.close();
        return output;
    }

    /**
     * Reads the same counters as getStates, subtracts the stored baselines and clamps at 0, then
     * computes each share of the total. Every entry under 1% is dropped, and percentages are
     * recomputed over the rest so they sum to 100. Example: 900, 50 and 8 ms give the last one
     * 0.8%, so it is removed, leaving 900 / 950 = 94.7% and 50 / 950 = 5.3%.
     */
    public static List<CpuTimeInStateItem> getTimeInStates(Context context) throws FileNotFoundException,
            IOException {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        List<CpuTimeInStateItem> output = new LinkedList<CpuTimeInStateItem>();

        BufferedReader br = new BufferedReader(new FileReader(timeInState));

        long deepSleep = Math.max(0, getDeepSleepTime() - sp.getLong("0", 0));
        output.add(new CpuTimeInStateItem(0, deepSleep));
        long totalTime = deepSleep;

        String line;
        while ((line = br.readLine()) != null) {
            String[] itemSplit = line.split(" ");
            int freq = Integer.parseInt(itemSplit[0]);
            long time = Integer.parseInt(itemSplit[1]);
            time = Math.max(0, time*10 - sp.getLong("" + freq, 0));
            CpuTimeInStateItem item = new CpuTimeInStateItem(freq, time);
            output.add(item);
            totalTime += item.time;
        }

        // Removal goes through the iterator so the list can shrink during the pass.
        for (Iterator<CpuTimeInStateItem> it = output.iterator(); it.hasNext(); ) {
            CpuTimeInStateItem item = it.next();
            item.percentage = (float) (item.time / (double) totalTime * 100.0);
            if (item.percentage < 1.f) {
                it.remove();
            }
        }
        totalTime = 0L;
        for (CpuTimeInStateItem item : output) {
            totalTime += item.time;
        }
        for (Iterator<CpuTimeInStateItem> it = output.iterator(); it.hasNext(); ) {
            CpuTimeInStateItem item = it.next();
            item.percentage = (float) (item.time / (double) totalTime * 100.0);
        }

        // CpuTimeInStateItem's natural order puts the longest time first.
        Collections.sort(output);

        br.close();
        return output;
    }

    /**
     * elapsedRealtime counts time in deep sleep and uptimeMillis does not, so their difference is
     * the milliseconds spent asleep since boot.
     */
    public static long getDeepSleepTime() {
        return SystemClock.elapsedRealtime() - SystemClock.uptimeMillis();
    }

    /**
     * One frequency state with its time in milliseconds and its percentage share; frequency 0
     * stands for deep sleep and gets that label.
     */
    public static class CpuTimeInStateItem implements Comparable<CpuTimeInStateItem> {
        public int frequency;
        public long time;
        public float percentage;
        public String label;

        public CpuTimeInStateItem(int freq, long time) {
            frequency = freq;
            this.time = time;
            label = (freq == 0) ? "Deep sleep" : FormatUtils.formatFrequency(freq);
        }

        public String toString() {
            return "[frequency=" + frequency + ", time=" + time + ", percentage=" + percentage + "]";
        }

        /**
         * Orders by time descending, so sorting puts the longest state first.
         */
        @Override
        public int compareTo(CpuTimeInStateItem another) {

            if (time < another.time) {
                return 1;
            } else if (time > another.time) {
                return -1;
            } else {
                return 0;
            }
        }


    }

    /**
     * Orders by frequency, highest first.
     */
    public static class TimeInStateComparatorFreq implements Comparator<CpuTimeInStateItem> {

        public int compare(CpuTimeInStateItem a, CpuTimeInStateItem b) {
            return a.frequency > b.frequency ?
                    -1 : a.frequency == b.frequency ? 0 : 1;
        }
    }

    /**
     * Orders by time, longest first, the same as the natural order.
     */
    public static class TimeInStateComparatorTime implements Comparator<CpuTimeInStateItem> {

        public int compare(CpuTimeInStateItem a, CpuTimeInStateItem b) {
            return a.time > b.time ?
                    -1 : a.time == b.time ? 0 : 1;
        }
    }

}
