/*
 * Draws battery history as a time chart with a filled area under a line of samples, a fainter
 * continuation for predicted entries, a grid, and time and day labels under four column lines.
 * drawChart sizes the plot and works out how many milliseconds one grid column covers from the
 * data span, the visible-hours preference and the zoom. It then places the newest sample at
 * originX. drawCurve maps each entry's time and value to x and y from those fields, so it must run
 * after drawChart has set them. With showYAxisLabels, the vertical scale runs to maxValue with
 * temperature labels instead of 0–100 percent.
 */
package com.welnelin.systemmonitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.welnelin.systemmonitor.backend.FormatUtils;
import com.welnelin.systemmonitor.battery.BatteryHistoryEntry;
import com.welnelin.systemmonitor.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BatteryMonitorView extends View {
    /**
     * setValues clears and refills this list rather than replacing it, so the list instance stays
     * the same.
     */
    public List<BatteryHistoryEntry> samples;
    /**
     * Null until setPredictionArray is first called; while it is null, drawCurve draws no
     * prediction path.
     */
    private List<BatteryHistoryEntry> predictions;
    private Paint linePaint;
    private Paint fillPaint;
    private Paint gridPaint;
    private Paint labelPaint;
    private Paint borderPaint;
    private Paint shadowPaint;
    private Path path;

    /**
     * Width of one grid column in pixels. drawChart resets it to a fifth of the plot width on
     * every draw, which replaces any setMargin value.
     */
    private float margin;
    /**
     * X position of the newest sample before panning; every entry's x is measured from it.
     */
    private float originX;

    private long visibleRange;

    public Rect labelBounds;

    /**
     * Milliseconds covered by one column of width margin.
     */
    private float msPerColumn;
    private Canvas canvas;

    private int graphWidth;
    private float graphHeight;
    private float lastX;
    private long dataSpan;
    /**
     * Milliseconds added to the span that is spread over five columns. Positive values zoom out.
     */
    private long extraSpan;
    /**
     * Pan position in hundredths of a column, so each pan step of 50 shifts the time window by
     * half a column.
     */
    private float panOffset;
    private float gridOffset;
    public boolean showYAxisLabels;
    public float yAxisWidth;

    public boolean unlicensed;
    public float maxValue;

    /**
     * Set by setPalette. Once it is true, drawChart stops picking colors from the scheme.
     */
    private boolean colorsSet;
    private int colorScheme;

    private int bgColor;

    public BatteryMonitorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /* The parametrized constructors should be overridden
     * to ensure that they call the initialization routine
     */
    public BatteryMonitorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public BatteryMonitorView(Context context) {
        super(context);
        initialize(context);
    }

    public void setTextColor(int color) {
        labelPaint.setColor(color);
    }

    private static float dpToPx(float dp, Resources resources) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public void setLineWidth(float width) {
        linePaint.setStrokeWidth(dpToPx(width, getResources()));
    }

    public void setTextSize(int size) {
        labelPaint.setTextSize(dpToPx(size, getResources()));
        String temperatureReference = (String) FormatUtils.formatTemperature(1000, getContext());
        labelPaint.getTextBounds(temperatureReference, 0, temperatureReference.length(), labelBounds);
        // Measures a wide temperature label and adds 16dp of padding; initialize does the same
        // with 4dp.
        labelBounds.right += dpToPx(16, getResources());
    }

    private void initialize(Context context) {
        if (samples == null) {
            samples = new ArrayList<>();
        }

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(context.getResources().getColor(R.color.lineColor));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dpToPx(2, context.getResources()));

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(context.getResources().getColor(R.color.fillColor));
        fillPaint.setStyle(Paint.Style.FILL);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.argb(255, 120, 120, 120));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(dpToPx(1, context.getResources()));

        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(Color.argb(120, 120, 120, 120));
        shadowPaint.setStyle(Paint.Style.FILL);

        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(context.getResources().getColor(R.color.gridColor));

        labelPaint = new Paint();
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(this.getResources().getColor(android.R.color.darker_gray));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(dpToPx(10, getResources()));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Theme 1 gives white labels and any other value gives black, replacing the gray set just
        // above.
        if (prefs.getInt("theme", 0) == 1) {
            labelPaint.setColor(Color.WHITE);
        } else {
            labelPaint.setColor(Color.BLACK);
        }

        path = new Path();

        margin = dpToPx(50, getResources());
        bgColor = Color.TRANSPARENT;

        labelBounds = new Rect();
        String labelStr = (String) FormatUtils.formatTemperature(1000, context);
        labelPaint.getTextBounds(labelStr, 0, labelStr.length(), labelBounds);
        labelBounds.right += dpToPx(4, context.getResources());

        extraSpan = 0;
    }

    public final void drawChart(Canvas canvas) {
        // Scheme 0 never sets colorsSet, so its colors follow the latest sample on every draw.
        // Schemes 1 and 2 go through setPalette, which sets colorsSet, so they are applied only
        // once.
        if (!colorsSet && !showYAxisLabels) {
            if (colorScheme == 0) {
                // The last sample's value picks the quarter: 60 selects the Q3 colors, and an
                // empty list counts as 0.
                int percentage = samples.size() == 0 ? 0 : (int) (samples.get(samples.size() - 1).value);
                if (percentage < 25) {
                    fillPaint.setColor(getResources().getColor(R.color.batteryQ1Fill));
                    linePaint.setColor(getResources().getColor(R.color.batteryQ1Line));
                } else if (percentage < 50) {
                    fillPaint.setColor(getResources().getColor(R.color.batteryQ2Fill));
                    linePaint.setColor(getResources().getColor(R.color.batteryQ2Line));
                } else if (percentage < 75) {
                    fillPaint.setColor(getResources().getColor(R.color.batteryQ3Fill));
                    linePaint.setColor(getResources().getColor(R.color.batteryQ3Line));
                } else {
                    fillPaint.setColor(getResources().getColor(R.color.batteryQ4Fill));
                    linePaint.setColor(getResources().getColor(R.color.batteryQ4Line));
                }
                gridPaint.setColor(fillPaint.getColor());
            } else if (colorScheme == 1) {
                setPalette(getResources().getColor(R.color.fillColorDark),
                        getResources().getColor(R.color.gridColorDark),
                        getResources().getColor(R.color.lineColor));
            } else {
                setPalette(Color.argb(190, 255, 255, 255), Color.argb(128, 255, 255, 255), Color.WHITE);
            }
        }

        this.canvas = canvas;
        this.canvas.drawColor(bgColor);

        // Reserves two and a half text heights under the plot for the two label rows, which are
        // drawn 1 and 2.3 text heights below it.
        float buffer = labelPaint.getTextSize() * 2.5f;

        graphHeight = ((getHeight() > 0) ? getHeight() : canvas.getHeight()) - buffer;
        graphWidth = (getWidth() > 0) ? getWidth() : canvas.getWidth();

        float hStep = graphHeight / 10;
        yAxisWidth = 0;

        // Draws eleven labels, one per horizontal grid line, from maxValue at the top down to 0 at
        // the bottom. The axis width is the widest label plus 8dp on each side; with maxValue 50,
        // the middle line reads 25.
        if (showYAxisLabels) {
            float yMargin = dpToPx(8, getResources());
            labelPaint.setTextAlign(Paint.Align.LEFT);
            for (int i = 0; i <= 10; i++) {
                String s = (String) FormatUtils.formatTemperature((int) ((10 - i) / 10.f * maxValue), getContext());
                labelPaint.getTextBounds(s, 0, s.length(), labelBounds);
                yAxisWidth = Math.max(yAxisWidth, labelBounds.right + 2 * yMargin);
                this.canvas.drawText(s, yMargin, i * hStep, labelPaint);
            }
        }

        // The axis width is taken off the plot width, and the canvas is shifted right by it below,
        // so plot x starts at 0 just after the axis.
        graphWidth -= yAxisWidth;

        // With no samples, only the background and any axis labels are drawn, and the unlicensed
        // overlay is skipped too.
        if (samples == null || samples.size() == 0) {
            return;
        }

        // Saved so that restore undoes the translation before the overlay, which covers the whole
        // view.
        this.canvas.save();
        this.canvas.translate(yAxisWidth, 0);

        // When there are predictions, the span runs to the last one, so the column width and the
        // zoom steps cover them as well.
        if (predictions != null && predictions.size() != 0) {
            dataSpan = predictions.get(predictions.size() - 1).time - samples.get(0).time;
        } else {
            dataSpan = samples.get(samples.size() - 1).time - samples.get(0).time;
        }
        visibleRange = (DateUtils.HOUR_IN_MILLIS * getDefaultVisible());

        margin = graphWidth / 5;
        // For example, 12h shown of a longer history with no extraSpan gives 8,640,000 ms
        // (2.4h) per column. A larger extraSpan widens each column's time span.
        msPerColumn = (extraSpan + Math.min(dataSpan, visibleRange)) / 5;

        long actualSpan = samples.get(samples.size() - 1).time - samples.get(0).time;

        // With axis labels, the newest sample sits at the right edge. Otherwise it is placed as
        // many columns from the left as the history spans, capped at half the width: 4.8h of
        // history at 2.4h per column with 200px columns gives 400px, under the 500px cap of a
        // 1000px plot.
        if (showYAxisLabels) {
            originX = graphWidth;
        } else {
            originX = Math.min((actualSpan / msPerColumn) * margin, graphWidth / 2.f);
        }

        if (predictions != null && predictions.size() > 0) {
            long predSpan = predictions.get(predictions.size() - 1).time - predictions.get(0).time;

            float delta = (predSpan / msPerColumn) * margin;

            // When the prediction span is narrower than originX, originX moves right by originX
            // minus that width, so 400px with a 100px prediction span becomes 700px.
            if (delta < originX) {
                originX = originX - delta + originX;
            }
        }

        for (int i = 0; i <= 10; i++) {
            this.canvas.drawLine(0, i * hStep, graphWidth, i * hStep, gridPaint);
        }

        // One vertical line per column, starting at gridOffset and running one column past the
        // right edge.
        for (float i = gridOffset; i <= graphWidth + margin; i += margin) {
            this.canvas.drawLine(i, 0, i, graphHeight, gridPaint);
        }

        // Fill is drawn before the line so the line stays on top.
        drawCurve(true, fillPaint);
        drawCurve(false, linePaint);

        DateFormat tf = android.text.format.DateFormat.getTimeFormat(getContext());

        labelPaint.setTextAlign(Paint.Align.CENTER);

        // labelTime is the time at x = margin, found by inverting drawCurve's mapping: the newest
        // time, minus the pan shift, minus (originX − margin)/margin columns. With originX 400,
        // margin 200 and no pan, it is one column before the newest sample.
        float offset = originX - margin;

        long labelTime = (long) (samples.get(samples.size() - 1).time - 0.01 * panOffset * msPerColumn - (offset / margin) * msPerColumn);

        // Labels sit under the four inner column lines at 1 to 4 times margin, and each label is
        // one column later than the one before it.
        for (int i = 1; i < 5; i++) {
            Date d = new Date(labelTime);
            this.canvas.drawText(tf.format(d), i * margin, (graphHeight + labelPaint.getTextSize()), labelPaint);
            this.canvas.drawText(FormatUtils.formatRelativeDay(d), i * margin, (graphHeight + labelPaint.getTextSize() * 2.3f), labelPaint);
            labelTime += (long) msPerColumn;
        }

        this.canvas.restore();

        // Covers the view in black and starts the message at 20% of the smaller plot side. The
        // text then shrinks by 0.1px until it is narrower than graphWidth, and the do-while always
        // shrinks it at least once.
        if (unlicensed) {
            this.canvas.drawColor(Color.BLACK);

            String str = getContext().getString(R.string.unlicensed_dialog_title);
            Rect bounds = new Rect();
            labelPaint.setTextSize(0.2f * Math.min(graphWidth, graphHeight));
            do {
                labelPaint.setTextSize(labelPaint.getTextSize() - 0.1f);
                labelPaint.getTextBounds(str, 0, str.length(), bounds);
            } while (bounds.right >= graphWidth);

            this.canvas.drawText(str, graphWidth / 2, graphHeight / 2.0f + labelPaint.getTextSize() / 2.0f, labelPaint);
        }
    }

    /**
     * Builds one path from the samples and then one from the predictions, drawing each with the
     * given paint. When closed is true, each path becomes an area reaching down to the baseline.
     */
    private void drawCurve(boolean closed, Paint paint) {

        boolean finished = false;
        path.reset();

        lastX = 0;
        BatteryHistoryEntry previousEntry = null;
        boolean drawing = false;
        // The start time is the newest sample's time moved back by the pan, so panBack, which
        // raises panOffset, shifts the curve right and reveals older entries.
        long startTime = (long) (samples.get(samples.size() - 1).time - 0.01 * panOffset * msPerColumn);
        for (BatteryHistoryEntry entry : samples) {
            // Entries below 1 are skipped and never become previousEntry.
            if (entry.value < 1.0f) {
                continue;
            }

            // Without axis labels, an entry with the same whole percent as the last kept entry is
            // skipped, so each run of equal percents keeps only its first point.
            if (!(showYAxisLabels || previousEntry == null) && (int) previousEntry.value == (int) entry.value) {
                continue;
            }

            // x grows by margin for every msPerColumn after startTime, so an entry one column
            // after startTime lands at originX + margin.
            lastX = (originX + (((entry.time - startTime) / msPerColumn) * margin));

            // At the first visible entry, the path starts from the entry just before it, clamped
            // to x = 0, so the line enters from the left edge. A closed path starts on the
            // baseline instead.
            if (lastX >= 0 && !drawing) {
                if (previousEntry == null) {
                    previousEntry = entry;
                }

                float initX = (originX + (((previousEntry.time - startTime) / msPerColumn) * margin));
                float initY;

                if (showYAxisLabels) {
                    initY = graphHeight - (previousEntry.value / maxValue) * graphHeight;
                } else {
                    // y is measured down from the top, so a value of 60 on a 500px plot gives y =
                    // 200. With axis labels, maxValue takes the place of 100.
                    initY = graphHeight - (previousEntry.value / 100.f) * graphHeight;
                }

                if (initX < 0) {
                    initX = 0;
                }

                if (closed) {
                    path.moveTo(initX, graphHeight);
                    path.lineTo(initX, initY);
                } else {
                    path.moveTo(initX, initY);
                }

                drawing = true;
            }

            if (lastX >= 0) {
                float y;

                if (showYAxisLabels) {
                    y = graphHeight - (entry.value / maxValue) * graphHeight;
                } else {
                    y = graphHeight - (entry.value / 100.f) * graphHeight;
                }

                path.lineTo(lastX, y);

                // After the first point past the right edge, one more point is added and the loop
                // stops, so the curve runs off the plot rather than ending inside it.
                if (finished) {
                    break;
                }

                if (lastX > graphWidth) {
                    finished = true;
                }
            }

            previousEntry = entry;
        }

        // Dropping to the baseline at the last x and closing the path turns the line into the area
        // under the curve.
        if (closed) {
            path.lineTo(lastX, graphHeight);
            path.close();
        }
        canvas.drawPath(path, paint);

        // The prediction path starts at the last x reached, at the newest sample's height on the
        // 0–100 scale. It reuses the finished flag, so if the history already ran off the plot,
        // only the first prediction point is added.
        if (predictions != null) {
            path.reset();

            if (closed) {
                path.moveTo(lastX, graphHeight);
                path.lineTo(lastX, graphHeight - (samples.get(samples.size() - 1).value / 100.f) * graphHeight);
            } else {
                path.moveTo(lastX, graphHeight - (samples.get(samples.size() - 1).value / 100.f) * graphHeight);
            }

            for (BatteryHistoryEntry entry : predictions) {
                lastX = (originX + (((entry.time - startTime) / msPerColumn) * margin));

                float y = graphHeight - (entry.value / 100.f) * graphHeight;
                path.lineTo(lastX, y);

                if (finished) {
                    break;
                }

                if (lastX > graphWidth) {
                    finished = true;
                }
            }

            if (closed) {
                path.lineTo(lastX, graphHeight);
                path.close();
            }

            // The paint is shared, so its own alpha is restored after the faded draw.
            int alpha = paint.getAlpha();
            // Alpha 50 out of 255 makes the predictions much fainter than the history.
            paint.setAlpha(50);
            canvas.drawPath(path, paint);
            paint.setAlpha(alpha);
        }
    }

    private long getDefaultVisible() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Hours shown before any zoom, or 12 when the preference is unset.
        return sharedPreferences.getInt(getContext().getString(R.string.battery_visible_range_key), 12);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawChart(canvas);
    }

    public void setColors(int[] palette) {
        // Expects at least three entries, in the order fill, grid, line.
        setPalette(palette[0], palette[1], palette[2]);
    }

    public final void setPalette(int fill, int grid, int line) {
        fillPaint.setColor(fill);
        gridPaint.setColor(grid);
        linePaint.setColor(line);
        colorsSet = true;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setMargin(float margin) {
        this.margin = margin;
    }

    /**
     * Does not request a redraw; the new samples appear on the next draw.
     */
    public void setValues(List<BatteryHistoryEntry> values) {
        samples.clear();
        samples.addAll(values);
    }

    /**
     * The first list passed in is kept as is. Later calls clear and refill that same object, so
     * the caller's first list changes with them.
     */
    public void setPredictionArray(List<BatteryHistoryEntry> predictions) {
        if (this.predictions == null) {
            this.predictions = predictions;
        } else {
            this.predictions.clear();
            this.predictions.addAll(predictions);
        }
    }

    /**
     * With 2.4h columns and 20h of data, each call adds 1.2h, so the columns then cover 2.64h
     * each.
     */
    public final void zoomOut() {
        // Step is 10% of five columns, capped at dataSpan. The step is added to extraSpan,
        // which widens each column's time span.
        extraSpan += 0.1 * (Math.min(5.0f * msPerColumn, dataSpan));
        postInvalidate();
    }

    public final void zoomIn() {
        // Subtracts the same step zoomOut adds. The step is added back when the data span minus
        // the step would fall below the step, in which case extraSpan ends unchanged.
        long offset = (long) (0.1 * (Math.min(5.0f * msPerColumn, dataSpan)));
        extraSpan -= offset;
        if (dataSpan - offset < offset) {
            extraSpan += offset;
        }
        postInvalidate();
    }

    public final void panBack() {
        // Adds half a column of pan, moving the view back in time; panForward takes the same half
        // column off.
        panOffset += 50;
        postInvalidate();
    }

    public final void panForward() {
        panOffset -= 50;
        postInvalidate();
    }

    public void setColorScheme(int colorScheme) {
        this.colorScheme = colorScheme;
    }

    public void setLabelColor(int color) {
        labelPaint.setColor(color);
    }

    public void setGridWidth(float width) {
        gridPaint.setStrokeWidth(dpToPx(width, getResources()));
    }
}
