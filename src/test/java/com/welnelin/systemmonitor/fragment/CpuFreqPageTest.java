/*
 * Checks CpuFreqFragment and CpuInfo.loadFrequencyTimes by rewriting the time_in_state file at
 * CpuInfo.timeInStatePath. Each line of that file holds a frequency and a time. The default
 * SharedPreferences hold a per-frequency baseline in milliseconds, keyed by the frequency, and
 * each shown time is the file's time minus that baseline. Tests change both the file and the
 * static path, so the file's content is saved before each test and both path and content are put
 * back after it.
 */
package com.welnelin.systemmonitor.fragment;

import static com.welnelin.systemmonitor.fragment.Pages.texts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.backend.CpuInfo;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

/** CPU frequencies page on the device stand-in's time_in_state (times in 10 ms units). */
@RunWith(RobolectricTestRunner.class)
public class CpuFreqPageTest {

    /**
     * Taken when the test object is built, before any test moves the static path, so it always
     * names the original file.
     */
    private final File timeInState = new File(CpuInfo.timeInStatePath);
    private String phone;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void keepPhone() throws Exception {
        phone = FileUtils.readFileToString(timeInState, "UTF-8");
    }

    @After
    public void restorePhone() throws Exception {
        // The path is restored first so that the following write lands in the original file.
        CpuInfo.timeInStatePath = timeInState.getPath();
        Pages.write(timeInState, phone);
    }

    @Test
    public void showsTimesSinceTheResetAndResetsOnConfirm() throws Exception {
        // 3000, 1000 and 6000 units are 30 s, 10 s and 60 s. With the 10000 ms baseline, 300000
        // shows 20 s, giving 60, 20 and 10 s out of 90 s: 67 %, 22 % and 11 %, longest first.
        Pages.write(timeInState, "300000 3000\n960000 1000\n2265600 6000\n");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("300000", 10000).commit();
        CpuFreqFragment page = Pages.host(new CpuFreqFragment());
        ViewGroup rows = (ViewGroup) page.getView().findViewById(R.id.cpu0);
        assertEquals(asList("2.3GHz", "300MHz", "960MHz"), texts(rows, R.id.tvFreq));
        assertEquals(asList("01m00s", "00m20s", "00m10s"), texts(rows, R.id.tvFreqTime));
        assertEquals(asList("67%", "22%", "11%"), texts(rows, R.id.tvFreqPercentage));

        // Reset stores the current times as the new baselines. Raising 300000 by 500 units then
        // shows 5 s for it, while the unchanged states fall to zero and are not listed.
        shadowOf(page.getActivity()).clickMenuItem(R.id.resetFrequencies);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Pages.idle();
        Pages.write(timeInState, "300000 3500\n960000 1000\n2265600 6000\n");
        shadowOf(page.getActivity()).clickMenuItem(R.id.replay);
        assertEquals(asList("300MHz"), texts(rows, R.id.tvFreq));
        assertEquals(asList("00m05s"), texts(rows, R.id.tvFreqTime));
    }

    @Test
    public void showsNotFoundWithoutFrequencyStatistics() {
        // A kernel without CONFIG_CPU_FREQ_STAT has no stats folder.
        CpuInfo.timeInStatePath = "/sys/devices/system/cpu/cpu0/cpufreq/no_stats/time_in_state";
        CpuFreqFragment page = Pages.host(new CpuFreqFragment());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.freqsFileNotFound).getVisibility());
    }

    @Test
    public void tappingThePieWithoutStatesKeepsThePage() throws Exception {
        // 101 states of equal time: each is under 1 % and dropped, so no state is left
        String states = "";
        for (int i = 1; i <= 101; i++)
            states += i * 1000 + " 100\n";
        Pages.write(timeInState, states);
        CpuFreqFragment page = Pages.host(new CpuFreqFragment());
        // Tapping the pie with an empty state list must leave the page in place, with no rows.
        page.getView().findViewById(R.id.pie).performClick();
        assertEquals(0, ((ViewGroup) page.getView().findViewById(R.id.cpu0)).getChildCount());
    }

    @Test
    public void subtractsTheBaselineDropsSharesUnderOnePercentAndSortsLongestFirst() throws Exception {
        Pages.write(timeInState, "300000 50\n200000 1000\n100000 9000\n");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("200000", 4000).commit();
        List<CpuInfo.FrequencyTime> times = CpuInfo.loadFrequencyTimes(app);
        // 90000 and 10000 - 4000 ms stay; 500 ms (0.5%) and the deep sleep of 0 are dropped.
        assertEquals(2, times.size());
        assertEquals(100000, times.get(0).frequency);
        assertEquals(90000, times.get(0).time);
        // Percentages are shares of the kept entries only: 90000 and 6000 out of 96000 ms give
        // 93.75 % and 6.25 %, and the dropped 500 ms stays out of the total.
        assertEquals(93.75f, times.get(0).percentage, 0.001f);
        assertEquals(200000, times.get(1).frequency);
        assertEquals(6000, times.get(1).time);
        assertEquals(6.25f, times.get(1).percentage, 0.001f);
    }
}
