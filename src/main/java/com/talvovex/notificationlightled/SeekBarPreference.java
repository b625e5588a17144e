package com.talvovex.notificationlightled;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A seek bar that stores an int under its key, between android:min and android:max. A row layout
 * without a seek bar (a locked look) shows only the title and summary.
 */
@SuppressWarnings("deprecation")
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    protected int min;
    protected int max;
    protected int value;
    private TextView valueText;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        min = attrs.getAttributeIntValue(ANDROID_NS, "min", 0);
        max = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
        setLayoutResource(R.layout.preference_seekbar);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        value = restoreValue ? getPersistedInt(value) : (Integer) defaultValue;
        if (!restoreValue) persistValue(value);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = view.findViewById(R.id.seekbar);
        valueText = view.findViewById(R.id.seekbar_value);
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(null);
            seekBar.setMin(0);
            seekBar.setMax(max - min);
            seekBar.setProgress(value - min);
            seekBar.setEnabled(isEnabled());
            seekBar.setOnSeekBarChangeListener(this);
        }
        showValue();
    }

    /** The text beside the bar; subclasses show their own unit. */
    protected String valueLabel(int value) {
        return String.valueOf(value);
    }

    private void showValue() {
        if (valueText != null) valueText.setText(valueLabel(value));
    }

    /** Moves the bar and stores the value. */
    public void setProgress(int progress) {
        if (!callChangeListener(progress)) return;
        value = progress;
        persistValue(progress);
        notifyChanged();
    }

    public int getProgress() {
        return value;
    }

    /** Writes the value under the key; subclasses store more beside it. */
    protected void persistValue(int progress) {
        persistInt(progress);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) return;
        int newValue = progress + min;
        if (!callChangeListener(newValue)) {
            seekBar.setProgress(value - min);
            return;
        }
        value = newValue;
        showValue();
        persistValue(newValue);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
