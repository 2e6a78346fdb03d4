/*
 * Shows what fills a folder on storage as a list of rows and a pie chart, with the volume's used
 * and total space above them. loadIfNeeded or a menu action starts a loader for currentFolder.
 * When its entries arrive, StatFs supplies free and total bytes and updateViews rebuilds the rows
 * and slices. selectedIndex is shared by rows and chart: tapping a file row selects it, tapping
 * the chart cycles the selection, and tapping a directory opens it with a fresh loader. The root
 * folder is kept in preferences under ROOT_FOLDER and can be changed through a chooser dialog; the
 * up row is not offered at the root.
 */
package com.welnelin.systemmonitor.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.FrequenciesPieChart;
import com.welnelin.systemmonitor.backend.FileSizeLoader;
import com.welnelin.systemmonitor.backend.FileSizeLoader.FileSizeEntry;
import com.welnelin.systemmonitor.backend.FormatUtils;
import com.welnelin.systemmonitor.R;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Storage fragment with a pie chart of the current folder's contents
 */
public class StorageFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<FileSizeEntry>>, View.OnClickListener, FileChooserFragment.OnDirectoryChosenListener {
    /*
        Context
     */
    private Context context;
    /*
        Layout
     */
    private View rootView;
    private FrequenciesPieChart pieChart;
    private ViewGroup listContainer;
    /**
     * The entries of the current folder
     */
    private List<FileSizeEntry> entries;
    /**
     * The selected index
     */
    private int selectedIndex;
    /**
     * The current folder location
     */
    private File currentFolder;
    /**
     * The root folder location
     */
    private File rootFolder;
    /**
     * Refreshed from StatFs each time a load finishes and read by the usage line in updateViews.
     */
    private long freeBytes;
    private float freePercent;
    private long totalBytes;

    /**
     * Handler to post messages from threads to the UI thread
     */
    private Handler handler;
    /**
     * Flag to check if need to initialize the loader
     */
    private boolean loaded;
    /**
     * Count of items in list
     */
    private int itemCount;

    public StorageFragment() {
    }

    @Override
    public Loader<List<FileSizeEntry>> onCreateLoader(int id, Bundle args) {
        // The loader reads currentFolder when it is created, so loadFolder sets it first and must
        // restart the loader for any other folder.
        return new FileSizeLoader(getActivity(), currentFolder);
    }

    @Override
    public void onLoadFinished(Loader<List<FileSizeEntry>> loader, List<FileSizeEntry> data) {
        StatFs stat = new StatFs(currentFolder.getAbsolutePath());
        stat.restat(currentFolder.getAbsolutePath());
        // Casting one operand to long widens the multiplication so large volumes do not overflow
        // int: 2,000,000 available blocks of 4096 bytes is 8,192,000,000 bytes.
        freeBytes = stat.getAvailableBlocks() * (long) stat.getBlockSize();
        // Free share in percent: for example, 250,000 available out of 1,000,000 blocks gives 25.
        freePercent = (float) (((double) stat.getAvailableBlocks()) / stat.getBlockCount() * 100d);
        totalBytes = (long) stat.getBlockCount() * stat.getBlockSize();
        this.entries = data;
        updateViews();
    }

    @Override
    public void onLoaderReset(Loader<List<FileSizeEntry>> loader) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        context = getActivity();
        handler = new Handler();
        rootView = inflater.inflate(R.layout.storage_stats_layout, container, false);
        selectedIndex = 0;
        // The default is the external storage directory, and a stored value of "/" also falls back
        // to it.
        rootFolder = new File(PreferenceManager.getDefaultSharedPreferences(context).getString("ROOT_FOLDER", Environment.getExternalStorageDirectory().getAbsolutePath()));
        if (rootFolder.getAbsolutePath().equals("/"))
            rootFolder = Environment.getExternalStorageDirectory();

