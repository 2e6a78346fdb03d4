/*
 * Runs the top apps page against real processes started on this machine and against fake installed
 * packages. Processes are launched with argv[0] set to a package-like name, and the page's stats
 * thread fills AppListAdapter.items in the background while waitFor idles the looper until the
 * expected names appear. The other tests set items directly to check header sorting and the
 * shutdown of the adapter's icon threads. The @After method removes the page, joins its stats
 * threads and kills the started processes, in that order.
 */
package com.welnelin.systemmonitor.fragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.welnelin.systemmonitor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Top apps page on this machine's processes, seen through the device stand-in's ps. */
@RunWith(RobolectricTestRunner.class)
public class TopAppsPageTest {

    private final List<Process> started = new ArrayList<>();
    private TopAppsBaseFragment page;

    @After
    public void stopPageAndProcesses() throws InterruptedException {
        // Pausing the page ends its stats thread after the current cycle.
        if (page.isAdded())
            page.getFragmentManager().beginTransaction().remove(page).commitNow();
        // Joining waits for every running TopAppsStatsThread, so no thread from this test is still
        // sampling during the next one.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof TopAppsStatsThread)
                thread.join();
        for (Process process : started)
            process.destroy();
    }

    /** Starts a process whose name (argv[0]) is name. */
    private void start(String name) throws Exception {
        // exec -a replaces bash with sleep under the given argv[0], so the process list shows the
        // name, and sleep 60 keeps it alive for the whole test.
        started.add(new ProcessBuilder("bash", "-c", "exec -a " + name + " sleep 60").start());
    }

    /**
     * Returns the names in the adapter's current order, which is also what sortBy reads.
     */
    private static List<String> names(AppListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (CacheItem item : adapter.items)
            names.add(item.name);
        return names;
    }

    /**
     * Returns the first item with that name, or null when it is not listed.
     */
    private static CacheItem row(AppListAdapter adapter, String name) {
        for (CacheItem item : adapter.items)
            if (item.name.equals(name))
                return item;
        return null;
    }

    @Test
    public void listsRunningAppsOpensTheirDetailsAndShowsAllProcessesOnRequest() throws Exception {
        Pages.install("com.example.alpha", "Alpha");
        Pages.install("com.example.beta", "Beta");
        start("com.example.alpha");
        // The part after the colon becomes the row's process name, which is asserted as "remote"
        // under the Beta label.
        start("com.example.beta:remote");
        start("plainproc");
        page = Pages.host(new TopAppsBaseFragment());
        final AppListAdapter adapter = (AppListAdapter) page.getListAdapter();
        Pages.waitFor(() -> names(adapter).containsAll(asList("Alpha", "Beta")));
        // A process whose name matches no installed package stays hidden while showAllProcesses is
        // off.
        assertFalse(names(adapter).contains("plainproc"));

        int beta = adapter.items.indexOf(row(adapter, "Beta"));
        View betaRow = adapter.getView(beta, null, page.getListView());
        assertEquals("Beta", Pages.text(betaRow, R.id.topAppName));
        assertEquals("remote", Pages.text(betaRow, R.id.topAppProcessName));
        assertTrue(Pages.text(betaRow, R.id.topAppUsageCpu).endsWith("%"));
        // The size of a live sleep process should be positive whatever its exact value, so only
        // the sign is checked.
        assertTrue(row(adapter, "Beta").size > 0);
        assertTrue(Pages.text(betaRow, R.id.topAppUsageNet).endsWith("/s"));

        adapter.getView(adapter.items.indexOf(row(adapter, "Alpha")), null, page.getListView())
                .performClick();
        Intent details = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // Clicking a row opens the system's app details screen for that row's package, given as a
        // package: URI.
        assertEquals("package:com.example.alpha", details.getDataString());

        shadowOf(page.getActivity()).clickMenuItem(R.id.menu_show_all_processes);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(page.getActivity())
                .getBoolean("showAllProcesses", false));
        // Turning the preference on only takes effect on a later sampling cycle, so the test waits
        // for the hidden process to appear.
        Pages.waitFor(() -> names(adapter).contains("plainproc"));
        assertNull(row(adapter, "plainproc").packageName);
        // Drawing a row whose packageName is null must not throw, and that is the only thing this
        // call checks.
        adapter.getView(adapter.items.indexOf(row(adapter, "plainproc")), null, page.getListView());
    }

    @Test
    public void eachHeaderSortsByItsColumn() {
        page = Pages.host(new TopAppsBaseFragment());
        AppListAdapter adapter = (AppListAdapter) page.getListAdapter();
        // With items a (5%, 300, 20), b (50%, 100, 10) and c (20%, 200, 30), each header gives a
        // different order.
        adapter.items = new ArrayList<>(asList(item("a", 5, 300, 20), item("b", 50, 100, 10),
                item("c", 20, 200, 30)));
        // RAM sorts by size descending (300, 200, 100), CPU time by trafficBytes descending (30,
        // 20, 10), name ascending, and CPU by percent descending (50, 20, 5).
        assertEquals("acb", sortBy(page, adapter, R.id.buttonRAM));
        assertEquals("cab", sortBy(page, adapter, R.id.buttonCPUTIME));
        assertEquals("abc", sortBy(page, adapter, R.id.buttonName));
        assertEquals("bca", sortBy(page, adapter, R.id.buttonCPU));
    }

    @Test
    public void aDestroyedPageEndsItsIconThreads() throws Exception {
        // The threads alive before the page exists are taken as a snapshot, so only threads
        // started afterwards are checked.
        final Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        Pages.install("com.example.alpha", "Alpha");
        page = Pages.host(new TopAppsBaseFragment());
        AppListAdapter adapter = (AppListAdapter) page.getListAdapter();
        CacheItem alpha = item("Alpha", 5, 300, 20);
        alpha.packageName = "com.example.alpha";
        adapter.items = new ArrayList<>(asList(alpha));
        // the row's icon load starts the adapter's icon threads
        adapter.getView(0, null, page.getListView());
        // Removing the page destroys it, and that must shut down the executor threads started by
        // the icon load.
        page.getFragmentManager().beginTransaction().remove(page).commitNow();
        // Executors name their default threads pool-N-thread-M, so the wait ends once no new
        // thread with that prefix remains.
        Pages.waitFor(() -> {
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (!before.contains(thread) && thread.getName().startsWith("pool-"))
                    return false;
            return true;
        });
    }

    private static CacheItem item(String name, float percent, long size, long trafficBytes) {
        CacheItem item = new CacheItem();
        item.name = name;
        item.percent = percent;
        item.size = size;
        item.trafficBytes = trafficBytes;
        return item;
    }

    /**
     * The header click sorts adapter.items in place, and the names are joined into one string to
     * compare whole orders.
     */
    private static String sortBy(TopAppsBaseFragment page, AppListAdapter adapter, int header) {
        page.getView().findViewById(header).performClick();
        String order = "";
        for (CacheItem item : adapter.items)
            order += item.name;
        return order;
    }
}
