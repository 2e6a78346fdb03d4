/*
 * Drives the storage page end to end on a real temporary folder whose file sizes are known. The
 * test sets the root folder preference, hosts the page and starts its scan, then reads rows from
 * the list container once the stats view becomes visible. It then taps into a folder and back,
 * rescans after adding a file, checks that delete is refused, and uses the folder chooser to make
 * a subfolder the new root.
 */
package com.welnelin.systemmonitor.fragment;

import static com.welnelin.systemmonitor.fragment.Pages.texts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welnelin.systemmonitor.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;

/** Storage page on a folder tree of known sizes, chosen as the root folder. */
@RunWith(RobolectricTestRunner.class)
public class StoragePageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StorageFragment page;

    private List<String> rows(final int id) throws Exception {
        // The container is looked up before waiting, and it is reused afterwards because rows are
        // added to this same ViewGroup.
        final ViewGroup rows = (ViewGroup) page.getView().findViewById(R.id.cpu0);
        // The stats view turning visible is the signal that a scan has finished, so rows are read
        // only after it.
        Pages.waitFor(() -> page.getView().findViewById(R.id.stats).getVisibility() == View.VISIBLE);
        return texts(rows, id);
    }

    private void tap(String name) {
        ViewGroup rows = (ViewGroup) page.getView().findViewById(R.id.cpu0);
        // The name must be on a shown row, because indexOf returns -1 and getChildAt(-1) gives no
        // view to click.
        rows.getChildAt(texts(rows, R.id.tvFreq).indexOf(name)).performClick();
    }

    @Test
    public void showsSizesDrillsDownRescansGatesDeleteAndChoosesTheRoot() throws Exception {
        File root = tmp.newFolder("root");
        Pages.write(new File(root, "a/x1"), 6000);
        Pages.write(new File(root, "a/x2"), 3000);
        Pages.write(new File(root, "b.txt"), 3000);
        // The stats describe 1000 blocks with 250 free, so 750 are used, which gives the 75.0% in
        // the freeStorage text.
        ShadowStatFs.registerStats(root, 1000, 250, 250);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ROOT_FOLDER", root.getPath()).commit();
        page = Pages.host(new StorageFragment());
        // Hosting alone does not scan, so loadIfNeeded starts the scan the rows wait for.
        page.loadIfNeeded();
        // Folders get a trailing slash and appear as one row holding the sum of their contents: a/
        // is 6000 + 3000 = 9000 bytes against 3000 for b.txt.
        assertEquals(asList("a/", "b.txt"), rows(R.id.tvFreq));
        assertEquals(asList("9 KB", "3 KB"), rows(R.id.tvFreqTime));
        // The shares are of the 12000 bytes in total: 9000 / 12000 = 75% and 3000 / 12000 = 25%.
        assertEquals(asList("75%", "25%"), rows(R.id.tvFreqPercentage));
        assertEquals("Used: 75.0% - 2MB/3MB", Pages.text(page.getView(), R.id.freeStorage));

        tap("a/");
        // Inside a folder, a ../ row comes first and leads back to the parent.
        assertEquals(asList("../", "x1", "x2"), rows(R.id.tvFreq));
        tap("../");
        assertEquals(asList("a/", "b.txt"), rows(R.id.tvFreq));

        Pages.write(new File(root, "c.txt"), 12000);
        shadowOf(page.getActivity()).clickMenuItem(R.id.replay);
        // Rows are ordered by size, largest first, so the new 12000-byte file leads.
        assertEquals(asList("c.txt", "a/", "b.txt"), rows(R.id.tvFreq));
        // The total is now 24000 bytes: 12000 gives 50%, 9000 gives 37.5% shown as 38%, and 3000
        // gives 12.5% shown as 13%, so halves round up.
        assertEquals(asList("50%", "38%", "13%"), rows(R.id.tvFreqPercentage));

        // The delete button's full-version gate (package com.example.systemmonitor) refuses here.
        ((ViewGroup) page.getView().findViewById(R.id.cpu0)).getChildAt(0).findViewById(R.id.delete)
                .performClick();
        assertEquals("Full version feature",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The refusal leaves the largest file on disk.
        assertTrue(new File(root, "c.txt").exists());

        shadowOf(page.getActivity()).clickMenuItem(R.id.menu_storage_folder);
        Pages.idle();
        FileChooserFragment chooser =
                (FileChooserFragment) page.getChildFragmentManager().findFragmentByTag("tag");
        ListView folders = (ListView) chooser.getView().findViewById(android.R.id.list);
        // The chooser is walked one path component at a time, and the leading slash is dropped so
        // the first component is not empty.
        for (String name : new File(root, "a").getAbsolutePath().substring(1).split("/")) {
            ListAdapter adapter = folders.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++)
                if (((File) adapter.getItem(i)).getName().equals(name)) {
                    adapter.getView(i, null, folders).performClick();
                    break;
                }
        }
        chooser.getView().findViewById(R.id.choose).performClick();
        // With a/ as the root there is no ../ row, only its two files.
        assertEquals(asList("x1", "x2"), rows(R.id.tvFreq));
        assertEquals(new File(root, "a").getAbsolutePath(), PreferenceManager
                .getDefaultSharedPreferences(page.getActivity()).getString("ROOT_FOLDER", null));
    }
}
