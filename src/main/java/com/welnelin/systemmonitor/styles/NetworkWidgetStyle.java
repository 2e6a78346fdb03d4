/*
 * Supplies fixed sample text and resource ids for a network widget style with network-specific
 * colors. It is the only style here using LabelType.VALUE rather than PERCENT, since its main
 * figure is a rate. The sample 100KB/s throughput equals the 50KB/s receive plus the 50KB/s send
 * detail.
 */
package com.welnelin.systemmonitor.styles;

import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.R;

public final class NetworkWidgetStyle extends WidgetStyle {

    @Override
    public int getTitle() {
        return R.string.network_title;
    }

    @Override
    public CharSequence getValueText() {
        return "100KB/s";
    }

    @Override
    public CharSequence getFirstDetail() {
        return "50KB/s";
    }

    @Override
    public CharSequence getSecondDetail() {
        return "50KB/s";
    }

    @Override
    public CharSequence getThirdDetail() {
        // The third detail is blank, with a fourth label pointing at R.string.empty.
        return "";
    }

    @Override
    public int getLineColor() {
        return R.color.networkLineColor;
    }

    @Override
    public int getFillColor() {
        return R.color.networkFillColor;
    }

    @Override
    public int getGridColor() {
        return R.color.networkGridColor;
    }

    @Override
    public int getFirstLabel() {
        return R.string.through;
    }

    @Override
    public int getSecondLabel() {
        return R.string.receive;
    }

    @Override
    public int getThirdLabel() {
        return R.string.send;
    }

    @Override
    public int getFourthLabel() {
        return R.string.empty;
    }

    @Override
    public int getLabelType() {
        return MonitorView.LabelType.VALUE;
    }
}
