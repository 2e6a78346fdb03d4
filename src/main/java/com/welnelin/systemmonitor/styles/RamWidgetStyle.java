/*
 * Supplies a RAM widget's look and readings as WidgetStyle overrides: title and label string ids,
 * ram* colour ids, a PERCENT label type, and fixed value and detail strings that do not follow the
 * device's memory.
 */
package com.welnelin.systemmonitor.styles;

import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.R;

/**
 * The RAM style fills all four slots, and its text values are constant strings.
 */
public final class RamWidgetStyle extends WidgetStyle {

    @Override
    public int getTitle() {
        return R.string.ram_title;
    }

    @Override
    public CharSequence getValueText() {
        // The 50% matches used over total memory, 500 / 1000MB.
        return "50%";
    }

    @Override
    public CharSequence getFirstDetail() {
        // This used figure sits under the usedRam label in the second slot.
        return "500MB";
    }

    @Override
    public CharSequence getSecondDetail() {
        // This available figure sits under the availableRam label in the third slot.
        return "500MB";
    }

    /**
     * The total under the fourth label is used plus available: 500 + 500 = 1000MB.
     */
    @Override
    public CharSequence getThirdDetail() {
        return "1000MB";
    }

    @Override
    public int getLineColor() {
        return R.color.ramLineColor;
    }

    @Override
    public int getFillColor() {
        return R.color.ramFillColor;
    }

    @Override
    public int getGridColor() {
        return R.color.ramGridColor;
    }

    @Override
    public int getFirstLabel() {
        return R.string.cpuUsage;
    }

    @Override
    public int getSecondLabel() {
        return R.string.usedRam;
    }

    @Override
    public int getThirdLabel() {
        return R.string.availableRam;
    }

    @Override
    public int getFourthLabel() {
        return R.string.totalRam;
    }

    @Override
    public int getLabelType() {
        // PERCENT matches the percentage in the value text.
        return MonitorView.LabelType.PERCENT;
    }
}
