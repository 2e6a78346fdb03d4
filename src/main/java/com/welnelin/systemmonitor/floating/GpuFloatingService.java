/*
 * Runs the floating GPU window on BaseFloatingService. startUpdates creates the monitor, and
 * onUpdate adds its usage to the single graph. onUpdate also writes the usage and the current, min
 * and max clocks in MHz as the four stats. The core row is always hidden. The interval is read
 * once from the preferences and cached in a static field that all instances share.
 */
package com.welnelin.systemmonitor.floating;

import android.preference.PreferenceManager;
import android.view.View;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.backend.FormatUtils;
import com.welnelin.systemmonitor.scheduler.BatteryMonitor;
import com.welnelin.systemmonitor.scheduler.MonitorThread;

/**
 * Floating GPU window: the graph of the GPU usage and its usage, current, min and max clock.
 */
public class GpuFloatingService extends BaseFloatingService implements MonitorThread.UpdateListener {

    /** Milliseconds; SettingsFloating writes it, 0 means not read from the preferences yet. */
    public static int updateInterval;

    @Override
    protected long getRefreshInterval() {
        if (updateInterval <= 0) {
            String seconds = PreferenceManager.getDefaultSharedPreferences(this).getString(
                    getString(R.string.settings_floating_gpu_updatefreq_key_new), "1");
            // Seconds as text: "1.5" gives 1500 ms. A cached value of 0 or less is read again on
            // the next call.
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
        windowTitleView.setText(getAppTitle());
        statTitleView0.setText(getString(R.string.cpuUsage));
        statTitleView1.setText(getString(R.string.cpuFrequency));
        // Here min comes before max, the reverse of the CPU window, and onUpdate passes its values
        // in this same order.
        statTitleView2.setText(getString(R.string.min));
        statTitleView3.setText(getString(R.string.max));
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void startUpdates() {
        // Created with the cached interval. onUpdate casts monitorThread back to BatteryMonitor,
        // so the two must match.
        monitorThread = new BatteryMonitor(getRefreshInterval(), this);
    }

    @Override
    public void onUpdate() {
        BatteryMonitor monitor = (BatteryMonitor) monitorThread;
        // BatteryMonitor is the GPU monitor.
        getMonitorViews()[0].addValue(monitor.usage, true);
        // Frequencies are formatted from Hz to MHz. The usage text is the same value the graph
        // gets.
        updateStats(FormatUtils.formatPercent(monitor.usage), FormatUtils.formatHzAsMhz(monitor.frequency),
                FormatUtils.formatHzAsMhz(monitor.minFrequency), FormatUtils.formatHzAsMhz(monitor.maxFrequency));
    }

    @Override
    protected int getNotificationId() {
        // Each floating window returns its own id here.
        return 63380;
    }

    @Override
    protected int getNotificationIcon() {
        return R.drawable.icongpu;
    }

    @Override
    protected CharSequence getAppTitle() {
        return App.appContext.getString(R.string.gpu);
    }

    @Override
    protected Class<?> getRestoreTarget() {
        return GpuFloatingService.class;
    }

    @Override
    protected int getMainPosition() {
        return R.id.tab_gpu;
    }

    @Override
    protected String getGraphVisibilityKey() {
        return getString(R.string.settings_floating_gpu_showgraph_key);
    }

    @Override
    protected String getRunningKey() {
        return getString(R.string.settings_floating_gpu_key);
    }

    @Override
    protected int getScaleKeyRes() {
        return R.string.settings_floating_gpu_histroy_size_key;
    }

    @Override
    protected int getWidthKeyRes() {
        return R.string.floating_gpu_width_key;
    }

    @Override
    protected int getHeightKeyRes() {
        return R.string.floating_gpu_height_key;
    }
}
