/*
 * Lets the user browse directories, starting at the filesystem root, and pick one, then reports
 * the choice to the parent fragment. setFolder updates the shared state: mCurrentFolder,
 * mCurrentFiles, the dialog title and the choose button. ExplorerAdapter reads that same state on
 * every call to draw its rows. Tapping a row calls setFolder and then refreshes the adapter. The
 * choose button dismisses the dialog and passes mCurrentFolder to the listener.
 */
package com.welnelin.systemmonitor.systemfragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.welnelin.systemmonitor.lib.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class ChooseFolderFragment extends SherlockDialogFragment {

    private OnChooseFolderListener listener;
    private View mChooseButton;

    public static interface OnChooseFolderListener {
        public void onChooseFolder(final File folder);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The listener is the parent fragment, cast directly, so this dialog must be shown through
        // the child fragment manager of a fragment that implements OnChooseFolderListener; a
        // parent that does not implement it makes this cast throw.
        listener = (OnChooseFolderListener) getParentFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mContext = getActivity();

        mLayout = inflater.inflate(R.layout.list_layout, container, false);
        mListView = (ListView) mLayout.findViewById(android.R.id.list);
        mChooseButton = mLayout.findViewById(R.id.choose);
        mChooseButton.setOnClickListener(onChooseListener);

        // Browsing starts at "/". setFolder runs before the adapter is set, so the adapter's first
        // getCount already sees a filled mCurrentFiles.
        setFolder(new File("/"));

        mListView.setAdapter(new ExplorerAdapter(mContext));

        return mLayout;
    }

    private View.OnClickListener onChooseListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            dismiss();
            listener.onChooseFolder(mCurrentFolder);
        }
    };

    /**
     * Changes state only when a dialog exists and f is non-null; otherwise the previous folder and
     * list stay. It sets the title to the absolute path and keeps only subdirectories of f.
     */
    private void setFolder(final File f) {
        if (getDialog() != null && f != null) {
            getDialog().setTitle(f.getAbsolutePath());
            mCurrentFolder = f;

            // The root itself cannot be chosen: the choose button is hidden while "/" is shown and
            // visible for any other folder.
            if ("/".equals(mCurrentFolder.getAbsolutePath())) {
                mChooseButton.setVisibility(View.GONE);
            }
            else {
                mChooseButton.setVisibility(View.VISIBLE);
            }

            final FileFilter fileFilter = new FileFilter() {
                @Override
                public boolean accept(final File f) {
                    return f.isDirectory();
                }
            };

            mCurrentFiles = mCurrentFolder.listFiles(fileFilter);

            // listFiles returns null when the folder cannot be listed, for example without read
            // permission; the empty array lets getCount and getItem work with zero entries.
            if (mCurrentFiles == null) {
                mCurrentFiles = new File[0];
            }
            else {
                // Names are ordered by String.compareTo, which is case-sensitive, so "Zeta" sorts
                // before "alpha".
                Arrays.sort(mCurrentFiles, new Comparator<File>() {
                    @Override
                    public int compare(final File lhs, final File rhs) {
                        return lhs.getName().compareTo(rhs.getName());
                    }
                });
            }
        }
    }

    /**
     * The rows are the parent link, when the folder has a parent, followed by the sorted
     * subdirectories. The adapter holds no data of its own and reads the fragment's fields on
     * every call.
     */
    class ExplorerAdapter extends BaseAdapter {

        public ExplorerAdapter(final Context context) {
        }

        @Override
        public int getCount() {
            final int filesCount = mCurrentFiles.length;
            // For /sdcard with 3 subfolders the parent "/" exists, so the count is 4. At "/" there
            // is no parent, and the count equals the number of subfolders.
            return filesCount + (mCurrentFolder.getParentFile() != null ? 1 : 0);
        }

        @Override
        public Object getItem(final int pos) {
            if (mCurrentFolder.getParentFile() != null) {
                // Position 0 is the parent, so subfolders shift by one: position 2 maps to
                // mCurrentFiles[1].
                return pos == 0 ? mCurrentFolder.getParentFile() : mCurrentFiles[pos - 1];
            }
            else {
                return mCurrentFiles[pos];
            }
        }

        @Override
        public long getItemId(final int pos) {
            return pos;
        }

        @Override
        public View getView(final int pos, final View convertedView, final ViewGroup container) {
            TextView v;

            if (convertedView == null) {
                v = (TextView) LayoutInflater.from(mContext).inflate(R.layout.simple_list_item, container, false);
            }
            else {
                v = (TextView) convertedView;
            }

            final File f = (File) getItem(pos);

            // The parent row shows "../" rather than its name, and each subfolder gets a trailing
            // slash.
            final String text = (pos == 0 && mCurrentFolder.getParentFile() != null) ? "../" : f.getName() + "/";

            v.setText(text);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // A tap is ignored if the entry is no longer a directory at tap time.
                    // setFolder must run before notifyDataSetChanged so the list redraws from the
                    // new folder's entries.
                    if (f.isDirectory()) {
                        setFolder(f);
                        notifyDataSetChanged();
                    }
                }
            });

            return v;
        }
    }

    private Context mContext;
    private View mLayout;
    private ListView mListView;
    private File[] mCurrentFiles;
    private File mCurrentFolder;
}
