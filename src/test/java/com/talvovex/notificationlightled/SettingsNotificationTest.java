/*
 * Checks the notification settings screen through a Robolectric run. Each test opens it through
 * PreferenceScreens.open, clicks or taps entries by preference key, and then checks either the
 * next activity the screen started or the booleans it stored in the default shared preferences.
 * The clear-mode tests rely on ProPurchase.buy to unlock the locked entries before the screen
 * opens. tearDown clears the notify listener on MyApp after every test.
 */
package com.talvovex.notificationlightled;

import static com.talvovex.notificationlightled.PreferenceScreens.click;
import static com.talvovex.notificationlightled.PreferenceScreens.idle;
import static com.talvovex.notificationlightled.PreferenceScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SettingsNotificationTest {

    /**
     * Reads the same default preference store the screen writes to, so the assertions see what
     * each click stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        // Clears the listener set through MyApp's static setter, so a listener left over from one
        // test does not stay in place for the next.
        MyApp.setNotifyListener(null);
    }

    private SettingsNotification open() {
        // The "homeNotification" key is passed to PreferenceScreens.open, which returns the screen
        // already built.
        return PreferenceScreens.open("homeNotification", SettingsNotification.class);
    }

    private boolean on(String key) {
        // Reads a missing key as false, so an entry that was never stored counts as off.
        return prefs.getBoolean(key, false);
    }

    @Test
    public void appAndBatteryChoiceOpenTheAppListAndColoursTheColourScreen() {
        SettingsNotification screen = open();
        // Both entries start the same SettingsNotificationApps activity. Only the EXTRA_TITLE key
        // and the BatteryMode flag tell the app list from the battery list.
        click(screen, "prefAppSelect");
        Intent apps = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingsNotificationApps.class.getName(), apps.getComponent().getClassName());
        assertEquals("prefNotifApps", apps.getStringExtra(Intent.EXTRA_TITLE));
        assertFalse(apps.getBooleanExtra("BatteryMode", false));

        click(screen, "prefBatSelect");
        Intent battery = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingsNotificationApps.class.getName(), battery.getComponent().getClassName());
        assertEquals("prefNotifBat", battery.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(battery.getBooleanExtra("BatteryMode", false));

        click(screen, "prefGlowColors");
        assertEquals(SettingsEdgeLightingColor.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void testFrameAndTestNotificationWork() {
        PreferenceScreens.Frame frame = PreferenceScreens.frame();
        SettingsNotification screen = open();
        click(screen, "prefTestFrame");
        // One click on the test frame records exactly one preview, with the value -1.
        assertEquals(List.of(-1), frame.previews);

        NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        click(screen, "prefTestNotif");
        // The test notification appears over time. After 5000 ms the manager holds two
        // notifications, one of them with id 1141 and the text "Text". Another 3600 ms raises the
        // count to four.
        idle(Duration.ofMillis(5000));
        assertEquals(2, shadowOf(nm).size());
        assertEquals("Text", shadowOf(nm).getNotification(1141).extras.getString("android.text"));
        idle(Duration.ofMillis(3600));
        assertEquals(4, shadowOf(nm).size());
    }

    @Test
    public void lockedEntriesShowTheLockATapOpensTheProScreenAndRemoveStaysTheClearMode() {
        SettingsNotification screen = open();
        for (String key : new String[]{"prefSleepDnd", "prefAodCharging", "prefAodPocket", "prefSleepTimes", "prefSleepTimeoutNew"}) {
            // Each of these five entries is disabled and carries the pro widget layout until a
            // purchase.
            assertFalse(key, screen.findPreference(key).isEnabled());
            assertEquals(key, R.layout.preference_custom_pro, screen.findPreference(key).getWidgetLayoutResource());
        }
        Preference unlock = screen.findPreference("prefClearUnlock");
        assertFalse(unlock.isEnabled());
        assertEquals(R.layout.preference_custom_checkbox_pro, unlock.getLayoutResource());
        Preference wake = screen.findPreference("seekWakeTime");
        assertFalse(wake.isEnabled());
        assertEquals(R.layout.preference_custom_seekbar_locked, wake.getLayoutResource());

        // These entries are disabled, so they are reached with tap rather than click. Both lead to
        // SettingsOptionsNew instead of changing a value.
        tap(screen, "prefClearUnlock");
        assertEquals(SettingsOptionsNew.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        tap(screen, "seekWakeTime");
        assertEquals(SettingsOptionsNew.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // With clear-on-unlock locked, clear-on-remove cannot be turned off.
        assertTrue(on("prefClearRemove"));
        click(screen, "prefClearRemove");
        assertTrue(on("prefClearRemove"));
        assertFalse(on("prefClearUnlock"));
    }

    @Test
    public void afterPurchaseClearOnUnlockAndClearOnRemoveActAsARadioPair() {
        // Buying before opening makes the screen build with the clear-on-unlock entry enabled.
        ProPurchase.buy();
        SettingsNotification screen = open();
        assertTrue(screen.findPreference("prefClearUnlock").isEnabled());

        click(screen, "prefClearUnlock");
        assertTrue(on("prefClearUnlock"));
        assertFalse(on("prefClearRemove"));

        click(screen, "prefClearRemove");
        assertTrue(on("prefClearRemove"));
        assertFalse(on("prefClearUnlock"));

        // Unchecking the only mode brings clear-on-remove back.
        click(screen, "prefClearUnlock");
        // The first of these two clicks checks clear-on-unlock again and the second unchecks it.
        // That leaves neither mode set, which the screen answers by setting clear-on-remove.
        click(screen, "prefClearUnlock");
        assertFalse(on("prefClearUnlock"));
        assertTrue(on("prefClearRemove"));
    }
}
