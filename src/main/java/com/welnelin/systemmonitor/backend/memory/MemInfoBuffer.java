/*
 * Holds a 1024-byte read buffer for /proc/meminfo and the parsed totals, with two scanners:
 * matchesAt checks for a key at a position, and parseValue reads the number that follows it.
 */
package com.welnelin.systemmonitor.backend.memory;

/**
 * Buffer and results of one /proc/meminfo read (MemTotal, MemFree, Cached), in bytes.
 */
public final class MemInfoBuffer {

    public final byte[] data = new byte[1024];
    public long total;
    public long free;
    public long cached;

    /**
     * Whether key's characters stand in buf from index i on.
     */
    public static boolean matchesAt(byte[] buf, int i, String key) {
        int n = key.length();
        // Checked first, so a key near the end of the buffer returns false instead of reading past
        // it.
        if (i + n > buf.length) {
            return false;
        }
        for (int j = 0; j < n; j++) {
            // Compares bytes with chars directly, so only ASCII keys can match.
            if (buf[i + j] != key.charAt(j)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first number from index i on, up to the line's end, read as kB and returned in bytes;
     * 0 when the line holds none.
     */
    public static long parseValue(byte[] buf, int i) {
        // Skips non-digits but stops at a newline, so a line with no digits yields 0 instead of
        // taking the next line's number.
        while (i < buf.length && buf[i] != '\n' && (buf[i] < '0' || buf[i] > '9')) {
            i++;
        }
        long kb = 0;
        while (i < buf.length && buf[i] >= '0' && buf[i] <= '9') {
            kb = kb * 10 + (buf[i] - '0');
            i++;
        }
        // E.g. "  2048 kB" gives 2048 × 1024 = 2097152 bytes.
        return kb * 1024;
    }
}
