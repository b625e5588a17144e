package com.talvovex.notificationlightled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SettingsEdgeLightingColorTest {

    /** What the screens ask of the edge-light service through MyApp: frame modes, and -100 for a clear. */
    static final List<Integer> overlayCalls = new ArrayList<>();

    @Before
    public void listen() {
        overlayCalls.clear();
        MyApp.setNotifyListener(new MyApp.NotifyListener() {
            public void onNotificationsUpdated(ArrayList list) {
            }

            public void onPreviewRequested(int mode) {
                overlayCalls.add(mode);
            }

            public void onNotificationsPosted(ArrayList list) {
            }

            public void onNotificationsCleared() {
                overlayCalls.add(-100);
            }
        });
    }

    @After
    public void unlisten() {
        MyApp.setNotifyListener(null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void drainStarted() {
        while (nextStarted() != null) ;
    }

    static int position(PreferenceActivity screen, String key) {
        ListAdapter adapter = screen.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) return i;
        }
        throw new AssertionError(key + " is not on the screen");
    }

    /** A click on the row, as the list hands it to the preference. */
    static void click(PreferenceActivity screen, String key) {
        shadowOf(screen.getListView()).performItemClick(position(screen, key));
        idle();
    }

    /** A finger down and up on the row, as the list's touch listener sees it. */
    static void tap(PreferenceActivity screen, String key) {
        ListView list = screen.getListView();
        int position = position(screen, key);
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static ActivityController<SettingsEdgeLightingColor> start() {
        ActivityController<SettingsEdgeLightingColor> controller =
                Robolectric.buildActivity(SettingsEdgeLightingColor.class).setup();
        idle();
        return controller;
    }

    @Test
    public void colourModesAreOneGroupAndColourEntriesOpenTheirPickers() {
        SettingsEdgeLightingColor screen = start().get();
        CheckBoxPreference latest = (CheckBoxPreference) screen.findPreference("prefGlowColorLatest");
        CheckBoxPreference cycle = (CheckBoxPreference) screen.findPreference("prefGlowColorCycle");
        assertEquals("Colour mode: uniform", screen.findPreference("colormode").getTitle().toString());
        assertTrue(latest.isChecked());

        click(screen, "prefGlowColorCycle");
        assertTrue(prefs().getBoolean("prefGlowColorCycle", false));
        assertFalse(prefs().getBoolean("prefGlowColorLatest", true));
        assertFalse(latest.isChecked());
        // Unchecking the only chosen mode checks "latest" again: one mode is always on.
        click(screen, "prefGlowColorCycle");
        assertFalse(prefs().getBoolean("prefGlowColorCycle", true));
        assertTrue(prefs().getBoolean("prefGlowColorLatest", false));
        assertTrue(latest.isChecked());

        drainStarted();
        click(screen, "prefGlowAppColor");
        Intent apps = nextStarted();
        assertEquals(SettingsNotificationApps.class.getName(), apps.getComponent().getClassName());
        assertEquals("prefNotifApps", apps.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(apps.getBooleanExtra("ColorMode", false));
        assertFalse(apps.getBooleanExtra("BatteryMode", false));
        click(screen, "prefGlowBatteryColor");
        Intent battery = nextStarted();
        assertEquals("prefNotifBat", battery.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(battery.getBooleanExtra("ColorMode", false) && battery.getBooleanExtra("BatteryMode", false));
        click(screen, "prefGlowContactColor");
        Intent contacts = nextStarted();
        assertEquals(SettingsNotificationContactOrder.class.getName(), contacts.getComponent().getClassName());
        assertEquals("prefNotifContact", contacts.getStringExtra(Intent.EXTRA_TITLE));
    }

    /** The swatches of the colour picker that is shown. */
    private static List<View> swatches(View view, List<View> found) {
        if (view instanceof ImageView && view.getTag() instanceof Integer) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) swatches(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    @Test
    public void chosenDefaultColourRedrawsTheTestFrameAndTheTestNotificationComesAfterFiveSeconds() {
        ActivityController<SettingsEdgeLightingColor> controller = start();
        SettingsEdgeLightingColor screen = controller.get();
        assertEquals(List.of(-1), overlayCalls);
        overlayCalls.clear();
        click(screen, "prefTestFrame");
        assertEquals(List.of(-1), overlayCalls);

        overlayCalls.clear();
        click(screen, "prefGlowScreenDefaultColor");
        View swatch = swatches(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()).get(2);
        swatch.performClick();
        idle();
        assertEquals(((Integer) swatch.getTag()).intValue(), prefs().getInt("prefGlowScreenDefaultColor", 0));
        assertEquals(List.of(-1), overlayCalls);

        NotificationManager manager = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        click(screen, "prefTestNotif");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(shadowOf(manager).getNotification(1111));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Notification notification = shadowOf(manager).getNotification(1111);
        assertEquals("Test", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Id_Screenshot_3", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // Leaving the screen stops the test frame.
        overlayCalls.clear();
        controller.pause();
        assertEquals(List.of(-100), overlayCalls);
    }

    @Test
    public void lockedAccentColourOpensTheProScreenUntilBought() {
        ActivityController<SettingsEdgeLightingColor> free = start();
        SettingsEdgeLightingColor screen = free.get();
        Preference accent = screen.findPreference("prefGlowScreenColor");
        assertFalse(accent.isEnabled());
        drainStarted();
        tap(screen, "prefGlowScreenColor");
        assertEquals(SettingsOptionsNew.class.getName(), nextStarted().getComponent().getClassName());

        free.pause();
        ProPurchase.buy();
        drainStarted();
        screen = start().get();
        assertTrue(screen.findPreference("prefGlowScreenColor").isEnabled());
        // The app's own colours replace the default colour, which is then greyed out.
        overlayCalls.clear();
        click(screen, "prefGlowScreenColor");
        assertTrue(prefs().getBoolean("prefGlowScreenColor", false));
        assertFalse(screen.findPreference("prefGlowScreenDefaultColor").isEnabled());
        assertEquals(List.of(-1), overlayCalls);
    }
}
