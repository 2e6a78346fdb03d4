/*
 * Checks what boot does. RAM notifications and the floating CPU view are switched on, CPU
 * notifications are off, and the battery history is left at its default. A BOOT_COMPLETED
 * broadcast must then request exactly the RAM notification, floating CPU and battery services, in
 * that order, and store cpu0's 300 MHz time in the default preferences.
 */
package com.welnelin.systemmonitor.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.battery.BatteryService;
import com.welnelin.systemmonitor.floating.CpuFloatingService;
import com.welnelin.systemmonitor.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** BootService, as the system delivers BOOT_COMPLETED to the receiver in the manifest. */
@RunWith(RobolectricTestRunner.class)
public class BootServiceTest {

    @Test
    public void bootSavesTheFrequencyBaselineAndStartsExactlyWhatIsSwitchedOn() throws Exception {
        Phone.boot(50);
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The battery history key is left unwritten: it is the one that defaults to on.
        prefs.edit().putBoolean(app.getString(R.string.settings_notifications_ram_key), true)
                .putBoolean(app.getString(R.string.settings_notifications_cpu_key), false)
                .putBoolean(app.getString(R.string.settings_floating_cpu_key), true).commit();
        while (shadowOf(app).getNextStartedService() != null) ;

        // Sent as an implicit broadcast, so it reaches the receiver through its manifest filter.
        // The starts it asks for are only recorded, not run.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // The queue was emptied before the broadcast, so only starts caused by boot are collected,
        // in the order they were requested.
        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            started.add(intent.getComponent().getClassName());
        assertEquals(Arrays.asList(RamNotificationService.class.getName(), CpuFloatingService.class.getName(),
                BatteryService.class.getName()), started);
        // cpu0's time_in_state on the device stand-in: 412030 ticks of 10 ms at 300 MHz.
        assertEquals(4120300L, prefs.getLong("300000", -1));
    }
}
