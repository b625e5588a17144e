package com.talvovex.notificationlightled;

import android.content.Context;
import android.util.AttributeSet;

/** The locked-look duration bar of the edge-light timeouts. */
public class SeekBarPreferenceCustomDisabledCount extends SeekBarPreferenceCustomDisabled {

    public SeekBarPreferenceCustomDisabledCount(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
