/*
 * Tests ChooseFolderActivity with a JUnit temporary folder as its starting place. The folder is
 * stored under last_chosen_folder before each launch so the activity opens there. Three intents
 * are tried: a folder pick, a content get with a wildcard MIME type, and a text share with no
 * stream.
 */
package com.welnelin.systemmonitor.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welnelin.systemmonitor.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ChooseFolderActivityTest {

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The preference is written with commit, which is synchronous, before the activity is built,
     * so its creation already sees the temporary folder. setClass keeps the caller's action, type
     * and extras but aims the intent at the chooser.
     */
    private Activity chooser(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("last_chosen_folder", tmp.getRoot().getPath()).commit();
        return Robolectric.buildActivity(ChooseFolderActivity.class,
                intent.setClass(app, ChooseFolderActivity.class)).setup().get();
    }

    @Test
    public void chooserHidesChooseInAFolderItCannotWrite() throws Exception {
        // The folder's only entry is a symbolic link to /proc/sys, a folder that cannot be
        // written.
        Files.createSymbolicLink(new File(tmp.getRoot(), "sys").toPath(), Paths.get("/proc/sys"));
        Activity folders = chooser(new Intent("com.welnelin.action.PICK_FOLDER"));
        View choose = folders.findViewById(R.id.choose);
        assertEquals(View.VISIBLE, choose.getVisibility());
        ListView list = (ListView) folders.findViewById(android.R.id.list);
        // The link is the row at position 1. Clicking it opens that folder, and there the choose
        // button is hidden.
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals(View.GONE, choose.getVisibility());
    }

    @Test
    public void chooserListsEveryFileForAWildcardType() throws Exception {
        File photo = tmp.newFile("photo.png");
        ListAdapter files = ((ListView) chooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"))
                .findViewById(android.R.id.list)).getAdapter();
        assertEquals(2, files.getCount());
        assertEquals(photo, files.getItem(1));
    }

    @Test
    public void chooserFinishesOnAShareWithoutStream() {
        Activity share = chooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "hello"));
        share.findViewById(R.id.choose).performClick();
        // Choosing with nothing to save finishes the activity and leaves the folder empty.
        assertTrue(share.isFinishing());
        assertEquals(0, tmp.getRoot().list().length);
    }
}
