/*
 * Reads one numeric column of /proc/diskstats for each device line and compares two such snapshots
 * device by device. readIoState returns the chosen field for every line in file order, with fields
 * counted from the device name at 0 as the constants number them. The comparison methods pair
 * entries by position, so both lists must come from the same device set.
 */
package com.welnelin.systemmonitor.backend;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class IoUtils {

    private static final String diskStats = "/proc/diskstats";
    /**
     * Field 10 is the time spent doing I/O in milliseconds; getIOUsage turns its growth into a
     * busy fraction.
     */
    public static final int MILLISECS_IOS = 10;

    /**
     * Returns the largest growth of any one device between the two snapshots, or 0 if none grew.
     */
    public static long getSectorsRead(List<Long> vals1, List<Long> vals2) {
        long maxDiff = 0;
        for (int i = 0; i < vals1.size(); i++) {
            if (i >= vals1.size() || i >= vals2.size()) {
                continue;
            }
            long val1 = vals1.get(i);
            long val2 = vals2.get(i);
            long diff = val2 - val1;
            if (diff > maxDiff) {
                maxDiff = diff;
            }
        }

        return maxDiff;
    }

    /**
     * Field 11 is the weighted time spent doing I/O in milliseconds.
     */
    public static final int MILLISECS_IOS_WEIGHTED = 11;

    public static final int READS_ISSUED = 1;
    public static final int READS_MERGED = 2;
    public static final int SECTORS_READ = 3;
    public static final int MILLISECS_READING = 4;
    public static final int WRITES_COMPLETED = 5;
    public static final int WRITES_MERGED = 6;
    public static final int SECTORS_WRITTEN = 7;
    public static final int MILLISECS_WRITING = 8;
    public static final int IOS_INPROGRESS = 9;

    /**
     * Returns null on any failure, including a line with no letters or too few fields.
     */
    public static List<Long> readIoState(int field) {
        BufferedReader br = null;
        try {
            List<Long> list = new ArrayList<Long>();

            br = new BufferedReader(new FileReader(new File(diskStats)));

            // fields are counted from the device name on
            String line = br.readLine();
            while (line != null) {
                // Cutting at the first letter drops the leading major and minor numbers and their
                // padding, so the device name lands at index 0.
                line = line.substring(firstChar(line));
                String[] sub = line.split(" ");

                list.add(Long.parseLong(sub[field]));
                line = br.readLine();
            }

            br.close();
            return list;
        } catch (Exception e) {
            org.apache.commons.io.IOUtils.closeQuietly(br);
            return null;
        }
    }

    /**
     * Index of the first ASCII letter, or -1 when there is none, which makes the substring call
     * throw.
     */
    private static int firstChar(String line) {
        for (int i = 0; i < line.length(); ++i) {
            char ch = line.charAt(i);
            if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Largest per-device growth over the elapsed time, capped at 1; with MILLISECS_IOS values and
     * times in milliseconds, a disk busy for 250 ms across 1000 ms gives 0.25.
     */
    public static double getIOUsage(List<Long> vals1, long time1,
                                   List<Long> vals2, long time2) {
        long timeDiff = time2 - time1;
        long maxDiff = 0;
        for (int i = 0; i < vals1.size(); i++) {
            if (i >= vals1.size() || i >= vals2.size()) {
                continue;
            }
            long val1 = vals1.get(i);
            long val2 = vals2.get(i);
            long diff = val2 - val1;
            if (diff > maxDiff) {
                maxDiff = diff;
            }
        }

        double usage = (double) maxDiff / timeDiff;
        return Math.min(1.0, usage);
    }

}
