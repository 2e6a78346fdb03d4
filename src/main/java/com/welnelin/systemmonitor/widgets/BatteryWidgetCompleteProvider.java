/*
 * Draws a battery widget: for each placed instance it reads the current battery reading, the level
 * history and the predicted curve from BatteryService, renders a chart into a bitmap sized for
 * that instance, and fills three text stats (level, clock time of full or empty, and time left).
 * Redraws come from the system update and options-changed callbacks and from a custom battery-info
 * broadcast. Per-instance settings come from a shared-preferences file named "widget-" plus the
 * widget id. The three static fields are overwritten at the start of every updateWidget call and
 * are shared by all instances.
 */
package com.welnelin.systemmonitor.widgets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.BatteryMonitorView;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.backend.FormatUtils;
import com.welnelin.systemmonitor.battery.BatteryHistoryEntry;
import com.welnelin.systemmonitor.battery.BatteryInfo;
import com.welnelin.systemmonitor.battery.BatteryService;

import java.io.File;
import java.util.List;

public class BatteryWidgetCompleteProvider extends AppWidgetProvider {

    /**
     * Static snapshot, so each fetch replaces what the previous call, for any widget, stored.
     */
    private static BatteryInfo batteryStatus;
    private static List<BatteryHistoryEntry> values;
    private static List<BatteryHistoryEntry> predictions;

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (intent != null){
            // The battery service's custom broadcast redraws every placed instance of this
            // provider; the standard widget callbacks are routed by the superclass call above.
            if ("com.welnelin.systemmonitor.battery.ACTION_BATTERY_INFO_UPDATE".equals(intent.getAction())){
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
                ComponentName widgetComponent = new ComponentName(context, BatteryWidgetCompleteProvider.class);
                int[] appWidgetIds = widgetManager.getAppWidgetIds(widgetComponent);
                for (int widgetId : appWidgetIds) {
                    updateWidget(context, widgetId, widgetManager);
                }
            }
        }
    }

    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Get all ids
        ComponentName thisWidget = new ComponentName(context,
                BatteryWidgetCompleteProvider.class);
        // The ids passed in are not used: every instance of this provider is looked up and
        // redrawn, so one system update refreshes them all.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : allWidgetIds) {
            updateWidget(context, widgetId, appWidgetManager);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds){
            // Both names are the widget id followed by a fixed suffix; File.delete on a missing
            // file just returns false, and the results are not checked.
            File file = context.getFileStreamPath(widgetId + "bttryCompletewidgetimg.png");
            File fileM = context.getFileStreamPath(widgetId + "bttryCompletewidgetimg_1.png");
            file.delete();
            fileM.delete();
        }
        super.onDeleted(context, appWidgetIds);
    }

    @SuppressLint("NewApi")
    public static void updateWidget(final Context context, int widgetId, AppWidgetManager appWidgetManager){

        batteryStatus = BatteryService.getBatteryInfo(context);
        values = BatteryService.getLevelHistory(context);
        predictions = BatteryService.getPrediction(context);
        // Nothing to draw before the first reading and until a prediction is known.
        if (batteryStatus == null || values == null || predictions == null || predictions.isEmpty())
            return;

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_live_monitor);

        AbstractMonitorWidgetService.WidgetSize widgetSize = AbstractMonitorWidgetService.computeSize(widgetId, true, appWidgetManager, context);
        Bitmap bitmap = Bitmap.createBitmap(widgetSize.width, widgetSize.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        final BatteryMonitorView batteryView = new BatteryMonitorView(context);

        // Time left is the last predicted point's time minus now, computed only while discharging
        // above 0% or charging below 100%, otherwise 0. Example: a last prediction two hours ahead
        // gives 7,200,000 ms, shown as a duration, and that point's clock time as the finish time;
        // at 100% while charging both stats come out as zero and the current time.
        Long batteryLife = 0L;
        if (!batteryStatus.charging && batteryStatus.level != 0)
            batteryLife = predictions.get(predictions.size() - 1).time - System.currentTimeMillis();
        else if (batteryStatus.charging && batteryStatus.level != 100)
            batteryLife = predictions.get(predictions.size() - 1).time - System.currentTimeMillis();

        Long doneTimeMillis = batteryLife + System.currentTimeMillis();

        String time = FormatUtils.formatTime(doneTimeMillis, context);
        String batteryLifeString = FormatUtils.formatDuration(batteryLife);
        String currentPercentage = FormatUtils.formatPercent(batteryStatus.level);

        // Opened with MODE_MULTI_PROCESS so values written by another process are reloaded when
        // the file is opened.
        SharedPreferences widgetPref = context.getSharedPreferences("widget-" + widgetId, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

        // The theme index is stored as a string and parsed here; a non-numeric value throws
        // NumberFormatException.
        AbstractMonitorWidgetService.applyTheme(
                views,
                Integer.parseInt(widgetPref.getString("theme", "0")),
                context,
                null,
                batteryView);

        views.setInt(R.id.widgetTitle, "setBackgroundColor", widgetPref.getInt("widgetTitleColor", context.getResources().getColor(R.color.whiteFillColor)));
        views.setTextViewText(R.id.widgetTitle, "Battery");
        views.setInt(R.id.widgetTitle, "setTextColor", widgetPref.getInt("widgetTitleTextColor", Color.WHITE));
        AbstractMonitorWidgetService.setVisibility(widgetPref.getBoolean("showTitle", true), R.id.widgetTitle, views);

        boolean stat0visible = widgetPref.getBoolean("showStat0", true);
        boolean stat1visible = widgetPref.getBoolean("showStat1", true);
        boolean stat2visible = widgetPref.getBoolean("showStat2", true);


        // With all three stats off the whole stats row is removed; otherwise each slot follows its
        // flag, and the fourth slot of the shared layout is always hidden.
        if (!stat0visible && !stat1visible && !stat2visible){
            views.setViewVisibility(R.id.statsLayout, View.GONE);
        } else {
            views.setViewVisibility(R.id.statsLayout, View.VISIBLE);
            AbstractMonitorWidgetService.setVisibility(stat0visible, R.id.statLayout0, views);
            AbstractMonitorWidgetService.setVisibility(stat1visible, R.id.statLayout1, views);
            AbstractMonitorWidgetService.setVisibility(stat2visible, R.id.statLayout2, views);
            AbstractMonitorWidgetService.setVisibility(false, R.id.statLayout3, views);
        }

        int fillColor = widgetPref.getInt("fillColor", context.getResources().getColor(R.color.whiteFillColor));
        int lineColor = widgetPref.getInt("lineColor", context.getResources().getColor(R.color.whiteLineColor));
        int gridColor = widgetPref.getInt("gridColor", context.getResources().getColor(R.color.whiteGridColor));

        // When this flag is set, each of the three stats below shows a dash instead of its value.
        batteryView.unlicensed = FormatUtils.isSignatureInvalid(context);
        batteryView.setBgColor(Color.TRANSPARENT);
        batteryView.setPalette(fillColor, gridColor, lineColor);
        batteryView.setTextSize(5);
        batteryView.setLineWidth(0.5f);
        batteryView.setGridWidth(0.5f);
        batteryView.setValues(values);
        batteryView.setPredictionArray(predictions);

        // Draws into the canvas that wraps the bitmap; the bitmap is then set on the image view,
        // so the chart is a static picture rebuilt on every update.
        batteryView.drawChart(canvas);

        views.setImageViewBitmap(R.id.update, bitmap);

        views.setTextViewText(R.id.widgetStat0, batteryView.unlicensed ? "-" : currentPercentage);

        // The title wording for both time stats switches with the charging state.
        String title1 = batteryStatus.charging ?
                App.appContext.getString(R.string.battery_charged_at) :
                App.appContext.getString(R.string.battery_empty_at);

        views.setTextViewText(R.id.widgetStatTitle1, title1);
        views.setTextViewText(R.id.widgetStat1, batteryView.unlicensed ? "-" : time);

        String title2 = batteryStatus.charging ?
                App.appContext.getString(R.string.battery_charged_in) :
                App.appContext.getString(R.string.battery_empty_in);

        views.setTextViewText(R.id.widgetStatTitle2, title2);
        views.setTextViewText(R.id.widgetStat2, batteryView.unlicensed ? "-" : batteryLifeString);

        appWidgetManager.updateAppWidget(widgetId, views);

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        // Resizing redraws at the new size; updateWidget fetches the same data again and applies
        // its own empty-prediction check.
        batteryStatus = BatteryService.getBatteryInfo(context);
        values = BatteryService.getLevelHistory(context);
        predictions = BatteryService.getPrediction(context);
        if (batteryStatus != null && values != null && predictions != null)
            updateWidget(context, appWidgetId, appWidgetManager);
    }
}
