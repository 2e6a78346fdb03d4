/*
 * Runs BatteryService against readings sent with Phone.battery and checks what it stores: the
 * latest info, level and temperature histories with shared timestamps, and a prediction built from
 * the current cycle's time per percent. It also counts the update broadcasts, each of which must
 * be addressed to the app's own package. Readings build on each other, so the steps of the first
 * test only hold in the order written. A second test saves an object under an unusual name and
 * loads it back.
 */
package com.welnelin.systemmonitor.battery;

import static com.welnelin.systemmonitor.host.Phone.battery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatteryServiceTest {

    /**
     * Counts every update broadcast sent so far, failing if one is not limited to this package.
     * The count is cumulative over the whole test, not per step.
     */
    private static int updates(Application app) {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (BatteryService.ACTION_BATTERY_INFO_UPDATE.equals(i.getAction())) {
                assertEquals(app.getPackageName(), i.getPackage());
                n++;
            }
        }
        return n;
    }

    @Test
    public void recordsReadingsAndPredictsEmptyThenFull() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Before the service has run, nothing is stored and all three getters return null.
        assertNull(BatteryService.getBatteryInfo(app));
        assertNull(BatteryService.getLastBatteryInfo(app));
        assertNull(BatteryService.getPrediction(app));

        // startCommand with flags 0 and start id 1 puts the service in its started state, so it
        // receives the readings that follow.
        ServiceController<BatteryService> service = Robolectric.buildService(BatteryService.class).create().startCommand(0, 1);
        // The level is given with its scale: 100 of 200 is recorded as 50 %. The 0 means not
        // plugged in, and 310 is the temperature.
        battery(100, 200, 0, 310);
        // No speed yet: no prediction.
        assertEquals(0, BatteryService.getPrediction(app).size());
        battery(98, 200, 0, 320);
        battery(96, 200, 0, 330);
        // 47 of 100 is 47 %, so the four recorded levels are 50, 49, 48 and 47, as expected below.
        battery(47, 100, 0, 300);

        BatteryInfo last = BatteryService.getLastBatteryInfo(app);
        assertEquals(47, last.level);
        assertFalse(last.charging);
        assertEquals(300f, last.temperature, 0);
        assertEquals(47, BatteryService.getBatteryInfo(app).level);

        List<BatteryHistoryEntry> levels = BatteryService.getLevelHistory(app);
        List<BatteryHistoryEntry> temps = BatteryService.getTemperatureHistory(app);
        // Each reading adds exactly one entry to each history with the same timestamp, and the
        // timestamps strictly increase.
        assertEquals(4, levels.size());
        float[] expected = {50, 49, 48, 47};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i], levels.get(i).value, 0);
            assertEquals(levels.get(i).time, temps.get(i).time);
            assertTrue(i == 0 || levels.get(i).time > levels.get(i - 1).time);
        }
        assertEquals(330f, temps.get(2).value, 0);

        // Discharging: the prediction runs from now down to 0 % at the cycle's speed.
        long speed = BatteryStatsHelper.getCurrentTimePerPercent(app);
        // The steps 49→48 and 48→47 are whole percents, so a discharge speed is known.
        assertTrue(speed > 0);
        List<BatteryHistoryEntry> prediction = BatteryService.getPrediction(app);
        BatteryHistoryEntry first = prediction.get(0), end = prediction.get(prediction.size() - 1);
        assertEquals(47f, first.value, 0);
        assertEquals(0f, end.value, 0);
        // The prediction is a straight run from now at 47 % down to 0, so it ends 47 times the
        // per-percent speed after it starts.
        assertEquals(first.time + 47 * speed, end.time);
        // One update broadcast per reading: four so far.
        assertEquals(4, updates(app));

        // Plugged in: a new cycle; the charge speed is unknown until whole steps are made.
        battery(47, 100, BatteryManager.BATTERY_PLUGGED_AC, 300);
        assertTrue(BatteryService.getLastBatteryInfo(app).charging);
        // Plugging in starts a new charging cycle with no speed, so the prediction is empty again.
        assertEquals(0, BatteryService.getPrediction(app).size());
        battery(48, 100, BatteryManager.BATTERY_PLUGGED_AC, 300);
        battery(50, 100, BatteryManager.BATTERY_PLUGGED_AC, 300);
        speed = BatteryStatsHelper.getCurrentTimePerPercent(app);
        prediction = BatteryService.getPrediction(app);
        end = prediction.get(prediction.size() - 1);
        assertEquals(100f, end.value, 0);
        // From 50 % the prediction climbs to 100, 50 steps at the charging speed.
        assertEquals(prediction.get(0).time + 50 * speed, end.time);

        // A widget's request is answered with the update broadcast.
        app.sendBroadcast(new Intent(BatteryService.ACTION_INFO_REQUEST));
        shadowOf(Looper.getMainLooper()).idle();
        // The earlier four readings, the three since plugging in and one answer to the request
        // make 4 + 3 + 1 = 8.
        assertEquals(8, updates(app));

        // Stopped, it records nothing more.
        service.destroy();
        battery(99, 100, BatteryManager.BATTERY_PLUGGED_AC, 300);
        // Seven readings were recorded while the service ran; the reading after destroy adds
        // nothing.
        assertEquals(7, BatteryService.getLevelHistory(app).size());
    }

    @Test
    public void storesAndLoadsObjectsUnderTheirExactName() {
        Application app = RuntimeEnvironment.getApplication();
        // The name holds quotes and dashes and is used unchanged as the file name inside the named
        // directory. A name never saved loads as null.
        BatteryService.saveObject(app, "schedules", "\"a-b\"1-2", Boolean.TRUE);
        assertTrue(new java.io.File(app.getDir("schedules", 0), "\"a-b\"1-2").isFile());
        assertEquals(Boolean.TRUE, BatteryService.loadObject(app, "schedules", "\"a-b\"1-2"));
        assertNull(BatteryService.loadObject(app, "schedules", "missing"));
    }
}
