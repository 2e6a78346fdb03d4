/*
 * Runs a floating overlay window that shows four stat labels and four MonitorView graphs, and lets
 * the user drag it, resize it, minimize it and close it. onStartCommand is the single entry point.
 * Command extras adjust a window that is already running, or stop the service if no window was
 * ever built. A plain start restores a minimized window, refreshes a running one, or builds the
 * window once through the subclass hooks and then calls startUpdates. The minimized flag records
 * whether rootView is attached or replaced by an ongoing notification, and the running preference
 * key is kept true only while a window exists. updateStats posts new text through a Handler
 * created during the first start.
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
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.TextView;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.MainActivity;
import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.backend.FormatUtils;
import com.welnelin.systemmonitor.scheduler.MonitorThread;
import com.welnelin.systemmonitor.settings.Settings;
import com.welnelin.systemmonitor.settings.SettingsFloating;

/**
 * Subclasses supply layout, preference keys, notification data, refresh interval and the update
 * source; this class owns the window lifecycle and all touch handling.
 */
public abstract class BaseFloatingService extends Service implements View.OnClickListener, OnTouchListener {

    /**
     * Size and position in pixels, shared by dragging, resizing, preference-driven sizing and
     * graph toggling; each edits it in place and then pushes it with updateViewLayout or addView.
     */
    protected WindowManager.LayoutParams layoutParams;
    protected TextView windowTitleView;
    protected View rootView;
    protected String serviceTag;
    protected WindowManager windowManager;
    protected float lastTouchRawX, lastTouchRawY;
    /**
     * Absolute movement summed per axis since ACTION_DOWN, used on ACTION_UP to tell a drag from a
     * tap.
     */
    private float moveDistanceX, moveDistanceY;
    /**
     * Becomes true on the first full start; every command extra needs it, otherwise the service
     * stops itself.
     */
    protected boolean started = false;
    protected View graphsLayout, quadCoreLayout;
    protected MonitorThread monitorThread;
    /**
     * Set only when toggleGraphs actually changes visibility; while it stays false, each
     * updateStats call runs toggleGraphs again.
     */
    protected boolean graphsToggled;
    protected TextView statTitleView0, statTitleView1, statTitleView2, statTitleView3;
    protected TextView statValueView0, statValueView1, statValueView2, statValueView3;
    /**
     * True while rootView is detached and the ongoing notification stands in for it.
     */
    protected boolean minimized = false;
    protected NotificationManager notificationManager;
    protected Notification notification;
    /**
     * Created inside onStartCommand, so posted runnables run on the service's main thread, where
     * views may be touched.
     */
    private Handler handler;
    /**
     * True only for theme value 1; setTransparency then uses a black background instead of white.
     */
    private boolean darkTheme;

    protected MonitorView[] getMonitorViews() {
        return monitorViews;
    }

    /**
     * Filled by initMonitorViews; the margin and transparency loops use every slot without a null
     * check.
     */
    private MonitorView[] monitorViews;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // With no intent there is no command to read, so the window is left as it is.
        if (intent == null) {
            return START_REDELIVER_INTENT;
        }

