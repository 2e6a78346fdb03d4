/*
 * Static helpers that read one /proc/diskstats column per device line through IoUtils and turn two
 * reads into a total change, such as the sectors written between two samples.
 */
package com.welnelin.systemmonitor.backend;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads one field of every /proc/diskstats line, counted from the device name on (3 = sectors
 * read, 7 = sectors written, 10 = ms spent doing I/O).
 */
public final class ProcStatReader {

    private ProcStatReader() {
    }

    /**
     * One value per line, in file order (IoUtils.readIoState); an empty list when the file can't
     * be read.
     */
    public static List<Long> readFields(int field) {
        List<Long> list = IoUtils.readIoState(field);
        // A null result from IoUtils becomes an empty list, so sumDelta adds nothing for it.
        return list != null ? list : new ArrayList<Long>();
    }

    /**
     * Sum of after[i] - before[i] over the lines both reads hold.
     */
    public static long sumDelta(List<Long> before, List<Long> after) {
        long sum = 0;
        // Lines are paired by position: before [10, 5] and after [14, 9, 3] give 4 + 4 = 8, and
        // the extra line is ignored.
        for (int i = 0; i < before.size() && i < after.size(); i++) {
            sum += after.get(i) - before.get(i);
        }
        return sum;
    }
}
