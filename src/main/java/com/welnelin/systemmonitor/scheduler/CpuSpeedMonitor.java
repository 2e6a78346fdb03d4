package com.welnelin.systemmonitor.scheduler;

import android.content.Context;

import com.welnelin.systemmonitor.backend.CpuInfo;
import com.welnelin.systemmonitor.backend.FormatUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * currentSpeed is CpuInfo.readTemperature() times 10. minSpeed, maxSpeed and avgSpeed cover every
 * reading since start.
 */
public final class CpuSpeedMonitor extends MonitorThread {

    /** All measurements taken so far */
    private List<Integer> history;

    public int currentSpeed;
    private int minSpeed, maxSpeed, avgSpeed;

    private Context context;

    public CpuSpeedMonitor(long interval, UpdateListener listener, Context context) {
        super(interval, listener);

        // The application context is kept, so this long-lived thread holds no shorter-lived
        // context.
        this.context = context.getApplicationContext();

        // One entry is added per cycle and none is removed, so each sample walks the whole list.
        history = new LinkedList<Integer>();

        start();
    }

    @Override
    protected final void sample() {
        currentSpeed = CpuInfo.readTemperature() * 10;

        // min, max, avg measured speeds
        history.add(currentSpeed);
        minSpeed = Collections.min(history);
        maxSpeed = Collections.max(history);
        int sum = 0;
        for (Integer i : history)
            sum += i;
        // The list is never empty here, since the add comes first. Integer division truncates: 300
        // and 305 average to 302.
        avgSpeed = sum / history.size();
    }

    @Override
    protected final void process() {

    }

    public final CharSequence getCurrentSpeed() {
        return FormatUtils.formatTemperature(currentSpeed, context);
    }

    public final CharSequence getMinSpeed() {
        return FormatUtils.formatTemperature(minSpeed, context);
    }

    public final CharSequence getMaxSpeed() {
        return FormatUtils.formatTemperature(maxSpeed, context);
    }

    public final CharSequence getAvgSpeed() {
        return FormatUtils.formatTemperature(avgSpeed, context);
    }

}
