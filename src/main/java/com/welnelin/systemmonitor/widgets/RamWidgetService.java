/*
 * Plugs a MemoryMonitor into the base widget service for the Ram widget. All the getters read the
 * monitor, so startUpdates must have run first. The graph plots usagePercent on a percent scale.
 * All four stat slots carry values: usage, used, available and total memory.
 */
package com.welnelin.systemmonitor.widgets;

import android.content.Intent;
import android.os.IBinder;

import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.scheduler.MemoryMonitor;
import com.welnelin.systemmonitor.scheduler.MonitorThread;

/** Draws the Ram live graph widgets: usage, used, available and total memory. */
public class RamWidgetService extends AbstractMonitorWidgetService {

    private MemoryMonitor monitor;

    @Override
    protected void startUpdates(MonitorThread.UpdateListener listener, long interval) {
        // Only this monitor takes a Context as well as the interval and listener.
        monitor = new MemoryMonitor(interval, listener, getApplicationContext());
        // updater is the same object the getters reach as monitor.
        updater = monitor;
    }

    @Override
    protected float getCurrentValue() {
        return monitor.usagePercent;
    }

    @Override
    protected int getTitleRes() {
        return R.string.ram_title;
    }

    @Override
    protected int getStatTitle0() {
        // The usage title reuses the string resource the Cpu widget shows for its usage.
        return R.string.cpuUsage;
    }

    @Override
    protected int getStatTitle1() {
        return R.string.usedRam;
    }

    @Override
    protected int getStatTitle2() {
        return R.string.availableRam;
    }

    @Override
    protected int getStatTitle3() {
        return R.string.totalRam;
    }

    @Override
    protected String getStat0Value() {
        return monitor.getUsageText();
    }

    @Override
    protected String getStat1Value() {
        return monitor.getUsedText();
    }

    @Override
    protected String getStat2Value() {
        return monitor.getAvailableText();
    }

    @Override
    protected String getStat3Value() {
        // Unlike Io and Network, the fourth slot carries a value here.
        return monitor.getTotalText();
    }

    @Override
    protected int getLineColorRes() {
        return R.color.ramLineColor;
    }

    @Override
    protected int getGridColorRes() {
        return R.color.ramGridColor;
    }

    @Override
    protected int getBackgroundColorRes() {
        return R.color.ramFillColor;
    }

    @Override
    protected int getLabelType() {
        return MonitorView.LabelType.PERCENT;
    }

    @Override
    protected Class<?> getWidgetProviderClass() {
        return RamWidgetProvider.class;
    }

    @Override
    protected String getFilePrefix() {
        // Differs from the Cpu, Io and Network prefixes.
        return "ramwidgetimg";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the providers only start and stop this service.
        return null;
    }
}
