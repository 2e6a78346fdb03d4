/*
 * Describes the preview shown for one kind of widget. Each subclass answers the abstract getters,
 * and the final methods pass those answers on under the names the configuration screen reads.
 * Being final, the wrappers cannot be overridden, so the screen always gets exactly what the
 * abstract getter returns.
 */
package com.welnelin.systemmonitor.styles;

/**
 * What the widget configuration screen shows in its preview for one kind of widget: the title,
 * the four stat labels with sample texts, the graph colours and the label type. The screen reads
 * them under the names below; each kind answers through the getters it overrides.
 */
public abstract class WidgetStyle {

    /**
     * The title and the labels are string resource ids, while the value and detail getters return
     * the sample texts themselves.
     */
    public abstract int getTitle();
    public abstract CharSequence getValueText();
    public abstract CharSequence getFirstDetail();
    public abstract CharSequence getSecondDetail();
    public abstract CharSequence getThirdDetail();
    /**
     * Colours come back as resource ids, which the wrappers pass on under names ending in Res.
     */
    public abstract int getLineColor();
    public abstract int getFillColor();
    public abstract int getGridColor();
    public abstract int getFirstLabel();
    public abstract int getSecondLabel();
    public abstract int getThirdLabel();
    public abstract int getFourthLabel();
    public abstract int getLabelType();

    public final int getTitleRes() {
        return getTitle();
    }

    /**
     * Text index 0 is the value text, so detail n lands at text index n.
     */
    public final CharSequence getStatText0() {
        return getValueText();
    }

    public final CharSequence getStatText1() {
        return getFirstDetail();
    }

    public final CharSequence getStatText2() {
        return getSecondDetail();
    }

    public final CharSequence getStatText3() {
        return getThirdDetail();
    }

    /**
     * Titles count from 0, so the first label is title 0 and the fourth is title 3.
     */
    public final int getStatTitle0() {
        return getFirstLabel();
    }

    public final int getStatTitle1() {
        return getSecondLabel();
    }

    public final int getStatTitle2() {
        return getThirdLabel();
    }

    public final int getStatTitle3() {
        return getFourthLabel();
    }

    public final int getLineColorRes() {
        return getLineColor();
    }

    public final int getFillColorRes() {
        return getFillColor();
    }

    public final int getGridColorRes() {
        return getGridColor();
    }
}