        // Reset with each new view so the next loadIfNeeded loads the root again into it.
        loaded = false;
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * The owner calls this to start the first load; later calls do nothing until the view is
     * recreated.
     */
    public final void loadIfNeeded() {
        if (!loaded) {
            loaded = true;
            loadFolder(rootFolder, false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_storage, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_storage_folder) {
            FragmentManager fm = getChildFragmentManager();
            FileChooserFragment fileChooserDialog = new FileChooserFragment();
            // Show the dialog.
            fileChooserDialog.show(fm, "tag");
        } else if (item.getItemId() == R.id.replay) {
            // Reloads the folder on screen, discarding the loader's previous result.
            loadFolder(currentFolder, true);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Start a loader job
     * to load the values for a folder
     *
     * @param folder       folder to be loaded
     * @param reloadLoader true if we should restart the loader
     */
    private void loadFolder(File folder, boolean reloadLoader) {
        // Must be set before the loader is created or restarted, since onCreateLoader reads it.
        currentFolder = folder;
        View pb = rootView.findViewById(R.id.progressBar);
        pb.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.stats).setVisibility(View.GONE);
        // initLoader reuses an existing loader with id 1 and its last result, so any change of
        // folder or contents goes through restartLoader.
        if (reloadLoader)
            getLoaderManager().restartLoader(1, null, this);
        else
            getLoaderManager().initLoader(1, null, this);
    }

    /**
     * Update the user interface
     */
    private void updateViews() {
        LayoutInflater inflater = LayoutInflater.from(context);
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
        rootView.findViewById(R.id.stats).setVisibility(View.VISIBLE);
        TextView freeStorageView = (TextView) rootView.findViewById(R.id.freeStorage);
        // The used share is the complement of the free share, so 25 percent free shows 75.0%,
        // followed by used and total megabytes.
        freeStorageView.setText(App.appContext.getString(R.string.usedRam) + ": " + String.format("%.1f%%", 100f - freePercent) + " - " + FormatUtils.formatMegabytes(totalBytes - freeBytes) + "/" + FormatUtils.formatMegabytes(totalBytes));
        // Resolves the container's id from its resource name at runtime.
        listContainer = (ViewGroup) rootView.findViewById(getResources().getIdentifier("cpu" + 0, "id", context.getPackageName()));
        listContainer.removeAllViews();

        int i = 0;
        // The up row appears only below the root; it has size -1 and takes the palette's last
        // colour.
        if (!currentFolder.equals(rootFolder)) {
            FileSizeEntry up = new FileSizeEntry(currentFolder.getParentFile(), -1);
            addItemView(listContainer, up, FrequenciesPieChart.colors.length - 1);
        }
        for (FileSizeEntry entry : entries) {
            addItemView(listContainer, entry, i++);
        }
        // Counts only the folder's entries, not the up row, and is the modulus for cycling the
        // chart selection.
        itemCount = i;
        pieChart = (FrequenciesPieChart) rootView.findViewById(R.id.pie);
        List<FrequenciesPieChart.PieSlice> slices = new LinkedList<>();
        for (FileSizeEntry entry : entries) {
            FrequenciesPieChart.PieSlice slice = new FrequenciesPieChart.PieSlice();
            slice.label = entry.file.getName() + (entry.file.isDirectory() ? "/" : "");
            slice.timeText = FormatUtils.formatMegabytes(entry.size);
            slice.percentage = entry.percent;
            slice.time = entry.size;
            slices.add(slice);
        }
        // The chart gets one slice per entry in the same order as the rows, so selectedIndex
        // points to the same item in both.
        pieChart.setSlices(slices, selectedIndex, true);
        pieChart.setClickable(true);
        pieChart.setOnClickListener(pieClickListener);
    }

    @Override
    public void onClick(View v) {
        // Row ids are their list indices, set in addItemView.
        selectedIndex = v.getId();
        FileSizeEntry entry = (FileSizeEntry) v.getTag();
        if (entry.file.getName().equals("../")) {
            selectedIndex = 0;
            loadFolder(currentFolder.getParentFile(), true);
        } else {
            // A directory row, the up row included, resets the selection and loads that folder; a
            // file row only becomes selected and the views are redrawn.
            if (entry.file.isDirectory()) {
                selectedIndex = 0;
                loadFolder(entry.file, true);
            } else {
                updateViews();
            }
        }
    }

    private View.OnClickListener pieClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // nothing to cycle through in an empty folder
            if (itemCount == 0)
                return;
            // Wraps back to the first entry: with 3 entries, index 2 becomes 0.
            selectedIndex = (selectedIndex + 1) % itemCount;
            updateViews();
        }
    };

