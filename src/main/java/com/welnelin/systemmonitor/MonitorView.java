/*
 * Keeps a bounded history of samples and paints it as a filled line graph. addValue appends under
 * the list's lock and trims the history to what the last known width can show. drawChart walks
 * from the newest sample leftwards, one margin step per sample, and scales each sample against
 * getScale. Layers are painted in this order: background, grid, line and fill, frame, labels and
 * title, offline text, and last the cover when signatureInvalid is set. drawnWidth links the two
 * paths, because drawChart records the width it drew, so trimming also works for a view that is
 * only drawn into bitmaps and never laid out.
 */
package com.welnelin.systemmonitor;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.welnelin.systemmonitor.backend.FormatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Live graph of equally spaced samples, newest at the right edge, one sample every margin pixels.
 * Samples come from monitor threads through addValue; drawChart paints into the view's canvas or
 * into a bitmap canvas (notifications, widgets), taking the canvas size when the view has none.
 */
public class MonitorView extends View {

    /**
     * Labels of the y axis: none (0, the default), "n%" or absolute values formatted as sizes.
     */
    public static final class LabelType {
        /**
         * label() treats every type other than VALUE as percent.
         */
        public static final int PERCENT = 1;
        public static final int VALUE = 2;
    }

    /**
     * Kept when the view has never been measured or drawn, e.g. a configuration preview filled
     * before layout.
     */
    private static final int MAX_SAMPLES = 1000;

    /** Sample history, newest last; written by monitor threads, so always locked when used. */
    public List<Float> values = Collections.synchronizedList(new ArrayList<Float>());
    /** Full scale of the graph; 100 is the percent scale. */
    public double maxValue = 100;
    /** Milliseconds per sample. */
    public double timeScale = 1000;
    /** Scales to the largest sample shown instead of maxValue. */
    public boolean autoScale;
    /** When false addValue never redraws. */
    public boolean liveUpdate = true;
    /**
     * Three horizontal lines at the quarters, plus vertical lines every ten samples counted from
     * the right edge.
     */
    public boolean showGrid = true;
    /**
     * Takes effect only when labelType is not 0.
     */
    public boolean showLabels = true;
    /** Set from FormatUtils.isSignatureInvalid: the graph is covered and stats show "-". */
    public boolean signatureInvalid;
    /** The core this graph stands for is offline. */
    public boolean offline;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int backgroundColor = Color.TRANSPARENT;
    private float margin;
    private int labelType;
    private boolean topEdge, bottomEdge, sideEdges;
    private String title;
    /**
     * Width of the last drawChart call, used by maxSamples when getWidth is 0.
     */
    private int drawnWidth;

    public MonitorView(Context context) {
        super(context);
        setup();
    }

