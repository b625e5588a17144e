package com.talvovex.notificationlightled;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the settings screen tests share: opening a screen, and a user's clicks, taps and slides on its entries. */
final class PreferenceScreens {

    private PreferenceScreens() {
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

    /** Runs what is due on the main looper now; the clock stands still. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets this much time pass on the main looper, running what falls due. */
    static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    static <T extends PreferenceActivity> T start(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        idle();
        return activity;
    }

    /** Opens the screen from SettingsHome's entry, as a returning user does. */
    static <T extends Activity> T open(String homeKey, Class<T> screen) {
        prefs().edit().putBoolean("tut_4", true).commit(); // a returning user
        SettingsHome home = Robolectric.buildActivity(SettingsHome.class).setup().get();
        click(home, homeKey);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, started).setup().get();
        idle(Duration.ofMillis(100));
        return activity;
    }

    static String nextScreen(PreferenceActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getShortClassName().replaceFirst("^\\.", "");
    }

    /** The next activity any screen of the app started, or null. */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Forgets the activities started so far. */
    static void drainStarted() {
        while (nextStarted() != null) ;
    }

    static int position(PreferenceActivity screen, String key) {
        ListAdapter adapter = screen.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) return i;
        }
        throw new AssertionError(key + " is not shown");
    }

    /** A click on the row of an enabled entry, as the list hands it to the preference. */
    static void click(PreferenceActivity screen, String key) {
        shadowOf(screen.getListView()).performItemClick(position(screen, key));
        idle();
    }

    /** The shown row of the entry, scrolled into view. */
    static View row(PreferenceActivity screen, String key) {
        ListView list = screen.getListView();
        int position = position(screen, key);
        list.setSelection(position);
        idle(Duration.ofMillis(100));
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** A finger put down on a row's edge and lifted: how a tap reaches a locked (disabled) entry. */
    static void tap(PreferenceActivity screen, String key) {
        ListView list = screen.getListView();
        int position = position(screen, key);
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
    static void slide(PreferenceActivity screen, String key, int value) {
        SeekBarPreference preference = (SeekBarPreference) screen.findPreference(key);
        SeekBar bar = preference.getView(null, screen.getListView()).findViewById(R.id.seekbar);
        bar.setProgress(value - preference.min);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, value - preference.min, true);
        idle();
    }
}
