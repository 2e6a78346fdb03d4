/*
 * Places the CPU, RAM, I/O and network widgets, then runs the services their providers started so
 * the widgets get drawn. For each widget it waits until the title is set and compares the five
 * title views against expected string resources. It also checks the placeholder values and the
 * graph size. Clicks on the CPU widget's left and right halves must start the live-monitor
 * configuration for that widget and MainActivity. Services are stopped after each test so none
 * keep running into the next.
 */
package com.welnelin.systemmonitor.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.welnelin.systemmonitor.fragment.Pages.waitFor;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.welnelin.systemmonitor.MainActivity;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.host.Phone;
import com.welnelin.systemmonitor.host.WidgetHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The four live graph widgets on the launcher's home screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveMonitorWidgetsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WidgetHost host;

    @Before
    public void boot() throws Exception {
        Phone.boot(80);
        // A new process: no widget ids from earlier runs in the shared round-robin list.
        AbstractMonitorWidgetService.allWidgetIds.clear();
        host = new WidgetHost();
    }

    @After
    public void stop() {
        Phone.stopRunningServices();
    }

    /**
     * A non-empty title marks a drawn widget; host.text can give null before the first draw, so
     * both cases are tested.
     */
    private void waitForDraw(int id) throws Exception {
        waitFor(() -> host.text(id, R.id.widgetTitle) != null && !host.text(id, R.id.widgetTitle).isEmpty());
    }

    @Test
    public void eachWidgetDrawsItsGraphAndStatsAndOpensByHalves() throws Exception {
        int cpu = host.place(CpuWidgetProvider.class);
        int ram = host.place(RamWidgetProvider.class);
        int io = host.place(IoWidgetProvider.class);
        int net = host.place(NetworkWidgetProvider.class);
        Phone.runStartedServices();
        // Each row holds a widget id, then five string resources matched to titles by index (row
        // index i+1 against titles[i]). RAM and I/O reuse R.string.cpuUsage for stat 0; I/O and
        // network show R.string.empty as the fourth stat title.
        int[][] expected = {
                {cpu, R.string.cpu_title, R.string.cpuUsage, R.string.cpuFrequency, R.string.max, R.string.min},
                {ram, R.string.ram_title, R.string.cpuUsage, R.string.usedRam, R.string.availableRam, R.string.totalRam},
                {io, R.string.io_title, R.string.cpuUsage, R.string.read, R.string.write, R.string.empty},
                {net, R.string.network_title, R.string.through, R.string.receive, R.string.send, R.string.empty}};
        int[] titles = {R.id.widgetTitle, R.id.widgetStatTitle0, R.id.widgetStatTitle1, R.id.widgetStatTitle2, R.id.widgetStatTitle3};
        int[] stats = {R.id.widgetStat0, R.id.widgetStat1, R.id.widgetStat2, R.id.widgetStat3};
        for (int[] widget : expected) {
            waitForDraw(widget[0]);
            for (int i = 0; i < titles.length; i++)
                assertEquals(app.getString(widget[i + 1]), host.text(widget[0], titles[i]));
            // Unlicensed: no values.
            for (int stat : stats)
                assertEquals("-", host.text(widget[0], stat));
            ImageView graph = (ImageView) host.view(widget[0]).findViewById(R.id.update);
            assertTrue(((BitmapDrawable) graph.getDrawable()).getBitmap().getWidth() >= 180);
        }

        // Started services run between each click and the check, so the activity is looked for
        // only after pending service work has finished.
        host.view(cpu).findViewById(R.id.widgetLayoutLeft).performClick();
        Phone.runStartedServices();
        Intent configure = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetLiveMonitorConfigure.class.getName(), configure.getComponent().getClassName());
        assertEquals(cpu, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        host.view(cpu).findViewById(R.id.widgetLayoutRight).performClick();
        Phone.runStartedServices();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
