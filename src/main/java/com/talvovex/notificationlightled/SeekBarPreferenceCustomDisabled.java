package com.talvovex.notificationlightled;

import android.content.Context;
import android.util.AttributeSet;

/** A SeekBarPreferenceCustom that shows the locked seek-bar row while it is disabled. */
public class SeekBarPreferenceCustomDisabled extends SeekBarPreferenceCustom {

    public SeekBarPreferenceCustomDisabled(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setLayoutResource(enabled ? R.layout.preference_seekbar : R.layout.pref_locked_seekbar);
    }
}
