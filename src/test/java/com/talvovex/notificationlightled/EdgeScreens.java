package com.talvovex.notificationlightled;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** What the edge-lighting screen tests share: starting a screen, and a user's clicks, taps and slides. */
final class EdgeScreens {

    private EdgeScreens() {
    }

    /** Stands where OverlayServicePlus registers with MyApp, and records the test-frame calls. */
    static final class Frame implements MyApp.NotifyListener {
        final List<Integer> previews = new ArrayList<>();
        int stops;

        @Override
        public void onNotificationsUpdated(ArrayList list) {
        }

        @Override
        public void onPreviewRequested(int mode) {
            previews.add(mode);
        }

        @Override
        public void onNotificationsPosted(ArrayList list) {
        }

        @Override
        public void onNotificationsCleared() {
            stops++;
        }
    }

    static Frame frame() {
        Frame frame = new Frame();
        MyApp.setNotifyListener(frame);
        return frame;
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends PreferenceActivity> T start(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        return activity;
    }

    static String nextScreen(PreferenceActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getShortClassName().replaceFirst("^\\.", "");
    }

    private static int position(PreferenceActivity activity, String key) {
        ListAdapter adapter = activity.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) return i;
        }
        throw new AssertionError(key + " is not shown");
    }

    /** A click on the row of an enabled entry. */
    static void click(PreferenceActivity activity, String key) {
        shadowOf(activity.getListView()).performItemClick(position(activity, key));
        idle();
    }

    /** A finger put down on a row's edge and lifted: how a tap reaches a locked (disabled) entry. */
    static void tap(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        int position = position(activity, key);
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 2, y, 0));
        idle();
    }

    /** The user drags an entry's seek bar to a value. */
    static void slide(PreferenceActivity activity, String key, int value) {
        SeekBarPreference preference = (SeekBarPreference) activity.findPreference(key);
        SeekBar bar = preference.getView(null, activity.getListView()).findViewById(R.id.seekbar);
        bar.setProgress(value - preference.min);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, value - preference.min, true);
        idle();
    }
}
