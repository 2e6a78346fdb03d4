/*
 * Holds one RAM reading as public mutable fields. It is serializable so that stored history can be
 * read back.
 */
package com.welnelin.systemmonitor.historybg;

import java.io.Serializable;
import java.util.GregorianCalendar;

/**
 * One RAM reading: usage in percent, bytes used, available and total, and its time in
 * milliseconds.
 */
public final class HistoryEntry implements Serializable {

    /**
     * Fixed so that stored entries still deserialize while the fields stay compatible. Changing it
     * makes entries stored earlier unreadable.
     */
    private static final long serialVersionUID = -2318402556947212931L;

    public float usage;
    public long used;
    public long available;
    public long total;
    public long time;

    /**
     * The time is the current time at construction.
     */
    public HistoryEntry(float usage, long used, long available, long total) {
        this.usage = usage;
        this.used = used;
        this.available = available;
        this.total = total;
        // Time in epoch milliseconds from the default calendar, the same instant as
        // System.currentTimeMillis().
        this.time = GregorianCalendar.getInstance().getTimeInMillis();
    }

    /**
     * Note the parameter order: available comes before used here, the reverse of the other
     * constructor.
     */
    public HistoryEntry(float usage, long available, long used, long total, long time) {
        this.usage = usage;
        this.used = used;
        this.available = available;
        this.total = total;
        // Takes the time as given rather than the current time.
        this.time = time;
    }
}
