/*
 * Runs the floating RAM window on BaseFloatingService. startUpdates creates a MemoryMonitor whose
 * readings arrive in onUpdate. onUpdate adds the usage percentage to the single graph and writes
 * the usage, available, used and total texts. The core row is always hidden. The interval is read
 * once from the preferences and cached in a static field that all instances share.
 */
package com.welnelin.systemmonitor.floating;

import android.preference.PreferenceManager;
import android.view.View;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.scheduler.MemoryMonitor;
import com.welnelin.systemmonitor.scheduler.MonitorThread;

/**
 * Floating RAM window: the graph of the memory usage and the usage, available, used and total
 * memory.
 */
public class RamFloatingService extends BaseFloatingService implements MonitorThread.UpdateListener {

    /** Milliseconds; SettingsFloating writes it, 0 means not read from the preferences yet. */
    public static int updateInterval;

    @Override
    protected long getRefreshInterval() {
        if (updateInterval <= 0) {
            // An int of whole seconds, kept in the static field. A cached value of 0 or less is
            // read again on the next call.
            updateInterval = PreferenceManager.getDefaultSharedPreferences(this).getInt(
                    getString(R.string.settings_floating_ram_updatefreq_key), 1) * 1000;
        }
        return updateInterval;
    }

    @Override
    protected void initCoreViews() {
        quadCoreLayout.setVisibility(View.GONE);
    }

    @Override
    protected void initGraphViews() {
        windowTitleView.setText(getAppTitle());
        statTitleView0.setText(getString(R.string.cpuUsage));
        // Titles run usage, available, used, total, the same order as the texts onUpdate passes.
        statTitleView1.setText(getString(R.string.availableRam));
        statTitleView2.setText(getString(R.string.usedRam));
        statTitleView3.setText(getString(R.string.totalRam));
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void startUpdates() {
        // The service is passed twice after the interval. onUpdate casts monitorThread back to
        // MemoryMonitor, so the two must match.
        monitorThread = new MemoryMonitor(getRefreshInterval(), this, this);
    }

    @Override
    public void onUpdate() {
        MemoryMonitor monitor = (MemoryMonitor) monitorThread;
        // usagePercent is the graph value; the text forms fill the stats.
        getMonitorViews()[0].addValue(monitor.usagePercent, true);
        updateStats(monitor.getUsageText(), monitor.getAvailableText(), monitor.getUsedText(), monitor.getTotalText());
    }

    @Override
    protected int getNotificationId() {
        // Each floating window returns its own id here.
        return 64380;
    }

    @Override
    protected int getNotificationIcon() {
        return R.drawable.iconram;
    }

    @Override
    protected CharSequence getAppTitle() {
        return App.appContext.getString(R.string.ram_title);
    }

    @Override
    protected Class<?> getRestoreTarget() {
        return RamFloatingService.class;
    }

    @Override
    protected int getMainPosition() {
        return R.id.tab_ram;
    }

    @Override
    protected String getGraphVisibilityKey() {
        return getString(R.string.settings_floating_ram_showgraph_key);
    }

    @Override
    protected String getRunningKey() {
        return getString(R.string.settings_floating_ram_key);
    }

    @Override
    protected int getScaleKeyRes() {
        return R.string.settings_floating_ram_histroy_size_key;
    }

    @Override
    protected int getWidthKeyRes() {
        return R.string.floating_ram_width_key;
    }

    @Override
    protected int getHeightKeyRes() {
        return R.string.floating_ram_height_key;
    }
}
