/*
 * Measures the size of each app's cache directories through a root shell, delivers the results as
 * a list sorted largest first, and deletes those caches on request. loadInBackground lists the app
 * data directories and runs one batch of du commands covering each app's internal and external
 * cache. It merges both sizes under the package name. deliverResult keeps the last list in
 * entries, so onStartLoading can hand it back without reloading. The static clear methods run rm
 * on a worker thread and report back through a Handler on the caller's thread.
 */
package com.welnelin.systemmonitor.backend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;

import lib.root.shell.Shell.RootShell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("SdCardPath")
public final class AppCacheLoader extends AsyncTaskLoader<List<AppCacheLoader.CacheEntry>> {

	private static final String dataDirectory = "/data/data";

	/**
	 * Returned as the only element when no root shell is available; its title, package, icon and
	 * size are left unset.
	 */
	public static final CacheEntry placeholderEntry = new CacheEntry();
	
	private List<CacheEntry> entries;
	/**
	 * Rebuilt on every load and keyed by package name, so the internal and external du lines of
	 * one app fold into one entry.
	 */
	private HashMap<String, CacheEntry> entriesByName;

	public static final class CacheEntry {
		public String title;
		public String packageName;
		public Drawable icon;
		public long size;

		@Override
		public String toString() {
			return title;
		}
	}

	/**
	 * Every result, including one from a forced load, goes through publishEntries, so the held
	 * list always matches the last delivered one.
	 */
	@Override
	public void deliverResult(List<CacheEntry> data) {
		publishEntries(data);
	}

	@Override
	public List<CacheEntry> loadInBackground() {
		List<CacheEntry> appEntries;

		if (!RootShell.isAvailable()) {
			appEntries = Arrays.asList(placeholderEntry);
		} else {

			// Each output line is taken as one directory name; a null result is treated as no
			// directories.
			List<String> appDirs = RootShell.run("ls " + dataDirectory);

			if (appDirs == null)
				appDirs = new LinkedList<String>();

			List<String> commands = new LinkedList<String>();
			entriesByName = new HashMap<String, CacheEntry>(appDirs.size() * 2);

			// Two commands per directory, external cache first, so an app with both caches yields
			// two du lines.
			for (String dirName : appDirs) {
				commands.add("du -ks "
						+ Environment.getExternalStorageDirectory()
								.getAbsolutePath() + "/Android/data/" + dirName
						+ "/cache");
				commands.add("du -ks " + dataDirectory + "/" + dirName
						+ "/cache");
			}

			List<String> results = RootShell.run(commands);

			if (results != null) {
				for (String result : results) {
					CacheEntry entry = new CacheEntry();
					// The greedy first group ends at the last "/data/" and also swallows the
					// leading size, so the whole line becomes the package:
					// "48\t/data/data/pkg/cache" gives "pkg", and so does the external
					// ".../Android/data/pkg/cache".
					entry.packageName = result.replaceFirst(
							"(.*/data/)(.*)(/cache)", "$2");
					// du -k reports kilobytes; the leading digits times 1024 give bytes, so 48
					// becomes 49152.
					entry.size = 1024L * Long.parseLong(result.replaceFirst(
							"(\\d+)(.*)", "$1"));

					CacheEntry oldEntry = entriesByName
							.get(entry.packageName);

					// The second line for a package adds to the first entry's size instead of
					// replacing it.
					if (oldEntry != null) {
						oldEntry.size += entry.size;
					} else {
						entriesByName.put(entry.packageName, entry);
					}
				}
			} else {
				return new LinkedList<CacheEntry>();
			}

			appEntries = new ArrayList<CacheEntry>(entriesByName.values());

			// Reversed comparison, so the largest cache comes first; equal sizes compare as 0.
			Collections.sort(appEntries, new Comparator<CacheEntry>() {
				@Override
				public int compare(CacheEntry lhs, CacheEntry rhs) {
					if (lhs.size < rhs.size) {
						return 1;
					} else if (lhs.size > rhs.size) {
						return -1;
					}

					return 0;
				}
			});
		}

		return appEntries;
	}

	private void publishEntries(List<CacheEntry> data) {
		entries = data;

		super.deliverResult(data);

	}

	/**
	 * Redelivers the held list when there is one; otherwise forceLoad starts loadInBackground.
	 */
	@Override
	protected void onStartLoading() {
		if (entries != null) {
			publishEntries(entries);
		} else {
			forceLoad();
		}
	}

	public AppCacheLoader(Activity context) {
		super(context);
	}
	
	public static void clearCache(final CacheEntry entry, final CacheClearCallback callback) {
		// Created on the calling thread, so that thread needs a Looper; onComplete then runs there
		// rather than on the worker thread.
		final Handler handler = new Handler();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				List<String> commands = new LinkedList<String>();

				// Clear cache in internal memory
				commands.add("rm -rf " + dataDirectory + "/"
						+ entry.packageName + "/cache");

				// Clear cache in external memory
				commands.add("rm -rf "
						+ Environment.getExternalStorageDirectory()
								.getAbsolutePath() + "/Android/data/"
						+ entry.packageName + "/cache");

				// Both rm commands go to the root shell in one call, and the callback is posted
				// only after it returns.
				RootShell.run(commands.toArray(new String[commands.size()]));
				
				if (callback != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onComplete();
						}
					});
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Works like clearCache, but the commands for all entries are collected first and run in a
	 * single shell call.
	 */
	public static void clearCaches(final List<AppCacheLoader.CacheEntry> entries, final CacheClearCallback callback) {
		final Handler handler = new Handler();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				List<String> commands = new LinkedList<String>();
				
				for (AppCacheLoader.CacheEntry entry : entries) {

					// Clear cache in internal memory
					commands.add("rm -rf " + dataDirectory + "/"
							+ entry.packageName + "/cache");

					// Clear cache in external memory
					commands.add("rm -rf "
							+ Environment.getExternalStorageDirectory()
									.getAbsolutePath() + "/Android/data/"
							+ entry.packageName + "/cache");
					
				}

				RootShell.run(commands);
				
				if (callback != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onComplete();
						}
					});
				}
			}
		});
		thread.start();
	}
	
	
	public static interface CacheClearCallback {
		public void onComplete();
	}

}
