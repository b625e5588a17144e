package com.talvovex.notificationlightled;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A seek bar over a table of durations: the step is stored under the key and its length in
 * seconds under the key + "Count", which is what the services read.
 */
public class SeekBarPreferenceCustom extends SeekBarPreference {

    /** Seconds for each step: step 1 is 10 s, step 5 a minute, step 7 five minutes. */
    static final int[] STEP_SECONDS = {5, 10, 15, 20, 30, 60, 120, 300, 600, 900, 1800, 3600};

    public SeekBarPreferenceCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        min = 0;
        max = STEP_SECONDS.length - 1;
    }

    public static int secondsOf(int step) {
        return STEP_SECONDS[Math.max(0, Math.min(step, STEP_SECONDS.length - 1))];
    }

    /** What is stored under the key + "Count" for a step: its seconds. */
    protected int countOf(int step) {
        return secondsOf(step);
    }

    @Override
    protected void persistValue(int step) {
        // The count goes first: listeners of the key read it as soon as the step is written.
        getSharedPreferences().edit().putInt(getKey() + "Count", countOf(step)).apply();
        super.persistValue(step);
    }

    @Override
    protected String valueLabel(int step) {
        int seconds = countOf(step);
        return seconds < 60 ? seconds + " s" : (seconds / 60) + " min";
    }
}
