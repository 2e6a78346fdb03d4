/*
 * Holds one timestamped CPU reading as four parallel arrays, serializable so whole recordings can
 * be stored. The first constructor keeps the arrays it is given and stamps the current wall-clock
 * time; the second builds a one-element, all-zero filler at a chosen time.
 */
package com.welnelin.systemmonitor.historybg;

import android.text.format.Time;

import java.io.Serializable;

public final class CpuSample implements Serializable {

    private static final long serialVersionUID = -6551566965092519901L;
    public int[] cpuUser;
    public int[] cpuNice;
    public int[] cpuSystem;
    public float[] cpuLoad;
    public long timestamp;

    public CpuSample(int[] frequency, int[] minFrequency, int[] maxFrequency, float[] usage) {
        this.cpuUser = frequency;
        cpuNice = minFrequency;
        cpuSystem = maxFrequency;
        cpuLoad = usage;

        Time time = new Time();
        time.setToNow();
        timestamp = time.toMillis(false);
    }

    public CpuSample(long timestamp) {
        this.cpuUser = new int[] {0};
        this.cpuNice = new int[] {0};
        this.cpuSystem = new int[] {0};
        this.cpuLoad = new float[] {0f};
        this.timestamp = timestamp;
    }
}
