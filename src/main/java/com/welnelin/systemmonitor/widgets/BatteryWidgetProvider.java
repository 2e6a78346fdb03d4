/*
 * Draws battery widgets as a circle gauge rendered into a square bitmap, saved as PNG and shown
 * through a file URI. onUpdate and onAppWidgetOptionsChanged fetch the latest BatteryInfo from
 * BatteryService and do nothing while none is available. Each widget's colors and widths come from
 * default preferences keyed by the widget id, which onDeleted removes together with the widget's
 * two image files.
 */
package com.welnelin.systemmonitor.widgets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.welnelin.systemmonitor.BatteryCircleView;
import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.battery.BatteryInfo;
import com.welnelin.systemmonitor.battery.BatteryService;
import com.welnelin.systemmonitor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BatteryWidgetProvider extends AppWidgetProvider {

    /**
     * Refreshed at the start of each update callback and read by updateWidget.
     */
    private BatteryInfo batteryReading;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        batteryReading = BatteryService.getBatteryInfo(context);

        if(batteryReading == null)
            return;

        ComponentName thisWidget = new ComponentName(context, BatteryWidgetProvider.class);
        // Redraws every widget of this provider, not only the ids passed in.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : allWidgetIds) {
            updateWidget(context, widgetId, appWidgetManager);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for(int id : appWidgetIds) {
            // Removes each key updateWidget reads for this id, plus both alternating image files.
            editor.remove(id + "-textColor")
                    .remove(id + "-innerCircleWidth")
                    .remove(id + "-innerCircleColor")
                    .remove(id + "-outerCircleWidth")
                    .remove(id + "-percentageCircleWidth")
                    .remove(id + "-innerCircleBG");

            context.getFileStreamPath(id + "bttrywidgetimg.png").delete();
            context.getFileStreamPath(id + "bttrywidgetimg_1.png").delete();
        }

        // commit writes synchronously before the base class handles the deletion.
        editor.commit();

        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        // Sent when the first widget of this provider is added.
        Intent i = new Intent("com.welnelin.systemmonitor.battery.ACTION_INFO_REQUEST");
        context.sendBroadcast(i);

        super.onEnabled(context);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        batteryReading = BatteryService.getBatteryInfo(context);

        if(batteryReading == null)
            return;

        updateWidget(context, appWidgetId, appWidgetManager);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void updateWidget(Context context, int widgetId, AppWidgetManager appWidgetManager) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.battery_widget_layout);
        int size = 200;
        int widthSize = 200;
        int heightSize = 200;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);

            widthSize = Math.max(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                    options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH));

            heightSize = Math.max(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT),
                    options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
        }

        size = Math.min(widthSize, heightSize);
        size = (int) MonitorView.dpToPx(size, context.getResources());

            if(size <= 0)
                size = 200;

        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        BatteryCircleView batteryView = new BatteryCircleView(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults apply until the configuration screen stores values for this id.
        batteryView.setTextColor(prefs.getInt(widgetId + "-textColor", Color.WHITE));
            batteryView.setInnerCircleWidth(prefs.getInt(widgetId + "-innerCircleWidth", 10));
            batteryView.setInnerCircleColor(prefs.getInt(widgetId + "-innerCircleColor", Color.GRAY));
            batteryView.setOuterCircleWidth(prefs.getInt(widgetId + "-outerCircleWidth", 10));
            batteryView.setPercentageCircleWidth(prefs.getInt(widgetId + "-percentageCircleWidth", 100));
            batteryView.setInnerCircleBgColor(prefs.getInt(widgetId + "-innerCircleBG", Color.TRANSPARENT));
        batteryView.setValue(batteryReading.level);
        batteryView.draw(canvas);
        // The widget id in the file name keeps widgets from sharing image files.
        views.setImageViewUri(R.id.batteryWidgetImage, saveBitmapToUri(bmp, widgetId + "bttrywidgetimg", context));

        Intent i = new Intent(context, BatteryWidgetConfiguration.class);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Using widgetId as the request code
        // gives each widget its own PendingIntent, opening the configuration for that id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetId, i, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.batteryWidgetImage, pendingIntent);

        appWidgetManager.updateAppWidget(widgetId, views);
    }

    @SuppressLint("WorldReadableFiles")
    private static Uri saveBitmapToUri(Bitmap bmp, String fileName, Context c) {
        Uri uri = null;
        try {

            File file = c.getFileStreamPath(fileName + ".png");
            File file2 = c.getFileStreamPath(fileName + "_1.png");

            // Alternates between the two file names on each call
            if(file.exists()) {
                file.delete();
                file = file2;
            } else {
                file2.delete();
            }

            FileOutputStream f = c.openFileOutput(file.getName(), Context.MODE_WORLD_READABLE);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
            f.close();

            uri = Uri.fromFile(file);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return uri;
    }


}
