/*
 * Forwards every widget lifecycle event to the service named by getServiceClass, so a subclass
 * only has to pick that class. Every callback builds its intent from that class. Starting a
 * service that is already running delivers the intent as a new start command.
 */
package com.welnelin.systemmonitor.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base provider of the live graph widgets. Drawing is left to the widget's service: every update
 * starts it (it reads the current ids itself), a resize asks it to redraw that widget, and the
 * last widget removed stops it.
 */
public abstract class AbstractMonitorWidgetProvider extends AppWidgetProvider {

    protected abstract Class<?> getServiceClass();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // appWidgetIds is not sent along.
        context.startService(new Intent(context, getServiceClass()));
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // The id travels as the int extra "changed"; newOptions, with the new size, is not passed
        // on.
        context.startService(new Intent(context, getServiceClass()).putExtra("changed", appWidgetId));
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // The deleted ids are not sent; a plain start, as in onUpdate, is all the service gets.
        context.startService(new Intent(context, getServiceClass()));
    }

    @Override
    public void onDisabled(Context context) {
        // Called once the last widget of this provider is gone.
        context.stopService(new Intent(context, getServiceClass()));
    }
}
