/*
 * Exercises MonitorView and its relatives with a throwaway Activity as context. It checks how many
 * samples a graph keeps before and after it learns its drawing width, and how its vertical scale
 * is picked. It also checks that BatteryMonitorView draws the same pixels twice in a row, and that
 * MultiCpuLayout sizes its per-core children and carries the core count through saved hierarchy
 * state. Each test builds its own views, so nothing but the activity type is shared.
 */
package com.welnelin.systemmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.welnelin.systemmonitor.battery.BatteryHistoryEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

/** The live graphs: sample history, scale and the CPU page's per-core layout. */
@RunWith(RobolectricTestRunner.class)
public class MonitorViewTest {

    /**
     * JUnit makes a new test-class instance for every test method, so each test gets its own
     * activity and views never share a context across tests.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void historyKeepsWhatTheWidthShows() {
        MonitorView view = new MonitorView(activity);
        view.setMargin(10);
        // never laid out nor drawn: a preview keeps up to 1000 samples
        for (int i = 0; i < 1200; i++) {
            view.addValue(i, false);
        }
        // The oldest 200 of the 1200 samples were dropped from the front, so index 999, the last
        // kept, holds the last value added, 1199.
        assertEquals(1000, view.values.size());
        assertEquals(1199f, view.values.get(999), 0);

        // a 200 px bitmap (notifications, widgets) shows 20 samples, two more are kept
        view.drawChart(new Canvas(Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888)));
        // After a draw into the 200 px canvas with the margin of 10 set above, 200 / 10 = 20
        // samples are visible. The next add trims the list to 22 and keeps the newest value, -1,
        // at its end.
        view.addValue(-1, false);
        assertEquals(22, view.values.size());
        assertEquals(-1f, view.values.get(21), 0);
    }

    @Test
    public void scaleIsMaxValueOrTheLargestSample() {
        MonitorView view = new MonitorView(activity);
        // With autoScale off, the scale is the fixed maximum, 100, and samples of 300 and 500 do
        // not change it.
        assertEquals(100, view.getScale(), 0);
        view.addValue(300, false);
        view.addValue(500, false);
        assertEquals(100, view.getScale(), 0);
        view.autoScale = true;
        // With autoScale on, the largest sample gets headroom: 500 × 1.1 = 550. The tolerance
        // absorbs float rounding.
        assertEquals(550, view.getScale(), 0.01);
    }

    /**
     * NATIVE graphics mode makes Robolectric rasterise for real, so sameAs below compares actual
     * pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void batteryChartKeepsItsColoursAfterDrawingThePrediction() {
        BatteryMonitorView view = new BatteryMonitorView(activity);
        // The colours are semi-transparent, so a paint whose alpha was altered by the prediction
        // pass would draw visibly differently the second time.
        view.setPalette(Color.argb(128, 255, 0, 0), Color.TRANSPARENT, Color.argb(128, 0, 0, 255));
        long now = System.currentTimeMillis();
        // One hour of history falling from 80 to 60, and a prediction that starts where the
        // history ends and reaches 40 an hour later.
        view.setValues(Arrays.asList(new BatteryHistoryEntry(now - 3600000, 80), new BatteryHistoryEntry(now, 60)));
        view.setPredictionArray(new ArrayList<>(Arrays.asList(new BatteryHistoryEntry(now, 60),
                new BatteryHistoryEntry(now + 3600000, 40))));
        Bitmap first = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Bitmap second = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        view.drawChart(new Canvas(first));
        view.drawChart(new Canvas(second));
        // Two draws of the same data into same-sized bitmaps must match pixel for pixel. Any paint
        // state left changed by the first draw would show up in the second.
        assertTrue(first.sameAs(second));
    }

    @Test
    public void cpuLayoutBuildsOneGraphAndStatItemPerCore() {
        MultiCpuLayout layout = new MultiCpuLayout(activity);
        // Android saves and restores view state only for views with an id. The restored layout
        // below gets the same id so it finds its entry in the SparseArray.
        layout.setId(R.id.multiCpuLayout);
        layout.setNumCpus(4);
        assertEquals(4, layout.getMonitorViews().length);
        assertEquals(4, layout.getCpuStatItems().length);
        View item = layout.getCpuStatItems()[3];
        assertTrue(item.findViewById(R.id.cpuTitle) instanceof TextView);
        assertNotNull(item.findViewById(R.id.cpuStatTitle));
        assertNotNull(item.findViewById(R.id.cpuStatVal));
        // The per-core stat items are visible when there are several cores.
        assertEquals(View.VISIBLE, item.getVisibility());

        // the count survives a state restore
        SparseArray<Parcelable> state = new SparseArray<>();
        layout.saveHierarchyState(state);
        MultiCpuLayout restored = new MultiCpuLayout(activity);
        restored.setId(R.id.multiCpuLayout);
        // Only restoreHierarchyState is called on the new layout, yet it rebuilds four graphs, so
        // the core count travels in the saved state.
        restored.restoreHierarchyState(state);
        assertEquals(4, restored.getMonitorViews().length);

        // Going down to one core shrinks the graph array to one, and the lone stat item is hidden
        // with GONE.
        layout.setNumCpus(1);
        assertEquals(1, layout.getMonitorViews().length);
        assertEquals(View.GONE, layout.getCpuStatItems()[0].getVisibility());
    }
}
