/*
 * Measures network throughput from TrafficStats byte counters. sample() stores the mobile and
 * total receive and transmit counters in a TrafficSnapshot together with the length of the coming
 * wait. process() subtracts them from fresh readings and derives Wi-Fi as total minus mobile. The
 * text getters turn the byte deltas into speeds over span.
 */
package com.welnelin.systemmonitor.scheduler;

import android.net.TrafficStats;

import com.welnelin.systemmonitor.backend.FormatUtils;

public final class TrafficMonitor extends MonitorThread {

    private TrafficSnapshot snapshot;

    public long totalRx, mobileRx, wifiRx, totalTx, mobileTx, wifiTx, totalBytes, mobileTotal, wifiTotal;

    /** The wait that the deltas span: 100 ms on a fast first cycle, else the interval. */
    private long span = interval;

    public TrafficMonitor(long interval, UpdateListener listener) {
        super(interval, listener);

        snapshot = new TrafficSnapshot();

        start();
    }

    @Override
    protected final void sample() {
        snapshot.mobileRx = TrafficStats.getMobileRxBytes();
        snapshot.totalRx = TrafficStats.getTotalRxBytes();
        snapshot.mobileTx = TrafficStats.getMobileTxBytes();
        snapshot.totalTx = TrafficStats.getTotalTxBytes();
        // Recorded here because run() clears firstTick after the sleep, before process(); reading
        // it in process() would give interval on the 100 ms first cycle.
        snapshot.span = firstTick && fastStart ? 100 : interval;
    }

    @Override
    protected final void process() {
        // Copied only with the new deltas, so the getters always pair the bytes with the wait they
        // cover.
        span = snapshot.span;
        totalRx = TrafficStats.getTotalRxBytes() - snapshot.totalRx;
        totalTx = TrafficStats.getTotalTxBytes() - snapshot.totalTx;
        totalBytes = totalRx + totalTx;

        mobileRx = TrafficStats.getMobileRxBytes() - snapshot.mobileRx;
        mobileTx = TrafficStats.getMobileTxBytes() - snapshot.mobileTx;
        mobileTotal = mobileRx + mobileTx;

        // A total of 5000 bytes with 1200 mobile gives 3800 for Wi-Fi.
        wifiRx = totalRx - mobileRx;
        wifiTx = totalTx - mobileTx;
        wifiTotal = wifiRx + wifiTx;
    }

    public final String getTotalText() {
        return FormatUtils.formatSpeed(totalBytes, span);
    }

    public final String getRxText() {
        return FormatUtils.formatSpeed(totalRx, span);
    }

    public final String getTxText() {
        return FormatUtils.formatSpeed(totalTx, span);
    }

    /**
     * A single instance is reused every cycle to carry the counters read in sample() over to
     * process().
     */
    final class TrafficSnapshot {

        long totalRx, mobileRx, totalTx, mobileTx, span;

    }

}
