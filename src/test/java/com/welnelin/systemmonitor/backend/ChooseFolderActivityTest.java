package com.welnelin.systemmonitor.backend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelin.systemmonitor.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The folder chooser as the PICK_FOLDER action reaches it. */
@RunWith(RobolectricTestRunner.class)
public class ChooseFolderActivityTest {

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        return rows;
    }

    @Test
    public void picksAFolderFromTheLastOneAndRemembersIt() throws Exception {
        tmp.newFolder("b", "inner");
        tmp.newFolder("a");
        tmp.newFile("theme.xml");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("last_chosen_folder", tmp.getRoot().getPath()).commit();

        ActivityController<ChooseFolderActivity> controller = Robolectric.buildActivity(
                ChooseFolderActivity.class, new Intent("com.welnelin.action.PICK_FOLDER")).setup();
        ChooseFolderActivity chooser = controller.get();
        assertEquals(tmp.getRoot().getPath(), ((AppCompatActivity) chooser).getSupportActionBar().getSubtitle());
        ListView list = (ListView) chooser.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("../", "a/", "b/"), rows(list));

        list.getAdapter().getView(2, null, list).performClick();
        assertEquals(Arrays.asList("../", "inner/"), rows(list));
        chooser.findViewById(R.id.choose).performClick();
        File b = new File(tmp.getRoot(), "b");
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(b.getPath(), shadowOf(chooser).getResultIntent().getStringExtra("FOLDER"));

        controller.destroy();
        assertEquals(b.getPath(), PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("last_chosen_folder", null));
    }
}
