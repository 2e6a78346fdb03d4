/*
 * Shows each app's cache size from a loader and lets the user clear the cache of one app, of a
 * selection, or of all listed apps, then rescans. loadIfNeeded either starts the scan at once,
 * when an earlier run stored the root preference, or shows a prompt whose button starts it. Swipe
 * refresh and the replay menu item restart the scan. onLoadFinished hands the list to CacheAdapter
 * and fills in the app count and total size. Every clear first passes checkFullVersion, then asks
 * for confirmation, opens the shared static progress dialog and calls AppCacheLoader with
 * cacheClearCallback, whose onComplete dismisses that dialog and restarts loader 0.
 */
package com.welnelin.systemmonitor.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.backend.AppCacheLoader;
import com.welnelin.systemmonitor.backend.AppCacheLoader.CacheEntry;
import com.welnelin.systemmonitor.backend.FormatUtils;
import com.welnelin.systemmonitor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One instance serves as the callbacks for loader 0, the swipe refresh listener and the list's
 * multi-choice listener, so every callback reaches the same view fields and cacheItems.
 */
public class CacheFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<List<CacheEntry>>, SwipeRefreshLayout.OnRefreshListener, ListView.MultiChoiceModeListener {
    /**
     * Static so the clear callback, the adapter rows and every dialog reach the one progress
     * dialog. Each clear overwrites it, and onDestroyView dismisses and nulls it.
     */
    protected static ProgressDialog progressDialog;
    private TextView numAppsText;
    private TextView totalSizeText;
    private ListView listView;
    private TextView emptyText;
    private View progressView;
    private View contentView;
    private View rootPermissionsView;
    private View deleteAllButton;
    private View deleteAllSeparator;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Guards loadIfNeeded so the root prompt or first load happens once per view; onCreateView
     * resets it to false.
     */
    private boolean rootAsked;
    /**
     * Last list delivered by the loader; the delete-all action clears exactly these entries, and
     * it stays null until the first load finishes.
     */
    private List<CacheEntry> cacheItems;
    /**
     * Handles the delete-all button: once checkFullVersion returns false it asks for confirmation
     * and, on yes, clears every entry in cacheItems.
     */
    private View.OnClickListener deleteAllClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(final View v) {
            // checkFullVersion returns true, and has already shown its own dialog, when clearing
            // is refused; only false continues to the confirmation.
            if (!checkFullVersion(getActivity())) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.clear_cache)
                        .setMessage(Html.fromHtml(String.format(Locale.US,
                                App.appContext.getString(R.string.are_you_sure_that_you_want_to_clear_the_cache_of_b_s_b_),
                                App.appContext.getString(R.string.all_apps))))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Stored in the static field so cacheClearCallback can dismiss it
                                // when the clear ends.
                                progressDialog = ProgressDialog.show(getActivity(), null,
                                        App.appContext.getString(R.string.clearing_cache_));
                                AppCacheLoader.clearCaches(cacheItems, cacheClearCallback);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            // No does nothing extra; the dialog closes on the button press by
                            // itself.
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
            }
        }
    };
    /**
     * Shared by all three clear paths, including single rows through the adapter, so every clear
     * ends with a rescan that shows the new sizes.
     */
    private AppCacheLoader.CacheClearCallback cacheClearCallback = new AppCacheLoader.CacheClearCallback() {
        @Override
        public final void onComplete() {
            // Removes progress dialog, unless onDestroyView already did
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // The view was destroyed during the clear: nothing left to update.
            if (getView() == null) {
                return;
            }
            // Shows only the spinner while the rescan runs; onLoadFinished then picks the list or
            // the empty text.
            contentView.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            // restartLoader rather than initLoader, because initLoader on the existing loader
            // would only redeliver the result from before the clear.
            getLoaderManager().restartLoader(0, null, CacheFragment.this);
        }
    };

    /**
     * Returns true when the running package name differs from the expected one, and in that case
     * also shows a dialog offering a market link; callers treat true as "cannot clear" and stop.
     */
    protected static boolean checkFullVersion(final Context context) {
        boolean b = !context.getPackageName().equals("com.welnelin.systemmonitor");
        if (b) {
            new AlertDialog.Builder(context).setTitle(
                    App.appContext.getString(R.string.full_version_feature_title))
                    .setMessage(R.string.full_version_feature_message)
                    .setPositiveButton("Play Store", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int whichButton) {
                            if (dialog != null) dialog.dismiss();
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                            // Opens the details page for the expected package through a market
                            // URI.
                            marketIntent.setData(Uri.parse("market://details?id=com.welnelin.systemmonitor"));
                            context.startActivity(marketIntent);
                        }
                    }).setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int whichButton) {
                            if (dialog != null) dialog.dismiss();
                        }
                    }).create().show();
        }
        return b;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.cache_fragment, container, false);

        numAppsText = (TextView) view.findViewById(R.id.cacheNumApps);
        totalSizeText = (TextView) view.findViewById(R.id.cacheTotalSize);

        deleteAllButton = view.findViewById(R.id.deleteAll);
        deleteAllSeparator = view.findViewById(R.id.deleteAllSeparator);
        deleteAllButton.setOnClickListener(deleteAllClickListener);

        emptyText = (TextView) view.findViewById(R.id.empty);
        progressView = view.findViewById(android.R.id.progress);
        contentView = view.findViewById(android.R.id.content);
        rootPermissionsView = view.findViewById(R.id.askRootPermissions);
        // The prompt's start button begins the first scan without refresh, through the same path
        // that stores the root preference.
        rootPermissionsView.findViewById(R.id.askRootStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                loadWithRoot(false);
            }
        });
        listView = (ListView) view.findViewById(android.R.id.list);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Modal multiple choice: a long press, or a row click through the adapter, starts the
        // action mode handled by the MultiChoiceModeListener methods below.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);
        // The adapter starts with no items, so getCount returns 0 until onLoadFinished sets them;
        // it gets cacheClearCallback so single-row clears also rescan.
        listView.setAdapter(new CacheAdapter(getActivity(), listView, cacheClearCallback));

        // Needed for onCreateOptionsMenu to run and add the replay item.
        setHasOptionsMenu(true);
        // Reset with each new view so loadIfNeeded prompts or loads again for it.
        rootAsked = false;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here keeps the dialog from outliving the view; nulling it lets onComplete see
        // there is nothing left to dismiss.
        if (CacheFragment.progressDialog != null) {
            CacheFragment.progressDialog.dismiss();
        }
        CacheFragment.progressDialog = null;
    }

    /**
     * Repeated calls do nothing until the next onCreateView. If save_start_root was stored by an
     * earlier load, loading starts at once; otherwise the prompt is shown and waits for its
     * button.
     */
    public final void loadIfNeeded() {
        if (!rootAsked) {
            rootAsked = true;
            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                    "save_start_root", false)) {
                loadWithRoot(false);
            } else {
                rootPermissionsView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadWithRoot(boolean refresh) {
        // Marks root as accepted before loading, so later views skip the prompt; apply writes in
        // the background without blocking the UI thread.
        PreferenceManager.getDefaultSharedPreferences(App.appContext).edit().putBoolean(
                "save_start_root", true).apply();
        // Hides the prompt, list and empty text so only the spinner shows until onLoadFinished.
        rootPermissionsView.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        // initLoader only starts a load when loader 0 does not exist yet. If it already exists,
        // the loader's last result is delivered again; a refresh restarts it for a new scan.
        if (refresh) {
            getLoaderManager().restartLoader(0, null, CacheFragment.this);
        } else {
            getLoaderManager().initLoader(0, null, CacheFragment.this);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the menu that holds the replay item.
        getActivity().getMenuInflater().inflate(R.menu.apps_cache_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The replay menu item refreshes through the same path as the root prompt and swipe refresh.
        if (item.getItemId() == R.id.replay) {
            loadWithRoot(true);
        }
        // The result is whatever super returns, even when replay was handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoadFinished(Loader<List<CacheEntry>> loader, List<CacheEntry> data) {
        // Hides the spinner and stops the swipe indicator whatever the result.
        progressView.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        // Three cases: a list not starting with the loader's shared placeholderEntry (compared by
        // identity) shows the content; a list starting with it shows the SuperUser message;
        // anything else shows the plain empty text. For example, a list holding only the
        // placeholder gives the message.
        if (data != null && data.size() > 0 && data.get(0) != AppCacheLoader.placeholderEntry) {
            contentView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        } else if (data != null && data.size() > 0 && data.get(0) == AppCacheLoader.placeholderEntry) {
            emptyText.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
            emptyText.setText("No SuperUser permissions.");
        } else {
            emptyText.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
        }

        // Kept for the delete-all button, which clears whatever the latest load delivered.
        cacheItems = data;

        CacheAdapter cacheAdapter = (CacheAdapter) listView.getAdapter();
        // items is private in the nested class but still reachable from the enclosing class.
        cacheAdapter.items = data;

        // The plural label is used for any count but 1, e.g. "0 apps", "1 app", "3 apps".
        numAppsText.setText(String.format(Locale.US,
                App.appContext.getString(R.string.x_app_apps_containing_cache), data.size(),
                data.size() != 1 ? App.appContext.getString(R.string.apps) :
                        App.appContext.getString(R.string.app)));
        // The summed entry sizes go through formatSize, and the string resource supplies the
        // suffix.
        totalSizeText.setText(FormatUtils.formatSize(sumCacheSize(data)) +
                App.appContext.getString(R.string.x_mb_can_be_cleaned));
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Adds every entry's size into a long; an empty list gives 0.
     */
    private static long sumCacheSize(List<CacheEntry> entries) {
        long totalSize = 0;
        for (CacheEntry entry : entries)
            totalSize += entry.size;
        return totalSize;
    }

    @Override
    public Loader<List<CacheEntry>> onCreateLoader(int id, Bundle args) {
        // Builds a fresh loader for the activity; restartLoader calls this again for every rescan.
        return new AppCacheLoader(getActivity());
    }

    /**
     * Left empty, so the adapter keeps the last delivered list.
     */
    @Override
    public void onLoaderReset(Loader<List<CacheEntry>> loader) {
    }

    @Override
    public void onRefresh() {
        // A pull always forces a new scan instead of reusing the loader's last result.
        loadWithRoot(true);
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        // The title shows how many rows are checked, e.g. "3".
        mode.setTitle("" + listView.getCheckedItemCount());
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.apps_cache_contextual_menu, menu);
        // Delete-all is hidden while rows are being selected; onDestroyActionMode shows it again.
        deleteAllButton.setVisibility(View.GONE);
        deleteAllSeparator.setVisibility(View.GONE);
        mode.setTitle("" + listView.getCheckedItemCount());
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // false because the menu is fully set up in onCreateActionMode and nothing changes on
        // later updates.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Only the delete item returns true, whether the clear is refused or confirmed; any other
        // item leaves the click unhandled.
        boolean result = false;
        if (item.getItemId() == R.id.delete) {
            // true means clearing is refused and checkFullVersion has already shown its dialog;
            // the click still counts as handled.
            boolean cantclear = checkFullVersion(getActivity());
            if (cantclear) {
                result = true;
            } else {
                String entries = "";
                List<CacheEntry> selectedEntries = new ArrayList<CacheEntry>();
                // The array can also hold positions mapped to false, so each position is tested
                // before use.
                SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
                int checkedItemCount = checkedItems.size();
                // Only checked rows count here, so this total sets where the separators go, unlike
                // checkedItemCount, which also counts false keys.
                int checkedCount = listView.getCheckedItemCount();
                for (int i = 0; i < checkedItemCount; i++) {
                    int position = checkedItems.keyAt(i);
                    if (checkedItems.get(position)) {
                        // Separators count the titles taken so far against checkedCount: two
                        // checked titles give "A and B", three give "A, B, and C".
                        int n = selectedEntries.size();
                        if (n > 0 && n < checkedCount - 1) {
                            entries += ", ";
                        } else if (n > 0 && n == checkedCount - 1) {
                            entries += (checkedCount > 2 ? "," : "") + " and ";
                        }
                        // Entries are read from the adapter at each checked position, so they
                        // match the list as it is shown.
                        CacheEntry item1 = (CacheEntry) listView.getAdapter().getItem(position);
                        selectedEntries.add(item1);
                        entries += item1.title;
                    }
                }
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.clear_cache)
                        .setMessage(Html.fromHtml(String.format(Locale.US,
                                App.appContext.getString(R.string.are_you_sure_that_you_want_to_clear_the_cache_of_b_s_b_),
                                entries)))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                progressDialog = ProgressDialog.show(getActivity(), null,
                                        App.appContext.getString(R.string.clearing_cache_));
                                // Clears only the selected entries; cacheClearCallback then
                                // dismisses the dialog and rescans.
                                AppCacheLoader.clearCaches(selectedEntries, cacheClearCallback);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                            }
                        }).create().show();
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Restores the delete-all controls hidden when the mode began.
        deleteAllButton.setVisibility(View.VISIBLE);
        deleteAllSeparator.setVisibility(View.VISIBLE);
    }

    /**
     * Binds CacheEntry rows and reads the ListView's checked state to switch each row between
     * delete-button mode and selection mode. Single-row clears go through the callback passed in.
     */
    static final class CacheAdapter extends BaseAdapter {
        private final Context context;
        private final ListView listView;
        private final AppCacheLoader.CacheClearCallback callback;
        /**
         * Set directly by onLoadFinished; null until then, which getCount treats as empty.
         */
        private List<CacheEntry> items;

        /**
         * Constructor.
         *
         * @param context the {@link android.content.Context}.
         */
        CacheAdapter(Context context, ListView listView, AppCacheLoader.CacheClearCallback callback) {
            this.context = context;
            this.listView = listView;
            this.callback = callback;
        }

        @Override
        public final int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public final Object getItem(final int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(final int position) {
            // The position doubles as the id, so ids change whenever the list is reloaded.
            return position;
        }

        @Override
        public final View getView(final int position, View convertView, final ViewGroup parent) {
            // Child views are looked up and cached in a ViewHolder tag only for new rows; recycled
            // rows reuse the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.cache_item, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(android.R.id.text1);
                holder.size = (TextView) convertView.findViewById(android.R.id.text2);
                holder.icon = (ImageView) convertView.findViewById(android.R.id.icon);

                holder.deleteButton = (ImageView) convertView.findViewById(R.id.delete);
                holder.checkedIcon = (ImageView) convertView.findViewById(R.id.checked);
                holder.separator = convertView.findViewById(R.id.separator);
                holder.container = convertView.findViewById(R.id.cacheItemLayout);
                convertView.setTag(holder);
            }
            final ViewHolder currentHolder = (ViewHolder) convertView.getTag();
            final CacheEntry entry = (CacheEntry) getItem(position);

            PackageManager pm = App.appContext.getPackageManager();
            // Title and icon are resolved on first display and written back into the entry, so
            // later binds skip the PackageManager lookup.
            if (entry.title == null) {
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(entry.packageName, 0);
                    entry.title = ai.loadLabel(pm).toString();
                    entry.icon = ai.loadIcon(pm);
                    currentHolder.title.setText(entry.title);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    currentHolder.title.setText(entry.packageName);
                }
            } else
                currentHolder.title.setText(entry.title);

            // Clearing the image matters for recycled rows, which would otherwise keep the
            // previous app's icon.
            if (entry.icon != null)
                currentHolder.icon.setImageDrawable(entry.icon);
            else
                currentHolder.icon.setImageBitmap(null);


            currentHolder.size.setText(FormatUtils.formatSize(entry.size));
            // A new listener is attached on each bind so it captures this row's entry.
            currentHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // true means clearing is refused and the dialog explaining why is already
                    // showing.
                    final boolean cantclear = checkFullVersion(context);

                    if (!cantclear) {
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.clear_cache)
                                .setMessage(Html.fromHtml(String.format(Locale.US,
                                        App.appContext.getString(R.string.are_you_sure_that_you_want_to_clear_the_cache_of_b_s_b_),
                                        entry.title)))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Here the app title becomes the progress dialog's title,
                                        // unlike the other two clear paths.
                                        progressDialog = ProgressDialog.show(context, entry.title,
                                                App.appContext.getString(R.string.clearing_cache_));
                                        // The callback is the fragment's cacheClearCallback, which
                                        // dismisses this dialog and rescans.
                                        AppCacheLoader.clearCache(entry, callback);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                    }
                }
            });

            // Any checked row counts as action mode, so with zero checked rows every row returns
            // to delete-button mode.
            boolean inActionMode = listView.getCheckedItemCount() > 0;
            boolean checked = listView.isItemChecked(position);

            if (inActionMode) {
                //hide delete button, show checkmark instead
                currentHolder.deleteButton.setVisibility(View.GONE);
                currentHolder.separator.setVisibility(View.GONE);
                if (checked) {
                    currentHolder.checkedIcon.setVisibility(View.VISIBLE);
                    currentHolder.icon.setVisibility(View.GONE);
                } else {
                    currentHolder.icon.setVisibility(View.VISIBLE);
                    currentHolder.checkedIcon.setVisibility(View.GONE);
                }
            } else {
                //show delete button, hide checkmark
                currentHolder.icon.setVisibility(View.VISIBLE);
                currentHolder.deleteButton.setVisibility(View.VISIBLE);
                currentHolder.separator.setVisibility(View.VISIBLE);
                currentHolder.checkedIcon.setVisibility(View.GONE);
            }

            //handle highlight stuff
            currentHolder.container.setSelected(checked);

            //handle clicks
            currentHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling the checked state starts the modal action mode on the first check
                    // and ends it when the last row is unchecked; the list relayout rebinds rows
                    // and updates their icons.
                    listView.setItemChecked(position, !listView.isItemChecked(position));
                }
            });

            return convertView;
        }
    }

    /**
     * Caches a row's child views so getView skips findViewById on recycled rows.
     */
    static final class ViewHolder {
        TextView title;
        TextView size;
        ImageView icon;
        ImageView deleteButton;
        ImageView checkedIcon;
        View separator;
        View container;
    }
}
