/*
 * Checks CacheFragment and AppCacheLoader on real package folders created under /data/data. app
 * registers a package label through Pages.install, then writes a 4096-byte files/kept file and a
 * cache/c file of the given size. open hosts the page, passes the root prompt and waits for the
 * first scan; confirm presses yes on the latest dialog and then runs pending main-thread work.
 * Scans and clears finish asynchronously, so every check after an action goes through waitForApps,
 * which polls until the progress view is gone and the row count matches. Every folder created is
 * listed in made and deleted after the test.
 */
package com.welnelin.systemmonitor.fragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.backend.AppCacheLoader;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** App cache page on package folders under the device stand-in's /data/data, cleared as root. */
@RunWith(RobolectricTestRunner.class)
public class CachePageTest {

    /**
     * An absolute path on the machine running the tests; folders are created here directly.
     */
    private static final File DATA = new File("/data/data");
    /**
     * Holds the package and external folders that removeFolders deletes; it is filled by app and
     * by the external storage test.
     */
    private final List<File> made = new ArrayList<>();
    private CacheFragment page;
    private ListView list;

    @After
    public void removeFolders() {
        for (File folder : made)
            FileUtils.deleteQuietly(folder);
    }

    /**
     * Returns the cache file so tests can check that it was deleted; the files/kept file sits
     * outside cache and must survive a clear.
     */
    private File app(String packageName, String label, int cacheBytes) throws Exception {
        Pages.install(packageName, label);
        File folder = new File(DATA, packageName);
        made.add(folder);
        Pages.write(new File(folder, "files/kept"), 4096);
        return Pages.write(new File(folder, "cache/c"), cacheBytes);
    }

