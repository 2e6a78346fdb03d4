/*
 * Keeps a foreground notification with the battery prediction: the time left until empty or full,
 * the predicted clock time and a level icon. On Jelly Bean and above it also shows an expanded
 * view with a chart drawn into a bitmap and back, forward, minus and plus buttons. onStartCommand
 * reads settings from intent extras or shared preferences, builds the builder, intents and chart
 * once on the first start, and handles button taps, which arrive as new start commands carrying
 * one boolean extra. UpdateReceiver and onStartCommand both call updateNotification. It pulls data
 * from BatteryService and republishes the notification under one fixed foreground id.
 */
package com.welnelin.systemmonitor.notifications;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.RemoteViews;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.BatteryMonitorView;
import com.welnelin.systemmonitor.MainActivity;
import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.backend.FormatUtils;
import com.welnelin.systemmonitor.battery.BatteryHistoryEntry;
import com.welnelin.systemmonitor.battery.BatteryInfo;
import com.welnelin.systemmonitor.battery.BatteryService;
import com.welnelin.systemmonitor.settings.Settings;
import com.welnelin.systemmonitor.settings.SettingsNotifications;

import java.util.List;

public class BatteryNotificationService extends Service {

    /**
     * The builder is reused across updates, so the icon, texts and priority set on it carry into
     * each later build().
     */
    private NotificationCompat.Builder builder;
    private Notification notification;
    private BatteryMonitorView monitorView;

    private UpdateReceiver receiver;
    /**
     * Created only on Jelly Bean and above, together with canvas. monitorView draws onto canvas,
     * and the bitmap it wraps is placed in the expanded view.
     */
    private Bitmap bitmap;
    private Canvas canvas;

    /**
     * Guards the one-time setup in onStartCommand. Later starts only refresh settings and handle
     * button actions.
     */
    private boolean started;

    protected String priority;
    private boolean showExpanded;
    /**
     * 0 for the dynamic or any other choice, 1 for holo blue, 2 for white; passed to
     * monitorView.setColorScheme.
     */
    private int colorScheme;
    /**
     * Empty, "_blue" or "_white", appended to the battery drawable name. It starts null, so the
     * first start always compares as a change.
     */
    private String iconSuffix;

    private PendingIntent contentIntent;
    private PendingIntent backIntent, forwardIntent, minusIntent, plusIntent;

    /**
     * Registered in onStartCommand for the battery info update action and redraws the notification
     * on each broadcast.
     */
    private final class UpdateReceiver extends BroadcastReceiver {

        @SuppressLint("NewApi")
        @Override
        public final void onReceive(Context context, Intent intent) {
            updateNotification(context);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // receiver is set only by onStartCommand. The check avoids unregisterReceiver throwing
        // when the service was created but never started.
        if (receiver != null) {
            unregisterReceiver(receiver);
            stopForeground(true);
            receiver = null;
        }

        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Schedules a restart of this service 5000 ms from now. An RTC alarm does not wake the
        // device, so it fires at the first wake after that time.
        AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent restartService = new Intent(getApplicationContext(),
                BatteryNotificationService.class);
        PendingIntent restartServicePI = PendingIntent.getService(
                getApplicationContext(), 0, restartService, 0);
        alarmService.set(
                AlarmManager.RTC,
                System.currentTimeMillis() + 5000,
                restartServicePI);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(receiver == null) {
            receiver = new UpdateReceiver();
        }
        registerReceiver(receiver, new IntentFilter("com.welnelin.systemmonitor.battery.ACTION_BATTERY_INFO_UPDATE"));

        // Opens the same file that default shared preferences use. On Honeycomb and above
        // MODE_MULTI_PROCESS makes it reread values written by another process.
        SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences",
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : MODE_PRIVATE);
        boolean update = false;

