/*
 * Tracks temperature. Each sample() reads a value, multiplies it by ten, appends it to a history
 * list and recomputes the minimum, maximum and integer average over the whole list. process() is
 * empty, and the getters format these values with the application context.
 */
package com.welnelin.systemmonitor.scheduler;

import android.content.Context;

import com.welnelin.systemmonitor.backend.CpuInfo;
import com.welnelin.systemmonitor.backend.FormatUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * currentTemperature is CpuInfo.readTemperature() times 10. minTemperature, maxTemperature and
 * avgTemperature cover every reading since start.
 */
public final class CpuSpeedMonitor extends MonitorThread {

    /** All measurements taken so far */
    private List<Integer> history;

    public int currentTemperature;
    private int minTemperature, maxTemperature, avgTemperature;

    private Context context;

    public CpuSpeedMonitor(long interval, UpdateListener listener, Context context) {
        super(interval, listener);

        // Only the application context is kept, and it is used for formatting in every getter.
        this.context = context.getApplicationContext();

        // Grows by one entry per cycle and is never trimmed, so each min, max and sum pass scans
        // every reading since start.
        history = new LinkedList<Integer>();

        start();
    }

    @Override
    protected final void sample() {
        // A reading of 42 is stored as 420.
        currentTemperature = CpuInfo.readTemperature() * 10;

        // min, max, avg measured temperatures
        history.add(currentTemperature);
        minTemperature = Collections.min(history);
        maxTemperature = Collections.max(history);
        int sum = 0;
        for (Integer i : history)
            sum += i;
        // The list is never empty here because a reading was just added. Integer division
        // truncates: 420, 430 and 435 sum to 1285, and 1285 / 3 gives 428.
        avgTemperature = sum / history.size();
    }

    @Override
    protected final void process() {

    }

    public final CharSequence getCurrentTemperature() {
        return FormatUtils.formatTemperature(currentTemperature, context);
    }

    public final CharSequence getMinTemperature() {
        return FormatUtils.formatTemperature(minTemperature, context);
    }

    public final CharSequence getMaxTemperature() {
        return FormatUtils.formatTemperature(maxTemperature, context);
    }

    public final CharSequence getAvgTemperature() {
        return FormatUtils.formatTemperature(avgTemperature, context);
    }

}
