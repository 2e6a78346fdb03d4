/*
 * Draws battery history entries as a time chart: each entry's time maps linearly onto the view
 * width and its value onto the height, with a filled area under a stroked line, over a grid. Every
 * constructor runs setup, which builds the paints and, when no list exists yet, 60 random entries
 * five seconds apart. The attribute constructors then override paints, colors, margin and title
 * from the MonitorView styleable. onDraw sizes the chart, draws the grid, calls drawSeries twice
 * and labels four evenly spaced times, sharing chartWidth, chartHeight, timeSpan and canvas with
 * drawSeries through fields.
 */
package com.welnelin.systemmonitor;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.welnelin.systemmonitor.battery.BatteryHistoryEntry;
import com.welnelin.systemmonitor.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

public class TimeMonitorView extends View {
    /**
     * The first and last entries define the plotted time span, so an entry older than the first
     * lands at a negative x.
     */
    public List<BatteryHistoryEntry> samples;
    private Paint fillPaint;
    private Paint linePaint;
    private Paint textPaint;
    private Paint axisPaint;
    private Paint gridPaint;
    private Paint dimPaint;
    private Path path;
    /**
     * Starting x of the vertical grid lines; nothing here assigns it, so it stays zero.
     */
    private float gridOffset;
    private String title;
    private int backgroundColor;
    private float margin;
    /**
     * A negative value (the default -1) plots values as a share of 100; a positive value becomes
     * the value drawn at the top edge.
     */
    public double maxValue;
    private long timeSpan;
    private long step;
    private float chartHeight;
    private int chartWidth;
    /**
     * Set at the start of each onDraw so drawSeries can draw onto the current canvas.
     */
    private Canvas canvas;


