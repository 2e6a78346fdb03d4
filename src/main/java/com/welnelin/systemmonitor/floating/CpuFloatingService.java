/*
 * Runs the floating CPU window on BaseFloatingService. initCoreViews decides how many graphs show
 * and stores that count in graphCount. startUpdates creates a CpuMonitor whose readings arrive in
 * onUpdate, which reads graphCount to pick the usage entries. A changeVisibility start from the
 * settings reruns initCoreViews on a shown window. The interval is read once from the preferences
 * and cached in a static field that all instances share.
 */
package com.welnelin.systemmonitor.floating;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.backend.CpuInfo;
import com.welnelin.systemmonitor.scheduler.CpuMonitor;
import com.welnelin.systemmonitor.scheduler.MonitorThread;

/**
 * Floating CPU window: one graph of the overall usage, or one graph per core (up to four) when
 * "display all cores" is on; usage, current speed, max and min below.
 */
public class CpuFloatingService extends BaseFloatingService implements MonitorThread.UpdateListener {

    /** Milliseconds; SettingsFloating writes it, 0 means not read from the preferences yet. */
    public static int updateInterval;

    /** How many graphs are shown: 1 (overall usage) or one per core. */
    private volatile int graphCount = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // SettingsFloating sends this when "display all cores" changes: a shown window switches its
        // graphs, a closed one stays closed.
        if (intent != null && intent.getBooleanExtra("changeVisibility", false)) {
            // started comes from the base. A window that isn't shown is stopped rather than opened
            // by this start.
            if (started) {
                initCoreViews();
                return START_STICKY;
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        // Any other start, including a sticky restart with a null intent, goes through the base.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected long getRefreshInterval() {
        if (updateInterval <= 0) {
            String seconds = PreferenceManager.getDefaultSharedPreferences(this).getString(
                    getString(R.string.settings_floating_cpu_updatefreq_key_new), "1");
            // The preference holds seconds as text, so fractions work: "0.5" gives 500 ms. Text
            // that is not a number makes parseFloat throw NumberFormatException.
            updateInterval = (int) (Float.parseFloat(seconds) * 1000);
        }
        return updateInterval;
    }

    @Override
    protected void initCoreViews() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean allCores = sp.getBoolean(getString(R.string.settings_floating_display_all_cores_key), true);
        // Capped at four because the window has four monitor views. 8 cores give 4 graphs; 2 cores
        // give 2, with views 2 and 3 gone.
        int count = allCores ? Math.min(4, CpuInfo.cpuCount()) : 1;
        // The core graphs beside graph 0 share the width equally with it.
        ((LinearLayout.LayoutParams) quadCoreLayout.getLayoutParams()).weight = count - 1;
        quadCoreLayout.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
        for (int i = 1; i < 4; i++) {
            getMonitorViews()[i].setVisibility(i < count ? View.VISIBLE : View.GONE);
        }
        // graphCount is volatile, so onUpdate sees this write without a lock.
        graphCount = count;
    }

    @Override
    protected void initGraphViews() {
        windowTitleView.setText(getAppTitle());
        statTitleView0.setText(getString(R.string.cpuUsage));
        statTitleView1.setText(getString(R.string.cpuFrequency));
        statTitleView2.setText(getString(R.string.max));
        statTitleView3.setText(getString(R.string.min));
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void startUpdates() {
        // The service is the monitor's update listener, so each reading arrives in onUpdate.
        monitorThread = new CpuMonitor(getRefreshInterval(), this);
    }

    @Override
    public void onUpdate() {
        CpuMonitor monitor = (CpuMonitor) monitorThread;
        // Read once, so the offset and the loop bound agree even if initCoreViews changes the
        // count during an update.
        int count = graphCount;
        // One graph shows the overall usage (entry 0), several show core i (entry i + 1).
        int offset = count == 1 ? 0 : 1;
        for (int i = 0; i < count; i++) {
            MonitorView view = getMonitorViews()[i];
            view.offline = CpuInfo.isCpuOffline(i);
            // With 4 graphs, view 0 gets usage[1] and view 3 gets usage[4]. With 1 graph, view 0
            // gets usage[0].
            view.addValue(monitor.usage[i + offset], true);
        }
        // The stats line always uses entry 0 and the monitor's max and min, whatever the graph
        // count.
        updateStats(monitor.getUsage(0), monitor.getFrequency(0), monitor.getMaxFrequency(), monitor.getMinFrequency());
    }

    @Override
    protected int getNotificationId() {
        // Each floating window returns its own id here.
        return 61380;
    }

    @Override
    protected int getNotificationIcon() {
        return R.drawable.iconcpu;
    }

    @Override
    protected CharSequence getAppTitle() {
        return App.appContext.getString(R.string.cpu_title);
    }

    @Override
    protected Class<?> getRestoreTarget() {
        return CpuFloatingService.class;
    }

    @Override
    protected int getMainPosition() {
        return R.id.tab_cpu;
    }

    @Override
    protected String getGraphVisibilityKey() {
        return getString(R.string.settings_floating_cpu_showgraph_key);
    }

    @Override
    protected String getRunningKey() {
        return getString(R.string.settings_floating_cpu_key);
    }

    @Override
    protected int getScaleKeyRes() {
        return R.string.settings_floating_cpu_histroy_size_key;
    }

    @Override
    protected int getWidthKeyRes() {
        return R.string.floating_cpu_width_key;
    }

    @Override
    protected int getHeightKeyRes() {
        return R.string.floating_cpu_height_key;
    }
}
