package com.talvovex.notificationlightled;

import android.content.Context;
import android.util.AttributeSet;

/** A seek bar over a signed range that the screen sets at run time, from the screen size. */
public class SeekBarPreferenceManual extends SeekBarPreference {

    public SeekBarPreferenceManual(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the range; a stored value outside it is brought inside. */
    public void setRange(int min, int max) {
        this.min = min;
        this.max = max;
        if (value < min || value > max) setProgress(Math.max(min, Math.min(value, max)));
        else notifyChanged();
    }

    /** Puts the bar back to 0. */
    public void resetToZero() {
        setProgress(0);
    }
}
