/*
 * Lets the user browse the device's folders and either pick a folder, pick a file, or save a
 * shared stream into the chosen folder. onCreate picks the mode from the intent action: the custom
 * pick-folder action and ACTION_SEND list only folders, and ACTION_SEND also saves the shared
 * file. Any other action lists files filtered by the intent's MIME subtype. showFolder is the
 * single place that moves to a folder, refreshing the shared currentFolder and entries fields that
 * FileAdapter reads, plus the subtitle, the choose button and the menu. The folder last shown is
 * saved in onDestroy and reopened on the next launch.
 */
package com.welnelin.systemmonitor.backend;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.IOUtils;

public class ChooseFolderActivity extends ActionBarActivity {

    private Context context;
    private View rootView;
    private ListView listView;
    private View chooseButton;

    /**
     * Children of currentFolder that passed the filter, sorted by name; never null after
     * showFolder, and FileAdapter indexes into it.
     */
    private File[] entries;
    /**
     * Assigned only through showFolder; onDestroy, the menu and the adapter all read it.
     */
    private File currentFolder;

    /**
     * True for the custom pick-folder action and for ACTION_SEND; it limits the listing to folders
     * and lets the choose button appear.
     */
    private boolean pickFolder;

    private String mimeType;
    /**
     * With this set, the choose button copies the shared stream into the current folder instead of
     * returning a path.
     */
    private boolean sendAction;

    @Override
    protected void onDestroy() {
        // Read back in onCreate as the start folder; the showFolder call in onCreate has already
        // set currentFolder by this point.
        PreferenceManager.getDefaultSharedPreferences(App.appContext).edit()
                .putString("last_chosen_folder", currentFolder.getAbsoluteFile().getAbsolutePath()).commit();

        super.onDestroy();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int theme = preferences.getInt("theme", 0);
        // Only 0 (light) and 1 (dark) are kept; 2 or any other stored value gets the light theme
        // and is written back as 0.
        switch (theme) {
            case 0:
                setTheme(R.style.AppTheme);
                break;
            case 1:
                setTheme(R.style.AppThemeDark);
                break;
            case 2:
                setTheme(R.style.AppTheme);
                theme = 0;
                break;
            default:
                theme = 0;
                setTheme(R.style.AppTheme);
                break;
        }
        preferences.edit().putInt("theme", theme).commit();

        // setTheme runs before super.onCreate and setContentView so the inflated views use it.
        super.onCreate(savedInstanceState);

        final String action = getIntent().getAction();
        pickFolder = "com.welnelin.action.PICK_FOLDER".equals(action) ||
                Intent.ACTION_SEND.equals(action);
        sendAction = Intent.ACTION_SEND.equals(action);

        mimeType = getIntent().getType();

        context = this;

        LayoutInflater inflater = LayoutInflater.from(this);
        // The app's themes have no action bar of their own; this layout's toolbar is the one.
        rootView = inflater.inflate(R.layout.choose_folder_layout, null, false);
        setContentView(rootView);
        setSupportActionBar((Toolbar) rootView.findViewById(R.id.toolbar));

        listView = (ListView) rootView.findViewById(android.R.id.list);

        chooseButton = rootView.findViewById(R.id.choose);
        if (pickFolder) {
            chooseButton.setOnClickListener(chooseClickListener);
        } else {
            chooseButton.setVisibility(View.GONE);
        }

        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(App.appContext);
        final String lastFolder = defaultPrefs.getString("last_chosen_folder", "/");
        // This local only picks the start folder; showFolder stores it in the field.
        File currentFolder = null;
        final File file = new File(lastFolder);
        // A saved folder that no longer exists falls back to the root.
        if (file.exists()) {
            currentFolder = file;
        } else {
            currentFolder = new File("/");
        }

        // Runs before the adapter is attached, so showFolder skips its notify step; the toolbar
        // must already be the support action bar because showFolder sets its subtitle.
        showFolder(currentFolder);

        FileAdapter adapter = new FileAdapter();
        listView.setAdapter(adapter);

        if (pickFolder) {
            getSupportActionBar().setTitle("Choose folder");
        } else {
            getSupportActionBar().setTitle("Choose file");
        }

        // Default result, so leaving by back or home reports a cancel unless a later choice
        // replaces it.
        setResult(RESULT_CANCELED);

        // The logo id comes from the theme's logoIcon attribute, or 0 if the theme leaves it
        // undefined.
        final TypedArray attrs = getTheme().obtainStyledAttributes(new int[] {R.attr.logoIcon});
        int logo = attrs.getResourceId(0, 0);
        attrs.recycle();
        getSupportActionBar().setLogo(logo);
    }

