/*
 * Shows disk I/O in an ongoing notification fed by a DiskIoMonitor, whose updates call onUpdate.
 * Each update turns usagePercent into an icon level and adds it to the single chart when the
 * expanded view exists. It then writes usage, read and write text through updateViews for each
 * view present, and posts. Below Honeycomb, updateViews builds one line of content text instead of
 * setting view texts.
 */
package com.welnelin.systemmonitor.notifications;

import android.annotation.SuppressLint;
import android.os.Build;
import android.widget.RemoteViews;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.scheduler.DiskIoMonitor;
import com.welnelin.systemmonitor.scheduler.MonitorThread;

@SuppressLint({"NewApi", "DefaultLocale"})
public class IoNotificationService extends BaseNotificationService implements
        MonitorThread.UpdateListener {

    @Override
    protected final void startMonitor() {
        // Reuses the running monitor. A stopped one has ended its thread, which cannot run again,
        // so a new monitor takes its place.
        if (monitor != null) {
            if (!monitor.running)
                monitor = new DiskIoMonitor(updateInterval, this);
        } else {
            monitor = new DiskIoMonitor(updateInterval, this);
        }
    }

    @Override
    public final void onUpdate() {
        float usage = ((DiskIoMonitor) monitor).usagePercent;
        // The icon level is usagePercent truncated to an int, or 0 when the signature flag is set;
        // for example 42.7 selects io42.
        int icon = getIconResource(monitorViews[0].signatureInvalid ? 0 : (int) usage);
        notification.icon = icon;
        // The chart and expanded view update only on Jelly Bean and later, and only when a big
        // view exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && notification.bigContentView != null) {
            monitorViews[0].addValue(usage, false);
            monitorViews[0].drawChart(canvases[0]);
            updateViews(notification.bigContentView, icon);
            notification.bigContentView.setImageViewBitmap(R.id.update, bitmaps[0]);
        }
        // The collapsed view is written after the expanded one; below Honeycomb this call rebuilds
        // the notification from builder.
        updateViews(notification.contentView, icon);
        postNotification();
    }

    // rv is written only on Honeycomb and later. The fallback ignores rv and replaces notification
    // with a new build.
    private void updateViews(RemoteViews rv, int icon) {
        DiskIoMonitor ioMonitor = (DiskIoMonitor) monitor;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // statVal0 to statVal2 hold usage, read and write, in the same order as getStatTitle1
            // to getStatTitle3.
            rv.setTextViewText(R.id.statVal0,
                    monitorViews[0].signatureInvalid ? "-" : ioMonitor.getUsageText());
            rv.setTextViewText(R.id.statVal1,
                    monitorViews[0].signatureInvalid ? "-" : ioMonitor.getReadText());
            rv.setTextViewText(R.id.statVal2,
                    monitorViews[0].signatureInvalid ? "-" : ioMonitor.getWriteText());
            rv.setImageViewResource(R.id.image, icon);
        } else {
            // Labels the usage part with the cpuUsage string; when the signature flag is set, the
            // whole line is "-".
            String usage = App.appContext.getString(R.string.cpuUsage) + " "
                    + ioMonitor.getUsageText();
            String read = App.appContext.getString(R.string.read) + " " + ioMonitor.getReadText();
            String write = App.appContext.getString(R.string.write) + " "
                    + ioMonitor.getWriteText();
            notification =
                    builder.setContentText(monitorViews[0].signatureInvalid ? "-" : usage + ", " + read
                            + ", " + write).build();
        }
    }

    @Override
    protected final int getIconResource(int level) {
        // The drawable name is io followed by the level, as in io42.
        return getResources().getIdentifier("io" + level, "drawable", getPackageName());
    }

    @Override
    protected final int getNotificationId() {
        return 32380;
    }

    @Override
    protected final String getTitle() {
        return App.appContext.getString(R.string.io_title);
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
        // Stat titles line up with statVal0 to statVal2 set in updateViews; the fourth stays
        // empty.
        return App.appContext.getString(R.string.cpuUsage);
    }

    @Override
    protected final String getStatTitle2() {
        return App.appContext.getString(R.string.read);
    }

    @Override
    protected final String getStatTitle3() {
        return App.appContext.getString(R.string.write);
    }

    @Override
    protected final String getStatTitle4() {
        return "";
    }

    @Override
    protected final int getStatCount() {
        // One stat column and one monitor view, so only monitorViews[0], canvases[0] and
        // bitmaps[0] are used.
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
        return R.color.ioLineColor;
    }

    @Override
    protected final int getGridColorRes() {
        return R.color.ioGridColor;
    }

    @Override
    protected final int getFillColorRes() {
        return R.color.ioFillColor;
    }

    @Override
    protected final int getMonitorCount() {
        return 1;
    }

    @Override
    protected final int getMonitorType() {
        // Type number 2; CPU, RAM and network use 0, 1 and 3.
        return 2;
    }

    @Override
    protected final CharSequence getNotificationTitle() {
        return App.appContext.getString(R.string.io_title);
    }
}
