package com.talvovex.notificationlightled;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The seek-bar preferences as the screens inflate them from their XML: what a drag on the bar stores
 * is what the services read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PreferenceClassesTest {

    private SettingsHome host;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(SettingsHome.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(host);
    }

    /** The row of the preference under key, bound and laid out 1000 px wide as the list shows it. */
    private View row(String key) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = host.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == host.findPreference(key)) {
                View row = adapter.getView(i, null, list);
                row.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                row.layout(0, 0, 1000, row.getMeasuredHeight());
                return row;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Touches the bar of the row at the given share of its track, as a finger does. */
    private static void drag(View row, float share) {
        SeekBar bar = row.findViewById(R.id.seekbar);
        float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, 5, 0));
    }

    @Test
    public void seekBarStoresItsIntWithinTheXmlRange() {
        host.addPreferencesFromResource(R.xml.settings_notification);
        // The default is stored on first inflation; the Observer wakes the screen for seekWakeTime s.
        assertEquals(5, prefs.getInt("seekWakeTime", -1));
        View row = row("seekWakeTime");
        drag(row, 1f);
        assertEquals(30, prefs.getInt("seekWakeTime", -1));
        drag(row, 0f);
        assertEquals(1, prefs.getInt("seekWakeTime", -1));
    }

    @Test
    public void durationBarStoresTheStepAndItsSeconds() {
        host.addPreferencesFromResource(R.xml.xml_preference_preview);
        // The default step 1 is stored with its 10 s, which the Observer reads as the preview timeout.
        assertEquals(1, prefs.getInt("seekPreviewTimeout", -1));
        assertEquals(10, prefs.getInt("seekPreviewTimeoutCount", -1));

        drag(row("seekPreviewTimeout"), 7f / 11);
        assertEquals(7, prefs.getInt("seekPreviewTimeout", -1));
        assertEquals(300, prefs.getInt("seekPreviewTimeoutCount", -1));

        // A screen moving the bar (the pro caps) stores both as well.
        ((SeekBarPreferenceCustom) host.findPreference("seekPreviewTimeout")).setProgress(5);
        assertEquals(5, prefs.getInt("seekPreviewTimeout", -1));
        assertEquals(60, prefs.getInt("seekPreviewTimeoutCount", -1));
    }

    @Test
    public void lockedDurationBarTakesTheLockedRowAndManualRangeKeepsTheValueInside() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, "seekGlowTimeoutRepeat").build();
        SeekBarPreferenceCustomDisabled locked = new SeekBarPreferenceCustomDisabled(host, attrs);
        locked.setEnabled(false);
        assertEquals(R.layout.pref_locked_seekbar, locked.getLayoutResource());
        locked.setEnabled(true);
        assertEquals(R.layout.preference_seekbar, locked.getLayoutResource());

        prefs.edit().putInt("seekGlowOffX", 900).apply();
        SeekBarPreferenceManual manual = new SeekBarPreferenceManual(host,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.key, "seekGlowOffX").build());
        host.getPreferenceScreen().addPreference(manual);
        manual.setRange(-540, 540);
        assertEquals(540, prefs.getInt("seekGlowOffX", 0));
        drag(row("seekGlowOffX"), 0f);
        assertEquals(-540, prefs.getInt("seekGlowOffX", 0));
        manual.resetToZero();
        assertEquals(0, prefs.getInt("seekGlowOffX", -1));
    }
}