        boolean showExpandedPref;
        // An intent extra takes precedence over the stored preference. The intent is null when the
        // system restarts the sticky service, so every read checks for null first.
        if(intent != null && intent.hasExtra("SHOW_EXPANDED")) {
            showExpandedPref = intent.getBooleanExtra("SHOW_EXPANDED", true);
        } else {
            showExpandedPref = prefs.getBoolean(App.appContext.getString(R.string.settings_notifications_show_expanded_battery_key),
                    true);
        }

        // update gathers every change that needs a redraw; priority changes are applied separately
        // in the branch below.
        if(showExpanded != showExpandedPref) {
            update = true;
        }
        showExpanded = showExpandedPref;

        priority = intent != null ? intent.getStringExtra("PRIORITY") : null;
        if (priority == null) {
            priority = prefs.getString(App.appContext.getString(R.string.notif_priority_battery_key),
                    App.appContext.getString(R.string.notif_priority_def));
        }

        String colorSchemeStr = intent != null ? intent.getStringExtra("GRAPH_COLOR") : null;
        if(colorSchemeStr == null) {
            colorSchemeStr = prefs.getString(App.appContext.getString(R.string.battery_notif_graph_color),
                    App.appContext.getString(R.string.dynamic));
        }

        String iconColorStr = intent != null ? intent.getStringExtra("ICON_COLOR") : null;
        if(iconColorStr == null) {
            iconColorStr = prefs.getString(App.appContext.getString(R.string.battery_notif_icon_color),
                    App.appContext.getString(R.string.dynamic));
        }
        // For example, holo_blue gives "_blue", so at level 57 the drawable looked up is
        // "battery57_blue". Any other choice gives the plain name.
        String iconColorSuffixNew = "";
        if(iconColorStr.equals(App.appContext.getString(R.string.holo_blue))) {
            iconColorSuffixNew = "_blue";
        } else if(iconColorStr.equals(App.appContext.getString(R.string.white))) {
            iconColorSuffixNew = "_white";
        }
        if(!iconColorSuffixNew.equals(iconSuffix)) {
            update = true;
        }
        iconSuffix = iconColorSuffixNew;

        int colorSchemeNew = 0;
        if(colorSchemeStr.equals(App.appContext.getString(R.string.white))) {
            colorSchemeNew = 2;
        } else if(colorSchemeStr.equals(App.appContext.getString(R.string.holo_blue))) {
            colorSchemeNew = 1;
        }
        if(colorSchemeNew != colorScheme) {
            update = true;
        }
        colorScheme = colorSchemeNew;