    private void addItemView(ViewGroup parent, final FileSizeEntry entry, int index) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.storage_item, parent, false);

        TextView nameView = (TextView) itemView.findViewById(R.id.tvFreq);
        TextView sizeView = (TextView) itemView.findViewById(R.id.tvFreqTime);
        TextView percentageView = (TextView) itemView.findViewById(R.id.tvFreqPercentage);
        ImageView delete = (ImageView) itemView.findViewById(R.id.delete);
        // The up row is recognised by its file being the parent of the current folder, and it gets
        // no delete button.
        if (entry.file.equals(currentFolder.getParentFile())) {
            nameView.setText("../");
            itemView.findViewById(R.id.delete).setVisibility(View.GONE);
        } else {
            nameView.setText(entry.file.getName() + (entry.file.isDirectory() ? "/" : ""));
        }
        // Size -1 marks the up row, which leaves size and percentage blank.
        if (entry.size != -1) {
            sizeView.setText(FormatUtils.formatBytes(entry.size));
            percentageView.setText(FormatUtils.formatPercentPrecise(entry.percent));
        }
        int[][] colors = FrequenciesPieChart.colors;
        // The selected row gets its palette entry's first colour as background, white text and a
        // different delete icon; other rows use the entry's second colour for text. The palette is
        // indexed modulo its length, so with 8 entries, index 10 uses entry 2.
        if (index == selectedIndex) {
            itemView.setBackgroundColor(colors[index % colors.length][0]);
            delete.setImageResource(R.drawable.ic_ac_content_discard_holo_dark);
        }
        final int textColor = index == selectedIndex ? Color.WHITE : colors[index % colors.length][1];
        nameView.setTextColor(textColor);
        sizeView.setTextColor(textColor);
        percentageView.setTextColor(textColor);
        itemView.setOnClickListener(this);
        itemView.setId(index);
        itemView.setTag(entry);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A delete dialog is offered only when the app's package name matches this fixed
                // value; otherwise a dialog with a button that opens a store page is shown
                // instead.
                if (!context.getPackageName().equals("com.example.systemmonitor")) {
                    new AlertDialog.Builder(context)
                            .setTitle(App.appContext.getString(R.string.full_version_feature_title))
                            .setMessage(R.string.full_version_feature_message)
                            .setPositiveButton("Play Store", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("market://details?id=com.example.systemmonitor"));
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).create().show();
                } else {
                    AlertDialog d = new AlertDialog.Builder(context).setTitle("Delete")
                            .setMessage("Delete \"" + entry.file.getName() + "\"?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Commons IO deleteQuietly removes files and whole directory
                                    // trees without throwing; the folder is then reloaded from
                                    // scratch to show the new sizes.
                                    FileUtils.deleteQuietly(entry.file);
                                    loadFolder(currentFolder, true);
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).create();
                    d.show();
                }
            }
        });
        parent.addView(itemView);
    }

    @Override
    public void onDirectoryChosen(File choice) {
        selectedIndex = 0;
        rootFolder = choice;
        // commit writes the new root synchronously before the folder is loaded.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ROOT_FOLDER", rootFolder.getAbsolutePath()).commit();
        loadFolder(choice, true);
    }
}
