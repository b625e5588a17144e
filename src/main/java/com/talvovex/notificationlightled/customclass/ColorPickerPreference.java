/*
 * Keeps one colour int under the preference's key and opens a swatch picker on a click. A pick
 * that the change listener accepts is stored in the field and written at once.
 */
package com.talvovex.notificationlightled.customclass;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

import com.talvovex.notificationlightled.R;
import com.talvovex.notificationlightled.customclass.colorpicker.ColorPickerCallbacks;
import com.talvovex.notificationlightled.customclass.colorpicker.ColorPickerDialog;

/**
 * A colour stored as an int under its key (the default screen colour that the services read),
 * picked from the LED colours in the colour picker.
 */
@SuppressWarnings("deprecation")
public class ColorPickerPreference extends Preference {

    private int color;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A missing XML default reads as 0.
        return a.getColor(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // On restore, the field's starting value of 0 is the fallback when nothing is stored;
        // without restore, the XML default is taken but not written.
        color = restoreValue ? getPersistedInt(color) : (Integer) defaultValue;
    }

    @Override
    protected void onClick() {
        // Five columns of small swatches, with the current colour marked if it is one of the LED
        // colours.
        ColorPickerDialog dialog = ColorPickerDialog.newInstance(R.string.ledLightColor,
                getContext().getResources().getIntArray(R.array.ledColors), color, 5, 2, false, 0, 0);
        dialog.setColorChangeCallback(new ColorPickerCallbacks.ColorChangeCallback() {
            @Override
            public void onColorChanged(int newColor, boolean dismiss) {
                // A vetoed pick leaves both the field and the stored value as they were.
                if (!callChangeListener(newColor)) return;
                color = newColor;
                persistInt(newColor);
            }
        });
        // The cast needs the preference to live in an Activity's context.
        dialog.show(((Activity) getContext()).getFragmentManager(), null);
    }
}
