/*
 * Runs the notification settings screen and restarts the status-bar notification services when
 * their preferences change. NotificationsSettingsFragment inflates settings_notification_prefs
 * and, after the base class refreshes summaries, maps each key to a start, stop or restart of one
 * service. Restarts go through the static start*Notification helpers. Each helper reads the
 * current values from the default shared preferences of the given Context and sends them as extras
 * in one startService call, so the service gets all its settings at once and not only the changed
 * one. The helpers are public and static and need only a Context.
 */
package com.welnelin.systemmonitor.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.notifications.BatteryNotificationService;
import com.welnelin.systemmonitor.notifications.CpuNotificationService;
import com.welnelin.systemmonitor.notifications.IoNotificationService;
import com.welnelin.systemmonitor.notifications.NetworkNotificationService;
import com.welnelin.systemmonitor.notifications.RamNotificationService;

public class SettingsNotifications extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setSubtitle(R.string.settings_notifications_title);
    }

    @Override
    protected final BaseSettingsFragment createSettingsFragment() {
        return new NotificationsSettingsFragment();
    }

    /**
     * Unlike the floating fragment, this one hides no categories and unchecks no switches; it only
     * passes changes on to services.
     */
    public static final class NotificationsSettingsFragment extends BaseSettingsFragment {

        @Override
        protected final int getPreferencesResId() {
            return R.xml.settings_notification_prefs;
        }

        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                    String key) {
            super.onSharedPreferenceChanged(sharedPreferences, key);
            // For CPU and RAM the on switch goes through the helpers and so sends the full set of
            // extras. The IO and network switches use startServiceClass and send an intent with no
            // extras.
            if (key.equals(App.appContext.getString(R.string.settings_notifications_cpu_key))) {
                if (sharedPreferences.getBoolean(key, false)) {
                    startCpuNotification(App.appContext);
                } else {
                    stopServiceClass(CpuNotificationService.class);
                }
            } else if (key.equals(App.appContext.getString(R.string.settings_notifications_ram_key))) {
                if (sharedPreferences.getBoolean(key, false)) {
                    startRamNotification(App.appContext);
                } else {
                    stopServiceClass(RamNotificationService.class);
                }
            } else if (key.equals(App.appContext.getString(R.string.settings_notifications_io_key))) {
                if (sharedPreferences.getBoolean(key, false)) {
                    startServiceClass(IoNotificationService.class);
                } else {
                    stopServiceClass(IoNotificationService.class);
                }
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_notifications_net_key))) {
                if (sharedPreferences.getBoolean(key, false)) {
                    startServiceClass(NetworkNotificationService.class);
                } else {
                    stopServiceClass(NetworkNotificationService.class);
                }
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_notifications_cpu_updatefreq_key))) {
                // Interval, core-display, expanded-view and priority changes each resend the full
                // settings of the affected service. None of these branches reads the on/off
                // switch, and startService launches a stopped service, so such a change also
                // starts a service that was off.
                startCpuNotification(App.appContext);
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_notifications_ram_updatefreq_key))) {
                startRamNotification(App.appContext);
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_notifications_io_updatefreq_key))) {
                startIoNotification(App.appContext);
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_notifications_net_updatefreq_key))) {
                startNetworkNotification(App.appContext);
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_notification_display_all_cores_key))) {
                startCpuNotification(App.appContext);
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_notifications_show_expanded_cpu_key))) {
                startCpuNotification(App.appContext);
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_notifications_show_expanded_ram_key))) {
                startRamNotification(App.appContext);
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_notifications_show_expanded_io_key))) {
                startIoNotification(App.appContext);
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_notifications_show_expanded_net_key))) {
                startNetworkNotification(App.appContext);
            } else if (key.equals(App.appContext.getString(
                    R.string.notif_priority_cpu_key))) {
                // Priorities are stored as strings; the helpers read them back with
                // notif_priority_def as the fallback.
                startCpuNotification(App.appContext);
            } else if (key.equals(
                    App.appContext.getString(R.string.notif_priority_ram_key))) {
                startRamNotification(App.appContext);
            } else if (key.equals(
                    App.appContext.getString(R.string.notif_priority_io_key))) {
                startIoNotification(App.appContext);
            } else if (key.equals(
                    App.appContext.getString(R.string.notif_priority_net_key))) {
                startNetworkNotification(App.appContext);
            } else if (key.equals(App.appContext.getString(
                    R.string.notif_priority_battery_key))) {
                startBatteryNotification(App.appContext);
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_notifications_battery_key))) {
                // Battery has an on/off switch but no interval; its helper sends only the expanded
                // view, the priority and two colour choices.
                if (sharedPreferences.getBoolean(key, false)) {
                    startBatteryNotification(App.appContext);
                } else {
                    stopServiceClass(BatteryNotificationService.class);
                }
            } else if (key.equals(
                    App.appContext.getString(R.string.settings_notifications_show_expanded_battery_key))
                    || key.equals(App.appContext.getString(R.string.battery_notif_graph_color))
                    || key.equals(App.appContext.getString(R.string.battery_notif_icon_color))) {
                // Expanded view and the graph and icon colour keys share one branch, since all
                // three travel in the same battery intent. A key that no branch matches causes no
                // service call.
                startBatteryNotification(App.appContext);
            }
        }
    }

    /**
     * Reads four values, falling back to an expanded view, the notif_priority_def string and the
     * dynamic string for both colours. It sends them as SHOW_EXPANDED, PRIORITY, GRAPH_COLOR and
     * ICON_COLOR.
     */
    public static void startBatteryNotification(Context c) {
        // The default preferences file, the same name the settings fragment writes to on Honeycomb
        // and later.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
        boolean showExpanded = sharedPreferences.getBoolean(App.appContext.getString(R.string
                .settings_notifications_show_expanded_battery_key), true);
        String priority = sharedPreferences.getString(App.appContext.getString(R.string
                .notif_priority_battery_key), App.appContext.getString(R.string.notif_priority_def));
        String graphColor = sharedPreferences.getString(App.appContext.getString(R.string
                .battery_notif_graph_color), App.appContext.getString(R.string.dynamic));
        String iconColor = sharedPreferences.getString(App.appContext.getString(R.string
                .battery_notif_icon_color), App.appContext.getString(R.string.dynamic));

        Intent battery = new Intent(c, BatteryNotificationService.class);
        battery.putExtra("SHOW_EXPANDED", showExpanded);
        battery.putExtra("PRIORITY", priority);
        battery.putExtra("GRAPH_COLOR", graphColor);
        battery.putExtra("ICON_COLOR", iconColor);
        // startService both launches a stopped service and delivers new extras to a running one,
        // so one call works as start and as refresh.
        c.startService(battery);
    }

    /**
     * UPDATE_INTERVAL is the stored int, 1 by default, passed on unchanged. The floating screen,
     * by contrast, multiplies its stored seconds by 1000 before use.
     */
    public static void startRamNotification(Context c) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
        boolean showExpanded = sharedPreferences.getBoolean(App.appContext.getString(R.string
                .settings_notifications_show_expanded_ram_key), true);
        int updateInterval = sharedPreferences.getInt(App.appContext.getString(R.string
                .settings_notifications_ram_updatefreq_key), 1);
        String priority = sharedPreferences.getString(App.appContext.getString(R.string
                .notif_priority_ram_key), App.appContext.getString(R.string.notif_priority_def));

        Intent ram = new Intent(c, RamNotificationService.class);
        ram.putExtra("SHOW_EXPANDED", showExpanded);
        ram.putExtra("UPDATE_INTERVAL", updateInterval);
        ram.putExtra("PRIORITY", priority);
        c.startService(ram);
    }

    /**
     * Same three extras and defaults as the RAM helper, read from the IO keys.
     */
    public static void startIoNotification(Context c) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
        boolean showExpanded = sharedPreferences.getBoolean(App.appContext.getString(R.string
                .settings_notifications_show_expanded_io_key), true);
        int updateInterval = sharedPreferences.getInt(App.appContext.getString(R.string
                .settings_notifications_io_updatefreq_key), 1);
        String priority = sharedPreferences.getString(App.appContext.getString(R.string
                .notif_priority_io_key), App.appContext.getString(R.string.notif_priority_def));

        Intent io = new Intent(c, IoNotificationService.class);
        io.putExtra("SHOW_EXPANDED", showExpanded);
        io.putExtra("UPDATE_INTERVAL", updateInterval);
        io.putExtra("PRIORITY", priority);
        c.startService(io);
    }

    /**
     * Same shape again for the network service, using the net keys.
     */
    public static void startNetworkNotification(Context c) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
        boolean showExpanded = sharedPreferences.getBoolean(App.appContext.getString(R.string
                .settings_notifications_show_expanded_net_key), true);
        int updateInterval = sharedPreferences.getInt(App.appContext.getString(R.string
                .settings_notifications_net_updatefreq_key), 1);
        String priority = sharedPreferences.getString(App.appContext.getString(R.string
                .notif_priority_net_key), App.appContext.getString(R.string.notif_priority_def));

        Intent net = new Intent(c, NetworkNotificationService.class);
        net.putExtra("SHOW_EXPANDED", showExpanded);
        net.putExtra("UPDATE_INTERVAL", updateInterval);
        net.putExtra("PRIORITY", priority);
        c.startService(net);
    }

    /**
     * Adds SHOW_ALL_CORES, which defaults to true like SHOW_EXPANDED, to the interval and priority
     * extras that the RAM, IO and network helpers also send.
     */
    public static void startCpuNotification(Context c) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
        boolean showExpanded = sharedPreferences.getBoolean(App.appContext.getString(R.string
                .settings_notifications_show_expanded_cpu_key), true);
        boolean showAllCores = sharedPreferences.getBoolean(App.appContext.getString(R.string
                .settings_notification_display_all_cores_key), true);
        int updateInterval = sharedPreferences.getInt(App.appContext.getString(R.string
                .settings_notifications_cpu_updatefreq_key), 1);
        String priority = sharedPreferences.getString(App.appContext.getString(R.string
                .notif_priority_cpu_key), App.appContext.getString(R.string.notif_priority_def));

        Intent cpu = new Intent(c, CpuNotificationService.class);
        cpu.putExtra("SHOW_EXPANDED", showExpanded);
        cpu.putExtra("SHOW_ALL_CORES", showAllCores);
        cpu.putExtra("UPDATE_INTERVAL", updateInterval);
        cpu.putExtra("PRIORITY", priority);
        c.startService(cpu);
    }
}
