/*
 * Adds nothing to PreferenceCategory; the two constructors let the header be made in code or
 * inflated from XML attributes.
 */
package com.talvovex.notificationlightled.customclass;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

/** The settings screens' category header. */
@SuppressWarnings("deprecation")
public class CustomCategory extends PreferenceCategory {

    public CustomCategory(Context context) {
        super(context);
    }

    public CustomCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