        // -1 marks an absent value, so an alpha of -1 is treated as no command. A service started
        // only to deliver a command has no window, so it stops itself instead of building one.
        if (intent.getIntExtra("changeAlpha", -1) != -1) {
            if (started) {
                setTransparency(intent.getIntExtra("changeAlpha", -1));
                for (MonitorView monitorView : getMonitorViews()) {
                    monitorView.postInvalidate();
                }
                return START_STICKY;
            } else {
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        // Re-reads the graph visibility preference and resizes the window to match.
        if (intent.getBooleanExtra("changeGraph", false)) {
            if (started) {
                toggleGraphs();
                return START_STICKY;
            } else {
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        // Re-reads the stored width and height in dp.
        if (intent.getBooleanExtra("changeDimension", false)) {
            if (started) {
                updateWindowSize();
                return START_STICKY;
            } else {
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        // Re-reads the scale preference into the graph margins.
        if (intent.getBooleanExtra("changeHistory", false)) {
            if (started) {
                updateMargins();
                return START_STICKY;
            } else {
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        // Any plain start while minimized restores the window: the notification's intent carries
        // no extras, so it lands here. addView takes any size changes already made to
        // layoutParams.
        if (minimized) {
            notificationManager.cancel(getNotificationId());
            windowManager.addView(rootView, layoutParams);
            minimized = false;
            return START_STICKY;
        }

        // A running window only takes the new refresh interval; the mainApp extra asks the service
        // to stop instead.
        if (started) {
            if (intent.getBooleanExtra("mainApp", false)) {
                stopSelf();
            }
            monitorThread.interval = getRefreshInterval();
            return START_STICKY;
        } else {

            // The running flag is committed synchronously before any view work begins.
            started = true;
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(getRunningKey(), true);
            edit.commit();

            // Themes 0 and 2 are both light; any other value keeps the default theme and leaves
            // darkTheme false.
            int theme = sp.getInt("theme", 0);
            switch (theme) {
                case 0:
                case 2:
                    getBaseContext().setTheme(R.style.AppBaseTheme);
                    break;
                case 1:
                    darkTheme = true;
                    getBaseContext().setTheme(R.style.AppBaseThemeDark);
                    break;
            }

            LayoutInflater li = LayoutInflater.from(getBaseContext());
            rootView = li.inflate(getLayoutResId(), null);

            // Placeholder size of 225x150 dp at 0,0, replaced by updateWindowSize after the view
            // is attached. FLAG_NOT_FOCUSABLE lets key input reach the app underneath.
            layoutParams = new WindowManager.LayoutParams(
                    (int) MonitorView.dpToPx(225.0F, getResources()),
                    (int) MonitorView.dpToPx(150.0F, getResources()),
                    0,
                    0,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                    PixelFormat.TRANSLUCENT);
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            rootView.setOnClickListener(contentClickListener);
            rootView.findViewById(R.id.closeButton).setOnClickListener(this);
            rootView.findViewById(R.id.minimizeButton).setOnClickListener(this);
            // The resize handle gets its own listener, so dragging it changes the size rather than
            // moving the window.
            rootView.findViewById(R.id.buttonResize).setOnTouchListener(resizeTouchListener);

            graphsLayout = rootView.findViewById(R.id.graphsLayout);

            if (theme == 1) {
                rootView.setBackgroundResource(R.drawable.container_dropshadow_dark);
            }

            statTitleView0 = (TextView) rootView.findViewById(R.id.statTitle0);
            statTitleView1 = (TextView) rootView.findViewById(R.id.statTitle1);
            statTitleView2 = (TextView) rootView.findViewById(R.id.statTitle2);
            statTitleView3 = (TextView) rootView.findViewById(R.id.statTitle3);

            statValueView0 = (TextView) rootView.findViewById(R.id.statVal0);
            statValueView1 = (TextView) rootView.findViewById(R.id.statVal1);
            statValueView2 = (TextView) rootView.findViewById(R.id.statVal2);
            statValueView3 = (TextView) rootView.findViewById(R.id.statVal3);

            windowTitleView = (TextView) rootView.findViewById(R.id.windowTitle);

            initMonitorViews();
            // Slot 0 must be filled: it is used here, and updateStats reads its signatureInvalid
            // flag for all four labels.
            getMonitorViews()[0].setEdges(false, false, false);

            // Computed once and copied into every graph; updateStats then shows "-" in place of
            // each value.
            final boolean signatureInvalid = FormatUtils.isSignatureInvalid(getApplicationContext());
            for (MonitorView monitorView : getMonitorViews()) {
                if (monitorView != null) {
                    monitorView.signatureInvalid = signatureInvalid;
                    // Temporary white background; setTransparency replaces it once the window is
                    // attached.
                    monitorView.setBgColor(Color.rgb(255, 255, 255));
                    monitorView.showGrid = true;
                    monitorView.showLabels = true;
                    monitorView.setMargin(MonitorView.dpToPx(5.0F, getResources()));
                }
            }

            // The subclass hooks run after the base views are bound and before the window is
            // attached.
            quadCoreLayout = rootView.findViewById(R.id.quadCoreLayout);
            initCoreViews();
            initGraphViews();
            initListeners();

            // The root view has both a click and a touch listener. onTouch returns true on
            // ACTION_UP after a drag of more than 5 px, which stops the click from firing after a
            // move.
            rootView.setOnTouchListener(this);
            windowManager.addView(rootView, layoutParams);

            // These run after addView because updateWindowSize calls updateViewLayout, which needs
            // an attached view.
            setTransparency(sp.getInt("transparency", 0));
            updateWindowSize();
            updateMargins();

            // The handler must exist before startUpdates, since updateStats posts through it.
            handler = new Handler();
            startUpdates();

            return START_REDELIVER_INTENT;
        }
    }

    protected abstract long getRefreshInterval();

    protected abstract void initCoreViews();

    protected abstract void initGraphViews();

    protected abstract void startUpdates();

    protected void initMonitorViews() {
        monitorViews = new MonitorView[4];
        monitorViews[0] = (MonitorView) rootView.findViewById(R.id.monitorview0);
        monitorViews[1] = (MonitorView) rootView.findViewById(R.id.monitorview1);
        monitorViews[2] = (MonitorView) rootView.findViewById(R.id.monitorview2);
        monitorViews[3] = (MonitorView) rootView.findViewById(R.id.monitorview3);
    }

    protected int getLayoutResId() {
        return R.layout.float_layout;
    }

    private void updateMargins() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // A stored 50 gives factor 1 and a 5 dp margin; 100 gives 2 and 10 dp; 0 or a negative
        // value is clamped to 1, giving 0.02.
        int margin = sp.getInt(App.appContext.getString(getScaleKeyRes()), 50);
        float factor = Math.max(1, margin) / 50f;

        for (MonitorView monitorView : getMonitorViews()) {
            monitorView.setMargin(MonitorView.dpToPx(5.0F, getResources()) * factor);
        }
    }

    protected abstract void initListeners();

    protected abstract int getNotificationId();

    protected abstract int getNotificationIcon();

    protected abstract CharSequence getAppTitle();

    protected abstract Class<?> getRestoreTarget();

    /**
     * Reads the click-action preference, which defaults to opening the app.
     */
    private View.OnClickListener contentClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String action = sp.getString(App.appContext.getString(R.string.settings_floating_click_action), App.appContext.getString(R.string.action_open_app));

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // "Open app" starts MainActivity at the subclass's tab position. Any other value
            // builds a back stack of Main, Settings and SettingsFloating, so Back from the
            // floating settings goes through settings to the main screen.
            if (action.equals(App.appContext.getString(R.string.action_open_app))) {
                intent.putExtra("pos", getMainPosition());
                getApplicationContext().startActivity(intent);
            } else {
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                stackBuilder.addNextIntent(intent);
                stackBuilder.addNextIntent(new Intent(getApplicationContext(), Settings.class));
                stackBuilder.addNextIntent(new Intent(getApplicationContext(), SettingsFloating.class));
                stackBuilder.startActivities();
            }
        }
    };

    private void updateWindowSize() {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        // Stored values are in dp, with defaults of 230x150; the resize listener writes to the
        // same keys.
        int width = (sp.getInt(App.appContext.getString(getWidthKeyRes()), 230));
        int height = (sp.getInt(App.appContext.getString(getHeightKeyRes()), 150));

        layoutParams.width = (int) MonitorView.dpToPx(width, getResources());
        layoutParams.height = (int) MonitorView.dpToPx(height, getResources());

        // A minimized rootView is detached and updateViewLayout would throw; addView on restore
        // takes the new size from layoutParams.
        if (!minimized) {
            windowManager.updateViewLayout(rootView, layoutParams);
        }
    }

    protected abstract int getMainPosition();

    /**
     * Compares the preference with the current visibility and changes the window height by the
     * graphs' height only when they differ, so repeated calls do nothing.
     */
    protected final void toggleGraphs() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        int newVisibility = sp.getBoolean(getGraphVisibilityKey(), true) ? View.VISIBLE : View.GONE;
        graphsLayout = rootView.findViewById(R.id.graphsLayout);
        // Read before the visibility change, so hiding the graphs subtracts the space they
        // occupied.
        final int height = graphsLayout.getHeight();

        if (graphsLayout.getVisibility() != newVisibility) {
            if (newVisibility == View.VISIBLE) {
                layoutParams.height += height;
            } else {
                layoutParams.height -= height;
            }
            graphsLayout.setVisibility(newVisibility);
            // updateViewLayout throws this exception while the view is detached, for example when
            // minimized; the adjusted height still applies when addView restores the window.
            try {
                windowManager.updateViewLayout(rootView, layoutParams);
            } catch (IllegalArgumentException e) {
            }

            graphsToggled = true;
        }
    }

    protected abstract String getGraphVisibilityKey();

    /**
     * The value is clamped to 0..100 and mapped to alpha (100 - v) / 100 * 255: 0 gives 255
     * (opaque), 40 gives 153, and 100 gives 0.
     */
    private void setTransparency(int value) {
        value = value > 100 ? 100 : value;
        float internal = (100 - (value < 0 ? 0 : value)) / 100f * 255;
        int bgColor = darkTheme ? Color.argb((int) internal, 0, 0, 0) : Color.argb((int) internal, 255, 255, 255);

        for (MonitorView monitorView : getMonitorViews()) {
            monitorView.setBgColor(bgColor);
        }

        if (darkTheme) {
            rootView.findViewById(R.id.stats_layout).setBackgroundColor(Color.argb((int) internal, 0, 0, 0));
            rootView.findViewById(R.id.stats_layout_cpu).setBackgroundColor(Color.argb((int) internal, 0, 0, 0));
        } else {
            rootView.findViewById(R.id.stats_layout).setBackgroundColor(Color.argb((int) internal, 255, 255, 255));
            rootView.findViewById(R.id.stats_layout_cpu).setBackgroundColor(Color.argb((int) internal, 255, 255, 255));
        }

    }

    /**
     * Only a started service has a window to tear down. Clearing the running flag ends the monitor
     * thread's loop, and the window is removed or its notification cancelled depending on
     * minimized.
     */
    @Override
    public void onDestroy() {
        if (started) {
            monitorThread.running = false;
            if (minimized) {
                notificationManager.cancel(getNotificationId());
            } else {
                windowManager.removeView(rootView);
            }
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(getRunningKey(), false);
            edit.commit();
        }
        super.onDestroy();
    }

    protected abstract String getRunningKey();

    protected abstract int getHeightKeyRes();

    protected abstract int getWidthKeyRes();

    /**
     * Close stops the service, and onDestroy handles the teardown. Minimize detaches the view and
     * posts an ongoing notification whose tap restarts getRestoreTarget, which then reaches the
     * restore branch.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.closeButton) {
            stopSelf();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean(getRunningKey(), false);
            edit.commit();
        } else if (v.getId() == R.id.minimizeButton) {
            windowManager.removeView(rootView);
            minimized = true;

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(getNotificationIcon()).setContentTitle(String.format(App.appContext.getString(R.string.flying_monitor_is_minimized), getAppTitle())).setContentText(App.appContext.getString(R.string.tap_to_restore)).setTicker(getAppTitle()).setWhen(0).setAutoCancel(false);
            Intent intent = new Intent(this, getRestoreTarget());
            PendingIntent pIntent = PendingIntent.getService(this, 0, intent, 0);
            builder.setContentIntent(pIntent);

            // notificationManager is assigned only here, and it is used only when minimized is
            // true.
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notification = builder.build();
            // These flags replace the builder's flags, so the notification stays until it is
            // cancelled when the window is restored or destroyed.
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            notificationManager.notify(getNotificationId(), notification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Resizes by the raw pointer change since the last event, clamped to getMinWidth and 85 dp,
     * and on ACTION_UP saves the size in dp under the keys that updateWindowSize reads.
     */
    private OnTouchListener resizeTouchListener = new OnTouchListener() {

        private float lastX, lastY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                lastX = event.getRawX();
                lastY = event.getRawY();
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                int offsetY = (int) (event.getRawY() - lastY);
                int offsetX = (int) (event.getRawX() - lastX);
                lastX = event.getRawX();
                lastY = event.getRawY();

                // Moving the pointer from raw x 300 to 320 adds 20 px to the width before the
                // clamp.
                layoutParams.width += offsetX;
                layoutParams.height += offsetY;

                layoutParams.width = (int) Math.max(getMinWidth(), layoutParams.width);
                layoutParams.height = (int) Math.max(MonitorView.dpToPx(85.0F, getResources()), layoutParams.height);

                windowManager.updateViewLayout(rootView, layoutParams);
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor edit = sp.edit();
                edit.putInt(App.appContext.getString(getWidthKeyRes()), (int) MonitorView.pxToDp(layoutParams.width, getResources()));
                edit.putInt(App.appContext.getString(getHeightKeyRes()), (int) MonitorView.pxToDp(layoutParams.height, getResources()));
                edit.commit();
            }
            return false;
        }
    };

    protected abstract int getScaleKeyRes();

    /**
     * Each of the four stat columns is as wide as the wider of its title and value; three 5 dp
     * gaps and 17 dp of extra space are added.
     */
    protected float getMinWidth() {
        float widthStatView0 = Math.max(measureTextWidth(statValueView0), measureTextWidth(statTitleView0));
        float widthStatView1 = Math.max(measureTextWidth(statValueView1), measureTextWidth(statTitleView1));
        float widthStatView2 = Math.max(measureTextWidth(statValueView2), measureTextWidth(statTitleView2));
        float widthStatView3 = Math.max(measureTextWidth(statValueView3), measureTextWidth(statTitleView3));

        return widthStatView0 + widthStatView1 + widthStatView2 + widthStatView3 + MonitorView.dpToPx(5.0F, getResources()) * 3 + MonitorView.dpToPx(17.0F, getResources());
    }

    protected static float measureTextWidth(TextView view) {
        Paint paint = view.getPaint();
        String text = (String) view.getText();

        return paint.measureText(text);
    }

    /**
     * Dragging the window moves it by the raw pointer change. Distances are summed as absolute
     * values, so moves of +3 and -4 px on x add up to 7, which is over 5, and ACTION_UP then
     * consumes the gesture.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        if (event.getAction() == (MotionEvent.ACTION_DOWN)) {
            moveDistanceX = 0;
            moveDistanceY = 0;
            lastTouchRawX = event.getRawX();
            lastTouchRawY = event.getRawY();
        } else if (event.getAction() == (MotionEvent.ACTION_MOVE)) {
            final float deltaY = event.getRawY() - lastTouchRawY;
            final float deltaX = event.getRawX() - lastTouchRawX;
            lastTouchRawX = event.getRawX();
            lastTouchRawY = event.getRawY();
            layoutParams.x += (int) deltaX;
            layoutParams.y += (int) deltaY;
            moveDistanceX += Math.abs(deltaX);
            moveDistanceY += Math.abs(deltaY);

            this.windowManager.updateViewLayout(rootView, layoutParams);
        } else if (event.getAction() == (MotionEvent.ACTION_UP)) {
            if (moveDistanceX > 5 || moveDistanceY > 5) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * May be called from any thread: the text is applied on the handler's thread. The toggleGraphs
     * call places the graphs once the layout has been measured.
     */
    protected final void updateStats(final CharSequence text0, final CharSequence text1, final CharSequence text2, final CharSequence text3) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!graphsToggled) {
                    toggleGraphs();
                }

                statValueView0.setText(getMonitorViews()[0].signatureInvalid ? "-" : text0);
                statValueView1.setText(getMonitorViews()[0].signatureInvalid ? "-" : text1);
                statValueView2.setText(getMonitorViews()[0].signatureInvalid ? "-" : text2);
                statValueView3.setText(getMonitorViews()[0].signatureInvalid ? "-" : text3);
            }
        });
    }
}
