package com.talvovex.notificationlightled.customclass;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.talvovex.notificationlightled.R;

/**
 * A check box preference whose row shows a radio mark; the screens use several of them as one
 * radio group. The mark follows the stored value when the row is bound, and setRadioChecked moves
 * it at once on the row that is shown.
 */
@SuppressWarnings("deprecation")
public class CustomCheckBoxPreference extends CheckBoxPreference {

    private CompoundButton radio;

    public CustomCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_radio_widget);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View mark = view.findViewById(android.R.id.checkbox);
        radio = mark instanceof CompoundButton ? (CompoundButton) mark : null;
    }

    public void setRadioChecked(boolean checked) {
        if (radio != null) {
            radio.setChecked(checked);
        }
    }
}
