/*
 * Holds one disk reading as public mutable fields. It is serializable so that samples can be
 * stored and read back.
 */
package com.welnelin.systemmonitor.historybg;

import java.io.Serializable;
import java.util.GregorianCalendar;

/**
 * One disk reading: usage and the bytes read and written during one interval of intervalMillis.
 */
public final class IoSample implements Serializable {

    /**
     * Fixed so that stored samples still deserialize while the fields stay compatible. Changing it
     * makes samples stored earlier unreadable.
     */
    private static final long serialVersionUID = 4471950374522081336L;

    public float usage;
    public long readBytes;
    public long writeBytes;
    public long timestamp;
    public long intervalMillis;

    /**
     * The timestamp is the current time at construction.
     */
    public IoSample(float usage, long readBytes, long writeBytes, long intervalMillis) {
        this.usage = usage;
        this.readBytes = readBytes;
        this.writeBytes = writeBytes;
        // Epoch milliseconds at construction. intervalMillis records how long the reading covered.
        this.timestamp = GregorianCalendar.getInstance().getTimeInMillis();
        this.intervalMillis = intervalMillis;
    }

    /**
     * A placeholder used to fill gaps; usage and byte counts stay 0.
     */
    public IoSample(long timestamp, long intervalMillis) {
        // The caller picks the timestamp, so a placeholder can sit at the time of the missing
        // reading.
        this.timestamp = timestamp;
        this.intervalMillis = intervalMillis;
    }
}
