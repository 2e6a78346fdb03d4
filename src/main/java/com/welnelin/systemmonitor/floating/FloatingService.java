/*
 * Runs a floating overlay window that shows four stats and four graphs from a monitor supplied by
 * a subclass, with drag, resize, minimize and close controls. onStartCommand either builds and
 * attaches the window on the first start or treats later intents as commands (alpha, graph
 * visibility, size, restore from minimized, refresh interval). Size, graph visibility,
 * transparency and a shown flag live in default SharedPreferences, so settings screens and this
 * service talk through them. Subclasses fill in the abstract hooks and push values through
 * updateStats, which hands them to the main thread via the handler.
 */
package com.welnelin.systemmonitor.floating;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.TextView;

import com.welnelin.systemmonitor.MainActivity;
import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.backend.StringUtils;
import com.welnelin.systemmonitor.monitor.MonitorAbstract;
import com.welnelin.systemmonitor.settings.Settings;
import com.welnelin.systemmonitor.settings.SettingsFloating;

public abstract class FloatingService extends Service implements OnClickListener, OnTouchListener {

    /**
     * Created on the thread running onStartCommand, which is the main thread for a service, so
     * updateStats can be called from a worker thread and still touch views safely.
     */
    private Handler handler;
    protected MonitorView[] monitorView;
    /**
     * started is set once the window has been built; isMinimized is true while the layout is
     * detached and a notification stands in for it; graphVisibilityChanged stops updateStats from
     * re-applying graph visibility once a change has happened.
     */
    protected boolean started, isMinimized, graphVisibilityChanged;
    protected String key;
    protected Notification notification;
    /**
     * Set only for theme 1; it picks black rather than white for the stats background and for the
     * graph tint in changeAlpha.
     */
    private boolean isDark;

    protected View layout, graphsLayout, quadcoreLayout;
    protected WindowManager.LayoutParams params;
    protected WindowManager wm;
    protected MonitorAbstract monitor;
    protected NotificationManager mNotificationManager;

