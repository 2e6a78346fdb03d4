/*
 * Runs the floating disk I/O window on BaseFloatingService. startUpdates creates a DiskIoMonitor
 * whose readings arrive in onUpdate. onUpdate adds the busy percentage to the single graph and
 * writes usage, read and write texts. The core row is hidden and the fourth stat is left blank.
 * The interval is read once and cached in a static field that all instances share.
 */
package com.welnelin.systemmonitor.floating;

import android.preference.PreferenceManager;
import android.view.View;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.scheduler.DiskIoMonitor;
import com.welnelin.systemmonitor.scheduler.MonitorThread;

/**
 * Floating I/O window: the graph of the disk busy time and the usage, read and write speeds.
 */
public class IoFloatingService extends BaseFloatingService implements MonitorThread.UpdateListener {

    /** Milliseconds; SettingsFloating writes it, 0 means not read from the preferences yet. */
    public static int updateInterval;

    @Override
    protected long getRefreshInterval() {
        if (updateInterval <= 0) {
            // Here the preference is an int of whole seconds: 3 gives 3000 ms.
            updateInterval = PreferenceManager.getDefaultSharedPreferences(this).getInt(
                    getString(R.string.settings_floating_io_updatefreq_key), 1) * 1000;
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
        statTitleView1.setText(getString(R.string.read));
        statTitleView2.setText(getString(R.string.write));
        // The fourth stat is unused: its title here and its value in onUpdate are both empty.
        statTitleView3.setText("");
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void startUpdates() {
        // Created with the cached interval. onUpdate casts monitorThread back to DiskIoMonitor, so
        // the two must match.
        monitorThread = new DiskIoMonitor(getRefreshInterval(), this);
    }

    @Override
    public void onUpdate() {
        DiskIoMonitor monitor = (DiskIoMonitor) monitorThread;
        // usagePercent feeds the graph. The texts fill the stats in title order: usage, read,
        // write.
        getMonitorViews()[0].addValue(monitor.usagePercent, true);
        updateStats(monitor.getUsageText(), monitor.getReadText(), monitor.getWriteText(), "");
    }

    @Override
    protected int getNotificationId() {
        // Each floating window returns its own id here.
        return 65380;
    }

    @Override
    protected int getNotificationIcon() {
        return R.drawable.iconio;
    }

    @Override
    protected CharSequence getAppTitle() {
        return App.appContext.getString(R.string.io_title);
    }

    @Override
    protected Class<?> getRestoreTarget() {
        return IoFloatingService.class;
    }

    @Override
    protected int getMainPosition() {
        return R.id.tab_io;
    }

    @Override
    protected String getGraphVisibilityKey() {
        return getString(R.string.settings_floating_io_showgraph_key);
    }

    @Override
    protected String getRunningKey() {
        return getString(R.string.settings_floating_io_key);
    }

    @Override
    protected int getScaleKeyRes() {
        return R.string.settings_floating_io_histroy_size_key;
    }

    @Override
    protected int getWidthKeyRes() {
        return R.string.floating_io_width_key;
    }

    @Override
    protected int getHeightKeyRes() {
        return R.string.floating_io_height_key;
    }
}
