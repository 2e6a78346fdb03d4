/*
 * Supplies fixed sample text and resource ids for a CPU widget style, shown as a percentage. The
 * usage figure and the three frequencies are literal strings, not readings. Colors use the shared
 * line, fill and grid resources that the battery style also uses.
 */
package com.welnelin.systemmonitor.styles;

import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.R;

public final class CpuWidgetStyle extends WidgetStyle {

    @Override
    public CharSequence getValueText() {
        return "75%";
    }

    @Override
    public CharSequence getFirstDetail() {
        return "800MHz";
    }

    @Override
    public CharSequence getSecondDetail() {
        return "1.2GHz";
    }

    @Override
    public CharSequence getThirdDetail() {
        return "400MHz";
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
        return R.string.cpuUsage;
    }

    @Override
    public int getSecondLabel() {
        return R.string.cpuFrequency;
    }

    /**
     * These two labels name the second and third frequency details.
     */
    @Override
    public int getThirdLabel() {
        return R.string.max;
    }

    @Override
    public int getFourthLabel() {
        return R.string.min;
    }

    @Override
    public int getTitle() {
        return R.string.cpu_title;
    }

    @Override
    public int getLabelType() {
        return MonitorView.LabelType.PERCENT;
    }
}
