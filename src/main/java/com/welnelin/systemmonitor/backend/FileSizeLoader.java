/*
 * Computes the size of each direct child of a directory on a loader background thread, then sorts
 * the children largest first and gives each one its share of the total. Each child is sized by its
 * own thread; every thread is started before any is joined. Delivered lists pass through
 * setResult, which caches them in results. onStartLoading reuses that cache instead of recomputing
 * once a result exists.
 */
package com.welnelin.systemmonitor.backend;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public final class FileSizeLoader extends AsyncTaskLoader<List<FileSizeLoader.FileSizeEntry>> {

    private final File directory;

    /**
     * Null until the first delivery. While it is null, onStartLoading forces a background load.
     */
    private List<FileSizeEntry> results;

    /**
     * Routed through setResult so that every list handed to the superclass is also kept for later
     * restarts.
     */
    @Override
    public final void deliverResult(final List<FileSizeEntry> data) {
        setResult(data);
    }

    @Override
    public final List<FileSizeEntry> loadInBackground() {
        return computeFileSizes(directory, getContext());
    }

    public FileSizeLoader(Context context, File directory) {
        super(context);
        this.directory = directory;
    }


    @Override
    protected final void onStartLoading() {
        // The first start runs loadInBackground. Later starts redeliver the cached list at once.
        if (results == null) {
            forceLoad();
        } else {
            setResult(results);
        }
    }

    private void setResult(final List<FileSizeEntry> entries) {
        // The cache is set before the superclass delivers, so a restart triggered during delivery
        // sees the new list.
        results = entries;

        super.deliverResult(entries);
    }

    private static List<FileSizeEntry> computeFileSizes(final File directory,
                                                  final Context context) {
        final List<FileSizeThread> threads = new LinkedList<FileSizeThread>();
        final File[] files = directory.listFiles();
        // listFiles returns null when the path is not a readable directory; that case yields an
        // empty list.
        if (files == null) {
            return new LinkedList<FileSizeEntry>();
        }
        for (final File f : files) {
            final FileSizeThread thread = new FileSizeThread(f, context);
            thread.start();
            threads.add(thread);
        }

        long size = 0;
        List<FileSizeEntry> results = new ArrayList<FileSizeEntry>();

        // Threads are joined in start order. A thread that recorded an error is left out of both
        // the list and the total, so the shares of the remaining entries still add up to about
        // 100.
        for (final FileSizeThread thread : threads) {
            try {
                thread.join();
                if (thread.error == null && thread.entry != null ) {
                    results.add(thread.entry);
                    size += thread.entry.size;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Uses FileSizeEntry.compareTo.
        Collections.sort(results);

        for (FileSizeEntry result : results) {
            // Share of the summed size. For example, 3 MB of 12 MB gives 25. A total of 0 gives 0.
            result.percent = size == 0 ? 0 : (float) (((double) result.size / size) * 100.0);
        }

        return results;
    }

    /**
     * Implements the raw Comparable, so compareTo receives an Object and casts it; comparing with
     * anything other than a FileSizeEntry throws ClassCastException.
     */
    public static final class FileSizeEntry implements Comparable {
        public File file;
        public long size;
        public float percent;

        public FileSizeEntry(File file, long size) {
            this.file = file;
            this.size = size;
        }

        // Largest entries first
        @Override
        public final int compareTo(Object another) {
            final FileSizeEntry entry = (FileSizeEntry) another;
            // For example, sizes 5 and 9: 5 < 9 returns 1, so the 9 entry sorts ahead.
            return size < entry.size ? 1 : size > entry.size ? -1 : 0;
        }
    }

    /**
     * Worker that sizes one file or directory with FileUtils.sizeOf, which counts a directory's
     * contents recursively.
     */
    private static final class FileSizeThread extends Thread {
        public File file;
        public FileSizeEntry entry;

        private Context context;
        private Throwable error;

        public FileSizeThread(final File file, final Context context) {
            this.file = file;
            this.context = context;
        }

        @Override
        public final void run() {
            try {
                // Any Throwable is stored in error instead of escaping run, so the joining loop
                // can tell a failure from a result.
                entry = new FileSizeEntry(file, FileUtils.sizeOf(file));
            } catch (Throwable error) {
                this.error = error;
            }
        }
    }
}
