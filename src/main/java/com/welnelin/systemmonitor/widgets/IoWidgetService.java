/*
 * Plugs a DiskIoMonitor into the base widget service for the Io widget. startUpdates must come
 * first, because every other getter reads the monitor it creates. The graph follows usagePercent
 * on a percent scale. Three stats show usage, read and write texts, and the fourth slot stays
 * blank.
 */
package com.welnelin.systemmonitor.widgets;

import android.content.Intent;
import android.os.IBinder;

import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.scheduler.DiskIoMonitor;
import com.welnelin.systemmonitor.scheduler.MonitorThread;

/** Draws the Io live graph widgets: disk usage, read and write speeds. */
public class IoWidgetService extends AbstractMonitorWidgetService {

    private DiskIoMonitor monitor;

    @Override
    protected void startUpdates(MonitorThread.UpdateListener listener, long interval) {
        // A new monitor replaces any earlier one.
        monitor = new DiskIoMonitor(interval, listener);
        // updater is the same object the getters reach as monitor.
        updater = monitor;
    }

    @Override
    protected float getCurrentValue() {
        // Already a percentage, which matches the PERCENT label type.
        return monitor.usagePercent;
    }

    @Override
    protected int getTitleRes() {
        return R.string.io_title;
    }

    @Override
    protected int getStatTitle0() {
        // The usage title reuses the string resource the Cpu widget shows for its usage.
        return R.string.cpuUsage;
    }

    @Override
    protected int getStatTitle1() {
        return R.string.read;
    }

    @Override
    protected int getStatTitle2() {
        return R.string.write;
    }

    @Override
    protected int getStatTitle3() {
        // The empty string resource, together with an empty value, leaves the fourth slot with
        // nothing to show.
        return R.string.empty;
    }

    @Override
    protected String getStat0Value() {
        return monitor.getUsageText();
    }

    @Override
    protected String getStat1Value() {
        return monitor.getReadText();
    }

    @Override
    protected String getStat2Value() {
        return monitor.getWriteText();
    }

    @Override
    protected String getStat3Value() {
        return "";
    }

    @Override
    protected int getLineColorRes() {
        return R.color.ioLineColor;
    }

    @Override
    protected int getGridColorRes() {
        return R.color.ioGridColor;
    }

    @Override
    protected int getBackgroundColorRes() {
        return R.color.ioFillColor;
    }

    @Override
    protected int getLabelType() {
        return MonitorView.LabelType.PERCENT;
    }

    @Override
    protected Class<?> getWidgetProviderClass() {
        return IoWidgetProvider.class;
    }

    @Override
    protected String getFilePrefix() {
        // Differs from the Cpu, Network and Ram prefixes.
        return "iowidgetimg";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the providers only start and stop this service.
        return null;
    }
}
