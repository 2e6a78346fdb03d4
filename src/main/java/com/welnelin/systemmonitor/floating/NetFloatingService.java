/*
 * Runs the floating network window on BaseFloatingService. startUpdates creates a TrafficMonitor
 * whose readings arrive in onUpdate. onUpdate adds the total traffic to the single graph and
 * writes the total, received and sent texts. The graph's scale starts at 102400 and is only ever
 * raised by larger readings. The interval is read once and cached in a static field that all
 * instances share.
 */
package com.welnelin.systemmonitor.floating;

import android.preference.PreferenceManager;
import android.view.View;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.scheduler.TrafficMonitor;
import com.welnelin.systemmonitor.scheduler.MonitorThread;

/**
 * Floating network window: the graph of the traffic, on a scale that grows with it, and the
 * total, received and sent speeds.
 */
public class NetFloatingService extends BaseFloatingService implements MonitorThread.UpdateListener {

    /** Milliseconds; SettingsFloating writes it, 0 means not read from the preferences yet. */
    public static int updateInterval;

    @Override
    protected long getRefreshInterval() {
        if (updateInterval <= 0) {
            // An int of whole seconds: 2 gives 2000 ms.
            updateInterval = PreferenceManager.getDefaultSharedPreferences(this).getInt(
                    getString(R.string.settings_floating_net_updatefreq_key), 1) * 1000;
        }
        return updateInterval;
    }

    @Override
    protected void initCoreViews() {
        quadCoreLayout.setVisibility(View.GONE);
    }

    @Override
    protected void initGraphViews() {
        // VALUE labels go with the scale set below, which is not 0 to 100.
        getMonitorViews()[0].setLabelType(MonitorView.LabelType.VALUE);
        // The starting scale is 100 × 1024 = 102400. onUpdate only ever raises it.
        getMonitorViews()[0].maxValue = 100.0 * 1024.0;
        windowTitleView.setText(getAppTitle());
        statTitleView0.setText(getString(R.string.through));
        statTitleView1.setText(getString(R.string.receive));
        statTitleView2.setText(getString(R.string.send));
        statTitleView3.setText("");
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void startUpdates() {
        // Created with the cached interval. onUpdate casts monitorThread back to TrafficMonitor,
        // so the two must match.
        monitorThread = new TrafficMonitor(getRefreshInterval(), this);
    }

    @Override
    public void onUpdate() {
        TrafficMonitor monitor = (TrafficMonitor) monitorThread;
        MonitorView view = getMonitorViews()[0];
        // Raised before the value is added, so a reading of 200000 lifts the scale to 200000 and
        // is drawn within it. The scale never drops back while the window runs.
        view.maxValue = Math.max(view.maxValue, monitor.totalBytes);
        view.addValue(monitor.totalBytes, true);
        // The fourth, empty value matches the empty fourth title.
        updateStats(monitor.getTotalText(), monitor.getRxText(), monitor.getTxText(), "");
    }

    @Override
    protected int getNotificationId() {
        // Each floating window returns its own id here.
        return 66380;
    }

    @Override
    protected int getNotificationIcon() {
        return R.drawable.iconnet;
    }

    @Override
    protected CharSequence getAppTitle() {
        return App.appContext.getString(R.string.network_title);
    }

    @Override
    protected Class<?> getRestoreTarget() {
        return NetFloatingService.class;
    }

    @Override
    protected int getMainPosition() {
        return R.id.tab_net;
    }

    @Override
    protected String getGraphVisibilityKey() {
        return getString(R.string.settings_floating_net_showgraph_key);
    }

    @Override
    protected String getRunningKey() {
        return getString(R.string.settings_floating_net_key);
    }

    @Override
    protected int getScaleKeyRes() {
        return R.string.settings_floating_net_histroy_size_key;
    }

    @Override
    protected int getWidthKeyRes() {
        return R.string.floating_net_width_key;
    }

    @Override
    protected int getHeightKeyRes() {
        return R.string.floating_net_height_key;
    }
}
