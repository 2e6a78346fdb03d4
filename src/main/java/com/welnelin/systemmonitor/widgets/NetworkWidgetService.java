/*
 * Connects a TrafficMonitor to the base widget service for the Network widget, with startUpdates
 * creating the monitor that all the getters read. Unlike the percent-based widgets, the graph
 * plots totalBytes against a value scale. onMonitorSample raises the view's maxValue whenever a
 * sample exceeds it, so the curve stays inside the graph. The stats show throughput, received and
 * sent texts, and the fourth slot stays blank.
 */
package com.welnelin.systemmonitor.widgets;

import android.content.Intent;
import android.os.IBinder;

import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.scheduler.TrafficMonitor;
import com.welnelin.systemmonitor.scheduler.MonitorThread;

/** Draws the Network live graph widgets: throughput, received and sent speeds. */
public class NetworkWidgetService extends AbstractMonitorWidgetService {

    private TrafficMonitor monitor;

    @Override
    protected void startUpdates(MonitorThread.UpdateListener listener, long interval) {
        // A new monitor replaces any earlier one.
        monitor = new TrafficMonitor(interval, listener);
        // updater is the same object the getters reach as monitor.
        updater = monitor;
    }

    @Override
    protected float getCurrentValue() {
        // A byte figure rather than a percentage, which is why the labels are VALUE.
        return monitor.totalBytes;
    }

    @Override
    protected int getTitleRes() {
        return R.string.network_title;
    }

    @Override
    protected int getStatTitle0() {
        return R.string.through;
    }

    @Override
    protected int getStatTitle1() {
        return R.string.receive;
    }

    @Override
    protected int getStatTitle2() {
        return R.string.send;
    }

    @Override
    protected int getStatTitle3() {
        // The empty title and the empty value leave the fourth slot blank.
        return R.string.empty;
    }

    @Override
    protected String getStat0Value() {
        return monitor.getTotalText();
    }

    @Override
    protected String getStat1Value() {
        return monitor.getRxText();
    }

    @Override
    protected String getStat2Value() {
        return monitor.getTxText();
    }

    @Override
    protected String getStat3Value() {
        return "";
    }

    @Override
    protected int getLineColorRes() {
        return R.color.networkLineColor;
    }

    @Override
    protected int getGridColorRes() {
        return R.color.networkGridColor;
    }

    @Override
    protected int getBackgroundColorRes() {
        return R.color.networkFillColor;
    }

    @Override
    protected int getLabelType() {
        return MonitorView.LabelType.VALUE;
    }

    @Override
    protected Class<?> getWidgetProviderClass() {
        return NetworkWidgetProvider.class;
    }

    @Override
    protected String getFilePrefix() {
        // Differs from the Cpu, Io and Ram prefixes.
        return "netwidgetimg";
    }

    /** The graph scale only grows, from the 100000 set at creation to the highest traffic seen. */
    @Override
    protected void onMonitorSample(MonitorView monitorView, float sampledValue) {
        // Example: with maxValue at 100000, a sample of 250000 raises it to 250000, and a later
        // 40000 leaves it there.
        monitorView.maxValue = Math.max(monitorView.maxValue, sampledValue);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the providers only start and stop this service.
        return null;
    }
}
