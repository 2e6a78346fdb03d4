/*
 * Runs a floating overlay window that lists running apps, sorted by a chosen column, on top of
 * other apps. onStartCommand builds the view once, wires its buttons, starts a TopAppsStatsThread
 * that fills the AppListAdapter, adds the window through WindowManager and goes foreground with an
 * ongoing notification. The running and minimized flags carry state between calls: a later start
 * either restores a minimized window, stops the service when the mainApp extra is true, or does
 * nothing. Drags on the window move it, drags on the resize button change its size and save it in
 * dp, and onDestroy stops the thread and removes the window or its notification.
 */
package com.welnelin.systemmonitor.floating;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.backend.FormatUtils;
import com.welnelin.systemmonitor.fragment.AppListAdapter;
import com.welnelin.systemmonitor.fragment.CacheItem;
import com.welnelin.systemmonitor.fragment.TopAppsStatsThread;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Silences the lint hint that would suggest SparseArray for the Integer-keyed comparator map.
 */
@SuppressLint("UseSparseArrays")
public class TopAppsFloatingService extends Service implements View.OnClickListener, View.OnTouchListener {

    private WindowManager windowManager;
    private android.view.WindowManager.LayoutParams layoutParams;
    /**
     * sortArrow is moved under whichever sort button was clicked last; progressBar is handed to
     * the stats thread.
     */
    private View floatingView, progressBar, sortArrow;
    /**
     * running is set once setup in onStartCommand begins and guards both repeat starts and
     * onDestroy; minimized is true while the window is detached and only the restore notification
     * shows.
     */
    private boolean running, minimized;
    private NotificationManager notificationManager;
    /**
     * Holds the last built notification: first the foreground one, then the restore one after
     * minimizing.
     */
    private Notification notification;

    private TopAppsStatsThread updater;
    private ListView listView;
    private AppListAdapter adapter;
    private Handler handler;
    /**
     * Maps each sort button's view id to the comparator that orders the list by that column.
     */
    private HashMap<Integer, Comparator<CacheItem>> sortComparators;

    /**
     * Last pointer position of a resize gesture, kept apart from the window-move position used by
     * onTouch.
     */
    private float lastRawX, lastRawY;
    /**
     * Resizes the window by adding each move's pointer delta to its width and height, e.g. a drag
     * from raw (100,200) to (130,190) adds 30 px of width and takes 10 px of height.
     */
    private View.OnTouchListener resizeListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true for down and move keeps the rest of the gesture coming to this
            // button.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                int deltaY = (int) (event.getRawY() - lastRawY);
                int deltaX = (int) (event.getRawX() - lastRawX);

                // Rebasing on the current position makes each delta relative to the previous
                // event, not to the start of the gesture.
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();

