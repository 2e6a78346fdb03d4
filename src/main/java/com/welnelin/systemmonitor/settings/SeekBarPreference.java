/*
 * Lets the user pick an int between minValue and the android:max attribute with a seek bar, and
 * persists it. The bar itself counts from zero, so onBindView shifts the stored value down by
 * minValue and the touch callbacks shift it back up. While the thumb is dragged, only the summary
 * text on screen follows it. When the finger lifts, setValue clamps the value, offers it to the
 * change listener, persists it and puts it in the summary.
 */
package com.welnelin.systemmonitor.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welnelin.systemmonitor.R;

/**
 * An int preference set with a seek bar from minValue to android:max; its summary is the value
 * followed by unitText (e.g. "5 s").
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    public int currentValue;
    public String unitText;
    private final int minValue;
    private final int maxValue;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);
        minValue = a.getInt(R.styleable.SeekBarPreference_minValue, 0);
        unitText = a.getString(R.styleable.SeekBarPreference_unitText);
        a.recycle();
        // A missing unitText would otherwise print as "null" after the number in every summary.
        if (unitText == null) {
            unitText = "";
        }
        // Read from the android namespace; 100 when the attribute is absent.
        maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
        setLayoutResource(R.layout.seekbar_preference);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, minValue);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // When nothing is stored, this falls back to the field itself, which is still 0 unless
            // setValue ran earlier.
            currentValue = getPersistedInt(currentValue);
        } else {
            currentValue = (Integer) defaultValue;
            persistInt(currentValue);
        }
        setSummary(currentValue + unitText);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        // The listener is detached while the range and position are set, so these programmatic
        // changes never reach this listener.
        seekBar.setOnSeekBarChangeListener(null);
        // Example: minValue 1 and max 10 give a bar of 0 to 9, and a stored value of 5 sits at
        // progress 4.
        seekBar.setMax(maxValue - minValue);
        seekBar.setProgress(currentValue - minValue);
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Stores value, clamped to the bar's range, unless a change listener refuses it.
     */
    public void setValue(int value) {
        // The value is clamped first, so 15 on a 1 to 10 range becomes 10. An unchanged value
        // skips the listener, the write and the summary.
        value = Math.max(minValue, Math.min(maxValue, value));
        if (value != currentValue && callChangeListener(value)) {
            currentValue = value;
            persistInt(value);
            setSummary(value + unitText);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // The summary view is looked up next to the bar in the bound row, so only the visible
            // text changes until the finger lifts.
            View summary = ((View) seekBar.getParent()).findViewById(android.R.id.summary);
            ((TextView) summary).setText((progress + minValue) + unitText);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Example: progress 4 with minValue 1 stores 5.
        setValue(seekBar.getProgress() + minValue);
    }
}