        if (!started) {
            started = true;

            // Read only on the first start, so a changed click action takes effect only after the
            // service is restarted.
            String onClickPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getString(App.appContext.getString(R.string.settings_notifications_click_action),
                            App.appContext.getString(R.string.action_open_app));

            Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The open-app choice passes the battery history tab as "pos". Otherwise the stack is
            // MainActivity, Settings and then SettingsNotifications, so Back walks up through
            // them.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
            stackBuilder.addNextIntent(resultIntent);
            if (onClickPref.equals(App.appContext.getString(R.string.action_open_app))) {
                resultIntent.putExtra("pos", R.id.tab_battery_history);
            } else {
                stackBuilder.addNextIntent(new Intent(getApplicationContext(), Settings.class));
                stackBuilder.addNextIntent(new Intent(getApplicationContext(), SettingsNotifications.class));
            }

            contentIntent = stackBuilder.getPendingIntent(6,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Each button intent targets this service with one boolean extra. The request codes 10
            // to 13 differ because intents that differ only in extras would otherwise resolve to
            // the same PendingIntent and overwrite one another under FLAG_UPDATE_CURRENT.
            Intent actionBack = new Intent(getApplicationContext(), BatteryNotificationService.class);
            actionBack.putExtra("ACTION_BACK_EXTRA", true);
            backIntent = PendingIntent.getService(getApplicationContext(), 10, actionBack,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            Intent actionForward = new Intent(getApplicationContext(), BatteryNotificationService.class);
            actionForward.putExtra("ACTION_FORWARD_EXTRA", true);
            forwardIntent = PendingIntent.getService(getApplicationContext(), 11, actionForward,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            Intent actionMinus = new Intent(getApplicationContext(), BatteryNotificationService.class);
            actionMinus.putExtra("ACTION_MINUS_EXTRA", true);
            minusIntent = PendingIntent.getService(getApplicationContext(), 12, actionMinus,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            Intent actionPlus = new Intent(getApplicationContext(), BatteryNotificationService.class);
            actionPlus.putExtra("ACTION_PLUS_EXTRA", true);
            plusIntent = PendingIntent.getService(getApplicationContext(), 13, actionPlus,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            builder = new NotificationCompat.Builder(getApplicationContext());
            // Placeholder texts that stay until the first updateNotification finds a prediction.
            builder.setContentTitle("Battery monitor").setContentText("Waiting for data...")
                    .setSmallIcon(R.drawable.icon).setPriority(priorityValue(priority)).setContentIntent(contentIntent);

            monitorView = new BatteryMonitorView(getApplicationContext());
            notification = builder.build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification.bigContentView = new RemoteViews(getPackageName(), R.layout.not_layout_big_battery);
                monitorView.setTextColor(Color.WHITE);
                monitorView.setTextSize(9);

                // The chart bitmap is 250 by 120 dp, converted to pixels for this device.
                bitmap = Bitmap.createBitmap((int) MonitorView.dpToPx(250, getResources()),
                        (int) MonitorView.dpToPx(120, getResources()),
                        Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
            }
            monitorView.unlicensed = FormatUtils.isSignatureInvalid(getApplicationContext());
            // Promotes the service right away with the placeholder, before any battery data is
            // read.
            startForeground(1239112, notification);
            updateNotification(getApplicationContext());
        } else {
            // Later starts set the priority on the builder, which every update builds from, and
            // on Jelly Bean and above reapply it to the existing notification.
            if (priority != null) {
                builder.setPriority(priorityValue(priority));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    notification.priority = priorityValue(priority);
                    startForeground(1239112, notification);
                }
            }
        }

        // Only the first matching extra is handled. Back and forward pan the time axis; minus
        // zooms out and plus zooms in.
        if(intent != null) {
            if (intent.getBooleanExtra("ACTION_BACK_EXTRA", false)) {
                monitorView.panBack();
                update = true;
            } else if (intent.getBooleanExtra("ACTION_FORWARD_EXTRA", false)) {
                monitorView.panForward();
                update = true;
            } else if (intent.getBooleanExtra("ACTION_MINUS_EXTRA", false)) {
                monitorView.zoomOut();
                update = true;
            } else if (intent.getBooleanExtra("ACTION_PLUS_EXTRA", false)) {
                monitorView.zoomIn();
                update = true;
            }
        }

        // Redraws only when a setting changed or a button was handled. Otherwise updates come from
        // the broadcast receiver.
        if(update) {
            updateNotification(getApplicationContext());
        }

        // START_STICKY makes the system recreate the service after it is killed, calling
        // onStartCommand with a null intent.
        return START_STICKY;
    }

    /**
     * Unknown priority strings map to PRIORITY_DEFAULT.
     */
    static int priorityValue(String priority) {
        int res = Notification.PRIORITY_DEFAULT;
        // A null priority also yields PRIORITY_DEFAULT.
        if (priority != null) {
            if (priority.equals(App.appContext.getString(R.string.notif_priority_min))) {
                res = Notification.PRIORITY_MIN;
            } else if (priority.equals(App.appContext.getString(R.string.notif_priority_low))) {
                res =  Notification.PRIORITY_LOW;
            } else if (priority.equals(App.appContext.getString(R.string.notif_priority_high))) {
                res =  Notification.PRIORITY_HIGH;
            } else if (priority.equals(App.appContext.getString(R.string.notif_priority_max))) {
                res =  Notification.PRIORITY_MAX;
            }
        }
        return res;
    }

    @SuppressLint("NewApi")
    private void updateNotification(Context context) {
        BatteryInfo batteryInfo = BatteryService.getBatteryInfo(context);

        List<BatteryHistoryEntry> predictHistory = BatteryService.getPrediction(context);
        // With no prediction the method returns early, so the posted notification keeps its
        // previous content.
        if(predictHistory == null) return;
        List<BatteryHistoryEntry> history = BatteryService.getLevelHistory(context);

        if(predictHistory != null && predictHistory.size() != 0) {
            Long timeLeft;
            // At 0% while discharging, or at 100% while charging, the time left is forced to zero
            // instead of being taken from the prediction.
            if((!batteryInfo.charging && batteryInfo.level == 0) ||
                    (batteryInfo.charging && batteryInfo.level == 100)) {
                timeLeft = 0L;
            } else {
                // The last predicted point's time minus now. A point one hour ahead gives
                // 3,600,000 ms, and predictionTime below lands back on roughly that point's time.
                timeLeft = predictHistory.get(predictHistory.size() - 1).time - System.currentTimeMillis();
            }

            // Looks the icon up by name, "battery" plus the level plus the suffix. When the
            // unlicensed flag is set, the level part is always 0.
            int icon = getResources().getIdentifier("battery" + (monitorView.unlicensed ? 0 : batteryInfo.level) + iconSuffix,
                    "drawable", this.getPackageName());
            long predictionTime = System.currentTimeMillis() + timeLeft;

            // The charging state picks the wording, "charged in/at" or "empty in/at". With the
            // unlicensed flag set, both texts are just "-".
            String title = monitorView.unlicensed ? "-" : (App.appContext.getString(batteryInfo.charging ? R.string.battery_charged_in : R.string.battery_empty_in) + " " + FormatUtils.formatDuration(timeLeft));
            String stat = monitorView.unlicensed ? "-" : (App.appContext.getString(batteryInfo.charging ? R.string.battery_charged_at : R.string.battery_empty_at) + " " + FormatUtils.formatTime(predictionTime, getApplicationContext()) + ", " + FormatUtils.formatDate(predictionTime));

            builder.setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(stat).setWhen(0).setContentIntent(contentIntent);

            // The notification is rebuilt from the builder on every update, so bigContentView must
            // be set again after build().
            notification = builder.build();

            if (showExpanded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // The chart is redrawn only when both histories exist. Otherwise the bitmap keeps
                // whatever was last drawn on it.
                if ((history != null && predictHistory != null && predictHistory.size() > 0)) {
                    monitorView.setPredictionArray(predictHistory);
                    monitorView.setValues(history);
                    monitorView.setTextColor(Color.WHITE);
                    monitorView.setTextSize(9);
                    monitorView.setLineWidth(1);
                    monitorView.setBgColor(getResources().getColor(R.color.notificationBG));
                    monitorView.setColorScheme(colorScheme);
                    monitorView.drawChart(canvas);
                }

                // A fresh RemoteViews is made each time and filled with the bitmap, icon, texts
                // and the four button intents.
                notification.bigContentView = new RemoteViews(getPackageName(), R.layout.not_layout_big_battery);
                notification.bigContentView.setImageViewBitmap(R.id.update, bitmap);
                notification.bigContentView.setImageViewResource(R.id.image, icon);
                notification.bigContentView.setTextViewText(R.id.title0, title);
                notification.bigContentView.setTextViewText(R.id.statTitle0, stat);
                notification.bigContentView.setOnClickPendingIntent(R.id.actionBack, backIntent);
                notification.bigContentView.setOnClickPendingIntent(R.id.actionForward, forwardIntent);
                notification.bigContentView.setOnClickPendingIntent(R.id.actionMinus, minusIntent);
                notification.bigContentView.setOnClickPendingIntent(R.id.actionPlus, plusIntent);
            }

            // Reusing the same id as the earlier startForeground calls replaces the notification
            // already shown.
            startForeground(1239112, notification);
        }
    }

}
