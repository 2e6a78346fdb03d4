package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Stand-in for the colour preference of the colour-picker preference library, which no registry
 * serves: an int colour, picked in a ColorPickerDialog opened by a click.
 */
public class ColorPickerPreference extends Preference implements ColorPickerDialog.OnColorChangedListener {

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (!restorePersistedValue && defaultValue != null)
            persistInt((Integer) defaultValue);
    }

    @Override
    protected void onClick() {
        ColorPickerDialog dialog = new ColorPickerDialog(getContext(), getPersistedInt(Color.BLACK));
        dialog.setOnColorChangedListener(this);
        // The alpha slider is always shown here, whereas the library shows it only when the
        // preference's alphaSlider attribute is set.
        dialog.setAlphaSliderVisible(true);
        dialog.show();
    }

    @Override
    public void onColorChanged(int color) {
        if (callChangeListener(color))
            persistInt(color);
    }
}