                layoutParams.width += deltaX;
                layoutParams.height += deltaY;
                windowManager.updateViewLayout(floatingView, layoutParams);
            } else {
                // On release the size is saved in dp, so onStartCommand can restore it with dpToPx
                // on any screen density.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("TOP_APPS_FLOAT_WIDTH",
                            (int) MonitorView.pxToDp(layoutParams.width, getResources()));
                    editor.putInt("TOP_APPS_FLOAT_HEIGHT",
                            (int) MonitorView.pxToDp(layoutParams.height, getResources()));
                    editor.commit();
                }
                return false;
            }

            return true;
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start with no intent builds no window; running stays false, so onDestroy skips
        // teardown.
        if (intent == null) {
            return START_REDELIVER_INTENT;
        }
        // Reached when the restore notification is tapped, since its PendingIntent targets this
        // service; the window returns with its last layout.
        if (minimized) {
            notificationManager.cancel(2200911);
            windowManager.addView(floatingView, layoutParams);
            minimized = false;
            return START_STICKY;
        }

        // Already showing: a start carrying mainApp true works as a toggle and stops the service,
        // any other start is ignored.
        if (running) {
            if (intent.getBooleanExtra("mainApp", false)) {
                this.stopSelf();
            }
            return START_STICKY;
        }
        running = true;

        int theme = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme", 0);

        // Theme values 0 and 2 both get the light style and background, 1 the dark ones.
        switch (theme) {
        case 0:
        case 2:
            getBaseContext().setTheme(R.style.AppBaseTheme);
            floatingView = LayoutInflater.from(getBaseContext()).inflate(R.layout.float_layout_top_apps, null);
            floatingView.setBackgroundResource(R.drawable.container_dropshadow_filled);
            break;

        case 1:
            getBaseContext().setTheme(R.style.AppBaseThemeDark);
            floatingView = LayoutInflater.from(getBaseContext()).inflate(R.layout.float_layout_top_apps, null);
            floatingView.setBackgroundResource(R.drawable.container_dropshadow_dark_filled);
            break;
        }

        floatingView.setOnTouchListener(this);
        floatingView.findViewById(R.id.closeButton).setOnClickListener(this);
        floatingView.findViewById(R.id.minimizeButton).setOnClickListener(this);
        floatingView.findViewById(R.id.buttonResize).setOnTouchListener(resizeListener);
        progressBar = floatingView.findViewById(R.id.progressBar);
        sortArrow = floatingView.findViewById(R.id.imageViewArrowCpu);
        floatingView.findViewById(R.id.buttonCPU).setOnClickListener(this);
        floatingView.findViewById(R.id.buttonRAM).setOnClickListener(this);
        floatingView.findViewById(R.id.buttonName).setOnClickListener(this);
        floatingView.findViewById(R.id.buttonCPUTIME).setOnClickListener(this);

        listView = (ListView) floatingView.findViewById(android.R.id.list);
        // All sort buttons share one click handler; the map lets onClick pick the comparator from
        // the clicked id.
        sortComparators = new HashMap<Integer, Comparator<CacheItem>>();
        sortComparators.put(R.id.buttonName, new CacheItem.ByNameComparator());
        sortComparators.put(R.id.buttonCPU, new CacheItem.ByPercentComparator());
        sortComparators.put(R.id.buttonRAM, new CacheItem.BySizeComparator());
        sortComparators.put(R.id.buttonCPUTIME, new CacheItem.ByLastUsedComparator());
        handler = new Handler();

        adapter = new AppListAdapter(this, R.layout.apps_top_entry_small);
        listView.setAdapter(adapter);

        updater = new TopAppsStatsThread(adapter, this, handler, progressBar);
        // The list starts ordered by CPU, using the CPU button's comparator.
        updater.comparator = sortComparators.get(R.id.buttonCPU);
        updater.start();

        // The window is first added at 220 by 150 dp at offset (0,0), and is not focusable, so key
        // input keeps going to the apps below it.
        layoutParams = new WindowManager.LayoutParams((int) MonitorView.dpToPx(220, this.getResources()),
                (int) MonitorView.dpToPx(150, this.getResources()), 0, 0,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                PixelFormat.TRANSLUCENT);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(floatingView, layoutParams);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A saved size in dp replaces the initial one; when nothing is saved yet the defaults are
        // 260 by 150 dp.
        int width = prefs.getInt("TOP_APPS_FLOAT_WIDTH", 260);
        int height = prefs.getInt("TOP_APPS_FLOAT_HEIGHT", 150);

        layoutParams.width = (int) MonitorView.dpToPx(width, this.getResources());
        layoutParams.height = (int) MonitorView.dpToPx(height, this.getResources());
        windowManager.updateViewLayout(floatingView, layoutParams);

        // Records in shared preferences that the overlay is on.
        setTopAppsEnabled(true);

        if (FormatUtils.isSignatureInvalid(getApplicationContext())) {
            stopSelf();
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(
                R.drawable.ic_stat_topapps).setContentTitle(App.appContext.getString(R.string.top_apps_title))
                .setContentText("Is running")
                .setWhen(0)
                .setPriority(Notification.PRIORITY_MIN)
                .setAutoCancel(false);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
        mBuilder.setContentIntent(resultPendingIntent);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notification = mBuilder.build();
        // The ongoing and no-clear flags keep the notification from being swiped away.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        // The minimized notification has an id of its own (2200911): the system ignores cancel
        // on the foreground notification's id.
        startForeground(2200910, notification);

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // running is set before any field below is assigned, so this guard skips teardown after a
        // start that returned early on a null intent.
        if (running) {
            // Tells the stats thread to stop, and ends the adapter's icon threads.
            updater.running = false;
            adapter.shutdown();
            // A minimized window is already removed, so only its notification is canceled;
            // removing an unattached view from WindowManager would throw IllegalArgumentException.
            if (minimized) {
                notificationManager.cancel(2200911);
            } else {
                windowManager.removeView(floatingView);
            }
            setTopAppsEnabled(false);
        }
        // Takes down the foreground notification whether or not setup ran.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Stores whether the overlay is on under the floating top-apps settings key; commit writes
     * synchronously.
     */
    private void setTopAppsEnabled(boolean on) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(App.appContext.getString(R.string.settings_floating_topapps_key), on);
        editor.commit();
    }

    @Override
    public void onClick(View v) {
        // Close stops the service and clears the setting; the window itself is torn down in
        // onDestroy.
        if (v.getId() == R.id.closeButton) {
            stopSelf();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(App.appContext.getString(R.string.settings_floating_topapps_key), false);
            editor.commit();
        } else if (v.getId() == R.id.minimizeButton) {
            // Minimize detaches the window but keeps the service and stats thread alive; the
            // restore notification's PendingIntent restarts this service, which sees minimized and
            // re-adds the view.
            windowManager.removeView(floatingView);
            minimized = true;

            Intent intent = new Intent(this, TopAppsFloatingService.class);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(
                    R.drawable.ic_stat_topapps).setContentTitle(App.appContext.getString(R.string.top_apps_title))
                    .setContentText("Tap to restore")
                    .setTicker(App.appContext.getString(R.string.top_apps_title))
                    .setWhen(0)
                    .setAutoCancel(false);
            PendingIntent resultPendingIntent = PendingIntent.getService(this, 0, intent, 0);
            mBuilder.setContentIntent(resultPendingIntent);
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notification = mBuilder.build();
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            notificationManager.notify(2200911, notification);
        } else {

            // Any other clicked view is a sort button: the arrow moves below it and aligns with
            // its right edge.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sortArrow.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, v.getId());
            params.addRule(RelativeLayout.ALIGN_RIGHT, v.getId());
            sortArrow.setLayoutParams(params);

            // The comparator is stored on the updater and the current items are resorted right
            // away under the adapter.items lock, so the sort cannot interleave with other code
            // that locks the same list.
            updater.comparator = sortComparators.get(v.getId());
            synchronized (adapter.items) {
                try {
                    Collections.sort(adapter.items, updater.comparator);
                } catch (ArrayIndexOutOfBoundsException e) {
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Last pointer position of a window drag.
     */
    protected float lastTouchRawX, lastTouchRawY;

    /**
     * Moves the window by each move's pointer delta, e.g. dragging from raw (50,80) to (70,60)
     * shifts layoutParams x by 20 and y by -20.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchRawX = event.getRawX();
            lastTouchRawY = event.getRawY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float yDiff = event.getRawY() - lastTouchRawY;
            float xDiff = event.getRawX() - lastTouchRawX;

            lastTouchRawX = event.getRawX();
            lastTouchRawY = event.getRawY();

            layoutParams.x += (int) xDiff;
            layoutParams.y += (int) yDiff;
            windowManager.updateViewLayout(floatingView, layoutParams);
        }
        return false;
    }

}
