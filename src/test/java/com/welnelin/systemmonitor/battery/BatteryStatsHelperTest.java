/*
 * Feeds BatteryStatsHelper readings with explicit times and checks the three speeds it derives,
 * all in milliseconds per percent and -1 when unknown: the charge average, the discharge average
 * and the current cycle. The recorded statistics are kept between calls, so each step of the test
 * builds on the ones before it, and the reset methods of BatteryService clear them one part at a
 * time.
 */
package com.welnelin.systemmonitor.battery;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryStatsHelperTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private void reading(int level, boolean charging, long time) {
        // Temperature is fixed at 300; only level, charging state and time matter to the speeds.
        BatteryStatsHelper.record(app, new BatteryInfo(level, charging, 300), time);
    }

    private void assertSpeeds(long charge, long discharge, long cycle) {
        assertEquals(charge, BatteryStatsHelper.getAverageTimePerPercent(app, true));
        assertEquals(discharge, BatteryStatsHelper.getAverageTimePerPercent(app, false));
        assertEquals(cycle, BatteryStatsHelper.getCurrentTimePerPercent(app));
    }

    @Test
    public void countsWholeStepsPerPercentAndResets() {
        assertSpeeds(-1, -1, -1);

        reading(50, false, 0);
        // The first change after the start only marks a percent boundary.
        reading(49, false, 1000);
        assertSpeeds(-1, -1, -1);
        reading(48, false, 61000);
        reading(48, false, 100000);
        reading(46, false, 181000);
        // 49→48 takes 60000 ms and 48→46 takes 120000 ms for two percent, so both give 60000 per
        // percent. The repeated 48 at 100000 is not a step.
        assertSpeeds(-1, 60000, 60000);

        // Plugged in: the cycle starts over, the discharge average stays.
        reading(46, true, 200000);
        assertSpeeds(-1, 60000, -1);
        reading(47, true, 210000);
        reading(48, true, 240000);
        // A level that falls while charging is no charging step.
        reading(47, true, 300000);
        reading(48, true, 320000);
        // The charging steps are 47→48 in 30000 ms and, after the dip, 47→48 in 20000 ms,
        // averaging (30000 + 20000) / 2 = 25000.
        assertSpeeds(25000, 60000, 25000);

        BatteryService.resetStatistics(app, true);
        assertSpeeds(-1, 60000, 25000);
        reading(49, true, 330000);
        // 49 at 330000 comes 10000 ms after the last 48. The charge average holds only that step,
        // 10000, and the cycle averages 30000, 20000 and 10000 to 20000.
        assertSpeeds(10000, 60000, 20000);
        BatteryService.resetStatistics(app, false);
        assertSpeeds(10000, -1, 20000);
        BatteryService.resetAllStatistics(app);
        assertSpeeds(-1, -1, -1);
        reading(50, true, 350000);
        // After the full reset, 50 at 350000 is still measured from the earlier 49 at 330000,
        // giving 20000, so the last reading survives the reset.
        assertSpeeds(20000, -1, 20000);
    }
}
