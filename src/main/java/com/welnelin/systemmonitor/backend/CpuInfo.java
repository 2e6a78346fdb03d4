/*
 * Reads processor statistics from /proc and /sys and turns them into usage figures, frequencies,
 * process lists, frequency residency and temperature. Usage takes two snapshots: callers read
 * /proc/stat lines with readCpuLines or readAggregateCpuLine, or a process line with
 * readProcessStat, and pass both snapshots to computeCpuUsage or scaledCpuUsage, which compare
 * tick counts. Frequency residency is measured against a baseline: saveFrequencyTimes stores the
 * current time_in_state counters in the default shared preferences, and loadFrequencyTimes
 * subtracts them. The core count and the temperature file are kept in static fields once found.
 */
package com.welnelin.systemmonitor.backend;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseIntArray;

import lib.root.shell.Shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public final class CpuInfo {

    /**
     * One row of ps output; equals and hashCode cover both pid and name, so the set built by
     * listProcesses drops rows that repeat both.
     */
    public static final class ProcessEntry {

        public int pid;

        public String name;

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || (getClass() != o.getClass())) {
                return false;
            }

            ProcessEntry that = (ProcessEntry) o;

            if (pid != that.pid) {
                return false;
            }
            if (name != null ? !name.equals(that.name) : that.name != null) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            return (31 * pid) + (name != null ? name.hashCode() : 0);
        }
    }

    /**
     * One frequency step with its time in state; percentage stays 0 until loadFrequencyTimes fills
     * it.
     */
    public static final class FrequencyTime implements Comparable {

        public String label;

        public int frequency;

        public long time;

        public float percentage;

        public FrequencyTime(int freq, long time) {
            this.frequency = freq;
            this.time = time;

            // Frequency 0 is the slot for time spent asleep, not a real clock step.
            if (freq == 0) {
                this.label = "Deep sleep";
            } else {
                this.label = FormatUtils.formatFrequency(freq);
            }
        }

        /**
         * Reversed comparison, so sorting puts the longest time first; the cast throws
         * ClassCastException for anything but a FrequencyTime.
         */
        @Override
        public int compareTo(@NonNull Object o) {
            FrequencyTime frequencyTime = (FrequencyTime) o;

            if (time < frequencyTime.time) {
                return 1;
            } else if (time > frequencyTime.time) {
                return -1;
            }

            return 0;
        }

        @Override
        public String toString() {
            return "[frequency=" + frequency + ", time=" + time + ", percentage=" + percentage
                    + "]";
        }
    }

    static final File STAT_FILE = new File("/proc/stat");

    /**
     * Holds the core count under the key Integer.MAX_VALUE; SparseIntArray returns 0 for a missing
     * key, which countCpus reads as not yet counted.
     */
    private static SparseIntArray cpuCountCache = new SparseIntArray(2);

    /**
     * Points at cpu0's counters by default; it is public and not final, so another path can be set
     * before saving or loading.
     */
    public static String timeInStatePath = "/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state";

    /**
     * lines[0] receives the aggregate "cpu" line and lines[N+1] receives "cpuN", without the
     * "cpu  " or "cpuN " prefix. Reading stops after lines.length matches. On
     * IOException the array keeps its old values.
     */
    public static void readCpuLines(String[] lines) {

        BufferedReader reader;

        try {
            reader = new BufferedReader(new FileReader(STAT_FILE));

            int count = 0;

            String line = reader.readLine();
            while (line != null) {
                if (line.startsWith("cpu")) {
                    int core;
                    // Index 3 holds a digit only on per-core lines, because the aggregate line has
                    // a space there; lines must be at least the highest core number plus two long,
                    // or the store below throws ArrayIndexOutOfBoundsException.
                    if (Character.isDigit(line.charAt(3))) {
                        core = Integer.parseInt(line.substring(3, line.indexOf(' '))) + 1;
                    } else {
                        core = 0;
                    }

                    // The value is taken from the first space on and trimmed, so the double space
                    // after the aggregate "cpu" leaves no empty first field for split(" ").
                    lines[core] = line.substring(line.indexOf(' ')).trim();
                    count++;

                    if (count >= lines.length)
                        break;
                }

                line = reader.readLine();
            }

            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String readAggregateCpuLine() {
        String re = null;

        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(new File("/proc/stat")));
            String line = reader.readLine();
            while (line != null) {
                // Only the aggregate line has a space right after "cpu", so "cpu0" and later lines
                // don't match.
                if (line.contains("cpu ")) {
                    re = line;
                    break;
                }

                line = reader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (re != null) {
            // Drops "cpu" and its two following spaces, leaving the same form that readCpuLines
            // stores.
            re = re.substring(5);
        }

        return re;
    }

    /**
     * @param previousStat
     *      A string representing one line of the /proc/stat
     * @param currentStat
     *      A string representing one line of the /proc/stat
     * @return
     *      The usage in percent, -1 if a stat is missing, or 0 if it can't be computed
     */
    public static float computeCpuUsage(String previousStat, String currentStat) {
        if (previousStat == null || currentStat == null) {
            return -1;
        }

        String[] previousValues = previousStat.split(" ");

        long previousIdle = idleTicks(previousValues);
        long previousTotal = busyTicks(previousValues);

        String[] currentValues = currentStat.split(" ");

        long currentIdle = idleTicks(currentValues);
        long currentTotal = busyTicks(currentValues);

        // Returns 0 when any field failed to parse, when no ticks elapsed, or when busy ticks went
        // backward, for instance after the counters were reset.
        if (previousIdle < 0 || previousTotal < 0 || currentIdle < 0 || currentTotal < 0
                || (currentTotal + currentIdle <= previousTotal + previousIdle)
                || currentTotal < previousTotal) {
            return 0;
        }

        // busyTicks excludes idle, so the numerator is busy ticks and the denominator is all
        // elapsed ticks. Busy 100→150 with idle 300→350 gives 50 / 100 * 100 = 50.
        return ((float) (currentTotal - previousTotal)) / ((currentIdle + currentTotal) - (previousIdle + previousTotal)) * 100.0f;
    }

    /**
     * @return
     *      Sum of all fields except the idle field, or -1 if a field can't be parsed
     */
    public static long busyTicks(String[] values) {
        long value = 0;

        for (int i = 0; i < values.length; i++) {
            // Index 3 is the idle field, which idleTicks reads separately; every other field,
            // iowait included, counts as busy.
            if (i == 3) {
                continue;
            }

            try {
                value += Long.parseLong(values[i]);
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        return value;
    }

    private static long idleTicks(String[] values) {
        long value;

        try {
            value = Long.parseLong(values[3]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            value = -1;
        }

        return value;
    }

    public static String readProcessStat(int pid, byte[] buffer) {
        String result = null;
        RandomAccessFile reader = null;

        try {
            reader = new RandomAccessFile("/proc/" + pid + "/stat", "r");

            // A single read of at most buffer.length bytes, so a longer stat line is cut at that
            // length.
            reader.read(buffer);

            result = new String(buffer);
        } catch (IOException e) {
            // null is returned
        } finally {

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return result;
    }

    /**
     * Returns one ratio of sums rather than an average of per-core ratios: cores at 1.0 and 2.0
     * GHz, each with a 2.0 GHz maximum, give 3.0 / 4.0 = 0.75. Cores below start stay 0 in both
     * arrays and add nothing.
     */
    public static float averageFrequencyRatio(int start) {
        int cores = countCpus();
        int[] curFreqs = new int[cores];
        int[] maxFreqs = new int[cores];

        for (int core = start; core < cores; core++) {
            curFreqs[core] = cpuCurFreq(core);
            maxFreqs[core] = cpuMaxFreq(core);
        }

        int totalCurFreq = 0;
        for (int freq : curFreqs)
            totalCurFreq += freq;

        int totalMaxFreq = 0;
        for (int freq : maxFreqs)
            totalMaxFreq += freq;

        return ((float) totalCurFreq) / totalMaxFreq;
    }

    public static float scaledCpuUsage(float frequencyMultiplier, String previousCpu,
            String currentCpu, long totalDiff, float cpuUsage) {
        // Scales the process share by the overall usage: a process at 10 with overall usage 50
        // gives 0.5 * 10 = 5.
        float process = processCpuUsage(previousCpu, currentCpu, totalDiff, frequencyMultiplier);
        return (cpuUsage / 100) * process;
    }

    /**
     * 20 process ticks out of totalDiff 200 gives 10, which is then multiplied by
     * frequencyMultiplier (current over maximum frequency). A null stat, short line or parse error
     * leaves 0.
     */
    private static float processCpuUsage(String firstStat, String lastStat, long totalDiff, float frequencyMultiplier) {
        float usage = 0;

        try {
            long firstTime = processTicks(firstStat.split(" "));
            long lastTime = processTicks(lastStat.split(" "));

            // A first reading that failed to parse, a count that went backward, or no elapsed
            // total ticks gives 0.
            if (firstTime < 0 || lastTime < firstTime || totalDiff <= 0) {
                usage = 0;
            } else {
                usage = 100f * (lastTime - firstTime) / totalDiff;
            }

            usage = Math.max(0, usage) * frequencyMultiplier;

        } catch (Exception e) {
        }

        return usage;
    }

    /**
     * @return
     *      User time + Kernel time
     */
    private static long processTicks(String[] values) {
        // Indices 13 and 14 of the space-split stat line are the utime and stime fields.
        return Long.parseLong(values[13]) + Long.parseLong(values[14]);
    }

    public static boolean isCpuOffline(int cpu) {
        // When the online file is missing, readFirstLine returns "-1", which is not 0, so the core
        // is reported online.
        String result = SysFileReader.readFirstLine(String.format("/sys/devices/system/cpu/cpu%d/online", cpu));
        return Integer.parseInt(result) == 0;
    }

    public static int cpuMinFreq(int cpu) {
        String location = String.format("/sys/devices/system/cpu/cpu%d/cpufreq/scaling_min_freq", cpu);
        RandomAccessFile raf = null;
        File file = new File(location);
        // Reads scaling_min_freq first; when it can't be read or isn't positive, falls back to
        // cpuinfo_min_freq, and returns -1 if neither file opens.
        if (file.exists() && file.canRead()) {
            raf = openFile(location);
        }

        int ret = -1;

        if (raf != null) {
            ret = SysFileReader.readIntFile(raf);
            IOUtils.closeQuietly(raf);
        }

        if (ret <= 0) {
            location = String.format("/sys/devices/system/cpu/cpu%d/cpufreq/cpuinfo_min_freq", cpu);
            raf = null;
            file = new File(location);
            if (file.exists() && file.canRead()) {
                raf = openFile(location);
            }

            if (raf != null) {
                ret = SysFileReader.readIntFile(raf);
                IOUtils.closeQuietly(raf);
            }
        }

        return ret;
    }

    public static int cpuMaxFreq(int cpu) {
        String location = String.format("/sys/devices/system/cpu/cpu%d/cpufreq/scaling_max_freq", cpu);
        RandomAccessFile raf = null;
        File file = new File(location);
        if (file.exists() && file.canRead()) {
            raf = openFile(location);
        }

        int ret = -1;

        if (raf != null) {
            ret = SysFileReader.readIntFile(raf);
            IOUtils.closeQuietly(raf);
        }

        // The scaling limit is used when it is readable and positive; otherwise the hardware limit
        // from cpuinfo_max_freq is used, and -1 is returned when neither file opens.
        if (ret <= 0) {
            location = String.format("/sys/devices/system/cpu/cpu%d/cpufreq/cpuinfo_max_freq", cpu);
            raf = null;
            file = new File(location);
            if (file.exists() && file.canRead()) {
                raf = openFile(location);
            }

            if (raf != null) {
                ret = SysFileReader.readIntFile(raf);
                IOUtils.closeQuietly(raf);
            }
        }

        return ret;
    }

    /**
     * Has no fallback, so a core whose scaling_cur_freq can't be opened gives -1.
     */
    public static int cpuCurFreq(int cpu) {
        String location = String.format("/sys/devices/system/cpu/cpu%d/cpufreq/scaling_cur_freq", cpu);
        RandomAccessFile raf = null;

        File file = new File(location);
        if (file.exists() && file.canRead()) {
            raf = openFile(location);
        }

        int ret;

        if (raf == null) {
            ret = -1;
        } else {
            ret = SysFileReader.readIntFile(raf);
            IOUtils.closeQuietly(raf);
        }

        return ret;
    }

    /**
     * Returns null when the file can't be opened, and every caller checks for that before reading.
     */
    private static RandomAccessFile openFile(String location) {
        RandomAccessFile raf;

        try {
            raf = new RandomAccessFile(location, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            raf = null;
        }

        return raf;
    }

    public static int cpuCount() {
        return countCpus();
    }

    public static int countCpus() {
        int count = cpuCountCache.get(Integer.MAX_VALUE);

        // Zero means not counted yet, so a directory with no matching entries is scanned again on
        // every call.
        if (count == 0) {
            File dir = new File("/sys/devices/system/cpu");
            String[] cpus = dir.list();
            int cores = 0;

            for (String cpu : cpus) {
                // Names shorter than four characters get 'k', a non-digit, so they are never
                // counted; this admits "cpu0", "cpu1" and so on but not "cpufreq" or "cpuidle".
                char digit = cpu.length() >= 4
                        ? cpu.charAt(3)
                        : 'k';

                if (cpu.startsWith("cpu") && (digit >= '0') && (digit <= '9')) {
                    cores++;
                }
            }

            count = Math.min(Integer.MAX_VALUE, cores);
            cpuCountCache.put(Integer.MAX_VALUE, count);
        }

        return count;
    }

    public static Set<ProcessEntry> listProcesses() {
        Set<ProcessEntry> result = new HashSet<>();

        // Runs ps through a plain sh shell, not the root shell.
        List<String> processes = Shell.run("sh", new String[] {
                "ps"
        });

        if (processes != null) {
            int pid = -1;

            int name = -1;
            boolean nameIsLast = false;

            for (String process : processes) {
                String[] values = process.split("\\s+");

                // pid stays -1 until a line with a column named pid appears; until then each line
                // is searched for column names, and the first line that has one serves as the
                // header.
                if (pid == -1) {
                    // We haven't found pid and name yet, let's parse for them
                    for (int i = 0; i < values.length; i++) {
                        String field = TextUtils.isEmpty(values[i]) ? "" : values[i]
                                .toLowerCase(Locale.US);

                        if (field.equals("pid")) {
                            pid = i;
                        } else if (field.equals("name")) {
                            name = i;

                            // Name column is last: take the last field of each line
                            if (i == values.length - 1) {
                                nameIsLast = true;
                            }
                        }
                    }
                } else {
                    // pid and name have been found, let's generate the list
                    if ((name >= 0) && (name < values.length)) {
                        String processPid = values[pid];
                        // A row can split into more fields than the header; when NAME is the
                        // header's last column, the row's last field is taken, so the name is
                        // still reached.
                        String processName = values[nameIsLast ? values.length - 1 : name];

                        if (!TextUtils.isEmpty(processPid) && !TextUtils.isEmpty(processName)) {
                            ProcessEntry entry = new ProcessEntry();
                            entry.pid = Integer.valueOf(processPid);
                            entry.name = processName;

                            result.add(entry);
                        }
                    }
                }
            }
        }

        return result;
    }

    public static void saveFrequencyTimes(Context context) throws IOException {
        List<FrequencyTime> result = new LinkedList<>();
        BufferedReader reader = new BufferedReader(new FileReader(timeInStatePath));

        // elapsedRealtime counts time asleep and uptimeMillis does not, so their difference is the
        // sleep time since boot, saved under frequency 0.
        long time = Math.max(0, SystemClock.elapsedRealtime() - SystemClock.uptimeMillis());

        result.add(new FrequencyTime(0, time));

        String line = reader.readLine();
        while (line != null) {
            String[] values = line.split(" ");
            // Each line is "frequency time"; the time is multiplied by 10 before it is stored, the
            // same scaling loadFrequencyTimes applies.
            time = Math.max(0, Long.parseLong(values[1]) * 10);
            result.add(new FrequencyTime(Integer.parseInt(values[0]), time));

            line = reader.readLine();
        }

        reader.close();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        for (FrequencyTime frequencyTime : result) {
            // The key is the frequency as text, "0" for deep sleep, which matches the keys
            // loadFrequencyTimes reads back.
            editor.putLong(frequencyTime.frequency + "", frequencyTime.time);
        }

        editor.apply();
    }

    public static List<FrequencyTime> loadFrequencyTimes(Context context) throws IOException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        List<FrequencyTime> result = new LinkedList<>();

        BufferedReader reader = new BufferedReader(new FileReader(timeInStatePath));
        long previous = prefs.getLong("0", 0);
        // Sleep time since the last save; a missing baseline reads as 0, which gives the sleep
        // time since boot.
        long time = Math.max(0, SystemClock.elapsedRealtime() - SystemClock.uptimeMillis() - previous);

        long totalTime = time;

        result.add(new FrequencyTime(0, time));
        long overridden;
        String line = reader.readLine();
        while (line != null) {
            String[] values = line.split(" ");

            int frequency = Integer.parseInt(values[0]);
            time = Integer.parseInt(values[1]) * 10L;

            previous = prefs.getLong(frequency + "", 0);
            // Clamped at 0, so a counter below its saved baseline, as after a reboot, counts as no
            // time rather than a negative one.
            overridden = Math.max(0, time - previous);
            FrequencyTime freqTime = new FrequencyTime(frequency, overridden);
            result.add(freqTime);
            totalTime += freqTime.time;

            line = reader.readLine();
        }

        Iterator<FrequencyTime> iterator = result.iterator();
        while (iterator.hasNext()) {
            FrequencyTime freqTime = iterator.next();

            // The first pass drops steps under 1% of the total: with a total of 1000, a step with
            // 5 is at 0.5% and is removed.
            freqTime.percentage = (float) (freqTime.time / (double) totalTime * 100);

            if (freqTime.percentage < 1f) {
                iterator.remove();
            }
        }

        long resultingTime = 0;
        for (FrequencyTime resultTime : result) {
            resultingTime += resultTime.time;
        }

        // The second pass rescales over what is left, so the kept percentages add up to 100; in
        // the example above the rest is divided by 995.
        for (FrequencyTime freqTime : result) {
            freqTime.percentage = (float) (freqTime.time / (double) resultingTime * 100);
        }

        // Longest time first, through FrequencyTime.compareTo.
        Collections.sort(result);

        reader.close();

        return result;
    }

    /**
     * temperatureFile keeps the first file found; temperatureSensorPaths is filled on the first
     * lookup.
     */
    static File temperatureFile = null;
    static HashMap<String, String> temperatureSensorPaths = null;

    public static int readTemperature() {
        int result = -1;

        // Returns the held file when it is set, so the table is consulted only until a file is
        // found.
        temperatureFile = findTemperatureFile();
        if (temperatureFile != null && temperatureFile.exists()) {
            try {
                // Only the first two characters of the trimmed content are parsed: "45000" and
                // "45" both give 45, while shorter content throws and leaves -1.
                result = Integer.parseInt(FileUtils.readFileToString(temperatureFile).trim()
                        .substring(0, 2));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static File findTemperatureFile() {
        if (CpuInfo.temperatureFile != null) {
            return CpuInfo.temperatureFile;
        }

        // The table is keyed by lowercase device codename, so a device that isn't listed gets no
        // file.
        if (temperatureSensorPaths == null) {
            temperatureSensorPaths = new HashMap<>();

            temperatureSensorPaths.put("tuna",
                    "/sys/devices/platform/omap/omap_temp_sensor.0/temperature");
            temperatureSensorPaths.put("maguro",
                    "/sys/devices/platform/omap/omap_temp_sensor.0/temperature");
            temperatureSensorPaths.put("toro",
                    "/sys/devices/platform/omap/omap_temp_sensor.0/temperature");
            temperatureSensorPaths.put("toroplus",
                    "/sys/devices/platform/omap/omap_temp_sensor.0/temperature");
            temperatureSensorPaths.put("mako", "/sys/devices/virtual/thermal/thermal_zone7/temp");
            temperatureSensorPaths.put("grouper",
                    "/sys/devices/platform/tegra-i2c.4/i2c-4/4-004c/temperature");
            temperatureSensorPaths.put("flo", "/sys/devices/virtual/thermal/thermal_zone0/temp");
            temperatureSensorPaths.put("hammerhead",
                    "/sys/devices/virtual/thermal/thermal_zone7/temp");
            temperatureSensorPaths.put("m7", "/sys/devices/virtual/thermal/thermal_zone1/temp");
        }

        File tempFile = null;

        try {
            // For an unlisted device, get returns null, the File constructor throws
            // NullPointerException, and null is returned.
            tempFile = new File(temperatureSensorPaths.get(Build.DEVICE.toLowerCase(Locale.US)));
        } catch (Exception e) {

        }

        return tempFile;
    }

}