    public TimeMonitorView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        readAttributes(context, attributeSet);
    }

    public TimeMonitorView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(context, attributeSet);
    }

    /**
     * Keeps setup's built-in paints, since no XML attributes are read.
     */
    public TimeMonitorView(Context context) {
        super(context);
        setup(context);
    }

    /**
     * Empties the list in place; onDraw then draws only the background and grid.
     */
    public final void clearSamples() {
        samples.clear();
    }

    private void setup(Context context) {
        // The list is only created here, so the view starts with 60 random values spanning 295 s
        // until setValues or clearSamples replaces them.
        if (samples == null) {
            // fill with random sample data
            Calendar calendar = GregorianCalendar.getInstance();
            Random random = new Random();
            samples = new ArrayList<>();
            for (int i = 1; i <= 60; i++) {
                samples.add(new BatteryHistoryEntry(calendar.getTimeInMillis(), random.nextInt(100)) );
                calendar.add(Calendar.SECOND, 5);
            }
        }

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.argb(255, 17, 125, 187));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(toPixels(2, context.getResources()));

        this.fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(Color.argb(180, 17, 125, 187));
        this.axisPaint = new Paint();
        axisPaint.setAntiAlias(true);
        axisPaint.setColor(Color.argb(255, 120, 120, 120));
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(toPixels(1, context.getResources()));

        this.dimPaint = new Paint();
        dimPaint.setAntiAlias(true);
        dimPaint.setColor(Color.argb(120, 120, 120, 120));
        this.gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(Color.rgb(210, 210, 210));
        this.textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(getResources().getColor(android.R.color.darker_gray));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(toPixels(12, getResources()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The theme's primary text color replaces the darker_gray set above; if the theme lacks
        // it, the default 0 gives transparent text.
        int[] attrs = new int[] {android.R.attr.textColorPrimary};
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
        int color = ta.getColor(0, 0);
        textPaint.setColor(color);
        ta.recycle();
        path = new Path();

        margin = toPixels(50, getResources());
        backgroundColor = Color.TRANSPARENT;
        maxValue = -1;
    }

    private void readAttributes(Context context, AttributeSet attributeSet) {
        // setup runs first so the paints exist before attribute values are applied; each missing
        // attribute falls back to the default given in its call.
        setup(context);

        TypedArray typedArray = getContext().getTheme()
                .obtainStyledAttributes(attributeSet, R.styleable.MonitorView, 0, 0);
        try {
            // Widths come in dp and are converted to pixels; colors are read as raw ints.
            linePaint.setStrokeWidth(toPixels(typedArray.getFloat(R.styleable.MonitorView_lineWidth, 1), getResources()));
            linePaint.setColor(typedArray.getInt(R.styleable.MonitorView_lineColor, Color.argb(200, 17, 125, 187)));
            fillPaint.setColor(typedArray.getInt(R.styleable.MonitorView_fillColor, Color.argb(50, 17, 125, 187)));
            backgroundColor = typedArray.getInt(R.styleable.MonitorView_backgroundColor, Color.rgb(255,255,255));
            gridPaint.setColor(typedArray.getInt(R.styleable.MonitorView_gridColor, Color.rgb(217, 234, 244)));
            gridPaint.setStrokeWidth(toPixels(typedArray.getFloat(R.styleable.MonitorView_gridWidth, 1), getResources()));
            margin = toPixels(typedArray.getFloat(R.styleable.MonitorView_valuesMargin, 20), getResources());
            title = typedArray.getString(R.styleable.MonitorView_titleMonitor);
        } finally {
            typedArray.recycle();
        }
    }

    public void setLineWidth(int width) {
        this.linePaint.setStrokeWidth(toPixels(width, getResources()));
    }

    public void setTextSize(int textSize) {
        this.textPaint.setTextSize(toPixels(textSize, getResources()));
    }

    /**
     * Appends without redrawing; the entry shows at the next onDraw.
     */
    public final void addSample(BatteryHistoryEntry sample) {
        samples.add(sample);
    }

    //This method converts dp unit to equivalent pixels, depending on device density.
    private static float toPixels(float dp, Resources resources) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
    }

    /**
     * Draws a series.
     *
     * @param close
     *            If true the path is closed to create a full area under the line. Use this for the
     *            filled area.
     * @param paint
     *            Paint to draw
     */
    private void drawSeries(boolean close, Paint paint) {
        path.reset();
        double y;
        BatteryHistoryEntry firstEntry = samples.get(0);
        float x = 0;

        // The path starts on the bottom edge just left of x = 0, so its first segment rises to the
        // first sample and gives the fill its left side.
        path.moveTo(-paint.getStrokeWidth(), chartHeight);
        for (BatteryHistoryEntry entry : samples) {
            // An entry 150 000 ms after the first, with a 300 000 ms span and a 1000 px width,
            // gives x = 500.
            x = (float) ((double) (entry.time - firstEntry.time) / timeSpan * chartWidth);

            if(maxValue < 0) {
                // Percentage scale: value 75 with chartHeight 400 gives y = 400 - 0.75 * 400 =
                // 100.
                y = chartHeight - (entry.value / 100.0f) * chartHeight;
                path.lineTo(x, (float) y);
            }
            else {
                // With maxValue 50, value 25 lands halfway up the chart.
                y = chartHeight - ((entry.value / maxValue)) * chartHeight;
                path.lineTo(x, (float) y);
            }

        }

        // close the path along the bottom edge to create the filled area
        if (close) {
            // Runs to the bottom-right corner; close() then returns along the bottom to the start
            // point, enclosing the area under the line.
            path.lineTo(chartWidth, chartHeight);
            path.close();
        }
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        this.canvas = canvas;

        // The bottom textSize pixels stay free for the time labels; the canvas size stands in when
        // the view has not been laid out yet.
        chartHeight = (getHeight() > 0 ? getHeight() : canvas.getHeight()) - textPaint.getTextSize();
        chartWidth = getWidth() > 0 ? getWidth() : canvas.getWidth();

        final float right = chartWidth;
        final float lines = 10;
        final float lineSpacing = chartHeight/lines;

        canvas.drawColor(backgroundColor);

        // Recomputed on every draw, replacing any margin from attributes or setMargin: the width
        // is cut into five columns, so 1000 px gives 200 px, used by the vertical grid and the
        // time labels.
        margin = chartWidth/5;

        //Horizontal grid
        for (int i = 0; i <= lines; i++) {
            canvas.drawLine(0, i*lineSpacing, right, i*lineSpacing, gridPaint);
        }

        //Vertical grid
        for (float i = gridOffset; i <= right + margin; i += margin) {
            canvas.drawLine(i, 0, i, chartHeight, gridPaint);
        }

        // Grid and background are drawn even when empty; everything after reads samples.get(0).
        if(samples.size() == 0)
            return;

        //time span between data in millis
        timeSpan = samples.get(samples.size()-1).time - samples.get(0).time;

        //time span between measures in x axis
        step = timeSpan/5;

        // The fill goes first so the line is stroked on top of it.
        drawSeries(true, fillPaint);
        drawSeries(false, linePaint);

        if (title != null) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(title, toPixels(10, getResources()), textPaint.getTextSize() +10, textPaint);
            // Restored to CENTER because the time labels below are centered on their x.
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(App.appContext);
        Calendar calendar = GregorianCalendar.getInstance();

        calendar.setTimeInMillis(samples.get(0).time);

        // Only labels 1 to 4 are drawn, at x = 200, 400, 600, 800 for a 1000 px width; the edges
        // get none.
        for(int i =1; i < 5; i++){
            // Steps accumulate on the calendar, so label i shows the first time plus i steps,
            // truncated to int milliseconds.
            calendar.add(Calendar.MILLISECOND, (int) step);
            float x = i*margin;
            // The baseline sits one text height below the chart, inside the strip reserved by
            // chartHeight.
            this.canvas.drawText(dateFormat.format(new Date(calendar.getTimeInMillis())), x, chartHeight+textPaint.getTextSize(), textPaint);
        }
    }

    public void setColors(int[] colors) {
        // The first three entries are read as fill, grid and line color, so the array needs at
        // least three.
        int fillColor = colors[0];
        int gridColor = colors[1];
        int lineColor = colors[2];

        fillPaint.setColor(fillColor);
        gridPaint.setColor(gridColor);
        linePaint.setColor(lineColor);
    }

    public void setBgColor(int color) {
        backgroundColor = color;
    }

    public void setMargin(float margin) {
        this.margin = margin;
    }

    /**
     * The entries are copied into the view's own list, so later changes to the passed list do not
     * show.
     */
    public void setValues(List<BatteryHistoryEntry> values){
        clearSamples();
        this.samples.addAll(values);
    }
}
