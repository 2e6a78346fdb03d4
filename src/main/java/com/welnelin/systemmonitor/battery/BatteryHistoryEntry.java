/*
 * A serializable (time, value) pair; BatteryService stores lists of them as the level and
 * temperature histories and the prediction.
 */
package com.welnelin.systemmonitor.battery;

import java.io.Serializable;

/**
 * A value at a time: a battery level or temperature, or a point of any time chart.
 */
public class BatteryHistoryEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * BatteryService sets it from System.currentTimeMillis.
     */
    public long time;
    public float value;

    public BatteryHistoryEntry(long time, float value) {
        this.time = time;
        this.value = value;
    }
}
