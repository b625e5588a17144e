/*
 * Builds a dialog of colour swatches from arguments that newInstance packs into a Bundle and
 * onCreateDialog reads back. The callback lives only in a field, not in the arguments, so it has
 * to be set on the same instance before it is shown; without one, a tap just closes the dialog.
 */
package com.talvovex.notificationlightled.customclass.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvovex.notificationlightled.R;

/**
 * A dialog with a grid of colour swatches, the selected colour marked. A tap on a swatch hands its
 * colour to the callback and closes the dialog.
 */
public class ColorPickerDialog extends DialogFragment implements View.OnClickListener {
    public static final int SIZE_LARGE = 1;
    public static final int SIZE_SMALL = 2;

    private static final String KEY_TITLE_ID = "title_id";
    private static final String KEY_COLORS = "colors";
    private static final String KEY_SELECTED_COLOR = "selected_color";
    private static final String KEY_COLUMNS = "columns";
    private static final String KEY_SIZE = "size";

    private ColorPickerCallbacks.ColorChangeCallback colorChangeCallback;

    /**
     * The size is SIZE_LARGE or SIZE_SMALL. Every caller passes false, 0, 0 as the last three
     * arguments; they select nothing here.
     */
    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor,
                                                int columns, int size, boolean unusedFlag,
                                                int unusedFirst, int unusedSecond) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE_ID, titleResId);
        args.putIntArray(KEY_COLORS, colors);
        args.putInt(KEY_SELECTED_COLOR, selectedColor);
        args.putInt(KEY_COLUMNS, columns);
        args.putInt(KEY_SIZE, size);
        dialog.setArguments(args);
        return dialog;
    }

    public void setColorChangeCallback(ColorPickerCallbacks.ColorChangeCallback callback) {
        colorChangeCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int[] colors = args.getIntArray(KEY_COLORS);
        int selectedColor = args.getInt(KEY_SELECTED_COLOR);
        int columns = args.getInt(KEY_COLUMNS);
        // Only SIZE_SMALL picks the small swatch dimension; any other value, 0 included, gives the
        // large one.
        int swatchSize = getResources().getDimensionPixelSize(args.getInt(KEY_SIZE) == SIZE_SMALL
                ? R.dimen.color_swatch_small : R.dimen.color_swatch_large);
        int margin = getResources().getDimensionPixelSize(R.dimen.color_swatch_margin);

        // Rows of at most "columns" swatches, one below the other.
        LinearLayout grid = new LinearLayout(getActivity());
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setGravity(Gravity.CENTER_HORIZONTAL);
        grid.setPadding(margin, margin, margin, margin);
        LinearLayout row = null;
        for (int i = 0; i < colors.length; i++) {
            // A new row starts every columns swatches: twelve colours in five columns give rows of
            // 5, 5 and 2. columns must be at least 1, as i % 0 throws.
            if (i % columns == 0) {
                row = new LinearLayout(getActivity());
                grid.addView(row);
            }
            // Each swatch is an oval filled with its colour and set as the view's background, so
            // the mark image sits centred over it.
            ShapeDrawable circle = new ShapeDrawable(new OvalShape());
            circle.getPaint().setColor(colors[i]);
            ImageView swatch = new ImageView(getActivity());
            swatch.setBackground(circle);
            swatch.setScaleType(ImageView.ScaleType.CENTER);
            // The match is by exact int equality, so every swatch equal to the selected colour is
            // marked, and none is when that colour is not in the list.
            if (colors[i] == selectedColor) {
                swatch.setImageResource(R.drawable.color_picker_mark);
                swatch.setSelected(true);
            }
            // The boxed colour in the tag is what onClick hands back.
            swatch.setTag(colors[i]);
            swatch.setOnClickListener(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(swatchSize, swatchSize);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatch, params);
        }

        // No buttons are set: the dialog closes on a swatch tap or when it is cancelled.
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt(KEY_TITLE_ID))
                .setView(grid)
                .create();
    }

    @Override
    public void onClick(View swatch) {
        if (colorChangeCallback != null) {
            // dismiss is always true here, because every tap closes the dialog.
            colorChangeCallback.onColorChanged((Integer) swatch.getTag(), true);
        }
        // Runs even when there is no callback, so a tap always closes the picker.
        dismiss();
    }
}
