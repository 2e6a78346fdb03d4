/*
 * Checks the history, temperature and stats battery pages against readings recorded by
 * BatteryService. Before every test the service is created and three unplugged readings are sent
 * through Phone.battery, so each page starts from levels 80, 79 and 78 with temperatures 250, 350
 * and 300. show hosts a fragment through Pages.host and keeps its view for text lookups. Expected
 * strings are rebuilt with FormatUtils and from the values that BatteryService and
 * BatteryStatsHelper report, so the tests assert how recorded data reaches the views rather than
 * fixed figures.
 */
package com.welnelin.systemmonitor.fragment;

import static com.welnelin.systemmonitor.host.Phone.battery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.welnelin.systemmonitor.BatteryMonitorView;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.backend.FormatUtils;
import com.welnelin.systemmonitor.battery.BatteryHistoryEntry;
import com.welnelin.systemmonitor.battery.BatteryService;
import com.welnelin.systemmonitor.battery.BatteryStatsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Each battery page, hosted in a plain support FragmentActivity, shows what BatteryService recorded. */
@RunWith(RobolectricTestRunner.class)
public class BatteryPagesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by show and read by text, so a page must be shown before any text lookup.
     */
    private View pageView;

    @Before
    public void recordDischarge() throws Exception {
        // Created before the readings are sent so that it is running when they arrive.
        Robolectric.buildService(BatteryService.class).create();
        // The third argument is the plug state (0 here, USB in the history test) and the fourth is
        // the temperature that the temperature page shows.
        battery(80, 100, 0, 250);
        battery(79, 100, 0, 350);
        battery(78, 100, 0, 300);
    }

    private <T extends Fragment> T show(T fragment) {
        pageView = Pages.host(fragment).getView();
        return fragment;
    }

    private String text(int id) {
        return Pages.text(pageView, id);
    }

    @Test
    public void historyPageShowsLevelPredictionAndChart() throws Exception {
        BatteryHistoryFragment page = show(new BatteryHistoryFragment());
        // The level field shows the newest reading, 78, not an average of the three.
        assertEquals(FormatUtils.formatPercentPrecise(78), text(R.id.usageAvg));
        assertEquals(app.getString(R.string.battery_empty_at), text(R.id.speedTitle));
        assertEquals(app.getString(R.string.battery_empty_in), text(R.id.minSpeedTitle));
        // The page's "empty at" value is the time of the prediction's last entry, rendered as
        // time, a comma, then the date.
        List<BatteryHistoryEntry> prediction = BatteryService.getPrediction(app);
        long end = prediction.get(prediction.size() - 1).time;
        assertEquals(FormatUtils.formatTime(end, app) + ", " + FormatUtils.formatDate(end), text(R.id.speedValue));
        BatteryMonitorView chart = (BatteryMonitorView) pageView.findViewById(R.id.batteryHistoryView);
        // There is one chart sample per recorded reading, and the newest one, 78, comes last.
        assertEquals(3, chart.samples.size());
        assertEquals(78f, chart.samples.get(2).value, 0);
        assertEquals(R.color.batteryQ4Line, page.getLineResId());

        // Plugged in at 74 %: the page follows the update broadcast and reports the new line colour.
        final int[] line = {0};
        // The listener writes into the one-element array above so the test can read the reported
        // colour afterwards.
        page.listener = new BatteryHistoryFragment.OnLineChangeListener() {
            @Override
            public void onLineChanged(int resId) {
                line[0] = resId;
            }
        };
        // The plugged-in update switches the title to "charged at" and, at level 74, the line
        // colour from batteryQ4Line to batteryQ3Line.
        battery(74, 100, BatteryManager.BATTERY_PLUGGED_USB, 300);
        assertEquals(FormatUtils.formatPercentPrecise(74), text(R.id.usageAvg));
        assertEquals(app.getString(R.string.battery_charged_at), text(R.id.speedTitle));
        assertEquals(R.color.batteryQ3Line, line[0]);
        // No charge speed yet, so no prediction: the chart keeps what it showed.
        assertEquals(3, chart.samples.size());
    }

    @Test
    public void temperaturePageShowsCurrentAverageMaxAndMin() {
        show(new BatteryTemperatureFragment());
        assertEquals(FormatUtils.formatTemperature(300, app), text(R.id.usageAvg));
        assertEquals(FormatUtils.formatTemperature(300, app), text(R.id.speedValue));
        assertEquals(FormatUtils.formatTemperature(350, app), text(R.id.minSpeedValue));
        assertEquals(FormatUtils.formatTemperature(250, app), text(R.id.maxSpeedValue));
        assertEquals(app.getString(R.string.max), text(R.id.minSpeedTitle));
        assertEquals(3, ((BatteryMonitorView) pageView.findViewById(R.id.batteryHistoryView)).samples.size());
    }

    @Test
    public void statsPageShowsSpeedsAndResetsFromItsMenu() {
        BatteryStatsFragment page = show(new BatteryStatsFragment());
        // All discharge fields below are derived from this one value, taken as milliseconds per
        // percent.
        long speed = BatteryStatsHelper.getAverageTimePerPercent(app, false);
        assertEquals(app.getString(R.string.discharge_speed_1_), text(R.id.textViewCycleSpeedTitle));
        assertEquals(FormatUtils.formatDuration(speed), text(R.id.textViewCycleSpeed));
        assertEquals(FormatUtils.formatDuration(speed), text(R.id.textViewStatsDisChargeSpeed));
        // Percent per hour is one hour in milliseconds divided by the time per percent; for
        // example, 60000 ms per percent gives "60.0%".
        assertEquals(String.format("%.1f%%", 3600000.0 / speed), text(R.id.textViewStatsDisChargeRateHour));
        // Time to discharge is the same speed applied to a full 100 percent.
        assertEquals(FormatUtils.formatDuration(speed * 100), text(R.id.textViewStatsTimeToDisCharge));
        assertEquals("N/A", text(R.id.textViewStatsChargeSpeed));
        assertEquals("N/A", text(R.id.textViewStatsTimeToCharge));

        // The reset menu item opens a three-item list; clicking item 2 clears the recorded speeds,
        // after which the helper reports -1.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.resetStats));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(2);
        // The page refreshes through the main looper, so the looper is idled before the fields are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("N/A", text(R.id.textViewCycleSpeed));
        assertEquals("N/A", text(R.id.textViewStatsDisChargeRateHour));
        assertEquals(-1, BatteryStatsHelper.getCurrentTimePerPercent(app));
    }
}
