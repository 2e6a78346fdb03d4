/*
 * Shows RAM usage history as average, minimum, maximum and latest usage, plus a chart. In see-only
 * mode (a SEE_ONLY argument is present) it reads a stored list once. Otherwise it registers with
 * HistoryBgService and replays the service list under a lock, then adds the newest sample on each
 * onUpdate. addVal folds each sample into the statistics and the chart, and updateLayout posts the
 * formatted text to the UI through a Handler created in onCreateView.
 */
package com.welnelin.systemmonitor.historybg;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.welnelin.systemmonitor.TimeMonitorView;
import com.welnelin.systemmonitor.backend.StringUtils;
import com.welnelin.systemmonitor.battery.TimeValue;
import com.welnelin.systemmonitor.lib.R;

import java.util.List;

public class RamFragmentHistoryBg extends SherlockFragment implements HistoryBgService.HistoryBgListener {

    private boolean mSeeOnly;
    private int mDataSize;
    private View layout;
    private Handler mHandler;
    private TextView tvUsageAvg, tvUsageMin, tvUsageMax, tvUsageLast;

    private TimeMonitorView timeMonitorView;
    private RamData ramData;
    /**
     * mUsageAvg is a running sum until updateLayout divides it by mDataSize.
     */
    private float mUsageAvg, mUsageMin, mUsageMax;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSeeOnly = getArguments().getString("SEE_ONLY") != null;
        if (!mSeeOnly)
            HistoryBgService.mListenersRam.add(this);
    }

    @Override
    public void onDestroy() {
        if (!mSeeOnly)
            HistoryBgService.mListenersRam.remove(this);
        super.onDestroy();
    }

    @Override
    @SuppressLint("UseSparseArrays")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mHandler = new Handler();
        layout = inflater.inflate(R.layout.ram_fragment_history_layout, null);

        timeMonitorView = (TimeMonitorView) layout.findViewById(R.id.monitorview);
        timeMonitorView.clearValues();

        tvUsageAvg = (TextView) layout.findViewById(R.id.usageAvg);
        tvUsageMin = (TextView) layout.findViewById(R.id.usageMin);
        tvUsageMax = (TextView) layout.findViewById(R.id.usageMax);
        tvUsageLast = (TextView) layout.findViewById(R.id.usageLast);

        // Min starts at 100 and max at 0, so the first sample in the 0–100 range sets both.
        mUsageAvg = 0; mUsageMin = 100; mUsageMax = 0;

        if (mSeeOnly)
            updateFromBeginning(HistoryBgActivity.mBgData.ramData);
        else {
            synchronized (HistoryBgService.mRamData) {
                updateFromBeginning(HistoryBgService.mRamData);
            }
        }

        return layout;
    }

    private void updateFromBeginning(List<RamData> ramDataList) {
        mDataSize = ramDataList.size();
        // With an empty list nothing is posted and the text views keep their layout defaults.
        if (mDataSize == 0) return;
        ramData = ramDataList.get(mDataSize-1);

        for (RamData ramData : ramDataList)
            addVal(ramData);

        updateLayout();
    }

    @Override
    public void onUpdate(boolean sleeped) {
        // The sleeped flag is ignored here: the newest sample is always appended, with no reset or
        // replay.
        mDataSize = HistoryBgService.mRamData.size();
        ramData = HistoryBgService.mRamData.get(mDataSize-1);
        addVal(ramData);
        updateLayout();
    }

    private void addVal(RamData ramData) {
        mUsageAvg += ramData.usage;
        mUsageMin = Math.min(mUsageMin, ramData.usage);
        mUsageMax = Math.max(mUsageMax, ramData.usage);
        // Usage is plotted as given; this fragment sets no maxVal on its chart.
        timeMonitorView.addValue(new TimeValue(ramData.timestamp, ramData.usage));
    }

    private void updateLayout() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || isDetached())
                    return;

                // The average is the sum divided by the count. For example, samples 40, 50 and 60
                // give 150 / 3 = 50.
                tvUsageAvg.setText(StringUtils.getPercentage(mUsageAvg/mDataSize));
                tvUsageMax.setText(StringUtils.getPercentage(mUsageMax));
                tvUsageMin.setText(StringUtils.getPercentage(mUsageMin));
                tvUsageLast.setText(StringUtils.getPercentage(ramData.usage));
                timeMonitorView.invalidate();
            }
        });
    }
}
