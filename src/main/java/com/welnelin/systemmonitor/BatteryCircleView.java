/*
 * Draws a battery ring made of a grey full circle, a colored arc that runs clockwise from the top
 * in proportion to a 0–100 value, a filled dot at the arc's end, and the value as centered text.
 * setValue stores the value and requests a redraw. On every pass, onDraw rescales strokes, radius
 * and text from the view's current size. The arc color steps from red through orange and lime to
 * green at 25, 50 and 75, and getCurrentColor applies the same thresholds. The other setters
 * change paints or widths without redrawing.
 */
package com.welnelin.systemmonitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import com.welnelin.systemmonitor.backend.FormatUtils;
import com.welnelin.systemmonitor.R;

public class BatteryCircleView extends View {

    /**
     * Percentage shown, expected in 0–100; 60 gives a 216-degree arc.
     */
    private float value = 60f;
    /**
     * Ring widths where 10 means 1% of the view's smaller side, so the default 10 draws a 4px
     * stroke on a 400px-wide view.
     */
    private int innerCircleWidth;
    private int outerCircleWidth;
    private Paint innerCirclePaint;
    private Paint textPaint;
    private Paint innerBgPaint;

    private Paint currentPaint;
    private Paint greenPaint;
    private Paint limePaint;
    private Paint orangePaint;
    private Paint redPaint;

    private RectF arcBounds;
    private EmbossMaskFilter embossFilter;
    private BlurMaskFilter blurFilter;
    /**
     * Radius of the end dot as a multiple of the arc's stroke width.
     */
    private float percentageCircleWidth;

    public BatteryCircleView(Context context) {
        super(context);
        initPaints();
    }

    public BatteryCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public BatteryCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    public void setValue(float value) {
        this.value = value;
        postInvalidate();
    }


    /**
     * Returns the inner ring width setting, in the same units as setInnerCircleWidth.
     */
    public int getCircleWidthMultiplier() {
        return innerCircleWidth;
    }

    private void initPaints() {
        innerCircleWidth = 10;
        outerCircleWidth = 10;
        percentageCircleWidth = 1.75f;
        innerCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerCirclePaint.setColor(Color.rgb(210, 210, 210));
        innerCirclePaint.setStyle(Paint.Style.STROKE);
        // These 13dp stroke widths are replaced in onDraw by widths scaled to the view size.
        innerCirclePaint.setStrokeWidth(MonitorView.dpToPx(13, getResources()));
        embossFilter = new EmbossMaskFilter(new float[]{1, 1, 1}, 0.4f, 6, 3.5f);
        blurFilter = new BlurMaskFilter(16, BlurMaskFilter.Blur.NORMAL);
        innerBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerBgPaint.setColor(Color.TRANSPARENT);
        innerBgPaint.setStyle(Paint.Style.FILL);

        redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redPaint.setColor(getResources().getColor(R.color.holo_red_dark));
        redPaint.setStyle(Paint.Style.STROKE);
        redPaint.setStrokeWidth(MonitorView.dpToPx(13, getResources()));
        orangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        orangePaint.setColor(getResources().getColor(R.color.holo_orange_dark));
        orangePaint.setStyle(Paint.Style.STROKE);
        orangePaint.setStrokeWidth(MonitorView.dpToPx(13, getResources()));
        limePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        limePaint.setColor(Color.rgb(182, 219, 73));
        limePaint.setStyle(Paint.Style.STROKE);
        limePaint.setStrokeWidth(MonitorView.dpToPx(13, getResources()));
        greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        greenPaint.setColor(getResources().getColor(R.color.holo_green_dark));
        greenPaint.setStyle(Paint.Style.STROKE);
        greenPaint.setStrokeWidth(MonitorView.dpToPx(13, getResources()));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        int textColor = Color.BLACK;
        // A stored theme of 1 switches the percentage text to white. Any other value, or missing
        // preferences, keeps it black.
        if ((prefs != null ? prefs.getInt("theme", 0) : 0) == 1) {
            textColor = Color.WHITE;
        }
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);

        arcBounds = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Falls back to the canvas size when the view reports zero width or height, as before
        // layout.
        int width = (getWidth() == 0) ? canvas.getWidth() : getWidth();
        int height = (getHeight() == 0) ? canvas.getHeight() : getHeight();

        // One percent of the smaller side: a 400x600 view gives 4px, which the width settings then
        // scale.
        float widthf = 0.01f * Math.min(width, height);

