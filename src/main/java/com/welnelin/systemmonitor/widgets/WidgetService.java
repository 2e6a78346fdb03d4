/*
 * Abstract base for services that draw the monitor widgets. Subclasses set allWidgetIds,
 * appWidgetManager and remoteViews before calling these helpers. updateWidgets pushes the same
 * remoteViews to every id. setClickIntents wires the pause button to send an update broadcast to a
 * provider and the update button to open MainActivity, then pushes the views. saveBitmap writes a
 * PNG into app storage and returns its file Uri.
 */
package com.welnelin.systemmonitor.widgets;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.widget.RemoteViews;

import com.welnelin.systemmonitor.MainActivity;
import com.welnelin.systemmonitor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class WidgetService extends Service {
	
	/**
	 * Shared with subclasses; these must be set before updateWidgets or setClickIntents runs.
	 */
	protected int[] allWidgetIds;
	protected AppWidgetManager appWidgetManager;
	protected RemoteViews remoteViews;
	protected static int numRunning = 0;
	
	/**
	 * Toggles between 0 and 1 to choose which of two files saveBitmap writes.
	 */
	private int imgCode = 0;
	
	
	protected void updateWidgets() {
        for (int widgetId : allWidgetIds) {
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
	}
	
	protected void setClickIntents(int layout, int pos, Class<?> prov) {
		Intent intent1 = new Intent(getApplicationContext(), prov);
		intent1.putExtra("play", true);
		intent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
		// With request code 0 and FLAG_UPDATE_CURRENT, repeated calls for the same provider reuse
		// one PendingIntent and replace its extras with the current ids.
		PendingIntent pending = PendingIntent.getBroadcast(
				getApplicationContext(), 0, intent1,
				PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.pause, pending);
		
		Intent intent2 = new Intent(getApplicationContext(),
				MainActivity.class);
		intent2.putExtra("pos", pos);
		// Using pos as the request code keeps a separate PendingIntent for each position, so each
		// widget opens MainActivity with its own pos.
		pending = PendingIntent.getActivity(getApplicationContext(), pos,
				intent2, 0);
		remoteViews.setOnClickPendingIntent(R.id.update, pending);
		
		updateWidgets();
	}
	
	@SuppressLint("WorldReadableFiles")
	protected Uri saveBitmap(Bitmap bitmap, String filename) {
		// Successive calls alternate names, so "cpu" writes cpu1.png and then cpu0.png, and the
		// returned Uri alternates with them.
		imgCode = (imgCode == 0) ? 1 : 0;
		Uri img = null;
		try {
			File imgFile = getApplicationContext().getFileStreamPath(filename + imgCode + ".png");
			FileOutputStream fileOutputStream = getApplication()
					.openFileOutput(filename + imgCode + ".png",
							Context.MODE_WORLD_READABLE);
			bitmap.compress(CompressFormat.PNG, 100, fileOutputStream);
			fileOutputStream.close();
			img = Uri.fromFile(imgFile);
		} catch (IOException e1) {
			// On an I/O failure the method returns null, so callers must handle a null Uri.
			e1.printStackTrace();
		}
		return img;
	}
	
}
