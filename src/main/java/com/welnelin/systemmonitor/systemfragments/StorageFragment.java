/*
 * Browses a folder's storage use as a list of entries and a matching pie chart. loadStats reads
 * free and total space with StatFs and per-entry sizes with StorageAnalyzer on a background
 * thread, then posts reload to the UI thread, which rebuilds both views from the shared fields.
 * mSelected is one index shared by list rows and pie slices: tapping the pie cycles it, and
 * tapping a row selects a file or navigates into a folder. The root folder is saved in default
 * preferences under ROOT_FOLDER and changed through ChooseFolderFragment's onChooseFolder
 * callback. Deleting an entry reloads the current folder.
 */
package com.welnelin.systemmonitor.systemfragments;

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
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.welnelin.systemmonitor.FrequenciesPieChart;
import com.welnelin.systemmonitor.FrequenciesPieChart.PieItem;
import com.welnelin.systemmonitor.backend.StorageAnalyzer;
import com.welnelin.systemmonitor.backend.StorageAnalyzer.FileItem;
import com.welnelin.systemmonitor.backend.StringUtils;
import com.welnelin.systemmonitor.lib.R;
import com.welnelin.systemmonitor.systemfragments.ChooseFolderFragment.OnChooseFolderListener;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class StorageFragment extends SherlockFragment implements
		View.OnClickListener, OnChooseFolderListener {

	private Context mContext;
	private long mFreeBytes;
	private long mTotalBytes;
	private float mFreePercentage;

	private File mCurrentDir;
	/**
	 * Index of the highlighted entry; row i and pie slice i always come from states[i].
	 */
	private int mSelected;
	private List<FileItem> states;

	/**
	 * Number of entries from states, not counting the parent-folder row.
	 */
	private int numStates;
	private FrequenciesPieChart mPie;
	private ViewGroup entriesLayout;
	private File mRootFolder;
	
	private static final String ROOT_FOLDER = "ROOT_FOLDER";

	private View.OnClickListener mPieClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Guards the modulo below against a zero count. With 3 entries and 2 selected, the
			// next tap gives (2+1)%3 = 0 and wraps to the first entry.
			if (numStates == 0)
				return;
			mSelected = (mSelected + 1) % numStates;
			reload();
		}
	};

	private View layout;
	private Handler mHandler;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		mContext = getActivity();
		mHandler = new Handler();

		layout = inflater.inflate(R.layout.storage_stats_layout, container,
				false);
		mSelected = 0;

		// Falls back to external storage when no root was saved.
		mRootFolder = new File (PreferenceManager.getDefaultSharedPreferences(mContext).getString(ROOT_FOLDER, Environment.getExternalStorageDirectory().getAbsolutePath()));
		
		// A saved root of "/" is replaced by external storage, so browsing never starts at the
		// filesystem root.
		if (mRootFolder.getAbsolutePath().equals("/")){
			mRootFolder = Environment.getExternalStorageDirectory();
		}
		
		loadStats(mRootFolder);
		
		setHasOptionsMenu(true);

		return layout;

	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_storage, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_storage_folder){
			FragmentManager fm = getChildFragmentManager();
		    ChooseFolderFragment dialogFragment = new ChooseFolderFragment ();
		    dialogFragment.show(fm, "tag");
		}
		return super.onOptionsItemSelected(item);
	}

	private void loadStats(final File f) {

		// Set before the thread starts because the background code reads the field rather than the
		// parameter.
		mCurrentDir = f;
		// Shows the spinner and hides the stats until reload swaps them back.
		layout.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		layout.findViewById(R.id.stats).setVisibility(View.GONE);

		new Thread(new Runnable() {

			@Override
			public void run() {

				StatFs stat = new StatFs(mCurrentDir.getAbsolutePath());
				stat.restat(mCurrentDir.getAbsolutePath());
				// The long cast keeps the multiplication from overflowing int: 1,000,000 blocks of
				// 4096 bytes is about 4.1e9, past int's range.
				mFreeBytes = ((long) stat.getAvailableBlocks() * stat
						.getBlockSize());
				// Free share in percent: 250 available of 1000 blocks gives 25.0.
				mFreePercentage = (float) (((double) stat.getAvailableBlocks() / stat
						.getBlockCount()) * 100);

				mTotalBytes = ((long) stat.getBlockCount() * stat.getBlockSize());

				states = StorageAnalyzer.analyze(mCurrentDir, mContext);
				// The views may only be changed on the thread that owns mHandler, so reload is
				// posted there.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (StorageFragment.this.getActivity() == null
								|| StorageFragment.this.isDetached())
							return;
						reload();
					}
				});

			}
		}).start();

	}

	private void reload() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		reload(inflater);
	}
	private void reload(LayoutInflater inflater) {
		layout.findViewById(R.id.progressBar).setVisibility(View.GONE);
		layout.findViewById(R.id.stats).setVisibility(View.VISIBLE);

		TextView tv = (TextView) layout.findViewById(R.id.freeStorage);
		tv.setText(getString(R.string.availableRam) + ": "
				+ String.format("%.1f%%", mFreePercentage) + " - "
				+ StringUtils.getMemoryFromBytes(mFreeBytes) + "/"
				+ StringUtils.getMemoryFromBytes(mTotalBytes));

		// Entries go into a container whose id is looked up by the name "cpu0" in this package's
		// ids.
		entriesLayout = (ViewGroup) layout.findViewById(getResources()
				.getIdentifier("cpu0", "id", mContext.getPackageName()));
		entriesLayout.removeAllViews();

		int i = 0;
		// Entry for going back up to the parent folder
		if (!mCurrentDir.equals(mRootFolder)) {
			// Only added below the root folder, so navigation can never climb above it. The size
			// of -1 tells addFileItemToLayout to leave the size and percentage empty, and the last
			// palette index gives it a fixed color.
			addFileItemToLayout(entriesLayout, new FileItem(mCurrentDir
					.getParentFile(), -1),
					FrequenciesPieChart.colors.length - 1, "../");
		}

		// Rows are numbered from 0 in states order, so each row's index matches its pie slice.
		for (FileItem item : states) {
			addFileItemToLayout(entriesLayout, item, i, item.f.getName());
			i++;
		}

		numStates = i;

		mPie = (FrequenciesPieChart) layout.findViewById(R.id.pie);

		// Slices are built in the same order as the rows, so setValues can highlight slice
		// mSelected.
		List<PieItem> slices = new LinkedList<PieItem>();
		for (FileItem fi : states) {
			PieItem pi = new PieItem();
			pi.labelBottom = fi.f.getName() + (fi.f.isDirectory() ? "/" : "");
			pi.labelTop = StringUtils.getMemoryFromBytes(fi.bytes);
			pi.percentage = fi.percentage;
			pi.value = fi.bytes;
			slices.add(pi);
		}

		mPie.setValues(slices, mSelected);
		mPie.setClickable(true);

		mPie.setOnClickListener(mPieClickListener);
	}

	private void addFileItemToLayout(ViewGroup parent, final FileItem item,
			int i, String name) {
		View v = LayoutInflater.from(mContext)
				.inflate(R.layout.storage_item, null);

		TextView freq = (TextView) v.findViewById(R.id.tvFreq);
		TextView time = (TextView) v.findViewById(R.id.tvFreqTime);
		TextView perc = (TextView) v.findViewById(R.id.tvFreqPercentage);
		ImageView delete = (ImageView) v.findViewById(R.id.delete);

		// The parent row is recognised by comparing its file with the current folder's parent, and
		// it gets no delete button.
		if (item.f.equals(mCurrentDir.getParentFile())) {
			freq.setText("../");
			v.findViewById(R.id.delete).setVisibility(View.GONE);
		} else {
			freq.setText(item.f.getName() + (item.f.isDirectory() ? "/" : ""));
		}

		if (item.bytes != -1) {
			time.setText(StringUtils.getMemoryFromBytes(item.bytes));
			perc.setText(StringUtils.getPercentage(item.percentage));
		}

		int[][] colors = FrequenciesPieChart.colors;

		// The selected row takes the first color in its palette entry as background and white
		// text. Other rows use the second color as text. The index wraps with i % colors.length
		// when there are more entries than colors.
		if (i == mSelected) {
			v.setBackgroundColor(colors[i % colors.length][0]);
			delete.setImageResource(R.drawable.ic_ac_content_discard_holo_dark);
		}

		int textColor = i == mSelected ? Color.WHITE
				: colors[i % colors.length][1];

		freq.setTextColor(textColor);
		time.setTextColor(textColor);
		perc.setTextColor(textColor);

		v.setOnClickListener(this);
		// The view id carries the row index and the tag carries the FileItem, so onClick can
		// recover both.
		v.setId(i++);
		v.setTag(item);
		
		delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// In the lite package, delete only offers the full version through a store intent
				// instead of deleting anything.
				if (mContext.getPackageName().equals("com.welnelin.systemmonitor.lite")){
					
			        new AlertDialog.Builder(mContext)
			        .setTitle(getString(R.string.full_version_feature_title))
			        .setMessage(R.string.full_version_feature_message)
			        .setPositiveButton("Play Store", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						   Intent i = new Intent(Intent.ACTION_VIEW);
						   i.setData(Uri.parse("market://details?id=com.welnelin.systemmonitor"));
						   startActivity(i);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					}).create().show();
					
				} else {	
					 new AlertDialog.Builder(mContext)
				        .setTitle("Delete")
				        .setMessage("Delete \"" + item.f.getName() + "\"?")
				        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				               // Deletes the file or folder without throwing, then reruns
				               // loadStats so sizes and the list reflect the change.
				               FileUtils.deleteQuietly(item.f);
				               loadStats(mCurrentDir);
				            }
				         })
				        .setNegativeButton("No", new DialogInterface.OnClickListener() {
	
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
	
				            }
				         })
				        .create().show();
				}
			}
		});

		parent.addView(v);
	}

	@Override
	public void onClick(View v) {
		// A file row just becomes the selection and is redrawn. A directory row, including the
		// parent row, navigates and resets the selection to 0, because the new folder has
		// different entries.
		mSelected = v.getId();
		FileItem fi = (FileItem) v.getTag();
	
		if (fi.f.getName().equals("../")) {
			mSelected = 0;
			loadStats(mCurrentDir.getParentFile());
		} else if (fi.f.isDirectory()) {
			mSelected = 0;
			loadStats(fi.f);
		} else
			reload();
	}

	@Override
	public void onChooseFolder(File folder) {
		mSelected = 0;
		mRootFolder = folder;
		
		// commit writes the new root synchronously, so it is already saved when loadStats starts.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(ROOT_FOLDER, mRootFolder.getAbsolutePath()).commit();
		
		loadStats(folder);
	}

}
