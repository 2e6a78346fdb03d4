/*
 * Shows memory use in an ongoing notification fed by a MemoryMonitor, built with the application
 * context, whose updates call onUpdate. usagePercent picks the icon level and is added to the
 * single chart. updateViews writes usage, available, used and total text to the collapsed view
 * and, on Jelly Bean with a big view, to the expanded view; then the notification is posted. Below
 * Honeycomb, only usage, available and used go into one line of content text.
 */
package com.welnelin.systemmonitor.notifications;

import android.annotation.SuppressLint;
import android.os.Build;
import android.widget.RemoteViews;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.scheduler.MemoryMonitor;
import com.welnelin.systemmonitor.scheduler.MonitorThread;

@SuppressLint({"NewApi", "DefaultLocale"})
public class RamNotificationService extends BaseNotificationService implements
        MonitorThread.UpdateListener {

    @Override
    protected final void startMonitor() {
        // Reuses the running monitor. A stopped one has ended its thread, which cannot run again,
        // so a new monitor takes its place.
        if (monitor != null) {
            if (!monitor.running)
                monitor = new MemoryMonitor(updateInterval, this, getApplicationContext());
        } else {
            monitor = new MemoryMonitor(updateInterval, this, getApplicationContext());
        }
    }

    @Override
    public final void onUpdate() {
        MemoryMonitor memoryMonitor = (MemoryMonitor) monitor;
        // The icon level is usagePercent truncated to an int, or 0 with the signature flag set;
        // 63.4 selects ram63.
        int icon = getIconResource(monitorViews[0].signatureInvalid ? 0 : (int) memoryMonitor.usagePercent);
        notification.icon = icon;

        // The collapsed view is written first. Below Honeycomb this rebuilds notification from
        // builder, and the Jelly Bean branch below never runs there.
        updateViews(notification.contentView, icon);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && notification.bigContentView != null) {
            // The chart takes the untruncated percent, not the int used for the icon.
            monitorViews[0].addValue(memoryMonitor.usagePercent, false);
            monitorViews[0].drawChart(canvases[0]);
            updateViews(notification.bigContentView, icon);
            notification.bigContentView.setImageViewBitmap(R.id.update, bitmaps[0]);
        }
        postNotification();
    }

    // rv is written only on Honeycomb and later. The fallback ignores rv and replaces notification
    // with a new build.
    private void updateViews(RemoteViews rv, int icon) {
        MemoryMonitor memoryMonitor = (MemoryMonitor) monitor;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            rv.setTextViewText(R.id.statVal0,
                    monitorViews[0].signatureInvalid ? "-" : memoryMonitor.getUsageText());
            rv.setTextViewText(R.id.statVal1,
                    monitorViews[0].signatureInvalid ? "-" : memoryMonitor.getAvailableText());
            rv.setTextViewText(R.id.statVal2,
                    monitorViews[0].signatureInvalid ? "-" : memoryMonitor.getUsedText());
            // The fourth slot holds the total, which the fallback text leaves out.
            rv.setTextViewText(R.id.statVal3,
                    monitorViews[0].signatureInvalid ? "-" : memoryMonitor.getTotalText());
            rv.setImageViewResource(R.id.image, icon);
        } else {
            // The usage part is labeled with the cpuUsage string; with the signature flag set, the
            // whole line is "-".
            String usage = App.appContext.getString(R.string.cpuUsage) + " "
                    + memoryMonitor.getUsageText();
            String available = App.appContext.getString(R.string.availableRam) + " "
                    + memoryMonitor.getAvailableText();
            String used = App.appContext.getString(R.string.usedRam) + " "
                    + memoryMonitor.getUsedText();
            notification =
                    builder.setContentText(monitorViews[0].signatureInvalid ? "-" : usage + ", "
                            + available + ", " + used).build();
        }
    }

    @Override
    protected final int getIconResource(int level) {
        // The drawable name is ram followed by the level, as in ram63.
        return getResources().getIdentifier("ram" + level, "drawable", getPackageName());
    }

    @Override
    protected final int getNotificationId() {
        // Id 22380, distinct from the 12380, 32380 and 52380 of the other three services.
        return 22380;
    }

    @Override
    protected final String getTitle() {
        return App.appContext.getString(R.string.ram_title);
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
        return App.appContext.getString(R.string.cpuUsage);
    }

    @Override
    protected final String getStatTitle2() {
        return App.appContext.getString(R.string.availableRam);
    }

    @Override
    protected final String getStatTitle3() {
        return App.appContext.getString(R.string.usedRam);
    }

    @Override
    protected final String getStatTitle4() {
        // The four titles line up with statVal0 to statVal3: usage, available, used, total.
        return App.appContext.getString(R.string.totalRam);
    }

    @Override
    protected final int getStatCount() {
        // One stat column and one monitor view, so only index 0 of monitorViews, canvases and
        // bitmaps is used.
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
        return R.color.ramLineColor;
    }

    @Override
    protected final int getGridColorRes() {
        return R.color.ramGridColor;
    }

    @Override
    protected final int getFillColorRes() {
        return R.color.ramFillColor;
    }

    @Override
    protected final int getMonitorCount() {
        return 1;
    }

    @Override
    protected final int getMonitorType() {
        // Type number 1; CPU, I/O and network use 0, 2 and 3.
        return 1;
    }

    @Override
    protected final CharSequence getNotificationTitle() {
        return App.appContext.getString(R.string.ram_title);
    }
}