    @Override
    public void onBackPressed() {
        // At the root, back leaves the activity; anywhere else it goes up one level, e.g.
        // /sdcard/Download to /sdcard.
        if (new File("/").equals(currentFolder)) {
            super.onBackPressed();
        } else {
            showFolder(currentFolder.getAbsoluteFile().getParentFile().getAbsoluteFile());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.choose_folder_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Asks for a name and creates that folder inside the current one.
        if (item.getItemId() == R.id.newFolder) {
            final EditText input = new EditText(this);
            input.setHint("Choose folder name");

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("New folder")
                    .setView(input)
                    .setPositiveButton("Create", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }

                            final String name = input.getText().toString();
                            if (TextUtils.isEmpty(name)) {
                                Toast.makeText(context, "Name can not be empty.", Toast.LENGTH_SHORT).show();
                            } else {
                                // mkdir makes one level only and returns false if the name already
                                // exists or cannot be created, which shows the error toast; on
                                // success the browser moves into the new folder.
                                final File folder = new File(currentFolder.getAbsoluteFile(), name).getAbsoluteFile();
                                if (folder.mkdir()) {
                                    showFolder(folder.getAbsoluteFile());
                                } else {
                                    Toast.makeText(context, "Error creating folder.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    }).create();

            dialog.show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Runs again after each showFolder on API 11 and up, through invalidateOptionsMenu, so the
        // item tracks the folder being shown.
        if (currentFolder != null && currentFolder.exists() && currentFolder.canWrite()) {
            menu.findItem(R.id.newFolder).setVisible(true);
        } else {
            menu.findItem(R.id.newFolder).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }


    private View.OnClickListener chooseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // In send mode the click saves the shared file; otherwise the absolute folder path
            // goes back in the "FOLDER" extra.
            if (sendAction) {
                saveSharedFile(false);
            } else {
                final Intent resultIntent = new Intent();
                resultIntent.putExtra("FOLDER", currentFolder.getAbsolutePath());

                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showFolder(final File newFolder) {
        getSupportActionBar().setSubtitle(newFolder.getAbsolutePath());
        currentFolder = newFolder;

        // The root is never offered as a choice; elsewhere the button needs folder mode and write
        // access.
        if ("/".equals(currentFolder.getAbsolutePath())) {
            chooseButton.setVisibility(View.GONE);
        }  else {
            if (pickFolder && currentFolder.canWrite()) {
                chooseButton.setVisibility(View.VISIBLE);
            } else {
                chooseButton.setVisibility(View.GONE);
            }
        }

        // Makes onPrepareOptionsMenu re-check write access for the new folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            invalidateOptionsMenu();
        }


        // Only folders when picking a folder; otherwise files must end with the MIME subtype
        final FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Directories always pass in file mode so navigation still works. For "text/xml",
                // "theme.xml" passes because its name ends with "xml"; a "*" subtype passes any.
                if (pickFolder) {
                    return file.isDirectory();
                } else if (!file.isDirectory()) {
                    // A missing MIME type, or one without a slash, also lets every file through.
                    if (TextUtils.isEmpty(mimeType) || !mimeType.contains("/") || mimeType.endsWith("/*")) {
                        return true;
                    } else {
                        return file.getName().endsWith(mimeType.split("/")[1]);
                    }
                }

                return true;
            }
        };
        // listFiles returns null when the path is not a readable directory; an empty array keeps
        // the adapter's counts valid.
        entries = currentFolder.listFiles(fileFilter);
        if (entries == null) {
            entries = new File[0];
        } else {
            // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha", and folders and
            // files are mixed together.
            Arrays.sort(entries, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
        }

        // Refreshes the list when called from a click or the back key.
        if (listView.getAdapter() != null) {
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }


    /**
     * Copies the ACTION_SEND stream into the current folder, asking first when a file of that name
     * exists; replace skips that check.
     */
    protected final void saveSharedFile(final boolean replace) {
        final Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        // A share without a stream has nothing to save.
        if (uri == null) {
            Toast.makeText(this, "Error saving file.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        final String originalName = uri.getPath();
        // The name comes from the URI path only when a real file exists at that path; otherwise,
        // as for most content URIs, it falls back to "widget-theme.xml".
        final String fileName = !(new File(originalName)).exists() ? "widget-theme.xml" : (new File(originalName)).getName();

        final File destination = new File(currentFolder.getAbsoluteFile(), fileName);

        // Cancel leaves the activity open so another folder can be picked; Replace calls this
        // method again with replace set.
        if (destination.exists() && !replace) {
            new AlertDialog.Builder(this)
                    .setTitle("File already exists")
                    .setMessage(String.format("A file '%s' already exists in this folder.", destination.getName()))
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    }).setPositiveButton("Replace", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            saveSharedFile(true);
                        }
                    }).create().show();
        } else {
            InputStream stream = null;
            FileOutputStream output = null;
            // FileOutputStream truncates any existing file, which is how Replace overwrites it.
            try {
                stream = getContentResolver().openInputStream(uri);
                output = new FileOutputStream(destination);

                IOUtils.copy(stream, output);

                Toast.makeText(this, "Saved to " + destination.getAbsolutePath(), Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                Toast.makeText(this, "Error saving file.", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(stream);
                IOUtils.closeQuietly(output);

                // The activity closes after both a successful copy and a failed one.
                finish();
            }
        }
    }

    /**
     * Lists a parent row, when there is one, followed by the entries.
     */
    final class FileAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // One extra row for the parent when it exists; e.g. /sdcard with 3 entries gives 4
            // rows, and position 2 maps to entries[1].
            return entries.length + (currentFolder.getParentFile() == null? 0 : 1);
        }

        @Override
        public Object getItem(int position) {
            if (currentFolder.getAbsoluteFile().getParentFile() != null) {
                if (position == 0) {
                    return currentFolder.getAbsoluteFile().getParentFile();
                } else {
                    return entries[position - 1];
                }
            } else {
                return entries[position];
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView item = null;

            if (convertView == null) {
                final LayoutInflater inflater = LayoutInflater.from(context);
                item = (TextView) inflater.inflate(R.layout.file_explorer_list_item, parent, false);
            } else {
                item = (TextView) convertView;
            }

            final File file = (File) getItem(position);

            // The parent row shows "../" instead of its own name and gets the folder icon.
            if (position == 0 && currentFolder.getAbsoluteFile().getParentFile() != null) {
                item.setText("../");
            } else if (file.isDirectory()) {
                item.setText(file.getName() + "/");
            } else {
                item.setText(file.getName());
            }

            // Icons come from theme attributes, so they follow the light or dark theme.
            TypedArray attrs = context.getTheme().obtainStyledAttributes(new int[]{R.attr.collectionIcon, R.attr.listIcon});
            int collection = attrs.getResourceId(0, 0);
            int list = attrs.getResourceId(1, 0);
            attrs.recycle();

            item.setCompoundDrawablesWithIntrinsicBounds(file.isDirectory() ? collection : list, 0, 0, 0);

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (file.isDirectory()) {
                        showFolder(file);
                        notifyDataSetChanged();
                    } else if (file.isFile()) {
                        final Intent resultIntent = new Intent();
                        resultIntent.setData(Uri.fromFile(file.getAbsoluteFile()));

                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }
                }
            });
            return item;
        }
    }
}
