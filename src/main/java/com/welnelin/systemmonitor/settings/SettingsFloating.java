/*
 * Runs the settings screen for the floating monitor overlays and turns each preference change into
 * a command for the matching floating service. The activity only sets a subtitle and supplies
 * FloatingSettingsFragment. The fragment inflates settings_float_prefs and hides the CPU
 * temperature and GPU categories when the device can't feed them. In onSharedPreferenceChanged it
 * lets the base class refresh summaries, then dispatches on the key. A change either starts or
 * stops a service, sets a static updateInterval on a service class and restarts that service, or
 * sends the service an intent that carries one marker extra.
 */
package com.welnelin.systemmonitor.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.backend.CpuInfo;
import com.welnelin.systemmonitor.backend.CpuMonitor;
import com.welnelin.systemmonitor.floating.CpuFloatingService;
import com.welnelin.systemmonitor.floating.CpuTempFloatingService;
import com.welnelin.systemmonitor.floating.GpuFloatingService;
import com.welnelin.systemmonitor.floating.IoFloatingService;
import com.welnelin.systemmonitor.floating.NetFloatingService;
import com.welnelin.systemmonitor.floating.RamFloatingService;
import com.welnelin.systemmonitor.floating.TopAppsFloatingService;

public class SettingsFloating extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setSubtitle(R.string.prefscreen_title_floating);
    }

    @Override
    protected final BaseSettingsFragment createSettingsFragment() {
        // Returns a new fragment on each call; the base activity adds it only on a fresh start.
        return new FloatingSettingsFragment();
    }

    public static final class FloatingSettingsFragment extends BaseSettingsFragment {

        /**
         * Runs on every resume, so the categories may already be gone; the null checks cover later
         * passes, when findPreference no longer finds them.
         */
        @Override
        public final void onResume() {
            super.onResume();
            // Without a temperature file the whole cpu_temp_cat category is taken off the screen.
            if (CpuInfo.findTemperatureFile() == null) {
                Preference p = getPreferenceScreen().findPreference("cpu_temp_cat");
                if (p != null) {
                    getPreferenceScreen().removePreference(p);
                }
            }
            // When CpuMonitor reports no support, the gpu_cat category is removed the same way.
            if (!CpuMonitor.getInstance().isSupported()) {
                Preference p = getPreferenceScreen().findPreference("gpu_cat");
                if (p != null) {
                    getPreferenceScreen().removePreference(p);
                }
            }
        }

        @Override
        protected final int getPreferencesResId() {
            return R.xml.settings_float_prefs;
        }

        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                    String key) {
            // Calling through first refreshes the list and seek-bar summaries before any service
            // is started or stopped.
            super.onSharedPreferenceChanged(sharedPreferences, key);
            // stays set when a floating service was switched off, so its switch is unchecked
            boolean errorActivatingPref = true;
            // Used only in the cast at the end, which runs only after one of the switch-off
            // branches, the only paths that leave the flag true.
            Preference changedPreference = getPreferenceScreen().findPreference(key);
            // Each key is read from string resources and compared in order, and the first match
            // wins. For the seven on/off switches, true starts the overlay service and false stops
            // it.
            if (key.equals(App.appContext.getString(R.string.settings_floating_cpu_key))) {
                if (sharedPreferences.getBoolean(key, false)) {
                    startServiceClass(CpuFloatingService.class);
                    errorActivatingPref = false;
                } else {
                    stopServiceClass(CpuFloatingService.class);
                }
            } else if (key.equals(App.appContext.getString(R.string.settings_floating_cpu_temp_key))) {
                if (sharedPreferences.getBoolean(key, false)) {
                    startServiceClass(CpuTempFloatingService.class);
                    errorActivatingPref = false;
                } else {
                    stopServiceClass(CpuTempFloatingService.class);
                }
            } else if (key.equals(App.appContext.getString(R.string.settings_floating_gpu_key))) {
                if (sharedPreferences.getBoolean(key, false)) {
                    startServiceClass(GpuFloatingService.class);
                    errorActivatingPref = false;
                } else {
                    stopServiceClass(GpuFloatingService.class);
                }
            } else if (key.equals(App.appContext.getString(R.string.settings_floating_ram_key))) {
                if (sharedPreferences.getBoolean(key, false)) {
                    startServiceClass(RamFloatingService.class);
                    errorActivatingPref = false;
                } else {
                    stopServiceClass(RamFloatingService.class);
                }
            } else if (key.equals(App.appContext.getString(R.string.settings_floating_io_key))) {
                if (sharedPreferences.getBoolean(key, false)) {
                    startServiceClass(IoFloatingService.class);
                    errorActivatingPref = false;
                } else {
                    stopServiceClass(IoFloatingService.class);
                }
            } else if (key.equals(App.appContext.getString(R.string.settings_floating_net_key))) {
                if (sharedPreferences.getBoolean(key, false)) {
                    startServiceClass(NetFloatingService.class);
                    errorActivatingPref = false;
                } else {
                    stopServiceClass(NetFloatingService.class);
                }
            } else if (key.equals(App.appContext.getString(R.string.settings_floating_topapps_key))) {
                if (sharedPreferences.getBoolean(key, false)) {
                    startServiceClass(TopAppsFloatingService.class);
                    errorActivatingPref = false;
                } else {
                    stopServiceClass(TopAppsFloatingService.class);
                }
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_floating_cpu_updatefreq_key_new))) {
                // These three intervals are stored as decimal strings of seconds and turned into
                // whole milliseconds by truncation. "0.5" gives 500, "1.25" gives 1250, and a
                // missing value falls back to "1", which gives 1000. The static field is set
                // before startServiceClass, which starts the service whatever its on/off switch
                // holds.
                CpuFloatingService.updateInterval =
                        (int) (Float.parseFloat(sharedPreferences.getString(key, "1")) * 1000.0);
                startServiceClass(CpuFloatingService.class);
                errorActivatingPref = false;
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_floating_cpu_temp_updatefreq_key_new))) {
                CpuTempFloatingService.updateInterval =
                        (int) (Float.parseFloat(sharedPreferences.getString(key, "1")) * 1000.0);
                startServiceClass(CpuTempFloatingService.class);
                errorActivatingPref = false;
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_floating_gpu_updatefreq_key_new))) {
                GpuFloatingService.updateInterval =
                        (int) (Float.parseFloat(sharedPreferences.getString(key, "1")) * 1000.0);
                startServiceClass(GpuFloatingService.class);
                errorActivatingPref = false;
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_floating_ram_updatefreq_key))) {
                // The RAM, IO and network intervals are stored as integer seconds instead, so 3
                // becomes 3000 ms and the default of 1 gives 1000.
                RamFloatingService.updateInterval = sharedPreferences.getInt(key, 1) * 1000;
                startServiceClass(RamFloatingService.class);
                errorActivatingPref = false;
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_floating_io_updatefreq_key))) {
                IoFloatingService.updateInterval = sharedPreferences.getInt(key, 1) * 1000;
                startServiceClass(IoFloatingService.class);
                errorActivatingPref = false;
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_floating_net_updatefreq_key))) {
                NetFloatingService.updateInterval = sharedPreferences.getInt(key, 1) * 1000;
                startServiceClass(NetFloatingService.class);
                errorActivatingPref = false;
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_floating_display_all_cores_key))) {
                // Sent through the activity rather than startServiceClass. The extra is only a
                // true marker and carries no value of the setting.
                final Intent i = new Intent(App.appContext, CpuFloatingService.class);
                i.putExtra("changeVisibility", true);
                getActivity().startService(i);
                errorActivatingPref = false;
            } else if (key.equals("transparency")) {
                // Transparency goes to the six overlays listed here, and TopAppsFloatingService is
                // not among them. Each one gets the stored int as changeAlpha, 0 when it is
                // absent. startService also launches any of these services that is not running.
                Class<?>[] classes = new Class<?>[]{
                        CpuFloatingService.class, RamFloatingService.class, IoFloatingService.class,
                        NetFloatingService.class, GpuFloatingService.class,
                        CpuTempFloatingService.class
                };
                for (Class<?> c : classes) {
                    final Intent i2 = new Intent(App.appContext, c);
                    i2.putExtra("changeAlpha", sharedPreferences.getInt(key, 0));
                    getActivity().startService(i2);
                }
                errorActivatingPref = false;
            }
            // graph
            else if (key.equals(App.appContext.getString(
                    R.string.settings_floating_cpu_showgraph_key))) {
                // The graph toggles cover the same six overlays. Each sends its service a
                // changeGraph marker, not the new setting.
                final Intent i = new Intent(App.appContext, CpuFloatingService.class);
                i.putExtra("changeGraph", true);
                getActivity().startService(i);
                errorActivatingPref = false;
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_floating_gpu_showgraph_key))) {
                final Intent i = new Intent(App.appContext, GpuFloatingService.class);
                i.putExtra("changeGraph", true);
                getActivity().startService(i);
                errorActivatingPref = false;
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_floating_cpu_temp_showgraph_key))) {
                final Intent i = new Intent(App.appContext, CpuTempFloatingService.class);
                i.putExtra("changeGraph", true);
                getActivity().startService(i);
                errorActivatingPref = false;
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_floating_ram_showgraph_key))) {
                final Intent i = new Intent(App.appContext, RamFloatingService.class);
                i.putExtra("changeGraph", true);
                getActivity().startService(i);
                errorActivatingPref = false;
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_floating_io_showgraph_key))) {
                final Intent i = new Intent(App.appContext, IoFloatingService.class);
                i.putExtra("changeGraph", true);
                getActivity().startService(i);
                errorActivatingPref = false;
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_floating_net_showgraph_key))) {
                final Intent i = new Intent(App.appContext, NetFloatingService.class);
                i.putExtra("changeGraph", true);
                getActivity().startService(i);
                errorActivatingPref = false;
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_floating_cpu_histroy_size_key))) {
                // History-size changes follow the same pattern with a changeHistory marker, again
                // for the six overlays other than top apps.
                final Intent i = new Intent(App.appContext, CpuFloatingService.class);
                i.putExtra("changeHistory", true);
                getActivity().startService(i);
                errorActivatingPref = false;
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_floating_gpu_histroy_size_key))) {
                final Intent i = new Intent(App.appContext, GpuFloatingService.class);
                i.putExtra("changeHistory", true);
                getActivity().startService(i);
                errorActivatingPref = false;
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_floating_cpu_temp_histroy_size_key))) {
                final Intent i = new Intent(App.appContext, CpuTempFloatingService.class);
                i.putExtra("changeHistory", true);
                getActivity().startService(i);
                errorActivatingPref = false;
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_floating_io_histroy_size_key))) {
                final Intent i = new Intent(App.appContext, IoFloatingService.class);
                i.putExtra("changeHistory", true);
                getActivity().startService(i);
                errorActivatingPref = false;
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_floating_net_histroy_size_key))) {
                final Intent i = new Intent(App.appContext, NetFloatingService.class);
                i.putExtra("changeHistory", true);
                getActivity().startService(i);
                errorActivatingPref = false;
            } else if (key.equals(App.appContext.getString(
                    R.string.settings_floating_ram_histroy_size_key))) {
                final Intent i = new Intent(App.appContext, RamFloatingService.class);
                i.putExtra("changeHistory", true);
                getActivity().startService(i);
                errorActivatingPref = false;
            } else {
                // Any other key needs no service call and clears the flag, so the cast below is
                // never reached for it.
                errorActivatingPref = false;
            }
            // Reached only after a floating switch was turned off; setChecked(false) is applied to
            // that same preference.
            if (errorActivatingPref) {
                // TwoStatePreference, the common parent of checkbox and switch preferences, exists
                // only from API 14, so older systems cast to CheckBoxPreference. A preference of
                // any other type would fail the cast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    ((TwoStatePreference) changedPreference).setChecked(false);
                } else {
                    ((CheckBoxPreference) changedPreference).setChecked(false);
                }
            }
        }
    }
}
