/*
 * Shows Wi-Fi and mobile network traffic history: for each direction it gives the average, peak,
 * total and latest rate, plus one throughput chart per network. In see-only mode (a SEE_ONLY
 * argument is present) it reads a stored list from HistoryBgActivity once at view creation.
 * Otherwise it registers with HistoryBgService as a listener and reads the service's live list,
 * first the whole list under a lock and then one new sample per onUpdate. Each sample goes through
 * addVal, which folds it into running sums, maxima and chart points, and updateLayout then posts
 * the formatted values to the UI through the Handler. onUpdate uses the views and Handler that
 * onCreateView creates.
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

public class NetFragmentHistoryBg extends SherlockFragment implements HistoryBgService.HistoryBgListener {

    /**
     * True when the fragment shows a saved snapshot instead of live service data; it also decides
     * whether the fragment registers as a listener.
     */
    private boolean mSeeOnly;
    /**
     * Count of samples folded into the sums, and the divisor for every average shown.
     */
    private int mDataSize;
    private View layout;
    private Handler mHandler;
    private TextView tvWifiRecvAvg, tvWifiRecvMax, tvWifiRecvTotal, tvWifiRecvLast, tvWifiSendAvg, tvWifiSendMax, tvWifiSendTotal, tvWifiSendLast,
            tvMobileRecvAvg, tvMobileRecvMax, tvMobileRecvTotal, tvMobileRecvLast, tvMobileSendAvg, tvMobileSendMax, tvMobileSendTotal, tvMobileSendLast;
    private TimeMonitorView timeMonitorViewWifi, timeMonitorViewMobile;
    /**
     * Newest sample, the source of the four "Last" fields.
     */
    private NetData netData;
    /**
     * The Avg fields hold sums of per-second rates until updateLayout divides them by mDataSize;
     * the Total fields sum raw byte counts.
     */
    private long mWifiRecvAvg, mWifiRecvMax, mWifiRecvTotal, mWifiSendAvg, mWifiSendMax, mWifiSendTotal, mMobileRecvAvg, mMobileRecvMax, mMobileRecvTotal, mMobileSendAvg, mMobileSendMax, mMobileSendTotal;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any non-null SEE_ONLY string selects see-only mode; getArguments must not return null
        // here.
        mSeeOnly = getArguments().getString("SEE_ONLY") != null;
        // Only live fragments register, and onDestroy unregisters under the same condition, so the
        // service's listener collection does not keep a destroyed fragment.
        if (!mSeeOnly)
            HistoryBgService.mListenersNet.add(this);
    }

    @Override
    public void onDestroy() {
        if (!mSeeOnly)
            HistoryBgService.mListenersNet.remove(this);
        super.onDestroy();
    }

    @Override
    @SuppressLint("UseSparseArrays")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A Handler built with no arguments is bound to the looper of the thread running
        // onCreateView, so the runnables updateLayout posts run on that thread whichever thread
        // calls onUpdate.
        mHandler = new Handler();
        layout = inflater.inflate(R.layout.net_fragment_history_layout, null);

        timeMonitorViewWifi = (TimeMonitorView) layout.findViewById(R.id.monitorviewWifi);
        timeMonitorViewWifi.clearValues();
        // 100 acts as a floor for the chart scale; addVal only ever raises maxVal.
        timeMonitorViewWifi.maxVal = 100;

        timeMonitorViewMobile = (TimeMonitorView) layout.findViewById(R.id.monitorviewMobile);
        timeMonitorViewMobile.clearValues();
        timeMonitorViewMobile.maxVal = 100;

        // Wifi
        tvWifiRecvAvg = (TextView) layout.findViewById(R.id.wifiRecvAvg);
        tvWifiRecvMax = (TextView) layout.findViewById(R.id.wifiRecvMax);
        tvWifiRecvLast = (TextView) layout.findViewById(R.id.wifiRecvLast);
        tvWifiRecvTotal = (TextView) layout.findViewById(R.id.wifiRecvTotal);

        tvWifiSendAvg = (TextView) layout.findViewById(R.id.wifiSendAvg);
        tvWifiSendMax = (TextView) layout.findViewById(R.id.wifiSendMax);
        tvWifiSendLast = (TextView) layout.findViewById(R.id.wifiSendLast);
        tvWifiSendTotal = (TextView) layout.findViewById(R.id.wifiSendTotal);

        // Mobile
        tvMobileRecvAvg = (TextView) layout.findViewById(R.id.mobileRecvAvg);
        tvMobileRecvMax = (TextView) layout.findViewById(R.id.mobileRecvMax);
        tvMobileRecvLast = (TextView) layout.findViewById(R.id.mobileRecvLast);
        tvMobileRecvTotal = (TextView) layout.findViewById(R.id.mobileRecvTotal);

        tvMobileSendAvg = (TextView) layout.findViewById(R.id.mobileSendAvg);
        tvMobileSendMax = (TextView) layout.findViewById(R.id.mobileSendMax);
        tvMobileSendLast = (TextView) layout.findViewById(R.id.mobileSendLast);
        tvMobileSendTotal = (TextView) layout.findViewById(R.id.mobileSendTotal);

        // Reset so that a recreated view does not add the whole history on top of the sums left by
        // an earlier view.
        mWifiRecvAvg = 0; mWifiRecvMax = 0; mWifiRecvTotal = 0;
        mWifiSendAvg = 0; mWifiSendMax = 0; mWifiSendTotal = 0;
        mMobileRecvAvg = 0; mMobileRecvMax = 0; mMobileRecvTotal = 0;
        mMobileSendAvg = 0; mMobileSendMax = 0; mMobileSendTotal = 0;

        if (mSeeOnly)
            updateFromBeginning(HistoryBgActivity.mBgData.netData);
        else {
            // Holds the service list's lock while iterating it, so other code that synchronizes on
            // the same list cannot change it during the replay.
            synchronized (HistoryBgService.mNetData) {
                updateFromBeginning(HistoryBgService.mNetData);
            }
        }

        return layout;
    }

    private void updateFromBeginning(List<NetData> netDataList) {
        mDataSize = netDataList.size();
        // With an empty list the counters stay at zero and no layout update is posted, so the text
        // views keep their layout defaults.
        if (mDataSize == 0) return;
        // The newest element is taken before the loop; the loop variable below shadows this field.
        netData = netDataList.get(mDataSize-1);

        for (NetData netData : netDataList)
            addVal(netData);

        updateLayout();
    }

    @Override
    public void onUpdate(boolean sleeped) {
        // After a sleep, the sums, maxima and both charts are cleared and the full service list is
        // replayed, replacing all incremental state.
        if (sleeped) {
            mWifiRecvAvg = 0; mWifiRecvMax = 0; mWifiRecvTotal = 0;
            mWifiSendAvg = 0; mWifiSendMax = 0; mWifiSendTotal = 0;
            mMobileRecvAvg = 0; mMobileRecvMax = 0; mMobileRecvTotal = 0;
            mMobileSendAvg = 0; mMobileSendMax = 0; mMobileSendTotal = 0;

            timeMonitorViewWifi.clearValues();
            timeMonitorViewMobile.clearValues();
            updateFromBeginning(HistoryBgService.mNetData);
        } else {
            // Otherwise only the newest element is added. mDataSize comes from the list size, so
            // the averages divide by the full sample count, which matches the sums only if one
            // element was appended since the last call.
            mDataSize = HistoryBgService.mNetData.size();
            netData = HistoryBgService.mNetData.get(mDataSize- 1);
            addVal(netData);
            updateLayout();
        }
    }

    private void addVal(NetData netData) {
        // Scales a sample's byte count to bytes per second. For example, updateInterval 2000 ms
        // gives a multiplier of 0.5, so 500 received bytes become 250 B/s, which is added to the
        // average sum and compared with the maximum.
        double multiplier = 1000D / netData.updateInterval;

        // Wifi
        long speedSecond = (long) (netData.receiveBytesWifi * multiplier);
        mWifiRecvAvg += speedSecond;
        mWifiRecvMax = Math.max(mWifiRecvMax, speedSecond);
        mWifiRecvTotal += netData.receiveBytesWifi;

        speedSecond = (long) (netData.sentBytesWifi * multiplier);
        mWifiSendAvg += speedSecond;
        mWifiSendMax = Math.max(mWifiSendMax, speedSecond);
        mWifiSendTotal += netData.sentBytesWifi;

        // Mobile
        speedSecond = (long) (netData.receiveBytesMobile * multiplier);
        mMobileRecvAvg += speedSecond;
        mMobileRecvMax = Math.max(mMobileRecvMax, speedSecond);
        mMobileRecvTotal += netData.receiveBytesMobile;

        speedSecond = (long) (netData.sentBytesMobile * multiplier);
        mMobileSendAvg += speedSecond;
        mMobileSendMax = Math.max(mMobileSendMax, speedSecond);
        mMobileSendTotal += netData.sentBytesMobile;

        // Chart
        long wifiThrough = (long) (netData.receiveBytesWifi * multiplier + netData.sentBytesWifi * multiplier);
        timeMonitorViewWifi.maxVal = Math.max(timeMonitorViewWifi.maxVal, wifiThrough);
        timeMonitorViewWifi.addValue(new TimeValue(netData.timestamp, wifiThrough));

        long mobileThrough = (long) (netData.receiveBytesMobile * multiplier + netData.sentBytesMobile * multiplier);
        timeMonitorViewMobile.maxVal = Math.max(timeMonitorViewMobile.maxVal, mobileThrough);
        timeMonitorViewMobile.addValue(new TimeValue(netData.timestamp, mobileThrough));
    }

    private void updateLayout() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Drops the update if the fragment has lost its activity or been detached before
                // the posted runnable ran.
                if (getActivity() == null || isDetached())
                    return;

                // Average and maximum are already per-second values, so they are passed with 1000
                // ms as the interval. The "Last" fields pass the raw byte count with the sample's
                // own interval, so every call gives a byte count and the milliseconds it covers.
                tvWifiRecvAvg.setText(StringUtils.getSpeedSecond(mWifiRecvAvg/mDataSize, 1000));
                tvWifiRecvMax.setText(StringUtils.getSpeedSecond(mWifiRecvMax, 1000));
                tvWifiRecvTotal.setText(StringUtils.getMemoryFromBytesPrecision(mWifiRecvTotal));
                tvWifiRecvLast.setText(StringUtils.getSpeedSecond(netData.receiveBytesWifi, netData.updateInterval));

                tvWifiSendAvg.setText(StringUtils.getSpeedSecond(mWifiSendAvg/mDataSize, 1000));
                tvWifiSendMax.setText(StringUtils.getSpeedSecond(mWifiSendMax, 1000));
                tvWifiSendTotal.setText(StringUtils.getMemoryFromBytesPrecision(mWifiSendTotal));
                tvWifiSendLast.setText(StringUtils.getSpeedSecond(netData.sentBytesWifi, netData.updateInterval));

                tvMobileRecvAvg.setText(StringUtils.getSpeedSecond(mMobileRecvAvg/mDataSize, 1000));
                tvMobileRecvMax.setText(StringUtils.getSpeedSecond(mMobileRecvMax, 1000));
                tvMobileRecvTotal.setText(StringUtils.getMemoryFromBytesPrecision(mMobileRecvTotal));
                tvMobileRecvLast.setText(StringUtils.getSpeedSecond(netData.receiveBytesMobile, netData.updateInterval));

                tvMobileSendAvg.setText(StringUtils.getSpeedSecond(mMobileSendAvg/mDataSize, 1000));
                tvMobileSendMax.setText(StringUtils.getSpeedSecond(mMobileSendMax, 1000));
                tvMobileSendTotal.setText(StringUtils.getMemoryFromBytesPrecision(mMobileSendTotal));
                tvMobileSendLast.setText(StringUtils.getSpeedSecond(netData.sentBytesMobile, netData.updateInterval));

                // Redraws both charts so the points and maxVal changes made in addVal become
                // visible.
                timeMonitorViewWifi.invalidate();
                timeMonitorViewMobile.invalidate();
            }
        });
    }
}
