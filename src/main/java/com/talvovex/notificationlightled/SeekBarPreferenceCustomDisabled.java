package com.talvovex.notificationlightled;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A SeekBarPreferenceCustom that shows the locked seek-bar row while it is disabled. A bar of the glow's
 * repeat/pause mode: step 0 stores a count of 0 (off), as the service runs the mode only while both
 * counts are non-zero.
 */
public class SeekBarPreferenceCustomDisabled extends SeekBarPreferenceCustom {

    public SeekBarPreferenceCustomDisabled(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int countOf(int step) {
        return step == 0 ? 0 : super.countOf(step);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setLayoutResource(enabled ? R.layout.preference_seekbar : R.layout.pref_locked_seekbar);
    }
}
