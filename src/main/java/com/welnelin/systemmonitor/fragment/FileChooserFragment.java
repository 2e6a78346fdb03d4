/*
 * A dialog for picking a directory by walking the file system from the root. showDirectory sets
 * currentDirectory, retitles the dialog and loads the directory's sorted subdirectories.
 * FileListAdapter reads those two fields to build its rows, with a "../" row first whenever a
 * parent exists. Tapping a row calls showDirectory and refreshes the list; the choose button,
 * hidden at "/", dismisses the dialog and hands currentDirectory to the listener.
 */
package com.welnelin.systemmonitor.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelin.systemmonitor.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public final class FileChooserFragment extends DialogFragment {

    public interface OnDirectoryChosenListener {
        void onDirectoryChosen(File file);
    }

	private OnDirectoryChosenListener listener;

	private ListView listView;
    private View rootView;

	private Context context;
    
    private File currentDirectory;
    private File[] subdirectories;

    private View chooseButton;

    /**
     * The listener is the parent fragment if there is one, otherwise the activity. The cast throws
     * ClassCastException if that host does not implement OnDirectoryChosenListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (getParentFragment() != null) {
            listener = (OnDirectoryChosenListener) getParentFragment();
        } else {
            listener = (OnDirectoryChosenListener) getActivity();
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		this.context = getActivity();
        rootView = inflater.inflate(R.layout.list_layout, container, false);

		listView = (ListView) rootView.findViewById(android.R.id.list);

        chooseButton = rootView.findViewById(R.id.choose);
        chooseButton.setOnClickListener(chooseClickListener);

        // The walk starts at "/" before the adapter is set, so the adapter first reads the root's
        // listing.
        showDirectory(new File("/"));
        listView.setAdapter(new FileListAdapter());

		return rootView;
	}

    private View.OnClickListener chooseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
            listener.onDirectoryChosen(currentDirectory);
        }
    };

    private void showDirectory(File dir) {

        // Without a dialog or a directory nothing changes, including the list fields.
        if (getDialog() == null || dir == null)
            return;

        getDialog().setTitle(dir.getAbsolutePath());

        currentDirectory = dir;

        // The root itself cannot be chosen.
        if ("/".equals(currentDirectory.getAbsolutePath())) {
            chooseButton.setVisibility(View.GONE);
        } else {
            chooseButton.setVisibility(View.VISIBLE);
        }

        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        };

        // listFiles returns null when the directory cannot be listed; that becomes an empty array,
        // so the adapter still has an array to count.
        subdirectories = currentDirectory.listFiles(filter);

        if (subdirectories == null) {
            subdirectories = new File[0];
        } else {
            // Sorting uses String.compareTo, which is case-sensitive: "Music" comes before "data"
            // because upper-case letters sort first.
            Arrays.sort(subdirectories, new Comparator() {
                public int compare(Object o1, Object o2) {
                    File file1 = (File) o1;
                    File file2 = (File) o2;
                    return file1.getName().compareTo(file2.getName());
                }
            });
        }
    }

	final class FileListAdapter extends BaseAdapter {

        public FileListAdapter() {
        }

        @Override
	    public int getCount() {
        	// One extra row is added for the parent link: a directory with 3 subdirectories and a
        	// parent gives 4 rows, while "/" has no parent, so its count is just 3.
        	int count = subdirectories.length;

            if (currentDirectory.getParentFile() != null)
                return count + 1;
            else
                return count;
	    }
	
	    @Override
	    public Object getItem(int position) {
            // With a parent, row 0 is the parent and row n is subdirectories[n - 1].
            if (currentDirectory.getParentFile() != null) {
                if (position == 0)
                    return currentDirectory.getParentFile();
                return subdirectories[position - 1];
            }
	    	return subdirectories[position];
	    }
	
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        
	        if (v == null) {
		        LayoutInflater inflater = LayoutInflater.from(context);
		        v = inflater.inflate(R.layout.simple_list_item, parent, false);
	        }
	
		    // Rows are recycled, so the label and click listener are set again for each position.
		    final File file = (File) getItem(position);
		    
		    ((TextView) v).setText((position == 0 && currentDirectory.getParentFile() != null) ? "../" : file.getName() + "/");

		    ((TextView) v).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    // The directory is checked again when the row is tapped, and a row whose
                    // directory is gone does nothing. notifyDataSetChanged then redraws the list
                    // with the new listing.
                    if (file.isDirectory()) {
                        showDirectory(file);
                        notifyDataSetChanged();
                    }
				}
			});
	        
	        return v;
	    }

    }
}
