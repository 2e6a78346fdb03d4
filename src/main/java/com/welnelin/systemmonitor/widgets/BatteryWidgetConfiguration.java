/*
 * Configuration screen for a circle-style battery widget: a live BatteryCircleView preview drawn
 * over the wallpaper is edited through seven panels, of which one is shown at a time and stepped
 * through with next and previous buttons. Seek bars and color-picker dialogs change the preview
 * directly, and nothing is stored until an options-menu item is chosen. Settings live in the
 * default shared preferences under keys made of the widget id, a dash and a setting name, so each
 * widget keeps its own values. Saving returns RESULT_OK with the widget id and then broadcasts an
 * update to every instance of BatteryWidgetProvider.
 */
package com.welnelin.systemmonitor.widgets;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welnelin.systemmonitor.BatteryCircleView;
import com.welnelin.systemmonitor.R;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

public class BatteryWidgetConfiguration extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener {

    /**
     * Live preview; every listener writes into it, and onOptionsItemSelected reads the values to
     * save from its getters.
     */
    private BatteryCircleView circleView;
    /**
     * Moves the preview's shown level through this activity's own onProgressChanged; that level is
     * never saved.
     */
    private SeekBar percentageSeekBar;

    /**
     * The seven settings panels in display order; selectedIndex stays in 0 to 6 and picks the
     * single panel showSelectedLayout leaves visible.
     */
    private View[] layouts;
    private int selectedIndex;

    private View textColorLayout;
    private View percentageLayout;
    private View nextButton;
    private View prevButton;
    private View colorSquare;
    private View circleWidthLayout;
    private View innerCircleColorLayout;
    private View innerCircleBgColorLayout;
    private View outerCircleWidthLayout;
    private View percentageCircleWidthLayout;
    private TextView percentageText;
    private TextView circleWidthText;
    private SeekBar circleWidthSeekBar;
    private View colorInnerCircle;
    private View colorInnerCircleBg;
    private SeekBar outerCircleWidthSeekBar;
    private SeekBar percentageCircleWidthSeekBar;
    private TextView outerCircleWidthText;

