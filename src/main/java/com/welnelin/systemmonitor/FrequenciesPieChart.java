/*
 * Draws a pie of the list given to setSlices, starting at twelve o'clock and going clockwise, each
 * slice sweeping its percentage times 3.6 degrees. setSlices copies the list, stores the selection
 * and asks for a redraw, and onDraw reads only those fields, so the chart changes only through
 * setSlices. The selected slice keeps the full radius while the others shrink. When asked, a disc
 * in that slice's colour covers the centre and shows the slice's label and detail text.
 */
package com.welnelin.systemmonitor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Pie of shares, one slice per entry in list order, coloured from the shared palette. The selected
 * slice stands out from the others, and its label can be shown in the middle.
 */
public class FrequenciesPieChart extends View {

    /**
     * Palette shared with the pages' rows: [i][0] is the slice colour (and the selected row's
     * background), [i][1] a darker shade for row text. The last pair is grey.
     */
    public static int[][] colors = {
            {0xFF33B5E5, 0xFF0077AA},
            {0xFFAA66CC, 0xFF8833BB},
            {0xFF99CC00, 0xFF558800},
            {0xFFFFBB33, 0xFFCC6600},
            {0xFFFF4444, 0xFFCC0000},
            {0xFF2BB3A3, 0xFF117766},
            {0xFFE56BA3, 0xFFAA3366},
            {0xFF999999, 0xFF555555},
    };

    public static class PieSlice {
        public String label;
        /** The detail text: a time or a size. */
        public String timeText;
        /**
         * A share in percent: 25 sweeps 90 degrees, and shares that add up to 100 close the
         * circle.
         */
        public float percentage;
        /** The raw value: a time or a size. */
        public long time;
    }

    private List<PieSlice> slices = new ArrayList<PieSlice>();
    private int selectedIndex;
    private boolean showLabel;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public FrequenciesPieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setSlices(List<PieSlice> slices, int selectedIndex, boolean showLabel) {
        // Copied, so later changes to the caller's list don't show until the next setSlices call.
        this.slices = new ArrayList<PieSlice>(slices);
        // May be out of range, e.g. -1: then no slice is enlarged and onDraw shows no label.
        this.selectedIndex = selectedIndex;
        this.showLabel = showLabel;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square: as tall as it is wide.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // resolveSize keeps the width as the height unless the parent sets an exact height or
        // allows less than the width.
        setMeasuredDimension(width, resolveSize(width, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Fits the smaller half-dimension minus the left or top padding, with 5% to spare; e.g.
        // 400×400 with 20 px padding gives (200 - 20) × 0.95 = 171.
        float radius = Math.min(cx - getPaddingLeft(), cy - getPaddingTop()) * 0.95f;
        // -90 degrees is twelve o'clock, since Canvas angles grow clockwise from three o'clock.
        float angle = -90;
        for (int i = 0; i < slices.size(); i++) {
            float sweep = slices.get(i).percentage * 3.6f;
            // Other slices are drawn smaller, so the selected one stands out.
            float r = i == selectedIndex ? radius : radius * 0.88f;
            oval.set(cx - r, cy - r, cx + r, cy + r);
            paint.setColor(colors[i % colors.length][0]);
            // useCenter true closes each arc into a wedge from the centre.
            canvas.drawArc(oval, angle, sweep, true, paint);
            angle += sweep;
        }
        if (showLabel && selectedIndex >= 0 && selectedIndex < slices.size()) {
            PieSlice slice = slices.get(selectedIndex);
            paint.setColor(colors[selectedIndex % colors.length][0]);
            // The disc at half the radius hides the wedges' centre, so the white text sits on a
            // single colour.
            canvas.drawCircle(cx, cy, radius * 0.5f, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(radius * 0.12f);
            canvas.drawText(slice.label, cx, cy - radius * 0.04f, paint);
            // Detail text followed by the share with one decimal; a share of 37.5 ends in "37.5%".
            canvas.drawText(slice.timeText + " " + String.format("%.1f%%", slice.percentage), cx,
                    cy + radius * 0.14f, paint);
        }
    }
}
