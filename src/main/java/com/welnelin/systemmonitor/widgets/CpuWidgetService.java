/*
 * Fills in the base widget service's hooks for the Cpu widget. startUpdates creates the
 * CpuMonitor, and every getter after it reads that monitor, so none of them may run before
 * startUpdates. The graph plots usage[0] on a percent scale. The four stats show usage and
 * frequency for index 0, then the maximum and minimum frequency.
 */
package com.welnelin.systemmonitor.widgets;

import android.content.Intent;
import android.os.IBinder;

import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.scheduler.CpuMonitor;
import com.welnelin.systemmonitor.scheduler.MonitorThread;

/** Draws the Cpu live graph widgets: total usage, the first core's speed and its limits. */
public class CpuWidgetService extends AbstractMonitorWidgetService {

    private CpuMonitor monitor;

    @Override
    protected void startUpdates(MonitorThread.UpdateListener listener, long interval) {
        // A new monitor replaces any earlier one.
        monitor = new CpuMonitor(interval, listener);
        // updater and monitor name one object: the base class holds it as updater, while the
        // getters here use monitor.
        updater = monitor;
    }

    @Override
    protected float getCurrentValue() {
        // Index 0 is the value graphed, and getStat0Value formats the same index as text.
        return monitor.usage[0];
    }

    @Override
    protected int getTitleRes() {
        return R.string.cpu_title;
    }

    @Override
    protected int getStatTitle0() {
        return R.string.cpuUsage;
    }

    @Override
    protected int getStatTitle1() {
        return R.string.cpuFrequency;
    }

    @Override
    protected int getStatTitle2() {
        return R.string.max;
    }

    @Override
    protected int getStatTitle3() {
        return R.string.min;
    }

    @Override
    protected String getStat0Value() {
        return monitor.getUsage(0);
    }

    @Override
    protected String getStat1Value() {
        return monitor.getFrequency(0);
    }

    @Override
    protected String getStat2Value() {
        // Max and min take no index, unlike usage and frequency.
        return monitor.getMaxFrequency();
    }

    @Override
    protected String getStat3Value() {
        return monitor.getMinFrequency();
    }

    @Override
    protected int getLineColorRes() {
        return R.color.lineColor;
    }

    @Override
    protected int getGridColorRes() {
        return R.color.gridColor;
    }

    @Override
    protected int getBackgroundColorRes() {
        return R.color.fillColor;
    }

    @Override
    protected int getLabelType() {
        return MonitorView.LabelType.PERCENT;
    }

    @Override
    protected Class<?> getWidgetProviderClass() {
        return CpuWidgetProvider.class;
    }

    @Override
    protected String getFilePrefix() {
        // Differs from the Io, Network and Ram prefixes.
        return "cpuwidgetimg";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the providers only start and stop this service.
        return null;
    }
}
