/*
 * Estimates disk activity over one cycle. sample() takes per-device IO time and sector counters
 * through ProcStatReader and stamps the wall-clock time; process() reads them again after the
 * wait. The busiest device's IO-time growth over the elapsed time gives a busy percentage, capped
 * at 100. ProcStatReader.sumDelta on the before and after sector lists, converted to bytes, gives
 * the read and write figures, and the text getters turn these into rates over interval.
 */
package com.welnelin.systemmonitor.scheduler;

import com.welnelin.systemmonitor.backend.FormatUtils;
import com.welnelin.systemmonitor.backend.IoUtils;
import com.welnelin.systemmonitor.backend.ProcStatReader;

import java.util.List;
import java.util.Locale;

public final class DiskIoMonitor extends MonitorThread {
    /**
     * Set in process(); together with startTime it gives the real elapsed milliseconds, which can
     * exceed interval.
     */
    long endTime;

    private List<Long> beforeIoTime;
    private List<Long> beforeRead;
    private List<Long> beforeWrite;
    private List<Long> afterIoTime;
    private List<Long> afterRead;
    private List<Long> afterWrite;
    long startTime;

    public float usagePercent;
    public long readBytes;
    public long writeBytes;

    public DiskIoMonitor(long interval, UpdateListener listener) {
        super(interval, listener);

        start();
    }

    @Override
    protected final void sample() {
        beforeIoTime = ProcStatReader.readFields(IoUtils.MILLISECS_IOS);
        beforeRead = ProcStatReader.readFields(IoUtils.SECTORS_READ);
        beforeWrite = ProcStatReader.readFields(IoUtils.SECTORS_WRITTEN);

        startTime = System.currentTimeMillis();
    }

    @Override
    protected final void process() {
        afterIoTime = ProcStatReader.readFields(IoUtils.MILLISECS_IOS);
        afterRead = ProcStatReader.readFields(IoUtils.SECTORS_READ);
        afterWrite = ProcStatReader.readFields(IoUtils.SECTORS_WRITTEN);

        endTime = System.currentTimeMillis();

        // Calculate a profile using every diskstat and choose the highest usage
        long maxProfile = 0;
        long elapsed = endTime - startTime;
        // Walks the "before" list, and the inner check skips any index missing from the "after"
        // list, so lists of different lengths cannot throw.
        for (int i = 0; i < beforeIoTime.size(); i++) {
            if (i < beforeIoTime.size() && i < afterIoTime.size()) {
                long start = beforeIoTime.get(i);
                long profile = afterIoTime.get(i) - start;
                if (profile > maxProfile)
                    maxProfile = profile;
            }
        }
        // A device busy 750 ms out of 1000 elapsed gives 0.75, that is 75 percent; an IO-time
        // growth larger than elapsed is capped at 1.
        double usage = Math.min(1, (double) maxProfile / elapsed);

        usagePercent = (float) (usage * 100);

        // Sector count deltas, 512 bytes per sector
        readBytes = ProcStatReader.sumDelta(beforeRead, afterRead) * 512;
        // Eight written sectors give 4096 bytes.
        writeBytes = ProcStatReader.sumDelta(beforeWrite, afterWrite) * 512;
    }

    public final String getUsageText() {
        return String.format(Locale.getDefault(), "%.0f%%", usagePercent);
    }

    public final String getReadText() {
        // The rate divides by interval, not by the measured elapsed time.
        return FormatUtils.formatSpeed(readBytes, interval);
    }

    public final String getWriteText() {
        return FormatUtils.formatSpeed(writeBytes, interval);
    }

}
