package com.talvovex.notificationlightled.customclass.colorpicker;

/**
 * Callbacks of the colour picker.
 */
public interface ColorPickerCallbacks {

    /**
     * Called with the picked colour; dismiss is true when the pick also closes the picker.
     */
    interface ColorChangeCallback {
        void onColorChanged(int color, boolean dismiss);
    }
}
