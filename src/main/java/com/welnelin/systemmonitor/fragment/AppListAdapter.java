/*
 * Fills list rows describing apps with name, CPU percent, memory, network speed, an optional
 * process description and an icon, all taken from the shared items list. Each bound row looks up
 * the package icon in a size-bounded LRU cache. On a miss it shows the platform's default app icon
 * and queues a background load on a fixed thread pool; the result is applied only if the row still
 * shows the same item. Tapping a row that has a package name opens that app's system details
 * screen. The owner fills items and calls shutdown when done so the pool threads stop.
 */
package com.welnelin.systemmonitor.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.systemmonitor.backend.FormatUtils;
import com.welnelin.systemmonitor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppListAdapter extends BaseAdapter {

    /**
     * Read by position in getCount, getItem and getView; it is public so the owner can fill it
     * directly.
     */
    public List<CacheItem> items;
    /**
     * Held for the whole binding of a row in getView.
     */
    private final Object lock = new Object();
    private final IconCache iconCache;
    private final PackageManager packageManager;
    private final Context context;
    private LayoutInflater inflater;
    private int rowLayout;
    /**
     * Icon loads run in parallel, one thread per available processor, until shutdown.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    /**
     * Loaded on the first cache miss and then shared by every row still waiting for its icon.
     */
    private Drawable defaultIcon = null;

    public AppListAdapter(Context context, int rowLayout) {
        iconCache = new IconCache();
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>(200);
        this.rowLayout = rowLayout;
        this.context = context;
        packageManager = context.getPackageManager();
    }

    /**
     * Ends the icon threads; the owner calls it when it is destroyed.
     */
    public void shutdown() {
        executor.shutdown();
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public final long getItemId(int location) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public final View getView(int position, View cv, ViewGroup parent) {
        // Recycled rows keep their ViewHolder in the tag, so the child lookups run only once per
        // inflated row.
        if (cv == null) {
            cv = inflater.inflate(rowLayout, null);
            cv.setTag(new ViewHolder(cv));
        }
        ViewHolder viewHolder = (ViewHolder) cv.getTag();

        final CacheItem item = items.get(position);

        synchronized (lock) {
            // Each view is null-checked because the holder's lookups give null for widgets absent
            // from the row layout passed to the constructor.
            if (viewHolder.icon != null) {
                ImageView icon = viewHolder.icon;
                // Tagging the icon with the item lets a late icon task check that this view still
                // shows the same app before drawing.
                icon.setTag(item);
                Drawable d = item.packageName != null ? iconCache.get(item.packageName) : null;
                if (d != null) {
                    icon.setImageDrawable(d);
                } else {
                    if (defaultIcon == null)
                        defaultIcon = icon.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
                    icon.setImageDrawable(defaultIcon);
                    // Each miss starts its own task, so a row rebound several times before loading
                    // finishes can have several tasks in flight; only the one whose item matches
                    // the tag draws.
                    new IconLoadTask(icon, item, packageManager, iconCache).executeOnExecutor(executor, new Void[]{null});
                }
            }
            if (viewHolder.nameView != null)
                viewHolder.nameView.setText(item.name);
            if (viewHolder.cpuView != null)
                viewHolder.cpuView.setText(String.format("%.1f%%", item.percent));
            if (viewHolder.ramView != null)
                viewHolder.ramView.setText(FormatUtils.formatMegabytes(item.size));
            // The traffic byte count is turned into a speed using the stats thread's update
            // interval.
            if (viewHolder.netView != null)
                viewHolder.netView.setText(FormatUtils.formatSpeed(item.trafficBytes, TopAppsStatsThread.updateInterval));
            // The description is hidden when absent so a recycled view does not keep a previous
            // app's text.
            if (viewHolder.processNameView != null && item.description != null) {
                viewHolder.processNameView.setVisibility(View.VISIBLE);
                viewHolder.processNameView.setText(item.description);
            } else if (viewHolder.processNameView != null) {
                viewHolder.processNameView.setVisibility(View.GONE);
            }
        }
        // The listener is replaced on each bind so it captures the item now at this position.
        cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rows without a package name ignore clicks.
                if (item.packageName != null) {
                    Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(Uri.fromParts("package", item.packageName, null));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            }
        });
        return cv;
    }

    private static final class IconLoadTask extends AsyncTask<Void, Void, Drawable> {
        private final IconCache iconCache;
        private ImageView imageView;
        private CacheItem app;
        private PackageManager packageManager;

        public IconLoadTask(ImageView imageView, CacheItem app,
                            PackageManager packageManager, IconCache iconCache) {
            this.imageView = imageView;
            this.app = app;
            this.packageManager = packageManager;
            this.iconCache = iconCache;
        }

        @Override
        protected Drawable doInBackground(Void[] params) {
            return loadIcon();
        }

        @Override
        protected void onPostExecute(Drawable d) {
            // Results for views recycled to another item, and null results from a failed load, are
            // neither drawn nor cached, so the next bind of that app tries again.
            if (imageView.getTag() == app && d != null) {
                imageView.setImageDrawable(d);
                iconCache.put(app.packageName, d);
            }
        }

        private Drawable loadIcon() {
            Drawable d = null;
            try {
                // Any failure, such as a package that is no longer installed, is swallowed and
                // yields null.
                d = packageManager.getApplicationInfo(app.packageName, 0)
                        .loadIcon(packageManager);
            } catch (Exception e) {
            }
            return d;
        }
    }

    /**
     * The budget of 5 * 1024 is in the unit sizeOf returns, kilobytes, so about 5 MB of bitmaps.
     */
    private static final class IconCache extends LruCache<String, Drawable> {
        public IconCache() {
            super(5 * 1024);
        }

        @Override
        protected final int sizeOf(String key, Drawable drawable) {
            // Non-bitmap drawables weigh 0 and never push entries out. Bitmaps round down to whole
            // kilobytes with a floor of 1: 48 x 48 at 4 bytes per pixel is 9216 bytes, so 9, while
            // 10 x 10 is 400 bytes, so 1.
            if (drawable != null && drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                int sizeInBytes = sizeInMemory(bitmap);
                int sizeInKb = sizeInBytes / 1024; // to kb
                return sizeInKb != 0 ? sizeInKb : 1;
            }
            return 0;
        }

        /**
         * Picks the most exact byte count the running API level offers: allocation size from
         * KitKat, byte count from Honeycomb, else row bytes times height.
         */
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        private int sizeInMemory(Bitmap bitmap) {
            int sizeBytes = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                sizeBytes = bitmap.getAllocationByteCount();
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                sizeBytes = bitmap.getByteCount();
            else {
                int row = bitmap.getRowBytes();
                int height = bitmap.getHeight();
                sizeBytes = row * height; // The total size, in bytes, of the
                // bitmap's pixels, is equal to
                // getRowBytes() * getHeight()
            }
            return sizeBytes;
        }
    }

    /**
     * Child views of one row, found once when the row is inflated.
     */
    private static final class ViewHolder {
        TextView cpuView;
        TextView ramView;
        TextView netView;
        TextView nameView;
        TextView processNameView;
        ImageView icon;

        ViewHolder(View cv) {
            icon = (ImageView) cv.findViewById(R.id.topAppIcon);
            nameView = (TextView) cv.findViewById(R.id.topAppName);
            cpuView = (TextView) cv.findViewById(R.id.topAppUsageCpu);
            ramView = (TextView) cv.findViewById(R.id.topAppUsageRam);
            netView = (TextView) cv.findViewById(R.id.topAppUsageNet);
            processNameView = (TextView) cv.findViewById(R.id.topAppProcessName);
        }
    }


}
