/*
 * Runs the floating CPU temperature window on BaseFloatingService. startUpdates creates a
 * CpuSpeedMonitor whose readings arrive in onUpdate. onUpdate adds the current temperature to the
 * single graph and writes its current, min, max and average as text. The core row is always
 * hidden. The interval is read once from the preferences and cached in a static field that all
 * instances share.
 */
package com.welnelin.systemmonitor.floating;

import android.preference.PreferenceManager;
import android.view.View;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.scheduler.CpuSpeedMonitor;
import com.welnelin.systemmonitor.scheduler.MonitorThread;

/**
 * Floating CPU temperature window: the graph of the thermal file and its current, min, max and
 * average.
 */
public class CpuTempFloatingService extends BaseFloatingService implements MonitorThread.UpdateListener {

    /** Milliseconds; SettingsFloating writes it, 0 means not read from the preferences yet. */
    public static int updateInterval;

    @Override
    protected long getRefreshInterval() {
        if (updateInterval <= 0) {
            String seconds = PreferenceManager.getDefaultSharedPreferences(this).getString(
                    getString(R.string.settings_floating_cpu_temp_updatefreq_key_new), "1");
            // Seconds as text, as in the CPU window: "2" gives 2000 ms. A cached value of 0 or
            // less is read again on the next call.
            updateInterval = (int) (Float.parseFloat(seconds) * 1000);
        }
        return updateInterval;
    }

    @Override
    protected void initCoreViews() {
        // Only graph 0 is used, so the row of extra core graphs is always hidden.
        quadCoreLayout.setVisibility(View.GONE);
    }

    @Override
    protected void initGraphViews() {
        // The graph is switched to autoScale before any reading is added.
        getMonitorViews()[0].autoScale = true;
        windowTitleView.setText(getAppTitle());
        statTitleView0.setText(getString(R.string.current));
        statTitleView1.setText(getString(R.string.minimum));
        statTitleView2.setText(getString(R.string.maximum));
        statTitleView3.setText(getString(R.string.average));
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void startUpdates() {
        // Created with the cached interval. The service implements MonitorThread.UpdateListener
        // and is passed as both later arguments. onUpdate casts monitorThread back to
        // CpuSpeedMonitor, so the two must match.
        monitorThread = new CpuSpeedMonitor(getRefreshInterval(), this, this);
    }

    @Override
    public void onUpdate() {
        CpuSpeedMonitor monitor = (CpuSpeedMonitor) monitorThread;
        getMonitorViews()[0].addValue(monitor.currentTemperature, true);
        // The four texts follow the stat titles set in initGraphViews: current, minimum, maximum,
        // average.
        updateStats(monitor.getCurrentTemperature().toString(), monitor.getMinTemperature().toString(),
                monitor.getMaxTemperature().toString(), monitor.getAvgTemperature().toString());
    }

    @Override
    protected int getNotificationId() {
        // Each floating window returns its own id here.
        return 62380;
    }

    @Override
    protected int getNotificationIcon() {
        return R.drawable.icontemp;
    }

    @Override
    protected CharSequence getAppTitle() {
        return App.appContext.getString(R.string.cpu_temperature);
    }

    @Override
    protected Class<?> getRestoreTarget() {
        return CpuTempFloatingService.class;
    }

    @Override
    protected int getMainPosition() {
        return R.id.tab_cpu_temperature;
    }

    @Override
    protected String getGraphVisibilityKey() {
        return getString(R.string.settings_floating_cpu_temp_showgraph_key);
    }

    @Override
    protected String getRunningKey() {
        return getString(R.string.settings_floating_cpu_temp_key);
    }

    @Override
    protected int getScaleKeyRes() {
        return R.string.settings_floating_cpu_temp_histroy_size_key;
    }

    @Override
    protected int getWidthKeyRes() {
        return R.string.floating_cpu_temp_width_key;
    }

    @Override
    protected int getHeightKeyRes() {
        return R.string.floating_cpu_temp_height_key;
    }
}
