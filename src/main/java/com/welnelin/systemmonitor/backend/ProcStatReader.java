package com.welnelin.systemmonitor.backend;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads one field of every /proc/diskstats line, counted from the device name on (3 = sectors
 * read, 7 = sectors written, 10 = ms spent doing I/O).
 */
public final class ProcStatReader {

    private static final String DISK_STATS = "/proc/diskstats";

    private ProcStatReader() {
    }

    /**
     * One value per line, in file order; an empty list when the file can't be read.
     */
    public static List<Long> readFields(int field) {
        List<Long> list = new ArrayList<Long>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(DISK_STATS));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // major and minor numbers come before the device name
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length > field + 2) {
                        list.add(Long.parseLong(parts[field + 2]));
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException | NumberFormatException e) {
            list.clear();
        }
        return list;
    }

    /**
     * Sum of after[i] - before[i] over the lines both reads hold.
     */
    public static long sumDelta(List<Long> before, List<Long> after) {
        long sum = 0;
        for (int i = 0; i < before.size() && i < after.size(); i++) {
            sum += after.get(i) - before.get(i);
        }
        return sum;
    }
}
