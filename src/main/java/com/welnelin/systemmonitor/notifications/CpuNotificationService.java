/*
 * Keeps an ongoing CPU notification in step with a CpuMonitor, which calls onUpdate after each
 * sample. updateCoreCount fixes how many columns are drawn. updateViews and createRemoteViews use
 * that count to title, blank and hide the column views. onUpdate reads the monitor's usage and
 * frequencies arrays and picks a drawable named from usage[0] as the icon. It then writes percent
 * and frequency text, draws each column's chart and posts once. The inherited lock is held both
 * while createBitmaps runs and while charts are drawn into canvases.
 */
package com.welnelin.systemmonitor.notifications;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.backend.CpuInfo;
import com.welnelin.systemmonitor.backend.FormatUtils;
import com.welnelin.systemmonitor.scheduler.CpuMonitor;
import com.welnelin.systemmonitor.scheduler.MonitorThread;

/**
 * Notification service with up to four per-core CPU columns. When the base flag `showAllCores` is
 * false it shows a single combined "CPU" column.
 */
@SuppressLint({"NewApi", "DefaultLocale"})
public class CpuNotificationService extends BaseNotificationService implements
        MonitorThread.UpdateListener {

    // Number of columns drawn, from 1 to 4. It is 1 when `showAllCores` is false.
    private int visibleCores;
    // Core count capped at 4 and cached only by updateCoreCount(true). Until that call it holds
    // the default 0, and with showAllCores true visibleCores copies it.
    private int totalCores;

    @Override
    protected final void updateViews() {
        // Recomputes visibleCores from the cached totalCores, so a change of `showAllCores` takes
        // effect before titles and visibility are set.
        updateCoreCount(false);
        // Holding lock keeps createBitmaps from running while onUpdate draws a chart into canvases
        // under the same lock.
        synchronized (lock) {
            createBitmaps();
        }
        // The collapsed custom view is titled only above Gingerbread MR1. Older releases get plain
        // content text from onUpdate instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            setCpuTitles(notification.contentView);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && notification.bigContentView != null) {
            setCpuTitles(notification.bigContentView);
            // Only the expanded view has its chart images and fourth row hidden or shown; the
            // collapsed view gets titles alone.
            setCpuVisibility(notification.bigContentView);
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.not_layout_cpu;
    }

    @Override
    protected final RemoteViews createRemoteViews() {
        RemoteViews rv = null;
        // Returns null while the expanded view is switched off.
        if (showExpanded) {
            rv = new RemoteViews(getPackageName(), R.layout.not_layout_cpu);
            setCpuTitles(rv);
            setCpuVisibility(rv);
        }
        return rv;
    }

    // Writes one title per column and blanks the title and both stat texts of each unused column;
    // column 0's stat texts are never blanked. Example with visibleCores 2: title0 is "CPU 1",
    // title1 is "CPU 2", and title2 and title3 are emptied along with their stat fields. With 1,
    // title0 is first set to "CPU 1" and then replaced by "CPU".
    private void setCpuTitles(RemoteViews rv) {
        rv.setTextViewText(R.id.title0, "CPU 1");
        if (visibleCores < 2) {
            rv.setTextViewText(R.id.title0, "CPU");
            rv.setTextViewText(R.id.title1, "");
            rv.setTextViewText(R.id.statTitle1, "");
            rv.setTextViewText(R.id.statVal1, "");
        } else {
            rv.setTextViewText(R.id.title1, "CPU 2");
        }
        if (visibleCores < 3) {
            rv.setTextViewText(R.id.title2, "");
            rv.setTextViewText(R.id.statTitle2, "");
            rv.setTextViewText(R.id.statVal2, "");
        } else {
            rv.setTextViewText(R.id.title2, "CPU 3");
        }
        if (visibleCores < 4) {
            rv.setTextViewText(R.id.title3, "");
            rv.setTextViewText(R.id.statTitle3, "");
            rv.setTextViewText(R.id.statVal3, "");
        } else {
            rv.setTextViewText(R.id.title3, "CPU 4");
        }
    }

    // Each chart image updateN shows only when visibleCores exceeds N, and quadCoreLayout shows
    // only at exactly 4. Example with 3: update1 and update2 are visible, while update3 and
    // quadCoreLayout are gone.
    private void setCpuVisibility(RemoteViews rv) {
        if (visibleCores < 4) {
            rv.setInt(R.id.update3, "setVisibility", View.GONE);
        } else {
            rv.setInt(R.id.update3, "setVisibility", View.VISIBLE);
        }
        if (visibleCores < 3) {
            rv.setInt(R.id.update2, "setVisibility", View.GONE);
        } else {
            rv.setInt(R.id.update2, "setVisibility", View.VISIBLE);
        }
        if (visibleCores < 2) {
            rv.setInt(R.id.update1, "setVisibility", View.GONE);
        } else {
            rv.setInt(R.id.update1, "setVisibility", View.VISIBLE);
        }
        if (visibleCores < 4) {
            rv.setInt(R.id.quadCoreLayout, "setVisibility", View.GONE);
        } else {
            rv.setInt(R.id.quadCoreLayout, "setVisibility", View.VISIBLE);
        }
    }

    @Override
    protected final void startMonitor() {
        // Reuses the running monitor. A stopped one has ended its thread, which cannot run again,
        // so a new monitor takes its place.
        if (monitor != null) {
            // Locks on the current monitor object while its running flag is read and a replacement
            // is assigned.
            synchronized (monitor) {
                if (!monitor.running)
                    monitor = new CpuMonitor(updateInterval, this);
            }
        } else {
            monitor = new CpuMonitor(updateInterval, this);
        }
    }

    @Override
    protected final void updateCoreCount(boolean refresh) {
        if (refresh) {
            // Capped at 4 because the views hold four columns and createMonitorViews makes four
            // MonitorViews. Example: 8 cores give 4, 2 cores give 2.
            totalCores = Math.min(4, CpuInfo.cpuCount());
        }
        // With `showAllCores` false only one column shows, whatever the core count.
        visibleCores = showAllCores ? totalCores : 1;
    }

    @Override
    protected final int getMonitorType() {
        // Type number 0 here; the RAM, I/O and network services return 1, 2 and 3.
        return 0;
    }

    @Override
    protected final void createMonitorViews() {
        // All four views are built whatever visibleCores is, so indices 0 to 3 used in onUpdate
        // always exist.
        monitorViews = new MonitorView[4];
        for (int i = 0; i < monitorViews.length; i++) {
            monitorViews[i] = new MonitorView(getApplicationContext());
            monitorViews[i].setColors(getResources().getColor(R.color.fillColorDark),
                    getResources().getColor(R.color.gridColorDark),
                    getResources().getColor(R.color.lineColor));
            monitorViews[i].setBgColor(getResources().getColor(android.R.color.background_dark));
            // Margin is 20 dp for one column and 10 dp (20 / 2) for several. It is fixed from
            // visibleCores at the time this runs.
            monitorViews[i].setMargin(MonitorView.dpToPx(20 / (visibleCores > 1 ? 2 : 1),
                    getResources()));
            monitorViews[i].setEdges(true, true, true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public final void onUpdate() {
        // With one column usage[0] is read. With several, column i reads usage[i + 1], so usage
        // needs visibleCores + 1 entries. frequencies is indexed by i without that offset.
        float[] usage = ((CpuMonitor) monitor).usage;
        int[] frequencies = ((CpuMonitor) monitor).frequencies;
        // The icon drawable is looked up by name from usage[0] truncated to an int, or cpu0 when
        // the signature flag is set; for example 57.9 gives cpu57. getIdentifier yields 0 when no
        // drawable has that name.
        int icon = getResources().getIdentifier(
                "cpu"
                        + (monitorViews[0].signatureInvalid ? 0 : (int) usage[0]), "drawable", getPackageName());
        notification.icon = icon;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            notification.contentView.setImageViewResource(R.id.image, icon);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && notification.bigContentView != null) {
            notification.bigContentView.setImageViewResource(R.id.image, icon);
        }
        String percent;
        String mhz;
        int statTitleId;
        int cpuOffset = visibleCores == 1 ? 0 : 1;
        for (int i = 0; i < visibleCores; i++) {
            // Only monitorViews[0].signatureInvalid is checked; when it is set, every column shows
            // "-" for both texts.
            percent = monitorViews[0].signatureInvalid ? "-" : FormatUtils
                    .formatPercentOrOffline(usage[i + cpuOffset]);
            mhz = monitorViews[0].signatureInvalid ? "-" : FormatUtils
                    .formatFrequency(frequencies[i]);

            // Ids are found by name, statTitle0 to statTitle3, the same views setCpuTitles labels.
            // The percent goes in the stat title slot and the frequency in the value slot.
            statTitleId = getResources().getIdentifier("statTitle" + i, "id", getPackageName());
            int statValueId = getResources().getIdentifier("statVal" + i, "id", getPackageName());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && notification.bigContentView != null) {
                // The offline state of core i is set before the value is added and the chart
                // drawn, and only when the expanded view exists.
                monitorViews[i].offline = CpuInfo.isCpuOffline(i);
                synchronized (lock) {
                    monitorViews[i].addValue(usage[i + cpuOffset], false);
                    monitorViews[i].drawChart(canvases[i]);
                }
                notification.bigContentView.setTextViewText(statTitleId, percent);
                notification.bigContentView.setTextViewText(statValueId, mhz);
                // The chart image id is found by name, update0 to update3, matching the views
                // setCpuVisibility hides or shows.
                int chartId = getResources().getIdentifier("update" + i, "id", getPackageName());
                notification.bigContentView.setImageViewBitmap(chartId, bitmaps[i]);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                notification.contentView.setTextViewText(statTitleId, percent);
                notification.contentView.setTextViewText(statValueId, mhz);
            } else {
                // Below Honeycomb the content text is replaced and the notification rebuilt on
                // every pass, so with several columns the last column's text is what remains.
                percent = App.appContext.getString(R.string.cpuUsage) + " " + percent;
                mhz = App.appContext.getString(R.string.cpuFrequency) + " " + mhz;
                notification = builder.setContentText(percent + ", " + mhz).build();
            }
        }
        // Posted once per update, after every column has been written.
        postNotification();
    }

    @Override
    protected final int getIconResource(int level) {
        // Same cpu-plus-number drawable naming as the icon chosen in onUpdate.
        return getResources().getIdentifier("cpu" + level, "drawable", getPackageName());
    }

    @Override
    protected final int getNotificationId() {
        // Id 12380 differs from the RAM, I/O and network services' 22380, 32380 and 52380.
        return 12380;
    }

    @Override
    protected final String getTitle() {
        return visibleCores < 2 ? "CPU" : "CPU 1";
    }

    @Override
    protected final String getTitle1() {
        return visibleCores < 2 ? "" : "CPU 2";
    }

    @Override
    protected final String getTitle2() {
        // Like getTitle1 and getTitle3, returns its label whenever two or more columns show. With
        // 2 columns this gives "CPU 3", while setCpuTitles empties title2.
        return visibleCores < 2 ? "" : "CPU 3";
    }

    @Override
    protected final String getTitle3() {
        return visibleCores < 2 ? "" : "CPU 4";
    }

    @Override
    protected final String getStatTitle1() {
        // Stat titles stay empty here; onUpdate writes each column's percent into statTitle0 to
        // statTitle3 itself.
        return "";
    }

    @Override
    protected final String getStatTitle2() {
        return "";
    }

    @Override
    protected final String getStatTitle3() {
        return "";
    }

    @Override
    protected final String getStatTitle4() {
        return "";
    }

    @Override
    protected final int getStatCount() {
        // Returns the column count, where the other services return 1.
        return visibleCores;
    }

    @Override
    protected final float getGraphWidth() {
        // The chart is 300 dp wide for one column and 150 for several. Its height halves from 150
        // to 75 above two columns.
        return visibleCores > 1 ? 150 : 300;
    }

    @Override
    protected final float getGraphHeight() {
        // Example: 2 columns give a 150 by 150 chart, while 3 or 4 give 150 by 75.
        return visibleCores > 2 ? 75 : 150;
    }

    @Override
    protected final int getLineColorRes() {
        return R.color.lineColor;
    }

    @Override
    protected final int getGridColorRes() {
        return R.color.gridColor;
    }

    @Override
    protected final int getFillColorRes() {
        return R.color.fillColor;
    }

    @Override
    protected final int getMonitorCount() {
        // Four, matching the four MonitorViews built in createMonitorViews.
        return 4;
    }

    @Override
    protected final CharSequence getNotificationTitle() {
        return App.appContext.getString(R.string.cpu_title);
    }
}