    public MonitorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MonitorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
        // Layout attributes override the defaults from setup, which must run first; each lookup
        // falls back to the current paint value when its attribute is absent.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MonitorView, defStyle, 0);
        try {
            // Widths and the sample margin are given in dp and stored in pixels.
            linePaint.setStrokeWidth(dpToPx(a.getFloat(R.styleable.MonitorView_lineWidth, 2), getResources()));
            linePaint.setColor(a.getColor(R.styleable.MonitorView_lineColor, linePaint.getColor()));
            fillPaint.setColor(a.getColor(R.styleable.MonitorView_fillColor, fillPaint.getColor()));
            backgroundColor = a.getColor(R.styleable.MonitorView_backgroundColor, backgroundColor);
            gridPaint.setColor(a.getColor(R.styleable.MonitorView_gridColor, gridPaint.getColor()));
            gridPaint.setStrokeWidth(dpToPx(a.getFloat(R.styleable.MonitorView_gridWidth, 1), getResources()));
            margin = dpToPx(a.getFloat(R.styleable.MonitorView_valuesMargin, 5), getResources());
            title = a.getString(R.styleable.MonitorView_titleMonitor);
        } finally {
            // Recycling in finally releases the TypedArray even if a lookup throws.
            a.recycle();
        }
    }

    /**
     * Defaults shared by every constructor: stroked line and grid, a filled area under the line,
     * 10 dp grey labels and 5 dp between samples.
     */
    private void setup() {
        Resources res = getResources();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dpToPx(2, res));
        linePaint.setColor(res.getColor(R.color.lineColor));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(res.getColor(R.color.fillColor));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(dpToPx(1, res));
        gridPaint.setColor(res.getColor(R.color.gridColor));
        labelPaint.setColor(Color.GRAY);
        labelPaint.setTextSize(dpToPx(10, res));
        margin = dpToPx(5, res);
    }

    /** Converts dp to pixels for this screen, e.g. 10 dp at density 2.0 gives 20 px. */
    public static float dpToPx(float dp, Resources res) {
        return GraphUtil.dpToPx(dp, res);
    }

    public static float pxToDp(float px, Resources res) {
        // Inverse of dpToPx: 20 px at density 2.0 gives 10 dp.
        return px / res.getDisplayMetrics().density;
    }

    /**
     * Appends a sample and drops those that no longer fit the width. May be called off the UI
     * thread.
     */
    public void addValue(float value, boolean redraw) {
        // Locks the list itself, the same monitor its synchronized wrapper uses, so the add and
        // the trim happen as one step against the traversal in drawChart.
        synchronized (values) {
            values.add(value);
            int keep = maxSamples();
            if (values.size() > keep) {
                // Clearing the subList drops the oldest samples in one call; e.g. 105 samples with
                // keep = 102 drop the first 3.
                values.subList(0, values.size() - keep).clear();
            }
        }
        if (redraw && liveUpdate) {
            // postInvalidate is used because this may run off the UI thread.
            postInvalidate();
        }
    }

    /** Samples that fit the last known width, plus one on each side. */
    private int maxSamples() {
        int width = getWidth() > 0 ? getWidth() : drawnWidth;
        // E.g. 500 px at a 5 px margin keeps 500 / 5 + 2 = 102 samples; with no known width or
        // with a margin of 0 it keeps MAX_SAMPLES.
        return width > 0 && margin > 0 ? (int) (width / margin) + 2 : MAX_SAMPLES;
    }

    /** Frame lines: top, bottom, left and right. */
    public void setEdges(boolean top, boolean bottom, boolean sides) {
        topEdge = top;
        bottomEdge = bottom;
        sideEdges = sides;
    }

    public void setColors(int fillColor, int gridColor, int lineColor) {
        fillPaint.setColor(fillColor);
        gridPaint.setColor(gridColor);
        linePaint.setColor(lineColor);
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
    }

    public void setGridColor(int color) {
        gridPaint.setColor(color);
    }

    public void setBgColor(int color) {
        backgroundColor = color;
    }

    public void setLabelColor(int color) {
        labelPaint.setColor(color);
    }

    public void setLineWidth(float dp) {
        linePaint.setStrokeWidth(dpToPx(dp, getResources()));
    }

    public void setGridLineWidth(float dp) {
        gridPaint.setStrokeWidth(dpToPx(dp, getResources()));
    }

    public void setLabelType(int labelType) {
        this.labelType = labelType;
    }

    public int getLabelType() {
        return labelType;
    }

    /** Pixels between two samples. */
    public void setMargin(float margin) {
        this.margin = margin;
    }

    /** Full scale used for the next drawing: maxValue, or the largest sample shown. */
    public double getScale() {
        if (!autoScale) {
            return maxValue;
        }
        float max = 0;
        synchronized (values) {
            for (float v : values) {
                max = Math.max(max, v);
            }
        }
        // Leaves 10% headroom above the peak, so a peak of 80 gives a scale of 88; if no sample is
        // above 0, maxValue is used.
        return max > 0 ? max * 1.1 : maxValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawChart(canvas);
    }

    public void drawChart(Canvas canvas) {
        // A laid-out view uses its own size, and one only drawn into a bitmap takes the canvas
        // size.
        final int width = getWidth() > 0 ? getWidth() : canvas.getWidth();
        final int height = getHeight() > 0 ? getHeight() : canvas.getHeight();
        drawnWidth = width;
        canvas.drawColor(backgroundColor);

        if (showGrid) {
            for (int i = 1; i < 4; i++) {
                canvas.drawLine(0, height * i / 4f, width, height * i / 4f, gridPaint);
            }
            // Runs leftwards from the right edge, so the lines stay aligned with the newest sample
            // as the graph scrolls.
            for (float x = width; x > 0; x -= margin * 10) {
                canvas.drawLine(x, 0, x, height, gridPaint);
            }
        }

        final double scale = getScale();
        // path is reused between draws, so it is reset first.
        path.reset();
        float x = width;
        synchronized (values) {
            // Goes from newest to oldest and stops one margin past the left edge, so the line runs
            // off the edge instead of ending inside it.
            for (int i = values.size() - 1; i >= 0 && x >= -margin; i--, x -= margin) {
                // Negative samples are clamped to the bottom, and y counts from the top: 50 on a
                // scale of 100 at height 200 gives y = 100. Samples above the scale land above the
                // top.
                float y = (float) (height - Math.max(0, values.get(i)) / scale * height);
                if (i == values.size() - 1) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
        }
        // An empty path means there are no samples, so neither line nor fill is drawn.
        if (!path.isEmpty()) {
            canvas.drawPath(path, linePaint);
            // The line is stroked first. The path is then closed down to the bottom under the last
            // point (x was stepped once past it) and across to the bottom right, so only the fill
            // covers that closing outline.
            path.lineTo(x + margin, height);
            path.lineTo(width, height);
            path.close();
            canvas.drawPath(path, fillPaint);
        }

        if (topEdge) canvas.drawLine(0, 0, width, 0, gridPaint);
        // height - 1 and width - 1 keep these frame lines inside the view.
        if (bottomEdge) canvas.drawLine(0, height - 1, width, height - 1, gridPaint);
        if (sideEdges) {
            canvas.drawLine(0, 0, 0, height, gridPaint);
            canvas.drawLine(width - 1, 0, width - 1, height, gridPaint);
        }

        float textSize = labelPaint.getTextSize();
        labelPaint.setTextAlign(Paint.Align.LEFT);
        if (showLabels && labelType != 0) {
            // The top label shows the full scale and the middle one half of it, next to the middle
            // grid line.
            canvas.drawText(label(scale), 2, textSize, labelPaint);
            canvas.drawText(label(scale / 2), 2, height / 2f + textSize / 2, labelPaint);
        }
        if (title != null) {
            labelPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(title, width - 2, textSize, labelPaint);
        }
        if (offline) {
            labelPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(FormatUtils.formatPercentOrOffline(-1), width / 2f, height / 2f, labelPaint);
        }

        // Covers the whole graph, text shrunk until it fits the width.
        if (signatureInvalid) {
            // Paints black over everything drawn before it.
            canvas.drawColor(Color.BLACK);
            String str = getContext().getString(R.string.unlicensed_dialog_title);
            Paint paint = new Paint(labelPaint);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            // Starts at a fifth of the smaller side and shrinks by 0.5 px until the text is
            // narrower than the view or reaches 1 px.
            paint.setTextSize(0.2f * Math.min(width, height));
            Rect bounds = new Rect();
            paint.getTextBounds(str, 0, str.length(), bounds);
            while (bounds.width() >= width && paint.getTextSize() > 1) {
                paint.setTextSize(paint.getTextSize() - 0.5f);
                paint.getTextBounds(str, 0, str.length(), bounds);
            }
            // Lowering the baseline by half the text size roughly centres the text vertically.
            canvas.drawText(str, width / 2f, height / 2f + paint.getTextSize() / 2f, paint);
        }
    }

    private String label(double value) {
        // VALUE truncates the scale to a long for formatSize; with autoScale that is 1.1 times the
        // largest sample.
        return labelType == LabelType.VALUE ? FormatUtils.formatSize((long) value)
                : FormatUtils.formatPercent((float) value);
    }
}
