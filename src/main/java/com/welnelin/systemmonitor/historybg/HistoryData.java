/*
 * Bundles the CPU, memory, disk and network lists of one recording into one serializable object.
 * The constructor keeps the given lists themselves, so a HistoryData built around the service's
 * lists grows as samples arrive.
 */
package com.welnelin.systemmonitor.historybg;

import java.io.Serializable;
import java.util.List;

public final class HistoryData implements Serializable {

    private static final long serialVersionUID = 5034509093687830490L;

    public List<CpuSample> samples;
    public List<HistoryEntry> memorySamples;
    public List<IoSample> diskSamples;
    public List<NetSample> networkSamples;

    public HistoryData(List<CpuSample> samples, List<HistoryEntry> memorySamples, List<IoSample> diskSamples, List<NetSample> networkSamples) {
        this.samples = samples;
        this.memorySamples = memorySamples;
        this.diskSamples = diskSamples;
        this.networkSamples = networkSamples;
    }


}