    protected TextView statTitle0, statTitle1, statTitle2, statTitle3;
    protected TextView statVal0, statVal1, statVal2, statVal3;
    protected TextView windowTitle;
    /**
     * Last raw touch position during a drag of the whole window, in screen pixels.
     */
    protected float startX, startY;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // A null intent comes with a system restart, and this branch returns without rebuilding
        // anything.
        if (intent == null) {
            result = Service.START_REDELIVER_INTENT;
        } else if (intent.getIntExtra("changeAlpha", -1) != -1) {
            if (started) {
                changeAlpha(intent.getIntExtra("changeAlpha", -1));
                result = Service.START_STICKY;
            } else {
                stopSelf();
                result = Service.START_NOT_STICKY;
            }
        } else if (intent.getBooleanExtra("changeGraph", false)) {
            if (started) {
                changeGraphVisibility();
                result = Service.START_STICKY;
            } else {
                stopSelf();
                result = Service.START_NOT_STICKY;
            }
        } else if (intent.getBooleanExtra("changeDimension", false)) {
            if (started) {
                changeDimensions();
                result = Service.START_STICKY;
            } else {
                stopSelf();
                result = Service.START_NOT_STICKY;
            }
        } else if (isMinimized) {
            maximizeMonitor();
            result = Service.START_STICKY;
        } else if (started) {
            // A start flagged mainApp on a running window stops the service; any other plain start
            // just refreshes the monitor's update interval.
            boolean mainApp = intent.getBooleanExtra("mainApp", false);
            if (mainApp)
                stopSelf();
            monitor.setUpdateInterval(getUpdateInterval());
            result = Service.START_STICKY;
        } else {
            started = true;

            // The shown flag is written before anything else so preference readers see the window
            // as active; stopRunning and the close button reset it to false.
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean(getShowKey(), true);
            e.commit();

            // Theme 0 and 2 share the light style; 1 selects the dark style and drawable.
            int theme = sp.getInt("theme", 0);
            switch (theme) {
                case 0:
                case 2:
                    getBaseContext().setTheme(R.style.AppBaseTheme);
                    layout = LayoutInflater.from(getBaseContext()).inflate(R.layout.float_layout, null);
                    break;
                case 1:
                    isDark = true;
                    getBaseContext().setTheme(R.style.AppBaseThemeDark);
                    layout = LayoutInflater.from(getBaseContext()).inflate(R.layout.float_layout, null);
                    break;
            }

            // The initial 225x150 dp size is replaced right away by changeDimensions, which reads
            // the saved size. TYPE_SYSTEM_ALERT with FLAG_NOT_FOCUSABLE lets the overlay float
            // over other apps without taking key input.
            this.params = new WindowManager.LayoutParams(
                    (int) MonitorView.dpToPx(225, getResources()), (int) MonitorView.dpToPx(150, getResources()),
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                    PixelFormat.TRANSLUCENT);

            wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

            layout.setOnClickListener(onLayoutClick);
            layout.findViewById(R.id.closeButton).setOnClickListener(this);
            layout.findViewById(R.id.minimizeButton).setOnClickListener(this);
            layout.findViewById(R.id.buttonResize).setOnTouchListener(resizeListener);
            graphsLayout = layout.findViewById(R.id.graphsLayout);
            if (theme == 1) {
                layout.setBackgroundResource(R.drawable.container_dropshadow_dark);
            }
            statTitle0 = (TextView) layout.findViewById(R.id.statTitle0);
            statTitle1 = (TextView) layout.findViewById(R.id.statTitle1);
            statTitle2 = (TextView) layout.findViewById(R.id.statTitle2);
            statTitle3 = (TextView) layout.findViewById(R.id.statTitle3);
            statVal0 = (TextView) layout.findViewById(R.id.statVal0);
            statVal1 = (TextView) layout.findViewById(R.id.statVal1);
            statVal2 = (TextView) layout.findViewById(R.id.statVal2);
            statVal3 = (TextView) layout.findViewById(R.id.statVal3);
            windowTitle = (TextView) layout.findViewById(R.id.windowTitle);
            monitorView = new MonitorView[4];
            monitorView[0] = (MonitorView) layout.findViewById(R.id.monitorview0);
            monitorView[1] = (MonitorView) layout.findViewById(R.id.monitorview1);
            monitorView[2] = (MonitorView) layout.findViewById(R.id.monitorview2);
            monitorView[3] = (MonitorView) layout.findViewById(R.id.monitorview3);

            // Every graph view gets the same flag; updateStats checks it on view 0 to show "-"
            // instead of values.
            boolean invalid = StringUtils.assinvalida(getApplicationContext());
            for (MonitorView mw : monitorView)
                if (mw != null)
                    mw.signatureInvalid = invalid;

            quadcoreLayout = layout.findViewById(R.id.quadCoreLayout);

            // The subclass hooks run after all views are looked up, since they work on these
            // fields, and before addView so the first frame already carries their settings.
            initMonitorViewColors();
            initStats();
            initKey();

            layout.setOnTouchListener(this);
            wm.addView(layout, params);

            if (isDark) {
                layout.findViewById(R.id.stats_layout).setBackgroundColor(Color.BLACK);
                layout.findViewById(R.id.stats_layout_cpu).setBackgroundColor(Color.BLACK);
            } else {
                layout.findViewById(R.id.stats_layout).setBackgroundColor(Color.WHITE);
                layout.findViewById(R.id.stats_layout_cpu).setBackgroundColor(Color.WHITE);
            }

            // transparency is a percentage; 0 by default gives an opaque background.
            int alpha = sp.getInt("transparency", 0);
            changeAlpha(alpha);
            changeDimensions();

            // The handler must exist before startMonitor, since updateStats posts through it.
            handler = new Handler();

            startMonitor();

            result = Service.START_REDELIVER_INTENT;
        }
        return result;
    }

    /**
     * Reads the saved width and height in dp, with defaults of 230 and 150, converts them to
     * pixels and applies them to the window parameters.
     */
    private void changeDimensions() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        int w = sp.getInt(getString(getWidthKey()), 230);
        int h = sp.getInt(getString(getHeightKey()), 150);

        params.width = (int) MonitorView.dpToPx(w, getResources());
        params.height = (int) MonitorView.dpToPx(h, getResources());

        // While minimized the layout is detached and updateViewLayout would throw; maximizeMonitor
        // adds it again with these params.
        if (!isMinimized) {
            wm.updateViewLayout(layout, params);
        }
    }

    /**
     * Shows or hides the graph row to match the preference, default visible, and grows or shrinks
     * the window by the row's current height so the stats area keeps its size. Example: hiding a
     * 120 px graph row in a 300 px window leaves 180 px. Nothing changes when the row already
     * matches the preference.
     */
    protected void changeGraphVisibility() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        int vis = sp.getBoolean(getGraphVisibilityKey(), true) ? View.VISIBLE : View.GONE;

        graphsLayout = layout.findViewById(R.id.graphsLayout);
        int h = graphsLayout.getHeight();

        if (graphsLayout.getVisibility() != vis) {
            if (vis == View.VISIBLE) {
                params.height += h;
            } else {
                params.height -= h;
            }

            graphsLayout.setVisibility(vis);
            // updateViewLayout throws IllegalArgumentException when the layout is not attached, as
            // while minimized; the new height is still kept in params for the next addView.
            try {
                wm.updateViewLayout(layout, params);
            } catch (IllegalArgumentException e) {

            }
            graphVisibilityChanged = true;
        }
    }

    /**
     * Converts a transparency percentage to an alpha value and tints every graph background with
     * it. Example: alpha 40 gives 255 - 0.4 * 255 = 153; 0 gives 255, opaque; 100 gives 0, fully
     * clear.
     */
    private void changeAlpha(int alpha) {
        int transparency = (int) (255f - (alpha / 100f) * 255f);
        int color;
        if(isDark) {
            color = Color.argb(transparency, 0, 0, 0);
        } else {
            color = Color.argb(transparency, 255, 255, 255);
        }
        for (MonitorView mw : monitorView) {
            mw.setBgColor(color);
        }
    }



    @Override
    public void onDestroy() {
        // stopRunning touches the monitor and the window, which exist only after the first full
        // start.
        if (started) {
            stopRunning();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.closeButton) {
            stopSelf();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean(getShowKey(), false);
            e.commit();
        } else if (view.getId() == R.id.minimizeButton) {
            // The layout is detached, not destroyed, so maximizeMonitor can add the same views
            // back with the same params.
            wm.removeView(layout);
            isMinimized = true;
            createMinimizedNotification();
        }
    }

    /**
     * mNotificationManager is assigned only in createMinimizedNotification, so this must follow a
     * minimize, which the isMinimized check in onStartCommand ensures.
     */
    private void maximizeMonitor() {
        mNotificationManager.cancel(getNotificationId());
        wm.addView(layout, params);
        isMinimized = false;
    }

    private void createMinimizedNotification() {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(getMinimizedIcon())
                        .setContentTitle(String.format(getString(R.string.flying_monitor_is_minimized), getMinimizedTitle()))
                        .setContentText(getString(R.string.tap_to_restore))
                        .setTicker(getMinimizedTitle())
                        .setWhen(0)
                        .setAutoCancel(false);

        // Tapping the notification restarts this same service class, which routes to
        // maximizeMonitor.
        Intent intent = new Intent(this, getServiceClass());
        PendingIntent pi = PendingIntent.getService(this, 0, intent, 0);
        mBuilder.setContentIntent(pi);

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notification = mBuilder.build();
        // Ongoing and no-clear keep the notification in place until the window is restored or the
        // service stops, so the user cannot lose the hidden window.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        mNotificationManager.notify(getNotificationId(), notification);
    }

    /**
     * Target class for the notification's restore intent.
     */
    protected abstract Class<?> getServiceClass();

    /**
     * Resource id of the string used as the preference key for the saved height in dp; getWidthKey
     * does the same for width.
     */
    protected abstract int getHeightKey();

    protected abstract int getWidthKey();

    protected abstract int getMinimizedIcon();

    protected abstract CharSequence getMinimizedTitle();

    /**
     * Id used to post and cancel the minimized notification.
     */
    protected abstract int getNotificationId();


    protected abstract long getUpdateInterval();

    protected abstract void initKey();

    protected abstract void startMonitor();

    protected abstract void initStats();

    protected abstract void initMonitorViewColors();

    /**
     * Preference key of the flag that is true while this floating window is shown.
     */
    protected abstract String getShowKey();

    /**
     * Preference key of the graph visibility boolean read by changeGraphVisibility, default true.
     */
    protected abstract String getGraphVisibilityKey();

    /**
     * Passed to MainActivity as the "pos" extra when the window is tapped.
     */
    protected abstract int getPos();


    protected void stopRunning() {
        monitor.run = false;
        if (isMinimized) {
            mNotificationManager.cancel(getNotificationId());
        } else {
            wm.removeView(layout);
        }
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        e.putBoolean(getShowKey(), false);
        e.commit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Smallest window width that fits all four stat columns: each column takes the wider of its
     * title and value text, plus three 5 dp gaps and a 17 dp margin.
     */
    protected float getMinWidth() {
        return Math.max(getTvWidth(statVal0), getTvWidth(statTitle0)) + Math.max(getTvWidth(statVal1), getTvWidth(statTitle1)) +
                Math.max(getTvWidth(statVal2), getTvWidth(statTitle2)) + Math.max(getTvWidth(statVal3), getTvWidth(statTitle3))
                + 3 * MonitorView.dpToPx(5, getResources()) + MonitorView.dpToPx(17, getResources());
    }

    /**
     * Width in pixels of the text currently in the view, measured with its own paint.
     */
    protected float getTvWidth(TextView tv) {
        return tv.getPaint().measureText((String) tv.getText());
    }


    /**
     * Tapping the window opens the app at this monitor's page, or, for any other click-action
     * setting, starts MainActivity, Settings and SettingsFloating as one back stack so Back walks
     * up through them.
     */
    private OnClickListener onLayoutClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String option = sp.getString(getString(R.string.settings_floating_click_action), getString(R.string.action_open_app));

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // Needed to start an activity from a service context, which has no task of its own.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (option.equals(getString(R.string.action_open_app))) {
                intent.putExtra("pos", getPos());
                getApplicationContext().startActivity(intent);
            } else {
                TaskStackBuilder task = TaskStackBuilder.create(getApplicationContext());
                task.addNextIntent(intent);
                task.addNextIntent(new Intent(getApplicationContext(), Settings.class));
                task.addNextIntent(new Intent(getApplicationContext(), SettingsFloating.class));
                task.startActivities();
            }
        }
    };

    /**
     * Last raw touch position during a resize drag; kept apart from startX and startY so a resize
     * does not move the window.
     */
    private float resizeStartX, resizeStartY;
    /**
     * Total distance the current drag has moved on each axis, used to tell a drag from a tap.
     */
    private float mMovedX, mMovedY;

    private View.OnTouchListener resizeListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Claiming ACTION_DOWN makes the resize handle receive the following move and up
            // events.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                resizeStartX = event.getRawX();
                resizeStartY = event.getRawY();
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                int diffY = (int) (event.getRawY() - resizeStartY);
                int diffX = (int) (event.getRawX() - resizeStartX);
                resizeStartX = event.getRawX();
                resizeStartY = event.getRawY();
                params.width += diffX;
                params.height += diffY;

                // Clamping happens after each step, so the window never gets narrower than its
                // stat text or shorter than 85 dp.
                params.width = (int) Math.max(getMinWidth(), params.width);
                params.height = (int) Math.max(MonitorView.dpToPx(85, getResources()), params.height);

                wm.updateViewLayout(layout, params);

                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor e = sp.edit();

                // The final size is saved in dp under the subclass's keys, the same keys
                // changeDimensions reads back.
                e.putInt(getString(getWidthKey()), (int) MonitorView.pxToDp(params.width, getResources()));
                e.putInt(getString(getHeightKey()), (int) MonitorView.pxToDp(params.height, getResources()));
                e.commit();
                return false;
            }
            return false;
        }
    };

    /**
     * Moves the window by the change in raw position on each move. Down and move return false so
     * the layout's click listener still sees the gesture. Up returns true, swallowing the click,
     * once either axis has moved more than 5 px in total; for example two 3 px moves add up to 6
     * and count as a drag.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mMovedX = 0;
            mMovedY = 0;
            startX = event.getRawX();
            startY = event.getRawY();
            return false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float diffY = event.getRawY() - startY;
            float diffX = event.getRawX() - startX;
            startX = event.getRawX();
            startY = event.getRawY();
            params.x += (int) diffX;
            params.y += (int) diffY;

            mMovedX += Math.abs(diffX);
            mMovedY += Math.abs(diffY);
            wm.updateViewLayout(layout, params);
            return false;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mMovedX > 5 || mMovedY > 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts to the main thread so it can be called from the monitor thread. On each call it
     * retries changeGraphVisibility until one change has been applied, by which point the window
     * is attached and laid out.
     */
    protected void updateStats(final String val0, final String val1, final String val2, final String val3) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!graphVisibilityChanged) {
                    changeGraphVisibility();
                }
                statVal0.setText(monitorView[0].signatureInvalid ? "-" : val0);
                statVal1.setText(monitorView[0].signatureInvalid ? "-" : val1);
                statVal2.setText(monitorView[0].signatureInvalid ? "-" : val2);
                statVal3.setText(monitorView[0].signatureInvalid ? "-" : val3);
            }
        });
    }

    /**
     * Thread base for subclass monitors, carrying a run flag for its loop.
     */
    protected abstract class Monitor extends Thread {
        protected boolean run;
    }
}