    private void open() throws Exception {
        page = Pages.host(new CacheFragment());
        // The page waits behind the root prompt, and only the askRootStart click starts the scan.
        page.loadIfNeeded();
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.askRootPermissions).getVisibility());
        page.getView().findViewById(R.id.askRootStart).performClick();
        list = (ListView) page.getView().findViewById(android.R.id.list);
        waitForApps(-1);
    }

    /** Waits for a finished load (of count apps, unless count is -1) and returns their titles. */
    private List<String> waitForApps(final int count) throws Exception {
        final View progress = page.getView().findViewById(android.R.id.progress);
        // The count check matters after a clear, when the progress view may already be hidden
        // while the adapter still holds the old rows.
        Pages.waitFor(() -> progress.getVisibility() == View.GONE
                && (count < 0 || list.getAdapter().getCount() == count));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(Pages.text(list.getAdapter().getView(i, null, list), android.R.id.text1));
        return titles;
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Pages.idle();
    }

    @Test
    public void listsCachesAndClearsOneThenASelection() throws Exception {
        File alpha = app("com.example.alpha", "Alpha", 8192);
        app("com.example.beta", "Beta", 24576);
        File gamma = app("com.example.gamma", "Gamma", 4096);
        File delta = app("com.example.delta", "Delta", 12288);
        open();
        // Rows are sorted by cache size, largest first: Beta 24576, Delta 12288, Alpha 8192, Gamma
        // 4096.
        assertEquals(asList("Beta", "Delta", "Alpha", "Gamma"), waitForApps(4));
        assertEquals("4 apps containing cache", Pages.text(page.getView(), R.id.cacheNumApps));
        // Only cache files count: 8192 + 24576 + 4096 + 12288 = 49152 bytes, shown as 48KB, while
        // the 4096-byte kept files add nothing.
        assertEquals("48KB can be cleaned", Pages.text(page.getView(), R.id.cacheTotalSize));
        assertEquals("12KB", Pages.text(list.getAdapter().getView(1, null, list), android.R.id.text2));

        // Row 1 is Delta, and its own delete button clears just that package once confirmed.
        list.getAdapter().getView(1, null, list).findViewById(R.id.delete).performClick();
        confirm();
        assertEquals(asList("Beta", "Alpha", "Gamma"), waitForApps(3));
        assertFalse(delta.exists());
        assertTrue(new File(DATA, "com.example.delta/files/kept").exists());

        // After Delta is gone, rows 1 and 2 are Alpha and Gamma; tapping a row selects it, and the
        // action-mode delete then asks about the whole selection.
        list.getAdapter().getView(1, null, list).findViewById(R.id.cacheItemLayout).performClick();
        list.getAdapter().getView(2, null, list).findViewById(R.id.cacheItemLayout).performClick();
        page.onActionItemClicked(null, new RoboMenuItem(R.id.delete));
        assertEquals("Are you sure that you want to clear the cache of Alpha and Gamma?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        assertEquals(asList("Beta"), waitForApps(1));
        assertFalse(alpha.exists() || gamma.exists());
    }

    @Test
    public void clearsAllAfterConfirming() throws Exception {
        app("com.example.alpha", "Alpha", 8192);
        File beta = app("com.example.beta", "Beta", 4096);
        open();
        page.getView().findViewById(R.id.deleteAll).performClick();
        confirm();
        waitForApps(0);
        assertFalse(beta.exists());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.empty).getVisibility());
        assertEquals("0 apps containing cache", Pages.text(page.getView(), R.id.cacheNumApps));
    }

    @Test
    public void refreshScansAgain() throws Exception {
        app("com.example.alpha", "Alpha", 8192);
        open();
        // Beta is written after the first scan, so it appears only because onRefresh scans again;
        // Alpha at 8192 bytes still sorts before Beta at 4096.
        app("com.example.beta", "Beta", 4096);
        page.onRefresh();
        assertEquals(asList("Alpha", "Beta"), waitForApps(-1));
    }

    @Test
    public void aClearOutlivingThePageViewEndsQuietly() throws Exception {
        File alpha = app("com.example.alpha", "Alpha", 8192);
        open();
        page.getView().findViewById(R.id.deleteAll).performClick();
        // Yes is pressed without idling, so the detach committed next runs while the clear is
        // still in progress.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // queued right behind the yes, so the view goes while the clear runs
        page.getFragmentManager().beginTransaction().detach(page).commit();
        // The removal of the cache file shows that the clear ran; the sleep and idle let its
        // completion reach the detached page, after which the latest dialog must no longer be
        // showing.
        Pages.waitFor(() -> !alpha.exists());
        Thread.sleep(500);
        Pages.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutRootSaysSo() {
        page = Pages.host(new CacheFragment());
        // A result holding only the placeholder entry is how a scan without root access ends.
        page.onLoadFinished(null, asList(AppCacheLoader.placeholderEntry));
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.empty).getVisibility());
        assertEquals("No SuperUser permissions.", Pages.text(page.getView(), R.id.empty));
    }

    @Test
    public void sizesAreKilobytesOfBothCacheFoldersAddedPerPackageLargestFirst() throws Exception {
        File external = new File("/data/media/0");
        made.add(external);
        // External storage points at /data/media/0, so the loader also finds per-package caches
        // under Android/data there.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(external.getPath()));
        app("com.example.alpha", "Alpha", 8192);
        app("com.example.beta", "Beta", 4096);
        // Beta's 12288 external bytes are added to its 4096 internal ones, 16384 in all, which
        // puts it ahead of Alpha's 8192.
        Pages.write(new File(external, "Android/data/com.example.beta/cache/c"), 12288);
        // loadInBackground is called directly on the test thread, so its result can be checked
        // without going through the page.
        List<AppCacheLoader.CacheEntry> entries = new AppCacheLoader(
                Pages.host(new CacheFragment()).getActivity()).loadInBackground();
        assertEquals(2, entries.size());
        assertEquals("com.example.beta", entries.get(0).packageName);
        assertEquals(16384, entries.get(0).size);
        assertEquals("com.example.alpha", entries.get(1).packageName);
        assertEquals(8192, entries.get(1).size);
    }
}
