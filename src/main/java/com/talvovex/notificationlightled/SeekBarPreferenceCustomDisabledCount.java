package com.talvovex.notificationlightled;

import android.content.Context;
import android.util.AttributeSet;

/** The locked-look repeat bar of the glow: its step is the number of pulses a burst runs (0 is off). */
public class SeekBarPreferenceCustomDisabledCount extends SeekBarPreferenceCustomDisabled {

    public SeekBarPreferenceCustomDisabledCount(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int countOf(int step) {
        return step;
    }

    @Override
    protected String valueLabel(int step) {
        return String.valueOf(step);
    }
}
