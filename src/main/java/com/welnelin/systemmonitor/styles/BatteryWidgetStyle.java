/*
 * Supplies fixed sample text and resource ids for a battery widget style, shown as a percentage.
 * No value is measured: the percent, the time and the duration are literal strings returned by
 * each call.
 */
package com.welnelin.systemmonitor.styles;

import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.R;

public final class BatteryWidgetStyle extends WidgetStyle {

    @Override
    public int getTitle() {
        return R.string.battery_title;
    }

    @Override
    public CharSequence getValueText() {
        return "66%";
    }

    @Override
    public CharSequence getFirstDetail() {
        return "08:14, Tomorrow";
    }

    @Override
    public CharSequence getSecondDetail() {
        return "15 hours 15 minutes";
    }

    @Override
    public CharSequence getThirdDetail() {
        // The third detail is blank, matching a fourth label that points at R.string.empty.
        return "";
    }

    @Override
    public int getLineColor() {
        return R.color.lineColor;
    }

    @Override
    public int getFillColor() {
        return R.color.fillColor;
    }

    @Override
    public int getGridColor() {
        return R.color.gridColor;
    }

    @Override
    public int getFirstLabel() {
        // The first label reuses the battery title string.
        return R.string.battery_title;
    }

    @Override
    public int getSecondLabel() {
        return R.string.battery_empty_at;
    }

    @Override
    public int getThirdLabel() {
        return R.string.battery_empty_in;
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
