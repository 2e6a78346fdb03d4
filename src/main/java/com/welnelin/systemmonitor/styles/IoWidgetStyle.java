/*
 * Supplies fixed sample text and resource ids for a disk I/O widget style, shown as a percentage.
 * The usage figure and the read and write rates are literal strings. It uses its own io color
 * resources, while its first label reuses R.string.cpuUsage.
 */
package com.welnelin.systemmonitor.styles;

import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.R;

public final class IoWidgetStyle extends WidgetStyle {

    @Override
    public int getTitle() {
        return R.string.io_title;
    }

    @Override
    public CharSequence getValueText() {
        return "70%";
    }

    @Override
    public CharSequence getFirstDetail() {
        return "1.4MB/s";
    }

    @Override
    public CharSequence getSecondDetail() {
        return "8.3MB/s";
    }

    @Override
    public CharSequence getThirdDetail() {
        // The third detail is blank, with a fourth label pointing at R.string.empty.
        return "";
    }

    @Override
    public int getLineColor() {
        return R.color.ioLineColor;
    }

    @Override
    public int getFillColor() {
        return R.color.ioFillColor;
    }

    @Override
    public int getGridColor() {
        return R.color.ioGridColor;
    }

    @Override
    public int getFirstLabel() {
        return R.string.cpuUsage;
    }

    @Override
    public int getSecondLabel() {
        return R.string.read;
    }

    @Override
    public int getThirdLabel() {
        return R.string.write;
    }

    @Override
    public int getFourthLabel() {
        return R.string.empty;
    }

    @Override
    public int getLabelType() {
        return MonitorView.LabelType.PERCENT;
    }
}
