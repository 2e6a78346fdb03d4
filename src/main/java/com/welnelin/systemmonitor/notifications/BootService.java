/*
 * On receiving its broadcast, first stores CPU frequency times, then restarts each monitor the
 * user enabled. It reads one boolean per feature from default shared preferences. CPU, RAM, IO and
 * network notifications start through SettingsNotifications helpers, while floating windows,
 * battery history and the battery notification start as services directly. The battery history key
 * defaults to true; every other key defaults to false, so those features start only when
 * explicitly enabled.
 */
package com.welnelin.systemmonitor.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.backend.CpuInfo;
import com.welnelin.systemmonitor.battery.BatteryService;
import com.welnelin.systemmonitor.floating.CpuFloatingService;
import com.welnelin.systemmonitor.floating.CpuTempFloatingService;
import com.welnelin.systemmonitor.floating.GpuFloatingService;
import com.welnelin.systemmonitor.floating.IoFloatingService;
import com.welnelin.systemmonitor.floating.NetFloatingService;
import com.welnelin.systemmonitor.floating.RamFloatingService;
import com.welnelin.systemmonitor.settings.SettingsNotifications;

import java.io.IOException;

public class BootService extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // A failure to save frequency times is only printed, so the checks below still run and
        // their services still start.
        try {
            CpuInfo.saveFrequencyTimes(context);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The same preference file that BatteryNotificationService reads under the package name
        // with the "_preferences" suffix.
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        // The four notification features go through SettingsNotifications helpers rather than a
        // direct startService here.
        boolean cpu = preferences.getBoolean(
                App.appContext.getString(R.string.settings_notifications_cpu_key),
                false);
        if (cpu) {
            SettingsNotifications.startCpuNotification(context);
        }

        boolean ram = preferences.getBoolean(
                App.appContext.getString(R.string.settings_notifications_ram_key),
                false);
        if (ram) {
            SettingsNotifications.startRamNotification(context);
        }

        boolean io = preferences.getBoolean(
                App.appContext.getString(R.string.settings_notifications_io_key),
                false);
        if (io) {
            SettingsNotifications.startIoNotification(context);
        }

        boolean net = preferences.getBoolean(
                App.appContext.getString(R.string.settings_notifications_net_key),
                false);
        if (net) {
            SettingsNotifications.startNetworkNotification(context);
        }

        // Each floating window feature maps to its own service class, started with an intent that
        // carries no extras.
        boolean cpuFloating = preferences.getBoolean(
                App.appContext.getString(R.string.settings_floating_cpu_key),
                false);
        if (cpuFloating) {
            context.startService(new Intent(context, CpuFloatingService.class));
        }

        boolean cpuTempFloating = preferences.getBoolean(
                App.appContext.getString(R.string.settings_floating_cpu_temp_key),
                false);
        if (cpuTempFloating) {
            context.startService(new Intent(context, CpuTempFloatingService.class));
        }

        boolean gpuFloating = preferences.getBoolean(
                App.appContext.getString(R.string.settings_floating_gpu_key),
                false);
        if (gpuFloating) {
            context.startService(new Intent(context, GpuFloatingService.class));
        }

        boolean ramFloating = preferences.getBoolean(
                App.appContext.getString(R.string.settings_floating_ram_key),
                false);
        if (ramFloating) {
            context.startService(new Intent(context, RamFloatingService.class));
        }

        boolean ioFloating = preferences.getBoolean(
                App.appContext.getString(R.string.settings_floating_io_key),
                false);
        if (ioFloating) {
            context.startService(new Intent(context, IoFloatingService.class));
        }

        boolean netFloating = preferences.getBoolean(
                App.appContext.getString(R.string.settings_floating_net_key),
                false);
        if (netFloating) {
            context.startService(new Intent(context, NetFloatingService.class));
        }

        // Defaults to true, so battery history collection starts unless the user turned it off.
        boolean batteryService = preferences.getBoolean(
                App.appContext.getString(R.string.battery_history_key),
                true);
        if (batteryService) {
            context.startService(new Intent(context, BatteryService.class));
        }

        boolean batteryNot = preferences.getBoolean(
                App.appContext.getString(R.string.settings_notifications_battery_key), false);
        // Started without extras, so BatteryNotificationService takes its expanded view, priority
        // and colour settings from preferences.
        if (batteryNot) {
            context.startService(new Intent(context, BatteryNotificationService.class));
        }
    }
}
