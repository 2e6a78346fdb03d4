/*
 * Binds each DashClock extension through DashClockHost and checks what it publishes when
 * unlicensed: its icon, the unlicensed title in all three text fields, and a click that opens
 * MainActivity at a given page. The CPU test measures its sampling interval in real time and
 * checks that screen-off stops publishing. The battery test drives BatteryService with readings
 * until a prediction exists. Each test destroys the host's service at its end.
 */
package com.welnelin.systemmonitor.dashclock;

import static com.welnelin.systemmonitor.host.Phone.battery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.welnelin.systemmonitor.MainActivity;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.battery.BatteryService;
import com.welnelin.systemmonitor.host.DashClockHost;
import com.welnelin.systemmonitor.host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each extension bound by the DashClock host stand-in, on the device stand-in; every run is unlicensed. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void boot() throws Exception {
        Phone.boot(80);
    }

    /** What an unlicensed extension publishes: its icon, the unlicensed texts and a click to its tab. */
    private void assertPublished(ExtensionData data, int icon, int tab) {
        String unlicensed = app.getString(R.string.unlicensed_dialog_title);
        assertTrue(data.visible());
        assertEquals(icon, data.icon());
        assertEquals(unlicensed, data.status());
        assertEquals(unlicensed, data.expandedTitle());
        assertEquals(unlicensed, data.expandedBody());
        Intent click = data.clickIntent();
        assertEquals(MainActivity.class.getName(), click.getComponent().getClassName());
        // The page travels as the "pos" extra: 0 for the CPU extension, a tab id for the others.
        assertEquals(tab, click.getIntExtra("pos", 0));
    }

    @Test
    public void cpuExtensionSamplesAtItsIntervalAndStopsOnScreenOff() throws Exception {
        // The CPU update interval is stored as an int under its key before the host binds the
        // extension, so the first monitor already uses it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(app.getString(R.string.settings_extension_cpu_updatefreq_key), 1).commit();
        DashClockHost host = new DashClockHost(CpuSysMonExtension.class);
        assertPublished(host.update(1), R.drawable.iconcpu, 0);
        // The extension asks the host to be updated again when the screen turns on.
        assertTrue(host.updateWhenScreenOn);
        long first = System.currentTimeMillis();
        // waitFor(2) returns once the second publish arrives. Taking under 3 s shows the 1 s
        // setting is in force.
        host.waitFor(2);
        // 1 s set, against 3 s by default.
        assertTrue(System.currentTimeMillis() - first < 3000);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // The short sleep lets a publish already under way land. After that the count must hold
        // still for 1.5 s, longer than the 1 s interval.
        Thread.sleep(200);
        int count = host.published.size();
        Thread.sleep(1500);
        assertEquals(count, host.published.size());
        // The next update starts a new monitor.
        host.update(count + 1);
        host.service.destroy();
    }

    @Test
    public void ramIoAndNetworkExtensionsOpenTheirTabs() throws Exception {
        // Each row holds the extension class, the icon it must publish, and the tab id its click
        // must carry as the page.
        Object[][] extensions = {
                {RamSysMonExtension.class, R.drawable.iconram, R.id.tab_ram},
                {IoSysMonExtension.class, R.drawable.iconio, R.id.tab_io},
                {NetSysMonExtension.class, R.drawable.iconnet, R.id.tab_net}};
        for (Object[] e : extensions) {
            // The cast is unchecked because the class comes out of an Object array.
            @SuppressWarnings("unchecked")
            DashClockHost host = new DashClockHost((Class<? extends DashClockExtension>) e[0]);
            assertPublished(host.update(1), (Integer) e[1], (Integer) e[2]);
            host.service.destroy();
        }
    }

    @Test
    public void batteryExtensionFollowsTheRecordedBattery() throws Exception {
        // The service is only created, which is enough for it to record the readings the extension
        // follows.
        Robolectric.buildService(BatteryService.class).create();
        DashClockHost host = new DashClockHost(BatteryExtension.class);
        // No speed yet after the first step, so no prediction and nothing to publish.
        battery(80, 100, 0, 300);
        battery(79, 100, 0, 300);
        assertEquals(0, host.published.size());
        battery(78, 100, 0, 300);
        // The third reading makes the first whole step, so a prediction exists. The extension then
        // publishes with the battery icon and a click to the battery history tab.
        assertPublished(host.waitFor(1), R.drawable.battery0_white, R.id.tab_battery_history);
        assertTrue(host.updateWhenScreenOn);
        // Asked by the host, it publishes again.
        host.update(host.published.size() + 1);
        host.service.destroy();
    }
}
