/*
 * Measures how much space each direct child of a directory takes, sizing all children at once on
 * one thread each. The children come back largest first with their share of the total. A
 * directory's size is found by recursing through its contents. Directories at most four separators
 * deep are also stored in the app's cache directory as a serialized size and modification-time
 * pair named after the path's hash code. A stored size is reused while the directory's
 * lastModified is not newer than the one saved with it.
 */
package com.welnelin.systemmonitor.backend;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class StorageAnalyzer {

    /**
     * One measured entry; its natural order is by bytes, largest first, and percentage is filled
     * in by analyze.
     */
    public static class FileItem implements Comparable<FileItem> {
        public File f;
        public long bytes;
        public float percentage;

        public FileItem(File file, long bytes) {
            this.f = file;
            this.bytes = bytes;
        }

        @Override
        public int compareTo(FileItem another) {
            if (this.bytes < another.bytes) {
                return 1;
            } else if (this.bytes > another.bytes) {
                return -1;
            } else {
                return 0;
            }
        }

        /**
         * Recomputes the size with FileUtils.sizeOf instead of using bytes, so it can differ from
         * the analyzed value.
         */
        @Override
        public String toString() {
            long size = org.apache.commons.io.FileUtils.sizeOf(f);
            return String.format("%s: %s = %s", (f.isFile() ? "File: " : "Dir: "), f.getName(),
                    getSize(size));
        }
    }

    /**
     * Entry n formats sizes in units of 1024 to the power n, from bytes up to TB.
     */
    static String[] formats =
            new String[] {"%.0f bytes", "%.0f KB", "%.1f MB", "%.2f GB", "%.3f TB"};

    /**
     * Divides by 1024 until the value is below 1024, stepping one format each time; e.g. 1536
     * becomes 1.5 at position 1 and prints as '2 KB'.
     */
    private static String getSize(int pos, double num) {
        if (num < 1024) {
            return String.format(formats[pos], num);
        } else {
            return getSize(pos + 1, num / 1024.0);
        }
    }

    private static String getSize(double num) {
        return getSize(0, num);
    }

    /**
     * Counts the '/' characters of the absolute path, e.g. '/sdcard/Music/a' gives 3; null gives
     * 0.
     */
    public static int countDeepness(File f) {
        if (f == null) {
            return 0;
        }
        String path = f.getAbsolutePath();
        int count = 0;
        for (char c : path.toCharArray()) {
            if (c == '/') {
                ++count;
            }
        }
        return count;
    }

    /**
     * Every thread is started before any is joined, so the children are sized concurrently. An
     * interrupted join skips that child, and a directory that cannot be listed gives an empty
     * list.
     */
    public static List<FileItem> analyze(File file, Context context) {

        List<Analyzer> analyzers = new LinkedList<Analyzer>();
        File[] files = file.listFiles();

        if (files != null) {

            for (File toScan : files) {
                Analyzer analyzer = new Analyzer(toScan, context);
                analyzer.start();
                analyzers.add(analyzer);
            }

            List<FileItem> ret = new ArrayList<FileItem>();
            long totalLength = 0l;

            for (Analyzer toWait : analyzers) {
                try {
                    toWait.join();
                    if (toWait.item != null) {
                        ret.add(toWait.item);
                        totalLength += toWait.item.bytes;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            Collections.sort(ret);

            for (FileItem fi : ret) {
                // Only empty files or folders: every share is 0.
                fi.percentage = totalLength == 0 ? 0 : (float) (fi.bytes / (double) totalLength * 100.0);
            }

            return ret;
        } else {
            return new LinkedList<FileItem>();
        }
    }

    /**
     * Sizes one file or directory on its own thread; item stays null until run finishes, which
     * analyze waits for with join.
     */
    private static class Analyzer extends Thread {
        public File f;
        public FileItem item;
        private Context context;

        public Analyzer(File f, Context context) {
            this.f = f;
            this.context = context;
        }

        @Override
        public void run() {
            item = new FileItem(f, getSize(f));
        }

        private long getSize(File f) {
            try {
                // A symlinked directory is sized and cached under its target path; an IOException
                // keeps the link itself.
                if (org.apache.commons.io.FileUtils.isSymlink(f) && f.isDirectory()) {
                    f = f.getCanonicalFile();
                }
            } catch (IOException e) {
            }

            File cacheFile = new File(context.getCacheDir(), f.getAbsolutePath().hashCode() + "");

            if(cacheFile.exists()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(cacheFile);
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    FileWithSize fws = (FileWithSize)ois.readObject();
                    ois.close();
                    if(f.lastModified() <= fws.lastModified) {
						// cache still valid!
                        return fws.bytes;
                    }
                } catch(Exception e) {
                    // An unreadable or corrupt cache entry falls through to a fresh measurement.
                    org.apache.commons.io.IOUtils.closeQuietly(fis);
                    e.printStackTrace();
                }
            }

            long res = 0;
            if (f.isFile()) {
                try {
                    res = org.apache.commons.io.FileUtils.sizeOf(f);
                } catch (Exception e) {
                }
            } else {
                // Each child goes through getSize as well, so cached subdirectories are reused
                // during the recursion; a directory that cannot be listed counts as 0.
                File[] files = f.listFiles();
                if (files != null) {
                    for (File child : files) {
                        res += getSize(child);
                    }
                }

                // For example, /storage/emulated/0/Download has four separators and is cached,
                // while its subdirectories have five and are not.
                int depth = countDeepness(f);

                // only directories whose path has at most four separators are cached
                if(depth <= 4) {
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(cacheFile);
                        ObjectOutputStream oos = new ObjectOutputStream(fos);
                        oos.writeObject(new FileWithSize(res, f.lastModified()));
                        oos.close();
                    } catch(Exception e) {
                        org.apache.commons.io.IOUtils.closeQuietly(fos);

                    }
                }
            }

            return res;
        }
    }

    /**
     * Cache record of the total bytes and the lastModified seen when they were measured; the fixed
     * serialVersionUID ties stored records to this class shape.
     */
    static class FileWithSize implements Serializable {
        private static final long serialVersionUID = -5917335700037552299L;

        public FileWithSize() {}

        public FileWithSize(long bytes, long lastModified) {
            this.bytes = bytes;
            this.lastModified = lastModified;
        }

        long bytes;
        long lastModified;
    }

}
