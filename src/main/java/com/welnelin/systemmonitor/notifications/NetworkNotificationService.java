/*
 * Shows network traffic in an ongoing notification fed by a TrafficMonitor, whose updates call
 * onUpdate. Each update scales the sum against the highest sum seen so far to choose an icon
 * level. It writes total, receive and send text to the collapsed view. On Jelly Bean with a big
 * view, it also charts the raw sum and fills the expanded view, then posts. The running peak is
 * kept on monitorViews[0].maxValue.
 */
package com.welnelin.systemmonitor.notifications;

import android.annotation.SuppressLint;
import android.os.Build;
import android.widget.RemoteViews;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.scheduler.MonitorThread;
import com.welnelin.systemmonitor.scheduler.TrafficMonitor;

@SuppressLint({"NewApi", "DefaultLocale"})
public class NetworkNotificationService extends BaseNotificationService implements
        MonitorThread.UpdateListener {

    @Override
    protected final void startMonitor() {
        // Reuses the running monitor. A stopped one has ended its thread, which cannot run again,
        // so a new monitor takes its place.
        if (monitor != null) {
            if (!monitor.running)
                monitor = new TrafficMonitor(updateInterval, this);
        } else {
            monitor = new TrafficMonitor(updateInterval, this);
        }
    }

    @Override
    public final void onUpdate() {
        TrafficMonitor trafficMonitor = (TrafficMonitor) monitor;
        // The value charted and used for the icon is wifiTotal plus mobileTotal.
        long traffic = trafficMonitor.wifiTotal + trafficMonitor.mobileTotal;
        // The peak only grows, and it is raised to the current sum before dividing, so a new peak
        // maps to exactly 100.
        monitorViews[0].maxValue = Math.max(monitorViews[0].maxValue, traffic);
        // Example: a sum of 300 with a peak of 1200 gives 0.25 × 100 = 25, selecting net25.
        int percent = (int) Math.round(traffic / monitorViews[0].maxValue * 100.0);
        // A set signature flag forces level 0 whatever the traffic.
        int icon = getIconResource(monitorViews[0].signatureInvalid ? 0 : percent);
        notification.icon = icon;

        // The collapsed view is written first; below Honeycomb this rebuilds notification from
        // builder.
        updateViews(notification.contentView, icon);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && notification.bigContentView != null) {
            // The chart gets the raw sum, not the percent used for the icon.
            monitorViews[0].addValue(traffic, false);
            monitorViews[0].drawChart(canvases[0]);
            updateViews(notification.bigContentView, icon);
            notification.bigContentView.setImageViewBitmap(R.id.update, bitmaps[0]);
        }
        postNotification();
    }

    // rv is written only on Honeycomb and later. The fallback ignores rv and replaces notification
    // with a new build.
    private void updateViews(RemoteViews rv, int icon) {
        TrafficMonitor trafficMonitor = (TrafficMonitor) monitor;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            rv.setTextViewText(R.id.statVal0,
                    monitorViews[0].signatureInvalid ? "-" : trafficMonitor.getTotalText());
            rv.setTextViewText(R.id.statVal1,
                    monitorViews[0].signatureInvalid ? "-" : trafficMonitor.getRxText());
            rv.setTextViewText(R.id.statVal2,
                    monitorViews[0].signatureInvalid ? "-" : trafficMonitor.getTxText());
            // The fourth value slot is cleared, since only three values are shown.
            rv.setTextViewText(R.id.statVal3, "");
            rv.setImageViewResource(R.id.image, icon);
        } else {
            // The fallback joins total, receive and send into one line, or shows "-" alone when
            // the signature flag is set.
            String total = App.appContext.getString(R.string.total) + " "
                    + trafficMonitor.getTotalText();
            String receive = App.appContext.getString(R.string.receive) + " "
                    + trafficMonitor.getRxText();
            String send = App.appContext.getString(R.string.send) + " " + trafficMonitor.getTxText();
            notification = builder.setContentText(
                    monitorViews[0].signatureInvalid ? "-" : total + ", " + receive + ", " + send)
                    .build();
        }
    }

    @Override
    protected final int getIconResource(int level) {
        // The drawable name is net followed by the level, as in net25.
        return getResources().getIdentifier("net" + level, "drawable", getPackageName());
    }

    @Override
    protected final int getNotificationId() {
        return 52380;
    }

    @Override
    protected final String getTitle() {
        return App.appContext.getString(R.string.network_title);
    }

    @Override
    protected final String getTitle1() {
        return "";
    }

    @Override
    protected final String getTitle2() {
        return "";
    }

    @Override
    protected final String getTitle3() {
        return "";
    }

    @Override
    protected final String getStatTitle1() {
        // Titles match statVal0 to statVal2: the total under the through string, then receive and
        // send.
        return App.appContext.getString(R.string.through);
    }

    @Override
    protected final String getStatTitle2() {
        return App.appContext.getString(R.string.receive);
    }

    @Override
    protected final String getStatTitle3() {
        return App.appContext.getString(R.string.send);
    }

    @Override
    protected final String getStatTitle4() {
        return "";
    }

    @Override
    protected final int getStatCount() {
        return 1;
    }

    @Override
    protected final float getGraphWidth() {
        return 300;
    }

    @Override
    protected final float getGraphHeight() {
        return 150;
    }

    @Override
    protected final int getLineColorRes() {
        return R.color.networkLineColor;
    }

    @Override
    protected final int getGridColorRes() {
        return R.color.networkGridColor;
    }

    @Override
    protected final int getFillColorRes() {
        return R.color.networkFillColor;
    }

    @Override
    protected final int getMonitorCount() {
        // One monitor view, read only at index 0.
        return 1;
    }

    @Override
    protected final int getMonitorType() {
        // Type number 3; CPU, RAM and I/O use 0, 1 and 2.
        return 3;
    }

    @Override
    protected final CharSequence getNotificationTitle() {
        return App.appContext.getString(R.string.network_title);
    }
}