    /**
     * Id of the widget being configured, taken from the launching intent; it prefixes every
     * preference key and is returned in the result.
     */
    private int widgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.battery_circle_layout);

        circleView = (BatteryCircleView) findViewById(R.id.batteryView);
        percentageSeekBar = (SeekBar) findViewById(R.id.percentageSeekBar);
        percentageSeekBar.setOnSeekBarChangeListener(this);

        WallpaperManager wm = WallpaperManager.getInstance(getApplicationContext());
        // The preview is drawn over the current wallpaper drawable.
        Drawable backgroundDrawable = wm.getDrawable();

        circleView.setBackgroundDrawable(backgroundDrawable);

        percentageText = (TextView) findViewById(R.id.percentageText);

        percentageLayout = findViewById(R.id.percentageLayout);

        nextButton = findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextClickListener);

        prevButton = findViewById(R.id.prevButton);
        prevButton.setOnClickListener(prevClickListener);

        textColorLayout = findViewById(R.id.textColorLayout);
        textColorLayout.setOnClickListener(textColorClickListener);

        colorSquare = findViewById(R.id.colorSquare);
        colorSquare.setBackgroundColor(circleView.getTextColor());
        colorSquare.setOnClickListener(textColorClickListener);

        circleWidthLayout = findViewById(R.id.circleWidthLayout);
        circleWidthSeekBar = (SeekBar) findViewById(R.id.circleWidthSeekBar);
        circleWidthSeekBar.setProgress(circleView.getCircleWidthMultiplier());
        circleWidthSeekBar.setOnSeekBarChangeListener(innerCircleWidthListener);

        circleWidthText = (TextView) findViewById(R.id.circleWidthText);

        innerCircleColorLayout = findViewById(R.id.innerCircleColorLayout);

        colorInnerCircle = findViewById(R.id.colorInnerCircle);
        colorInnerCircle.setBackgroundColor(circleView.getInnerCircleColor());

        innerCircleColorLayout.setOnClickListener(innerCircleColorClickListener);
        colorInnerCircle.setOnClickListener(innerCircleColorClickListener);

        innerCircleBgColorLayout = findViewById(R.id.innerCircleBgColorLayout);

        colorInnerCircleBg = findViewById(R.id.colorInnerCircleBg);
        colorInnerCircleBg.setOnClickListener(innerCircleBgClickListener);
        innerCircleBgColorLayout.setOnClickListener(innerCircleBgClickListener);

        outerCircleWidthLayout = findViewById(R.id.outerCircleWidthLayout);
        outerCircleWidthText = (TextView) findViewById(R.id.outerCircleWidthText);
        outerCircleWidthSeekBar = (SeekBar) findViewById(R.id.outerCircleWidthSeekBar);
        outerCircleWidthSeekBar.setOnSeekBarChangeListener(outerCircleWidthListener);

        percentageCircleWidthLayout = findViewById(R.id.percentageCircleWidthLayout);
        percentageCircleWidthSeekBar = (SeekBar) findViewById(R.id.percentageCircleWidthSeekBar);
        // The percentage circle seek bar starts at 175 and is set to the saved width below.
        percentageCircleWidthSeekBar.setProgress(175);
        percentageCircleWidthSeekBar.setOnSeekBarChangeListener(percentageCircleWidthListener);

        // This order is the order the next and previous buttons step through; adding a panel means
        // growing the array and assigning its view here.
        layouts = new View[7];
        layouts[0] = percentageLayout;
        layouts[1] = textColorLayout;
        layouts[2] = circleWidthLayout;
        layouts[3] = innerCircleColorLayout;
        layouts[4] = innerCircleBgColorLayout;
        layouts[5] = outerCircleWidthLayout;
        layouts[6] = percentageCircleWidthLayout;

        selectedIndex = 0;
        showSelectedLayout();

        // Set before anything else so that leaving by Back, or finishing below on a bad id,
        // reports cancellation to the host, which then drops the new widget.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras widgetId keeps its default 0, which equals INVALID_APPWIDGET_ID, so the
        // check below finishes in that case too.
        if (extras != null)
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish does not return; the rest of onCreate still runs before the activity closes.
            finish();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults used when nothing is saved for this id: white text, inner width 100, black
        // inner circle, outer width 10, percentage width 100, transparent inner background.
        circleView.setTextColor(prefs.getInt(widgetId + "-textColor", Color.WHITE));
        circleView.setInnerCircleWidth(prefs.getInt(widgetId + "-innerCircleWidth", 100));

        circleView.setInnerCircleColor(prefs.getInt(widgetId + "-innerCircleColor", Color.BLACK));

        circleView.setOuterCircleWidth(prefs.getInt(widgetId + "-outerCircleWidth", 10));
        circleView.setPercentageCircleWidth(prefs.getInt(widgetId + "-percentageCircleWidth", 100));
        circleView.setInnerCircleBgColor(prefs.getInt(widgetId + "-innerCircleBG", Color.TRANSPARENT));

        // Swatches, seek bars and labels are refreshed here because the earlier calls read the
        // view's values before the saved settings were applied.
        colorSquare.setBackgroundColor(circleView.getTextColor());
        // setProgress invokes the listeners attached earlier whenever the value changes, so those
        // calls also write back into the preview and labels.
        circleWidthSeekBar.setProgress(circleView.getCircleWidthMultiplier());
        circleWidthText.setText("Inner circle width: " + circleView.getCircleWidthMultiplier());
        colorInnerCircle.setBackgroundColor(circleView.getInnerCircleColor());
        outerCircleWidthSeekBar.setProgress(circleView.getOuterCircleWidth());
        outerCircleWidthText.setText("Outer circle width: " + circleView.getOuterCircleWidth());
        percentageCircleWidthSeekBar.setProgress(circleView.getPercentageCircleWidth());
        colorInnerCircleBg.setBackgroundColor(circleView.getInnerCircleBgColor());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_configure_battery_widget, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // Any menu item saves: all six preview values are written under this widget's keys.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(widgetId + "-textColor", circleView.getTextColor());
        editor.putInt(widgetId + "-innerCircleWidth", circleView.getCircleWidthMultiplier());
        editor.putInt(widgetId + "-innerCircleColor", circleView.getInnerCircleColor());
        editor.putInt(widgetId + "-outerCircleWidth", circleView.getOuterCircleWidth());
        editor.putInt(widgetId + "-percentageCircleWidth", circleView.getPercentageCircleWidth());
        editor.putInt(widgetId + "-innerCircleBG", circleView.getInnerCircleBgColor());
        // commit writes synchronously, so the values are stored before the result is set and the
        // update broadcast goes out.
        editor.commit();

        Intent resultValue = new Intent();
        // The result carries the configured widget id, as the host expects from a configuration
        // activity returning RESULT_OK.
        resultValue.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        finish();

        // Runs after finish on a separate thread with the application context, which stays valid
        // after this activity closes. The explicit intent reaches BatteryWidgetProvider with the
        // ids of all its placed instances, so every one of them redraws, not only the configured
        // widget.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = getApplicationContext();

                Intent intent = new Intent(context, BatteryWidgetProvider.class);
                ComponentName thisWidget = new ComponentName(context, BatteryWidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

                int[] allWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
                context.sendBroadcast(intent);
            }
        }).start();

        return true;
    }

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Wraps forward: from 6 the modulo gives 0.
            selectedIndex = (selectedIndex + 1) % layouts.length;
            showSelectedLayout();
        }
    };

    private View.OnClickListener prevClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Wraps backward: from 0 this gives -1, which is reset to 6.
            selectedIndex--;
            if (selectedIndex < 0)
                selectedIndex = layouts.length - 1;

            showSelectedLayout();
        }
    };

    private SeekBar.OnSeekBarChangeListener outerCircleWidthListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Fires for user drags and for setProgress calls alike, since the fromUser flag is not
            // checked; invalidate makes the preview redraw with the new width.
            circleView.setOuterCircleWidth(i);
            circleView.invalidate();

            outerCircleWidthText.setText("Outer circle width: " + i);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private SeekBar.OnSeekBarChangeListener percentageCircleWidthListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Same as the other width listeners but with no label to update.
            circleView.setPercentageCircleWidth(i);
            circleView.invalidate();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private SeekBar.OnSeekBarChangeListener innerCircleWidthListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // This setter pairs with getCircleWidthMultiplier, which supplies the value saved
            // under the inner circle width key.
            circleView.setInnerCircleWidth(i);
            circleView.invalidate();

            circleWidthText.setText("Inner circle width: " + i);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Only percentageSeekBar registers this activity as its listener, so this sets the
        // preview's shown level and its label.
        circleView.setValue(i);
        percentageText.setText("Percentage: " + i);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    private View.OnClickListener textColorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each color dialog opens at the preview's current color with the alpha slider shown,
            // so chosen colors may be translucent.
            ColorPickerDialog cpd = new ColorPickerDialog(BatteryWidgetConfiguration.this, circleView.getTextColor());
            cpd.setOnColorChangedListener(textColorChangedListener);
            cpd.setAlphaSliderVisible(true);
            cpd.show();
        }
    };

    private ColorPickerDialog.OnColorChangedListener textColorChangedListener = new ColorPickerDialog.OnColorChangedListener() {
        @Override
        public void onColorChanged(int i) {
            // Keeps the swatch and preview in step; the color is stored only when settings are
            // saved.
            colorSquare.setBackgroundColor(i);
            circleView.setTextColor(i);
            circleView.invalidate();
        }
    };

    private View.OnClickListener innerCircleColorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same pattern as the text color picker, applied to the inner circle fill.
            ColorPickerDialog cpd = new ColorPickerDialog(BatteryWidgetConfiguration.this, circleView.getInnerCircleColor());
            cpd.setOnColorChangedListener(innerCircleColorChangedListener);
            cpd.setAlphaSliderVisible(true);
            cpd.show();
        }
    };

    private ColorPickerDialog.OnColorChangedListener innerCircleColorChangedListener = new ColorPickerDialog.OnColorChangedListener() {
        @Override
        public void onColorChanged(int i) {
            colorInnerCircle.setBackgroundColor(i);
            circleView.setInnerCircleColor(i);
            circleView.invalidate();
        }
    };

    private View.OnClickListener innerCircleBgClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same pattern again for the inner circle background, whose saved default is
            // transparent.
            ColorPickerDialog cpd = new ColorPickerDialog(BatteryWidgetConfiguration.this, circleView.getInnerCircleBgColor());
            cpd.setOnColorChangedListener(innerCircleBgChangedListener);
            cpd.setAlphaSliderVisible(true);
            cpd.show();
        }
    };

    private ColorPickerDialog.OnColorChangedListener innerCircleBgChangedListener = new ColorPickerDialog.OnColorChangedListener() {
        @Override
        public void onColorChanged(int i) {
            colorInnerCircleBg.setBackgroundColor(i);
            circleView.setInnerCircleBgColor(i);
            circleView.invalidate();
        }
    };

    private void showSelectedLayout(){
        // Exactly one panel is visible; GONE rather than INVISIBLE so the hidden panels take no
        // space.
        for (int i = 0; i < layouts.length; i++)
            if (i == selectedIndex)
                layouts[i].setVisibility(View.VISIBLE);
            else
                layouts[i].setVisibility(View.GONE);
    }
}
