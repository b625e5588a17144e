/*
 * Opens a ColorPickerDialog with seven colours and green selected in a bare activity, then finds
 * each swatch through AppsTestSupport.swatch, which searches the dialog shown last for a view
 * tagged with that colour. It checks the grid layout and which swatch is marked. It then checks
 * that a tap passes the colour and a close flag to the callback and removes the dialog.
 */
package com.talvovex.notificationlightled;

import static com.talvovex.notificationlightled.AppsTestSupport.swatch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talvovex.notificationlightled.customclass.colorpicker.ColorPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerDialogTest {

    @Test
    public void showsTheColoursInRowsMarksTheSelectedOneAndAPickCallsBackAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.WHITE};
        ColorPickerDialog picker = ColorPickerDialog.newInstance(R.string.ledLightColor, colors, Color.GREEN, 5, 2, false, 0, 0);
        // Single-element arrays let the callback lambda store results that the test reads
        // afterwards.
        int[] picked = {0};
        boolean[] dismiss = {false};
        picker.setColorChangeCallback((color, close) -> {
            picked[0] = color;
            dismiss[0] = close;
        });
        picker.show(activity.getFragmentManager(), null);
        // Idling runs the fragment transaction so the dialog is shown before swatches are looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();

        // A swatch's grandparent holds one child per row, and the seven colours are expected to
        // fill two rows.
        assertEquals(2, ((ViewGroup) swatch(Color.RED).getParent().getParent()).getChildCount());
        for (int color : colors) {
            ImageView swatch = (ImageView) swatch(color);
            assertNotNull(swatch);
            assertEquals(color == Color.GREEN, swatch.isSelected());
            // Only the selected swatch carries a drawable, its mark; every other swatch has none.
            assertEquals(color == Color.GREEN, swatch.getDrawable() != null);
        }

        swatch(Color.BLUE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.BLUE, picked[0]);
        assertTrue(dismiss[0]);
        assertFalse(picker.isAdded());
        // swatch returns null once the latest dialog no longer shows, which confirms the pick
        // closed it.
        assertNull(swatch(Color.BLUE));
    }
}
