/*
 * Copies CPU usage and the minimum, maximum and current frequency from the backend CpuMonitor
 * singleton into public fields on each cycle; sample() does nothing, so every read happens in
 * process(), after the wait.
 */
package com.welnelin.systemmonitor.scheduler;

import com.welnelin.systemmonitor.backend.CpuMonitor;

public final class BatteryMonitor extends MonitorThread {

    public int frequency;
    public int minFrequency;
    public int maxFrequency;
    public float usage;

    public BatteryMonitor(long interval, UpdateListener listener) {
        super(interval, listener);

        start();
    }

    @Override
    protected final void sample() {}

    @Override
    protected final void process() {
        usage = CpuMonitor.getInstance().getUsage();
        minFrequency = CpuMonitor.getInstance().getMinFrequency();
        maxFrequency = CpuMonitor.getInstance().getMaxFrequency();
        frequency = CpuMonitor.getInstance().getFrequency();
    }

}
