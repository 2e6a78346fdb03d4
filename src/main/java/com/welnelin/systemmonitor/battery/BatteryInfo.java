/*
 * One battery reading as BatteryService builds it from the battery intent, saved whole as the last
 * reading.
 */
package com.welnelin.systemmonitor.battery;

import java.io.Serializable;

/**
 * One battery reading. It is stored by BatteryService as the last reading, so it is Serializable.
 */
public class BatteryInfo implements Serializable {
    /**
     * A fixed ID keeps stored readings readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /** Percent, 0 to 100. */
    public int level;
    /** True while plugged in, also when full. */
    public boolean charging;
    /** Tenths of a degree Celsius. */
    public float temperature;

    /**
     * temperature is kept as given, in raw tenths.
     */
    public BatteryInfo(int level, boolean charging, float temperature) {
        this.level = level;
        this.charging = charging;
        this.temperature = temperature;
    }
}