        innerCirclePaint.setStrokeWidth((innerCircleWidth / 10.f) * widthf);
        innerBgPaint.setStrokeWidth((innerCircleWidth / 10.f) * widthf);

        float radius;

        int centerX = width / 2;
        int centerY = height / 2;

        float divisor = 2.5f;
        // The radius is 40% of the smaller side, so a 400px-wide view gives 160px.
        radius = Math.min(width / divisor, height / divisor);
        /*Circle*/
        canvas.drawCircle(centerX, centerY, radius, innerBgPaint);
        canvas.drawCircle(centerX, centerY, radius, innerCirclePaint);


        float startAngle = -90f;
        float sweepAngle = 360;
        arcBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        // Converts the percentage to whole degrees by truncating, so 60 gives 216 and 33.3 gives
        // 119.
        int sweepArc = (int) (value / 100 * sweepAngle);

        // Each threshold is exclusive at the top, so exactly 25 is orange and exactly 75 is green.
        if(value < 25){
            currentPaint = redPaint;
        }else if(value < 50){
            currentPaint = orangePaint;
        }else if(value < 75){
            currentPaint = limePaint;
        }else {
            currentPaint = greenPaint;
        }

        currentPaint.setStrokeWidth((outerCircleWidth / 10.f) * widthf);
        canvas.drawArc(arcBounds, startAngle, sweepArc,
                false, currentPaint);

        // Places the dot at the arc's end. The constant converts degrees to radians, and
        // subtracting 90 matches the arc's start at the top, so a 216-degree sweep puts the dot
        // 126 degrees clockwise from the right.
        float iconX = (float) (centerX + Math.cos(((sweepArc - 90) * (0.0174532925d))) * radius);
        float iconY = (float) (centerY + Math.sin(((sweepArc - 90) * (0.0174532925d))) * radius);

        // The arc paint is switched to fill for the dot and then back to stroke, so the arc drawn
        // with it on the next pass is a ring again.
        currentPaint.setStyle(Paint.Style.FILL);
        // With a 4px stroke and the default 1.75 multiple, the dot radius is 7px.
        canvas.drawCircle(iconX, iconY, percentageCircleWidth * currentPaint.getStrokeWidth(), currentPaint);
        currentPaint.setStyle(Paint.Style.STROKE);

        // Text height is 20% of the view height, and the baseline sits textSize/2.75 below center
        // to bring the digits near the middle.
        textPaint.setTextSize(0.20f * height);
        canvas.drawText(FormatUtils.formatPercentPrecise(value), centerX, centerY + textPaint.getTextSize() / 2.75f, textPaint);
    }

    /**
     * Repeats onDraw's color choice for the current value and leaves currentPaint set to the
     * chosen paint.
     */
    public int getCurrentColor() {
        if(value < 25){
            currentPaint = redPaint;
        }else if(value < 50){
            currentPaint = orangePaint;
        }else if(value < 75){
            currentPaint = limePaint;
        }else {
            currentPaint = greenPaint;
        }
        return currentPaint.getColor();
    }

    /**
     * Replaces the background paint's mask filter with an inner blur of the given radius, then
     * redraws.
     */
    public void setBlurRadius(int radius) {
        innerBgPaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.INNER));
        postInvalidate();
    }



    public int getTextColor() {
        return textPaint.getColor();
    }

    public void setTextColor(int color) {
        this.textPaint.setColor(color);
    }

    public void setInnerCircleWidth(int innerCircleWidth) {
        this.innerCircleWidth = innerCircleWidth;
    }

    public int getInnerCircleColor() {
        return innerCirclePaint.getColor();
    }

    public void setInnerCircleColor(int innerCircleColor) {
        this.innerCirclePaint.setColor(innerCircleColor);
    }


    public void setOuterCircleWidth(int outerCircleWidth) {
        this.outerCircleWidth = outerCircleWidth;
    }
    public int getOuterCircleWidth() {
        return outerCircleWidth;
    }

    /**
     * Takes hundredths, so 175 gives a dot 1.75 times the stroke width. The getter converts back
     * and truncates any fraction.
     */
    public void setPercentageCircleWidth(int percentageCircleWidth) {
        this.percentageCircleWidth = percentageCircleWidth / 100.0f;
    }
    public int getPercentageCircleWidth() {
        return (int)(percentageCircleWidth * 100f);
    }

    public int getInnerCircleBgColor() {
        return innerBgPaint.getColor();
    }

    public void setInnerCircleBgColor(int color) {
        innerBgPaint.setColor(color);
    }
}
