/*
 * Checks the memory and disk I/O monitors against the live /proc files of the machine running the
 * test. Each monitor test first works out expected values by reading /proc directly, then starts
 * the monitor with a 100 interval and a listener that counts down a latch. It waits for one update
 * through awaitUpdate and checks the fields the monitor published. In between, small hand-built
 * inputs exercise the static parsing helpers the monitors rest on.
 */
package com.welnelin.systemmonitor.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welnelin.systemmonitor.backend.ProcStatReader;
import com.welnelin.systemmonitor.backend.memory.MemInfoBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The RAM and I/O monitors against this machine's real /proc. */
@RunWith(RobolectricTestRunner.class)
public class ProcMonitorsTest {

    /**
     * Gives the monitor up to 5 s for its first onUpdate, and halts it in finally so its thread is
     * stopped whether the wait succeeds or the assertion fails.
     */
    private static void awaitUpdate(CountDownLatch latch, MonitorThread monitor) throws Exception {
        try {
            assertTrue("no update", latch.await(5, TimeUnit.SECONDS));
        } finally {
            monitor.halt();
        }
    }

    @Test
    public void memoryMonitorReadsTotalFromProcMeminfo() throws Exception {
        long totalKb = 0;
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            if (line.startsWith("MemTotal:")) {
                // Stripping every non-digit leaves only the number, e.g. "MemTotal:  2048000 kB"
                // gives 2048000; this holds because the line carries a single number.
                totalKb = Long.parseLong(line.replaceAll("\\D", ""));
            }
        }
        final CountDownLatch latch = new CountDownLatch(1);
        Context context = RuntimeEnvironment.getApplication();
        MemoryMonitor monitor = new MemoryMonitor(100, new MonitorThread.UpdateListener() {
            @Override
            public void onUpdate() {
                latch.countDown();
            }
        }, context);
        awaitUpdate(latch, monitor);
        // The monitor reports megabytes: integer division turns 2048000 kB into 2000.
        assertEquals(totalKb / 1024, monitor.total);
        assertTrue(monitor.used >= 0 && monitor.used <= monitor.total);
        assertTrue(monitor.usagePercent >= 0 && monitor.usagePercent <= 100);
    }

    @Test
    public void memInfoParsingKeysAndKilobytes() {
        // Offsets: the colon after MemTotal is at 8, the colon after Cached at 28, and the buffer
        // is 32 bytes long.
        byte[] buf = "MemTotal:     2048 kB\nCached: x\n".getBytes();
        assertTrue(MemInfoBuffer.matchesAt(buf, 0, "MemTotal"));
        assertFalse(MemInfoBuffer.matchesAt(buf, 1, "MemTotal"));
        // At offset 29, "Cached" would run past the buffer's end, so matchesAt must answer false
        // there rather than read out of bounds.
        assertFalse(MemInfoBuffer.matchesAt(buf, buf.length - 3, "Cached"));
        // Parsing starts at the colon and skips the spaces; kilobytes become bytes, 2048 × 1024 =
        // 2097152.
        assertEquals(2048 * 1024, MemInfoBuffer.parseValue(buf, 8));
        // no number before the line's end
        assertEquals(0, MemInfoBuffer.parseValue(buf, 28));
    }

    @Test
    public void diskStatsFieldsFollowTheDeviceName() throws Exception {
        List<Long> expected = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("/proc/diskstats"))) {
            // Index 5 of a split diskstats line is the sectors-read counter, after major, minor,
            // device name, reads completed and reads merged.
            expected.add(Long.parseLong(line.trim().split("\\s+")[5]));
        }
        // readFields counts from the device name at index 2, so field 3 here is split index 5. The
        // check is >= because the kernel counters can only grow between the two reads.
        List<Long> sectorsRead = ProcStatReader.readFields(3);
        assertEquals(expected.size(), sectorsRead.size());
        for (int i = 0; i < expected.size(); i++) {
            assertTrue(sectorsRead.get(i) >= expected.get(i));
        }
        // A field beyond the end of every line yields an empty list, not zeros.
        assertTrue(ProcStatReader.readFields(400).isEmpty());

        List<Long> before = Arrays.asList(10L, 20L, 30L);
        // Deltas pair up by position and stop at the shorter list: (15−10)+(27−20)=12, and the
        // unmatched 30 adds nothing.
        assertEquals(5 + 7, ProcStatReader.sumDelta(before, Arrays.asList(15L, 27L)));

        final CountDownLatch latch = new CountDownLatch(1);
        DiskIoMonitor monitor = new DiskIoMonitor(100, new MonitorThread.UpdateListener() {
            @Override
            public void onUpdate() {
                latch.countDown();
            }
        });
        awaitUpdate(latch, monitor);
        assertTrue(monitor.usagePercent >= 0 && monitor.usagePercent <= 100);
        assertTrue(monitor.readBytes >= 0 && monitor.writeBytes >= 0);
    }
}
