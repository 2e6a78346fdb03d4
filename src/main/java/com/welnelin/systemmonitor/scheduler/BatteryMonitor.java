package com.welnelin.systemmonitor.scheduler;

import com.welnelin.systemmonitor.backend.CpuMonitor;

/**
 * sample does nothing, so every field holds the value read after the wait.
 */
public final class BatteryMonitor extends MonitorThread {

    public int level;
    public int health;
    public int temperature;
    public float voltage;

    public BatteryMonitor(long interval, UpdateListener listener) {
        super(interval, listener);

        start();
    }

    @Override
    protected final void sample() {}

    @Override
    protected final void process() {
        // All four values are read again on every cycle.
        voltage = CpuMonitor.getInstance().getUsage();
        health = CpuMonitor.getInstance().getMinFrequency();
        temperature = CpuMonitor.getInstance().getMaxFrequency();
        level = CpuMonitor.getInstance().getFrequency();
    }

}
